/*
 * Builds DRDA request packets in a writer, sends them with submitRequest or submitTimedRequest,
 * and parses the reply through processReply, which reads one length-and-code-point header at a
 * time and passes the body to processCodePoint. Reply handling does not return results directly:
 * it records them in shared fields (exception, resultType, numRowsAffected, isCursorOpen,
 * moreData, checkingForAdditionalUpdateCounts) that callers read afterwards. An SQLCARD is decoded
 * by processSQLCA, which calls ensureBytes; when the buffered reply runs short, ensureBytes calls
 * continueQuery, submitRequest and processReply again to pull in more data. Server errors are
 * mostly queued in the exception field and thrown when processReply finishes, so a leftover
 * exception is thrown again by the next processReply unless clearExceptions resets it first. On a
 * send or build failure the writer is emptied so partly built packets do not go out with a later
 * request.
 */
package com.ellefen.jdbc.db2.drda;

import com.ellefen.jdbc.base.BaseWarnings;
import com.ellefen.jdbc.db2.DB2ImplConnection;
import com.ellefen.util.UtilException;
import com.ellefen.jdbc.sforce.util.UtilLocalMessages;

import java.sql.SQLException;

/**
*  The DRDARequest class provides the necessary functionality to send
*  a request and to process a reply.
*/
public abstract class DRDARequest extends DRDAConstants 
{
    private static String footprint = "$Revision:   3.50.1.0  $";
    /**
     * Built in the constructor from the same communication object; in this class it is used only
     * to turn code point values into names for error message tokens.
     */
    public DRDAUtil        drdaUtil;
    // Parent communications object, used to send/receive data
    public DRDACommunication   comm;

    // The parent connection on which this request is executing
    public DB2ImplConnection     implConn;

    // The current level of severity of errors from reply
    int                 severityCode;

    // To track if there is a cursor held open
    public boolean             isCursorHeldOpen; 

    // Server diagnostic string
    String              serverDiagnostics;

    // The current SQL Exception generated while processing the reply
    public SQLException  exception;

    // When we receive multiple exceptions and we have created a chain
    // of SQLExceptions, need to know the number of exceptions received
    // so that we can handle errors appropriately.
    public int          numExceptions;
    
    // Flag to indicate if warnings were received
    public boolean      hasWarnings;

    //flag to indicate whether chained commit is turned on
    public boolean      chainCommit;
    
    //flag to indicate if we are still attempting to retrieve
    //update counts for a call to execute.
    public boolean      checkingForAdditionalUpdateCounts;
    
    //flag to indicate that we are in the middle of a query
    //when processing the reply
    public boolean      continuingQuery;
    
    //Flag to indicate whether a lob should be sent out as an OUTOVR parameter
    public boolean      useOUTOVRlob;

    /**
     * In this class it holds 0 from the constructor, 1 when the reply runs out or ensureBytes
     * meets reason 1001, and 3 when an SQLCA carries an update count.
     */
    public int resultType;
    /**
     * closeQuery returns at once when this is false. It is cleared after a successful close, when
     * an SQLCARD arrives while moreData is false, and on sqlcode 100 for non-UDB servers that do
     * not hold cursors over commit.
     */
    public boolean isCursorOpen;
    /**
     * Read when an SQLCARD is processed to decide whether the cursor stays open; cleared on
     * sqlcode 100. Nothing in this class sets it to true.
     */
    public boolean moreData;
    
    //Update counts for DRDA Server protocol
    int numRowsAffected;

    //return value for stored procedures
    int returnValueForStoredProcedure;
    boolean returnValueSet;
    
    //return value of spCall for calling
    int spRetVal;

    /**
     * Values for processMode. Only PROCESS_UNTIL_ROW_OR_UPDATECOUNT is tested in this class, in
     * the SQLCARD case, where a nonzero update count then sets resultType to 3.
     */
    public static final short PROCESS_UNTIL_ROW_OR_UPDATECOUNT = 0;
    public static final short PROCESS_UNTIL_ROW = 1;
    public static final short PROCESS_UNTIL_END = 2;
    public static final short PROCESS_DESC_ONLY = 3;
    public static final short PROCESS_PARAM_INFO = 4;
    /**
     * Starts as PROCESS_UNTIL_ROW_OR_UPDATECOUNT in the constructor.
     */
    public int processMode;
    /**
     *   Reader to read Data stream received from Server
     */
    public DRDAByteOrderedDataReader reader;
        
    /**
     *   Writer to write direct byte stream to send to Server
     */
    public DRDAByteOrderedDataWriter writer;
    
    /**
     * Written into each close query request. Its queryInstanceId array is filled from a QRYINSID
     * reply object and written back at SQLAM level 7 and above, so it must be set before
     * closeQuery runs at those levels.
     */
    public DRDAPkgNamCsn packageConsistencyToken;
    
    // Flag to indicate if this request has been cached
    public boolean isCachedRequest;

    StringBuffer sb;
    
    /**
     * Construct a <code>DRDARequest</code> object
     *
     * @param   implConn Parent connection on which this request executes
     * @param   comm     Communication object used to send/get data to/from server
     * @param   reader   Reader for reading received data
     * @param   writer   Writer for write data to be sent to server
     */
    public DRDARequest (DB2ImplConnection implConn, 
                        DRDACommunication comm,
                        DRDAByteOrderedDataReader reader,
                        DRDAByteOrderedDataWriter writer) {
        this.comm = comm;
        numRowsAffected = 0;
        resultType = 0;
        isCursorOpen = false;
        moreData = false;
        // With this default mode, a reply that reports a nonzero update count marks the result as
        // an update count (resultType 3).
        processMode = PROCESS_UNTIL_ROW_OR_UPDATECOUNT;
        exception = null;
        this.reader = reader;
        this.writer = writer;
        isCachedRequest = false;
        // The reader and writer are shared with the caller; this object only positions and fills
        // them and does not create them.
        sb = new StringBuffer();
        this.implConn = implConn;

        hasWarnings = false;
        checkingForAdditionalUpdateCounts = false;
        continuingQuery = false;
        
        // Uses the same comm as this request, so code point names come from the same connection
        // context.
        drdaUtil = new DRDAUtil(comm);
        useOUTOVRlob = false;
        spRetVal = 0;
    }


    /**
     * Get the number of rows affected by the query request
     *
     * @return  Number of rows affected by this request
     */
    public int getNumRowsAffected() {
        // Set by processSQLCA from the SQLCA update count field whenever that field is zero or
        // more; otherwise it keeps its last value, starting at 0.
        return numRowsAffected;
    }

    /**
     * Gets the return values from a stored procedure call
     *
     * @return  int to hold the return value
     */
    public int getReturnValueForStoredProcedure() {
        // Set by processSQLCA from the first 4-byte field of the extended SQLCA part, each time
        // that part is present.
        return returnValueForStoredProcedure;
    }

    /**
     * Returns the result type
     *
     * @return  int indicating result type
     */
    public int getResultType() {
    	// Read after processReply to tell whether the reply ended (1) or produced an update count
    	// (3).
    	return resultType;
    }


    // ************************************************************************
    // Request methods
    // ************************************************************************
    public void continueQuery(BaseWarnings warnings) throws SQLException {}

    /**
     * Build a close query request in the writer, chaining a commit when
     * in autocommit outside a global transaction and chained commit is set.
     *
     * @param warnings The warnings from the driver
     * 
     * @exception SQLException 
     */
    public void closeQuery(BaseWarnings warnings) throws SQLException {
        // Only builds the packets; the caller still has to submit them and process the reply.
        // isCursorOpen is cleared at the end, and only if nothing threw.
        try {
            // Cleared before the early return, so it is reset even when the cursor is already
            // closed.
            continuingQuery = false;
            // if query already closed, then do nothing
            if (isCursorOpen == false)
                return;
            if (isCachedRequest) // a procedure's result set: the reply comes on the connection, not the call's
                reader = implConn.dataReader;


            // build the request in the writer
            int headerPos = 0;
            int codePointPos = 0;
    
            // When autocommit and chained commit hold outside a global transaction, a commit request
            // follows this one. The header's second argument differs only in that case.
            if (implConn.inAutoCommit && implConn.outsideGlobalTransaction && chainCommit) {
                headerPos = writer.writePacketHeader((short) 1, (short) 0x40, 1);
                codePointPos = writer.writeCodePoint((short) 0x2005); // CLSQRY
            }
            else {
                headerPos = writer.writePacketHeader((short) 1, (short) 0, 1);
                codePointPos = writer.writeCodePoint((short) 0x2005); // CLSQRY
            }
            // At SQLAM level 7 and above the query instance id follows as its own object. Its
            // length prefix is the id length plus 4 bytes for the 2-byte length and the 2-byte
            // code point, so an 8-byte id gives 12.
            writer.writePKGNAMCSN (packageConsistencyToken);
            if (comm.SQLAMLevel >= 7)
            {
                writer.writeInt16 (packageConsistencyToken.queryInstanceId.length + 4);  // length of the queryinstanceidentifier object
                writer.writeInt16 (0x215B); // QRYINSID
                writer.writeBytes (packageConsistencyToken.queryInstanceId);
            }
            // Both lengths are filled in after the body is written, at the positions returned when
            // the header and code point were written. Any bytes written after these calls would
            // fall outside the recorded lengths.
            writer.writeCodePointLength(codePointPos);
            writer.writePacketLength(headerPos);

            // chain a commit if in autocommit and chained commit flag set and outside a global transaction
            if (implConn.inAutoCommit && implConn.outsideGlobalTransaction && chainCommit)
            {
                // build the commit packets in the writer
                if (implConn.isXAImplConn && !(implConn.useMVSTwoPhaseCommit))
                {
                    // For an XA connection without MVS two-phase commit, the commit is chained as
                    // a SYNCCTL object with fixed parameters rather than an RDBCMM. The chain
                    // condition is the same test as the one that chose the first header's flag.
                    headerPos = writer.writePacketHeader((short) 1, (short) 0, 1);
                    codePointPos = writer.writeCodePoint((short) 0x1055); // SYNCCTL
                    writer.writeInt16(0x05); // length
                    writer.writeInt16(0x1187);
                    writer.writeInt8(0x03);
                    writer.writeInt16(0x08); // length
                    writer.writeInt16(0x1801);
                    writer.writeInt32(-1);
                    writer.writeInt16(0x08); // length
                    writer.writeInt16(0x1903);
                    writer.writeInt32(0x10000000);
                    writer.writeCodePointLength(codePointPos);
                    writer.writePacketLength(headerPos);
                }
                else
                {
                    // In every other case the chained commit is an RDBCMM code point with no
                    // parameters.
                    headerPos = writer.writePacketHeader((short) 1, (short) 0, 2);
                    codePointPos = writer.writeCodePoint((short) 0x200E); // RDBCMM
                    writer.writeCodePointLength(codePointPos);
                    writer.writePacketLength(headerPos);
        
                }
            }
        } 
        catch (Exception e)
        {
            // Drops the partly built packets so they are not sent with the next request. A failure
            // while emptying is ignored, so the caller sees the original error.
            try {writer.empty();} catch (UtilException unused) {}
            // Utility errors are turned into SQLExceptions by the connection's exception factory;
            // other exceptions are rethrown as SQLExceptions.
            if (e instanceof UtilException)
                throw comm.exceptions.getException (e);
            else 
                throw (SQLException) e;
        }
        // Reached only when building succeeded, so a failed close leaves the cursor marked open.
        isCursorOpen = false;
    } // closeQuery()


    /**
     * Makes at least numBytes readable from the current reply. If fewer remain, the leftover bytes
     * are cached and a continuation round trip (continueQuery, which does nothing in this class,
     * then submitRequest and processReply) fetches more. Only the missing part is added to the
     * cache: with numBytes 17 and 5 bytes left, 5 are cached and 12 more are appended. The reader
     * then reads from that byte array. With 0 bytes left nothing is cached, and reading continues
     * from the new reply.
     */
    final public void ensureBytes(int numBytes, BaseWarnings warnings) throws SQLException {
       try {
           long bytesLeft = reader.getRemainingBytes();
           boolean restoreOrder = false;
           // processReply reads headers in big-endian order, so the reader is switched here and
           // switched back to little-endian at the end only if it was little-endian on entry.
           if (reader.isInBigEndian() == false){
               restoreOrder = true;
               reader.setToBigEndian();
           }
           if(bytesLeft < numBytes) {
               if (bytesLeft != 0){
                   reader.cacheRemainingBytes();
               }
               continueQuery(warnings);
               submitRequest();
               processReply(warnings);
               if (bytesLeft != 0){
                   reader.addBytesToCache((int)(numBytes - bytesLeft));
                   reader.setToReadFromByteArray();
               }
           } else { //bytes are present in the current stream just return 
               reader.setToOriginal();
           }
           if (restoreOrder){
               reader.setToLittleEndian();
           }
       } catch (UtilException u) {
           // Reason 1001 is not thrown: it sets resultType to 1 and returns normally. Any other
           // utility error is thrown, but a pending server exception takes priority over it.
           if (u.getReason() != 1001)
           {
             if (exception == null)
                throw comm.exceptions.getException (u);
             else 
                  throw exception;
            }
           resultType = 1;
       }
   }


    /**
     * Submits packets in the writer for processing by the server.
     * @exception SQLException throws an exception if there's a server error.
     */
    public void submitRequest() throws SQLException {
        // The reader is emptied first so that bytes left from an earlier reply are not mixed into
        // the new one. The reply is then read only after the whole writer content is sent.
        try {
            reader.empty();
            writer.send();
            reader.receive();
        } catch (Exception e) {
            try { writer.empty(); } catch (UtilException unused) {}
            if (e instanceof UtilException) {
                throw comm.exceptions.getException(e);
            } else {
                throw (SQLException) e;
            }
        }
    }

    /**
     * Submits packets in the writer for processing by the server, using
     * the given timeout while waiting for the reply.
     * @exception SQLException throws an exception if the request fails or the writer cannot be emptied after a failure.
     */
    public void submitTimedRequest(int timeout) throws SQLException {
        // The reader's timeout is replaced only for this call. The finally block restores the old
        // value even when sending or receiving fails, so later plain submits keep their earlier
        // timeout.
        try {
            reader.empty();
            int temp = reader.getTimeOutValue();
            reader.setTimeOutValue(timeout);
            try {
                writer.send();
                reader.receive();
            } finally {
                reader.setTimeOutValue(temp);
            }
        } catch (Exception e) {
            // If emptying the writer fails with a reason other than 1001, that failure, or a
            // pending server exception, is thrown instead of the original error. Reason 1001 is
            // swallowed and the original error is reported.
            try { writer.empty(); } catch (UtilException utilE) 
            {
                if (utilE.getReason() != 1001){
                   if (exception == null)
                      throw comm.exceptions.getException (utilE);
                   else 
                        throw exception;
                }
           }
            if (e instanceof UtilException) {
                throw comm.exceptions.getException(e);
            } else {
                throw (SQLException) e;
            }
        }
    }


    /**
     * Clear any exception state
     */
    public void clearExceptions() {
        // Must run before a new request is processed; otherwise processReply's finally block
        // throws the stale exception again.
        exception = null;
        numExceptions = 0;
    }


    /**
     * Processes the reply from the server code point by code point.
     */
    public void processReply(BaseWarnings warnings) throws SQLException {
        // Each reply object starts with a 2-byte unsigned length that counts its own 4 header
        // bytes, followed by a 2-byte code point. A length of 10 therefore leaves 6 body bytes for
        // processCodePoint. The loop ends when a handler returns false or fewer than 4 bytes
        // remain.
        boolean keepProcessing = true;
        try {
            // Loop through code points returned from server and process them
            while (keepProcessing) {
                // need at least 4 bytes for each collection
                if( reader.getRemainingBytes() >= 4 ) {
                    int length = reader.readUnsignedInt16();
                    short codePoint = reader.readInt16();
                    length -= 4; // For readUnsignedInt16 and readInt16 read above
                    keepProcessing = processCodePoint(length, codePoint, warnings);
                } else {
                    keepProcessing = false;
                    // When the reply runs out while more update counts were being collected,
                    // resultType stays 3 and only the flag is cleared. Any other exhausted reply
                    // is reported as resultType 1.
                    if (checkingForAdditionalUpdateCounts && resultType == 3){
                            checkingForAdditionalUpdateCounts = false;
                    }
                    else{
                        resultType = 1;
                    }
                }
            } // while (keepProcessing)
        } catch (UtilException u) {
            throw comm.exceptions.getException (u);
        } finally {
            // This runs even after a normal loop exit, so exceptions queued by the code point
            // handlers surface here. By Java rules it also replaces an exception thrown from the
            // catch block.
            if (exception != null){
                throw exception;
            }
        }
    } // processReply()


    /**
     * Process the particular code point presented.
     *
     * @param length The length of the code point
     * @param codePoint The Code Point value
     * @return true if should continue processing, false if done
     * @exception SQLException
     */
    public boolean processCodePoint(int length, int codePoint, BaseWarnings warnings) throws SQLException {
        // Handlers that only set the exception field return true, so the rest of the reply is
        // still consumed before processReply throws. Only code point 6404 with a nonzero value and
        // code point 8733 throw immediately; an unknown code point stops the loop.
        try {
            switch (codePoint) {
                case 4420:
                case 4683:
                case 8466:
                case 8467:
                case 8528:
                case 8543:
                case 8728:
                {
                    // These code points carry nothing used here; their bodies are skipped by their
                    // stated length so the next header lines up.
                    reader.readAndDiscardBytes(length);
                    break;
                }
                case 4425: // SVRCOD
                    // Reads a 2-byte value into severityCode; no other method in this class reads
                    // that field.
                    severityCode = reader.readInt16();
                    break;
                case 4435: // SRVDGN
                    serverDiagnostics = reader.readString(length);
                    break;
                case 4624:
                    reader.readAndDiscardBytes(length);
                    // The body is skipped and the exception is only queued, so later objects in
                    // the same reply are still read.
                    exception = comm.exceptions.getException(7006);
                    break;
                case 4632:
                    reader.readAndDiscardBytes(length);
                    exception = comm.exceptions.getException(7005);
                    break;           
                case 4636:
                    reader.readAndDiscardBytes(length);
                    exception = comm.exceptions.getException(7002);
                    break;           
                case 4658:
                    reader.readAndDiscardBytes(length);
                    exception = comm.exceptions.getException(7001);
                    break;           
                case 4659: {
                    // endPos is the absolute end of this object. Nested objects, each with its own
                    // 4-byte header, are read until the position reaches endPos or the reader
                    // reports position 0. Token 0 comes from nested code 4397 and token 1 from
                    // SRVDGN; a token that is absent stays null.
                    int endPos = (int) reader.getCurrentReadPosition() + length;
                    String [] errorInfo = new String[2];
                    do {
                        length = reader.readInt16();
                        codePoint = reader.readInt16();
                        length -= 4;
                        switch (codePoint) {
                        case 4397:
                            errorInfo[0] = reader.readString(length);
                            break;
                        case 4435:
                            errorInfo[1] = reader.readString(length);
                            break;
                        default:
                            reader.readAndDiscardBytes(length);
                            break;
                        }
                    } while ((reader.getCurrentReadPosition() < endPos) && (reader.getCurrentReadPosition() != 0));
                    exception = comm.exceptions.getException(7009, errorInfo);
                    break;
                }
                case 4677: {
                    int endPos = (int) reader.getCurrentReadPosition() + length;
                    String [] errorInfo = new String[1];
                    do {
                        length = reader.readInt16();
                        codePoint = reader.readInt16();
                        length -= 4;
                        switch (codePoint) {
                        case 4415:
                            // Here the nested value is a single byte, which is turned into a code
                            // point name for the message.
                            errorInfo[0] = drdaUtil.getNameForCPType(reader.readInt8());
                            break;
                        default:
                            reader.readAndDiscardBytes(length);
                            break;
                        }
                    } while ((reader.getCurrentReadPosition() < endPos) && (reader.getCurrentReadPosition() != 0));
                    exception = comm.exceptions.getException(7007, errorInfo);
                    break;
                }
                // No bytes are read for this code point.
                case 4680:
                    break;
                case 4684: {
                    int endPos = (int) reader.getCurrentReadPosition() + length;
                    String [] errorInfo = new String[2];
                    do {
                        length = reader.readInt16();
                        codePoint = reader.readInt16();
                        length -= 4;
                        switch (codePoint) {
                        case 12:
                            // The 2-byte value becomes a hex suffix for the message: 0x1234 gives
                            // ", 1234".
                            errorInfo[1] = ", " + Integer.toHexString(reader.readInt16());
                            break;
                        case 4425:
                            reader.readAndDiscardBytes(length);
                            break;
                        case 4426: {
                            // A 1-byte error code picks the text of token 0. Codes 1 to 6 share
                            // one message and codes 7 to 11 share another, and any code without
                            // its own case (such as 0x1C) falls to the default text.
                            int errCd = reader.readInt8();
                            switch (errCd) {
                            case 0x01:
                            case 0x02:
                            case 0x03:
                            case 0x04:
                            case 0x05:
                            case 0x06:
                                errorInfo[0] = ((UtilLocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7043, null);
                                break;
                            case 0x07:
                            case 0x08:
                            case 0x09:
                            case 0x0A:
                            case 0x0B:
                                // For codes 7 to 11 on a UDB-compatible server whose class name is
                                // QDB2 or QAS, a complete exception is set instead of a token. The
                                // null check after the loop keeps that exception from being
                                // replaced.
                                if ((comm.isUDBCompatible()) && ((comm.ServerClassName.equalsIgnoreCase("QDB2")) || (comm.ServerClassName.equalsIgnoreCase("QAS")))) {
                                    exception = comm.exceptions.getException(7085);
                                } else {
                                    errorInfo[0] = ((UtilLocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7044, null);
                                }
                                break;
                            case 0x0C:
                                errorInfo[0] = ((UtilLocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7045, null);
                                break;
                            case 0x0D:
                                errorInfo[0] = ((UtilLocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7046, null);
                                break;
                            case 0x0E:
                                errorInfo[0] = ((UtilLocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7047, null);
                                break;
                            case 0x0F:
                                errorInfo[0] = ((UtilLocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7048, null);
                                break;
                            case 0x10:
                                errorInfo[0] = ((UtilLocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7049, null);
                                break;
                            case 0x11:
                                errorInfo[0] = ((UtilLocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7050, null);
                                break;
                            case 0x12:
                                errorInfo[0] = ((UtilLocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7051, null);
                                break;
                            case 0x13:
                                errorInfo[0] = ((UtilLocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7052, null);
                                break;
                            case 0x14:
                                errorInfo[0] = ((UtilLocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7053, null);
                                break;
                            case 0x15:
                                errorInfo[0] = ((UtilLocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7054, null);
                                break;
                            case 0x16:
                                errorInfo[0] = ((UtilLocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7055, null);
                                break;
                            case 0x17:
                                errorInfo[0] = ((UtilLocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7056, null);
                                break;
                            case 0x18:
                                errorInfo[0] = ((UtilLocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7057, null);
                                break;
                            case 0x19:
                                errorInfo[0] = ((UtilLocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7058, null);
                                break;
                            case 0x1A:
                                errorInfo[0] = ((UtilLocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7059, null);
                                break;
                            case 0x1B:
                                errorInfo[0] = ((UtilLocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7060, null);
                                break;
                            case 0x1D:
                                errorInfo[0] = ((UtilLocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7061, null);
                                break;
                            default:
                                errorInfo[0] = ((UtilLocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7062, null);
                                break;
                            }  // Switch on error code
                            break;
                        }  // codepoint case
                        default:
                            reader.readAndDiscardBytes(length);
                            break;
                        }
                    } while ((reader.getCurrentReadPosition() < endPos) && (reader.getCurrentReadPosition() != 0));
                    if (exception == null)  // Prevent overwriting of the exception set for error codes 7 to 11
                        exception = comm.exceptions.getException(7010, errorInfo);
                    break;
                }
                case 4688:
                    reader.readAndDiscardBytes(length);
                    exception = comm.exceptions.getException(7004);
                    break;
                case 4689: {
                    int endPos = (int) reader.getCurrentReadPosition() + length;
                    String [] errorInfo = new String[1];
                    do {
                        length = reader.readInt16();
                        codePoint = reader.readInt16();
                        length -= 4;
                        switch (codePoint) {
                        case 12:
                            // The nested 2-byte value is turned into a code point name that
                            // becomes the only message token.
                            errorInfo[0] = drdaUtil.getNameForCPType(reader.readInt16());
                            break;
                        default:
                            reader.readAndDiscardBytes(length);
                            break;
                        }
                    } while ((reader.getCurrentReadPosition() < endPos) && (reader.getCurrentReadPosition() != 0));
                    exception = comm.exceptions.getException(7008, errorInfo);
                    break;
                }
                case 4690: {
                    int endPos = (int) reader.getCurrentReadPosition() + length;
                    String [] errorInfo = new String[1];
                    do {
                        length = reader.readInt16();
                        codePoint = reader.readInt16();
                        length -= 4;
                        switch (codePoint) {
                        case 12:
                            errorInfo[0] = drdaUtil.getNameForCPType(reader.readInt16());
                            break;
                        default:
                            reader.readAndDiscardBytes(length);
                            break;
                        }
                    } while ((reader.getCurrentReadPosition() < endPos) && (reader.getCurrentReadPosition() != 0));
                    exception = comm.exceptions.getException(7012, errorInfo);
                    break;
                }
                case 4691:
                    reader.readAndDiscardBytes(length);
                    exception = comm.exceptions.getException(7034);
                    break;
                case 4692:
                    reader.readAndDiscardBytes(length);
                    exception = comm.exceptions.getException(7003);
                    break;
                case 4703:
                    reader.readAndDiscardBytes(length);
                    exception = comm.exceptions.getException(7011);
                    break;
                case 6404: {
                    // A nonzero 4-byte value is thrown at once rather than queued, with the value
                    // as the token: 5 gives token "5". A zero value is read and ignored.
                    int code = reader.readInt32();
                    if (code != 0) {
                        String [] errorInfo = {Integer.toString(code)};
                        throw comm.exceptions.getException(7089, errorInfo);
                    }
                    break;
                }
                case 8464:
                    reader.readAndDiscardBytes(length);
                    break;
                case 8539: { // QRYINSID
                    // The array is allocated only on first use, with the length of that first
                    // object, and later replies read into the same array.
                    if (packageConsistencyToken.queryInstanceId == null) {
                          packageConsistencyToken.queryInstanceId = new byte[length];
                    }
                    reader.readBytes(packageConsistencyToken.queryInstanceId, 0, length);
                    break;
                }            
                case 8707:
                {
                    reader.readAndDiscardBytes(length);
                    // The connection's database name, upper-cased, is the message token.
                    String [] errorInfo = {implConn.databaseName.toUpperCase()};
                    exception = comm.exceptions.getException(7035, errorInfo);
                    break;           
                }  
                case 8708:
                case 8730:
                {
                    reader.readAndDiscardBytes(length);
                    String [] errorInfo = {implConn.databaseName.toUpperCase()};
                    exception = comm.exceptions.getException(7036, errorInfo);
                    break;           
                }  
                case 8714:
                    reader.readAndDiscardBytes(length);
                    exception = comm.exceptions.getException(7071);
                    break;
                case 8717:
                    reader.readAndDiscardBytes(length);
                    exception = comm.exceptions.getException(7064);
                    break;
                case 8718:
                    reader.readAndDiscardBytes(length);
                    exception = comm.exceptions.getException(7063);
                    break;
                case 8721: {
                    reader.readAndDiscardBytes(length);
                    String [] errorInfo = {implConn.databaseName.toUpperCase()};
                    exception = comm.exceptions.getException(7015, errorInfo);
                    break;           
                }
                case 8723:
                    reader.readAndDiscardBytes(length);
                    break;
                case 8733:
                    reader.readAndDiscardBytes(length);
                    // Thrown immediately after skipping the body, so the rest of the reply is left
                    // unread.
                    throw comm.exceptions.getException(7088);
                case 8741: {
                    String sqlState = null;
                    int sqlCode = 0;
                    // Nested code 8515 picks one of two SQL states from a single byte (1 or not 1)
                    // and sets sqlCode to -426. If that code is absent, an exception is still
                    // built, with sqlCode 0 and a null state.
                    int endPos = (int) reader.getCurrentReadPosition() + length;
                    do {
                        length = reader.readInt16();
                        codePoint = reader.readInt16();
                        length -= 4;
                        switch (codePoint) {
                        case 8515:
                            if (reader.readInt8() == 1) {
                                sqlState = "2D528";
                            } else {
                                sqlState = "2D529";
                            }
                            sqlCode = -426;
                            break;
                        default:
                            reader.readAndDiscardBytes(length);
                            break;
                        }
                    } while ((reader.getCurrentReadPosition() < endPos) && (reader.getCurrentReadPosition() != 0));
                    exception = comm.exceptions.getException(sqlCode, null, sqlState, sqlCode);
                    break;
                }
                case 9224: { // SQLCARD
                    // processSQLCA sets checkingForAdditionalUpdateCounts whenever it stores an
                    // update count. Returning that flag keeps the loop reading later SQLCARDs, and
                    // processReply clears it when the reply runs out. A count of 0 does not enter
                    // this branch.
                    processSQLCA(warnings);
                    if (moreData == false)
                        isCursorOpen = false;
                    if(processMode == PROCESS_UNTIL_ROW_OR_UPDATECOUNT && (numRowsAffected != 0 ))
                    {
                        resultType = 3;
                        //dont stop processing reply if we may have more update counts
                        return checkingForAdditionalUpdateCounts;
                    }
                    return true;
                }
                default:
                {
                    // An unknown code point is skipped, reported by name through the exception
                    // field, and ends processing of this reply.
                    reader.readAndDiscardBytes(length);
                    String [] errorInfo = {drdaUtil.getNameForCPType(codePoint)};
                    exception = comm.exceptions.getException(7013, errorInfo);

                    return false;
                }
                } // case
            // Every case that breaks instead of returning lets processReply read the next object.
            return true;
        } catch (UtilException u) {
        // Errors from reading the reply are turned into SQLExceptions here, so callers see only
        // SQLException.
        throw comm.exceptions.getException(u);
        }
    } // processCodePoint()


    /**
     * Drops whatever remains of the current reply without parsing it. An error while emptying is
     * ignored.
     */
    public void discardReplyBytes() {
        try {
            reader.empty();
        } catch (UtilException u) {
            // errors while discarding the reply are ignored
        }
    }


    /**
     * Read the data within the SQLCARD structure, determining the error.
     */
    public final void processSQLCA(BaseWarnings warnings) throws UtilException {
        // A first byte of 0xFF is a null indicator meaning the reply has no SQLCA content.
        // Otherwise the reader is switched to little-endian for servers that are not big-endian,
        // and it reads a 4-byte sqlcode, a 5-character SQL state and 8 more characters that are
        // discarded.
        try {

            ensureBytes(1, warnings);
            if (reader.readUnsignedInt8() != 0xFF) {
        
                if (comm.isServerBigEndianOS == false){
                    reader.setToLittleEndian();
                }
                ensureBytes(17, warnings);

                int sqlcode = reader.readInt32();
                String [] errorInfo = null;
                String sqlState = reader.readEncodedString(5, comm.SingleByteServerTransliterator);
                reader.readEncodedString(8, comm.SingleByteServerTransliterator); //ignore

                ensureBytes(1, warnings);
                // A second indicator guards the extended part. Below SQLAM level 7 an extra 18
                // bytes come first. The first 4-byte field is the stored procedure return value
                // and the third is the update count.
                if (reader.readUnsignedInt8() != 0xFF) {
                    ensureBytes(41, warnings);
                    if (comm.SQLAMLevel < 7) 
                        reader.readAndDiscardBytes(18);
                    int spReturnValue = reader.readInt32();
                    reader.readInt32(); //ignore
                    int updateCount = reader.readInt32();
                    reader.readInt32(); //ignore
                    reader.readInt32(); //ignore
                    reader.readInt32(); //ignore
                    reader.readInt8(); //ignore
                    reader.readInt8(); //ignore
                    reader.readInt8(); //ignore
                    reader.readInt8(); //ignore 
                    reader.readInt8(); //ignore
                    reader.readInt8(); //ignore
                    reader.readInt8(); //ignore
                    reader.readInt8(); //ignore
                    reader.readInt8(); //ignore
                    reader.readInt8(); //ignore
                    reader.readInt8(); //ignore
                    // From SQLAM level 7 a big-endian 2-byte length follows, and that many bytes
                    // are skipped.
                    if (comm.SQLAMLevel >= 7){
                        reader.setToBigEndian();  
                        short offset = reader.readInt16();
                        reader.readAndDiscardBytes(offset);
                    }
                    returnValueForStoredProcedure = spReturnValue;

                    // A negative update count leaves numRowsAffected and resultType unchanged.
                    // Zero or more also arms the check for further update counts used by the
                    // SQLCARD case.
                    if (updateCount >= 0){
                        numRowsAffected = updateCount;
                        resultType = 3;
                        checkingForAdditionalUpdateCounts = true;
                    }
                    reader.setToBigEndian();
                    // SQLERRMC - string containing concatenated error  message tokens
                    ensureBytes(2, warnings);
                    // Message tokens are split on the 0xFF byte into errorInfo. A nonzero first
                    // length means the tokens use the multi-byte transliterator and are followed
                    // by 2 bytes that are skipped. A zero first length means a second 2-byte
                    // length gives single-byte tokens, and a zero second length leaves errorInfo
                    // null.
                    short sqlerrmcLen = reader.readInt16();
                    if (sqlerrmcLen != 0) {
                        ensureBytes(sqlerrmcLen + 2, warnings);
                        errorInfo = reader.readDelimitedString(18, sqlerrmcLen, (short)0xff,
                                    comm.MultiByteServerTransliterator);
                        reader.readAndDiscardBytes(2);  // Skip sqlerrmc CCSID
                    } else {
                        ensureBytes(2, warnings);
                        short sqlerrml = reader.readInt16();
                        ensureBytes(sqlerrml, warnings);
                        if (sqlerrml != 0) {
                            errorInfo = reader.readDelimitedString(18, sqlerrml, (short)0xff, 
                                        comm.SingleByteServerTransliterator);
                        }
                    }
                }

                // a non-null diagnostic data indicator is reported as an error
                if (comm.SQLAMLevel >= 7 && reader.readUnsignedInt8() != 0xFF) {
                    this.exception = comm.exceptions.getException(7087);
                }
                // Positive codes are warnings. Code 20 keeps its tokens and code 802 is queued as
                // an exception. Code 100 adds no warning but clears moreData and may close the
                // cursor. Any other positive code is added as a warning without tokens.
                if (sqlcode > 0) { // a warning
                    switch (sqlcode) {
                    case 20:
                        hasWarnings = true;
                        warnings.add(sqlcode, errorInfo, sqlState, sqlcode);
                        break;
                    case 100:
                        if (comm.serverType != SERVER_TYPE_UDB && !implConn.holdCursorsOverCommit)
                            isCursorOpen = false; // query is automatically closed
                        moreData = false;
                        break;
                    case 802:
                        this.exception = comm.exceptions.getException(sqlcode, errorInfo, sqlState, sqlcode);
                        break;
                    default:
                        hasWarnings = true;
                        warnings.add(sqlcode, sqlState, sqlcode);
                    }
                } else if (sqlcode < 0) {
                    // The first error is stored in exception and each later one is chained with
                    // setNextException. That includes chaining onto an exception queued earlier,
                    // such as the one for non-null diagnostic data, and numExceptions counts only
                    // these SQL errors.
                    SQLException tmp = null;
                    // A -7 error whose first token is a newline and whose state is 42601 is
                    // replaced by message 7086 with the same tokens, state and code.
                    if (sqlcode == -7 && errorInfo != null
                            && errorInfo[0].equalsIgnoreCase("\n")
                            && sqlState.equalsIgnoreCase("42601")) {
                        tmp = comm.exceptions.getException(7086, errorInfo,
                        							sqlState, sqlcode);
                        
                    } else if (sqlcode == -952 && sqlState.equalsIgnoreCase("57014")) {
                    	// A -952 error with state 57014 is replaced by message 6078 with a fixed
                    	// SQL state; the server tokens are dropped.
                    	tmp = comm.exceptions.getException(6078, "HY008");
                    } else if (sqlcode == -440) {
                        // For -440, a first token of "procedure" is replaced by the second token
                        // before the exception is built.
                        if (errorInfo != null && errorInfo[0].equalsIgnoreCase("procedure")){
                            errorInfo[0] = errorInfo[1];
                        }
                    	tmp = comm.exceptions.getException(sqlcode, errorInfo,
                    							sqlState, sqlcode);
                    } else {
                    	tmp = comm.exceptions.getException(sqlcode, errorInfo,
                    							sqlState, sqlcode);
                    }
                    if (this.exception == null)
                        this.exception = tmp;
                    else
                        this.exception.setNextException(tmp);

                    numExceptions++;
                }
            } // consider sqlcode field if not null indicator
            // Leaves the reader big-endian, which processReply expects for the next object header.
            reader.setToBigEndian();
        } // try

        catch (SQLException se) {
            // An SQLException from ensureBytes is not thrown here; it replaces any queued
            // exception and is thrown when processReply ends.
            this.exception = se;
        }
    }

}
