/*
 * Rewrites the licensing content inside each installed driver jar under installDir/lib, choosing
 * for each jar an OEM, evaluation or product licensing mode from decoded license keys.
 * rewriteJarFiles splits the config text into tokens, files each decoded status string under a
 * product or pack keyword, then works through the driver jar names. For each jar it picks mode,
 * serial and cpu, and passes them to configure, which stores them in shared fields. It then
 * streams the jar into a new_ copy that replaces the original, calling writeConnectProperties and
 * writeLicenseProperties, which read those fields, so configure must run before them for each jar.
 * deleteMatchingFiles and deleteTestScripts are separate cleanup helpers that remove prefixed
 * copies of driver jars and test scripts from a directory.
 */
package com.ellefen.install.jdbc.customcode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import com.ellefen.install.LicenseHelper;

//
// JDBC Driver Installer Custom Code
//
public class JdbcLicenseInstaller {
	
    private final int licenseVersion = 3;

    /**
     * Any entry whose name ends with this suffix is left out of a rewritten jar, except one ending
     * in BaseLicense.class.
     */
    public final String licenseClassName = "License.class";
    /**
     * Appended to the lower-cased product name to form the expiry key that writeConnectProperties
     * adds for OEM jars, e.g. "oracle.eval.expiration".
     */
    private final String evalExpirationSuffix = ".eval.expiration";
    public String licenseKey = "";
    public final int productVersion = 510;
    public final String baseJarName = "base.jar";
    public final String sforceJarName =  "sforce.jar";
    public final String sforceJarPath =  "./" + sforceJarName;

    public final int defaultLimit = 5;
    public final int editionLevel = 1;

    public boolean activeFlag = false;
    /**
     * Reset at the start of each jar in rewriteJarFiles. It is set when the chosen status contains
     * " Without Bulk", or when an OEM jar is created with no status at all. writeConnectProperties
     * then writes a bulk load row limit of 10000 instead of -1.
     */
    public boolean withoutBulk = false;
    /**
     * Chosen per jar in rewriteJarFiles but not reset at the start of each jar. It decides whether
     * License.properties becomes a class, whether ddjdbc.lic is dropped or regenerated, and
     * whether the expiry key is written.
     */
    public boolean oemPack = false;
    
    public boolean driverFlag = false;
    public boolean productFlag = false;
    public boolean optionFlag = false;
    public boolean featureFlag = false;
    public boolean editionFlag = false;
    public boolean packFlag = false;

    /**
     * Reset per jar and set once a connectjdbc.properties entry has been replaced, so the fallback
     * after the entry loop adds a generated one only when this jar had none.
     */
    private boolean configWritten = false;

    /**
     * Set by configure to "eval" or to the caller's serial, and written as SerialNumber into each
     * generated connectjdbc.properties.
     */
    public String serialNumber = "eval";
    /**
     * Parsed from the cpu text by configure in non-eval mode and multiplied into licenseCalc. The
     * eval branch of configure leaves the previous value in place.
     */
    public int cpuCount = 0;
    /**
     * Raw cpu text kept beside cpuCount. writeLicenseProperties writes it unencoded when
     * cpuLimited is true, and parses it for the limit comparison.
     */
    public String cpuSpec = "0";
    /**
     * Selects the first branch of writeLicenseProperties. Within this class it is assigned only by
     * its initializer, so it stays false unless a caller sets it.
     */
    public boolean cpuLimited = false;

    /**
     * Set by configure for any mode other than "1" and never cleared by it. Once one jar is
     * configured that way, every later jar in the same run also writes a product key in
     * writeLicenseProperties.
     */
    public boolean sforceMode = false;
    /**
     * Starts as null and is filled on the first getFileSeparator call, so read it through that
     * method.
     */
    private String fileSeparator = null;

    /**
     * Overwritten by configure on every jar. The rewritten jars, and the ddjdbc.dat file that may
     * be deleted, are located under its lib subdirectory.
     */
    public String installDir = null;
    public String dbName = "";
    public String dbPath = "";
    public boolean evalEnabled =  false;
    public boolean sforceEnabled =  false;
    public String sforceDetail = "";
    public String sforceLabel = "";

    public boolean configFlag = false;
    public boolean setupFlag = false;
    public String productTag = "";
    public boolean selectionFlag = false;
    /**
     * Set when a ddjdbc.lic entry is seen and, unlike withoutBulk and configWritten, not reset
     * between jars. After the first jar that has one, no later non-OEM jar gets a generated
     * ddjdbc.lic appended.
     */
    public boolean licenseEntryFound = false;
    public boolean statusFlag = false;
    public boolean stateFlag = false;
    public String mode = "";
    public boolean markerFlag = false;

    final String sforcePrefix =  "sforce";
    final String sforceTag = "sforce";
    /**
     * Used for logging in rewriteJarFiles, for padding the bulk load property, and for parsing
     * cpuSpec into a limit.
     */
    private LicenseHelper helper = new LicenseHelper();

    //  Configure the license
    public void configure(String serial, String cpu, String mode, String installDir) {
       // Stores the licensing mode that the two write methods read. Mode "1" (any case) selects
       // evaluation with serial "eval"; any other value stores serial, cpu text and cpu as an int.
       // A non-numeric cpu makes Integer.parseInt throw NumberFormatException, which
       // rewriteJarFiles does not catch. Neither branch clears the flags set by the other.
       this.installDir = installDir;
       if (mode.equalsIgnoreCase("1")) {
                evalEnabled = true;
                serialNumber = "eval";
                this.mode = "eval";
       } else { 
                sforceEnabled = true;
                serialNumber = serial;
                cpuSpec = cpu;
                // Examples: cpu "8" gives cpuCount 8, "2048" from an Unlimited status gives 2048,
                // and "-1" from parseCpuCount gives -1.
                cpuCount = Integer.parseInt(cpu);
                this.mode = "sforce";
                sforceMode = true;
       }
    }

    /**
     * Returns "/" on Unix-like systems and "\" on Windows, reading the file.separator system
     * property only once.
     */
    public String getFileSeparator() {
        if (fileSeparator == null) {
            fileSeparator = System.getProperty("file.separator");
        }
        return fileSeparator;
    }

    /**
     ** rewriteJarFiles finds the relevant product jar files and replaces
     ** the license pieces with specific ones for this customer.
     */
    public void rewriteJarFiles(String config, String serial, String cpu, String mode, String installDir) {

        File inputJarFile;
        // Maps a product or pack keyword to the last status resolved for it. A later token with
        // the same prefix overwrites an earlier one, and a status matching no prefix is dropped.
        // An empty config leaves the map empty, so every jar becomes an OEM jar without bulk.
        Map jarInfo = new HashMap();
        LicenseKeyDecoder license = new LicenseKeyDecoder();

        // Uses StringTokenizer's default delimiters, so keys may be separated by spaces, tabs or
        // line breaks.
        StringTokenizer tokenizer = new StringTokenizer(config);
        // Keeps the caller's serial, because the serial parameter is overwritten for each jar with
        // "" or this saved value.
        String serialNumber = serial;
        String clStatus = "";

        int jarNo = 0;

        // Each flag lets that product's license apply only on the first jar with that name. A
        // repeated jar name matches no case of its chain and keeps the defaults set at the start
        // of its block.
        boolean db2 = false;
        boolean salesforce = false;
        boolean informix = false;
        boolean sqlserver = false;
        boolean openedge = false;
        boolean sybase = false;
        boolean oracle = false;
        boolean mysql = false;
        boolean hive = false;
        boolean postgresql = false;
        boolean greenplum = false;

        while(tokenizer.hasMoreTokens()) {
                // Every token is resolved with the caller's cpu, since cpu is not reassigned until
                // the jar loop below.
                clStatus = license.resolve(tokenizer.nextToken(),cpu);

                // These are prefix matches, so a status beginning "Oracle" is filed under
                // "Oracle". "OEM Pack" and "OEM XE Pack" never collide, because the second has XE
                // before Pack.
                if (clStatus.startsWith("DB2")) {
                        //  Contains DB2
                        jarInfo.put("DB2",clStatus);
                } else if (clStatus.startsWith("Salesforce")) {
                        //  Contains Salesforce
                        jarInfo.put("Salesforce",clStatus);
                } else if (clStatus.startsWith("All Drivers")) {
                        //  Contains All Drivers
                        jarInfo.put("All Drivers",clStatus);
                } else if (clStatus.startsWith("Informix")) {
                        //  Contains Informix
                        jarInfo.put("Informix",clStatus);
                } else if (clStatus.startsWith("Sybase")) {
                        //  Contains Sybase
                        jarInfo.put("Sybase",clStatus);
                } else if (clStatus.startsWith("SQLServer")) {
                        //  Contains SQLServer
                        jarInfo.put("SQLServer",clStatus);
                } else if (clStatus.startsWith("OpenEdge")) {
                        //  Contains OpenEdge
                        jarInfo.put("OpenEdge",clStatus);
                } else if (clStatus.startsWith("Oracle")) {
                        //  Contains Oracle
                        jarInfo.put("Oracle",clStatus);
                } else if (clStatus.startsWith("MySQL")) {
                        //  Contains MySQL
                        jarInfo.put("MySQL",clStatus);
                } else if (clStatus.startsWith("OEM Pack")) {
                        //  Contains OEM Pack
                        jarInfo.put("OEM Pack",clStatus);
                } else if (clStatus.startsWith("OEM XE Pack")) {
                        //  Contains OEM Pack (XE)
                        jarInfo.put("OEM XE Pack",clStatus);
                } else if (clStatus.startsWith("Hive")) {
                        //  Contains Hive
                        jarInfo.put("Hive",clStatus);
                } else if (clStatus.startsWith("PostgreSQL")) {
                        //  Contains PostgreSQL
                        jarInfo.put("PostgreSQL",clStatus);
                } else if (clStatus.startsWith("Greenplum")) {
                        //  Contains Greenplum
                        jarInfo.put("Greenplum",clStatus);
		}
        }

        ZipInputStream  zipIn = null;
        ZipOutputStream zipOut = null;

        File   rewrittenJarFile = null;

        try {
            // Each base name becomes installDir/lib/<name>.jar. Only names matching one of the
            // branches below are opened; any other name hits the continue at the end of the chain.
            for (jarNo = 0; jarNo < InstallerCommon.driverJarNames.length; jarNo++) {

               inputJarFile = new File(installDir + getFileSeparator() + "lib" + getFileSeparator() + InstallerCommon.driverJarNames[jarNo] + ".jar");

               //  Flag for whether bulk load is restricted for this jar.
                withoutBulk = false;

                //  Flag for whether the properties file is in jar.
                configWritten = false;

               // Decides the generated license class name, the lower-cased property key, and the
               // package prefix for entries added after the loop.
               String productName;
    
               // Every branch applies the same order. Start from eval defaults (mode "1", empty
               // serial, cpu "0"), then take the product's status, or All Drivers if that is
               // missing. OEM Pack wins over OEM XE Pack, and a missing status creates an OEM jar
               // without bulk. Otherwise the product license is used with mode "0". So a config
               // yielding only an Oracle status licenses oracle.jar and turns every other jar into
               // an OEM jar without bulk.
               if (inputJarFile.getName().equals("db2.jar")) {

                       productName = "DB2";
                       mode = "1";
                       serial = "";
                       cpu = "0";

                       clStatus = (String)jarInfo.get("DB2");

                       if (clStatus == null) {
                            clStatus = (String)jarInfo.get("All Drivers");
                       } 

                       // An OEM Pack status replaces the product's own status for this jar, and
                       // its " Without Bulk" text alone decides the bulk limit.
                       if (jarInfo.get("OEM Pack") != null) {
                            clStatus = (String) jarInfo.get("OEM Pack");
                            mode =  "1";
                            serial = "";
                            cpu = "0";
                            oemPack = true;
                            if (clStatus.contains(" Without Bulk")) {
                                withoutBulk = true;
                                 }
                       } else if (jarInfo.get("OEM XE Pack") != null) {
                             // Determine if bulk unlock code is included in OEM Pack (XE)
                             clStatus = (String) jarInfo.get("OEM XE Pack");
                             mode = "1";
                             serial = "";
                             cpu = "0";
                             oemPack = true;
                            if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                                  }
                       } else if (clStatus == null) {
                            // Create an OEM jar
                            mode = "1";
                            serial = "";
                            cpu = "0";
                            oemPack = true;
                            withoutBulk = true;
                        } else if (db2 == false) {
                            // Use the product's license from the config text
                            mode = "0";
                            // Restores the caller's serial, which was cleared at the top of this
                            // block.
                            serial = serialNumber;
                            oemPack = false;
                            db2 = true;
                            if (clStatus.contains(" Without Bulk")) {
                                withoutBulk = true;
                            }
                            // Gives configure its cpu text; e.g. "... 8 CPU" gives "8", an
                            // Unlimited status gives "2048", and text without a count gives "-1".
                            cpu = parseCpuCount(clStatus);
                        }
                } else if (inputJarFile.getName().equals(sforceJarName)) {
                        // Matches the sforce.jar name held in sforceJarName rather than a literal,
                        // but otherwise follows the same order as the DB2 branch.
                        productName = "SForce";
                        mode = "1";
                        serial = "";
                        cpu = "0";

                        clStatus = (String)jarInfo.get("Salesforce");

                        if (clStatus == null) {
                             clStatus = (String)jarInfo.get("All Drivers");
                        }

                        // As in the DB2 branch, the OEM packs are checked before the product's own
                        // status.
                        if (jarInfo.get("OEM Pack") != null) {
                             clStatus = (String) jarInfo.get("OEM Pack");
                             mode =  "1";
                             serial = "";
                             cpu = "0";
                             oemPack = true;
                             if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                                  }
                        } else if (jarInfo.get("OEM XE Pack") != null) {
                              // Determine if bulk unlock code is included in OEM Pack (XE)
                              clStatus = (String) jarInfo.get("OEM XE Pack");
                              mode = "1";
                              serial = "";
                              cpu = "0";
                              oemPack = true;
                             if (clStatus.contains(" Without Bulk")) {
                                  withoutBulk = true;
                                   }
                        } else if (clStatus == null) {
                             // Create an OEM jar
                             mode = "1";
                             serial = "";
                             cpu = "0";
                             oemPack = true;
                             withoutBulk = true;
                         } else if (salesforce  == false) {
                            // Use the product's license from the config text
                             mode = "0";
                             serial = serialNumber;
                             oemPack = false;
                             salesforce = true;
                             if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                             }
                            cpu = parseCpuCount(clStatus);
                         }
                } else if (inputJarFile.getName().equals("informix.jar")) {

                        // Same order of cases as the DB2 branch, keyed by the Informix status.
                        productName = "Informix";
                        mode = "1";
                        serial = "";
                        cpu = "0";

                        clStatus = (String)jarInfo.get("Informix");

                        if (clStatus == null) {
                             clStatus = (String)jarInfo.get("All Drivers");
                        }

                        if (jarInfo.get("OEM Pack") != null) {
                             clStatus = (String) jarInfo.get("OEM Pack");
                             mode =  "1";
                             serial = "";
                             cpu = "0";
                             oemPack = true;
                             if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                                 }
                        } else if (jarInfo.get("OEM XE Pack") != null) {
                              // Determine if bulk unlock code is included in OEM Pack (XE)
                              clStatus = (String) jarInfo.get("OEM XE Pack");
                              mode = "1";
                              serial = "";
                              cpu = "0";
                              oemPack = true;
                             if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                                  }
                        } else if (clStatus == null) {
                             // Create an OEM jar
                             mode = "1";
                            serial = "";
                            cpu = "0";
                            oemPack = true;
                            withoutBulk = true;
                         } else if (informix  == false) {
                            // Use the product's license from the config text
                             mode = "0";
                             serial = serialNumber;
                             oemPack = false;
                             informix = true;
                             if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                             }
                            cpu = parseCpuCount(clStatus);
                    }
                } else if (inputJarFile.getName().equals("sybase.jar")) {

                        // Same order of cases as the DB2 branch, keyed by the Sybase status.
                        productName = "Sybase";
                        mode = "1";
                        serial = "";
                        cpu = "0";

                        clStatus = (String)jarInfo.get("Sybase");

                        if (clStatus == null) {
                             clStatus = (String)jarInfo.get("All Drivers");
                        }

                        if (jarInfo.get("OEM Pack") != null) {
                             clStatus = (String) jarInfo.get("OEM Pack");
                             mode =  "1";
                             serial = "";
                             cpu = "0";
                             oemPack = true;
                             if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                                 }
                        } else if (jarInfo.get("OEM XE Pack") != null) {
                              // Determine if bulk unlock code is included in OEM Pack (XE)
                              clStatus = (String) jarInfo.get("OEM XE Pack");
                              mode = "1";
                              serial = "";
                              cpu = "0";
                              oemPack = true;
                             if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                                  }
                        } else if (clStatus == null) {
                             // Create an OEM jar
                             mode = "1";
                            serial = "";
                            cpu = "0";
                            oemPack = true;
                            withoutBulk = true;
                         } else if (sybase  == false) {
                            // Use the product's license from the config text
                             mode = "0";
                             serial = serialNumber;
                             oemPack = false;
                             sybase = true;
                             if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                             }
                            cpu = parseCpuCount(clStatus);
                    }
                } else if (inputJarFile.getName().equals("sqlserver.jar")) {
                    

                        // Unlike the other branches, this one does not reset mode, serial and cpu
                        // first. If it matches none of its cases, they keep the values left by the
                        // previous jar or the caller's arguments.
                        productName = "SQLServer";

                        clStatus = (String)jarInfo.get("SQLServer");

                        if (clStatus == null) {
                             clStatus = (String)jarInfo.get("All Drivers");
                        }

                        if (jarInfo.get("OEM Pack") != null) {
                             clStatus = (String) jarInfo.get("OEM Pack");
                             mode =  "1";
                             serial = "";
                             cpu = "0";
                             oemPack = true;
                             if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                                 }
                        } else if (jarInfo.get("OEM XE Pack") != null) {
                              // Determine if bulk unlock code is included in OEM Pack (XE)
                              clStatus = (String) jarInfo.get("OEM XE Pack");
                              mode = "1";
                              serial = "";
                              cpu = "0";
                              oemPack = true;
                             if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                                  }
                        } else if (clStatus == null) {
                             // Create an OEM jar
                             mode = "1";
                            serial = "";
                            cpu = "0";
                            oemPack = true;
                            withoutBulk = true;
                         } else if (sqlserver  == false) {
                            // Use the product's license from the config text
                             mode = "0";
                             serial = serialNumber;
                             oemPack = false;
                             sqlserver = true;
                             if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                             }
                            cpu = parseCpuCount(clStatus);
                    }
                } else if (inputJarFile.getName().equals("openedgewp.jar")) {
                    

                        // The jar is named openedgewp.jar, but the product name, and so the
                        // generated package paths and property key, use "OpenEdge".
                        productName = "OpenEdge";
                        mode = "1";
                        serial = "";
                        cpu = "0";

                        clStatus = (String)jarInfo.get("OpenEdge");

                        if (clStatus == null) {
                             clStatus = (String)jarInfo.get("All Drivers");
                        }

                        if (jarInfo.get("OEM Pack") != null) {
                             clStatus = (String) jarInfo.get("OEM Pack");
                             mode =  "1";
                             serial = "";
                             cpu = "0";
                             oemPack = true;
                             if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                                 }
                        } else if (jarInfo.get("OEM XE Pack") != null) {
                              // Determine if bulk unlock code is included in OEM Pack (XE)
                              clStatus = (String) jarInfo.get("OEM XE Pack");
                              mode = "1";
                              serial = "";
                              cpu = "0";
                              oemPack = true;
                             if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                                  }
                        } else if (clStatus == null) {
                             // Create an OEM jar
                             mode = "1";
                            serial = "";
                            cpu = "0";
                            oemPack = true;
                            withoutBulk = true;
                         } else if (openedge  == false) {
                            // Use the product's license from the config text
                             mode = "0";
                             serial = serialNumber;
                             oemPack = false;
                             openedge = true;
                             if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                             }
                            cpu = parseCpuCount(clStatus);
                    }
                } else if (inputJarFile.getName().equals("oracle.jar")) {
                    

                        // Same order of cases as the DB2 branch, keyed by the Oracle status.
                        productName = "Oracle";
                        mode = "1";
                        serial = "";
                        cpu = "0";

                        clStatus = (String)jarInfo.get("Oracle");

                        if (clStatus == null) {
                             clStatus = (String)jarInfo.get("All Drivers");
                        }

                        if (jarInfo.get("OEM Pack") != null) {
                             clStatus = (String) jarInfo.get("OEM Pack");
                             mode =  "1";
                             serial = "";
                             cpu = "0";
                             oemPack = true;
                             if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                                 }
                        } else if (jarInfo.get("OEM XE Pack") != null) {
                              // Determine if bulk unlock code is included in OEM Pack (XE)
                              clStatus = (String) jarInfo.get("OEM XE Pack");
                              mode = "1";
                              serial = "";
                              cpu = "0";
                              oemPack = true;
                             if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                                  }
                        } else if (clStatus == null) {
                             // Create an OEM jar
                             mode = "1";
                            serial = "";
                            cpu = "0";
                            oemPack = true;
                            withoutBulk = true;
                         } else if (oracle  == false) {
                            // Use the product's license from the config text
                             mode = "0";
                             serial = serialNumber;
                             oemPack = false;
                             oracle = true;
                             if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                             }
                            cpu = parseCpuCount(clStatus);
                    }
                } else if (inputJarFile.getName().equals("mysql.jar")) {
                    

                        // Same order of cases as the DB2 branch, keyed by the MySQL status.
                        productName = "MySQL";
                        mode = "1";
                        serial = "";
                        cpu = "0";

                        clStatus = (String)jarInfo.get("MySQL");

                        if (clStatus == null) {
                             clStatus = (String)jarInfo.get("All Drivers");
                        }

                        if (jarInfo.get("OEM Pack") != null) {
                             clStatus = (String) jarInfo.get("OEM Pack");
                             mode =  "1";
                             serial = "";
                             cpu = "0";
                             oemPack = true;
                             if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                                 }
                        } else if (jarInfo.get("OEM XE Pack") != null) {
                              // Determine if bulk unlock code is included in OEM Pack (XE)
                              clStatus = (String) jarInfo.get("OEM XE Pack");
                              mode = "1";
                              serial = "";
                              cpu = "0";
                              oemPack = true;
                             if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                                  }
                        } else if (clStatus == null) {
                             // Create an OEM jar
                             mode = "1";
                            serial = "";
                            cpu = "0";
                            oemPack = true;
                            withoutBulk = true;
                         } else if (mysql  == false) {
                            // Use the product's license from the config text
                             mode = "0";
                             serial = serialNumber;
                             oemPack = false;
                             mysql = true;
                             if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                             }
                            cpu = parseCpuCount(clStatus);
                    }
                } else if (inputJarFile.getName().equals("hive.jar")) {
                    

                        // Same order of cases as the DB2 branch, keyed by the Hive status.
                        productName = "Hive";
                        mode = "1";
                        serial = "";
                        cpu = "0";

                        clStatus = (String)jarInfo.get("Hive");

                        if (clStatus == null) {
                             clStatus = (String)jarInfo.get("All Drivers");
                        }

                        if (jarInfo.get("OEM Pack") != null) {
                             clStatus = (String) jarInfo.get("OEM Pack");
                             mode =  "1";
                            serial = "";
                            cpu = "0";
                            oemPack = true;
                            if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                                 }
                        } else if (jarInfo.get("OEM XE Pack") != null) {
                              // Determine if bulk unlock code is included in OEM Pack (XE)
                              clStatus = (String) jarInfo.get("OEM XE Pack");
                              mode = "1";
                              serial = "";
                              cpu = "0";
                              oemPack = true;
                             if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                                  }
                        } else if (clStatus == null) {
                             // Create an OEM jar
                             mode = "1";
                            serial = "";
                            cpu = "0";
                            oemPack = true;
                            withoutBulk = true;
                         } else if (hive  == false) {
                            // Use the product's license from the config text
                             mode = "0";
                             serial = serialNumber;
                             oemPack = false;
                             hive = true;
                            if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                             }
                            cpu = parseCpuCount(clStatus);
                    }
                } else if (inputJarFile.getName().equals("postgresql.jar")) {
                    

                        // Same order of cases as the DB2 branch, keyed by the PostgreSQL status.
                        productName = "PostgreSQL";
                        mode = "1";
                        serial = "";
                        cpu = "0";

                        clStatus = (String)jarInfo.get("PostgreSQL");

                        if (clStatus == null) {
                             clStatus = (String)jarInfo.get("All Drivers");
                        }

                        if (jarInfo.get("OEM Pack") != null) {
                             clStatus = (String) jarInfo.get("OEM Pack");
                             mode =  "1";
                             serial = "";
                             cpu = "0";
                            oemPack = true;
                            if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                                 }
                        } else if (jarInfo.get("OEM XE Pack") != null) {
                              // Determine if bulk unlock code is included in OEM Pack (XE)
                              clStatus = (String) jarInfo.get("OEM XE Pack");
                              mode = "1";
                              serial = "";
                              cpu = "0";
                              oemPack = true;
                             if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                                  }
                        } else if (clStatus == null) {
                             // Create an OEM jar
                             mode = "1";
                            serial = "";
                            cpu = "0";
                            oemPack = true;
                            withoutBulk = true;
                         } else if (postgresql  == false) {
                            // Use the product's license from the config text
                             mode = "0";
                             serial = serialNumber;
                             oemPack = false;
                             postgresql = true;
                             if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                            }
                            cpu = parseCpuCount(clStatus);
                    }
                } else if (inputJarFile.getName().equals("greenplum.jar")) {

                        // Same order of cases as the DB2 branch, keyed by the Greenplum status.
                        productName = "Greenplum";
                        mode = "1";
                        serial = "";
                        cpu = "0";

                        clStatus = (String)jarInfo.get("Greenplum");

                        if (clStatus == null) {
                             clStatus = (String)jarInfo.get("All Drivers");
                        }

                        if (jarInfo.get("OEM Pack") != null) {
                             clStatus = (String) jarInfo.get("OEM Pack");
                             mode =  "1";
                             serial = "";
                             cpu = "0";
                            oemPack = true;
                            if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                                 }
                        } else if (jarInfo.get("OEM XE Pack") != null) {
                              // Determine if bulk unlock code is included in OEM Pack (XE)
                              clStatus = (String) jarInfo.get("OEM XE Pack");
                              mode = "1";
                              serial = "";
                              cpu = "0";
                              oemPack = true;
                             if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                                  }
                        } else if (clStatus == null) {
                             // Create an OEM jar
                             mode = "1";
                            serial = "";
                            cpu = "0";
                            oemPack = true;
                            withoutBulk = true;
                         } else if (greenplum  == false) {
                            // Use the product's license from the config text
                             mode = "0";
                             serial = serialNumber;
                             oemPack = false;
                             greenplum = true;
                             if (clStatus.contains(" Without Bulk")) {
                                 withoutBulk = true;
                             }
                            cpu = parseCpuCount(clStatus);
                    } 
                } else
                    continue;

                // Opened only for jars that matched a branch, and closed after the entry loop,
                // before the original file is deleted.
                FileInputStream fis = new FileInputStream(inputJarFile);
                BufferedInputStream bisWithoutMarkSupport = new BufferedInputStream(fis);
                zipIn = new ZipInputStream(bisWithoutMarkSupport);

                ZipEntry entry = null;
                byte[] bbuf = new byte[16384];

                // Falls back to the eval configuration when mode and serial are both empty.
                // Otherwise this jar's chosen values go into the shared fields that the write
                // methods read.
                if (mode.equalsIgnoreCase("") && serial.equalsIgnoreCase("")) 
                    configure("EVAL", "0", "1", installDir);
                else 
                    configure(serial, cpu, mode, installDir);

                // The copy is written beside the original in lib under a new_ prefix. It only
                // takes the original's name once the whole jar has been written.
                rewrittenJarFile = new File(installDir + getFileSeparator() + "lib" + getFileSeparator(), "new_" + inputJarFile.getName());

                FileOutputStream fos = new FileOutputStream(rewrittenJarFile);
                zipOut = new ZipOutputStream(fos);

                //  Process each entry.
                 // skip directories
                 // skip *License.class, except BaseLicense.class
                 // if this is License.properties (non-OEM)
                 //    write it decoded as <Product>License.class
                 // else
                 //     for non-OEM jars skip ddjdbc.lic and set flag that the license was found
                 //     write the entry to new jar file
                 //     if this is connectjdbc.properties
                 //        write newly generated connect properties
                 //     else if this is ddjdbc.lic
                 //        set flag that the license was found
                 //        write newly generated license properties
                 //     else
                 //        read bytes from jar file and write out into new file
                 //  end loop once entry is null
                 //  if we did not find connectjdbc.properties
                 //    add a generated connectjdbc.properties
                 //  if we did not find ddjdbc.lic and this is not an OEM jar
                 //    add a generated ddjdbc.lic
                while ((entry = zipIn.getNextEntry()) != null)
                {
                    // Directory entries are not copied. File entries keep their full paths, so the
                    // package layout survives without them.
                    if (entry.isDirectory())
                    {
                       continue;
                    }

                    // Dropping these classes also keeps the generated class below from repeating
                    // an existing entry name, which ZipOutputStream rejects with a ZipException.
                    if (entry.getName().endsWith(licenseClassName)) {
                        // Some license files have a license class.  Remove it.
                        if (entry.getName().endsWith("BaseLicense.class")) {
                            // Don't remove the class.  Really.
                        } else {
                            continue;
                        }
                    } 

                    // Some license files have a license properties file.  If found, set up the license.
                    if (entry.getName().endsWith("License.properties") && (oemPack == false)) {
                        // The entry name comes from productName, e.g. "Oracle" gives
                        // "com/ellefen/jdbc/oracle/OracleLicense.class". Renaming a product changes
                        // where the class lands.
                        String className = "com/ellefen/jdbc/" + productName.toLowerCase() + "/" + productName + "License.class";
                        // Only the entry name changes; the bytes come from the License.properties
                        // entry.
                        ZipEntry classEntry = new ZipEntry(className);
                        zipOut.putNextEntry(classEntry);

                        // Each byte read has 3 subtracted before writing. write keeps only the low
                        // 8 bits, so 0x41 becomes 0x3E and 0x01 wraps to 0xFE.
                        int clData = zipIn.read();

                        while (clData != -1)
                        {
                            clData = clData - 3;
                            zipOut.write(clData);
                            clData = zipIn.read();
                        }
                    } else {
                    // Non-OEM jars drop their ddjdbc.lic entirely. The flag set here then decides
                    // whether the fallback after the loop adds one.
                    if ((oemPack == false) && (entry.getName().endsWith("ddjdbc.lic"))) {
                        licenseEntryFound = true;
                        continue;
                    }
                        // A fresh ZipEntry carrying only the name is used, so the output stream
                        // picks the compression and computes sizes and CRC itself instead of
                        // reusing the input's values.
                        zipOut.putNextEntry(new ZipEntry(entry.getName()));
                    }

                    // Reached for every kept entry, including the generated license class. For
                    // that class the input entry is already exhausted, so the copy branch reads -1
                    // at once and only closeEntry runs.
                    if (entry.getName().endsWith("connectjdbc.properties")) {
                        Properties properties = new Properties();
                        // Loading consumes the old entry's content, which is discarded; the
                        // replacement comes entirely from writeConnectProperties.
                        properties.load(zipIn);
                        writeConnectProperties(zipOut, productName.toLowerCase());
                        configWritten = true;
                    } else if (entry.getName().endsWith("ddjdbc.lic")) {
                        licenseEntryFound = true;
                        Properties olp = new Properties();
                        olp.load(zipIn);
                        writeLicenseProperties(zipOut, productName.toLowerCase());
                    } else {
                        // read returns -1 at the end of the current entry, not the end of the jar,
                        // so this copies exactly one entry in 16384-byte chunks.
                        int n = zipIn.read(bbuf, 0, 16384);

                        while (n != -1)
                        {
                            zipOut.write(bbuf, 0, n);
                            n = zipIn.read(bbuf, 0, 16384);
                        }
                    }
                    zipOut.closeEntry();
                }

                // For example, "Oracle" gives "com/ellefen/jdbc/oraclebase/", which is where the
                // generated properties files are placed.
                String packagePrefix = "com/ellefen/jdbc/" + productName.toLowerCase() + "base/";
                // Ensures every rewritten jar carries connect properties, even one that had no
                // connectjdbc.properties entry.
                if (configWritten == false)
                {
                    String propertiesEntryName = packagePrefix + "connectjdbc.properties";
                    ZipEntry connectPropertiesEntry = new ZipEntry(propertiesEntryName);
                    zipOut.putNextEntry(connectPropertiesEntry);
                    writeConnectProperties(zipOut, productName.toLowerCase());
                    zipOut.closeEntry();
                }

                // Adds a license file only to non-OEM jars, and only while no ddjdbc.lic has been
                // seen, per licenseEntryFound.
                if ((licenseEntryFound == false) && (oemPack == false))
                {
                    String licenseEntryName = packagePrefix + "ddjdbc.lic";
                    ZipEntry licenseEntry = new ZipEntry(licenseEntryName);
                    zipOut.putNextEntry(licenseEntry);
                    writeLicenseProperties(zipOut, productName.toLowerCase());
                    zipOut.closeEntry();
                }

                // Both streams must be closed before the delete and rename, so the new file is
                // complete and the original is no longer open.
                zipIn.close();

                zipOut.close();
                inputJarFile.delete();
                // The new_ copy takes the original's name, so the rest of the install sees the
                // rewritten jar at the same path.
                rewrittenJarFile.renameTo(inputJarFile);
            }

        } catch (NullPointerException npe) {
            // Each of these handlers ends the whole jar loop, so jars after the failing one are
            // not rewritten. The error is logged and printed, and nothing is rethrown.
            helper.log("in jarFileRewrite");
            helper.log(npe.toString());
            System.out.println(npe.toString());
        } catch (FileNotFoundException fe) {
            helper.log("in jarFileRewrite");
            helper.log(fe.toString());
            fe.printStackTrace();
            System.out.println(fe.toString());
        } catch (IOException io) {
            helper.log("in jarFileRewrite");
            helper.log(io.toString());
            io.printStackTrace();
            System.out.println(io.toString());
        }
    }

    /**
     * Extracts the number written before "CPU" in a status string, returned as text for configure.
     * For "Oracle 8 CPU", "CPU" is at 9 and the scan from 7 finds a space at 6, so substring(6, 8)
     * trimmed gives "8". "Oracle 16 CPU" gives "16" the same way.
     */
    private final String parseCpuCount(String config) {
        // Determine if config specifies unlimited
        if (config.contains("Unlimited")) {
                // "Unlimited" anywhere in the text wins over any CPU count.
                return "2048";
        } else {
                int i = config.indexOf("CPU");
                if (i != -1) {
                        // The scan stops before index 0, so "8 CPU" finds no space and falls
                        // through to "-1". "CPU" at index 0 or 1 also skips the loop.
                        for(int j = i-2; j > 0; j--) {
                                if (config.charAt(j) == ' ') {
                                        return config.substring(j, i-1).trim();
                                }
                        }
                }
        }
        // Also returned when the text has no "CPU" at all. configure then sets cpuCount to -1.
        return "-1"; // Invalid CPU count
    }

    public void  writeLicenseProperties( ZipOutputStream zipOut, String productName)
                throws  FileNotFoundException, IOException 
    {

        // Builds a license properties file for one product and writes it into the open zip entry.
        // The caller must already have called putNextEntry and must close the entry afterwards.
        Properties properties = new Properties();
        long factor = 270815413524L;
        long multiplier = 2708154135240077L;
        Random random = new Random();
        // Random offset between 100 and 199, mixed into both encoded values, so each generated
        // file differs.
        int offset = 100 + random.nextInt(100);

        long productVersionCalc = 0L;
        long licenseCalc = 0L;
        boolean sforceBeenLimited = false;

        // With offset 100: 270815413524 × 510 + 100 × 2708154135240077 = 270953529384904940. Even
        // at offset 199 and cpuCount 2048 both results stay far below Long.MAX_VALUE, so neither
        // product overflows.
        productVersionCalc =  (factor * (long)productVersion) + ((long)offset * multiplier);
        licenseCalc =  (factor * (long)cpuCount) + ((long)offset * multiplier);

        String limitedDrivers = Long.toString(licenseCalc);

        if (productName.equalsIgnoreCase(productName)) {
            // With cpuLimited, sforce mode writes the encoded value when the parsed limit is at
            // most licenseCalc, and the raw cpuSpec otherwise. Outside sforce mode it always
            // writes cpuSpec. Without cpuLimited, only sforce mode writes a product key, the
            // encoded value; eval mode writes no product key at all.
            if (cpuLimited == true) {
                if (sforceMode) {
                    if (helper.parseLimit(cpuSpec) <= licenseCalc) {
                        properties.setProperty(productName, limitedDrivers.toString());
                        // Remembers that the encoded value was used, so the ddjdbc.dat file is
                        // removed after the properties are written.
                        sforceBeenLimited = true;
                    } else {
                        properties.setProperty(productName, cpuSpec);
                    }
                } else {
                    properties.setProperty(productName, cpuSpec);
                }
            } else if (sforceMode) {
                properties.setProperty(productName, limitedDrivers.toString());
            }
        } 

        // Written in every mode, so even an eval or OEM license file contains at least this key.
        properties.setProperty("ProductVersion", Long.toString(productVersionCalc));

        // store adds a date comment line before the entries and flushes, but does not close the
        // zip stream.
        properties.store(zipOut, null);

        if (sforceBeenLimited) {
            // Looks for ddjdbc.dat in installDir/lib and deletes it only when it exists.
            File sforceEvalFile = new File(installDir + getFileSeparator() + "lib" + getFileSeparator(),"ddjdbc.dat");
            if (sforceEvalFile.exists()) {
                    sforceEvalFile.delete();
            }
        }
    }

    /**
     * Writes connect properties into the open zip entry, reading withoutBulk, oemPack and
     * serialNumber as set for the current jar. The caller opens and closes the entry.
     */
    public void writeConnectProperties(ZipOutputStream zipOut, String productName)
                throws  FileNotFoundException, IOException 
    {
        final long days = 15;
        final long bulkload = 10000;
        long xxx =  -1;
        // Adds 15 × 24 × 60 × 60 × 1000 = 1296000000 ms to the current time, giving an expiry 15
        // days after installation in epoch milliseconds.
        long ms = new Date().getTime() + (days * 24L * 60L * 60L * 1000L);

        Properties properties = new Properties();

        // The bulk row limit defaults to -1 and becomes 10000 only for jars marked without bulk.
        if (withoutBulk) {
            xxx = bulkload;
        }

        String key = productName + evalExpirationSuffix;
        // Only OEM jars get an expiry key; licensed and eval jars carry none here.
        if (oemPack)
          properties.setProperty(key,String.valueOf(ms));
        // Both the key and the value go through helper.pad and are upper-cased before being
        // stored.
        properties.setProperty(helper.pad("BulkLoadRowLimit",24).toUpperCase(), helper.pad(String.valueOf(xxx),8).toUpperCase());

        // In eval mode this is "eval"; otherwise it is the serial passed to configure.
        properties.setProperty("SerialNumber", serialNumber);

        properties.store(zipOut, null);
    }

    // Delete files in the specified directory that end with a driver jar name
    // (or "pool") plus the given suffix but do not start with it
    public void deleteMatchingFiles(String directory, String pack) {
        // Deletes files named with a prefix before a driver jar name or "pool" plus pack; the
        // exact name without a prefix is kept.
        File dir = new File(directory);

        // list returns null when the path is not a directory or cannot be read, and then nothing
        // is deleted.
        String[] children = dir.list();
        if (children == null) {
        } else {
            for (int i=0; i<children.length; i++) {

                String filename = children[i];

                for (int j = 0; j < InstallerCommon.driverJarNames.length; j++) {
                    // With pack ".jar" and name "oracle", "myoracle.jar" is deleted while
                    // "oracle.jar" is kept, because there the match starts at index 0.
                    if (filename.endsWith(InstallerCommon.driverJarNames[j] + pack)) {
                        if (filename.indexOf(InstallerCommon.driverJarNames[j] + pack) != 0) {
                            // The path is built by plain concatenation, so directory must end with
                            // a separator or the wrong file is named.
                            File doomedFile = new File(directory + filename);
                            doomedFile.delete();
                        }
                    }
                }

                // "pool" is matched the same way as the driver names.
                if (filename.endsWith("pool" + pack)) {
                   if (filename.indexOf("pool" + pack) != 0) {
                       File doomedFile = new File(directory + filename);
                       doomedFile.delete();
                   }
                }
            }
        }
    }

    // Delete test files from the specified directory
    public void deleteTestScripts(String directory) { 
        // Same rule as deleteMatchingFiles, applied to three fixed suffixes.
        File dir = new File(directory);

        String[] children = dir.list();
        if (children == null) {
        } else {
            for (int i=0; i< children.length; i++) {

                String filename = children[i];

                // E.g. "oracletestforjdbc.bat" is deleted, but "testforjdbc.bat" itself starts
                // with the suffix and is kept.
                if (filename.endsWith("testforjdbc.bat")) {
                    if (filename.indexOf("testforjdbc.bat") != 0) {
                        File doomedFile = new File(directory + filename);
                        doomedFile.delete();
                    }
                } else if (filename.endsWith("testforjdbc.sh")) {
                    if (filename.indexOf("testforjdbc.sh") != 0) {
                        File doomedFile = new File(directory + filename);
                        doomedFile.delete();
                    }
                } else if (filename.endsWith("Config.txt")) {
                    if (filename.indexOf("Config.txt") != 0) {
                        // Removes prefixed copies such as "OracleConfig.txt" while a file named
                        // exactly "Config.txt" is kept.
                        File doomedFile = new File(directory + filename);
                        doomedFile.delete();
                    }
                }
             }
        }
    }
}
