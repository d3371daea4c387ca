/*
 * Tests DB2DataSource and DB2DataSourceFactory against a DB2Server started once for the class.
 * dataSource builds a fresh configured data source for each use. one reads the first column of the
 * first row, and packages lists SYSIBM.SYSPACKAGE as "COLLID.NAME:SECTIONS". The tests cover
 * rebuilding a data source from its JNDI Reference, the URL options that create, replace and drop
 * the default packages in collection PKGT, the XA branch lifecycle and recovery, and closing a
 * handle together with its XAConnection.
 */
package com.ellefen.jdbcx.db2;

import static org.junit.Assert.*;

import com.ellefen.db2stub.DB2Server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Reference;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** DB2DataSource, its JNDI factory, XA and the default packages, against the stand-in. */
public class DB2DataSourceTest
{
	static DB2Server server;
	/**
	 * The port that start returns; both dataSource and connect use it.
	 */
	static int port;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new DB2Server("db2user", "db2pass", "SAMPLE");
		port = server.start(0);
		// Login time is limited to 10 seconds, so a server that never answers fails the test
		// instead of blocking it.
		DriverManager.setLoginTimeout(10);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	/**
	 * Builds a new instance on every call, so properties set by one test never reach another.
	 */
	static DB2DataSource dataSource()
	{
		DB2DataSource ds = new DB2DataSource();
		ds.setServerName("127.0.0.1");
		ds.setPortNumber(port);
		ds.setDatabaseName("SAMPLE");
		ds.setUser("db2user");
		ds.setPassword("db2pass");
		return ds;
	}

	/**
	 * Returns null when the query gives no rows, and closes the result set in both cases.
	 */
	static String one(Connection c, String sql) throws SQLException
	{
		ResultSet rs = c.createStatement().executeQuery(sql);
		String v = rs.next() ? rs.getString(1) : null;
		rs.close();
		return v;
	}

	@Test
	public void dataSourceAndItsReferenceConnect() throws Exception
	{
		DB2DataSource ds = dataSource();
		Connection c = ds.getConnection();
		// SYSIBM.SYSDUMMY1 has one row whose IBMREQD is "Y", which proves the query reached the
		// server.
		assertEquals("Y", one(c, "SELECT IBMREQD FROM SYSIBM.SYSDUMMY1"));
		c.close();
		// The factory gets only the Reference; name, context and environment are null, so every
		// setting must travel inside the Reference.
		DB2DataSource back = (DB2DataSource) new DB2DataSourceFactory().getObjectInstance(ds.getReference(), null, null, null);
		assertEquals(port, back.getPortNumber());
		assertEquals("SAMPLE", back.getDatabaseName());
		c = back.getConnection();
		assertEquals("Y", one(c, "SELECT IBMREQD FROM SYSIBM.SYSDUMMY1"));
		c.close();
	}

	@Test
	public void referenceCarriesThePropertiesTheFactoryReads() throws Exception
	{
		DB2DataSource ds = dataSource();
		ds.setPackageName("PKG1");
		ds.setIsolationLevel("REPEATABLE_READ");
		ds.setVersionName("V2");
		ds.setForceFixRow(true);
		ds.setDropDefaultPackage(true);
		Reference ref = ds.getReference();
		DB2DataSource back = (DB2DataSource) new DB2DataSourceFactory().getObjectInstance(ref, null, null, null);
		assertEquals("PKG1", back.getPackageName());
		assertEquals("REPEATABLE_READ", back.getIsolationLevel());
		assertEquals("V2", back.getVersionName());
		assertTrue(back.getForceFixRow());
		assertTrue(back.getDropDefaultPackage());
		// Checked with contains, so the order of the ";name=value" pairs does not matter.
		String pairs = ds.implGetPropertyNameValuePairs();
		assertTrue(pairs, pairs.contains(";packageName=PKG1") && pairs.contains(";forceFixRow=true")
			&& pairs.contains(";dropDefaultPackage=true") && pairs.contains(";versionName=V2"));
	}

	static List packages(Connection c) throws SQLException
	{
		List l = new ArrayList();
		// Sorted by collection and then by name, so the string comparisons are stable.
		ResultSet rs = c.createStatement().executeQuery("SELECT COLLID, NAME, SECTIONS FROM SYSIBM.SYSPACKAGE ORDER BY 1, 2");
		while (rs.next())
			l.add(rs.getString(1) + "." + rs.getString(2) + ":" + rs.getInt(3));
		return l;
	}

	static Connection connect(String options) throws SQLException
	{
		// The options string must start with ';' because it is appended after collectionId.
		return DriverManager.getConnection("jdbc:datadirect:db2://127.0.0.1:" + port + ";databaseName=SAMPLE;collectionId=PKGT"
			+ options, "db2user", "db2pass");
	}

	@Test
	public void defaultPackagesCreateReplaceDrop() throws Exception
	{
		// Loaded here because connect goes through DriverManager.
		Class.forName("com.ellefen.jdbc.db2.DB2Driver");
		Connection c = connect(";createDefaultPackage=true;DynamicSections=3;grantee=bob");
		// One create makes two packages, DDJDBC and DDJDBCH, each with the requested 3 sections.
		assertEquals("[PKGT.DDJDBC:3, PKGT.DDJDBCH:3]", packages(c).toString());
		// The grantee from the URL is stored upper-cased.
		assertEquals("BOB", one(c, "SELECT GRANTEE FROM SYSIBM.SYSPACKAUTH WHERE COLLID = 'PKGT' AND NAME = 'DDJDBC'"));
		c.close();
		try {
			connect(";createDefaultPackage=true");
			fail("created over an existing package");
		} catch (SQLException e) {
			// Creating over an existing package fails with SQL code -601.
			assertEquals(-601, e.getErrorCode());
		}
		// replacePackage lets the create overwrite the existing packages, and the section count
		// changes to 9.
		c = connect(";createDefaultPackage=true;replacePackage=true;DynamicSections=9");
		assertEquals("[PKGT.DDJDBC:9, PKGT.DDJDBCH:9]", packages(c).toString());
		c.close();
		c = connect(";dropDefaultPackage=true");
		assertEquals("[]", packages(c).toString());
		c.close();
		try {
			// Dropping packages that no longer exist fails with SQL code -204.
			connect(";dropDefaultPackage=true");
			fail("dropped a missing package");
		} catch (SQLException e) {
			assertEquals(-204, e.getErrorCode());
		}
	}

	static Xid xid(final int n)
	{
		// Format 77, global id {7, n} and branch {n}; n tells branches apart, and recover is
		// checked through the branch byte.
		return new Xid() {
			public int getFormatId() { return 77; }
			public byte[] getGlobalTransactionId() { return new byte[] {7, (byte) n}; }
			public byte[] getBranchQualifier() { return new byte[] {(byte) n}; }
		};
	}

	@Test
	public void xaCommitRollbackAndRecover() throws Exception
	{
		DB2DataSource ds = dataSource();
		Connection plain = ds.getConnection();
		plain.createStatement().executeUpdate("CREATE TABLE XAT(ID INT)");
		XAConnection xc = ds.getXAConnection();
		XAResource r = xc.getXAResource();
		Connection c = xc.getConnection();
		// Branch 1 is prepared and committed, branch 2 is rolled back without a prepare, and
		// branch 3 is prepared and left in doubt.
		for (int i = 1; i <= 3; i++) {
			Xid x = xid(i);
			r.start(x, XAResource.TMNOFLAGS);
			c.createStatement().executeUpdate("INSERT INTO XAT VALUES(" + i + ")");
			r.end(x, XAResource.TMSUCCESS);
			if (i == 2) {
				r.rollback(x);
				continue;
			}
			assertEquals(XAResource.XA_OK, r.prepare(x));
			if (i == 1)
				r.commit(x, false);
		}
		// With both scan flags one call returns the whole list, and only branch 3 is still
		// prepared.
		Xid[] prepared = r.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
		assertEquals(1, prepared.length);
		assertEquals(3, prepared[0].getBranchQualifier()[0]);
		// Only branch 1's row shows on the plain connection; branch 3's insert is prepared but not
		// committed.
		assertEquals("1", one(plain, "SELECT COUNT(*) FROM XAT"));
		// Ending branch 3 leaves no prepared branch on the shared server.
		r.rollback(prepared[0]);
		try {
			// Branch 1 was already committed, so the resource no longer knows it.
			r.commit(xid(1), false);
			fail("committed a finished branch");
		} catch (XAException e) {
			assertEquals(XAException.XAER_NOTA, e.errorCode);
		}
		// A resource from a second XAConnection of the same data source counts as the same
		// resource manager.
		assertTrue(r.isSameRM(ds.getXAConnection().getXAResource()));
		xc.close();
		plain.close();
	}

	@Test
	public void prepareOfAnUnknownBranchThrows() throws Exception
	{
		XAConnection xc = dataSource().getXAConnection();
		try {
			// Branch 9 was never started on this connection.
			xc.getXAResource().prepare(xid(9));
			fail("prepared an unknown branch");
		} catch (XAException e) {
			assertEquals(XAException.XAER_NOTA, e.errorCode);
		}
		xc.close();
	}

	@Test
	public void handleIsClosedWithItsXAConnection() throws Exception
	{
		XAConnection xc = dataSource().getXAConnection();
		Connection c = xc.getConnection();
		xc.close();
		// Closing the XAConnection also closes the logical handle it gave out.
		assertTrue(c.isClosed());
		try {
			c.createStatement();
			fail("used the handle of a closed XA connection");
		} catch (SQLException e) {
			// 08003 is the SQLState for a connection that does not exist.
			assertEquals("08003", e.getSQLState());
		}
	}

	@Test(timeout = 20000)
	public void xaConnectionOutsideABranchCommitsInAutoCommit() throws Exception
	{
		// the SYNCCTL chained ahead of the statement has a SYNCCRD reply that the statement reads
		DB2DataSource ds = dataSource();
		Connection plain = ds.getConnection();
		plain.createStatement().executeUpdate("CREATE TABLE XAL(ID INT)");
		XAConnection xc = ds.getXAConnection();
		// Used outside any branch, so the insert commits under auto-commit; the count on the plain
		// connection shows it.
		xc.getConnection().createStatement().executeUpdate("INSERT INTO XAL VALUES(1)");
		assertEquals("1", one(plain, "SELECT COUNT(*) FROM XAL"));
		xc.close();
		plain.close();
	}
}
