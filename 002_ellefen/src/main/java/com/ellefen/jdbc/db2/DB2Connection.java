/*
 * Adapts the shared base connection to DB2: it describes the DB2 connection properties, builds the
 * DB2-specific connection core, and hands that core to the metadata and escape-translator objects
 * it creates. createImplConnection stores the new core in implCon. The metadata and translator
 * factories both read implCon, so they expect createImplConnection to have run first. The metadata
 * object is created once and reused, while each translator call builds a fresh object that shares
 * the core's communication object.
 */
package com.ellefen.jdbc.db2;

import com.ellefen.jdbc.base.BaseConnection;
import com.ellefen.jdbc.base.BaseConnectionProperties;
import com.ellefen.jdbc.base.BaseDriverPropertyInfos;
import com.ellefen.jdbc.base.BaseEscapeTranslator;
import com.ellefen.jdbc.base.BaseImplConnection;
import com.ellefen.jdbc.base.BaseImplDatabaseMetaData;
import com.ellefen.jdbc.db2.drda.DRDAConstants;

import java.sql.SQLException;

/**
 * DB2 Connection class definition.
 */
public class DB2Connection extends BaseConnection
{

    /** Revision of this file. */
    private static String footprint = "$Revision:   3.9.1.0  $";

    /**
     * DB2-typed reference to the implementation-specific portion of this connection,
     * so it does not need to be cast each time it is used as a DB2 connection.
     */
    public DB2ImplConnection implCon;

    /** This member is to store implDatabaseMetaData of DB2Connection */
    DB2ImplDatabaseMetaData databaseMetaData = null;

    /**
     * Gets implementation-specific properties for this connection.
     * @param drvPropInfos Driver properties.
     */
    protected void getImplPropertyInfo(BaseDriverPropertyInfos drvPropInfos) {
        // Each entry gives the property name, a description, a default value, a null argument and
        // a flag; the flag is true only for user and password.
        drvPropInfos.put("collectionId", "Collection ID", DRDAConstants.DEFAULT_COLLECTION_ID_PROP,
                null, false);
        // databaseName and locationName have no default, so the value must come from the caller's
        // properties.
        drvPropInfos.put("databaseName", "Database name, Used for connections to UDB", null, null,
                false);
        drvPropInfos.put("locationName", "Location Name, Used for connections to OS/390, zOS, and AS/400", null, null,
                false);
        // user and password default to an empty string rather than null.
        drvPropInfos.put("password", "Login Password", "", null, true);
        drvPropInfos.put("user", "User name", "", null, true);
        // The port default is the string "50000", not a number, matching the other string
        // defaults.
        drvPropInfos.put("portNumber", "Port number", "50000", null, false);
        drvPropInfos.put("addtoCreateTable",
                "Specifies the String to append to each CREATE statement.", null, null, false);
        drvPropInfos.put("withholdcursors", "Hold Cursors Over Commit",
                DRDAConstants.DEFAULT_AFFIRMATIVE_PROP, null, false);
        drvPropInfos.put("stripNewlines",
                "Strips newline characters from SQL statements before prepare.",
                DRDAConstants.DEFAULT_AFFIRMATIVE_PROP, null, false);
        drvPropInfos.put("alternateID", "Alternate Schema for qualifying database objects.", null,
                null, false);             
        drvPropInfos.put("catalogIncludesSynonyms", "Includes Synonyms in catalog functions",
                DRDAConstants.DEFAULT_AFFIRMATIVE_PROP, null, false);
        drvPropInfos.put("codePageOverride", "Code page override", null, null, false);       
        drvPropInfos.put("createDefaultPackage", "Creates DB2 JDBC Default Package.",
                DRDAConstants.DEFAULT_NEGATIVE_PROP, null, false);
        drvPropInfos.put("dynamicSections",
                "Specifies the number of statements\tthat the the DB2 driver package can\tprepare for a single user.",
                DRDAConstants.DEFAULT_DYNAMIC_SECTIONS_STRING, null, false);
        drvPropInfos.put("grantee", "The userId to GRANT execute privileges to",
                DRDAConstants.DEFAULT_GRANTEE_PROP, null, false);
        drvPropInfos.put("grantExecute", "Performs GRANT execute privileges to the specified grantee",
                DRDAConstants.DEFAULT_AFFIRMATIVE_PROP, null, false);
        drvPropInfos.put("packageOwner", "Owner of the package.", null, null, false);
        drvPropInfos.put("defaultQualifier",
                "String specifies the AuthId used to complete any unqualified (one-part) table names in the SQL executed through this package. When not set, it defaults to the current SQLID.",
                null, null, false);        
        drvPropInfos.put("replacePackage", "Replace Existing Package",
                DRDAConstants.DEFAULT_NEGATIVE_PROP, null, false);

        // Deprecated properties
        drvPropInfos.put("packageName", "Deprecated.",
                DRDAConstants.DEFAULT_PACKAGE_NAME, null, false);
        drvPropInfos.put("versionName", "Deprecated",
                DRDAConstants.DEFAULT_VERNAME_PROP, null, false);
        drvPropInfos.put("isolationLevel", "Deprecated.",
                DRDAConstants.DEFAULT_ISOLATION_LEVEL_PROP, null, false);
        drvPropInfos.put("dropDefaultPackage", "Deprecated.",
                DRDAConstants.DEFAULT_NEGATIVE_PROP, null, false);
        drvPropInfos.put("forceFixRow", "Deprecated.",
                DRDAConstants.DEFAULT_NEGATIVE_PROP, null, false);
        // ServerName comes after the deprecated group but is not labelled deprecated.
        drvPropInfos.put("ServerName", "Name of server to connect to", null, null, false);
    }

    /**
     * Create a driver specific BaseImplConnection object.
     * @param props Connection properties.
     */
    protected BaseImplConnection createImplConnection(BaseConnectionProperties props)
    {
        // The field keeps a DB2-typed copy of the same object returned to the base class; each
        // call replaces the earlier one.
        implCon = new DB2ImplConnection(this);
        return implCon;
    }

    /**
     * Create a driver specific BaseImplDatabaseMetaData object.
     * @param props Connection properties.
     */
    public BaseImplDatabaseMetaData createImplDatabaseMetaData(BaseConnectionProperties props)
        throws SQLException {
        // The first call builds the metadata on the current implCon and caches it; later calls
        // return that same object and ignore props.
        if (databaseMetaData == null) {
            databaseMetaData = new DB2ImplDatabaseMetaData(implCon);
        }
        return databaseMetaData;
    }   

    /**
     * Create a driver specific Escape Translator object.
     * @exception SQLException Thrown on driver internal error. 
     */
    public BaseEscapeTranslator createEscapeTranslator()
        throws SQLException
    {
        DB2EscapeTranslator translator = new DB2EscapeTranslator();
        // The translator reads the server OS from this communication object when no statement is
        // attached, as happens with Connection.nativeSQL. Without this line, that path would have
        // no OS to check.
        translator.comm = implCon.comm;
        // A new translator is returned on every call, but each one shares the connection's single
        // communication object.
        return translator;
    }

}
