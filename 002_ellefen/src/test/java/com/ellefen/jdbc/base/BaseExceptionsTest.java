/*
 * Checks how BaseExceptions builds SQLExceptions from message numbers, server codes and other
 * exceptions. Each message is prefixed with "[ellefen]" and the product name given to
 * BaseLocalMessages. Driver messages from the supplied bundle are looked up before the base's own.
 */
package com.ellefen.jdbc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ellefen.jdbc.sforce.util.UtilLocalMessages;
import com.ellefen.util.UtilException;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ListResourceBundle;

import org.junit.Test;

/** Message numbers to SQLExceptions: texts, SQLSTATEs, vendor codes. */
public class BaseExceptionsTest
{
    @Test
    public void driverMessagesThenBaseThenServerNumbers()
    {
        UtilLocalMessages impl = new UtilLocalMessages();
        impl.setResourceBundle(new ListResourceBundle() {
            protected Object[][] getContents()
            {
                // The doubled quote is MessageFormat's escape, which is why the expected text
                // reads "isn't".
                return new Object[][] { { "7072", "Isolation level {0} isn''t supported." } };
            }
        });
        BaseExceptions ex = new BaseExceptions(new BaseLocalMessages(impl, "DB2 JDBC Driver"));

        SQLException e = ex.getException(7072, new String[] { "99" });
        assertEquals("[ellefen][DB2 JDBC Driver]Isolation level 99 isn't supported.", e.getMessage());
        assertEquals("HY000", e.getSQLState());
        assertEquals(7072, e.getErrorCode());

        // 6078 isn't in the driver bundle, so its text comes from the base messages, with the
        // SQLSTATE passed in.
        e = ex.getException(6078, "HY008");
        assertEquals("[ellefen][DB2 JDBC Driver]The operation was cancelled.", e.getMessage());
        assertEquals("HY008", e.getSQLState());

        // A server code gets a "[Server]" text built from the code, SQLSTATE and tokens, and keeps
        // the code as its vendor code.
        e = ex.getException(-204, new String[] { "T1" }, "42704", -204);
        assertEquals("[ellefen][DB2 JDBC Driver][Server] Error -204 (SQLSTATE 42704): T1", e.getMessage());
        assertEquals(-204, e.getErrorCode());

        assertTrue(ex.notSupported("x") instanceof SQLFeatureNotSupportedException);
        // An SQLException given back in comes out as the very same object.
        assertSame(e, ex.getException(e));
        assertEquals("08S01", ex.getException(new IOException("reset")).getSQLState());
        // A UtilException is wrapped under code 6000 and keeps its own message text at the end.
        SQLException util = ex.getException(new UtilException(1001));
        assertEquals(6000, util.getErrorCode());
        assertTrue(util.getMessage().endsWith("End of data reached."));
    }
}
