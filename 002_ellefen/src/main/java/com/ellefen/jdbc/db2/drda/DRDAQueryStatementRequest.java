/*
 * Writes an open-query request for a prepared statement and parses the reply code points specific
 * to queries. openQuery writes the open request into the writer without sending it. When parameter
 * descriptions exist, it chains a second object carrying their descriptor and data.
 * processCodePoint handles cursor, descriptor, query-data and LOB reply code points. It records
 * state such as isCursorOpen, moreData, queryProtocol and lobBuffer, and passes all other code
 * points to DRDAStatementRequest.
 */
package com.ellefen.jdbc.db2.drda;

import com.ellefen.jdbc.base.BaseWarnings;
import com.ellefen.jdbc.db2.DB2ImplConnection;
import com.ellefen.util.UtilException;
import com.ellefen.util.UtilPagedTempBuffer;

import java.sql.SQLException;

/**
 * Query statement request to DRDA server.
 *
 */
public class DRDAQueryStatementRequest extends DRDAStatementRequest
{
    private static String footprint = "$Revision:   3.2.1.0  $"; //nonrlsstrip
    /**
     * Filled by processCodePoint with the payload of a non-chained LOB data code point, and
     * replaced with a new buffer on each one.
     */
    public UtilPagedTempBuffer lobBuffer;
    public short queryProtocol;

    public DRDAQueryStatementRequest(DB2ImplConnection implConnection, DRDACommunication drdaComm, DRDAByteOrderedDataReader reader, DRDAByteOrderedDataWriter writer, DRDAPkgNamCsn pkgnamcsn)
    {
        super(implConnection, drdaComm, reader, writer, pkgnamcsn);
    }


    /**
     * Builds the open request under correlation id 2; scrollableCursor is used only by
     * writeFDODSC. On any failure the writer is emptied so no half-built packet is left, then the
     * error is thrown.
     */
    public void openQuery(BaseWarnings warnings, boolean scrollableCursor) throws SQLException
    {
        try
        {
            int ddm_packetStart;

            // With parameters, the header carries DSS_CHAINED and DSS_SAME_CORRELATOR, because the
            // data object written below follows under the same correlation id 2. Otherwise flag 0
            // ends the chain here.
            if ((parameterDescriptions != null) && (parameterDescriptions.count() != 0))
            {
                ddm_packetStart = writer.writePacketHeader((short) 1, (short) (DSS_CHAINED | DSS_SAME_CORRELATOR), 2);
            }
            else
            {
                ddm_packetStart = writer.writePacketHeader((short) 1, (short) 0, 2);
            }

            int opnqry_start = writer.writeCodePoint((short) 0x200C);
                         
            // The package reference uses the inherited packageConsistencyToken.
            writer.writePKGNAMCSN(packageConsistencyToken);
                              
            // 0x0008: the 4-byte header plus the 32-bit value.
            writer.writeInt16(0x0008);
            writer.writeInt16(0x2114);
            if (comm.SQLAMLevel < 7)
                writer.writeInt32(0x7FFF);
            else
                writer.writeInt32(0x7FFF);

    
            writer.writeCodePointLength(opnqry_start);

            writer.writePacketLength(ddm_packetStart);

            if ((parameterDescriptions != null) && (parameterDescriptions.count() != 0))
            {
                // Type 3 with flag 0 makes this the last object in the chain; it holds the
                // parameter descriptor and values.
                ddm_packetStart = writer.writePacketHeader((short) 3, (short) 0, 2);

            	// Three levels are opened in order and closed inner first: descriptor, then data,
            	// then the outer container.
            	int sqldta = writer.writeCodePoint((short) 0x2412);
                int fdodsc = writer.writeCodePoint((short) 0x0010);
                writeFDODSC(scrollableCursor);
                /* Write the SQL Data FD:OCA descriptor */
                writer.writeCodePointLength(fdodsc);

                int fddtaStart = writer.writeCodePoint((short) 0x147A);

            	writeFDODTA();
                writer.writeCodePointLength(fddtaStart);
            	writer.writeCodePointLength(sqldta);

            	writer.writePacketLength(ddm_packetStart);

            }
        }
        catch (Exception e)
        {
            // A failure while emptying is ignored, so the original error is the one thrown.
            try {writer.empty ();} catch (UtilException u) {}
            // SQLExceptions pass through unchanged; UtilExceptions and any other exception are
            // converted by comm.exceptions.
            if (e instanceof UtilException)
            {
                throw comm.exceptions.getException(e);
            } else if (e instanceof SQLException)
                throw (SQLException) e;
            else
                throw comm.exceptions.getException(e);
        }
    }

    // Process query statement reply data
    public boolean processCodePoint(int length, int codePoint, BaseWarnings warnings) throws SQLException
    {
        try
        {
            switch (codePoint)
            {
                // Returns true for code points handled in full, and false where the caller must
                // deal with data still left in the reader.
                case 0x2115 :
                    // one-byte value, skipped
                    reader.readInt8();
                    return true;
                case 0x2102 :
                    queryProtocol = reader.readInt16();
                    return true;
                // An open-query reply marks the cursor open with rows still to fetch.
                case 0x2205 :
                	isCursorOpen = true;
                    moreData = true;
                    return true;
                case 0x146C :
                    int lobDataLength = 0;
                    short longLength = 0;
                    // extended length: the real length follows as a 32-bit value
                    if ((short) (length + 4) == (short) 0x8008) {
                        lobDataLength = reader.readInt32();
                    } else {
                        lobDataLength = length;
                        // At SQLAM level 7 or higher, the first payload byte is read separately
                        // from the data and subtracted from the length.
                        if(comm.SQLAMLevel >= 7) {
                            longLength = reader.readUnsignedInt8();
                            lobDataLength -= 1;
                        }
                    }
                    
                    long offset = 0;
                    lobBuffer = new UtilPagedTempBuffer();
                    byte[] buffer = new byte[16384];
                
                    // A value of 255 returns false before any data is read, leaving the data in
                    // the reader.
                    if(longLength == 255)
                    {
                        // Chained LOBDATA is not read here
                        return false;
                    }
                    else
                    {
                        // Not Chained
                        int bytesRead = 0;
                        // Copies in chunks of at most 16384 bytes. For example, 40000 bytes take
                        // reads of 16384, 16384 and 7232, each appended at the running offset.
                        while(lobDataLength > 0) {
                            bytesRead = reader.readBytes(buffer, 0, Math.min(buffer.length, lobDataLength));
                                offset += lobBuffer.write(offset, buffer, 0, bytesRead);
                            lobDataLength -= bytesRead;
                        }
                        return false;
                    }
                // The descriptor is parsed by the inherited processFDODSC, with false as its
                // second argument.
                case 0x241A :
                	// query descriptor
                	processFDODSC (length, false) ;
                	return true ;

                case 0x241B :
                    // query data
                    queryDataLen = length;
                    // The end position is taken from the current read position before anything is
                    // read, so later row reading knows where the data ends.
                    queryDataEndPosition = reader.getCurrentReadPosition() + length;
                    // In the row-stopping modes it returns false with the read position at the
                    // start of the data; otherwise it reads one byte and returns true.
                    if ((processMode == PROCESS_UNTIL_ROW) || (processMode == PROCESS_UNTIL_ROW_OR_UPDATECOUNT))
                    {
                        // avoid reading the FDODTAs
                        return false;
                    }
                    reader.readInt8();
                    return true;
                default :
                    // Code points not listed here are handled by the statement request superclass.
                    return super.processCodePoint(length, codePoint, warnings);
            }
        }
        catch (UtilException e)
        {
            throw comm.exceptions.getException(e);
        }
    }


}
