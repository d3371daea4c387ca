/*
 * Keeps the metadata for one named database reached through a cloud REST driver, both in memory
 * and as files in the session's FileStore. A static registry, keyed by driver name without regard
 * to case, holds each driver's factory, property templates, session and visitor classes and config
 * source, and the constructor takes its factory from that registry. open() first resolves the
 * create-map mode and the user, then creates or loads the .config file and checks the requested
 * options against the stored ones. It then opens a REST session, loads or rebuilds the native
 * metadata and the MetaMap, and registers every mapped table with the returned AdapterContext.
 * refreshMap and saveMetaMap rebuild the map and rewrite the config later, and
 * diffSchemas/diffFields merge an older native schema into a newly built one during an additive
 * refresh.
 */
package com.ellefen.jdbc.sforce.phoenix.api.metadata;

import com.ellefen.jdbc.sforce.base.BaseDriver;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.DriverErrors;
import com.ellefen.jdbc.sforce.phoenix.api.DriverFactoryBase;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.RequestPool;
import com.ellefen.jdbc.sforce.phoenix.api.core.ConfigSource;
import com.ellefen.jdbc.sforce.phoenix.api.core.LogBuilder;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.io.AdapterContext;
import com.ellefen.jdbc.sforce.phoenix.api.props.DriverProperties;
import com.ellefen.jdbc.sforce.phoenix.api.props.PropertyRegistry;
import com.ellefen.jdbc.sforce.phoenix.api.props.SessionProperties;
import com.ellefen.jdbc.sforce.phoenix.api.schematool.SchemaToolSchema;
import com.ellefen.jdbc.sforce.phoenix.api.type.NumericParser;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.ProtocolHandler;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.QueryExpressionVisitor;
import com.ellefen.jdbc.sforce.phoenix.sql.Database;
import com.ellefen.jdbc.sforce.phoenix.sql.ColumnBinding;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlException;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.FileStore;
import com.ellefen.jdbc.sforce.phoenix.sql.persist.HsqlProperties;
import com.ellefen.jdbc.sforce.portal.impl.props.ConfigProperties;
import com.ellefen.jdbc.sforce.portal.impl.props.ConfigReader;
import com.ellefen.jdbc.sforce.util.ResourceProperties;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

@SuppressWarnings("Duplicates")
public class MetaDatabase extends MetadataElement2 implements MetaDatabaseListener {
   static String footprint = "$Revision$";
   /**
    * File suffixes that deleteFiles appends to databaseName to name the files it removes, so "db"
    * gives "db.config", "db.log" and so on; the adapter-specific ".native" file is added
    * separately because its name also contains the adapter.
    */
   private final static String[] metaFileSuffixes = new String[]{".config", ".log", ".script", ".cache", ".properties", ".backup", ".app.log", ".rest"};

   @SuppressWarnings("unused")
   public String getNativeMetadataTimestamp() {
      return nativeMetadataTimestamp;
   }

   @SuppressWarnings("unused")
   public void setNativeMetadataTimestamp(String nativeMetadataTimestamp) {
      this.nativeMetadataTimestamp = nativeMetadataTimestamp;
   }

   @SuppressWarnings("BooleanMethodIsAlwaysInverted")
   public boolean isPurePassthrough() {
      return driverFactory.isPurePassthrough();
   }

   /**
    * False until an open() call finishes. It makes open() choose between first-time setup (create
    * or load the config, build the metadata) and the lighter path that only checks a later
    * connection against the state already loaded.
    */
   private boolean initialized;
   final String databaseName;
   private final String dataDirectory;
   /**
    * Derived once from the database name, e.g. "sales" gives "sales.config"; every config read,
    * write and cleanup in this class uses this one name.
    */
   final String configFileName;
   /**
    * Replaced wholesale by each refreshMeta call. Connections keep their own reference, which is
    * why open() and refreshMap hand the new instance back through setMetaMap.
    */
   MetaMap metaMap;
   /**
    * Read by open(), refreshMeta and findCreateMapWarning for its session and config strings. It
    * is not assigned in this class, so it has to be populated by the time loadConfigFile returns,
    * which open() and refreshMap call first.
    */
   MetaAdapter adapter;
   public DatabaseMapping fileSet;

   UserMetadata[] metaSchemas;
   /**
    * Both maps are keyed by exact, case-sensitive names; getSchema looks up schemasByName with the
    * user name, so open() treats a user with no entry as an unknown user.
    */
   final HashMap<String, MetaTableRef> tablesByName = new HashMap<String, MetaTableRef>();
   final HashMap<String, UserMetadata> schemasByName = new HashMap<String, UserMetadata>();

   /**
    * Only stored here; they are read and changed through their plain accessors at the end of the
    * class.
    */
   private int version;
   private int refreshCount;
   /**
    * createMap mode recorded by the first open(). A later open that asks for a recreating mode (1
    * or 3) different from this value fails with error 9090.
    */
   private int previousCreateMap;
   /**
    * Metadata of the user who performed the first open; later opens compare their user name
    * against its name unless the config is shared.
    */
   private UserMetadata defaultSchema;
   final LogBuilder logBuilder;
   public final ErrorFactory error;
   private Database session;
   DriverFactoryBase driverFactory;
   /**
    * Fallback native timestamp that open() passes to needNativeMetadataRefresh when no MetaMap has
    * been loaded yet.
    */
   private String nativeMetadataTimestamp;
   /**
    * True when the factory lets users share the config or a request pool exists; later opens by a
    * different user are then accepted, and sharedUser is passed to the config reader.
    */
   private boolean shareConfig;
   /**
    * Starts as an empty array rather than null; isRefreshMapNew searches it for the token
    * "REFRESH_MAP_NEW".
    */
   private Object[] refreshOptions = new Object[0];
   private final RequestPool requestPool;

   /**
    * The driver must already be registered: getFactoryByName returns null for an unknown name, and
    * the next line then fails with a NullPointerException. The logger is named after the data
    * directory, so each directory logs under its own category.
    */
   public MetaDatabase(String driver, String dir, String name) {
      logBuilder = new LogBuilder(Logger.getLogger("datadirect.cloud.sql." + dir));
      error = new ErrorFactory(driver, logBuilder);
      dataDirectory = dir;
      databaseName = name;
      configFileName = databaseName + ".config";
      fileSet = null;
      driverFactory = getFactoryByName(driver);
      requestPool = driverFactory.createRequestPool();
   }

   /// For unit testing only.
   public MetaDatabase(String driver) {
      requestPool = null;
      dataDirectory = null;
      logBuilder = new LogBuilder(Logger.getLogger("datadirect.cloud.sql.test"));
      error = new ErrorFactory(driver, logBuilder);
      databaseName = null;
      configFileName = null;
   }

   public RequestPool getRequestPool() {
      return requestPool;
   }

   LogBuilder getLogBuilder() {
      return logBuilder;
   }

   public DriverFactoryBase getFactory() {
      return driverFactory;
   }

   public String getDatabaseName() {
      return databaseName;
   }

   /**
    * One registry record per driver name, created once under the registry lock by registerDriver.
    * The driver class is found by convention: a fixed package prefix, the lowercased name, then
    * the name plus "Driver", so "Foo" resolves to a class ending in ".foo.FooDriver".
    */
   private static class DriverEntry {
      private final Class<? extends BaseDriver> driverClass;
      private final DriverFactoryBase driverFactory;
      private final SessionProperties templateProps;
      private final DriverProperties defaultProps;
      private final Class<? extends ProtocolHandler> sessionClass;
      private final Class<? extends QueryExpressionVisitor> zephyrClass;
      private final ConfigSource driverConfig;
      private final String buildId;

      @SuppressWarnings("unchecked")
      private DriverEntry(String name,
                          DriverFactoryBase factory,
                          SessionProperties template,
                          DriverProperties defaults,
                          Class<? extends ProtocolHandler> sessionClass,
                          Class<? extends QueryExpressionVisitor> zephyrClass) {
         String driverClassname = "com.ellefen.jdbc." + name.toLowerCase() + '.' + name + "Driver";
         try {
            driverFactory = factory;
            templateProps = template;
            defaultProps = defaults;
            this.sessionClass = sessionClass;
            this.zephyrClass = zephyrClass;
            driverClass = (Class<? extends BaseDriver>) Class.forName(driverClassname);
            // A config source queued in driverConfigs for this name is taken out of the queue and
            // used. Otherwise the "<lowercased name>.properties" resource is loaded relative to
            // the driver class.
            ConfigSource source = driverConfigs.get(name);
            if (source == null) {
               ResourceProperties props = new ResourceProperties(driverClass, name.toLowerCase() + ".properties");
               driverConfig = new ConfigSource(props);
            } else {
               driverConfigs.remove(name);
               driverConfig = source;
            }
            // "????" stands in when the config has no "buildid" entry, the same value getBuildId
            // returns for unknown drivers.
            buildId = driverConfig.r("buildid", "????");
         } catch (ClassNotFoundException cfne) {
            throw ErrorFactory.newException(null, cfne, 9970, new Object[]{driverClassname});
         } catch (Exception e)
         {
            throw new SqlException(e, e.getMessage(), "HY000", 6013);
         }
      }
   }

   /**
    * Case-insensitive TreeMaps, so "Foo" and "FOO" share one entry and getRegisteredDriverNames
    * returns the names sorted without regard to case. Every read and write synchronizes on
    * registeredDrivers, which also guards driverConfigs.
    */
   private static final Map<String, DriverEntry> registeredDrivers =
       new TreeMap<String, DriverEntry>(String.CASE_INSENSITIVE_ORDER);
   private static final Map<String, ConfigSource> driverConfigs =
       new TreeMap<String, ConfigSource>(String.CASE_INSENSITIVE_ORDER);

   /**
    * The first registration of a name wins. A later call with the same name in any case is
    * ignored, along with all its arguments, so a factory cannot be replaced once registered.
    */
   public static synchronized void registerDriver(String name,
                                                  DriverFactoryBase factory,
                                                  SessionProperties template,
                                                  DriverProperties defaults,
                                                  Class<? extends ProtocolHandler> sessionClass,
                                                  Class<? extends QueryExpressionVisitor> zephyrClass) {
      synchronized (registeredDrivers) {
         DriverEntry driver = registeredDrivers.get(name);
         if (driver == null) {
            driver = new DriverEntry(name, factory, template, defaults, sessionClass, zephyrClass);
            registeredDrivers.put(name, driver);
         }
      }
   }

   public static DriverFactoryBase getFactoryByName(String name) {
      synchronized (registeredDrivers) {
         DriverEntry driver = registeredDrivers.get(name);
         return driver == null ? null : driver.driverFactory;
      }
   }

   /**
    * Linear scan that matches the exact runtime class name of the driver instance against each
    * entry's resolved class; returns null when no registered driver matches.
    */
   public static DriverFactoryBase getFactoryForDriver(BaseDriver driver) {
      String driverClassname = driver.getClass().getName();
      synchronized (registeredDrivers) {
         for (DriverEntry entry : registeredDrivers.values()) {
            if (driverClassname.equals(entry.driverClass.getName())) {
               return entry.driverFactory;
            }
         }
      }
      return null;
   }

   public static SessionProperties getTemplateProps(String name) {
      synchronized (registeredDrivers) {
         DriverEntry driver = registeredDrivers.get(name);
         return driver == null ? null : driver.templateProps;
      }
   }

   public static DriverProperties getDefaultProps(String name) {
      synchronized (registeredDrivers) {
         DriverEntry driver = registeredDrivers.get(name);
         return driver == null ? null : driver.defaultProps;
      }
   }

   public static Class<? extends ProtocolHandler> getSessionClass(String name) {
      synchronized (registeredDrivers) {
         DriverEntry driver = registeredDrivers.get(name);
         return driver == null ? null : driver.sessionClass;
      }
   }

   public static Class<? extends QueryExpressionVisitor> getZephyrClass(String name) {
      synchronized (registeredDrivers) {
         DriverEntry driver = registeredDrivers.get(name);
         return driver == null ? null : driver.zephyrClass;
      }
   }

   /**
    * Resolution order is the registered entry's config, then a queued source left in
    * driverConfigs, and finally a freshly loaded properties resource. The last case is not cached,
    * so each call builds a new ConfigSource. Any failure here, including a missing class, becomes
    * code 6013.
    */
   public static ConfigSource getDriverConfig(String name) {
      synchronized (registeredDrivers) {
         DriverEntry driver = registeredDrivers.get(name);
         if (driver == null) {
            ConfigSource source = driverConfigs.get(name);
            if (source == null) {
               try {
                  String driverClassname = "com.ellefen.jdbc." + name.toLowerCase() + '.' + name + "Driver";
                  @SuppressWarnings("unchecked")
                  Class<? extends BaseDriver> driverClass = (Class<? extends BaseDriver>)Class.forName(driverClassname);
                  ResourceProperties props = new ResourceProperties(driverClass, name.toLowerCase() + ".properties");
                  return new ConfigSource(props);
               } catch (Exception e)
               {
                  throw new SqlException(e, e.getMessage(), "HY000", 6013);
               }
            } else
               return source;
         } else {
            return driver.driverConfig;
         }
      }
   }

   public static String getBuildId(String name) {
      synchronized (registeredDrivers) {
         DriverEntry driver = registeredDrivers.get(name);
         return driver == null ? "????" : driver.buildId;
      }
   }

   /**
    * The fallback Class.forName lookup runs outside the lock and does not register anything; a
    * missing class becomes error 9970.
    */
   public static Class<? extends BaseDriver> getDriverClass(String adapterName) {
      synchronized (registeredDrivers) {
         DriverEntry driver = registeredDrivers.get(adapterName);
         if (driver != null) {
            return driver.driverClass;
         }
      }
      String driverClassname = "com.ellefen.jdbc." + adapterName.toLowerCase() + '.' + adapterName + "Driver";
      try {
         @SuppressWarnings("unchecked")
         Class<? extends BaseDriver> driverClass = (Class<? extends BaseDriver>) Class.forName(driverClassname);
         return driverClass;
      } catch (ClassNotFoundException e) {
         throw ErrorFactory.newException(null, e, 9970, new Object[]{driverClassname});
      }
   }

   /**
    * Copies the keys into a new array while holding the lock, so callers get a sorted snapshot
    * that later registrations do not change.
    */
   public static String[] getRegisteredDriverNames() {
      synchronized (registeredDrivers) {
         String[] adapterNames = new String[registeredDrivers.size()];
         int i = 0;
         for (String name : registeredDrivers.keySet()) {
            adapterNames[i++] = name;
         }
         return adapterNames;
      }
   }

   /**
    * Null unless shareConfig is set, in which case it holds the first opening user's effective
    * name; open() and refreshMap pass it to loadConfigFile.
    */
   private String sharedUser = null;

   @SuppressWarnings("SameParameterValue")
   public AdapterContext open(HsqlProperties props, Database session) {
      this.session = session;
      ApiException warning = null;
      // Determine user name
      String logger = props.getProperty("JIT_LOGGER".toLowerCase());
      String userName = props.getProperty("clouduser");
      if (userName == null)
         userName = "";
      // A missing "clouduser" becomes the empty string before the factory maps it to the effective
      // user, so getEffectiveUser never receives null from this method.
      userName = driverFactory.getEffectiveUser(userName);

      String appOptions = props.getProperty("appspecifiedoptions");
      String connectionStr = props.getProperty("cloudconnectionstring");
      String driverOptions = props.getProperty("cloudconfigoptions");
      String defaultSchema = props.getProperty("cloudschema");
      String adapterName = props.getProperty("cloudadapter");
      // Without an explicit schema, the adapter name becomes the default schema. When
      // UppercaseIdentifiers is enabled, its case follows the factory, e.g. adapter "Foo" gives
      // "FOO" or "foo".
      if (StringUtils.isNullOrEmpty(defaultSchema)) {
         defaultSchema = adapterName;
         ConfigProperties configOpts = driverFactory.getConfigOptions(driverOptions);
         if (configOpts.isEnabled("UppercaseIdentifiers")) {
            defaultSchema = driverFactory.useUpperCaseIdentifiers() ? adapterName.toUpperCase() : adapterName.toLowerCase();
         }
      }

      MetaDatabaseWriter writer = null;

      AdapterContext ctx = new AdapterContext(dataDirectory);
      // Index into PropertyRegistry.names. Modes 1 and 3 discard existing map files, mode 2
      // requires an existing config (error 465 otherwise) and skips the option-mismatch checks.
      int createMode = resolveCreateMap(props);

      // Set up some boolean tracking stuff
      boolean configWritten = false;
      // Starts true so that a failure before the existence check never makes the catch blocks
      // delete a config file that was already there.
      boolean configExists = true;

      // Connection options
      List<SchemaToolSchema> schemasFromOptions = null;
      boolean recreateMap = (createMode == 1) || (createMode == 3);
      try {
         if (!initialized) {
            previousCreateMap = createMode;
            // Uses the factory registered for the adapter property, which may differ from
            // this.driverFactory, and lets it add its default properties to props before the
            // options are parsed.
            configExists = session.getFileStore().exists(configFileName);
            DriverFactoryBase factory = getFactoryByName(adapterName);
            factory.setDefaultDatabaseProperties(props);
            shareConfig = factory.allowUsersToShareConfig() || requestPool != null;
            sharedUser = shareConfig ? userName : null;
            // Create modes 1 and 3 discard any existing map files
            if (configExists && recreateMap) {
               // Deletes every map file, config included. Setting configExists to false makes the
               // code below write a fresh config and lets a later failure clean that new file up.
               deleteFiles(adapterName);
               configExists = false;
            }
            ConfigProperties sessionOpts = factory.getSessionOptions(connectionStr);
            ConfigProperties configOpts = factory.getConfigOptions(driverOptions);
            if (!configExists) {
               if (createMode == 2) {
                  throw ErrorFactory.error(465, databaseName);
               }
               // The config is written before loadConfigFile so that the reader always finds a
               // file, even on the first connection.
               String sessionOptionString = sessionOpts.toOptionString();
               String driverOptionString = configOpts.toOptionString();
               writer = new MetaDatabaseWriter();
               configWritten = saveConfig(session, writer, adapterName, userName, defaultSchema, sessionOptionString, driverOptionString, schemasFromOptions, configOpts);
            }
            try {
               MetaDatabaseReader.loadConfigFile(this, session.getFileStore(), factory, sharedUser, recreateMap, sessionOpts, configOpts);
            } catch (ApiException e) {
               // Check to see if an upgrade should happen.
               if (e.getErrorCode() != -9525) {
                  throw e;
               }
               else {
                  String msg = e.getMessage();
                  // The old version is cut from the error text between "version of " and ", but ",
                  // e.g. "... a version of 2, but ..." yields "2". The upgrade only proceeds when
                  // EnableSchemaMigration is on and the factory accepts that version.
                  String oldVersion = msg.substring(msg.indexOf("version of ") + "version of ".length(), msg.indexOf(", but "));
                  if ((sessionOpts.isEnabled("EnableSchemaMigration")) && (factory.allowFileVersionUpgrade(oldVersion))) {
                     try {
                        // Version "1" keeps only the .config file; any other accepted version
                        // keeps .config and .script. Everything else, the .native file included,
                        // is deleted, and the config is then rewritten and loaded again.
                        if ("1".equals(oldVersion)) {
                           deleteFiles(adapterName, ".config");
                        } else {
                           deleteFiles(adapterName, ".config", ".script");
                        }
                     } catch (SqlException sqle) {
                        // Only a deletion failure (-9089, raised by checkDeletable) stops the
                        // upgrade, with a fixed message; any other SqlException from deleting is
                        // swallowed and the upgrade carries on.
                        if (sqle.getErrorCode() == -9089) {
                           throw ErrorFactory.error(9089, "Auto Upgrade of Map files failed.");
                        }
                     }
                     configExists = false;

                     String sessionOptionString = sessionOpts.toOptionString();
                     String driverOptionString = configOpts.toOptionString();
                     writer = new MetaDatabaseWriter();
                     configWritten = saveConfig(session, writer, adapterName, userName, defaultSchema, sessionOptionString, driverOptionString, schemasFromOptions, configOpts);
                     MetaDatabaseReader.loadConfigFile(this, session.getFileStore(), factory, sharedUser, recreateMap, sessionOpts, configOpts);
                  } else {
                     throw e;
                  }
               }
            }
            // A mismatch between the app-specified options and the stored config is only looked
            // for when the config was already there and the mode is not 2. It becomes a hard error
            // only when ConfigOptionsMismatchIsError is enabled; otherwise it is attached later as
            // a warning.
            if ((configExists) && (createMode != 2)) {
               warning = findCreateMapWarning(appOptions);
               if ((warning != null) && (sessionOpts.isEnabled("ConfigOptionsMismatchIsError")))
                  throw warning;
            }
         } else {
            // On later opens a recreating mode must match the mode of the first open. Other modes
            // pass, so mode 0 after mode 3 is accepted but mode 1 after mode 3 is rejected.
            if ((recreateMap) && (previousCreateMap != createMode)) {
               if (logBuilder.isLoggable(Level.CONFIG)) {
                  logBuilder.startLogMessage();
                  logBuilder.addLogPair("CONFIG_OPTIONS_MISMATCH", 3);
                  logBuilder.addSection("createMap").addLogPair("old", previousCreateMap).addLogPair("new", createMode).endSection();
                  logBuilder.log(Level.CONFIG, "MetaDatabase.open");
               }
               throw DriverErrors.newError(9090, new Object[]{"configuration", "\"createMap=" + previousCreateMap + "\" vs. \"createMap=" + createMode + '\"'});
            }
            if (createMode != 2) {
               warning = findCreateMapWarning(appOptions);
               if (warning != null && driverFactory.getSessionOptions(connectionStr).isEnabled("ConfigOptionsMismatchIsError"))
                  throw warning;
            }
         }

         // Validate the Schema exists.
         UserMetadata schema = getSchema(userName);
         // The effective user name must be a key in schemasByName, as filled from the loaded
         // config; otherwise error 9037 names the user.
         if (null == schema) {
            throw ErrorFactory.error(9037, userName);
         }

         // If the database exists, make sure the user is valid
         if (initialized) {
            String currentUser = this.defaultSchema.getName();
            // The empty branch accepts the connection. Users are compared case-insensitively, and
            // a different user is refused with 9038 unless the config is shared.
            if (currentUser.equalsIgnoreCase(userName) || shareConfig) {
            } else
               throw DriverErrors.newError(9038, new Object[]{currentUser, userName});
         } else
            this.defaultSchema = schema;

         // Merge the adapter config string with the overriding config string.
         DriverFactoryBase factory = getFactoryByName(adapter.getAdapterName());
         StringBuilder config = new StringBuilder();
         config.append(adapter.getSessionString());
         config.append(";");
         config.append(connectionStr);
         ConfigProperties sessionOpts = factory.getSessionOptions(config.toString());
         final ConfigProperties oldOptions = factory.getSessionOptions(adapter.getSessionString());
         // Canonical forms of the stored session string and the merged string are compared option
         // by option. Any difference fails with 9090, except a changed PORTNUMBER when the merged
         // options enable AllowPortChange.
         String differences = describeOptionChanges(1, oldOptions.toCanonicalString(), sessionOpts.toCanonicalString(), sessionOpts.isEnabled("AllowPortChange"));
         if (differences != null) {
            throw DriverErrors.newError(9090, new Object[]{"session", differences});
         }

         ConfigProperties config2 = factory.getConfigOptions(adapter.getConfigString());
         // The session is built from the merged session options and the stored config options. On
         // later opens it receives the existing MetaMap before openInternal, while the first open
         // hands it the map only after the map has been built below.
         AbstractRestSession pcon = factory.createSession(ctx, sessionOpts, config2, this);
         pcon.setConnectionId(props.getProperty("__connectionid"));
         if (initialized)
            pcon.setMetaMap(metaMap);
         pcon.setJITLoggerName(logger);

         pcon.openInternal();

         // Perform any Schema operations.
         // Setup database options
         if (!initialized) {
            // A refresh is triggered by the RefreshSchema option, by a refresh request recorded in
            // the config options, or by a changed native metadata timestamp; the timestamp is not
            // checked in mode 2.
            boolean refreshMetadata = sessionOpts.isEnabled("RefreshSchema");

            // Refresh adapter config options if needed.
            if (config2.isDirty()) {
               // One writer is created lazily and reused by every saveConfig call in this open.
               if (writer == null) {
                  writer = new MetaDatabaseWriter();
               }

               saveConfig(session, writer, adapterName, userName, defaultSchema, sessionOpts.toOptionString(), config2.toOptionString(), schemasFromOptions, config2);
               config2.setDirty(false);

            }

            if (config2.isRefreshRequested()) {
               refreshMetadata = true;
               config2.setRefreshRequested(false);
            }

            // Check to see if the native metadata timestamp has changed.
            if ((!refreshMetadata) && (createMode != 2))
               refreshMetadata = pcon.needNativeMetadataRefresh(metaMap == null ? nativeMetadataTimestamp : metaMap.getNativeMetadataTimestamp());

            // Set the Case for the User
            Integer idCase = config2.getIntOption("IdentifierCase");
            // When IdentifierCase is not configured it is derived from the factory: 0 for
            // uppercase identifiers, 1 otherwise.
            if (null == idCase)
               idCase = factory.useUpperCaseIdentifiers() ? 0 : 1;
            session.setIdentifierCase(idCase);

            // Perform ResetMap/Refresh Meta.
            if (refreshMetadata && configExists) {
               // The factory can veto a refresh of an existing map by returning an exception. If
               // BackupOnRefreshMap is on, the current config and .native files are moved to
               // timestamped backups first.
               ApiException preventReason = pcon.getFactory().allowRefreshMap(this);
               if (preventReason != null) {
                  throw preventReason;
               }

               if (pcon.getOptions().isEnabled("BackupOnRefreshMap")) {
                  backupConfigFiles();
               }
               // In this case refreshMeta runs twice: here without a reset, which may read the
               // existing .native file and set metaMap, and again on the next line with a reset.
               // During an additive rebuild, the second run diffs against the native metadata this
               // first run loaded.
               refreshMeta(pcon, false, pcon.getAdditiveOnlyRefreshMap(), null, session);
            }
            // Always builds the MetaMap on the first open; the existing .native file is reused
            // unless a refresh was requested.
            refreshMeta(pcon, refreshMetadata, pcon.getAdditiveOnlyRefreshMap(), null, session);
            // The config is rewritten when it was created in this call, refreshed, or marked
            // dirty. The root object's name becomes the default schema name of both the user
            // metadata and the map, and an empty schema-tool list is written.
            if (configWritten || refreshMetadata || config2.isDirty()) {
               List<SchemaToolSchema> schemaTools = new LinkedList<SchemaToolSchema>();
               String defSchema = metaMap.getRootObject().name;
               this.defaultSchema.setDefaultSchema(defSchema);
               metaMap.setName(defSchema);
               if (writer == null) {
                  writer = new MetaDatabaseWriter();
               }
               saveConfig(session, writer, adapterName, userName, defSchema, sessionOpts.toOptionString(), config2.toOptionString(), schemaTools, config2);
               config2.setDirty(false);
            }

            // Hand the metamap to the connection now that everything has been set up.
            pcon.setMetaMap(metaMap);

         }

         // Every table in the map is registered with the context against this session, on later
         // opens as well as the first.
         int ntables = metaMap.getTableCount();

         for (int i = 0; i < ntables; i++) {
            ctx.register(pcon, metaMap.getTableAt(i).getName());
         }

         // A mismatch warning is downgraded to SQLSTATE 01000 and attached to the session together
         // with the follow-up warning 9094, so the connection still opens.
         if (warning != null) {
            warning.setSqlState("01000");
            pcon.addWarning(warning);
            pcon.addWarning(ErrorFactory.error(9094));
         }
         // Set only after every step succeeded, so a failed first open leaves the object ready to
         // attempt first-time setup again.
         initialized = true;
         return ctx;

      } catch (SqlException he) {
         // Deletes the config only if this call may have created it (configExists false). Cleanup
         // errors are just logged so the original exception still reaches the caller.
         if (!configExists) {
            try {
               session.getFileStore().delete(configFileName);
            } catch (Throwable e) {
               if (logBuilder.isLoggable(Level.CONFIG)) {
                  logBuilder.startLogMessage("failed cleanup of config file");
                  logBuilder.log(Level.CONFIG, "MetaDatabase.open", e);
               }
            }
         }
         if (logBuilder.isLoggable(Level.CONFIG))
            logBuilder.log(Level.CONFIG, "MetaDatabase.open.he", he);
         throw he;
      } catch (Exception e) {
         if (!configExists) {
            try {
               session.getFileStore().delete(configFileName);
            } catch (Throwable t) {
               if (logBuilder.isLoggable(Level.CONFIG)) {
                  logBuilder.startLogMessage("failed cleanup of config file");
                  logBuilder.log(Level.CONFIG, "MetaDatabase.open", t);
               }
            }
         }
         if (logBuilder.isLoggable(Level.CONFIG))
            logBuilder.log(Level.CONFIG, "MetaDatabase.open.e", e);
         // Non-SQL exceptions are wrapped as error 458 after the same cleanup; SqlExceptions are
         // rethrown unchanged above.
         throw ErrorFactory.error(e, 458, null);
      }

   }

   @SuppressWarnings("unused")
   protected void deleteFiles(String adapterName, String... exclude) {
      List<String> deletables = new ArrayList<String>();
      List<String> excludeList = Arrays.asList(exclude);
      for (String suffix : metaFileSuffixes) {
         if (!excludeList.contains(suffix))
            deletables.add(databaseName + suffix);
      }

      if (!excludeList.contains(".native"))
         deletables.add(databaseName + '.' + adapterName.toUpperCase() + ".native");
      checkDeletable(deletables);
   }

   /**
    * Returns null for identical strings. Otherwise options are paired by position, which relies on
    * both strings being in the same canonical order, and the walk stops at the end of the shorter
    * string. For old "A=1;B=2" and new "A=1;B=3" the result is Existing: "B=2", Specified: "B=3".
    * Context 1 is used for session options and 2 for configuration options in this class.
    */
   public String describeOptionChanges(int context,
                                       String oldOptionString,
                                       String newOptionString,
                                       boolean allowPortChange) {
      if (oldOptionString.equals(newOptionString))
         return null;

      boolean loggedMsg = false;
      StringBuilder oldOptions = null;
      StringBuilder newOptions = null;
      int c = 0;
      int n = 0;
      // Each step starts one character past the ';' that ended the previous option in each string.
      for (int oset = 0, nset = 0; (oset < oldOptionString.length()) && (nset < newOptionString.length()); oset = c + 1, nset = n + 1) {
         c = findOptionEnd(oldOptionString, oset);
         n = findOptionEnd(newOptionString, nset);
         String oldOptionStr = oldOptionString.substring(oset, c);
         String newOptionStr = newOptionString.substring(nset, n);

         if (!oldOptionStr.equals(newOptionStr)) {
            boolean isDifferent = true;
            String oldOptionKey = extractOptionKey(oldOptionStr);
            String newOptionKey = extractOptionKey(newOptionStr);
            String oldOptionValue = extractOptionValue(oldOptionStr);
            String newOptionValue = extractOptionValue(newOptionStr);

            // With the same key, one log section holds the old and new values and only PORTNUMBER
            // may be exempted. With different keys, one section is logged for each key and the
            // pair always counts as a difference.
            if (oldOptionKey.equals(newOptionKey)) {
               if (oldOptionKey.equals("PORTNUMBER") && allowPortChange) {
                  isDifferent = false;
               } else
               {
                  if (!loggedMsg) {
                     logConfigMismatch(context);
                     loggedMsg = true;
                  }
                  logBuilder.addSection(oldOptionKey).addLogPair("old", oldOptionValue).addLogPair("new", newOptionValue).endSection();
               }
            } else {
               if (!loggedMsg) {
                  logConfigMismatch(context);
                  loggedMsg = true;
               }
               logBuilder.addSection(oldOptionKey).addLogPair("old", oldOptionValue).endSection();
               logBuilder.addSection(newOptionKey).addLogPair("new", newOptionValue).endSection();
            }
            // Differing options are collected with ';' separators into two parallel lists, so
            // entries in Existing and Specified line up.
            if (isDifferent) {
               if (oldOptions == null) {
                  oldOptions = new StringBuilder(oldOptionString.length());
               } else {
                  oldOptions.append(';');
               }
               if (newOptions == null) {
                  newOptions = new StringBuilder(newOptionString.length());
               } else {
                  newOptions.append(';');
               }
               oldOptions.append(oldOptionStr);
               newOptions.append(newOptionStr);
            }
         }
      }
      if (logBuilder.isLoggable(Level.CONFIG)) {
         logBuilder.log(Level.CONFIG, "MetaDatabase.open");
      }

      return (oldOptions != null) ? ("Existing: \"" + oldOptions.toString() + "\", Specified: \"" + newOptions.toString() + '\"') : null;
   }

   /**
    * Starts the CONFIG log entry on the first difference found, adding the adapter's name and its
    * map name when an adapter is loaded; describeOptionChanges appends sections and emits the
    * entry.
    */
   private void logConfigMismatch(int context) {
      if (logBuilder.isLoggable(Level.CONFIG)) {
         logBuilder.startLogMessage().addLogPair("CONFIG_OPTIONS_MISMATCH", context);
         if (adapter != null) {
            logBuilder.addLogPair("adapter", adapter.getAdapterName()).addLogPair("name", adapter.getName());
         }
      }
   }

   /**
    * Key is the text before the first '=', or the whole option when there is none; "A=b=c" gives
    * "A".
    */
   private static String extractOptionKey(String option) {
      int splitIndex = option.indexOf('=');
      return (splitIndex == -1) ? option : option.substring(0, splitIndex);
   }

   /**
    * Value is the text after the first '='; with no '=' the index becomes 0 and the whole option
    * is returned, so "A=b=c" gives "b=c" and "flag" gives "flag".
    */
   private static String extractOptionValue(String option) {
      int splitIndex = option.indexOf('=') + 1;
      return option.substring(splitIndex);
   }

   /**
    * Finds the first ';' outside a quoted or braced literal, or returns the length when none
    * remains. Quotes close on the same character and '{' closes on '}' with no nesting. From 0,
    * "A='x;y';B=1" returns 7.
    */
   private static int findOptionEnd(String options, int start) {
      char lit = ' ';
      for (int c = start; c < options.length(); c++) {
         char ch = options.charAt(c);
         if (lit == ' ') {
            if (ch == ';') {
               return c;
            }
            if ((ch == '\'') || (ch == '\"') || (ch == '{')) {
               lit = (ch == '{') ? '}' : ch;
            }
         } else if (lit == ch) {
            lit = ' ';
         }
      }
      return options.length();
   }

   private void refreshMeta(AbstractRestSession con, boolean resetMap, boolean additive, HashMap<String, Integer> schemaOverride, Database session) {
      refreshMeta(this, databaseName, con, resetMap, additive, schemaOverride, session);
   }


   /**
    * Rebuilds the native metadata and then the MetaMap for the given session. Native metadata
    * comes from the persisted .native file when allowed, otherwise from the live service, in which
    * case the file is rewritten. The resulting map replaces meta.metaMap.
    */
   private static void refreshMeta(MetaDatabase meta, String databaseName, AbstractRestSession con, boolean resetMap, boolean additive, HashMap<String, Integer> schemaOverride,
                                   Database session) {
      NativeMetaData nativeMeta;
      DriverFactoryBase factory = con.getFactory();
      final ConfigProperties options = factory.getConfigOptions(meta.adapter.getConfigString());
      String nativeFile = null;
      String nativeMetaFile = null;
      FileStore store = session.getFileStore();
      // Captured before anything is rebuilt so that an additive rebuild can merge the previous
      // packages and objects into the new metadata.
      NativeMetaData oldMetaData = (meta.metaMap == null) ? null : meta.metaMap.nativeMetaData;
      try {
         nativeMeta = factory.createNativeMetaData(meta, options);
         nativeMeta.setup(con);
         String adapterName = factory.getDriver();
         nativeFile = databaseName + '.' + adapterName.toUpperCase() + ".native";
         boolean isLoaded = false;
         boolean isTrueNativeFile = nativeMeta.getPersistNativeFile();
         // The .native file is only read when the factory persists it, it exists, no reset was
         // asked for and no schema override was given. The factory's migrator first upgrades the
         // file's format.
         if (isTrueNativeFile && store.exists(nativeFile) && !resetMap && (null == schemaOverride)) {
            factory.getSchemaCacheMigrator(session.getFileStore(), meta.logBuilder).migrate(nativeFile, options);
            if (meta.logBuilder.isFineLoggable()) {
               meta.logBuilder.startLogMessage();
               meta.logBuilder.addText(")|( Reading .native");
               meta.logBuilder.log(Level.FINE, "MetaDatabase.loadNativeFileInternal");
            }
            try (InputStream in = session.getFileStore().getInputStream(nativeFile)) {
               // initialize reports whether the stream was usable; false falls through to building
               // the metadata from the live service.
               isLoaded = nativeMeta.initialize(in, databaseName);
            }
         }
         if (!isLoaded) {
            if (meta.logBuilder.isFineLoggable()) {
               meta.logBuilder.startLogMessage();
               meta.logBuilder.addText(")|( Creating Metadata");
               meta.logBuilder.log(Level.FINE, "MetaDatabase");
            }
            // A full rebuild replaces the old metadata. An additive rebuild merges the previous
            // packages, objects and fields into the new metadata through diffSchemas.
            if (!additive)
               nativeMeta.initializeNativeMetaData(con);
            else {
               nativeMeta.initializeNativeMetaDataWithAdditiveOption(con, additive);
               if (oldMetaData != null)
                  meta.diffSchemas(oldMetaData, nativeMeta);
            }
         }
         nativeMeta.postInitialize(con, meta.adapter.getAdapterOptions());
         // Only freshly built metadata is written back. If writing fails, the partial .native file
         // is deleted before the exception is rethrown, so a truncated file is never read later.
         if ((!isLoaded) && isTrueNativeFile) {
            int loadMode = FileStore.getOpenMode(nativeFile, options);
            try {
               try (OutputStream out = new BufferedOutputStream(store.openOutput(nativeFile, loadMode), 16 * 1024)) {
                  nativeMeta.persistToStream(out);
               }
            } catch (Exception e) {
               store.delete(nativeFile);
               throw e;
            }
         }

         // Authentication that was deferred is completed here, before map building, followed by a
         // health check.
         if (con.deferAuthentication() && con.getAuthenticationModel().authenticationPending()) {
            con.getAuthenticationModel().authenticate(con);
            con.doHealthCheck();
         }
         MetaMapBuilder map = factory.createMetaMapBuilder();
         map.setConfigOptions(options).setMetaNative(nativeMeta).setMetaDatabase(meta);
         map.initialize(con);
         if (meta.logBuilder.isFineLoggable()) {
            meta.logBuilder.startLogMessage();
            meta.logBuilder.addText(")|( Normalizing");
            meta.logBuilder.log(Level.FINE, "MetaDatabase");
         }
         meta.metaMap = map.build(con);
         nativeMeta.schemaCompletedAction(con);
         // When the system property "dd.dita" names a directory, ColumnMeta writes its output
         // there and the value returned by emit is stored in the system property "dd.emit", with
         // "dd.long" passed through.
         String runAnalysis = System.getProperty("dd.dita");
         if (null != runAnalysis) {
            File destPath = new File(runAnalysis);
            if (destPath.isDirectory()) {
               ColumnMeta emitter = new ColumnMeta();
               System.setProperty("dd.emit", emitter.emit(destPath, meta, System.getProperty("dd.long")));
            }
         }

         // With PersistMetaMap enabled, the map is written to "<db>.<adapter map name>.map".
         // Nulling out after close marks success; otherwise the finally block closes and deletes
         // the partial file. An XMLStreamException is printed and not rethrown.
         if (options.isEnabled("PersistMetaMap")) {
            OutputStream out = null;
            try {
               String mapFile = databaseName + '.' + meta.adapter.getName() + ".map";
               out = new BufferedOutputStream(store.openOutput(mapFile, 0), 16 * 1024);
               meta.metaMap.persistToStream(out);
               out.close();
               out = null;
            } catch (XMLStreamException e) {
               e.printStackTrace();
            } finally // Close off the file stream no matter what
            {
               if (out != null) {
                  out.close();
                  store.delete(databaseName + '.' + meta.adapter.getName() + ".map");
               }
            }
         }

      } catch (FileNotFoundException e) {
         String fileName = (nativeMetaFile == null) ? nativeFile : nativeMetaFile;
         throw ErrorFactory.error(e, 467, fileName);
      } catch (IOException ioe) {
         String fileName = (nativeMetaFile == null) ? nativeFile : nativeMetaFile;
         throw ErrorFactory.error(ioe, 452, fileName);
      }
   }

   /**
    * Moves the config file and the adapter's .native file to backups that share one suffix of '.'
    * + yyyyMMddHHmmssSSS + ".backup". It needs the session set by open(), since the adapter name
    * comes from its "cloudadapter" property.
    */
   public void backupConfigFiles() {
      // Create timestamp
      StringBuilder timestamp = new StringBuilder((new SimpleDateFormat("'.'yyyyMMddHHmmssSSS'.backup'")).format(System.currentTimeMillis()));
      String configPath = this.databaseName + ".config";
      String configBackupPath = configPath + timestamp;
      String adapterName = session.properties.getProperty("cloudadapter");
      String nativePath = this.databaseName + '.' + adapterName.toUpperCase() + ".native";
      String nativeBackupPath = nativePath + timestamp;
      session.getFileStore().move(configPath, configBackupPath, true);
      session.getFileStore().move(nativePath, nativeBackupPath, true);
   }

   /**
    * Resolves the effective user the same way open() does, takes the default schema name from the
    * map's root object, and rewrites the config with the session's current option strings and no
    * schema tools.
    */
   public void saveMetaMap(Database session, AbstractRestSession pcon) {
      String userName = session.properties.getProperty("clouduser");
      if (userName == null)
         userName = "";
      userName = driverFactory.getEffectiveUser(userName);
      String defSchema = metaMap.getRootObject().name;
      this.defaultSchema.setDefaultSchema(defSchema);
      metaMap.setName(defSchema);

      saveConfig(session, new MetaDatabaseWriter(), session.properties.getProperty("cloudadapter"), userName, defSchema,
          pcon.getOptions().toOptionString(), pcon.getConfigOptions().toOptionString(), null, pcon.getConfigOptions());
   }

   /**
    * For file-based stores, the path is first checked as a java.io.File, which resolves a relative
    * name against the working directory. An existing directory fails with 9549, a parent that is
    * not a directory fails with 9550, and a failed directory creation fails with 9273.
    */
   private boolean saveConfig(Database session, MetaDatabaseWriter writer, String adapterName, String username,
                              String defaultSchema, String sessionOptions, String configOptions, List<SchemaToolSchema> schemaTools, ConfigProperties configProps) {
      try {
         int loadMode;
         OutputStream conf = null;
         try {
            if (session.getFileStore().isFileBased()) {
               File cfgFile = new File(configFileName);
               if (cfgFile.exists()) {
                  if (cfgFile.isDirectory()) {
                     throw ErrorFactory.error(9549);
                  }
               } else {
                  File cfgPath = cfgFile.getParentFile();
                  if (null != cfgPath) {
                     if (cfgPath.exists()) {
                        if (!cfgPath.isDirectory()) {
                           throw ErrorFactory.error(9550, cfgPath.getPath());
                        }
                     } else {
                        try {
                           cfgPath.mkdirs();
                        } catch (Exception e) {
                           throw ErrorFactory.error(e, 9273, configFileName);
                        }
                     }
                  }
               }
            }
            loadMode = FileStore.getOpenMode(configFileName, configProps);
            conf = new BufferedOutputStream(session.getFileStore().openOutput(configFileName, loadMode), 16 * 1024);
            writer.writeConfigFile(this, adapterName, username, defaultSchema, sessionOptions, configOptions, schemaTools, conf, configProps);
            // Nulling the stream after a clean close marks success. If anything failed, the
            // finally block closes the stream and deletes the partial config so no truncated file
            // is loaded later. The method returns true whenever it returns at all.
            conf.close();
            conf = null;
            return true;
         } finally // Close off the file stream no matter what
         {
            if (conf != null) {
               conf.close();
               session.getFileStore().delete(configFileName);
            }
         }
      } catch (FileNotFoundException e) {
         throw ErrorFactory.error(e, 9273, configFileName);
      } catch (IOException e) {
         throw ErrorFactory.error(e, 452, configFileName);
      }
   }


   /**
    * A non-null schema override makes refreshMeta skip the .native file and rebuild from the
    * service; the rebuilt map is then saved with the session stored by open().
    */
   public void refreshMap(AbstractRestSession pcon, MetaTableEntry table, boolean forceRefresh, HashMap<String, Integer> schema) {
      refreshMeta(pcon, forceRefresh, false, schema, session);
      saveMetaMap(this.session, pcon);
   }

   @SuppressWarnings({"SameParameterValue", ""})
   public void setRefreshOptions(Object[] options) {
      this.refreshOptions = options;
   }

   @SuppressWarnings("unused")
   public Boolean isRefreshMapNew() {
      return refreshOptions != null && StringUtils.indexOf(refreshOptions, "REFRESH_MAP_NEW") > -1;
   }

   /**
    * The factory veto applies only when a forced refresh is also additive, while a backup is made
    * for either one. The config is reloaded without recreation, the map rebuilt and saved, and the
    * session switched to the new map instance.
    */
   public void refreshMap(AbstractRestSession pcon, boolean forceRefresh, boolean additive) {
      // Check whether a refresh actually is allowable
      if (forceRefresh && additive) {
         ApiException preventReason = pcon.getFactory().allowRefreshMap(this);
         if (preventReason != null) {
            throw preventReason;
         }
      }

      // Check for request to backup files first
      if ((forceRefresh || additive) && pcon.getOptions().isEnabled("BackupOnRefreshMap")) {
         backupConfigFiles();
      }

      // Reload the config file
      MetaDatabaseReader.loadConfigFile(this, session.getFileStore(), pcon.getFactory(), sharedUser, false, pcon.getOptions(), pcon.getConfigOptions());

      // Refresh Meta
      refreshMeta(pcon, forceRefresh, additive, null, session);
      saveMetaMap(session, pcon);

      // We don't need to refresh the tables, just the MetaMap.  But the reference does change.
      pcon.setMetaMap(metaMap);

   }

   /**
    * The app-specified options are coalesced onto the stored config options and compared in
    * canonical form, with no port exemption. Any difference is returned, not thrown, as error
    * 9090; empty or null options yield null.
    */
   private ApiException findCreateMapWarning(String options) {
      if (!StringUtils.isNullOrEmpty(options)) {
         ConfigProperties properties = driverFactory.getConfigOptions(adapter.getConfigString());
         String existing = properties.toCanonicalString();
         String proposed = driverFactory.coalesceConfigOptions(options, properties).toCanonicalString();
         String differences = describeOptionChanges(2, existing, proposed, false);
         if (differences != null) {
            return DriverErrors.newError(9090, new Object[]{"configuration", differences});
         }
      }
      return null;
   }

   /**
    * Falls back from the user's stored default schema to the session's current collation name and
    * finally to "PUBLIC".
    */
   public String getDefaultSchemaName(String user) {
      UserMetadata schema = schemasByName.get(user);
      if (null != schema) {
         String schemaName = schema.getDefaultSchemaName();
         if (null != schemaName) {
            return schemaName;
         }
      }

      ColumnBinding.Collation c = session.columnBindings.getCurrentCollation();
      if (null != c)
         return c.getName();
      return "PUBLIC";
   }

   /**
    * Looks in the current MetaMap's table index, not in this object's tablesByName field.
    */
   public MetaTableEntry getTableByName(String name) {
      return metaMap.tablesByName.get(name);
   }

   public UserMetadata getSchema(String schemaName) {
      return schemasByName.get(schemaName);
   }

   public Database getSession() {
      return session;
   }

   /**
    * Finds the owning table by the owner's name, then the column by the collation's name.
    */
   public MetaTable getColumnFor(ColumnBinding.Collation c) {
      MetaTableEntry table = getTableByName(c.owner.name);
      return table.getColumn(c.name);
   }

   public MetaTableEntry getTable(int i) {
      return metaMap.tables[i];
   }

   public int getTableCount() {
      return metaMap.tables.length;
   }

   public UserMetadata getSchema(int i) {
      return metaSchemas[i];
   }

   public int getSchemaCount() {
      return metaSchemas.length;
   }

   /**
    * Names that do not exist are skipped. The first existing file that cannot be deleted is logged
    * at FINE and raises 9089.
    */
   private void checkDeletable(List<String> deletables) {
      final FileStore store = session.getFileStore();
      for (int i = 0, ilen = deletables.size(); i < ilen; i++) {
         String entry = deletables.get(i);
         if (store.exists(entry) && !store.delete(entry)) {
            if (logBuilder.isLoggable(Level.FINE)) {
               logBuilder.log(Level.FINE, "CREATEMODE: Unable to delete: " + entry);
            }
            throw ErrorFactory.error(9089);
         }
      }
   }

   /**
    * A name matching an entry in PropertyRegistry.names (ignoring case) gives its index. Otherwise
    * a number in range is accepted as is, e.g. "3" gives 3 when at least four names exist, and
    * anything else gives -1.
    */
   private static int findCreateMapMode(String name) {
      for (int i = 0; i < PropertyRegistry.names.length; i++) {
         if (PropertyRegistry.names[i].equalsIgnoreCase(name)) {
            return i;
         }
      }

      int val = NumericParser.parse(name);
      if ((val >= 0) && (val < PropertyRegistry.names.length)) {
         return val;
      }
      return -1;
   }

   /**
    * An option that is absent, empty or unrecognised falls back to the CreateMap default of this
    * driver's template properties, read as a Short.
    */
   private int resolveCreateMap(HsqlProperties props) {
      int result = -1;
      String val = ConfigReader.findOption(props.getProperties());
      if ((val != null) && (!val.isEmpty()))
         result = findCreateMapMode(val);
      if (result == -1) {
         SessionProperties defaults = getTemplateProps(this.driverFactory.getDriver());
         result = (Short)(defaults.getTemplate().getOption("CreateMap").getValue());
      }
      return result;
   }

   public MetaMap getMetaMap() {
      return metaMap;
   }

   public MetaAdapter getAdapter() {
      return adapter;
   }

   /**
    *
    * @param oldMeta Previous MetaData
    * @param newMeta New MetaData
    */
   @SuppressWarnings("UnusedReturnValue")
   public boolean diffSchemas(NativeMetaData oldMeta, NativeMetaData newMeta) {
      boolean schemaUpgrade = false;
      if (logBuilder.isFineLoggable()) {
         logBuilder.startLogMessage();
         logBuilder.addText(")|( Schema diffing");
         logBuilder.log(Level.FINE, "MetaDatabase");
      }

      int i = 0;
      // The count is taken from the old metadata, so the loop bound is unaffected by the packages
      // it adds to the new metadata.
      for (int npkg = oldMeta.getPackageCount(); i < npkg; i++) {
         MetaPackage oldPkg = oldMeta.getPackage(i);
         MetaPackage newPkg = newMeta.getPackage(oldPkg.name);
         if (newPkg == null) {
            oldPkg.owner = newMeta;
            newMeta.addPackage(oldPkg);
         }
      }
      i = 0;
      // This count is taken after the first pass, so carried-over packages are visited too; their
      // lookup in the old metadata finds the same package.
      for (int npkg = newMeta.getPackageCount(); i < npkg; i++) {
         MetaPackage newPkg = newMeta.getPackage(i);
         MetaPackage oldPkg = oldMeta.getPackage(newPkg.name);
         if (oldPkg == null) {
            schemaUpgrade = true;
         } else {
            int j = 0;
            newPkg.setNew(false);
            for (int njoff = oldPkg.getObjectCount(); j < njoff; j++) {
               MetaObject oldObj = oldPkg.getMetaObject(j);
               MetaObject newObj = newPkg.getMetaObject(oldObj.name);
               if (newObj == null) {
                  oldObj.owner = newPkg;
                  newPkg.addMetaObject(oldObj);
               }
            }
            j = 0;
            for (int njoff = newPkg.getObjectCount(); j < njoff; j++) {
               MetaObject newObj = newPkg.getMetaObject(j);
               MetaObject oldObj = oldPkg.getMetaObject(newObj.name);
               if (oldObj == null) {
                  schemaUpgrade = true;
               } else {
                  newObj.setNew(false);
                  schemaUpgrade |= diffFields(oldObj, newObj);
               }
            }
         }
      }
      return schemaUpgrade;
   }

   /**
    * Returns the native type name of a field whose parent is a complex field of the
    * native-named type, otherwise null.
    * @param field the field to inspect
    * @return the native type name, or null
    */
   private String nativeTypeNameFor(MetaField field) {
      // The cast to ColumnDef is applied to every non-complex child of a native-named parent.
      String nativeName = null;
      MetaField parent = field.getParentField();
      boolean fallback = false;
      if (parent != null)
         fallback = (parent.isComplex() && (((ComplexField)parent).getType().getTypeOrdinal() == ValueType2.TYPE_NATIVE_NAMED));
      if (fallback) {
         if (field.isComplex())
            nativeName = ((ComplexField)field).getNativeTypeName();
         else
            nativeName = ((ColumnDef)field).getNativeTypeName();
      }
      return nativeName;
   }

   /**
    * New fields are keyed by native type name when nativeTypeNameFor gives one, else by qualified
    * name. The result keeps the old order, using the new field when matched and the old field when
    * not, then appends unmatched new fields marked new. Old [a,b] and new [b,c] give [a,b,c] with
    * c new; the counts are equal, so the result is false unless a nested diff reports an upgrade.
    */
   boolean diffFields(MetaStruct oldFields, MetaStruct newFields) {
      boolean schemaUpgrade;
      int oldFieldCount = oldFields.children().size();
      int newFieldCount = newFields.children().size();
      HashMap<String, MetaField> newFieldsMap = new HashMap<String, MetaField>();
      ArrayList<MetaField> resultFields = new ArrayList<MetaField>();
      int i = 0;
      for (; i < newFieldCount; i++) {
         MetaField newField = newFields.child(i);
         String nativeName = nativeTypeNameFor(newField);
         newFieldsMap.put((nativeName != null) ? nativeName : newField.getQualifiedName(), newField);
      }
      schemaUpgrade = (oldFieldCount < newFieldCount);
      i = 0;
      for (; i < oldFieldCount; i++) {
         MetaField oldField = oldFields.child(i);
         String nativeName = nativeTypeNameFor(oldField);
         MetaField newField = newFieldsMap.remove((nativeName != null) ? nativeName : oldField.getQualifiedName());
         if (newField == null) {
            resultFields.add(oldFields.child(i));
            continue;
         }
         resultFields.add(newField);

         // A little touchy but definitely quick testing if the fields are complex or not
         // false=0, true=1
         switch ((oldField.isComplex() ? 0 : 1) + (newField.isComplex() ? 0 : 2)) {
            // Old is complex, new is complex
            case 0:
               ComplexField oldObj = (ComplexField)oldField;
               ComplexField newObj = (ComplexField)newField;
               // The same complex type recurses. A change to VARIANT requires a child of the old
               // type, which is flagged as kept and upgraded, with 9931 if there is none; any
               // other type change leaves the field unmarked.
               if (oldObj.getType() == newObj.getType()) {
                  newField.setNew(false);
                  schemaUpgrade |= diffFields(oldObj, newObj);
               } else if (newObj.getType() == MetadataKind.VARIANT) {
                  newField.setNew(false);
                  newField.setUpgrade(true);    // Flag for location determination
                  MetaField node = newObj.findChildByType(oldObj.getType().getTypeOrdinal());
                  if (null == node) {
                     throw ErrorFactory.newException(9931, new Object[]{oldField, newField});
                  }
                  node.setNew(false);
                  node.setUpgrade(true);    // Flag for location determination
               }
               break;
            // Old is basic, new is complex
            case 1:
               // A basic field turning complex always counts as an upgrade and needs a
               // TYPE_FALLBACK child to hold the old value; without one the change fails with
               // 9931.
               ComplexField cmpx = (ComplexField)newField;
               schemaUpgrade = true;
               MetaField node = cmpx.findChildByType(ValueType2.TYPE_FALLBACK);
               if (null == node) {
                  throw ErrorFactory.newException(9931, new Object[]{oldField, newField});
               }
               node.setNew(false);
               node.setUpgrade(true);    // Flag for location determination
               break;
            // Old is complex, new is basic
            case 2:
               // A complex field turning basic cannot be merged and always fails with 9931.
               throw ErrorFactory.newException(9931, new Object[]{oldField, newField});
            // Old is basic, new is basic
            default:
               newField.setNew(false);
               break;
         }
      }
      // Whatever is left in the map had no old counterpart; these fields are flagged new and
      // placed after all matched and carried-over fields.
      for (MetaField nf : newFieldsMap.values()) {
         nf.setNew(true);
         resultFields.add(nf);
      }
      newFields.addFields(resultFields);
      return schemaUpgrade;
   }

   public int getRefreshCount() {
      return refreshCount;
   }

   public void setRefreshCount(int refreshCount) {
      this.refreshCount = refreshCount;
   }

   public int getVersion() {
      return version;
   }

   public void setVersion(int version) {
      this.version = version;
   }
}
