package com.ellefen.jdbc.sforce.phoenix.api;

import com.ellefen.jdbc.sforce.phoenix.api.core.LogBuilder;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaDatabase;
import com.ellefen.jdbc.sforce.phoenix.jdbc.ConnectionContext;
import com.ellefen.jdbc.sforce.phoenix.jdbc.MetaDataQuery;
import com.ellefen.jdbc.sforce.phoenix.sql.navigator.RowCursor2;
import com.ellefen.jdbc.sforce.phoenix.sql.result.QueryResult;

import java.sql.SQLException;
import java.util.logging.Level;

/**
 * JDBC spec defines functions for discovering information about the data source connected to by the driver. This interface is
 * used to implement those functions for Phoenix.
 */
public class DatabaseMetaDataImpl extends MetaDataQuery {
	private static String footprint = "$Revision$";

	public DatabaseMetaDataImpl(ConnectionContext connection)
			throws SQLException {
		super(connection);
		
		String version = connection.getSession().getDatabaseVersion();
		if (version == null) {
		   version = "0.0.0.0";
		}
		this.databaseProductVersion = version;
		int[] optints = parseVersion(version);
		this.databaseMajorVersion = new Integer(optints[0]);
		this.databaseMinorVersion = new Integer(optints[1]);
		this.databaseProductName = connection.getDatabaseProductName();
	     String connClassName = connection.getClass().getName();
	     // Takes the text between the last '.' and "ImplConnection": "a.b.FooImplConnection" gives
	     // "Foo". Here "*readonly" defaults to false, unlike in AbstractConnection.open.
	     connClassName = connClassName.substring(
	           connClassName.lastIndexOf('.') + 1,
	           connClassName.lastIndexOf("ImplConnection"));
	     this.readOnly = MetaDatabase.getDriverConfig(connClassName).getBoolean("*readonly", false);

		registerWithResult(connection);
	}

	/**
	 * Lets the metadata object delivered with the connection's result configure this instance.
	 * 
	 * @param result the connection
	 */
	private void registerWithResult(ConnectionContext result) {
		QueryResult qResult = result.getSession().getMetaDataResult();
		if (null != qResult) {
			if (qResult.hasError()) {
				throw ErrorFactory.error(qResult);
			} else {
				RowCursor2 resultRows = qResult.getCursor();
				if (resultRows.next()) {
					Object[] bboxes = resultRows.getRow();
					if (null != bboxes && bboxes.length == 1) {
						MetaDataConfigurer configurer = (MetaDataConfigurer) bboxes[0];
						configurer.configure(this);
					}
				}
			}
		}
	}

	static int versionPartCount = 4;
	// Parts that are missing or can't be parsed stay 0
	public static int[] parseVersion(String version) {
		int[] intval = new int[versionPartCount];
		try {
			String[] parts = StringUtils.split(version, '.');

			// this api assumes four parts
			for (int i = 0; i < parts.length; i++) {
				// Parsing stops at the first failure, and later parts also stay 0: "1.x.3" gives
				// [1, 0, 0, 0]. With more than four parts, the first four are kept.
				intval[i] = Integer.parseInt(parts[i]);
			}
		} catch (Exception ex) {
			if (LogBuilder.LOGGER.isLoggable(Level.CONFIG)) {
				LogBuilder.LOGGER.logp(Level.CONFIG, LogBuilder.LOGGER.getName(),
						"PhoenixMetaData.parseDatabaseVersionNumber",
						"Unable to parse: " + version, ex);
			}
		}
		return intval;
	}
}
