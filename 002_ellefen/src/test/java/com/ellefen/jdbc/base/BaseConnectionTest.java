/*
 * Checks which BaseImplConnection and BaseImplStatement hooks of FakeConnection the JDBC calls
 * reach, by comparing the connection's shared log after each sequence. open() connects through
 * FakeDriver and clears the log, so each test's expected log starts with its own calls. Error
 * codes are checked where the base refuses a call before it reaches any hook.
 */
package com.ellefen.jdbc.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

import org.junit.Test;

/** Which impl hooks the JDBC calls reach, and in what order. */
public class BaseConnectionTest
{
    /**
     * Connecting logs "open", which is why the log is cleared before the caller starts.
     */
    private FakeConnection open() throws SQLException
    {
        FakeConnection c = (FakeConnection) new FakeDriver().connect("jdbc:datadirect:base://h:1", null);
        c.log.clear();
        return c;
    }

    @Test
    public void transactionsAndSavepoints() throws Exception
    {
        FakeConnection c = open();
        c.commit();                                      // auto-commit: nothing to do
        c.setAutoCommit(false);
        Savepoint a = c.setSavepoint("A");
        // The log shows this unnamed savepoint named JDBC_SAVEPOINT_2, after the named savepoint
        // A.
        Savepoint b = c.setSavepoint();
        // Rolling back to A logs rollbackTo A and then an implicitRelease of the savepoint set
        // after it.
        c.rollback(a);
        try {
            c.rollback(b);                               // released by the rollback to A
            fail();
        } catch (SQLException e) {
            assertEquals(6021, e.getErrorCode());
        }
        // A manual commit logs commit and then endUnitOfWork, in that order.
        c.commit();
        assertEquals("[manual, savepoint A, savepoint JDBC_SAVEPOINT_2, rollbackTo A,"
                     + " implicitRelease JDBC_SAVEPOINT_2, commit, endUnitOfWork]", c.log.toString());
        c.setAutoCommit(true);
        try {
            c.setSavepoint();
            fail();
        } catch (SQLException e) {
            assertEquals(6022, e.getErrorCode());
        }
    }

    @Test
    public void statementsRunThroughTheImplStatement() throws Exception
    {
        FakeConnection c = open();
        Statement s = c.createStatement();
        // The standard translator turns the {d} escape into a DATE literal and leaves '{x}?' alone
        // because it sits inside quotes.
        assertEquals(1, s.executeUpdate("UPDATE T SET D = {d '2024-01-31'} WHERE C = '{x}?'"));
        ResultSet rs = s.executeQuery("SELECT V FROM T");
        assertTrue(rs.next());
        assertEquals("a", rs.getString("v"));
        assertFalse(rs.next());
        try {
            // The log still shows the DELETE executed, so error 6016 is raised after execution,
            // once the statement reports an update count instead of a result set.
            s.executeQuery("DELETE FROM T");
            fail();
        } catch (SQLException e) {
            assertEquals(6016, e.getErrorCode());
        }

        PreparedStatement ps = c.prepareStatement("INSERT INTO T VALUES (?, ?)");
        ps.setInt(1, 1);
        try {
            // Parameter 2 is unset, so the call fails with 6015 and nothing is logged; the log
            // goes straight from DELETE to the first batch insert.
            ps.executeUpdate();
            fail();
        } catch (SQLException e) {
            assertEquals(6015, e.getErrorCode());
        }
        ps.setString(2, "x");
        ps.addBatch();
        // Parameter 2 keeps "x" from the first batch entry, so the log shows [2,x].
        ps.setInt(1, 2);
        ps.addBatch();
        assertArrayEquals(new int[] { 1, 1 }, ps.executeBatch());
        // Closing the connection closes both statements first, giving two "close statement"
        // entries before "close".
        c.close();
        assertEquals("[execute UPDATE T SET D = DATE '2024-01-31' WHERE C = '{x}?',"
                     + " execute SELECT V FROM T, execute DELETE FROM T,"
                     + " execute INSERT INTO T VALUES (?, ?) [1,x], execute INSERT INTO T VALUES (?, ?) [2,x],"
                     + " close statement, close statement, close]", c.log.toString());
    }
}
