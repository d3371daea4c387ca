package com.ellefen.jdbc.db2;

import com.ellefen.jdbc.base.BaseImplBlob;
import com.ellefen.jdbc.base.BaseImplConnection;
import com.ellefen.jdbc.base.BaseParameter;
import com.ellefen.jdbc.base.BaseParameters;
import com.ellefen.jdbc.db2.drda.DRDAByteOrderedDataReader;
import com.ellefen.jdbc.db2.drda.DRDAConstants;
import com.ellefen.jdbc.db2.drda.DRDAParameter;
import com.ellefen.jdbc.db2.drda.DRDAPkgNamCsn;
import com.ellefen.jdbc.db2.drda.DRDAQueryStatementRequest;
import com.ellefen.jdbc.db2.drda.DRDARequest;
import com.ellefen.util.UtilException;
import com.ellefen.util.UtilPagedTempBuffer;

import java.sql.SQLException;
import java.sql.Types;

/**
 * BLOB contents are held in a paged temporary buffer. Public positions are 1-based and are
 * converted to 0-based buffer offsets.
 */
public class DB2ImplBlob extends BaseImplBlob {

    /** Revision of this file. */
    private static String footprint = "$Revision:   3.20.1.0  $";

    /**
     * Used both as the declared size in the CAST query and as the upper bound for writes.
     */
    public static final int MAX_BLOB_SIZE = Integer.MAX_VALUE;

    DB2ImplConnection con;
    DB2ImplResultSet results;

    private UtilPagedTempBuffer blobData;

    private byte[] locator;

    /**
     * Contents are fetched at once only when the server OS code is 3 or 8. Otherwise blobData
     * stays null, and reads and writes throw error 6009.
     */
    public DB2ImplBlob(byte[] locator, DB2ImplConnection con) throws SQLException {
        super(con.exceptions);
        this.locator = locator;
        this.con = con;
        initBlobData();
    }

    public DB2ImplBlob(long length, DB2ImplConnection con, UtilPagedTempBuffer buffer)
        throws SQLException {
        super(con.exceptions);
        locator = null;
        this.con = con;
        this.blobData = buffer;
    }

    private void initBlobData() throws SQLException {
        if (con.comm.serverOS == DRDAConstants.SERVER_OS_OS390 ||
            con.comm.serverOS == DRDAConstants.SERVER_OS_AS400)
            initBlobDataHost();
    }

    // Fetches the BLOB contents from a host server through its locator.
    private void initBlobDataHost() throws SQLException {

        // The locator is bound as the only parameter and cast back to a BLOB, selected from the
        // one-row SYSIBM.SYSDUMMY1 table.
        String PREPARE_BLOB_NAME = "SELECT CAST (? AS BLOB(" + MAX_BLOB_SIZE
                                   + ")) FROM SYSIBM.SYSDUMMY1 FOR FETCH ONLY";

        DRDAByteOrderedDataReader thisReader = con.comm.createReader();
        thisReader.setToBigEndian();

        BaseParameters parameters;
        BaseParameter locatorParam;
        DRDAParameter lobLocatorParameter;

        parameters = new BaseParameters(1, con.exceptions);
        locatorParam = new BaseParameter(Types.BLOB, 2, this.locator );
        parameters.set(1, 1, locatorParam);

        // The Lob params are one-off params set up only for this call
        lobLocatorParameter = new DRDAParameter(locatorParam,
                                                25, 4, 0, false);
        lobLocatorParameter.isLobLocator = true;

        // The section number is used for this query only and is handed back at the end with
        // markThisSectionNumber.
        int sectionNumber =
            con.comm.packageManager.getAvailableSectionNumber(false, false); // Not prepared, not holdable

        String packageName = con.comm.packageManager.getPackageName(false);

        DRDAPkgNamCsn csn =
            new DRDAPkgNamCsn(con.databaseName, con.collectionId, packageName, sectionNumber, null);

        try {
        DRDAQueryStatementRequest queryRequest =
            new DRDAQueryStatementRequest(con, con.comm, thisReader, con.dataWriter, csn);
        queryRequest.setParameters(parameters);
        queryRequest.chainCommit = false;
        queryRequest.lobLocParam = lobLocatorParameter;
        queryRequest.writePRPSQLSTT(PREPARE_BLOB_NAME, true, false);

        queryRequest.openQuery(con.warnings, false);
        queryRequest.submitRequest();
        queryRequest.processMode = DRDARequest.PROCESS_UNTIL_ROW;
        queryRequest.processReply(con.warnings);
        results = new DB2ImplResultSet(queryRequest, con.comm);

        results.request.useOUTOVRlob = false;

        results.fetchAtPosition(0);

        // Column 1 of the first row gives the length. A zero length yields an empty buffer and
        // skips fetching the data.
        long length = results.getData(1, 5).getLong(con.exceptions);
        
        if (length == 0) { // a zero-length BLOB was returned
            blobData = new UtilPagedTempBuffer();
        } else {
            // read the data here
            if (con.comm.serverType == DRDAConstants.SERVER_TYPE_UDB) {
                // For server type 9 the EXTDTA follows in the current reply. Otherwise the
                // end-of-row byte must be discarded and the query continued before the EXTDTA
                // arrives.
                queryRequest.processReply(con.warnings); // this just reads the EXTDTA stuff
                blobData = queryRequest.lobBuffer;
            } else {
                // Have to discard EOR, and then continue
                // before we can get the EXTDTA
                results.request.discardReplyBytes(); // this throws away the EOR byte
                results.request.continueQuery(con.warnings); // submit a continueQuery .. This asks it for the next row.
                queryRequest.submitRequest();
                queryRequest.processReply(con.warnings); // Processes the continuation request.  Now should be EXTDTAs
                blobData = queryRequest.lobBuffer;
            }
        }

        // read remaining reply bytes so the query request statement
        // correctly detects EOR.
        queryRequest.discardReplyBytes();
        } finally {
        // The reply is drained first so the request detects end of row before the result set is
        // closed.
            try {
                if (results != null) results.close();
            } finally {
                con.comm.packageManager.markThisSectionNumber(csn, -1);
            }
        }
    }

    public long getLength() throws SQLException {
        if (blobData == null) {
            throw super.exceptions.getException(6009);
        }
    	return blobData.getSize();
    }

    public void close() throws SQLException {
        blobData = null;
    }

    public int readData(byte[] buf, int offset, long cursor, int bytes) throws SQLException {
        int retBytes = 0;

        if (blobData == null) {
            throw super.exceptions.getException(6009);
        }
        try {
            // The 1-based cursor becomes a 0-based buffer offset.
            retBytes = blobData.read(cursor - 1, buf, offset, bytes);
        } catch (UtilException e) {
            throw con.exceptions.getException(e);
        }
        return retBytes;
    }

    public int writeData(long cursor, byte[] buf, int offset, int length) throws SQLException {
        int retBytes = 0;

        // We need to keep a check so that we don't write too much data in.
        if (((length + cursor - 1) > MAX_BLOB_SIZE)) {
            // This is checked in long arithmetic. Cursor 1 with length 10 ends at position 10, and
            // any end position above MAX_BLOB_SIZE is rejected.
            String[] parms = new String[1]; // this will be used to embed a variable inside the message
            parms[0] = String.valueOf(MAX_BLOB_SIZE); // appends the parameter onto the message
            throw super.exceptions.getException(7078, parms);
        }

        if (blobData == null) {
            throw super.exceptions.getException(6009);
        }

        // A write may start at most one byte past the end, which appends, but never leaves a gap.
        // With 10 bytes, cursor 11 is allowed and 12 is rejected.
        if (cursor - 1 > blobData.getSize()) {
            String[] p = new String[2];
            p[0] = String.valueOf(cursor);
            p[1] = String.valueOf(blobData.getSize());
            throw super.exceptions.getException(7082, p);

        }

        try {
            retBytes = blobData.write(cursor - 1, buf, offset, length);
        } catch (UtilException e) {
            throw con.exceptions.getException(e);
        }
        return retBytes;
    }

    public boolean supportsSearch() {
        return true;
    }

    public long find(byte[] pattern, long offset) throws SQLException {
        // Input:
        // offset parameter is 1-based not 0-based
        // Return value:
        // The first occurrence of the pattern is the one returned.
        // The value returned is the 1-based value of the first occurrence of the pattern

        final long length = getLength();

        // On a mismatch the scan restarts one byte after the previous match start. For data "aab"
        // and pattern "ab" from offset 1, the first try fails at byte 2 and the retry returns 2.
        // Reaching the end returns -1; an empty pattern returns offset.
        long newOffset = offset - 1;   // fix base 
        int pSize = pattern.length;
        int i = 0;
        long matchPos = newOffset;

        try {
            while (i < pSize) {
                if (newOffset == length) {
                    return -1;
                }
                byte patternByte = pattern[i++];
                if (patternByte != blobData.read(newOffset++)) {
                    // Mismatch: restart one position after the previous match start,
                    // scanning for the first byte of the pattern.
                    i = 0;
                    byte firstByte = pattern[i++];
                    newOffset = matchPos + 1;
                    do {
                        if (newOffset == length) {
                            return -1;  // failed to find any match for pattern
                        }
                    } while (firstByte != blobData.read(newOffset++));
                    matchPos = newOffset - 1;
                }
            }
        } catch (Exception e) {
            throw super.exceptions.getException(e);
        }

        return matchPos + 1; // Need to add a 1 to convert to 1-based

    }

    /**
     * Truncates this BLOB to the specified length.
     * @param length - the byte length of the resulting BLOB
     */
    public void truncate(long length) throws SQLException {
        if (blobData == null) {
            throw super.exceptions.getException(6009);
        }
        try {
            blobData.truncate(length);
        } catch( UtilException e) {
            throw super.exceptions.getException(e);
        }
    }
}
