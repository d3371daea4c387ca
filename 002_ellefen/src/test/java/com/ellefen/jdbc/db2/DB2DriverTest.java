/*
 * Runs the DB2 driver end to end against a DB2Server started once for the class on a free port. It
 * covers driver info, login errors, statement types and metadata, long and split results, prepared
 * statements and batches, transactions and isolation, escapes, server errors, reply parsing and
 * reuse of sections. startServer sets the static server and url read by every test and by the
 * connect and sqlCode helpers; stopServer shuts the server down after all tests. Each test opens
 * its own connection and creates tables under names no other test uses, since all of them share
 * one server database.
 */
package com.ellefen.jdbc.db2;

import static org.junit.Assert.*;

import com.ellefen.db2stub.DB2Server;
import com.ellefen.jdbc.db2.drda.DRDACommunication;
import com.ellefen.jdbc.db2.drda.DRDAStatementRequest;
import com.ellefen.util.UtilPagedTempBuffer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** The jobs of the DB2 driver against the stand-in server, and the rules beneath them. */
public class DB2DriverTest
{
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * Set once in startServer and shared by all tests; url carries only host and port, and each
     * test appends databaseName and other properties.
     */
    static DB2Server server;
    static String url;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = new DB2Server("db2user", "db2pass", "SAMPLE");
        url = "jdbc:datadirect:db2://127.0.0.1:" + server.start(0);
        // Loads the driver class so that DriverManager can hand it the URLs built here.
        Class.forName("com.ellefen.jdbc.db2.DB2Driver");
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        server.stop();
    }

    static Connection connect() throws SQLException
    {
        // The database name is given in lower case although the server was started with "SAMPLE";
        // propertyNamesMatchInAnyCase shows the catalog reported in upper case.
        return DriverManager.getConnection(url + ";databaseName=sample", "db2user", "db2pass");
    }

    /**
     * Returns 0 when the connection opens, closing it at once; otherwise it returns the
     * SQLException's vendor code, so callers can compare login failures by number.
     */
    static int sqlCode(String url, String user, String password)
    {
        try {
            DriverManager.getConnection(url, user, password).close();
            return 0;
        } catch (SQLException e) {
            return e.getErrorCode();
        }
    }

    @Test
    public void job1_mainPrintsDriverInfo() throws Exception
    {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is captured in memory, and the finally block restores the old stream even when
        // main throws.
        System.setOut(new PrintStream(out, true));
        try {
            DB2Driver.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String text = out.toString();
        assertTrue(text, text.contains("com.ellefen.jdbc.db2.DB2Driver"));
        assertTrue(text, text.contains("collectionId"));
    }

    @Test
    public void job2_connectAndLoginErrors() throws Exception
    {
        Connection c = connect();
        assertFalse(c.isClosed());
        c.close();
        try {
            // A wrong password is refused with SQLSTATE 08004 and a message naming the invalid
            // password.
            DriverManager.getConnection(url + ";databaseName=sample", "db2user", "wrong");
            fail();
        } catch (SQLException e) {
            assertEquals("08004", e.getSQLState());
            assertTrue(e.getMessage(), e.getMessage().contains("password is invalid"));
        }
        // The driver refuses three logins with its own codes: without databaseName 7083, with an
        // empty user 7091 and with an unknown database 7015.
        assertEquals(7083, sqlCode(url, "db2user", "db2pass"));
        assertEquals(7091, sqlCode(url + ";databaseName=sample", "", "db2pass"));
        assertEquals(7015, sqlCode(url + ";databaseName=other", "db2user", "db2pass"));
    }

    @Test
    public void licenceRefusesAHostServer() throws Exception
    {
        DB2Server host = new DB2Server("db2user", "db2pass", "SAMPLE");
        // The server announces a different server class, which the driver refuses with -923,
        // SQLSTATE 57015 and a "not licensed" message.
        host.serverClass = "QAS";
        int port = host.start(0);
        try {
            DriverManager.getConnection("jdbc:datadirect:db2://127.0.0.1:" + port + ";databaseName=sample", "db2user", "db2pass");
            fail();
        } catch (SQLException e) {
            assertEquals(-923, e.getErrorCode());
            assertEquals("57015", e.getSQLState());
            assertTrue(e.getMessage(), e.getMessage().contains("not licensed"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void propertyNamesMatchInAnyCase() throws Exception
    {
        // Database, user and password all come from the URL in mixed case, with no separate user
        // and password arguments.
        Connection c = DriverManager.getConnection(url + ";DATABASENAME=sample;User=db2user;PASSWORD=db2pass");
        assertEquals("SAMPLE", c.getCatalog());
        c.close();
    }

    @Test
    public void job3_statementTypesNullsAndMetaData() throws Exception
    {
        Connection c = connect();
        Statement s = c.createStatement();
        // DDL reports an update count of 0.
        assertEquals(0, s.executeUpdate("CREATE TABLE J3(I INTEGER NOT NULL, S SMALLINT, B BIGINT, D DECIMAL(10,2),"
                + " F DOUBLE, C CHAR(5), V VARCHAR(40), DT DATE, TM TIME, TS TIMESTAMP)"));
        // 3000000000 is above Integer.MAX_VALUE, which is why the BIGINT value is read back with
        // getLong.
        assertEquals(1, s.executeUpdate("INSERT INTO J3 VALUES (1, 2, 3000000000, -12.34, 1.5, 'ab', 'hello',"
                + " '2024-02-29', '13:14:15', '2024-02-29 13:14:15.123456')"));
        assertEquals(1, s.executeUpdate("INSERT INTO J3 (I) VALUES (2)"));
        assertEquals(2, s.executeUpdate("UPDATE J3 SET V = 'x' WHERE I >= 1"));
        ResultSet rs = s.executeQuery("SELECT * FROM J3 ORDER BY I");
        ResultSetMetaData md = rs.getMetaData();
        assertEquals(10, md.getColumnCount());
        assertEquals("DT", md.getColumnName(8));
        assertEquals(Types.DECIMAL, md.getColumnType(4));
        assertEquals(2, md.getScale(4));
        assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
        assertTrue(md.isSigned(4));
        // DECIMAL counts as signed and CHAR does not.
        assertFalse(md.isSigned(6));
        assertTrue(rs.next());
        assertEquals(2, rs.getShort(2));
        assertEquals(3000000000L, rs.getLong(3));
        assertEquals(new BigDecimal("-12.34"), rs.getBigDecimal(4));
        assertEquals(1.5, rs.getDouble(5), 0);
        // CHAR(5) comes back blank-padded: "ab" plus three spaces.
        assertEquals("ab   ", rs.getString(6));
        assertEquals("x", rs.getString(7));
        assertEquals(Date.valueOf("2024-02-29"), rs.getDate(8));
        assertEquals(Time.valueOf("13:14:15"), rs.getTime(9));
        // The six-digit fraction .123456 must survive the round trip.
        assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.123456"), rs.getTimestamp(10));
        assertTrue(rs.next());
        assertNull(rs.getObject(2));
        assertNull(rs.getString(10));
        assertTrue(rs.wasNull());
        assertFalse(rs.next());
        rs.close();
        assertEquals(1, s.executeUpdate("DELETE FROM J3 WHERE I = 2"));
        c.close();
    }

    @Test
    public void job3_resultOverManyQueryBlocks() throws Exception
    {
        Connection c = connect();
        Statement s = c.createStatement();
        s.executeUpdate("CREATE TABLE BIG(ID INTEGER, NAME VARCHAR(100))");
        // 2000 rows of 90 characters each, so reading them in order tests a result spread over
        // many query blocks.
        s.executeUpdate("INSERT INTO BIG SELECT X, REPEAT('n', 90) FROM SYSTEM_RANGE(1, 2000)");
        ResultSet rs = s.executeQuery("SELECT ID, NAME FROM BIG ORDER BY ID");
        int n = 0;
        while (rs.next()) {
            assertEquals(++n, rs.getInt(1));
            assertEquals(90, rs.getString(2).length());
        }
        assertEquals(2000, n);
        c.close();
    }

    @Test
    public void rowsLongerThanABlockAreSplit() throws Exception
    {
        Connection c = connect();
        // Each row can hold two 19000-character values, which the test name says are longer than
        // one block.
        c.createStatement().executeUpdate("CREATE TABLE WIDE(ID INTEGER, A VARCHAR(20000), B VARCHAR(20000))");
        PreparedStatement ps = c.prepareStatement("INSERT INTO WIDE VALUES (?, ?, ?)");
        StringBuilder big = new StringBuilder();
        // Builds 19000 letters cycling a to z.
        for (int i = 0; i < 19000; i++)
            big.append((char) ('a' + i % 26));
        for (int i = 0; i < 3; i++) {
            ps.setInt(1, i);
            ps.setString(2, big.toString());
            // Column B replaces the first letter with the row number, so each row's value differs
            // and the ORDER BY result can be checked row by row.
            ps.setString(3, i + big.substring(1));
            assertEquals(1, ps.executeUpdate());
        }
        ResultSet rs = c.createStatement().executeQuery("SELECT ID, A, B FROM WIDE ORDER BY ID");
        for (int i = 0; i < 3; i++) {
            assertTrue(rs.next());
            assertEquals(big.toString(), rs.getString(2));
            assertEquals(i + big.substring(1), rs.getString(3));
        }
        assertFalse(rs.next());
        c.close();
    }

    @Test
    public void job4_preparedStatementTwiceAndBatch() throws Exception
    {
        Connection c = connect();
        c.createStatement().executeUpdate("CREATE TABLE J4(I INTEGER, S SMALLINT, B BIGINT, D DECIMAL(9,3), F DOUBLE,"
                + " C CHAR(3), V VARCHAR(20), DT DATE, TM TIME, TS TIMESTAMP)");
        PreparedStatement ps = c.prepareStatement("INSERT INTO J4 VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        // The same prepared statement is executed twice with all ten types, and the second pass
        // reuses it with new values.
        for (int k = 1; k <= 2; k++) {
            ps.setInt(1, k);
            ps.setShort(2, (short) -k);
            // 1L << 40 is 1099511627776, beyond the int range.
            ps.setLong(3, 1L << 40);
            // BigDecimal.equals compares the scale too, so reading back -1.25 instead of -1.250
            // would fail the check below.
            ps.setBigDecimal(4, new BigDecimal("-1.250"));
            ps.setDouble(5, 0.25);
            ps.setString(6, "ab");
            // The null set here is read back as null from the V column in the query below.
            ps.setNull(7, Types.VARCHAR);
            ps.setDate(8, Date.valueOf("2001-02-03"));
            ps.setTime(9, Time.valueOf("04:05:06"));
            ps.setTimestamp(10, Timestamp.valueOf("2001-02-03 04:05:06.789"));
            assertEquals(1, ps.executeUpdate());
        }
        // Only parameter 1 is set per batch entry; parameters 2 to 10 keep the values from the
        // second pass of the loop above.
        for (int k = 10; k < 15; k++) {
            ps.setInt(1, k);
            ps.addBatch();
        }
        int[] counts = ps.executeBatch();
        assertEquals(5, counts.length);
        assertEquals(1, counts[4]);
        PreparedStatement q = c.prepareStatement("SELECT S, B, D, V, DT, TM, TS FROM J4 WHERE I = ?");
        q.setInt(1, 2);
        ResultSet rs = q.executeQuery();
        assertTrue(rs.next());
        assertEquals(-2, rs.getInt(1));
        assertEquals(1L << 40, rs.getLong(2));
        assertEquals(new BigDecimal("-1.250"), rs.getBigDecimal(3));
        assertNull(rs.getString(4));
        assertEquals(Date.valueOf("2001-02-03"), rs.getDate(5));
        assertEquals(Time.valueOf("04:05:06"), rs.getTime(6));
        assertEquals(Timestamp.valueOf("2001-02-03 04:05:06.789"), rs.getTimestamp(7));
        rs.close();
        ResultSet all = c.createStatement().executeQuery("SELECT COUNT(*) FROM J4");
        all.next();
        // 2 single inserts plus 5 batch rows give 7.
        assertEquals(7, all.getInt(1));
        c.close();
    }

    @Test
    public void preparedStatementWithoutParametersInAutoCommit() throws Exception
    {
        // the commit chained to an EXCSQLSTT without parameters must be read with it
        Connection c = connect();
        // The following insert checks that the same connection still works after a prepared DDL
        // without parameters.
        assertEquals(0, c.prepareStatement("CREATE TABLE NOPARAM(X INTEGER)").executeUpdate());
        assertEquals(1, c.createStatement().executeUpdate("INSERT INTO NOPARAM VALUES (5)"));
        c.close();
    }

    @Test
    public void job5_transactionsSavepointsIsolation() throws Exception
    {
        Connection c = connect();
        Statement s = c.createStatement();
        s.executeUpdate("CREATE TABLE J5(A INTEGER)");
        c.setAutoCommit(false);
        // Rows 1 and 3 are undone: 1 by the full rollback and 3 by the rollback to sp1. sp2 is set
        // and released with no effect, so the commit keeps 2 and 4, read back as "24".
        s.executeUpdate("INSERT INTO J5 VALUES (1)");
        c.rollback();
        s.executeUpdate("INSERT INTO J5 VALUES (2)");
        Savepoint sp = c.setSavepoint("sp1");
        s.executeUpdate("INSERT INTO J5 VALUES (3)");
        c.rollback(sp);
        s.executeUpdate("INSERT INTO J5 VALUES (4)");
        c.releaseSavepoint(c.setSavepoint("sp2"));
        c.commit();
        c.setAutoCommit(true);
        ResultSet rs = s.executeQuery("SELECT A FROM J5 ORDER BY A");
        StringBuilder b = new StringBuilder();
        while (rs.next())
            b.append(rs.getInt(1));
        assertEquals("24", b.toString());
        // SERIALIZABLE is accepted and read back; TRANSACTION_NONE is refused with 7072.
        c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
        try {
            c.setTransactionIsolation(Connection.TRANSACTION_NONE);
            fail();
        } catch (SQLException e) {
            assertEquals(7072, e.getErrorCode());
        }
        c.close();
    }

    @Test
    public void job6_escapes() throws Exception
    {
        Connection c = connect();
        Statement s = c.createStatement();
        // SYSIBM.SYSDUMMY1 gives one row, so each escape yields one value.
        ResultSet rs = s.executeQuery("SELECT {fn UCASE('abc')}, {fn CURDATE()}, {d '2024-01-02'}, {t '10:11:12'},"
                + " {ts '2024-01-02 10:11:12.5'} FROM SYSIBM.SYSDUMMY1");
        assertTrue(rs.next());
        assertEquals("ABC", rs.getString(1));
        // CURDATE is compared with today's date as computed on the client.
        assertEquals(new Date(System.currentTimeMillis()).toString(), rs.getDate(2).toString());
        assertEquals("2024-01-02", rs.getString(3));
        assertEquals(Time.valueOf("10:11:12"), rs.getTime(4));
        assertEquals(Timestamp.valueOf("2024-01-02 10:11:12.5"), rs.getTimestamp(5));
        // nativeSQL shows the translation without executing: LEFT and RIGHT pass through, and CHAR
        // becomes CHR.
        assertEquals("SELECT LEFT('abc',2), RIGHT('abc',2), CHR(65) FROM SYSIBM.SYSDUMMY1",
                c.nativeSQL("SELECT {fn LEFT('abc',2)}, {fn RIGHT('abc',2)}, {fn CHAR(65)} FROM SYSIBM.SYSDUMMY1"));
        assertEquals("CALL P(?, ?)", c.nativeSQL("{call P(?, ?)}"));
        // The TIMESTAMPDIFF escape is rewritten into the longer expression shown, with its
        // interval written as a number.
        assertEquals("SELECT TIMESTAMPDIFF( 16, CHAR( (TIMESTAMP(TIMESTAMP_ISO(B))-TIMESTAMP(TIMESTAMP_ISO(A))))) FROM T",
                c.nativeSQL("SELECT {fn TIMESTAMPDIFF(SQL_TSI_DAY, A, B)} FROM T"));
        assertEquals("? = CALL TWICE(?)", c.nativeSQL("{? = call TWICE(?)}"));
        s.executeUpdate("CREATE TABLE J6T(T TIME, TS TIMESTAMP)");
        // The time and timestamp escapes are used both as inserted values and in the WHERE
        // comparison, and must compare equal, giving a count of 1.
        s.executeUpdate("INSERT INTO J6T VALUES ({t '10:11:12'}, {ts '2024-01-02 10:11:12.5'})");
        rs = s.executeQuery("SELECT COUNT(*) FROM J6T WHERE T = {t '10:11:12'} AND TS = {ts '2024-01-02 10:11:12.5'}");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        s.executeUpdate("CREATE TABLE J6(A INTEGER)");
        s.executeUpdate("CREATE ALIAS INS_J6 AS 'void ins(java.sql.Connection c, int v) throws java.sql.SQLException"
                + " { java.sql.PreparedStatement p = c.prepareStatement(\"INSERT INTO J6 VALUES(?)\"); p.setInt(1, v); p.execute(); }'");
        CallableStatement cs = c.prepareCall("{call INS_J6(?)}");
        cs.setInt(1, 7);
        // The procedure is called once through CallableStatement with a parameter, and once
        // through a plain Statement with a literal. The sum 7 + 8 = 15 shows both calls inserted.
        cs.execute();
        s.execute("{call INS_J6(8)}");
        rs = s.executeQuery("SELECT SUM(A) FROM J6");
        rs.next();
        assertEquals(15, rs.getInt(1));
        c.close();
    }

    @Test
    public void job7_serverErrorsAndProductInfo() throws Exception
    {
        Connection c = connect();
        try {
            // A missing table gives the server's -204 with SQLSTATE 42704, and the message names
            // the table.
            c.createStatement().executeQuery("SELECT * FROM NOPE");
            fail();
        } catch (SQLException e) {
            assertEquals("42704", e.getSQLState());
            assertEquals(-204, e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().contains("NOPE"));
        }
        try {
            // A syntax error gives -104 with SQLSTATE 42601.
            c.createStatement().executeUpdate("SELEC 1");
            fail();
        } catch (SQLException e) {
            assertEquals("42601", e.getSQLState());
            assertEquals(-104, e.getErrorCode());
        }
        // the connection goes on after an error
        assertEquals(0, c.createStatement().executeUpdate("CREATE TABLE J7(A INTEGER)"));
        DatabaseMetaData md = c.getMetaData();
        // Product name and version come from what the server reported at connect.
        assertEquals("DB2/LINUXX8664", md.getDatabaseProductName());
        assertEquals("11.05.0000", md.getDatabaseProductVersion());
        c.close();
    }

    @Test
    public void sqlcaWithoutTokensAtCode440() throws Exception
    {
        // an SQLCARD of code -440 with an empty SQLERRMC gives the server's error, not a NullPointerException
        Connection c = connect();
        // The test sits in the driver's package, so it can reach the connection's communication
        // object directly and feed it a reply.
        DRDACommunication comm = ((DB2Connection) c).implCon.comm;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] {0, 0, 0x24, 0x08, 0x00, 0x48, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF});
        b.write("42884SQLSTUB ".getBytes("UTF-8"));
        // The reply is 9 header bytes, the 13 bytes of text, one byte and 41 zero bytes, then a
        // closing byte: 65 bytes in all.
        b.write(0);
        b.write(new byte[24 + 11 + 6]);
        b.write(0xFF);
        byte[] reply = b.toByteArray();
        // Writes the total length into the header once it is known; the byte cast means this only
        // holds for replies under 256 bytes, as here.
        reply[1] = (byte) reply.length;
        UtilPagedTempBuffer buffer = new UtilPagedTempBuffer();
        // The reply is placed at offset 0 of a paged buffer, and the reader below reads exactly
        // its length from there.
        buffer.write(0L, reply);
        DRDAStatementRequest request = new DRDAStatementRequest(comm.implConn, comm, comm.createReader(buffer, reply.length),
                comm.implConn.dataWriter, null);
        try {
            // Parsing must end in the server's error, carrying code -440 and the SQLSTATE taken
            // from the reply bytes.
            request.processReply(comm.implConn.warnings);
            fail();
        } catch (SQLException e) {
            assertEquals(-440, e.getErrorCode());
            assertEquals("42884", e.getSQLState());
        }
        c.close();
    }

    @Test
    public void queriesInAutoCommitGiveTheirSectionsBack() throws Exception
    {
        // each query read to its end and closed ends its unit of work, so its section is free again
        Connection c = connect();
        // 201 queries in a row on one connection, each read to its end and closed before the next
        // starts.
        for (int i = 0; i < 201; i++) {
            Statement st = c.createStatement();
            ResultSet rs = st.executeQuery("SELECT 1 FROM SYSIBM.SYSDUMMY1");
            while (rs.next());
            st.close();
        }
        c.close();
    }

    @Test
    public void updatesAndSavepointsGiveTheirSectionsBack() throws Exception
    {
        // DynamicSections=2 leaves two sections, so the three unclosed inserts below only succeed
        // if each frees its section again.
        Connection c = DriverManager.getConnection(url + ";databaseName=sample;DynamicSections=2", "db2user", "db2pass");
        c.createStatement().executeUpdate("CREATE TABLE SECT(A INTEGER)");
        // an update in auto-commit ends its unit of work, so the unclosed statement's section is free again
        for (int i = 0; i < 3; i++)
            assertEquals(1, c.createStatement().executeUpdate("INSERT INTO SECT VALUES (" + i + ")"));
        c.setAutoCommit(false);
        // Three savepoints are set, released and committed in manual mode, again more than the two
        // sections, so this path must free sections too.
        for (int i = 0; i < 3; i++) {
            c.releaseSavepoint(c.setSavepoint("s" + i));
            c.commit();
        }
        c.close();
    }
}
