/*
 * Holds its own copies of an Xid's format id, global transaction id and branch qualifier. The
 * arrays are cloned on the way in and again on each getter, so changes to the source arrays or to
 * returned arrays never alter the stored values. Equality is by value against any Xid.
 */
package com.ellefen.jdbcx.db2;

import javax.transaction.xa.Xid;

/**
 * A copy of a transaction manager's Xid, as the SYNCCTL requests send it: format id, global
 * transaction id and branch qualifier.
 */
public class DB2Xid implements Xid
{
    private static String footprint = "$Revision:   3.0.0.0  $"; //nonrlsstrip

    int formatId;
    byte[] globalTransactionId;
    byte[] branchQualifier;

    public DB2Xid(Xid xid)
    {
        this(xid.getFormatId(), xid.getGlobalTransactionId(), xid.getBranchQualifier());
    }

    public DB2Xid(int formatId, byte[] globalTransactionId, byte[] branchQualifier)
    {
        this.formatId = formatId;
        // A null array becomes an empty one, so the getters, equals and hashCode never see null.
        this.globalTransactionId = globalTransactionId == null ? new byte[0] : (byte[]) globalTransactionId.clone();
        this.branchQualifier = branchQualifier == null ? new byte[0] : (byte[]) branchQualifier.clone();
    }

    public int getFormatId() { return formatId; }

    public byte[] getGlobalTransactionId() { return (byte[]) globalTransactionId.clone(); }

    public byte[] getBranchQualifier() { return (byte[]) branchQualifier.clone(); }

    public boolean equals(Object o)
    {
        if (!(o instanceof Xid))
            return false;
        Xid x = (Xid) o;
        return formatId == x.getFormatId()
            && java.util.Arrays.equals(globalTransactionId, x.getGlobalTransactionId())
            && java.util.Arrays.equals(branchQualifier, x.getBranchQualifier());
    }

    public int hashCode()
    {
        // Equal DB2Xids have equal format ids and equal array contents, and so equal hash codes.
        return formatId ^ java.util.Arrays.hashCode(globalTransactionId) ^ java.util.Arrays.hashCode(branchQualifier);
    }
}
