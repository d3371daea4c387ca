/*
 * Wraps one physical connection and its XA resource, and hands out proxy handles to the physical
 * connection. Closing a handle only marks that handle closed and sends connectionClosed to the
 * registered listeners; the physical connection stays open. Each handle has its own one-element
 * closed flag, and handleClosed points to the latest one, so a new getConnection or a close()
 * marks the previous handle closed. Calls on an open handle go to the physical connection by
 * reflection. close() closes the physical connection and sets it to null, after which
 * getConnection fails with 08003.
 */
package com.ellefen.jdbcx.base;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * A physical connection opened for XA with its XA resource. getConnection hands out a handle:
 * closing the handle tells the listeners (connectionClosed) and leaves the physical connection
 * open; a new handle closes the one before. close() closes the physical connection.
 */
public class BaseXAConnection implements XAConnection
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	Connection physical;
	XAResource resource;
	List listeners = new ArrayList();
	boolean[] handleClosed;

	public BaseXAConnection(Connection physical, BaseImplXAResource impl)
	{
		this.physical = physical;
		this.resource = new BaseXAResource(impl);
	}

	public XAResource getXAResource() throws SQLException
	{
		return resource;
	}

	public synchronized Connection getConnection() throws SQLException
	{
		if (physical == null)
			throw new SQLException("The XA connection is closed", "08003");
		if (handleClosed != null)
			handleClosed[0] = true;
		// A one-element array lets the handler and this class share the handle's flag: the handler
		// reads it, and a later getConnection or close() sets it through handleClosed.
		final boolean[] closed = handleClosed = new boolean[1];
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
			new Class[] {Connection.class}, new InvocationHandler()
			{
				public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
				{
					String name = m.getName();
					if (name.equals("isClosed"))
						return Boolean.valueOf(closed[0]);
					// A second close on the same handle returns without sending another event.
					if (name.equals("close"))
					{
						if (!closed[0])
						{
							closed[0] = true;
							fireClosed();
						}
						return null;
					}
					if (closed[0])
						throw new SQLException("The connection handle is closed", "08003");
					try
					{
						return m.invoke(physical, args);
					}
					catch (InvocationTargetException e)
					{
						// Unwrapped so the caller gets the physical connection's own exception
						// rather than an InvocationTargetException.
						throw e.getCause();
					}
				}
			});
	}

	void fireClosed()
	{
		ConnectionEvent event = new ConnectionEvent(this);
		// Iterates over a copy, so a listener may add or remove listeners while it is being
		// notified.
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++)
			((ConnectionEventListener) l[i]).connectionClosed(event);
	}

	public synchronized void close() throws SQLException
	{
		if (handleClosed != null)
			handleClosed[0] = true;
		if (physical != null)
		{
			physical.close();
			physical = null;
		}
	}

	public void addConnectionEventListener(ConnectionEventListener listener) { listeners.add(listener); }

	public void removeConnectionEventListener(ConnectionEventListener listener) { listeners.remove(listener); }

	public void addStatementEventListener(StatementEventListener listener) { }

	public void removeStatementEventListener(StatementEventListener listener) { }
}
