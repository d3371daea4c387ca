/*
 * Named values shared by the DB2 DRDA requests: defaults for connect properties, the codes stored
 * in DRDACommunication's serverOS and serverType, and the format flags and types of a DSS header.
 * setServerInfo assigns serverOS as bare numbers that line up with the SERVER_OS values, so
 * renumbering one here breaks that match.
 */
package com.ellefen.jdbc.db2.drda;

/**
 * Defaults of the DB2 connect properties and the DRDA values shared by the requests.
 */
public class DRDAConstants
{
    private static String footprint = "$Revision:   3.0.0.0  $"; //nonrlsstrip

    // connect property defaults
    public static final String DEFAULT_COLLECTION_ID_PROP = "NULLID";
    public static final String DEFAULT_AFFIRMATIVE_PROP = "true";
    public static final String DEFAULT_NEGATIVE_PROP = "false";
    /**
     * DRDAPackageManager hands out sections 1 through this count, so 200 allows 200 sections in
     * use per package before error 7039.
     */
    public static final int DEFAULT_DYNAMIC_SECTIONS = 200;
    public static final String DEFAULT_DYNAMIC_SECTIONS_STRING = "200";
    public static final String DEFAULT_GRANTEE_PROP = "PUBLIC";
    public static final String DEFAULT_PACKAGE_NAME = "DDJDBC";
    public static final String DEFAULT_VERNAME_PROP = "";
    public static final String DEFAULT_ISOLATION_LEVEL_PROP = "CURSOR_STABILITY";

    // server operating systems (DRDACommunication.serverOS)
    public static final int SERVER_OS_UNKNOWN = 0;
    public static final int SERVER_OS_WINDOWS = 1;
    public static final int SERVER_OS_AIX = 2;
    public static final int SERVER_OS_OS390 = 3;
    public static final int SERVER_OS_LINUX = 4;
    public static final int SERVER_OS_SUN = 5;
    public static final int SERVER_OS_HP = 6;
    public static final int SERVER_OS_OS2 = 7;
    public static final int SERVER_OS_AS400 = 8;

    // server types (DRDACommunication.serverType)
    public static final int SERVER_TYPE_UDB_OLD = 5;
    public static final int SERVER_TYPE_MVS = 6;
    public static final int SERVER_TYPE_AS400 = 7;
    public static final int SERVER_TYPE_UDB = 9;

    // DSS header: format byte flags
    public static final int DSS_CHAINED = 0x40;
    public static final int DSS_CONTINUE_ON_ERROR = 0x20;
    public static final int DSS_SAME_CORRELATOR = 0x10;
    public static final int DSS_RQSDSS = 1;
    public static final int DSS_RPYDSS = 2;
    public static final int DSS_OBJDSS = 3;

    // largest DSS segment
    public static final int MAX_DSS_LENGTH = 32767;
}
