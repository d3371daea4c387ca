/*
 * Checks three things about the two drivers. Loading each driver class registers it with
 * DriverManager for its jdbc:datadirect URL. A connect through the Oracle driver ends in an
 * SQLException whose message names OracleConnection. Both data source factories act as JNDI
 * ObjectFactory instances that return null for an object that is not a Reference and for a
 * Reference with no addresses.
 */
package com.solsario.datadirect;

import static org.junit.Assert.*;

import com.solsario.datadirect.jdbcx.oracle.OracleDataSourceFactory;
import com.solsario.datadirect.jdbcx.sqlserver.SQLServerDataSourceFactory;

import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import org.junit.Test;

public class DataDirectDriversTest
{
	@Test
	public void loadingRegistersAndConnectEndsInTheBasesException() throws Exception
	{
		Class.forName("com.solsario.datadirect.jdbc.oracle.OracleDriver");
		Class.forName("com.solsario.datadirect.jdbc.sqlserver.SQLServerDriver");
		assertEquals("OracleDriver", DriverManager.getDriver("jdbc:datadirect:oracle://127.0.0.1:1521").getClass().getSimpleName());
		assertEquals("SQLServerDriver", DriverManager.getDriver("jdbc:datadirect:sqlserver://127.0.0.1:1433").getClass().getSimpleName());
		try {
			DriverManager.getConnection("jdbc:datadirect:oracle://127.0.0.1:1521", "u", "p");
			fail();
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("OracleConnection"));
		}
	}

	@Test
	public void factoriesAreObjectFactoriesOfTheBase() throws Exception
	{
		ObjectFactory[] factories = {new OracleDataSourceFactory(), new SQLServerDataSourceFactory()};
		// No RefAddr is added, so the factories have nothing to build an object from.
		Reference absent = new Reference("com.solsario.datadirect.jdbcx.oracle.OracleDataSource", "x", null);
		for (int i = 0; i < factories.length; i++) {
			assertNull(factories[i].getObjectInstance("not a reference", null, null, null));
			assertNull(factories[i].getObjectInstance(absent, null, null, null));
		}
	}
}
