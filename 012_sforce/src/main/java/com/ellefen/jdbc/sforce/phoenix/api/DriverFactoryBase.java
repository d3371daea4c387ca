package com.ellefen.jdbc.sforce.phoenix.api;

import com.ellefen.jdbc.sforce.base.BaseConnection;
import com.ellefen.jdbc.sforce.base.ConnectionContext;
import com.ellefen.jdbc.sforce.base.NameUtil;
import com.ellefen.jdbc.sforce.externals.com.fasterxml.jackson.databind.JsonNode;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.CookieStore;
import com.ellefen.jdbc.sforce.externals.org.json.JSONObject;
import com.ellefen.jdbc.sforce.phoenix.api.core.ActionCode;
import com.ellefen.jdbc.sforce.phoenix.api.core.HttpResponseData;
import com.ellefen.jdbc.sforce.phoenix.api.core.LogBuilder;
import com.ellefen.jdbc.sforce.phoenix.api.core.OperationType;
import com.ellefen.jdbc.sforce.phoenix.api.core.PagingInfo;
import com.ellefen.jdbc.sforce.phoenix.api.core.PropertyMap;
import com.ellefen.jdbc.sforce.phoenix.api.core.RequestMode;
import com.ellefen.jdbc.sforce.phoenix.api.core.RestAction;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaCatalog;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaDatabase;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaMapBuilder;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetadataMigrator;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.NativeMetaData;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.SwaggerLoader;
import com.ellefen.jdbc.sforce.phoenix.api.props.RandomGeneratorRegistry;
import com.ellefen.jdbc.sforce.phoenix.sql.Database;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlSession;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.FileStore;
import com.ellefen.jdbc.sforce.phoenix.sql.map.SqlValueMapper;
import com.ellefen.jdbc.sforce.phoenix.sql.persist.HsqlProperties;
import com.ellefen.jdbc.sforce.phoenix.sql.Collation;
import com.ellefen.jdbc.sforce.phoenix.sql.types.TypeRules;
import com.ellefen.jdbc.sforce.phoenix.api.io.ColumnDefinition;
import com.ellefen.jdbc.sforce.phoenix.api.io.DriverContext;
import com.ellefen.jdbc.sforce.phoenix.api.io.SessionProvider;
import com.ellefen.jdbc.sforce.phoenix.api.io.TableDefinition;
import com.ellefen.jdbc.sforce.phoenix.api.query.QueryVisitor;
import com.ellefen.jdbc.sforce.phoenix.api.type.TypeRegistry;
import com.ellefen.jdbc.sforce.portal.impl.props.ConfigProperties;
import com.ellefen.jdbc.sforce.util.NumberUtil;
import com.ellefen.portal.api.FactoryAPI;
import com.ellefen.portal.api.LoggerAPI;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Base class for driver factories.
 */
public abstract class DriverFactoryBase extends SessionProvider implements FactoryAPI {
    /** Property to make SQL Identifiers case-insensitive. */
    public static final String IGNORE_CASE_PROPERTY = "sql.ignore_case";

	/** Function that returns true if the scale should always be returned as a non-null value. */
	public boolean scaleShouldBeNonNull(int scale) {
	    return TypeRules.scaleShouldBeNonNull(scale);
	}

    /** Method to create a new session */
    @Override
    public abstract AbstractRestSession createSession(DriverContext driver, ConfigProperties configOptions, ConfigProperties sessionOptions, MetaDatabase schemaCache);

    /** Create a session options holder for operating the connector */
    private ConfigProperties createSessionOptions(String name) {
        return MetaDatabase.getSessionPropertyFactory(getDriver()).createProperties(this, name);
    }

    /** Create a config options holder for operating the connector */
    private ConfigProperties createConfigOptions(String name) {
        return MetaDatabase.getConfigPropertyFactory(getDriver()).createProperties(this, name);
    }

    /** Create a cookie store for this connector. */
    public CookieStore createCookieStore() {
        return null;
    }

    /** Native access to the metadata structures */
    @Override
    public abstract NativeMetaData createNativeMetaData(MetaDatabase db, ConfigProperties options);

    /** Create a new MetaMapBuilder */
    @Override
    public MetaMapBuilder createMetaMapBuilder() {
        return new MetaMapBuilder(this);
    }

    /** Create a new TableDefinition */
    public TableDefinition createTableDefinition(MetaCatalog catalog) {
        throw ErrorFactory.unsupportedCommand("CREATE TABLE");
    }

    /** Create a new ColumnDefinition */
    public ColumnDefinition createColumnDefinition() {
        throw ErrorFactory.unsupportedCommand("CREATE COLUMN");
    }

    /** Create a new QueryVisitor */
    public QueryVisitor createQueryExpressionVisitorClass(AbstractRestSession session) {
        return null;
    }

    /** Create a new RequestPool */
    public AbstractRequestPool createRequestPool() {
        return null;
    }

    @Override
    public final TableDefinition getTableDefinition(MetaCatalog catalog) {
        // getTableDefinition cannot be overridden; subclasses override createTableDefinition
        // instead. The default throws an unsupported-command error for CREATE TABLE.
        return createTableDefinition(catalog);
    }

    public boolean allowFileVersionUpgrade(String version) {
        return true;
    }

    @Override
    public final ColumnDefinition getColumnDefinition() {
        return createColumnDefinition();
    }

    /** Session options cached by session name. */
    private final Map<String, ConfigProperties> sessionOptionsCache = new HashMap<>();

    /** Session options for the named session, created on first use. */
    @Override
    public final synchronized ConfigProperties getSessionOptions(String sessionName) {
        // A null name is cached under the null key but created with the empty name, so null and ""
        // end up as two separate entries.
        ConfigProperties options = sessionOptionsCache.get(sessionName);
        if (options == null) {
            options = createSessionOptions(sessionName == null ? "" : sessionName);
            sessionOptionsCache.put(sessionName, options);
        }
        return options;
    }

    /** Config options cached by configuration name. */
    private final Map<String, ConfigProperties> configOptionsCache = new HashMap<>();

    /** NAMED config options for the session. */
    @Override
    public final synchronized ConfigProperties getConfigOptions(String configName) {
        if (configName == null) {
            configName = "";
        }
        ConfigProperties options = configOptionsCache.get(configName);
        if (options == null) {
            options = createConfigOptions(configName);
            configOptionsCache.put(configName, options);
        } else {
            options.setModified(false);
            options.setValidated(false);
        }
        return options;
    }

    /** Coalesce the given options with the named config options. */
    public final synchronized ConfigProperties coalesceConfigOptions(String configName, ConfigProperties options) {
        // A null name is treated as the empty name, the same as in getConfigOptions.
        if (configName == null) {
            configName = "";
        }
        return MetaDatabase.getConfigPropertyFactory(getDriver()).coalesceConfigOptions(this, configName, options);
    }

    public PagingInfo getGlobalPagingInfo() {
        return null;
    }

    /** The driver name. */
    private final String driverName;

    /** The driver version. */
    private final String version;

    /** The cached '*readonly' setting. */
    private Boolean readOnlyCache = null;

    /** The constructor for this base class. */
    protected DriverFactoryBase(String driverName) {
        this.driverName = driverName;
        String version = null;
        try {
            if (driverName != null) {
                // A test connection is opened only to read the driver version. If it fails with
                // SQLException the version stays null, and the finally block still assigns the
                // final field.
                BaseConnection connection = NameUtil.openConnection(driverName);
                try {
                    version = NameUtil.metaDataFactory.getMetaData(connection, (ConnectionContext) null).getDriverVersion();
                } finally {
                    connection.close();
                }
            }
        } catch (SQLException e) {
            // the version stays null
        } finally {
            this.version = version;
        }
    }

    /** Return the driver's build number. */
    public final String getBuildNumber() {
        return PhoenixDriver.getBuildNumber(driverName);
    }

    /** Return the driver's version. */
    public final String getDriverVersion() {
        return version;
    }

    public abstract String getVersion();

    /** Returns the logged in user. */
    public String getEffectiveUser(String loginName) {
        return loginName;
    }

    /** Returns true if the driver is read-only. */
    public boolean isReadOnly() {
        // The setting is read once and cached, so later property changes are not seen. A missing
        // or empty value means read-only, as does any value NumberUtil treats as true.
        if (readOnlyCache == null) {
            String value = (String) getProperties().get("*readonly");
            readOnlyCache = StringUtils.isEmpty(value) || NumberUtil.isTrue(value);
        }
        return readOnlyCache;
    }

    /** Initialized property-values */
    @Override
    public final void setDefaultDatabaseProperties(HsqlProperties hsqlProperties) {
        // Subclasses receive the properties in setDriverProperties before ignoreCase is read from
        // the same set.
        super.setDefaultDatabaseProperties(hsqlProperties);
        Properties properties = hsqlProperties.getProperties();
        setDriverProperties(properties);
        ignoreCase = NumberUtil.isTrue(properties.getProperty(IGNORE_CASE_PROPERTY));
    }

    /** Called during initialization with the database properties. */
    public void setDriverProperties(Properties properties) {
    }

    private boolean ignoreCase = false;

    /** Returns true if all case is preserved. */
    public final boolean isCaseSensitive() {
        return !ignoreCase;
    }

    /** Return the datatype factory for this function set. */
    public abstract TypeRegistry<?> getTypeFactory();

    public boolean useUpperCaseIdentifiers() {
        return true;
    }

    /** True if nothing but SQL passes through queries and commands. */
    public boolean isPurePassthrough() {
        return false;
    }

    /** True if the schemaTool works for this driver. */
    public boolean usesSchemaTool() {
        return false;
    }

    /** Return the driver's properties. */
    public PropertyMap getProperties() {
        return MetaDatabase.getDriverProperties(getDriver());
    }

    /** Return the migrator for the schema cache. */
    public MetadataMigrator getSchemaCacheMigrator(FileStore fileStore, LogBuilder tracer) {
        return new MetadataMigrator(this, fileStore, tracer);
    }

    /** Return the declaration commands for the procedures to load. */
    public List<String> getDriverProcedures() {
        return null;
    }

    /** Load schema-specific procedures. */
    public final void loadInternalProcedures(Database db, SqlSession session) {
        Collation current = db.schemaManager.getDefaultSchema();
        MetaCatalog catalog = db.catalogs.findCatalog(current.getName());
        ZephyrMetadataApi metadata = (ZephyrMetadataApi) (catalog == null ? null : catalog.getSource().getMetaData());
        List<String> driverProcedures = getDriverProcedures();
        List<String> metadataProcedures = (metadata == null ? null : metadata.getMetadataProcedures());
        List<String> procs = new LinkedList<>();
        if (driverProcedures != null) {
            procs.addAll(driverProcedures);
        }
        if (metadataProcedures != null) {
            procs.addAll(metadataProcedures);
        }
        // Nothing runs and the schema is left untouched when neither the driver nor the metadata
        // source supplies procedures.
        if (procs.isEmpty())
            return;
        // The procedures are run with the default schema as the session schema, so unqualified
        // names are created there. The previous schema is put back afterwards.
        Collation save = null;
        if (!current.equals(session.schema)) {
            save = session.schema;
            session.setSchemaObject(current);
        }
        // Driver procedures run first and metadata procedures after them, so the latter can refer
        // to the former.
        try {
            for (String proc : procs) {
                session.executeCommand(session.parseSql(proc), SqlValueMapper.DEFAULT, 0);
            }
        } finally {
            if (save != null) {
                session.setSchemaObject(save);
            }
        }
    }

    /** Get the driver name. */
    @Override
    public final String getDriver() {
        return driverName;
    }

    /** Returns true if multiple sessions can share one config. */
    @Override
    public boolean allowUsersToShareConfig() {
        return true;
    }

    @Override
    public ApiException newException(Throwable cause, int messageId, Object... parameters) {
        return ErrorFactory.error(cause, messageId, 0, parameters);
    }

    /**
     * Return a copy of the random generator names for this driver.
     */
    @Override
    public String[] getRandomGeneratorNames() {
        String[] array = RandomGeneratorRegistry.RANDOM_GENERATOR_NAMES;
        // A copy is returned so callers cannot change the shared registry array.
        return Arrays.copyOf(array, array.length);
    }

    /** Return a URL to a resource. */
    @Override
    public URL getResourceURL(LoggerAPI logger, String path) {
        return AbstractRestSession.getResourceURL(this, logger, path);
    }

    /** Create a new Json holder for this driver's data */
    @Override
    public Object newJsonHolder(String id) throws IOException {
        JsonNode node = new SwaggerLoader().load(null, id);
        JSONObject json = new JSONObject(node.toString());
        // The source id is also stored under the empty-string key.
        json.put("", id);
        return json;
    }

    /*
     * Action maps are cached per driver rather than created each time.
     */
    private static final Map<String, Map<Integer, List<RestAction>>> driverRestActionMaps = new HashMap<>();
    private Map<Integer, List<RestAction>> restActionMap = null;
    /**
     * Shared result for unmatched responses. Its match condition is null.
     */
    private final RestAction failAction = new RestAction(null, ActionCode.FAIL.name());

    /** Select an action to perform based on an HTTP context response */
    RestAction getRestAction(Map<Integer, List<RestAction>> restActionMap,
            OperationType operationType, HttpResponseData httpContextResponse) {
        // Lookup keys are the operation type's ordinal times 1000 plus the status code, so ordinal
        // 2 with status 404 gives 2404. A missing response is looked up under code 900, which the
        // loader accepts for that case.
        int statusCode = (httpContextResponse == null ? 900 : httpContextResponse.getStatusCode());
        List<RestAction> httpActions = restActionMap.get(operationType.ordinal() * 1000 + statusCode);
        // With no entry for this operation and status, or no entry that matches, the result is the
        // shared FAIL action. It is never null.
        if (httpActions == null)
            return failAction;
        // The first matching action in list order wins, so the order in which entries were added
        // decides between overlapping matches.
        for (RestAction httpAction : httpActions) {
            if (httpAction.matches(httpContextResponse))
                return httpAction;
        }
        return failAction;
    }

    /** Return the set of REST actions to perform. */
    Map<Integer, List<RestAction>> getDriverRESTActionMap() {
        // The map is kept per driver name in a static cache. The first factory for a name loads it
        // from the properties, and later factories reuse it even if their own properties differ.
        if (restActionMap == null) {
            synchronized (driverRestActionMaps) {
                restActionMap = driverRestActionMaps.get(getDriver());
                if (restActionMap == null) {
                    restActionMap = loadRESTActionMap(getProperties());
                    driverRestActionMaps.put(getDriver(), restActionMap);
                }
            }
        }
        return restActionMap;
    }

    /** Load the map from the driver's '*http.' properties */
    private synchronized HashMap<Integer, List<RestAction>> loadRESTActionMap(PropertyMap properties) {
        HashMap<Integer, List<RestAction>> result = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry entry : properties.entrySet()) {
            String property = (String) entry.getKey();
            if (property.startsWith("*http.")) {
                // Keys look like "*http.NNN", optionally followed by "^ops" and "@match". The
                // three characters after the first dot must be the status code, so "*http.404^s"
                // gives 404.
                int osi = property.indexOf('.');
                int statusCode = Integer.parseInt(property.substring(osi + 1, osi + 4));
                // valid codes are 100 to 599, or 900 for a missing response
                if (statusCode < 100 || statusCode > 599 && statusCode != 900)
                    throw ErrorFactory.newException(9972, property, entry.getValue());
                // Without '^' the entry applies to every operation code. With it, only the
                // lowercase letters that directly follow '^' are read, up to the first character
                // that is not a lowercase letter.
                int ix = property.indexOf('^') + 1;
                sb.setLength(0);
                if (ix == 0) {
                    sb.append(OperationType.getOperationCodes());
                } else {
                    for (; ix < property.length(); ix++) {
                        if (property.charAt(ix) < 'a' || property.charAt(ix) > 'z')
                            break;
                        char op = property.charAt(ix);
                        switch (op) {
                        // 'r' is accepted as another letter for 's', and 'c' as another letter for
                        // 'i'. All other letters are used as they are.
                        case 'r':
                            sb.append('s');
                            break;
                        case 'c':
                            sb.append('i');
                            break;
                        default:
                            sb.append(op);
                            break;
                        }
                    }
                }
                int iat = property.indexOf('@');
                for (int ndx = 0; ndx < sb.length(); ndx++) {
                    // The position in the operation-code string is used as the row, while lookups
                    // use the enum ordinal. An entry is only found if these two agree.
                    int rownum = OperationType.getOperationCodes().indexOf(sb.charAt(ndx));
                    if (rownum < 0) {
                        // An unknown operation letter rejects the whole property with error 9972,
                        // as an out-of-range status does.
                        throw ErrorFactory.newException(9972, property, entry.getValue());
                    }
                    // Text after '@' becomes the match condition, and without '@' the condition is
                    // null. A separate action is created for each operation letter.
                    RestAction httpAction = new RestAction(iat == -1 ? null : property.substring(iat + 1),
                            (String) entry.getValue());
                    List<RestAction> httpAtions = result.computeIfAbsent(rownum * 1000 + statusCode, x -> new ArrayList<>());
                    httpAtions.add(httpAction);
                }
            }
        }
        // Defaults apply only when no "*http." property exists at all. A single one replaces every
        // default, including OK on 200.
        if (result.size() == 0) {
            addDefaultRESTActions(result);
        }
        return result;
    }

    /** Add the default combinations */
    protected void addDefaultRESTActions(HashMap<Integer, List<RestAction>> result) {
        // This one list instance is shared by the SELECT, LOGIN and API keys, so a later add to
        // any of them shows up in all three.
        List<RestAction> okActions = new ArrayList<>();
        okActions.add(new RestAction(null, ActionCode.OK.name()));
        for (OperationType op : new OperationType[] { OperationType.SELECT, OperationType.LOGIN, OperationType.API }) {
            result.put(op.ordinal() * 1000 + 200, okActions);
        }
    }

    /** Return the plain text response mode for this driver */
    private RequestMode defaultTextMode = null;

    /** Default responses */
    public RequestMode getDefaultTextMode() {
        if (defaultTextMode == null) {
            // The value is trimmed and upper-cased before valueOf, so " stream_csv " is accepted.
            // An unknown name makes valueOf throw IllegalArgumentException. The result is cached
            // after the first call.
            String value = (String) getProperties().get("*plaintextresponse");
            if (value == null) {
                // With no setting, plain-text responses are read as streamed CSV.
                defaultTextMode = RequestMode.STREAM_CSV;
            } else {
                defaultTextMode = RequestMode.valueOf(value.trim().toUpperCase(java.util.Locale.ROOT));
            }
        }
        return defaultTextMode;
    }

    /** Return the HTML response mode for this driver */
    private RequestMode defaultHtmlMode = null;

    /** Get the format for reporting an HTML error */
    public RequestMode getDefaultHtmlMode() {
        if (defaultHtmlMode == null) {
            String value = (String) getProperties().get("*htmlerrorresponse");
            if (value == null) {
                // With no setting, HTML responses are treated as errors.
                defaultHtmlMode = RequestMode.ERROR;
            } else {
                defaultHtmlMode = RequestMode.valueOf(value.trim().toUpperCase(java.util.Locale.ROOT));
            }
        }
        return defaultHtmlMode;
    }

    /** Return true to disable the check to ensure no name clashes occur. */
    public boolean allowChangeToPluralityOfName() {
        return true;
    }

    public ApiException allowRefreshMap(MetaDatabase metaDatabase) {
        return null;
    }
}
