package com.ellefen.jdbc.db2;

import static org.junit.Assert.*;

import com.ellefen.db2stub.DB2Server;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** BLOB and CLOB values bigger than a query block, written from streams and read back. */
public class DB2LobTest
{
	static DB2Server server;
	static Connection con;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new DB2Server("db2user", "db2pass", "SAMPLE");
		int port = server.start(0);
		Class.forName("com.ellefen.jdbc.db2.DB2Driver");
		DriverManager.setLoginTimeout(10);
		con = DriverManager.getConnection("jdbc:datadirect:db2://127.0.0.1:" + port + ";databaseName=SAMPLE",
			"db2user", "db2pass");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		con.close();
		server.stop();
	}

	@Test
	public void lobsFromStreamsReadWholeAndInParts() throws Exception
	{
		con.createStatement().executeUpdate("CREATE TABLE LOBS(ID INT, B BLOB, C CLOB)");
		int n = 70000;
		byte[] data = new byte[n];
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++) {
			data[i] = (byte) (i * 31);
			sb.append((char) ('a' + i % 26));
		}
		String text = sb.toString();
		PreparedStatement ps = con.prepareStatement("INSERT INTO LOBS VALUES(?, ?, ?)");
		ps.setInt(1, 1);
		ps.setBinaryStream(2, new ByteArrayInputStream(data), n);
		ps.setCharacterStream(3, new StringReader(text), n);
		assertEquals(1, ps.executeUpdate());
		ps.setInt(1, 2);
		ps.setBinaryStream(2, new ByteArrayInputStream(data, 0, 10), 10);
		ps.setNull(3, java.sql.Types.CLOB);
		assertEquals(1, ps.executeUpdate());

		ResultSet rs = con.createStatement().executeQuery("SELECT ID, B, C FROM LOBS ORDER BY ID");
		assertTrue(rs.next());
		Blob b = rs.getBlob(2);
		Clob c = rs.getClob(3);
		assertEquals(n, b.length());
		assertTrue(Arrays.equals(data, b.getBytes(1, n)));
		assertTrue(Arrays.equals(Arrays.copyOfRange(data, 40000, 40010), b.getBytes(40001, 10)));
		InputStream in = b.getBinaryStream();
		in.skip(n - 1);
		assertEquals(data[n - 1] & 0xff, in.read());
		assertEquals(n, c.length());
		assertEquals(text.substring(65000, 65010), c.getSubString(65001, 10));
		Reader r = c.getCharacterStream();
		char[] first = new char[5];
		assertEquals(5, r.read(first));
		assertEquals("abcde", new String(first));
		assertTrue(rs.next());
		assertEquals(10, rs.getBlob(2).length());
		assertNull(rs.getClob(3));
		assertFalse(rs.next());
	}

	@Test(timeout = 20000)
	public void rowWhoseLobsAreAllNullEndsTheResult() throws Exception
	{
		// a row with no EXTDTA after one with EXTDTAs: the result still ends (it used to hang)
		con.createStatement().executeUpdate("CREATE TABLE LOBN(ID INT, B BLOB, C CLOB)");
		con.createStatement().executeUpdate("INSERT INTO LOBN VALUES(1, X'0102', 'ab'), (2, NULL, NULL)");
		ResultSet rs = con.createStatement().executeQuery("SELECT ID, B, C FROM LOBN ORDER BY ID");
		assertTrue(rs.next());
		assertTrue(rs.next());
		assertNull(rs.getBlob(2));
		assertFalse(rs.next());
	}
}
