package com.ellefen.jdbcx.base;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

/**
 * DataSource of a driver on the driver base. The driver and its URL follow from the name of the
 * DataSource class: com.ellefen.jdbcx.db2.DB2DataSource connects through
 * com.ellefen.jdbc.db2.DB2Driver with "jdbc:datadirect:db2://server:port;name=value...". The
 * Reference names the class with "Factory" appended as its JNDI factory.
 */
public abstract class BaseDataSource implements DataSource, Referenceable, Serializable
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private static final String subProtocolPrefix = "datadirect";

	String user;
	String password;
	String serverName;
	int portNumber;
	String databaseName;
	String description;
	String dataSourceName;
	int loginTimeout;
	transient PrintWriter logWriter;

	public static String getSubProtocolPrefix()
	{
		return subProtocolPrefix;
	}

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

	/** Driver-specific properties written to the Reference; none here. */
	protected void implAddProperties(Reference ref)
	{
	}

	/** Driver-specific name=value pairs, ';'-separated, appended to the URL; none here. */
	protected String implGetPropertyNameValuePairs() throws SQLException
	{
		return null;
	}

	public Reference getReference() throws NamingException
	{
		Reference ref = new Reference(getClass().getName(), getClass().getName() + "Factory", null);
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
		return connect(user, password, new Properties());
	}

	/** The URL this DataSource connects with: server, port, database and the driver's pairs. */
	public String getURL() throws SQLException
	{
		String name = getClass().getName();
		String pkg = name.substring(0, name.lastIndexOf('.'));
		StringBuffer url = new StringBuffer("jdbc:" + subProtocolPrefix + ":");
		url.append(pkg.substring(pkg.lastIndexOf('.') + 1)).append("://");
		url.append(serverName).append(':').append(portNumber);
		if (databaseName != null)
			url.append(";databaseName=").append(databaseName);
		String pairs = implGetPropertyNameValuePairs();
		if (pairs != null && pairs.length() > 0)
			url.append(';').append(pairs);
		return url.toString();
	}

	/** The driver class: package jdbcx.x becomes jdbc.x, suffix DataSource becomes Driver. */
	String getDriverClassName()
	{
		String name = getClass().getName();
		int dot = name.lastIndexOf('.');
		String pkg = name.substring(0, dot).replaceFirst("\\.jdbcx\\.", ".jdbc.");
		String cls = name.substring(dot + 1);
		int ds = cls.lastIndexOf("DataSource");
		return pkg + "." + (ds >= 0 ? cls.substring(0, ds) : cls) + "Driver";
	}

	protected Connection connect(String user, String password, Properties props) throws SQLException
	{
		Driver driver;
		try
		{
			driver = (Driver) Class.forName(getDriverClassName()).newInstance();
		}
		catch (Exception e)
		{
			throw new SQLException("Cannot load the driver " + getDriverClassName() + ": " + e);
		}
		if (user != null)
			props.put("user", user);
		if (password != null)
			props.put("password", password);
		if (loginTimeout > 0)
			props.put("loginTimeout", String.valueOf(loginTimeout));
		return driver.connect(getURL(), props);
	}
}
