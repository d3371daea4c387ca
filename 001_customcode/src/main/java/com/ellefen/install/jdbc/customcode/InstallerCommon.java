package com.ellefen.install.jdbc.customcode;

//
// Values shared by the JDBC installer custom code
//
public class InstallerCommon {

    // The driver jars of an install, as lib/<name>.jar, named without ".jar"
    public static String[] driverJarNames = {
        "db2", "sforce", "informix", "sybase", "sqlserver", "openedgewp",
        "oracle", "mysql", "hive", "postgresql", "greenplum"
    };
}
