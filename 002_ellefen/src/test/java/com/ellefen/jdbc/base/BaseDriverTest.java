/*
 * Checks how the driver base parses URLs and matches connection properties against the names
 * FakeConnection registers. It also checks when it takes their defaults and which URLs it refuses.
 * Lookups on BaseConnectionProperties use differently cased names to show that matching ignores
 * case.
 */
package com.ellefen.jdbc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

/** URL parsing and property matching of the driver base. */
public class BaseDriverTest
{
    @Test
    public void propertiesMatchWithoutCaseAndTakeDefaults() throws Exception
    {
        Properties info = new Properties();
        info.setProperty("PORTNUMBER", "1");
        info.setProperty("user", "u");
        FakeConnection c = (FakeConnection) new FakeDriver().connect(
            "jdbc:DataDirect:base://db.example:99;DynamicSections=5;;collectionID=COL", info);
        BaseConnectionProperties p = c.implConnection.connectProps;
        assertEquals("db.example", p.get("ServerName"));   // registered as ServerName, set as serverName
        assertEquals("99", p.get("portNumber"));           // the URL wins over the Properties
        assertEquals("5", p.get("dynamicsections"));
        assertEquals("COL", p.get("collectionId"));        // given: no default
        assertEquals("u", p.get("USER"));
        assertEquals("[open]", c.log.toString());

        // With null info, properties that aren't given fall back to the defaults from
        // FakeConnection.getImplPropertyInfo, including the empty user.
        FakeConnection d = (FakeConnection) new FakeDriver().connect("jdbc:datadirect:base://h", null);
        assertEquals("NULLID", d.implConnection.connectProps.get("collectionid"));
        assertEquals("1234", d.implConnection.connectProps.get("portNumber"));
        assertEquals("", d.implConnection.connectProps.get("user"));
        // password isn't in FakeConnection's property list, so it has no value at all.
        assertNull(d.implConnection.connectProps.get("password"));
    }

    @Test
    public void otherUrlsAreRefused() throws Exception
    {
        FakeDriver driver = new FakeDriver();
        assertFalse(driver.acceptsURL("jdbc:datadirect:db2://h:1"));
        // A URL with another subprotocol gives null rather than an exception, so DriverManager can
        // try other drivers.
        assertNull(driver.connect("jdbc:other:base://h:1", new Properties()));
        try {
            // A segment without "=" is refused with 6024 and SQLSTATE 08001.
            driver.connect("jdbc:datadirect:base://h:1;novalue", new Properties());
            fail();
        } catch (SQLException e) {
            assertEquals(6024, e.getErrorCode());
            assertEquals("08001", e.getSQLState());
        }
    }
}
