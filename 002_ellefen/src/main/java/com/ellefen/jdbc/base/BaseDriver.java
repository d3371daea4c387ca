package com.ellefen.jdbc.base;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The java.sql.Driver of every driver on the base. A driver class XxxDriver in package p has its
 * connection class p.XxxConnection (a BaseConnection) and, optionally, its messages in
 * p.XxxLocalMessages. Its URLs are "jdbc:datadirect:&lt;last part of p&gt;://host:port;name=value;..."
 * (jdbc:datadirect:db2://... for com.ellefen.jdbc.db2.DB2Driver); host and port become the
 * properties serverName and portNumber. Property names match without regard to case; a
 * property in the URL wins over the same property in the Properties given to connect, and a
 * property given nowhere gets the default its connection class registers.
 */
public class BaseDriver implements Driver
{
    private static String footprint = "$Revision$";

    private static final String URL_PREFIX = "jdbc:datadirect:";

    /** Registers the driver with the DriverManager. */
    public static void registerDriver(BaseDriver driver)
    {
        try {
            DriverManager.registerDriver(driver);
        } catch (SQLException e) {
            // DriverManager refuses only a null driver
        }
    }

    /** Prints the driver's name, version, URL form and connect properties to System.out. */
    public static void dumpDriverInfo(BaseDriver driver) throws SQLException
    {
        PrintStream out = System.out;
        BaseConnection con = driver.createConnection();
        out.println("[ellefen][" + driver.getDriverName() + "] Driver Version: "
                    + driver.getDriverVersion());
        out.println("Driver class: " + driver.getClass().getName());
        out.println("Connection class: " + con.getClass().getName());
        out.println("JDBC version: 4.1, JDBC compliant: " + driver.jdbcCompliant());
        out.println("URL: " + URL_PREFIX + driver.getSubProtocol()
                    + "://<serverName>:<portNumber>[;<property>=<value>]...");
        out.println("Connect properties (name, default, required, description):");
        DriverPropertyInfo[] infos = con.getPropertyInfos().getDriverPropertyInfo(null);
        for (int i = 0; i < infos.length; i++) {
            out.println("  " + infos[i].name + " = " + (infos[i].value == null ? "" : infos[i].value)
                        + (infos[i].required ? " (required)" : "") + " - " + infos[i].description);
        }
    }

    // ------------------------------------------------------------------ names

    /** "DB2" for DB2Driver: the class name without "Driver". */
    public String getPrefix()
    {
        String name = getClass().getSimpleName();
        return name.endsWith("Driver") ? name.substring(0, name.length() - 6) : name;
    }

    /** The URL's sub-protocol: the last part of the driver's package ("db2"). */
    public String getSubProtocol()
    {
        String pkg = getClass().getPackage().getName();
        return pkg.substring(pkg.lastIndexOf('.') + 1).toLowerCase();
    }

    public String getDriverName()
    {
        return getPrefix() + " JDBC Driver";
    }

    /** The revision in the driver class's footprint ("3.0.3.0"), else "1.0". */
    public String getDriverVersion()
    {
        for (Class c = getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("footprint");
                f.setAccessible(true);
                String text = String.valueOf(f.get(null));
                String digits = text.replaceAll("[^0-9.]", "");
                if (digits.length() > 0 && Character.isDigit(digits.charAt(0))) {
                    return digits;
                }
            } catch (Exception e) {
                // no footprint here: look at the super class
            }
        }
        return "1.0";
    }

    /** A new, unopened connection object of this driver. */
    protected BaseConnection createConnection() throws SQLException
    {
        String name = getClass().getPackage().getName() + "." + getPrefix() + "Connection";
        try {
            BaseConnection con = (BaseConnection) Class.forName(name).getDeclaredConstructor()
                .newInstance();
            con.driver = this;
            return con;
        } catch (Exception e) {
            SQLException se = new SQLException("Cannot create " + name + ": " + e, "HY000");
            se.initCause(e);
            throw se;
        }
    }

    // ------------------------------------------------------------------ URL

    public boolean acceptsURL(String url)
    {
        String start = URL_PREFIX + getSubProtocol() + ":";
        return url != null && url.regionMatches(true, 0, start, 0, start.length());
    }

    /**
     * Puts the properties of the URL into props: "//host:port" gives serverName and portNumber,
     * each ";name=value" its property (empty parts are skipped).
     */
    public void parseURL(String url, BaseConnectionProperties props, BaseExceptions exceptions)
        throws SQLException
    {
        String rest = url.substring(URL_PREFIX.length() + getSubProtocol().length() + 1);
        int semi = rest.indexOf(';');
        String address = (semi < 0) ? rest : rest.substring(0, semi);
        String options = (semi < 0) ? "" : rest.substring(semi + 1);
        if (address.startsWith("//")) {
            address = address.substring(2);
            String host = address;
            String port = null;
            if (address.startsWith("[")) {
                int close = address.indexOf(']');
                if (close < 0) {
                    throw exceptions.getException(6024, new String[] { url });
                }
                host = address.substring(1, close);
                if (address.length() > close + 1 && address.charAt(close + 1) == ':') {
                    port = address.substring(close + 2);
                }
            } else {
                int colon = address.lastIndexOf(':');
                if (colon >= 0) {
                    host = address.substring(0, colon);
                    port = address.substring(colon + 1);
                }
            }
            if (host.length() > 0) {
                props.put("serverName", host);
            }
            if (port != null && port.length() > 0) {
                props.put("portNumber", port);
            }
        } else if (address.trim().length() > 0) {
            throw exceptions.getException(6024, new String[] { url });
        }
        String[] parts = options.split(";");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.length() == 0) {
                continue;
            }
            int eq = part.indexOf('=');
            if (eq <= 0) {
                throw exceptions.getException(6024, new String[] { url });
            }
            props.put(part.substring(0, eq).trim(), part.substring(eq + 1));
        }
    }

    /** The properties of a connect call: those of info, then those of the URL. */
    BaseConnectionProperties getConnectProperties(String url, Properties info,
                                                  BaseExceptions exceptions) throws SQLException
    {
        BaseConnectionProperties props = new BaseConnectionProperties(info);
        parseURL(url, props, exceptions);
        return props;
    }

    // ------------------------------------------------------------------ Driver

    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url)) {
            return null;
        }
        BaseConnection con = createConnection();
        con.open(getConnectProperties(url, info, con.exceptions), false);
        return con;
    }

    /**
     * Opens a connection from properties already gathered (a DataSource's, for example);
     * isXAConnection marks a connection that an XA resource will drive.
     */
    public BaseConnection connect(BaseConnectionProperties props, boolean isXAConnection)
        throws SQLException
    {
        BaseConnection con = createConnection();
        con.open(props, isXAConnection);
        return con;
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
    {
        BaseConnection con = createConnection();
        BaseConnectionProperties props = (url != null && acceptsURL(url))
            ? getConnectProperties(url, info, con.exceptions) : new BaseConnectionProperties(info);
        return con.getPropertyInfos().getDriverPropertyInfo(props);
    }

    public int getMajorVersion()
    {
        return versionPart(0);
    }

    public int getMinorVersion()
    {
        return versionPart(1);
    }

    private int versionPart(int index)
    {
        String[] parts = getDriverVersion().split("\\.");
        try {
            return (index < parts.length) ? Integer.parseInt(parts[index]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException("getParentLogger", "0A000");
    }
}
