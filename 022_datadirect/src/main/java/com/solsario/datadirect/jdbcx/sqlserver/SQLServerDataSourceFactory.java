/*
 * Subclass of BaseDataSourceFactory that adds only a private static revision string and inherits
 * all its behavior.
 */
package com.solsario.datadirect.jdbcx.sqlserver;

import com.ellefen.jdbcx.base.BaseDataSourceFactory;

/*** Package:    com.solsario.datadirect.jdbcx.sqlserver
 * Class:      SQLServerDataSourceFactory
 *
 ***/
public class SQLServerDataSourceFactory
    extends BaseDataSourceFactory
{
    private static String footprint =
        "$Revision:   1.0.2.0  $";
}
