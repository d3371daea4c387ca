/*
 * Drives the OpenEdge driver end to end through DriverManager, against an OpenEdgeServer started
 * once for the class with user pub, password secret and database sports. start builds table t,
 * where rows 1 to 20 fill every column and row 21 only id, and table lobs, which holds a 5-byte
 * BLOB and a 10000-character CLOB. The tests only query these tables. Most go through the public
 * JDBC API; the last two reach the impl connection and statement to check fetch batching and error
 * mapping.
 */
package com.ellefen.jdbc.openedge;

import static org.junit.Assert.*;

import com.ellefen.jdbc.base.BaseConnection;
import com.ellefen.jdbc.base.BaseSQL;
import com.ellefen.stubs.openedge.OpenEdgeServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The OpenEdge driver through DriverManager against the stand-in server.
 */
public class OpenEdgeDriverTest
{
    static OpenEdgeServer server;
    static String url;
    static String big;

    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 lets the server take a free port; getPort gives the real one used in url.
        server = new OpenEdgeServer(0, "pub", "secret", "sports").start();
        url = "jdbc:datadirect:openedge://127.0.0.1:" + server.getPort() + ";databaseName=sports";
        // Loaded before the first getConnection so DriverManager can find a driver for url.
        Class.forName("com.ellefen.jdbc.openedge.OpenEdgeDriver");
        StringBuilder sb = new StringBuilder();
        // Character i is 'a' + i % 26, so 1-based position p holds 'a' + (p - 1) % 26; at 4096 per
        // chunk the string spans three chunks of 4096, 4096 and 1808.
        for (int i = 0; i < 10000; i++)
            sb.append((char) ('a' + i % 26));
        big = sb.toString();
        try (Connection c = connect(); Statement s = c.createStatement())
        {
            s.executeUpdate("create table t(id int primary key, amount decimal(10,2), name varchar(20), "
                + "d date, tm time, ts timestamp, flag boolean)");
            for (int i = 1; i <= 20; i++)
                s.executeUpdate("insert into t values(" + i + ", " + i + ".25, 'n" + i + "', date '2024-01-"
                    + (10 + i) + "', time '10:11:12', timestamp '2024-02-03 04:05:06.789', " + (i % 2 == 0) + ")");
            // Every column but id stays null, which selectOverSeveralBatches checks on its row 21.
            s.executeUpdate("insert into t(id) values(21)");
            s.executeUpdate("create table lobs(id int, b blob, c clob)");
            // X'00010203FF' is five bytes, and FF reads back as the Java byte -1.
            s.executeUpdate("insert into lobs values(1, X'00010203FF', '" + big + "')");
        }
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop();
    }

    static Connection connect() throws SQLException
    {
        return DriverManager.getConnection(url, "pub", "secret");
    }

    @Test(timeout = 20000)
    public void mainAndPropertyInfo() throws Exception
    {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // main prints to System.out, so its output goes to buf; the finally block restores the old
        // stream even if main throws.
        System.setOut(new PrintStream(buf, true));
        try
        {
            OpenEdgeDriver.main(new String[0]);
        }
        finally
        {
            System.setOut(old);
        }
        assertTrue(buf.toString(), buf.toString().contains("jdbc:datadirect:openedge://"));
        assertTrue(buf.toString().contains("codePageOverride = UTF8"));

        DriverPropertyInfo[] infos = DriverManager.getDriver(url).getPropertyInfo(url, new Properties());
        StringBuilder sb = new StringBuilder();
        for (DriverPropertyInfo p : infos)
            sb.append(p.name).append('=').append(p.value).append(p.required ? "!" : "").append(' ');
        // Expects the properties in this order with the values from url and no extra Properties;
        // "!" marks the required ones.
        assertEquals("serverName=127.0.0.1! portNumber=" + server.getPort() + "! user=! password= "
            + "databaseName=sports! codePageOverride=UTF8 ", sb.toString());
    }

    @Test(timeout = 20000)
    public void connectAndWrongPassword() throws Exception
    {
        try (Connection c = connect())
        {
            DatabaseMetaData md = c.getMetaData();
            assertEquals("OpenEdge", md.getDatabaseProductName());
            assertTrue(md.getDatabaseProductVersion().contains("H2"));
        }
        try
        {
            // The server's error reply becomes an SQLException carrying its SQLState, and login
            // closes the socket before rethrowing.
            DriverManager.getConnection(url, "pub", "wrong");
            fail();
        }
        catch (SQLException e)
        {
            assertEquals("28000", e.getSQLState());
            assertTrue(e.getMessage(), e.getMessage().contains("Wrong user name or password"));
        }
    }

    @Test(timeout = 20000)
    public void selectOverSeveralBatches() throws Exception
    {
        try (Connection c = connect(); Statement s = c.createStatement())
        {
            // With 21 rows, 7 per fetch means three full batches, so the loop crosses two batch
            // boundaries.
            s.setFetchSize(7);
            ResultSet rs = s.executeQuery("select * from t order by id");
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(Types.NUMERIC, md.getColumnType(2));
            assertEquals(12, md.getColumnDisplaySize(2));     // precision 10 + sign and point
            assertEquals("varchar", md.getColumnTypeName(3));
            assertEquals(Types.TIME, md.getColumnType(5));
            assertEquals(23, md.getPrecision(6));
            assertEquals(Types.BIT, md.getColumnType(7));
            assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
            int n = 0;
            while (rs.next())
            {
                n++;
                if (n == 21)
                {
                    // Row 21 checks that a null flag on the wire comes back as SQL NULL for each
                    // getter.
                    assertNull(rs.getObject(2));
                    assertNull(rs.getString(3));
                    assertNull(rs.getTimestamp(6));
                }
                if (n == 8)
                {
                    assertEquals(8, rs.getInt(1));
                    assertEquals("8.25", rs.getBigDecimal(2).toString());
                    assertEquals("n8", rs.getString(3));
                    assertEquals("2024-01-18", rs.getDate(4).toString());
                    assertEquals("10:11:12", rs.getTime(5).toString());
                    assertEquals("2024-02-03 04:05:06.789", rs.getTimestamp(6).toString());
                    assertTrue(rs.getBoolean(7));
                }
            }
            // All 21 rows arrive across the batches, with none lost or repeated at a boundary.
            assertEquals(21, n);
        }
    }

    @Test(timeout = 20000)
    public void lobsWholeAndInParts() throws Exception
    {
        try (Connection c = connect(); Statement s = c.createStatement())
        {
            ResultSet rs = s.executeQuery("select b, c from lobs");
            assertTrue(rs.next());
            Blob b = rs.getBlob(1);
            Clob cl = rs.getClob(2);
            assertEquals(5, b.length());
            assertArrayEquals(new byte[] {0, 1, 2, 3, -1}, b.getBytes(1, 5));
            // Positions 3 and 4 of 00 01 02 03 FF are the bytes 2 and 3.
            assertArrayEquals(new byte[] {2, 3}, b.getBytes(3, 2));
            assertEquals(10000, cl.length());
            // Positions 4090 to 4101: seven characters (4090 to 4096) lie in the first
            // 4096-character chunk and five in the second.
            assertEquals(big.substring(4089, 4101), cl.getSubString(4090, 12));   // across chunks
            assertEquals(big, cl.getSubString(1, 10000));
            // Position 21 lies before the chunk the full read ended on, so the data must be asked
            // for again from that position.
            assertEquals(big.substring(20, 25), cl.getSubString(21, 5));          // back to chunk 1
            assertArrayEquals(new byte[] {0, 1}, b.getBytes(1, 2));               // other locator
        }
    }

    @Test(timeout = 20000)
    public void escapes() throws Exception
    {
        try (Connection c = connect(); Statement s = c.createStatement())
        {
            // nativeSQL only rewrites the escape; nothing is sent for execution.
            assertEquals("call p(1, 2)", c.nativeSQL("{call p(1, 2)}"));
            // "if not exists" lets the statement succeed even when the alias is already there.
            s.execute("create alias if not exists absolute for \"java.lang.Math.abs(int)\"");
            ResultSet rs = s.executeQuery("{call absolute(-4)}");
            assertTrue(rs.next());
            assertEquals(4, rs.getInt(1));
            // Row t.id 2 has no lobs row, so the outer join gives a null lobs.id, checked below.
            rs = s.executeQuery("select {fn ucase(t.name)}, lobs.id from {oj t left outer join lobs "
                + "on t.id = lobs.id} where t.id < 3 order by t.id");
            assertTrue(rs.next());
            assertEquals("N1", rs.getString(1));
            assertEquals(1, rs.getInt(2));
            assertTrue(rs.next());
            assertNull(rs.getObject(2));
            try
            {
                // The failure has to name the offending escape text in its message.
                s.executeQuery("select {fn cot(1)} from t");
                fail();
            }
            catch (SQLException e)
            {
                assertTrue(e.getMessage(), e.getMessage().contains("{fn cot(1)}"));
            }
        }
    }

    @Test(timeout = 20000)
    public void serverErrorKeepsTheSession() throws Exception
    {
        try (Connection c = connect(); Statement s = c.createStatement())
        {
            try
            {
                s.executeQuery("select nosuch from t");
                fail();
            }
            catch (SQLException e)
            {
                // 42S22 is the SQLState for an unknown column.
                assertEquals("42S22", e.getSQLState());
                assertTrue(e.getMessage().contains("NOSUCH"));
            }
            // readReply reads the error reply's code, state and message in full, so the next query
            // on the same socket starts at a fresh reply.
            ResultSet rs = s.executeQuery("select count(*) from t");
            assertTrue(rs.next());
            assertEquals(21, rs.getInt(1));
        }
    }

    @Test(timeout = 20000)
    public void batchesOfTheFetchSize() throws Exception
    {
        try (Connection c = connect())
        {
            OpenEdgeImplConnection ic = (OpenEdgeImplConnection) ((BaseConnection) c).getImplConnection();
            // 1003 and 1007 are ResultSet.TYPE_FORWARD_ONLY and CONCUR_READ_ONLY.
            OpenEdgeImplStatement st = (OpenEdgeImplStatement) ic.createImplStatement(1003, 1007);
            st.setup(ic, ic.warnings);
            // The field is set directly because this impl statement is driven without a JDBC
            // Statement in front of it.
            st.fetchSize = 8;
            st.setSQL(new BaseSQL("select id from t", 0, '\'', new OpenEdgeEscapeTranslator(ic, null),
                ic.exceptions));
            st.execute();
            // A query gives 2 here, the value the test expects for RESULT_SET.
            assertEquals(2, st.getNextResultType());
            OpenEdgeImplResultSet rs = (OpenEdgeImplResultSet) st.getNextResultSet();
            rs.setImplStatement(st);
            StringBuilder batches = new StringBuilder();
            while (rs.fetchAtPosition(0))
                if (st.request.numRowsProcessed == 1)
                    batches.append(st.request.numRowsFetched).append(' ');
            assertEquals("8 8 5 ", batches.toString());
            // Once the rows are exhausted, another call still returns false.
            assertFalse(rs.fetchAtPosition(0));
            rs.close();
        }
    }

    @Test(timeout = 20000)
    public void getDataErrorIsAnSQLException() throws Exception
    {
        // The result set's own exceptions turn the failure into an SQLException, not a NullPointerException.
        try (Connection c = connect())
        {
            OpenEdgeImplConnection ic = (OpenEdgeImplConnection) ((BaseConnection) c).getImplConnection();
            OpenEdgeImplStatement st = (OpenEdgeImplStatement) ic.createImplStatement(1003, 1007);
            st.setup(ic, ic.warnings);
            // No execute ran, so the wrapped request still has columns null and cursorId -1.
            OpenEdgeImplResultSet rs = (OpenEdgeImplResultSet) st.getNextResultSet();
            rs.setImplStatement(st);
            try
            {
                rs.getData(1, 10);      // no columns: nothing was executed
                fail();
            }
            catch (SQLException e)
            {
                assertNotNull(e.getMessage());
            }
        }
    }
}
