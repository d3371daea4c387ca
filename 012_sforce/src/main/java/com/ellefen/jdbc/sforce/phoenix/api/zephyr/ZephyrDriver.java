/*
 * Turns one type URL's driver configuration into a factory for REST-backed JDBC sessions. The
 * constructor reads the starred configuration keys once into final URLs, flags and limits, and
 * collects every "*default." entry into a map of default properties. Sessions, request pools,
 * metadata and an optional WHERE-clause visitor are all built from this object, and those
 * collaborators read the stored settings back through the getters. A static map keeps the first
 * driver built for each URL so findDriver can return it. A second static map shares one
 * TypeFactory per getDriver() value across all instances.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.DriverFactoryBase;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaObjectMap;
import com.ellefen.jdbc.sforce.phoenix.api.RequestPool;
import com.ellefen.jdbc.sforce.phoenix.api.core.LogBuilder;
import com.ellefen.jdbc.sforce.phoenix.api.core.SettingsMap;
import com.ellefen.jdbc.sforce.phoenix.api.core.PagingInfo;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.io.AdapterContext;
import com.ellefen.jdbc.sforce.phoenix.api.io.ColumnDefinition;
import com.ellefen.jdbc.sforce.phoenix.api.io.TableDefinition;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.NativeMetaData;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaCatalog;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaDatabase;
import com.ellefen.jdbc.sforce.phoenix.api.query.QueryVisitor;
import com.ellefen.jdbc.sforce.phoenix.api.type.TypeRegistry;
import com.ellefen.jdbc.sforce.portal.impl.props.ConfigProperties;
import com.ellefen.jdbc.sforce.util.NumberUtil;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class ZephyrDriver extends DriverFactoryBase {

    /**
     * Stays null when no visitor class is configured for the URL, and
     * createQueryExpressionVisitorClass then returns null so the generic WHERE handling is used.
     */
    private Constructor<?> visitorConstructor = null;
    /**
     * Shared by every instance: only the first driver constructed for a given URL is stored, and
     * later instances for the same URL are not reachable through findDriver.
     */
    private static final Map<String, ZephyrDriver> driversByUrl = new HashMap<String, ZephyrDriver>();

    private PagingInfo pagingInfo;
    private final String baseUrl;       // "*base"
    private final String oauthUrl;      // "*oauth"
    private final String fieldsUrl;     // "*fields"
    private final boolean emptyFieldsAllowed; // "*emptyfields", defaults to true
    private final String resultsUrl;    // "*results"
    private final boolean caseSensitive; // "*casesensitive"
    private final String internalUrl;   // "*internal"
    private final int maxUrlLength;     // "*maxurl", defaults to 4000
    private final int maxParamCount;    // "*maxparam", defaults to 0
    private final boolean bulkable;     // "*bulkable"
    private final boolean csvHeaderEnabled; // "*csvheaders", enabled unless explicitly false
    private final boolean httpUpdatePatch;  // "*httpupdate" set to PATCH
    private final boolean httpInsertPut;    // "*httpinsert" set to PUT
    private final Map<String, String> defaultProperties;
    private static final Map<String, TypeFactory> typeRegistries = new HashMap<String, TypeFactory>();

    public ZephyrDriver(String typeUrl) {
        super(typeUrl);

        // Find an expression visitor for the WHERE clause, if one is configured.  It is constructed with an AbstractRestSession.
        Class<?> visitorClass = MetaDatabase.getZephyrClass(typeUrl);
        if (visitorClass != null) {
            try {
                // getConstructor only finds a public constructor taking exactly one
                // AbstractRestSession, so a visitor without one fails here with error 9936 while
                // the driver is being built, not later at query time.
                visitorConstructor = visitorClass.getConstructor(new Class<?>[] { AbstractRestSession.class });
            } catch (NoSuchMethodException e) {
                throw ErrorFactory.newException(null, e, 9936,
                        new Object[] { "Something is wrong with the expression visitor " + visitorClass.getName() });
            } catch (SecurityException e) {
                throw ErrorFactory.newException(null, e, 9936,
                        new Object[] { "Something is wrong with the expression visitor " + visitorClass.getName() });
            }
        }

        // Every value below is cast to String or CharSequence, so a non-text value under one of
        // these keys throws ClassCastException and the driver is not created.
        final SettingsMap dc = MetaDatabase.getDriverConfig(typeUrl);
        // emptyToNull turns both a missing key and "" into null, so callers of the URL getters
        // only need to test for null.
        baseUrl = emptyToNull((String) dc.get("*base"));
        oauthUrl = emptyToNull((String) dc.get("*oauth"));
        fieldsUrl = emptyToNull((String) dc.get("*fields"));
        internalUrl = emptyToNull((String) dc.get("*internal"));
        resultsUrl = emptyToNull((String) dc.get("*results"));

        bulkable = NumberUtil.isTrue((CharSequence) dc.get("*bulkable"));
        caseSensitive = NumberUtil.isTrue((CharSequence) dc.get("*casesensitive"));
        csvHeaderEnabled = !NumberUtil.isFalse((CharSequence) dc.get("*csvheaders"));
        final String tempString = (String) dc.get("*maxurl");
        // Integer.parseInt runs only on non-empty text, and text such as "4k" throws
        // NumberFormatException and aborts construction; a missing or empty value gives the
        // default.
        maxUrlLength = StringUtils.isEmpty(tempString) ? 4000 : Integer.parseInt(tempString);
        final String tempString2 = (String) dc.get("*maxparam");
        maxParamCount = StringUtils.isEmpty(tempString2) ? 0 : Integer.parseInt(tempString2);
        final String tempString4 = (String) dc.get("*emptyfields");
        // An absent or empty value means true; any value that is present is decided by
        // NumberUtil.isTrue instead.
        emptyFieldsAllowed = StringUtils.isEmpty(tempString4) ? true : NumberUtil.isTrue(tempString4);

        final String patchString = (String) dc.get("*httpupdate");
        // The comparison ignores case, so "patch" also selects PATCH; any other verb, or no value,
        // leaves the flag false.
        httpUpdatePatch = StringUtils.isEmpty(patchString) ? false : patchString.equalsIgnoreCase("PATCH");
        final String putString = (String) dc.get("*httpinsert");
        httpInsertPut = StringUtils.isEmpty(putString) ? false : putString.equalsIgnoreCase("PUT");

        defaultProperties = new HashMap<String, String>();

        // Created only after every final field is assigned, because the paging settings are given
        // this driver; all the paging getters below read this one object.
        pagingInfo = new PagingSettings(this, "");

        // Raw types let any value type pass into defaultProperties; substring(9) removes the
        // nine-character "*default." prefix, so "*default.timeout" is stored as "timeout".
        for (Map.Entry e : dc.entrySet()) {
            if (((String) e.getKey()).startsWith("*default.")) {
                ((Map) defaultProperties).put(((String) e.getKey()).substring(9), e.getValue());
            }
        }
        // Register this driver under its URL the first time the URL is seen
        if (!driversByUrl.containsKey(typeUrl)) {
            driversByUrl.put(typeUrl, this);
        }
    }

    @Override
    public String getVersion() {
        // Concatenating with "" makes the metadata VERSION constant into text, so the result is
        // "2".
        return "" + ZephyrMetaData.VERSION;
    }

    @Override
    public AbstractRestSession createSession(AdapterContext context, ConfigProperties properties,
            ConfigProperties connectOptions, MetaDatabase database) {
        // Each call builds a new connection bound to this driver, so sessions share the driver's
        // settings but not their own state.
        ZephyrConnection result = new ZephyrConnection(this, context, properties, connectOptions, database);
        return result;
    }

    @Override
    public RequestPool createRequestPool() {
        return new ZephyrRequestFactory();
    }

    @Override
    public NativeMetaData createNativeMetaData(MetaDatabase database,
            ConfigProperties props) {
        return new ZephyrMetaData(database, this, props);
    }

    @Override
    public TableDefinition createTableDefinition(MetaCatalog catalog) {
        // Throws on every call, so no table can be created through this driver.
        throw ErrorFactory.unsupportedCommand("");      // there is no native CREATE command
    }

    @Override
    public ColumnDefinition createColumnDefinition() {
        throw ErrorFactory.unsupportedCommand("");      // there is no native ALTER command
    }

    @Override
    public QueryVisitor createQueryExpressionVisitorClass(AbstractRestSession session) {
        if (visitorConstructor == null) {
            return null;        // no override of the generic WHERE clause handling
        }
        try {
            // A new visitor is made for each call and bound to the given session, so visitors are
            // never shared between sessions.
            return (QueryVisitor) visitorConstructor.newInstance(new Object[] { session });
        } catch (Exception e) {
            // Catching Exception wraps every reflective failure, including exceptions thrown
            // inside the visitor's constructor, as error 9940 with the constructor name and the
            // message.
            throw session.getError().newException(e, 9940, new Object[] { visitorConstructor.getName(), e.getMessage() });
        }
    }

    @Override
    public PagingInfo getGlobalPagingInfo() {
        return pagingInfo;
    }

    /**
     * Returns null for a URL that no driver has been built for, and otherwise the first driver
     * registered for it.
     */
    public static ZephyrDriver findDriver(String url) {
        return driversByUrl.get(url);
    }

    private static String emptyToNull(String value) {
        return StringUtils.isEmpty(value) ? null : value;
    }

    // Apply the pending view definitions to the tables of the given package
    final void processViews(ProtocolHandler ph, NativeMetaObjectMap map, LogBuilder logBuilder) {

        // The package's metadata must be a ZephyrMetaData, or the cast throws; the pending views
        // map may be null.
        final Map<String, String> pendingViews = ((ZephyrMetaData) map.getMetaData()).getPendingViews();

        if (logBuilder.isLoggable(Level.FINE)) {
            logBuilder.startLogMessage();
            logBuilder.addLogPair("zi", Long.toHexString(ph.getInstance()));
            logBuilder.addLogPair("pendingViews", toLogString(pendingViews));
            logBuilder.log(Level.FINE, this.getClass().getName() + ".processViews");
        }

        // The first log entry runs before this check, which is why toLogString has to accept null.
        if (pendingViews == null) {
            return;
        }

        for (Map.Entry<String, String> entry : pendingViews.entrySet()) {

            final String objectName = entry.getKey();

            if (logBuilder.isLoggable(Level.FINE)) {
                logBuilder.startLogMessage();
                logBuilder.addLogPair("zi", Long.toHexString(ph.getInstance()));
                logBuilder.addLogPair("key", toLogString(objectName));
                logBuilder.addLogPair("pendingViews", toLogString(pendingViews));
                logBuilder.log(Level.FINE, this.getClass().getName() + ".processViews");
            }

            // See if we already have this table
            final TableMetaObject table = (TableMetaObject) map.getMetaObject(objectName);
            // A view whose object name is not already in the package is only logged and skipped,
            // so a view never creates a table of its own.
            if (table == null) {
                if (logBuilder.isLoggable(Level.FINE)) {
                    logBuilder.startLogMessage();
                    logBuilder.addLogPair("zi", Long.toHexString(ph.getInstance()));
                    logBuilder.addLogPair("table", toLogString(objectName));
                    logBuilder.addText("missing_pseudo_table");
                    logBuilder.log(Level.FINE, this.getClass().getName() + ".processViews");
                }
                continue;
            }

            // Add the view definition to the existing object.
            table.importFields(map, this, entry.getValue());
        }
    }

    /**
     * Formats values for log lines: null gives "null", "" gives an empty string, a map with keys a
     * and b gives "<a,b>", "x" gives "\"x\"", and any other object is wrapped in braces.
     */
    private static String toLogString(final Object o) {
        if (o == null) {
            return "null";
        }
        if (o instanceof String && ((String)o).length() == 0) {
            return "";      // just nothing
        }
        if (o instanceof Map) {
            final Map<?,?> m = (Map) o;
            final StringBuilder sb = new StringBuilder();
            for (Object key : m.keySet()) {
                // The builder is empty only before the first key, so the first key gets '<' and
                // later ones get ','; an empty map skips the loop and yields just ">".
                sb.append(sb.length() == 0 ? '<' : ',')
                .append(key);
            }
            sb.append('>');
            return sb.toString();
        }
        if (o instanceof CharSequence) {
            return '\"' + o.toString() + '\"';
        }
        return '{' + o.toString() + '}';
    }

    public String getBaseUri() {
        return baseUrl;
    }

    public String getOauthUrl() {
        return oauthUrl;
    }

    /**
     * The paging getters all delegate to the single pagingInfo object that the constructor set.
     */
    public String getPagingPrefix() {
        return pagingInfo.getRowOffsetParameter();
    }

    public String getPagingSuffix() {
        return pagingInfo.getPageNumberParameter();
    }

    public String getPagingDefault() {
        return pagingInfo.getPageSizeParameter();
    }

    int getMinimumPageSize() {
        return pagingInfo.getFirstRowNumber();
    }

    int getDefaultPageSize() {
        return pagingInfo.getFirstPageNumber();
    }

    int getMaximumPageSize() {
        return pagingInfo.getMaximumPageSize();
    }

    String getPagingNameKey() {
        return pagingInfo.getNameKeyParameter();
    }

    String getPagingMode() {
        return pagingInfo.getNextPageParameter();
    }

    String getPagingIdentifier() {
        return pagingInfo.getTotalRowsElement();
    }

    String getPagingCursor() {
        return pagingInfo.getCursorParameter();
    }

    String getFieldsUrlValue() {
        return fieldsUrl;
    }

    String getResultsUrl() {
        return resultsUrl;
    }

    int getMaxUrlLength() {
        return maxUrlLength;
    }

    int getMaxParamCount() {
        return maxParamCount;
    }

    boolean isEmptyFieldsAllowed() {
        return emptyFieldsAllowed;
    }

    public Map<String, String> getDefaultProperties() {
        // Returns a fresh copy on each call, so a caller that changes the result cannot alter this
        // driver's defaults.
        final Map<String, String> temp = new HashMap<String, String>(defaultProperties.size());
        temp.putAll(defaultProperties);
        return temp;
    }

    String getInternalUrl() {
        return internalUrl;
    }

    boolean isHttpUpdatePatch() {
        return httpUpdatePatch;
    }

    boolean isHttpInsertPut() {
        return httpInsertPut;
    }

    boolean isBulkable() {
        return bulkable;
    }

    boolean isCsvHeaderEnabled() {
        return csvHeaderEnabled;
    }

    public TypeFactory getTypeRegistry() {
        // Locking the shared static map ensures that two threads asking at the same time for the
        // same getDriver() value end up with one TypeFactory, which is built from this driver's
        // getProperties().
        synchronized (typeRegistries) {
            TypeFactory result = typeRegistries.get(getDriver());
            if (result == null) {
                result = new TypeFactory(getProperties());
                typeRegistries.put(getDriver(), result);
            }
            return result;
        }
    }

    @Override
    public void setDriverProperties(Properties properties) {
        // The flag is inverted: a case-sensitive source sets sql.ignore_case to "false", and the
        // default of false sets it to "true".
        properties.setProperty("sql.ignore_case", caseSensitive ? "false" : "true");
    }

    @Override
    public TypeRegistry getTypeFactory() {
        // Returns the same shared TypeFactory that getTypeRegistry gives out, so both paths see
        // one registry.
        return getTypeRegistry();
    }
}
