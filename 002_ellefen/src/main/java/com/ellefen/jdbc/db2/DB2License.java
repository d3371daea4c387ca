package com.ellefen.jdbc.db2;

/**
 * The DB2 licence class, which the installer writes into a licensed jar with the runtime it
 * licenses. This one licenses the driver for DB2 UDB servers only: DB2ImplConnection.checkLicense
 * refuses a connection to a host server (OS/390 or AS/400) with 7042.
 */
public class DB2License
{
    private static String footprint = "$Revision:   3.0.0.0  $"; //nonrlsstrip

    /** The runtime connects to DB2 UDB servers. */
    public static final int CONNECT_TO_UDB = 1;
    /** The runtime connects to host servers (OS/390, AS/400). */
    public static final int CONNECT_TO_MVS = 2;

    public int getConnectionType()
    {
        return CONNECT_TO_UDB;
    }
}
