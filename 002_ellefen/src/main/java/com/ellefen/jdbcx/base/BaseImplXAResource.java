package com.ellefen.jdbcx.base;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * The driver-specific part of an XAResource. BaseXAResource hands the XAResource calls to it.
 */
public abstract class BaseImplXAResource
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	protected abstract void open() throws java.sql.SQLException;

	protected abstract void start(Xid xid, int flags) throws XAException;

	protected abstract void end(Xid xid, int flags) throws XAException;

	protected abstract int prepare(Xid xid) throws XAException;

	protected abstract void commit(Xid xid, boolean onePhase) throws XAException;

	protected abstract void rollback(Xid xid) throws XAException;

	protected abstract Xid[] recover(int flag) throws XAException;

	protected abstract void forget(Xid xid) throws XAException;

	protected abstract int getTransactionTimeout() throws XAException;

	protected abstract boolean setTransactionTimeout(int seconds) throws XAException;

	/** Resources with the same identification reach the same resource manager. */
	protected abstract String getRmIdentification() throws XAException;
}
