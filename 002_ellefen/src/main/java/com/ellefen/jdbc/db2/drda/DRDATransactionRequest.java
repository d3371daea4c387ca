package com.ellefen.jdbc.db2.drda;

import com.ellefen.jdbc.base.BaseWarnings;
import com.ellefen.jdbc.db2.DB2ImplConnection;
import com.ellefen.util.UtilException;

import java.sql.SQLException;

/**
 * Ends the unit of work: RDBCMM (commit) or RDBRLLBCK (rollback), or for an XA connection a
 * SYNCCTL that commits or rolls back the local transaction. The reply is an ENDUOWRM and an
 * SQLCARD.
 */
public class DRDATransactionRequest extends DRDARequest
{
    private static String footprint = "$Revision:   3.0.0.0  $"; //nonrlsstrip

    public static final int COMMIT = 1;
    public static final int ROLLBACK = 2;

    public DRDATransactionRequest(DB2ImplConnection implConn, DRDACommunication comm,
                                  DRDAByteOrderedDataReader reader, DRDAByteOrderedDataWriter writer)
    {
        super(implConn, comm, reader, writer);
    }

    /** Writes and sends a commit (1) or a rollback (2). */
    public void submitRequest(int type) throws SQLException
    {
        clearExceptions();
        int pos = writer.writePacketHeader((short) 1, (short) 0, 1);
        int cp = writer.writeCodePoint((short) (type == ROLLBACK ? 0x200F : 0x200E)); // RDBRLLBCK : RDBCMM
        writer.writeCodePointLength(cp);
        writer.writePacketLength(pos);
        submitRequest();
    }

    /** SYNCCTL committing the local transaction of an XA connection. */
    public void commitXA() throws SQLException
    {
        writeSYNCCTL(0x03);
    }

    /** SYNCCTL rolling back the local transaction of an XA connection. */
    public void rollBackXA() throws SQLException
    {
        writeSYNCCTL(0x04);
    }

    private void writeSYNCCTL(int syncType)
    {
        clearExceptions();
        int pos = writer.writePacketHeader((short) 1, (short) 0, 1);
        int cp = writer.writeCodePoint((short) 0x1055); // SYNCCTL
        writer.writeInt16(5);
        writer.writeInt16(0x1187); // SYNCTYPE
        writer.writeInt8(syncType);
        writer.writeInt16(8);
        writer.writeInt16(0x1801); // FORMAT ID
        writer.writeInt32(-1);
        writer.writeInt16(8);
        writer.writeInt16(0x1903); // XA flags
        writer.writeInt32(0x10000000);
        writer.writeCodePointLength(cp);
        writer.writePacketLength(pos);
    }

    public boolean processCodePoint(int length, int codePoint, BaseWarnings warnings) throws SQLException
    {
        try {
            switch (codePoint) {
            case 0x220C: // ENDUOWRM: SVRCOD and UOWDSP follow
            case 0x1259: // SYNCCRD
                return true;
            case 0x2115: // UOWDSP
                reader.readInt8();
                return true;
            default:
                return super.processCodePoint(length, codePoint, warnings);
            }
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
    }
}
