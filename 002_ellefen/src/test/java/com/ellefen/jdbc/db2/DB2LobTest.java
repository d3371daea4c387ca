/*
 * Tests how the DB2 driver stores and returns BLOB and CLOB values, using a DB2Server on a port
 * chosen at start and one connection shared by every test. start opens the server and the
 * connection once for the class, and stop closes them in the reverse order. Each test creates its
 * own table (LOBS, LOBN, LOBB and so on), because tables stay on the shared server between tests.
 * Values go in through streams, setBytes, setString, setBlob, setClob and batches. They come back
 * through Blob and Clob objects, substrings, streams and direct getters, and some tests also check
 * that results end and the connection stays usable.
 */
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
	/**
	 * Shared by every test method; set once in start, so tests must not close the connection.
	 */
	static DB2Server server;
	static Connection con;

	@BeforeClass
	public static void start() throws Exception
	{
		// The user, password and database given here must match the ones in the URL and login
		// below.
		server = new DB2Server("db2user", "db2pass", "SAMPLE");
		// The port that start returns goes into the URL, so no fixed port is assumed.
		int port = server.start(0);
		// Loads the driver class so that DriverManager can resolve the jdbc:datadirect:db2 URL.
		Class.forName("com.ellefen.jdbc.db2.DB2Driver");
		// A 10 second login limit makes a server that never answers fail the setup instead of
		// blocking it.
		DriverManager.setLoginTimeout(10);
		con = DriverManager.getConnection("jdbc:datadirect:db2://127.0.0.1:" + port + ";databaseName=SAMPLE",
			"db2user", "db2pass");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// The connection is closed while the server still runs, so it can end its session
		// normally.
		con.close();
		server.stop();
	}

	@Test
	public void lobsFromStreamsReadWholeAndInParts() throws Exception
	{
		con.createStatement().executeUpdate("CREATE TABLE LOBS(ID INT, B BLOB, C CLOB)");
		// 70,000 is larger than one query block, so each value has to be split across blocks when
		// sent and when read.
		int n = 70000;
		byte[] data = new byte[n];
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++) {
			// The cast wraps the product into a signed byte, so the data also holds negative
			// values: i = 5 gives 155, which is stored as -101.
			data[i] = (byte) (i * 31);
			// The text cycles through 'a' to 'z', so it starts with "abcde", and index 65000 is
			// 'a' because 65000 % 26 == 0.
			sb.append((char) ('a' + i % 26));
		}
		String text = sb.toString();
		PreparedStatement ps = con.prepareStatement("INSERT INTO LOBS VALUES(?, ?, ?)");
		ps.setInt(1, 1);
		// The length passed must equal the number of bytes the stream holds.
		ps.setBinaryStream(2, new ByteArrayInputStream(data), n);
		ps.setCharacterStream(3, new StringReader(text), n);
		assertEquals(1, ps.executeUpdate());
		ps.setInt(1, 2);
		// Row 2 reuses the statement with only the first 10 bytes of data.
		ps.setBinaryStream(2, new ByteArrayInputStream(data, 0, 10), 10);
		// Typed as CLOB, so row 2's CLOB reads back as SQL NULL and getClob returns null further
		// down.
		ps.setNull(3, java.sql.Types.CLOB);
		assertEquals(1, ps.executeUpdate());

		ResultSet rs = con.createStatement().executeQuery("SELECT ID, B, C FROM LOBS ORDER BY ID");
		assertTrue(rs.next());
		Blob b = rs.getBlob(2);
		Clob c = rs.getClob(3);
		assertEquals(n, b.length());
		// LOB positions start at 1, so getBytes(1, n) is the whole value and position 40001
		// matches array index 40000.
		assertTrue(Arrays.equals(data, b.getBytes(1, n)));
		assertTrue(Arrays.equals(Arrays.copyOfRange(data, 40000, 40010), b.getBytes(40001, 10)));
		InputStream in = b.getBinaryStream();
		// Skips to the last byte; read returns 0 to 255, so the expected signed byte is masked
		// with 0xff.
		in.skip(n - 1);
		assertEquals(data[n - 1] & 0xff, in.read());
		assertEquals(n, c.length());
		// Position 65001 is index 65000, far past the first query block.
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
		// One statement inserts a row with LOB data followed by a row whose LOBs are all NULL.
		con.createStatement().executeUpdate("INSERT INTO LOBN VALUES(1, X'0102', 'ab'), (2, NULL, NULL)");
		ResultSet rs = con.createStatement().executeQuery("SELECT ID, B, C FROM LOBN ORDER BY ID");
		assertTrue(rs.next());
		assertTrue(rs.next());
		// The second row's LOB is NULL, so getBlob returns null rather than an empty Blob.
		assertNull(rs.getBlob(2));
		assertFalse(rs.next());
	}

	@Test(timeout = 20000)
	public void setBlobAndBatchesOfSeveralSetsWithLobStreams() throws Exception
	{
		con.createStatement().executeUpdate("CREATE TABLE LOBB(ID INT, B BLOB, C CLOB)");
		PreparedStatement ps = con.prepareStatement("INSERT INTO LOBB VALUES(?, ?, ?)");
		// setBlob's bytes go as a BLOB, not as CLOB text
		ps.setInt(1, 0);
		// 200 does not fit a signed byte and is stored as -56, a value that must come back
		// unchanged.
		ps.setBlob(2, new javax.sql.rowset.serial.SerialBlob(new byte[] {1, 2, (byte) 200}));
		ps.setClob(3, new javax.sql.rowset.serial.SerialClob("hello".toCharArray()));
		assertEquals(1, ps.executeUpdate());
		// each set's LOB data passes the chain on to the next set's EXCSQLSTT
		for (int i = 1; i <= 2; i++) {
			ps.setInt(1, i);
			ps.setBinaryStream(2, new ByteArrayInputStream(new byte[] {(byte) i, 7}), 2);
			ps.setCharacterStream(3, new StringReader("ab" + i + i), 4);
			ps.addBatch();
		}
		// executeBatch gives one update count per added set, and each set inserts one row.
		assertTrue(Arrays.equals(new int[] {1, 1}, ps.executeBatch()));
		ResultSet rs = con.createStatement().executeQuery("SELECT ID, B, C FROM LOBB ORDER BY ID");
		assertTrue(rs.next());
		// getBytes and getString read the LOB columns directly, without going through a Blob or
		// Clob.
		assertTrue(Arrays.equals(new byte[] {1, 2, (byte) 200}, rs.getBytes(2)));
		assertEquals("hello", rs.getString(3));
		for (int i = 1; i <= 2; i++) {
			assertTrue(rs.next());
			assertTrue(Arrays.equals(new byte[] {(byte) i, 7}, rs.getBytes(2)));
			assertEquals("ab" + i + i, rs.getString(3));
		}
		assertFalse(rs.next());
	}

	@Test
	public void setBytesAndSetStringOverVarcharLengthAndLatin1Text() throws Exception
	{
		con.createStatement().executeUpdate("CREATE TABLE LOBL(ID INT, B BLOB, C CLOB)");
		byte[] data = new byte[70000];
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
			sb.append((char) ('a' + i % 26));
		}
		String plain = sb.toString();
		// 39,989 plain characters plus an 11-character non-ASCII tail make exactly 40,000
		// characters.
		String latin1 = plain.substring(0, 40000 - 11) + "\u00fcn\u00efc\u00f6d\u00e9 \u00a5 \u00d8";
		String shortText = "Zo\u00eb paid 5 \u00a3 for Gr\u00fc\u00dfe";
		// values longer than 32,672 bytes go as LOB data; CLOB text comes back one byte per character
		String[] texts = {plain, shortText, latin1, shortText, latin1};
		PreparedStatement ps = con.prepareStatement("INSERT INTO LOBL VALUES(?, ?, ?)");
		for (int i = 0; i < texts.length; i++) {
			ps.setInt(1, i);
			// Only row 0 gets the 70,000-byte value; every other row gets one byte equal to its
			// id.
			ps.setBytes(2, i == 0 ? data : new byte[] {(byte) i});
			// Rows 0 to 2 go through setString and rows 3 and 4 through a character stream of the
			// same texts.
			if (i < 3)
				ps.setString(3, texts[i]);
			else
				ps.setCharacterStream(3, new StringReader(texts[i]), texts[i].length());
			assertEquals(1, ps.executeUpdate());
		}
		ResultSet rs = con.createStatement().executeQuery("SELECT ID, B, C FROM LOBL ORDER BY ID");
		for (int i = 0; i < texts.length; i++) {
			assertTrue(rs.next());
			assertEquals(i, rs.getInt(1));
			assertTrue(Arrays.equals(i == 0 ? data : new byte[] {(byte) i}, rs.getBytes(2)));
			Clob c = rs.getClob(3);
			// Length is counted in characters, so each non-ASCII character counts as one.
			assertEquals(texts[i].length(), c.length());
			// length() is a long, but getSubString takes an int count.
			assertEquals(texts[i], c.getSubString(1, (int) c.length()));
			StringBuffer read = new StringBuffer();
			Reader r = c.getCharacterStream();
			// Reads one character at a time until read returns -1, so the whole stream is checked.
			for (int ch; (ch = r.read()) >= 0;)
				read.append((char) ch);
			assertEquals(texts[i], read.toString());
			// getString must agree with both Clob read paths.
			assertEquals(texts[i], rs.getString(3));
		}
		assertFalse(rs.next());
	}

	@Test(timeout = 20000)
	public void emptyLobsBetweenOtherRows() throws Exception
	{
		con.createStatement().executeUpdate("CREATE TABLE LOBE(ID INT, B BLOB, C CLOB)");
		PreparedStatement ps = con.prepareStatement("INSERT INTO LOBE VALUES(?, ?, ?)");
		// The middle row stores a zero-length BLOB and CLOB between two non-empty rows.
		String[] texts = {"ab", "", "c"};
		for (int i = 0; i < texts.length; i++) {
			ps.setInt(1, i);
			// These texts are ASCII, so the byte count equals the string length.
			ps.setBytes(2, texts[i].getBytes("US-ASCII"));
			ps.setString(3, texts[i]);
			ps.executeUpdate();
		}
		ResultSet rs = con.createStatement().executeQuery("SELECT ID, B, C FROM LOBE ORDER BY ID");
		for (int i = 0; i < texts.length; i++) {
			assertTrue(rs.next());
			// An empty value still gives a Blob of length 0, not null.
			assertEquals(texts[i].length(), rs.getBlob(2).length());
			assertEquals(texts[i], rs.getString(3));
		}
		assertFalse(rs.next());
	}

	@Test(timeout = 20000)
	public void unreadLobDataIsSkippedByNextAndClose() throws Exception
	{
		// The LOB columns come before ID, so reading ID alone leaves the row's LOB data unread.
		con.createStatement().executeUpdate("CREATE TABLE LOBU(B BLOB, C CLOB, ID INT)");
		con.createStatement().executeUpdate("INSERT INTO LOBU VALUES(X'0102', 'ab', 1), (X'03', 'c', 2)");
		String query = "SELECT B, C, ID FROM LOBU ORDER BY ID";
		// next() after the row's other values, but not its LOBs, were read
		ResultSet rs = con.createStatement().executeQuery(query);
		assertTrue(rs.next());
		// Only the INT column is read before next() moves on.
		assertEquals(1, rs.getInt(3));
		assertTrue(rs.next());
		assertEquals(2, rs.getInt(3));
		assertFalse(rs.next());
		// closed on a row whose LOBs were not read, and before next(): the next query runs
		for (int rows = 1; rows >= 0; rows--) {
			rs = con.createStatement().executeQuery(query);
			if (rows == 1)
				assertTrue(rs.next());
			rs.close();
			// A new query on the same connection must run after the close and still count both
			// rows.
			rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM LOBU");
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
		}
	}

	@Test(timeout = 20000)
	public void clobTruncatedThenWrittenPastTheNewEnd() throws Exception
	{
		con.createStatement().executeUpdate("CREATE TABLE LOBT(C CLOB)");
		con.createStatement().executeUpdate("INSERT INTO LOBT VALUES('abcdefghij')");
		ResultSet rs = con.createStatement().executeQuery("SELECT C FROM LOBT");
		assertTrue(rs.next());
		Clob c = rs.getClob(1);
		// Cuts "abcdefghij" down to "abcde".
		c.truncate(5);
		// Position 6 is one past the new end, so the text grows to 6 characters.
		c.setString(6, "X");
		assertEquals(6, c.length());
		// Asks for 10 characters, but only the 6 that exist come back.
		assertEquals("abcdeX", c.getSubString(1, 10));
	}
}
