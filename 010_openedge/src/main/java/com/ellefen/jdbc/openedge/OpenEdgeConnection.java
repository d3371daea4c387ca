/*
 * Supplies the server-specific pieces that BaseConnection asks for: the connection properties the
 * driver reports, and factories for the implementation connection, the database metadata and the
 * escape translator. createImplConnection stores its result in implConnection, which the metadata
 * factory, the translator factory and getCommunication all read. The calls must therefore come in
 * order. Before createImplConnection, metadata is built around null, and getCommunication throws a
 * NullPointerException.
 */
package com.ellefen.jdbc.openedge;

import com.ellefen.jdbc.base.BaseConnection;
import com.ellefen.jdbc.base.BaseConnectionProperties;
import com.ellefen.jdbc.base.BaseDriverPropertyInfos;
import com.ellefen.jdbc.base.BaseEscapeTranslator;
import com.ellefen.jdbc.base.BaseImplConnection;
import com.ellefen.jdbc.base.BaseImplDatabaseMetaData;
import com.ellefen.jdbc.openedge.client.OpenEdgeClientCommunication;

import java.sql.SQLException;

/**
 *  openedge specific BaseConnection methods.
 */

public class OpenEdgeConnection extends BaseConnection
{
    private static String footprint = "$Revision:   1.2.1.0  $"; 

    /**
     * Both start null and are filled only by the two create methods below.
     */
    OpenEdgeImplConnection implConnection = null;
    OpenEdgeImplDatabaseMetaData databaseMetaData = null;

    /*---------------------------------------------------------------------
      Protected methods
     -----------------------------------------------------------------------*/

    protected void getImplPropertyInfo(BaseDriverPropertyInfos 
                                         driverPropertyInfos)
    {
        // Each entry gives the name, description, default, choice list and required flag;
        // serverName, portNumber, user and databaseName are required.
        driverPropertyInfos.put(
            "serverName",
            "Database Server Host Name",
            "", // default
            null, // choice list
            true);  // required

        driverPropertyInfos.put(
            "portNumber",
            "Database Server Port Number",
            "", // default
            null, // choice list
            true);  // required

        driverPropertyInfos.put(
            "user",
            "Login ID",
            "", // default
            null, // choice list
            true);  // required

        // The password is optional, with an empty default.
        driverPropertyInfos.put(
            "password",
            "Login Password",
            "", // default
            null, // choice list
            false); // not required

        driverPropertyInfos.put(
            "databaseName",
            "Database Name",
            "", // default
            null, // choice list
            true);  
        
        // codePageOverride is optional and is the only property with a non-empty default, UTF8.
        driverPropertyInfos.put(
            "codePageOverride",
            "Code Page Override",
            "UTF8", // default
            null, // choice list
            false);   
    }

    protected BaseImplConnection createImplConnection(
        BaseConnectionProperties cp)
    {
        // Each call replaces implConnection, so the metadata object cached earlier still refers to
        // the previous one; cp is not read.
        implConnection = new OpenEdgeImplConnection(this);
        return (implConnection);
    }

    public BaseImplDatabaseMetaData createImplDatabaseMetaData(
                      BaseConnectionProperties cp) throws SQLException
    {
        // Created from implConnection on the first call and kept; cp is not read.
        if (databaseMetaData == null)
            databaseMetaData = new OpenEdgeImplDatabaseMetaData(implConnection);
        return (databaseMetaData);
    }

    public BaseEscapeTranslator createEscapeTranslator() throws SQLException
    {
        // A new translator is made on each call. It receives databaseMetaData as it is at that
        // moment, which is null if createImplDatabaseMetaData has not run yet.
        return (new OpenEdgeEscapeTranslator(implConnection, databaseMetaData));
    }

    /**
     *  Get communication object.
     */
    public OpenEdgeClientCommunication getCommunication()
    {
        // Returns the communication object held by the current implementation connection.
        return (implConnection.comm);
    }
}
