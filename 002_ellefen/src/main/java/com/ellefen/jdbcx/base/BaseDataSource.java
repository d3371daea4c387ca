/*
 * Keeps a DataSource's connection settings as bean properties, writes them to a JNDI Reference and
 * opens connections through a driver whose class name is derived from the concrete subclass's
 * name. getConnection() passes the stored user and password to connect. connect loads the driver
 * by reflection, puts the common settings and then the subclass's name=value pairs into
 * BaseConnectionProperties, and hands them to BaseDriver.connect. getReference writes the common
 * settings first and then lets the subclass add its own; BaseDataSourceFactory reads them back on
 * lookup.
 */
package com.ellefen.jdbcx.base;

import com.ellefen.jdbc.base.BaseConnection;
import com.ellefen.jdbc.base.BaseConnectionProperties;
import com.ellefen.jdbc.base.BaseDriver;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

/**
 * DataSource of a driver on the driver base. The driver follows from the name of the DataSource
 * class: com.ellefen.jdbcx.db2.DB2DataSource connects through com.ellefen.jdbc.db2.DB2Driver,
 * with server, port, database, user, password and the driver's name=value pairs as connect
 * properties. The Reference names the class with "Factory" appended as its JNDI factory.
 */
public abstract class BaseDataSource implements DataSource, Referenceable, Serializable
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/**
	 * Defaults for getConnection(); getConnection(user, password) uses its own arguments for that
	 * one call and does not store them.
	 */
	String user;
	String password;
	String serverName;
	int portNumber;
	String databaseName;
	String description;
	String dataSourceName;
	int loginTimeout;
	transient PrintWriter logWriter;

	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getServerName() { return serverName; }
	public void setServerName(String serverName) { this.serverName = serverName; }
	public int getPortNumber() { return portNumber; }
	public void setPortNumber(int portNumber) { this.portNumber = portNumber; }
	public String getDatabaseName() { return databaseName; }
	public void setDatabaseName(String databaseName) { this.databaseName = databaseName; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getDataSourceName() { return dataSourceName; }
	public void setDataSourceName(String dataSourceName) { this.dataSourceName = dataSourceName; }

	public int getLoginTimeout() { return loginTimeout; }
	public void setLoginTimeout(int seconds) { loginTimeout = seconds; }
	public PrintWriter getLogWriter() { return logWriter; }
	public void setLogWriter(PrintWriter out) { logWriter = out; }

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public boolean isWrapperFor(Class iface) { return iface.isInstance(this); }

	public Object unwrap(Class iface) throws SQLException
	{
		if (iface.isInstance(this))
			return this;
		throw new SQLException("Not a wrapper for " + iface.getName());
	}

	/** Driver-specific properties written to the Reference. */
	protected abstract void implAddProperties(Reference ref);

	/** Driver-specific connect properties as ';'-separated name=value pairs (null: none). */
	protected abstract String implGetPropertyNameValuePairs() throws SQLException;

	public Reference getReference() throws NamingException
	{
		// The Reference names the concrete subclass and, as factory, that name plus "Factory":
		// com.ellefen.jdbcx.db2.DB2DataSource gives com.ellefen.jdbcx.db2.DB2DataSourceFactory.
		Reference ref = new Reference(getClass().getName(), getClass().getName() + "Factory", null);
		// addRefAddr leaves out string settings that are null, so the factory reads them back as
		// null; the two int settings are always written, as "0" when never set.
		addRefAddr(ref, "serverName", serverName);
		ref.add(new StringRefAddr("portNumber", String.valueOf(portNumber)));
		addRefAddr(ref, "databaseName", databaseName);
		addRefAddr(ref, "user", user);
		addRefAddr(ref, "password", password);
		addRefAddr(ref, "description", description);
		addRefAddr(ref, "dataSourceName", dataSourceName);
		ref.add(new StringRefAddr("loginTimeout", String.valueOf(loginTimeout)));
		implAddProperties(ref);
		return ref;
	}

	private static void addRefAddr(Reference ref, String name, String value)
	{
		if (value != null)
			ref.add(new StringRefAddr(name, value));
	}

	public Connection getConnection() throws SQLException
	{
		return getConnection(user, password);
	}

	public Connection getConnection(String user, String password) throws SQLException
	{
		return connect(user, password, false);
	}

	/** The driver class: package jdbcx.x becomes jdbc.x, suffix DataSource becomes Driver. */
	String getDriverClassName()
	{
		// Traced for com.ellefen.jdbcx.db2.DB2DataSource: pkg is com.ellefen.jdbcx.db2, and
		// replacing the first ".jdbcx." with ".jdbc." gives com.ellefen.jdbc.db2. cls is
		// DB2DataSource, with DataSource starting at index 3, so the result is
		// com.ellefen.jdbc.db2.DB2Driver. A class name without DataSource keeps its whole name, so
		// Foo gives FooDriver.
		String name = getClass().getName();
		int dot = name.lastIndexOf('.');
		String pkg = name.substring(0, dot).replaceFirst("\\.jdbcx\\.", ".jdbc.");
		String cls = name.substring(dot + 1);
		int ds = cls.lastIndexOf("DataSource");
		return pkg + "." + (ds >= 0 ? cls.substring(0, ds) : cls) + "Driver";
	}

	/**
	 * Opens a connection through the driver with the common properties and the driver's
	 * name=value pairs; isXAConnection marks one an XA resource drives.
	 */
	protected BaseConnection connect(String user, String password, boolean isXAConnection) throws SQLException
	{
		BaseDriver driver;
		try
		{
			// A new driver instance is made on each call. A missing class, a failed instantiation
			// or a class that is not a BaseDriver all end in the catch and become an SQLException
			// with SQLState 08001.
			driver = (BaseDriver) Class.forName(getDriverClassName()).newInstance();
		}
		catch (Exception e)
		{
			throw new SQLException("Cannot load the driver " + getDriverClassName() + ": " + e, "08001");
		}
		BaseConnectionProperties props = new BaseConnectionProperties();
		// The user and password put here are the method's arguments, not the fields.
		props.put("serverName", serverName);
		props.put("portNumber", String.valueOf(portNumber));
		props.put("databaseName", databaseName);
		props.put("user", user);
		props.put("password", password);
		// The subclass's pairs are put after the common properties, so a pair that names a common
		// property is put after it.
		String pairs = implGetPropertyNameValuePairs();
		String[] parts = pairs == null ? new String[0] : pairs.split(";");
		for (int i = 0; i < parts.length; i++)
		{
			// Each part is split at its first '=', and only the name is trimmed: "a=1;b=x=y; c=2"
			// gives a as "1", b as "x=y" and c as "2". Parts without '=', parts starting with '='
			// (eq is 0) and empty parts from ";;" are skipped.
			int eq = parts[i].indexOf('=');
			if (eq > 0)
				props.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1));
		}
		return driver.connect(props, isXAConnection);
	}
}
