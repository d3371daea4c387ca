package com.ellefen.jdbcx.base;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * JNDI factory of the DataSources on the driver base: builds the DataSource class the Reference
 * names, loads the common properties and lets the subclass load its own (implLoadProperties).
 * Anything that is not a Reference, or names a class that can't be made, gives null, so JNDI
 * tries other factories.
 */
public class BaseDataSourceFactory implements ObjectFactory
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment)
		throws Exception
	{
		if (!(obj instanceof Reference))
			return null;
		Reference ref = (Reference) obj;
		BaseDataSource ds;
		try
		{
			ds = (BaseDataSource) Class.forName(ref.getClassName()).newInstance();
		}
		catch (Exception e)
		{
			return null;
		}
		ds.setServerName(get(ref, "serverName"));
		ds.setDatabaseName(get(ref, "databaseName"));
		ds.setUser(get(ref, "user"));
		ds.setPassword(get(ref, "password"));
		ds.setDescription(get(ref, "description"));
		ds.setDataSourceName(get(ref, "dataSourceName"));
		if (get(ref, "portNumber") != null)
			ds.setPortNumber(Integer.parseInt(get(ref, "portNumber")));
		if (get(ref, "loginTimeout") != null)
			ds.setLoginTimeout(Integer.parseInt(get(ref, "loginTimeout")));
		implLoadProperties(ref, ds);
		return ds;
	}

	private static String get(Reference ref, String name)
	{
		RefAddr addr = ref.get(name);
		return addr == null ? null : (String) addr.getContent();
	}

	/** Loads the driver-specific properties; none here. */
	protected void implLoadProperties(Reference ref, BaseDataSource baseDS)
	{
	}
}
