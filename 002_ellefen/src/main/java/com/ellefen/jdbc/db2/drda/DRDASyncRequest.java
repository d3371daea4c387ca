package com.ellefen.jdbc.db2.drda;

import com.ellefen.jdbc.base.BaseWarnings;
import com.ellefen.jdbc.db2.DB2ImplConnection;
import com.ellefen.jdbcx.db2.DB2Xid;
import com.ellefen.util.UtilException;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The XA calls of a DB2 connection as SYNCCTL requests: the sync type, the XID (format id, the
 * lengths of the global id and branch qualifier, then both) and the XA flags. The server answers
 * with a SYNCCRD holding the XA return value and, for recover, the list of prepared XIDs.
 */
public class DRDASyncRequest extends DRDARequest
{
    private static String footprint = "$Revision:   3.0.0.0  $"; //nonrlsstrip

    // SYNCTYPE values
    public static final int SYNCTYPE_PREPARE = 0x01;
    public static final int SYNCTYPE_COMMITTED = 0x03;
    public static final int SYNCTYPE_ROLLBACK = 0x04;
    public static final int SYNCTYPE_INDOUBT = 0x0C;
    public static final int SYNCTYPE_NEW_UOW = 0x09;
    public static final int SYNCTYPE_END_UOW = 0x0B;

    /** The XA return value of the last reply (XA_OK 0, XA_RDONLY 3, else an XAException code). */
    public int xaStatus;

    /** The XIDs the last recover listed. */
    public DB2Xid[] recoveredXids;

    private ArrayList xids = new ArrayList();

    public DRDASyncRequest(DB2ImplConnection implConn, DRDACommunication comm,
                           DRDAByteOrderedDataReader reader, DRDAByteOrderedDataWriter writer)
    {
        super(implConn, comm, reader, writer);
    }

    public void start(DB2Xid xid, int flags) throws SQLException { writeSYNCCTL(SYNCTYPE_NEW_UOW, xid, flags); }

    public void end(DB2Xid xid, int flags) throws SQLException { writeSYNCCTL(SYNCTYPE_END_UOW, xid, flags); }

    public void prepareToCommit(DB2Xid xid) throws SQLException { writeSYNCCTL(SYNCTYPE_PREPARE, xid, 0); }

    /** onePhase is sent as TMONEPHASE (0x40000000) in the flags. */
    public void commit(DB2Xid xid, boolean onePhase) throws SQLException
    {
        writeSYNCCTL(SYNCTYPE_COMMITTED, xid, onePhase ? 0x40000000 : 0);
    }

    public void rollBack(DB2Xid xid) throws SQLException { writeSYNCCTL(SYNCTYPE_ROLLBACK, xid, 0); }

    /** Asks for the prepared (in-doubt) branches: TMSTARTRSCAN | TMENDRSCAN. */
    public void recover() throws SQLException { writeSYNCCTL(SYNCTYPE_INDOUBT, null, 0x01000000 | 0x00800000); }

    private void writeSYNCCTL(int syncType, DB2Xid xid, int flags) throws SQLException
    {
        clearExceptions();
        xaStatus = 0;
        xids.clear();
        try {
            int pos = writer.writePacketHeader((short) 1, (short) 0, 1);
            int cp = writer.writeCodePoint((short) 0x1055); // SYNCCTL
            writer.writeInt16(5);
            writer.writeInt16(0x1187); // SYNCTYPE
            writer.writeInt8(syncType);
            if (xid != null) {
                byte[] gtrid = xid.getGlobalTransactionId();
                byte[] bqual = xid.getBranchQualifier();
                int x = writer.writeCodePoint((short) 0x1801); // XID
                writer.writeInt32(xid.getFormatId());
                writer.writeInt32(gtrid.length);
                writer.writeInt32(bqual.length);
                writer.writeBytes(gtrid);
                writer.writeBytes(bqual);
                writer.writeCodePointLength(x);
            }
            writer.writeInt16(8);
            writer.writeInt16(0x1903); // XAFLAGS
            writer.writeInt32(flags);
            writer.writeCodePointLength(cp);
            writer.writePacketLength(pos);
        } catch (Exception e) {
            try { writer.empty(); } catch (UtilException unused) {}
            throw comm.exceptions.getException(e);
        }
    }

    public void processReply(BaseWarnings warnings) throws SQLException
    {
        super.processReply(warnings);
        recoveredXids = (DB2Xid[]) xids.toArray(new DB2Xid[xids.size()]);
    }

    public boolean processCodePoint(int length, int codePoint, BaseWarnings warnings) throws SQLException
    {
        try {
            switch (codePoint) {
            case 0x1259: // SYNCCRD: its objects follow
            case 0x1905: // PRPHRCLST: XIDCNT and the XIDs follow
                return true;
            case 0x1904: // XARETVAL
                xaStatus = reader.readInt32();
                return true;
            case 0x1906: // XIDCNT
                reader.readInt16();
                return true;
            case 0x1801: { // XID
                int formatId = reader.readInt32();
                byte[] gtrid = new byte[reader.readInt32()];
                byte[] bqual = new byte[reader.readInt32()];
                reader.readBytes(gtrid, 0, gtrid.length);
                reader.readBytes(bqual, 0, bqual.length);
                xids.add(new DB2Xid(formatId, gtrid, bqual));
                return true;
            }
            default:
                return super.processCodePoint(length, codePoint, warnings);
            }
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
    }
}
