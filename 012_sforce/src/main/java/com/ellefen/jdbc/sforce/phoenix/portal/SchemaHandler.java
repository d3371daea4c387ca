/*
 * Answers a portal request with a JSON string. getJSONResponse opens a connection from the request
 * parameters and picks sample, entity-detail or relation data by request type. Samples and
 * relations come from SchemaSamples; entity details are built here by fetchEntityDetails and
 * addColumnDetail. Any connection or query failure becomes an "error" key in the returned JSON,
 * and the connection is closed before returning.
 */
package com.ellefen.jdbc.sforce.phoenix.portal;

import com.ellefen.jdbc.sforce.base.BaseDriver;
import com.ellefen.jdbc.sforce.base.NameUtil;
import com.ellefen.jdbc.sforce.externals.org.json.JSONArray;
import com.ellefen.jdbc.sforce.externals.org.json.JSONException;
import com.ellefen.jdbc.sforce.externals.org.json.JSONObject;
import com.ellefen.jdbc.sforce.phoenix.api.core.LogBuilder;
import com.ellefen.jdbc.sforce.portal.impl.config.ConnectionConfig;
import com.ellefen.jdbc.sforce.portal.impl.util.JdbcUtil;
import com.ellefen.jdbcx.sforce.base.BaseDataSource;
import com.ellefen.portal.api.LoggerAPI;
import com.ellefen.portal.api.SchemaHandlerAPI;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchemaHandler implements SchemaHandlerAPI {
    private final LoggerAPI logger;
    private final String defaultSchema;
    static final String DETAILS_QUERY = "SELECT TABLE_NAME,COLUMN_NAME,TYPE_NAME AS DATA_TYPE,COLUMN_SIZE AS SIZE,DECIMAL_DIGITS AS SCALE,SYSTEM_INDEXINFO.COLUMN_NAME AS PK_COLUMN_NAME,UIMETA FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS_INTERNAL LEFT JOIN INFORMATION_SCHEMA.SYSTEM_INDEXINFO ON (SYSTEM_COLUMNS_INTERNAL.TABLE_NAME = SYSTEM_INDEXINFO.TABLE_NAME AND SYSTEM_COLUMNS_INTERNAL.COLUMN_NAME = SYSTEM_INDEXINFO.COLUMN_NAME) WHERE TABLE_SCHEM = ? AND POSITION(TABLE_NAME IN ?) > 0 ORDER BY PK_COLUMN_NAME DESC";

    /**
     * The default schema is the driver's string form passed through stripSuffix with "Driver";
     * getJSONResponse uppercases it when the request names no schema.
     */
    public SchemaHandler(BaseDriver driver) {
	this.defaultSchema = NameUtil.stripSuffix(driver.toString(), "Driver");
	Logger l = Logger.getLogger("datadirect.cloud.adapter." + driver.getClass().getSimpleName());
	this.logger = new LogBuilder(l);
    }

    /**
     * Reads user ("us"), driver string ("dv"), "schema" and "entityNames" from params. A request
     * type other than the three handled returns "{}".
     */
    @Override
    public String getJSONResponse(Map<String, String> params, String requestType) throws IOException {
	String userName = params.get("us");
	String driver = params.get("dv");

	String schema = params.get("schema");

	String entityNames = params.get("entityNames");

	Connection conn = null;
	if (JdbcUtil.isEmpty(schema)) {
	    schema = this.defaultSchema.toUpperCase();
	}

	JSONObject r = new JSONObject();
	try {
	    // Appends connection options to the driver string, e.g. "X" becomes
	    // "X;RecordRESTEvents=true;CreateMap=ForceNew;". A null "dv" becomes the text "null"
	    // through String.valueOf.
	    conn = ConnectionConfig.openConnection(new StringBuilder(String.valueOf(driver)).append(";")
		    .append("RecordRESTEvents=true;").append("CreateMap=ForceNew;").toString(), userName, params, true);

	    if (!"datadirect".equalsIgnoreCase(BaseDataSource.getSubProtocolPrefix())) {
		conn.setTransactionIsolation(2112);
	    }
	} catch (Exception ce) {
	    r.put("error", ce.getMessage());
	    if (conn != null) {
		JdbcUtil.closeQuietly(conn);
	    }
	    conn = null;
	}

	if (conn != null) {
	    try {
		switch (requestType) {
		case "SAMPLE":
		    SchemaSamples.addSamples(conn, r);
		    SchemaSamples.addSchemaSamples(conn, r, schema);
		    break;
		case "ENTITYDETAILS":
		    fetchEntityDetails(conn, schema, entityNames, r);
		    break;
		case "ENTITYRELATIONS":
		    SchemaSamples.addRelations(conn, r, schema);
		}
	    } catch (Exception e) {
		r.put("error", e.getMessage());
		// The logger is one instance shared by every call on this handler, and a message is built
		// over several calls before log, so locking keeps concurrent requests from mixing their
		// entries.
		synchronized (logger) {
		    logger.startLogMessage().addLogPair("status", "fail").addException(e, true)
			    .log(Level.SEVERE, getClass().getName());
		}
	    } finally {
		// Runs on success and on failure, so every connection opened here is closed before the
		// JSON is returned.
		JdbcUtil.closeQuietly(conn);
	    }
	}
	return r.toString();
    }

    /**
     * Writes a "details" array with one object per matching column row, keyed by result column
     * labels.
     */
    void fetchEntityDetails(Connection conn, String schema, String entityNames, JSONObject r)
	    throws SQLException, JSONException {
	try (PreparedStatement ps = conn.prepareStatement(
		"SELECT TABLE_NAME,COLUMN_NAME,TYPE_NAME AS DATA_TYPE,COLUMN_SIZE AS SIZE,DECIMAL_DIGITS AS SCALE,SYSTEM_INDEXINFO.COLUMN_NAME AS PK_COLUMN_NAME,UIMETA FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS_INTERNAL LEFT JOIN INFORMATION_SCHEMA.SYSTEM_INDEXINFO ON (SYSTEM_COLUMNS_INTERNAL.TABLE_NAME = SYSTEM_INDEXINFO.TABLE_NAME AND SYSTEM_COLUMNS_INTERNAL.COLUMN_NAME = SYSTEM_INDEXINFO.COLUMN_NAME) WHERE TABLE_SCHEM = ? AND POSITION(TABLE_NAME IN ?) > 0 ORDER BY PK_COLUMN_NAME DESC")) {
	    ps.setString(1, schema);
	    // Whitespace is removed so POSITION can test each table name as a substring of the list.
	    // Example: "ACCOUNT, CONTACT" becomes "ACCOUNT,CONTACT", which contains both table names.
	    // A null entityNames throws here, and the caller turns that into an "error" entry.
	    ps.setString(2, entityNames.replaceAll("\\s", ""));
	    try (ResultSet rs = ps.executeQuery()) {
		JSONArray detailsArray = new JSONArray();
		// The array is attached before any row is read, so an empty match still yields "details":
		// [].
		r.put("details", detailsArray);
		while (rs.next()) {
		    ResultSetMetaData md = rs.getMetaData();
		    int columns = md.getColumnCount();
		    JSONObject detailObject = new JSONObject();
		    detailsArray.put(detailObject);
		    for (int i = 1; i <= columns; i++) {
			String label = md.getColumnLabel(i);
			// These two labels get special handling; every other column is copied as a string
			// under its own label.
			if ((label.equals("PK_COLUMN_NAME")) || (label.equals("UIMETA")))
			    addColumnDetail(rs, label, detailObject);
			else
			    detailObject.put(label, rs.getString(label));
		    }
		}
	    }
	}

    }

    /**
     * For PK_COLUMN_NAME, stores the value and an "isPrimarykey" flag that is true when the join
     * found an index column. For UIMETA, the cell is parsed as a JSON object and its keys are
     * copied flat into the row object. Because UIMETA is the last select column, its keys
     * overwrite any earlier column value with the same name.
     */
    static void addColumnDetail(ResultSet rs, String label, JSONObject dObject)
	    throws JSONException, SQLException {
	if (label.equals("PK_COLUMN_NAME")) {
	    dObject.put(label, rs.getString(label));
	    dObject.put("isPrimarykey", rs.getString(label) != null);
	} else {
	    JSONObject uiInfo = new JSONObject(rs.getString(label));
	    for (String key : uiInfo.keySet())
		dObject.put(key, uiInfo.get(key));
	}
    }
}
