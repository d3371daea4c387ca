/*
 * Gives the product name as a fixed string and the version as the serverVersion string the login
 * reply carried, read from the connection's shared comm, so the version is known only after open
 * has logged in.
 */
package com.ellefen.jdbc.openedge;

import com.ellefen.jdbc.base.BaseImplDatabaseMetaData;

import java.sql.SQLException;

/**
 *  OpenEdge DatabaseMetaData: the server's product name and version from the login.
 */
public class OpenEdgeImplDatabaseMetaData extends BaseImplDatabaseMetaData
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public OpenEdgeImplDatabaseMetaData(OpenEdgeImplConnection implConnection)
    {
        super(implConnection);
    }

    public String getDatabaseProductName() throws SQLException
    {
        return ("OpenEdge");
    }

    public String getDatabaseProductVersion() throws SQLException
    {
        return (((OpenEdgeImplConnection) implConnection).comm.serverVersion);
    }
}
