package com.ellefen.jdbc.db2;

import com.ellefen.jdbc.base.BaseDriver;

/**
    DataDirect Connect for JDBC driver for DB2.
 */
public class DB2Driver extends BaseDriver
{
    /** Revision of this file. */
    private static String footprint = "$Revision:   3.0.3.0  $";

    /** Instantiate this class and register it with the Driver Manager. */
    static {
        // Loading this class creates one instance and registers it, so naming the class is enough
        // to make the driver available.
        DB2Driver driver = new DB2Driver();
        BaseDriver.registerDriver(driver);
    }

    /**
     * main dumps the driver info.
     */
    public static void main(String[] args) {
        try {
            DB2Driver driver = new DB2Driver();
            BaseDriver.dumpDriverInfo(driver);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }
}
