/*
 * Holds one call's class name, method name and an ordered list of typed parameters, along with a
 * response id, an expected parameter count, a client, a version and a stack of decode states. Each
 * public addParameter overload pairs its value with a wire type in a DfwlpObject and appends it to
 * mParameters, so parameters keep the order of the calls. Primitive overloads box their value and
 * then call the boxed overload. The index getters read that same list and throw
 * IndexOutOfBoundsException for a bad index.
 */
package com.qualabex.wlp.impl;

import com.qualabex.wlp.Octet;
import com.qualabex.wlp.Packet;
import com.qualabex.wlp.RowSet;
import com.qualabex.wlp.Version;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

public abstract class AbstractPacket implements Packet 
{
	protected String								mClassName = null;	// Name of the class part of the call
	protected DfwlpClient							mClient = null;		// Client this instance is associated with
	protected int									mExpected = 0;		// Expected number of parameters
	protected String								mMethodName = null;	// Name of the method part of the call
	protected List<DfwlpObject>						mParameters = new ArrayList<DfwlpObject>();	// Parameter storage
	/**
	 * Stays -1 until setResponseId assigns the wire id.
	 */
	protected long									mResponseId = -1;	// Wire ID for this request
	/**
	 * Null until the first pushDecodeState, so a pop must follow at least one push.
	 */
	protected Stack<Integer>						mStack = null;		// Processing state
	protected Version								mVersion = null;	// Version of the requester

	/**
	 * Each typed overload funnels into this method, which keeps parameter order equal to call
	 * order.
	 */
	protected final void addParameter(
			Object			obj, 
			DfwlpType	type)
	{
		mParameters.add(new DfwlpObject(obj, type));
	}
	
	@Override
	public void addOctetParameter(
			int				octet)
	{
		// For example, addOctetParameter(5) builds an Octet and goes through the OCTET overload,
		// which stores it tagged DfwlpType.OCTET.
		addParameter(new Octet(octet));
	}

	@Override
	public void addParameter(
			BigDecimal		real) 
	{
		addParameter(real, DfwlpType.REAL);
	}
	
	@Override
	public void addParameter(
			Boolean			bool)
	{
		addParameter(bool, DfwlpType.BOOLEAN);
	}
	
	@Override
	public void addParameter(
			boolean			bool)
	{
		// Boxing and then delegating means the BOOLEAN tag is set only in the Boolean overload.
		addParameter(new Boolean(bool));
	}
	
	@Override
	public void addParameter(
			byte[]			blob) 
	{
		addParameter(blob, DfwlpType.BLOB);
	}
	
	@Override
	public void addParameter(
			Date			date)
	{
		addParameter(date, DfwlpType.DATE);
	}
	
	/**
	 * Appends a prebuilt object unchanged, keeping whatever type it already carries.
	 */
	protected final void addParameter(
			DfwlpObject		obj)
	{
		mParameters.add(obj);
	}
	
	@Override
	public void addParameter(
			Double			dbl)
	{
		addParameter(dbl, DfwlpType.DOUBLE);
	}
	
	@Override
	public void addParameter(
			double			dbl)
	{
		// Unlike the other primitive overloads, this boxes and tags DOUBLE directly instead of
		// calling the Double overload.
		addParameter(new Double(dbl), DfwlpType.DOUBLE);
	}
	
	@Override
	public void addParameter(
			Integer			int32)
	{
		addParameter(int32, DfwlpType.INT32);
	}
	
	@Override
	public void addParameter(
			int				int32)
	{
		addParameter(new Integer(int32));
	}
	
	@Override
	public void addParameter(
			Long			int64)
	{
		addParameter(int64, DfwlpType.INT64);
	}
	
	@Override
	public void addParameter(
			long			int64)
	{
		addParameter(new Long(int64));
	}
	
	@Override
	public void addParameter(
			Octet			octet)
	{
		addParameter(octet, DfwlpType.OCTET);
	}
	
	@Override
	public void addParameter(
			RowSet			rowSet) 
	{
		addParameter(rowSet, DfwlpType.ROWSET);
	}
	
	@Override
	public void addParameter(
			Short			int16)
	{
		addParameter(int16, DfwlpType.INT16);
	}
	
	@Override
	public void addParameter(
			short			int16)
	{
		addParameter(new Short(int16));
	}
	
	@Override
	public void addParameter(
			String			str)
	{
		// A null String is still appended with the STRING tag, so it takes up a parameter slot.
		addParameter(str, DfwlpType.STRING);
	}
		
	@Override
	public String getClassName() 
	{
		return mClassName;
	}

	public DfwlpClient getClient() 
	{
		return mClient;
	}

	/**
	 * Convenience method to allow accessing a DfwlpObject with the added data type info. 
	 * We still have to support the Object access model even though the app doesn't know
	 * the internals.
	 * 
	 * @param	 	n			Index of the parameter to fetch
	 * @return	 				Information on the parameter
	 * @throws IndexOutOfBoundsException	Bad parameter index
	 */
	public DfwlpObject getDfwlpObject(
			int				n) throws IndexOutOfBoundsException 
	{
		return mParameters.get(n);
	}

	@Override
	public String getMethodName() 
	{
		return mMethodName;
	}

	@Override
	public Object getParameter(
			int				n) throws IndexOutOfBoundsException 
	{
		// Returns only the stored value; getParameterType and getParameterWLPType give its class
		// and wire type for the same index.
		return mParameters.get(n).getValue();
	}

	@Override
	public int getParameterCount() 
	{
		// Counts the parameters actually added, while getParameterExpected returns the separately
		// set mExpected, and this class never compares the two.
		return mParameters.size();
	}

	public int getParameterExpected() 
	{
		return mExpected;
	}

	@Override
	public Class<?> getParameterType(
			int				n) throws IndexOutOfBoundsException 
	{
		return mParameters.get(n).getTypeAsClass();
	}
	
	public DfwlpType getParameterWLPType(
			int				n) throws IndexOutOfBoundsException
	{
		return mParameters.get(n).getType();
	}
	
	public long getResponseId() 
	{
		return mResponseId;
	}

	public Version getVersion() 
	{
		return mVersion;
	}
	
	public int popDecodeState() 
	{
		return mStack.pop().intValue();
	}
	
	public void pushDecodeState(
			int				state) 
	{
		if (null == mStack) 
			mStack = new Stack<Integer>();
		mStack.push(state);
	}

	public void setClassName(
			String			name) 
	{
		mClassName = name;
	}

	public void setClient(
			DfwlpClient		client)
	{
		mClient = client;
	}
	
	public void setMethodName(
			String			name) 
	{
		mMethodName = name;
	}
	
	public void setParameterExpected(
			int				i)
	{
		mExpected = i;
	}
	
	public void setResponseId(
			long			id) 
	{
		mResponseId = id;
	}
}
