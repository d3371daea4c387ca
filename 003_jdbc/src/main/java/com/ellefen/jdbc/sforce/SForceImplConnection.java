/*
 * Supplies the SForce connection's identity strings and flags. Creates a bulk-load object over the
 * inherited sN and maps type codes through SfTypeFactory. Builds a new SForceDatabaseMetaData
 * bound to this connection.
 */
package com.ellefen.jdbc.sforce;

import com.ellefen.jdbc.extensions.DDBulkLoad;
import com.ellefen.jdbc.sforce.adapter.SfTypeFactory;
import com.ellefen.jdbc.sforce.base.as;
import com.ellefen.jdbc.sforce.base.ed;
import com.ellefen.jdbc.sforce.phoenix.api.b;

import java.sql.SQLException;

public class SForceImplConnection extends b
{

	public static final String PRODUCT_NAME = "SForce";
	public static final String VENDOR_NAME = "Salesforce";

	@Override
	public String getProductName()
	{
		return PRODUCT_NAME;
	}

	@Override
	public String t()
	{
		return VENDOR_NAME;
	}

	@Override
	public boolean u()
	{
		return true;
	}

	@Override
	public DDBulkLoad createBulkLoadObject() throws SQLException
	{
		return new as(sN);
	}

	/**
	 * Looks the code up through SfTypeFactory.pT and returns that type's external native name.
	 */
	@Override
	public String d(int type) 
	{
		return SfTypeFactory.pT.getType(type).getExternalNativeName();
	}

	/**
	 * Each call builds a new metadata object rather than reusing one.
	 */
	@Override
	protected ed v() throws SQLException
	{
		return new SForceDatabaseMetaData(this);
	}

}
