package com.ellefen.jdbcx.base;

import com.ellefen.jdbc.base.BaseConnection;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * DataSource that also gives XA connections. A driver's subclass writes its own properties to
 * the Reference (implAddProperties) and to the connect properties
 * (implGetPropertyNameValuePairs), and makes the XA resource of a connection opened for XA
 * (createImplXAResource).
 */
public abstract class BaseXADataSource extends BaseDataSource implements XADataSource
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	protected abstract BaseImplXAResource createImplXAResource(BaseConnection baseConnection) throws SQLException;

	public XAConnection getXAConnection() throws SQLException
	{
		return getXAConnection(getUser(), getPassword());
	}

	public XAConnection getXAConnection(String user, String password) throws SQLException
	{
		BaseConnection con = connect(user, password, true);
		try
		{
			BaseImplXAResource resource = createImplXAResource(con);
			resource.open();
			return new BaseXAConnection(con, resource);
		}
		catch (SQLException e)
		{
			con.close();
			throw e;
		}
	}
}
