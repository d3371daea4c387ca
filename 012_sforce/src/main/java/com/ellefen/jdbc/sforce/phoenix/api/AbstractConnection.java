package com.ellefen.jdbc.sforce.phoenix.api;

import com.ellefen.jdbc.sforce.base.BaseConnection;
import com.ellefen.jdbc.sforce.base.BaseConnectionProperties;
import com.ellefen.jdbc.sforce.base.BaseDatabaseMetaData;
import com.ellefen.jdbc.sforce.base.BaseDriverPropertyInfos;
import com.ellefen.jdbc.sforce.base.BaseExceptions;
import com.ellefen.jdbc.sforce.base.NameUtil;
import com.ellefen.jdbc.sforce.phoenix.api.auth.Authenticator;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaDatabase;
import com.ellefen.jdbc.sforce.phoenix.api.props.CreateMapModes;
import com.ellefen.jdbc.sforce.phoenix.api.props.DriverProperties;
import com.ellefen.jdbc.sforce.phoenix.api.props.SessionProperties;
import com.ellefen.jdbc.sforce.phoenix.jdbc.AbstractDriver;
import com.ellefen.jdbc.sforce.phoenix.jdbc.ConnectionContext;
import com.ellefen.jdbc.sforce.portal.impl.props.CreateMapProperty;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Turns the connection options into one set of common URI properties and passes them, with a DSN,
 * to openConnection.
 */
public abstract class AbstractConnection extends ConnectionContext {
	private static String footprint = "$Revision$";
   
   public static final String CONNECTION_ID_PROPERTY = "__connectionid";
   
   /**
    * The property key to specify the special "appspecifiedoptions" property
    */
   public static final String APP_SPECIFIED_OPTIONS_PROPERTY = "appspecifiedoptions";
   
   /**
    * This string is used to setup an internal property for a connection to note any application
    * specified options.
    */
   String connectionOptions;
   
	protected final SessionProperties connectionPropertyManager;
	protected final DriverProperties driverPropertyManager;
	private final String driverName;

	/**
	 * The driver name comes from the runtime class name, so each subclass looks up its own
	 * property templates.
	 */
	public AbstractConnection() {
		driverName = NameUtil.extractName(getClass().toString(),
				"ImplConnection");
		
		connectionPropertyManager = MetaDatabase
				.getTemplateProps(driverName);
		driverPropertyManager = MetaDatabase
				.getDefaultProps(driverName);
	}

	/**
	 * Builds connectionOptions, which open sends as appspecifiedoptions. Every property is added
	 * as name=value; with the value passed through StringUtils.quote. configOptions is the
	 * exception and is added unquoted.
	 */
	@Override
	public void configure(BaseConnectionProperties properties, BaseConnection connection, BaseExceptions exceptions)
			throws SQLException {
		/*
		 * Collect the application specified options into one string that is passed on
		 * with the connection.
		 */
		StringBuilder optionsBuf = new StringBuilder();
		Enumeration<?> propertyEnum = properties.propertyNames();
		while (propertyEnum.hasMoreElements()) {
			String name = (String)propertyEnum.nextElement();
			String value = properties.getProperty(name);
			
			// handle configOptions exception
			if ("configOptions".equalsIgnoreCase(name)) {
				// Example: "(A=1;B=2)" is appended as "A=1;B=2;".
				if (!value.isEmpty() && (value.charAt(0)=='(') && (value.charAt(value.length()-1)==')')) {
					optionsBuf.append(value.substring(1, value.length()-1));;
				} else {
					optionsBuf.append(value);
				}
				 optionsBuf.append(';');
				continue;
			}
			
			// Everything else is appended as name=value with the value quoted.
			optionsBuf.append(name).append('=').append(StringUtils.quote(value, '"')).append(';');
		}
		
		connectionOptions = optionsBuf.toString();
	}

	@Override
	protected BaseDatabaseMetaData createDatabaseMetaData() throws SQLException {
		return new DatabaseMetaDataImpl(this);
	}

	@Override
	protected void loadDriverPropertyInfo(
			BaseDriverPropertyInfos driverPropertyInfos) {
		connectionPropertyManager
				.loadDriverPropertyInformation(driverPropertyInfos);
		driverPropertyManager
				.loadDriverPropertyInformation(driverPropertyInfos);
	}

	/**
	 * Gets the driver name registered with the MetaDatabase.
	 * 
	 * @return driver name registered with the MetaDatabase
	 */
	protected String getDriverName() {
		return driverName;
	}

	@Override
	public abstract String getProductName();

	@Override
	public String getDatabaseProductName() throws ApiException {
		return getProductName();
	}

	public String mapDatabaseName(String server) {
		return server;
	}

	public String getDefaultDatabaseName() {
		return null;
	}

	/**
	 * The user and password checks run before any URI property is built, so a missing option fails
	 * before openConnection is reached.
	 */
	@Override
	public final void open() throws SQLException {
		Authenticator authModel;

		// Add parameters in the Uri that are common to all drivers
		Properties commonUriParams = new Properties();

		// Get the authentication method
		String authToken = connectProps.getOption("authenticationMethod");
		authModel = connectionPropertyManager.getAuthenticationModel(authToken);
		// A non-empty SecurityToken skips both the user and the password requirement.
		boolean securityToken = !StringUtils.isEmpty(connectProps.getOption("SecurityToken"));
		// Check for required properties
		if (!securityToken && authModel.requiresUsername()
				&& StringUtils.isEmptyArray(connectProps.getUser())) {
			throw ErrorFactory.missingRequiredOption("user");
		}

		if (!securityToken && authModel.requiresPassword() && StringUtils.isEmptyArray(connectProps.getPassword())) {
			throw ErrorFactory.missingRequiredOption("password");
		}
		
		// Read-only is forced only for AbstractDriver instances, and "*readonly" defaults to true
		// here.
		if (this instanceof AbstractDriver &&
				MetaDatabase.getDriverConfig(getDriverName()).getBoolean("*readonly", true)) {
			// Set the connection to be readonly
			connectProps.setProperty("ReadOnly".toUpperCase(), "true");
		}

		// Set the username parameter
		char[] usernameBytes = connectProps.getUser();
		// A null user becomes "" before mapping. The upper-cased result feeds both the database
		// option and clouduser.
		String username = mapUserName(usernameBytes == null ? ""
				: new String(usernameBytes));
		
		username = username.toUpperCase();

		commonUriParams.setProperty(
				"database",
				buildDatabaseOption(getDatabaseName(), mapDatabaseName(username),
						driverInfo.adapterName, connectProps,
						exceptions));
		
		commonUriParams.setProperty("clouduser",
				username);

		commonUriParams.setProperty("cloudadapter",
				driverInfo.adapterName);
		
		// Connection string built from the current properties, without the
		// authentication fields.
		commonUriParams.setProperty("cloudconnectionstring",
				connectionPropertyManager.buildConnectionString(connectProps, false /* no auth fields*/));
		
		/*
		 * The config options can be given as PROP1=value1;PROP2=value2 ..., optionally
		 * surrounded by round braces as in ConfigOptions=(PROP1=value1;PROP2=value2).
		 */
		StringBuilder configOptionsBuf = null;
		
		String configOptions = connectProps.getOption("ConfigOptions");
		if (StringUtils.isBlank(configOptions)) {
			configOptions = null;
		} else {
			// This allows us to specify an expression like
			// ConfigOptions=(PROP1=value1;PROP2=value2 ....)
			configOptions = configOptions.trim();
			// configLen is the last index, not the length. For "(A=1)", the length is 5 and
			// configLen is 4, so substring(1, 4) gives "A=1".
			int configLen = configOptions.length()-1;
			if ((configOptions.charAt(0)=='(') && (configOptions.charAt(configLen)==')')) {
				configOptions = configOptions.substring(1, configLen);
			} 

			// break into individual properties with an "=" and then set it in the "jdbc" properties
			String[] props = configOptions.split(";");
			for (String prop : props) {
				// Only entries with exactly one '=' are applied; "URL=a=b" splits into three parts
				// and is ignored. Keys are upper-cased to match the other connection properties.
				String[] attrs = prop.split("=");
				if (attrs.length==2) {
					connectProps.setProperty(attrs[0].toUpperCase(), attrs[1]);
				}
			}
		}
		
      // Must run after ConfigOptions are merged so those entries count. Only keys with a driver
      // property template are forwarded, joined by ';'.
      for (Map.Entry<?, ?> entry : connectProps.entrySet()) {
         String name = entry.getKey().toString();

         // collect the options that have a template in the driver properties
         if (driverPropertyManager.getTemplate().getPropertyTemplate(name) != null) {
            if (configOptionsBuf == null) {
               configOptionsBuf = new StringBuilder();
            }
            if (configOptionsBuf.length() > 0) {
               configOptionsBuf.append(';');
            }
            // append the key/value option pair
            ConnectionContext.appendOption(configOptionsBuf, name, entry.getValue());
         }
      }

		// clear "ConfigOptions" from original connection from use. we don't want it to be set as a 'regular'
		// option.
      connectProps.remove("ConfigOptions".toUpperCase());
		// Always set, as "" when no option matched a template.
		commonUriParams.setProperty("cloudconfigoptions", 
		    configOptionsBuf == null ? "" : configOptionsBuf.toString());

		// Always add schema
		commonUriParams.setProperty("cloudschema",
				getDriverName().toUpperCase());

		String createMap = getCreateMap();

		commonUriParams.setProperty(
				"cloudcreatemap", createMap);
		// If "persistenceInfo" specified, send info
		String info = connectProps.getOption("persistenceInfo");
		if (info != null) {
			commonUriParams.setProperty("cloudpersistenceinfo", info);
		}
		info = connectProps.getOption("persistenceID");
		if (info != null) {
			commonUriParams.setProperty("cloudpersistenceid", info);
		}
		
      // +++ Start Disabled Features Filter
      String disableFeatures =
          System.getenv("DD_" + driverInfo.adapterName.toUpperCase() + "_DISABLE_FEATURES");
      // The environment variable wins. The system property, and then the disableFeatures option,
      // are read only when the earlier source is empty.
      if (StringUtils.isEmpty(disableFeatures)) {
        disableFeatures =
            System.getProperty("dd." + driverInfo.adapterName.toLowerCase() + ".disable.features");
      }
      if (StringUtils.isEmpty(disableFeatures)) {
        disableFeatures = connectProps.getOption("disableFeatures");
      }
      if (!StringUtils.isEmpty(disableFeatures)) {
        commonUriParams.setProperty("clouddisablefeatures",
            disableFeatures);
      }
      // --- End Disabled Features Filter

      // If "clientTimezone" specified, apply it and set as property
      String clientTimezone = connectProps.getOption("clientTimezone");
      if (clientTimezone != null) {
         setClientTimezone(clientTimezone);
         commonUriParams.setProperty("cloudclienttimezone",
             clientTimezone);
      }

      boolean applyClientTimezone =
          connectProps.getBooleanOption("applyclienttimezone");
      setApplyClientTimezone(applyClientTimezone);
      // Always sent, including "false" when the option is not given.
      commonUriParams.setProperty("cloudapplyclienttimezone",
          Boolean.toString(applyClientTimezone));

      // Driver Workarounds
      String appWorkarounds = connectProps.getOption("appworkarounds");
      if (appWorkarounds != null) {
         commonUriParams.setProperty("cloudappworkarounds",
             appWorkarounds);
      }

		// Unique ID for this connection
		commonUriParams.setProperty(CONNECTION_ID_PROPERTY, UUID.randomUUID().toString());

		// The subclass hook runs before appspecifiedoptions and JIT_LOGGER are added, so values it
		// sets for those keys are overwritten.
		applyProperties(commonUriParams);

		// Unlike cloudconnectionstring, this string includes the authentication fields.
		String dsn = connectionPropertyManager.buildConnectionString(connectProps, true /* with auth fields*/);
		
		commonUriParams.setProperty(APP_SPECIFIED_OPTIONS_PROPERTY, connectionOptions);

		// set JIT_LOGGER parameter if specified
		if (connectProps.getOption("JIT_LOGGER") != null) {
			commonUriParams.setProperty("JIT_LOGGER", connectProps.getOption("JIT_LOGGER"));
		}

		openConnection(commonUriParams, dsn);
	}

	/**
	 * Returns the DATABASENAME option of the connection.
	 * 
	 * @return the database name, or null if not set
	 */
	public String getDatabaseName() {
		return connectProps.getOption("DATABASENAME");
	}

	/**
	 * Order of precedence: the CreateMap given with the connection, then the template default used
	 * as an index into CreateMapModes.VALUES, then the first non-null entry at index 3, 4 or 1. If
	 * none applies, the result is "".
	 */
	private String getCreateMap() {
		// A CreateMap value given with the connection takes precedence
		String createMap = CreateMapProperty.resolve(connectProps);
		if (!StringUtils.isEmpty(createMap)) {
			return createMap;
		}
		// Was not specified, apply the template default
		Short propValue = (Short) connectionPropertyManager
				.getTemplate()
				.getPropertyTemplate("CreateMap").getDefaultValue();
		if (propValue != null) {
			return CreateMapModes.VALUES[propValue];
		}
		for (int DEFAULT : new int[] { 3, 4, 1 }) {
			if (CreateMapModes.VALUES[DEFAULT] != null) {
				return CreateMapModes.VALUES[DEFAULT];
			}
		}
		return "";
	}

	/**
	 * Hook for subclasses to add or change common URI properties; the default adds nothing.
	 */
	protected void applyProperties(Properties params)
			throws SQLException {
	  // do nothing.
	}

	/**
	 * Savepoints are always reported as unsupported.
	 */
	@Override
	public boolean supportsSavepoints() {
		return false;
	}

}
