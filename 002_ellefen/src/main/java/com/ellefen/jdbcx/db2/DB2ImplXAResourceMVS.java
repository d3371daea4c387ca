/*
 * Runs XA operations against a DB2 server through DRDASyncRequestMVS and keeps per-branch state in
 * this object: a sync log built by start, an isPrepared flag set by prepare, and a sequence number
 * bumped by each commit and rollback. open turns off autocommit, exchanges log information with
 * the server, and makes sure the DDUOWMAP table exists. start builds a 25-byte unit-of-work id and
 * asks the server for a new unit of work. Commit without the one-phase flag is accepted only after
 * a successful prepare.
 */
package com.ellefen.jdbcx.db2;

import com.ellefen.jdbc.base.BaseConnection;
import com.ellefen.jdbc.base.BaseImplConnection;
import com.ellefen.jdbc.db2.DB2Connection;
import com.ellefen.jdbc.db2.DB2ImplConnection;
import com.ellefen.jdbc.db2.drda.DRDAByteOrderedDataReader;
import com.ellefen.jdbc.db2.drda.DRDAByteOrderedDataWriter;
import com.ellefen.jdbc.db2.drda.DRDASyncLog;
import com.ellefen.jdbc.db2.drda.DRDASyncRequestMVS;
import com.ellefen.jdbcx.base.BaseImplXAResource;

import java.sql.SQLException;
import java.sql.Statement;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

public class DB2ImplXAResourceMVS extends BaseImplXAResource
{
	private static String footprint = "$Revision:   3.0.1.0  $";
	
	BaseConnection connection;
	DB2ImplConnection implConn;
	DRDASyncRequestMVS request;
	int sequenceNumber;
	int timeout;
	/**
	 * Overwritten by each getNewUowid call with six bytes taken from the clock's hex text.
	 */
	byte[] uniqueInstance = null;	
	public DRDASyncLog clientSyncLog;
	private boolean isPrepared;
	public DRDAByteOrderedDataWriter writer;
	public DRDAByteOrderedDataReader reader;
		
	public DB2ImplXAResourceMVS(BaseConnection c)
	{
		connection = c;
		implConn =((DB2Connection) connection).implCon;
		sequenceNumber = 0;
		uniqueInstance = new byte[6];
		isPrepared = false;
		reader = implConn.comm.createReader();
		reader.setToBigEndian();
		writer = implConn.dataWriter;
		request = new DRDASyncRequestMVS(implConn, implConn.comm,reader,writer);
	}
	
	protected void open() throws SQLException
	{
		try
		{
			connection.setAutoCommit(false);					
			request.writeLogInfoRequest();
			request.submitRequest();
			request.processReply(((BaseImplConnection)implConn).warnings);	
			checkSystemXATable();
		}
		catch(XAException e)
		{
			// Only an XAException is converted here; SQLExceptions from setAutoCommit,
			// processReply or the table check pass out unchanged.
			throw new SQLException("XAOpen failed against target Database.");
		}
	}
		
	/**
	 * Probes the table with a query. SQLState 42704 leads to creating the table with two
	 * VARCHAR(100) FOR BIT DATA columns, any other failure is rethrown, and the statement is
	 * closed in every case.
	 */
	protected void checkSystemXATable() throws SQLException
	{
		Statement stmt = connection.createStatement();					
		try
		{
			stmt.executeQuery("select * from DDUOWMAP where XID = 0");
		}
		catch(SQLException e)
		{		
			if(e.getSQLState().equalsIgnoreCase("42704"))
			{		
				stmt.executeUpdate("CREATE TABLE DDUOWMAP" + "(XID VARCHAR(100) FOR BIT DATA, UOW VARCHAR(100) FOR BIT DATA)");
			}
			else throw e;
		}
		finally
		{
			stmt.close();
		}
	}	
	
	
	protected void start(Xid xid, int parm1) throws XAException
	{
		try
		{
			byte[] uowid = getNewUowid();			
			DB2Xid x = new DB2Xid(xid);
			
			try
			{
				// A failure while building the sync log becomes XAER_INVAL before any request is
				// sent.
				clientSyncLog = new DRDASyncLog(implConn, x);			
			}
			catch(Exception e)
			{
				throw new XAException(XAException.XAER_INVAL);
			}
		
			request.requestNewUOW(uowid, x);
			request.submitTimedRequest(3000);
			request.processReply(((BaseImplConnection)implConn).warnings);
		}
		catch(SQLException e)
		{
			throw new XAException("XAStart failed");
		}
	}
	
	protected void rollback(Xid xid) throws XAException
	{		
		sequenceNumber++;
		DB2Xid x = new DB2Xid(xid);			
		request.rollBackUOW();
		isPrepared = false;
	}
	
	

	protected void commit(Xid xid, boolean parm1) throws XAException
	{
		// The counter is bumped before the flag check, so the next uowid carries a new sequence
		// value even when this commit is refused.
		sequenceNumber++;		
		DB2Xid x = new DB2Xid(xid);			
		// Commit with parm1 true is allowed without a prepare. With parm1 false it needs
		// isPrepared, otherwise it throws XAER_INVAL. After commitUOW returns, isPrepared is
		// cleared.
		if(isPrepared == false && parm1 == false)
		{
			throw new XAException(XAException.XAER_INVAL);
		}
		if(parm1)
			request.commitUOW(true);
		else request.commitUOW(false);
		isPrepared = false;	
	}

	protected Xid[] recover(int parm1) throws XAException
	{	
		return null;
	}


	protected int prepare(Xid xid) throws XAException
	{
		try
		{					
			// The flag is cleared first, so a prepare that throws leaves the branch unprepared. On
			// success it returns 0, the value of XAResource.XA_OK.
			isPrepared = false;			
			request.prepareToCommit(clientSyncLog);
			request.submitRequest();
			request.processReply(((BaseImplConnection)implConn).warnings);
			isPrepared = true;
			return 0;
		}
		catch(SQLException e)
		{			
			 throw new XAException(e.getMessage());
		}
	}

	protected void end(Xid xid, int parm1) throws XAException
	{
		
	}	
	
	protected void forget(Xid xid) throws XAException
	{
		
	}
	
	protected int getTransactionTimeout() throws XAException
	{
		return timeout;
	}	
		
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

		buf.append(implConn.host);
		buf.append("_");
		buf.append(implConn.port);
		buf.append("_");
		buf.append(implConn.databaseName);
		
		return buf.toString();
	}
	/**
	 * Layout: bytes 0-16 are the first 17 bytes of the server net name, 17-22 are characters 4 to
	 * 9 of the current time in milliseconds as hex text, and 23-24 are the sequence number, high
	 * byte first. Example: sequenceNumber 258 gives bytes 0x01, 0x02, and 65537 keeps only its low
	 * 16 bits, giving 0x00, 0x01. The net name needs at least 17 bytes and the hex text at least
	 * 10 characters, or arraycopy throws.
	 */
	protected byte[] getNewUowid() throws XAException
	{
		
		byte[] uowid = new byte[25];
		byte[] netid = request.serverSyncLog.getNetName(implConn);
		byte[] lui = Long.toHexString(System.currentTimeMillis()).getBytes();
		byte[] sequence = new byte[2];

		sequence[0] = (byte)( (sequenceNumber >>> 8) & 0xff);
		sequence[1] = (byte)((sequenceNumber >>> 0) & 0xff);

		System.arraycopy(lui, 4, uniqueInstance, 0, 6);
		System.arraycopy(netid, 0, uowid, 0, 17);
		System.arraycopy(uniqueInstance, 0, uowid, 17, 6);
		System.arraycopy(sequence, 0, uowid, 23 , 2);

		return uowid;	
	}
}
