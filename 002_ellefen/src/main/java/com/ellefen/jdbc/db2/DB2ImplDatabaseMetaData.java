package com.ellefen.jdbc.db2;

import com.ellefen.jdbc.base.BaseImplDatabaseMetaData;

import java.sql.SQLException;

/**
 * DatabaseMetaData of a DB2 connection: the product, its version and the user from what the
 * login learnt.
 */
public class DB2ImplDatabaseMetaData extends BaseImplDatabaseMetaData
{
    private static String footprint = "$Revision:   3.0.0.0  $"; //nonrlsstrip

    DB2ImplConnection implCon;

    public DB2ImplDatabaseMetaData(DB2ImplConnection implCon)
    {
        super(implCon);
        this.implCon = implCon;
    }

    /** "DB2/" and the server's class name after its "QDB2/", such as DB2/LINUXX8664; "DB2" alone for a host. */
    public String getDatabaseProductName() throws SQLException
    {
        String cls = implCon.comm.ServerClassName == null ? "" : implCon.comm.ServerClassName.trim();
        int slash = cls.indexOf('/');
        return slash < 0 ? "DB2" : "DB2" + cls.substring(slash);
    }

    /** The version from the product id: SQL11050 gives 11.05.0000 (version, release, modification). */
    public String getDatabaseProductVersion() throws SQLException
    {
        String id = implCon.comm.ServerProductID;
        if (id == null || id.length() < 8)
            return id;
        return id.substring(3, 5) + "." + id.substring(5, 7) + ".000" + id.substring(7, 8);
    }

    public String getUserName() throws SQLException
    {
        return implCon.user;
    }

    public String getSchemaTerm() throws SQLException
    {
        return "schema";
    }

    public String getProcedureTerm() throws SQLException
    {
        return "stored procedure";
    }
}
