package com.ellefen.jdbc.db2.drda;

import com.ellefen.jdbc.base.BaseWarnings;
import com.ellefen.jdbc.db2.DB2ImplConnection;

import java.sql.SQLException;

/**
 * Interrupts the request running on a connection, from a second session to the same server:
 * INTRRDBRQS naming the database and carrying the connection's cancel token.
 */
public class DRDACancelRequest extends DRDARequest
{
    private static String footprint = "$Revision:   3.0.0.0  $"; //nonrlsstrip

    public DRDACancelRequest(DB2ImplConnection implConn, DRDACommunication comm,
                             DRDAByteOrderedDataReader reader, DRDAByteOrderedDataWriter writer)
    {
        super(implConn, comm, reader, writer);
    }

    /** Writes and sends the interrupt, then reads its reply. */
    public void cancel(BaseWarnings warnings) throws SQLException
    {
        try {
            int pos = writer.writePacketHeader((short) 1, (short) 0, 1);
            int cp = writer.writeCodePoint((short) 0x2003); // INTRRDBRQS
            writer.writeInt16(0x0016);
            writer.writeInt16(0x2110); // RDBNAM
            writer.writeFixedLengthEncodedString(implConn.databaseName, comm.defaultCCSIDTransliterator, 18, (byte) 64);
            if (implConn.cancelToken != null) {
                writer.writeInt16(implConn.cancelToken.length + 4);
                writer.writeInt16(0x2103); // RDBINTTKN
                writer.writeBytes(implConn.cancelToken);
            }
            writer.writeCodePointLength(cp);
            writer.writePacketLength(pos);
        } catch (com.ellefen.util.UtilException e) {
            throw comm.exceptions.getException(e);
        }
        submitRequest();
        processReply(warnings);
    }
}
