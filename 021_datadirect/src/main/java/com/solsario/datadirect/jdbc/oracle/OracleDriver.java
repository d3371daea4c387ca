package com.solsario.datadirect.jdbc.oracle;

import com.ellefen.jdbc.base.BaseDriver;

/**
 * Implementation class of the Oracle
 * {@link java.sql.Driver Driver} interface.
 *
 */
public class OracleDriver extends BaseDriver
{
  // Static data members
  private static String footprint = "$Revision:   1.0.5.0  $";

  // Static initializer
  static
  {
    // Register this driver
    registerDriver(new OracleDriver());
  }
}
