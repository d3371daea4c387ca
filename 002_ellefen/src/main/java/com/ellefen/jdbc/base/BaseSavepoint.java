package com.ellefen.jdbc.base;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * A savepoint of a BaseConnection. An unnamed one is named "JDBC_SAVEPOINT_&lt;id&gt;" on the
 * server.
 */
public class BaseSavepoint implements Savepoint
{
    private static String footprint = "$Revision$";

    private int id;
    private String name;
    /** The name the server knows it by. */
    String serverName;

    BaseSavepoint(int id, String name)
    {
        this.id = id;
        this.name = name;
        this.serverName = (name != null) ? name : "JDBC_SAVEPOINT_" + id;
    }

    public int getSavepointId() throws SQLException
    {
        if (name != null) {
            throw new SQLException("A named savepoint has no id.", "HY000");
        }
        return id;
    }

    public String getSavepointName() throws SQLException
    {
        if (name == null) {
            throw new SQLException("An unnamed savepoint has no name.", "HY000");
        }
        return name;
    }
}
