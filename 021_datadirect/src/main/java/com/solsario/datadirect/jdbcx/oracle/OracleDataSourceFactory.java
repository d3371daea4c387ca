package com.solsario.datadirect.jdbcx.oracle;

import com.ellefen.jdbcx.base.BaseDataSourceFactory;

/**
 * Implementation class of the Oracle
 * {@link javax.sql.DataSource DataSource} interface factory.
 *
 */
public class OracleDataSourceFactory extends BaseDataSourceFactory
{
  // Static data members
  private static String footprint = "$Revision:   1.0.5.0  $";
}
