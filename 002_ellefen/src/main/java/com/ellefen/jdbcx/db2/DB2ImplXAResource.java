/*
 * Runs XA branch operations for a DB2 connection over DRDA. start, end, prepare, commit, rollback
 * and recover all follow the same sequence on one shared DRDASyncRequest: build the request, call
 * submitRequest, then call processReply into the connection's warnings. Every operation except
 * recover then checks request.xaStatus. The connection's outsideGlobalTransaction flag is cleared
 * in start and set again after a commit or rollback whose status is OK. Branches suspended with
 * TMSUSPEND are kept in suspendedXids, so end on such a branch sends nothing to the server.
 */
package com.ellefen.jdbcx.db2;

import com.ellefen.jdbc.base.BaseConnection;
import com.ellefen.jdbc.base.BaseWarnings;
import com.ellefen.jdbc.db2.DB2Connection;
import com.ellefen.jdbc.db2.DB2ImplConnection;
import com.ellefen.jdbc.db2.drda.DRDAByteOrderedDataReader;
import com.ellefen.jdbc.db2.drda.DRDAByteOrderedDataWriter;
import com.ellefen.jdbc.db2.drda.DRDASyncRequest;
import com.ellefen.jdbcx.base.BaseImplXAResource;

import java.sql.SQLException;
import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class DB2ImplXAResource extends BaseImplXAResource
{
	private static String footprint = "$Revision:   3.6.1.0  $";
	
	BaseConnection connection;
	DB2ImplConnection implConn;
	DRDASyncRequest request;
	int timeout;
	private BaseWarnings warnings;
	private Vector suspendedXids;
	public DRDAByteOrderedDataWriter writer;
	public DRDAByteOrderedDataReader reader;
			
	/**
	 * Reuses the connection's writer and warnings but creates its own big-endian reader for the
	 * request built here; every operation then reuses that one request object.
	 */
	public DB2ImplXAResource(BaseConnection c)
	{
		connection = c;
		implConn =((DB2Connection) connection).implCon;
		suspendedXids = new Vector();
		reader = implConn.comm.createReader();
		reader.setToBigEndian();
		writer = implConn.dataWriter;
		warnings = implConn.warnings;
		request = new DRDASyncRequest(implConn, implConn.comm,reader,writer);
	}
	
	protected void open() throws SQLException
	{
								
	}
	
	protected void start(Xid xid, int parm1) throws XAException
	{
		try
		{
			// On resume the Xid is removed from the suspended list before the start request is
			// sent, so a later end treats the branch as active again.
			if(parm1 == XAResource.TMRESUME)
			{						
				for(int i = 0 ; i < suspendedXids.size(); i++)
				{
					if(suspendedXids.elementAt(i) == xid)
					{
						suspendedXids.remove(i);
					}
				}	
			}
			
			implConn.outsideGlobalTransaction = false;
			request.start(new DB2Xid(xid), parm1);
			request.submitRequest();
			request.processReply(warnings);
			checkXAStatus();

		}
		catch(SQLException e)
		{
			// Any SQLException from sending or reading is replaced by an XAException that carries
			// only this message. A non-OK status raised by checkXAStatus passes through with its
			// own code.
			throw new XAException("XAStart failed");
		}
	}
	
	protected void rollback(Xid xid) throws XAException
	{
		try
		{
			request.rollBack(new DB2Xid(xid));
			request.submitRequest();
			request.processReply(warnings);
			checkXAStatus();
			implConn.outsideGlobalTransaction = true;
		}
		catch(SQLException e)
		{
			throw new XAException("Rollback Failed.");
		}
	}

	protected void commit(Xid xid, boolean parm1) throws XAException
	{
		try
		{
			request.commit(new DB2Xid(xid),parm1);
			request.submitRequest();
			request.processReply(warnings);	
			checkXAStatus();
			implConn.outsideGlobalTransaction = true;
		}
		catch(SQLException e)
		{
			throw new XAException("Commit Failed");
		}
	}

	protected Xid[] recover(int parm1) throws XAException
	{
		try
		{
			request.recover();
			request.submitRequest();
			request.processReply(warnings);
		}
		catch(SQLException e)
		{
			throw new XAException("XARecover failed.");
		}
		return request.recoveredXids;
	}


	protected int prepare(Xid xid) throws XAException
	{
		try
		{
			request.prepareToCommit(new DB2Xid(xid));	
			request.submitRequest();
			request.processReply(warnings);
			// OK and read-only statuses are returned directly; any other status is thrown.
			if(request.xaStatus != XAResource.XA_OK && request.xaStatus != XAResource.XA_RDONLY)
			{
				throw new XAException(request.xaStatus);
			}
			return request.xaStatus;
		}
		catch(SQLException e)
		{			
			 throw new XAException(e.getMessage());
		}
	}

	protected void end(Xid xid, int parm1) throws XAException
	{		
		try
		{							
			// For a branch already suspended, no request is sent: TMSUCCESS or TMFAIL only removes
			// it from the list, and other flags do nothing. Otherwise a TMSUSPEND is recorded
			// before the end request goes out.
			if(isXidSuspended(xid) == false)
			{				
				if(parm1 == XAResource.TMSUSPEND)
				{
					suspendedXids.add(xid);
				}
				request.end(new DB2Xid(xid), parm1);
				request.submitRequest();		
				request.processReply(warnings);		
				checkXAStatus();	
			}
			else
			{				
				if(parm1 == XAResource.TMSUCCESS || parm1 == XAResource.TMFAIL)
				{
					for(int i = 0 ; i < suspendedXids.size(); i++)
					{
						if(suspendedXids.elementAt(i) == xid)
						{
							suspendedXids.remove(i);
						}
					}
				}	
			}
		}
		catch(SQLException e)
		{
			throw new XAException("XAEnd Failed");
		}
	}
		
	
	protected void forget(Xid xid) throws XAException
	{
		XAException xaException = new XAException(XAException.XAER_PROTO);
	}
	
	protected int getTransactionTimeout() throws XAException
	{
		return timeout;
	}	
		
	/**
	 * Rejects negative values with XAER_INVAL, stores the rest, and returns false. Only
	 * getTransactionTimeout reads the stored value.
	 */
	protected boolean setTransactionTimeout(int parm1) throws XAException
	{
		if(parm1 < 0)
		{
			throw new XAException(XAException.XAER_INVAL);
		}
		this.timeout = parm1;
		return false;
	}
		
	protected String getRmIdentification() throws XAException
	{		
		StringBuffer buf = new StringBuffer();

		// The result has the form host_port_databaseName; for example, host "db1", port 50000 and
		// database "SAMPLE" give "db1_50000_SAMPLE".
		buf.append(implConn.host);
		buf.append("_");
		buf.append(implConn.port);
		buf.append("_");
		buf.append(implConn.databaseName);
		
		return buf.toString();
	}
	
	/**
	 * Compares with ==, so a different Xid object with equal contents counts as not suspended.
	 */
	private final boolean isXidSuspended(Xid xid)
	{
		boolean isSuspended = false;
		for(int i = 0 ; i < suspendedXids.size(); i++)
		{
			if(suspendedXids.elementAt(i) == xid)
			{
				isSuspended = true; 
			}
		}		
		return isSuspended;
	}
	
	/**
	 * Only XA_OK passes. Any other status, including XA_RDONLY, is thrown with that code, which is
	 * why prepare tests its status itself instead of calling this.
	 */
	private final void checkXAStatus() throws XAException
	{
		switch(request.xaStatus)
		{
			case XAResource.XA_OK:
				//Return..All is well
				return;
			default:
				throw new XAException(request.xaStatus);
		}
	}
}
