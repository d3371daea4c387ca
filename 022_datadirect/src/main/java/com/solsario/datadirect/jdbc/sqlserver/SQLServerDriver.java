/*
 * Subclass of BaseDriver that adds only a revision string and a registration step at class load.
 */
package com.solsario.datadirect.jdbc.sqlserver;

import com.ellefen.jdbc.base.BaseDriver;

/*** Package:    com.solsario.datadirect.jdbc.sqlserver
 * Class:      SQLServerDriver
 *
 ***/
public class SQLServerDriver
    extends BaseDriver
{
    private static String footprint =
        "$Revision:   1.0.2.0  $";

    static { 
        // Runs once, when the JVM initializes this class.
        registerDriver(new SQLServerDriver()); 
    }

}
