/*
 * Passes each XAResource call unchanged to the BaseImplXAResource given to the constructor,
 * returning its results and letting its XAExceptions through. Only isSameRM adds logic of its own.
 */
package com.ellefen.jdbcx.base;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The XAResource a transaction manager gets from BaseXAConnection; each call goes to the
 * driver's BaseImplXAResource.
 */
public class BaseXAResource implements XAResource
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	BaseImplXAResource impl;

	public BaseXAResource(BaseImplXAResource impl)
	{
		this.impl = impl;
	}

	public void start(Xid xid, int flags) throws XAException { impl.start(xid, flags); }

	public void end(Xid xid, int flags) throws XAException { impl.end(xid, flags); }

	public int prepare(Xid xid) throws XAException { return impl.prepare(xid); }

	public void commit(Xid xid, boolean onePhase) throws XAException { impl.commit(xid, onePhase); }

	public void rollback(Xid xid) throws XAException { impl.rollback(xid); }

	public Xid[] recover(int flag) throws XAException { return impl.recover(flag); }

	public void forget(Xid xid) throws XAException { impl.forget(xid); }

	public int getTransactionTimeout() throws XAException { return impl.getTransactionTimeout(); }

	public boolean setTransactionTimeout(int seconds) throws XAException
	{
		return impl.setTransactionTimeout(seconds);
	}

	public boolean isSameRM(XAResource other) throws XAException
	{
		// True only when other is also a BaseXAResource and both implementations report equal
		// identification strings. Any other XAResource, and null, gives false without calling the
		// other side.
		return other instanceof BaseXAResource
			&& impl.getRmIdentification().equals(((BaseXAResource) other).impl.getRmIdentification());
	}
}
