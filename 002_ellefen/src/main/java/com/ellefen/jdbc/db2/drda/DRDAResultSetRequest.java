/*
 * Decodes the rows of a server result set from the reply byte stream into per-column data objects.
 * It also builds the follow-up request that asks the server for more rows once the buffered ones
 * run out. getNextRow drives each step: it finishes reading the columns of the current row that
 * were never asked for, skips unread large-object data, fetches more data through continueQuery
 * when the current block is used up, and then positions the reader at the next row. Column values
 * are decoded lazily and strictly in column order by getColumnDataForRow, which tracks its place
 * in lastColumnProcessedForCurrentRow; large objects sent separately after a row are read by
 * processEXTDTA. All methods share one reader, so every read must leave it at the next unread
 * byte.
 */
package com.ellefen.jdbc.db2.drda;

import com.ellefen.jdbc.base.BaseColumns;
import com.ellefen.jdbc.base.BaseData;
import com.ellefen.jdbc.base.BaseWarnings;
import com.ellefen.jdbc.db2.DB2ImplBlob;
import com.ellefen.jdbc.db2.DB2ImplClob;
import com.ellefen.jdbc.db2.DB2ImplConnection;
import com.ellefen.jdbc.db2.DB2LargeImplClob;
import com.ellefen.util.UtilException;
import com.ellefen.util.UtilPagedTempBuffer;
import com.ellefen.util.UtilTransliterator;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public class DRDAResultSetRequest extends DRDAStatementRequest {
    private static String footprint = "$Revision:   3.10.1.0  $";
    /**
     * Holds the temporary store for the most recently read large-object value; processEXTDTA
     * replaces it with a new buffer for each value it reads and hands that buffer to the blob or
     * clob it builds.
     */
    public UtilPagedTempBuffer lobBuffer;
    /**
     * Set when the end of the rows is reached, including when reading stops on a reader error with
     * reason 1001; getNextRow clears it when it positions on a new row.
     */
    private boolean lastRowReturned;
    /**
     * True once every column of the current row has been decoded on behalf of a large-object read,
     * so getColumnBaseDataObject does that only once per row; getNextRow clears it for each new
     * row.
     */
    private boolean processedBaseDataForRow = false;
    /**
     * Column descriptors, indexed from 1; each DRDAColumn also carries the decoded value for the
     * current row in baseDataObj, so its values are overwritten row by row.
     */
    public BaseColumns columnDescriptions;
    /**
     * Counts the rows positioned on so far. While it is 0 there is no current row whose leftover
     * columns or large objects need skipping, and continueQuery sends LOB overrides only while it
     * is 0.
     */
    private int numRowsFetched;
    /**
     * When set, DATE text that is not in yyyy-mm-dd form may be rearranged before it is parsed.
     */
    public boolean isStoredProcedureRS;
    /**
     * The 1-based index of the last column already decoded for the current row, or 0 before any.
     * Row bytes are consumed in column order, so only the columns after it can still be read.
     */
    int lastColumnProcessedForCurrentRow;

    public DRDAResultSetRequest(DB2ImplConnection implConnection, DRDACommunication drdaComm, DRDAByteOrderedDataReader reader, DRDAByteOrderedDataWriter writer, DRDAPkgNamCsn packageConsistencyToken)
    {
        super(implConnection, drdaComm, reader, writer, packageConsistencyToken);
    }

    /**
     * Makes sure row bytes are available. A read position equal to the end of the query data, or
     * 0, means no row bytes are left in the current block. If the reply still has unread bytes,
     * they are processed as they stand and false is returned with the end of rows marked.
     * Otherwise a continuation request is built, sent and its reply processed, and true is
     * returned.
     */
    private boolean moreRowsToProcess(BaseWarnings warnings) throws UtilException, SQLException {
        //see if there are any rows available to read at the moment
        if (reader.getCurrentReadPosition() == queryDataEndPosition || reader.getCurrentReadPosition() == 0) {
            //if there is more data available on the wire to read, then process immediately otherwise
            //request additional data from the server
            if (!reader.atEndOfReply()) {
                //process the query data available on the wire
                processReply(warnings);
                lastRowReturned = true;	//set so that no other rows are read after this one

                resultType = 1;
                return false;
            } else {
                //the ResultSet is still open on the Server so send a CNTQRY to
                //request more data from the server
                if (isCachedRequest) // a procedure's result set: its first rows came with the call's reply
                    reader = implConn.dataReader;
                // continueQuery only writes the request into the writer; submitRequest and
                // processReply then send it and read the answer, so the three calls must run in
                // this order.
                continueQuery(warnings);

                //obtain query data from the server
                submitRequest();

                //process the query data available on the wire
                processReply(warnings);
            }
        }

        return true;
    }

    /**
     * Moves the reader forward to the end of the current query data so that the next reply starts
     * at a clean position. Example: with the end at 500 and the reader at 320, 180 bytes are
     * discarded. Position 0 means no query data is being read, so nothing is skipped.
     */
    public void discardRemainingRows() throws SQLException {
        try{            
            if (reader.getCurrentReadPosition() != 0) {
                reader.readAndDiscardBytes((int) queryDataEndPosition - (int) reader.getCurrentReadPosition());
            }
        } catch (UtilException ue) {
            // A UtilException with reason 1001 is ignored here, matching the way getNextRow treats
            // that reason as the end of rows; any other reason is converted to an SQLException.
            if (ue.getReason() != 1001) {
                throw comm.exceptions.getException(ue);
            }
        }
    }

    /**
     * Handles the code points that concern result-set data and hands every other one to the
     * statement request; a return of true lets reply processing go on with the next code point.
     */
    public boolean processCodePoint(int length, int codePoint, BaseWarnings warnings) throws SQLException {
        try{
            switch (codePoint) {
                case 9243:
                    //query data: remember where it ends
                    this.queryDataLen = length;
                    // The end is the current position plus the block length; for example, position
                    // 100 with length 400 gives 500. moreRowsToProcess and discardRemainingRows
                    // compare the reader's position against it.
                    this.queryDataEndPosition = reader.getCurrentReadPosition() + length;
                    // In the two row-stopping modes nothing of the block has been consumed yet, so
                    // returning false here leaves the reader at the first row's bytes for
                    // getNextRow to decode.
                    if (processMode == PROCESS_UNTIL_ROW || processMode == PROCESS_UNTIL_ROW_OR_UPDATECOUNT) {
                        return false;
                    }
                    break;
                case 8469:
                    // The single byte that follows this code point is read and dropped.
                    reader.readInt8();
                    break;
                case 5228:
                    // EXTDTA of a LOB value never read (the result is closed early): skipped, its
                    // length in the 4 bytes that follow when the length field is 0x8008
                    reader.readAndDiscardBytes(length + 4 == 0x8008 ? reader.readInt32() : length);
                    break;
                default:
                    return super.processCodePoint(length, codePoint, warnings);
            }

            return true;
        }catch(UtilException ue){
            throw comm.exceptions.getException(ue);
        }
    }

    //returns false if there is no further row to process
    public boolean getNextRow(BaseWarnings warnings) throws SQLException {
        try{
            // Advances to the next row. The next row starts right after the current one in the
            // same stream, so the current row's remaining bytes must all be consumed first.
            processedBaseDataForRow = false;
            int columnCount = columnDescriptions.count(0);
            if (numRowsFetched > 0) {
                // Columns the caller never asked for are decoded now, only to move past their
                // bytes. Example: with 5 columns and 2 already read, columns 3 to 5 are decoded
                // here.
                if (lastColumnProcessedForCurrentRow < columnCount)
                {
                    getColumnDataForRow(columnCount, 10, implConn.warnings);
                }
            }

            // From SQLAM level 7, large objects of the current row arrive as separate data after
            // it, and unread ones are read and thrown away so the next row's bytes come next.
            // Here, getColumnDataForRow returns at once because every column was decoded above.
            if (comm.SQLAMLevel >= 7)
                if (hasLobCols)
                    for (int col = 1; col <= columnCount; col++) {

                        DRDAColumn column = (DRDAColumn) columnDescriptions.get(col);
                        if ((numRowsFetched > 0) && ((column.type == Types.BLOB) || (column.type == Types.CLOB))) {
                            getColumnDataForRow(col, 20, implConn.warnings);
                            //process EXTDTA which has accompanied this row
                            if (column.hasExtendedData && !column.readExtendedData)
                                processEXTDTA(column, true);
                        }
                    }

            // Rows are read only while the cursor is open and more data is flagged; in every other
            // case the end of rows is reported by returning false.
            if (isCursorOpen) {
                if (moreData) {
                    //if there are no more rows available on the wire then ask server for more
                    if (!moreRowsToProcess(warnings)) return false;

                    //now we should have rows available
                    processSQLCA(warnings);

                    // An exception recorded while the row status was read is thrown to the caller
                    // instead of returning a row.
                    if (exception != null) throw exception;

                    //if we got a 'no data found' then cursor is closed and no more rows to process
                    if (hasWarnings)
                        if (warnings.get().getSQLState().equals("02000")) return false;
                    if (isCursorOpen && moreData) {
                        // One more byte comes before the row's column data and is consumed here,
                        // so column decoding starts at the first column.
                        ensureBytes(1, warnings);
                        if (reader.readInt8() == 1) {
                        }
                    } else {
                        //signal end of rows to process
                        lastRowReturned = true;
                        return false;
                    }

                    // Begins a new row: no column is decoded yet, and the count grows, so the next
                    // call knows that a row is pending.
                    lastColumnProcessedForCurrentRow = 0;
                    numRowsFetched++;
                } else {
                    //signal end of rows to process
                    lastRowReturned = true;
                    return false;
                }
            } else //cursor closed so no rows
                return false;

            lastRowReturned = false;
            // Even with a row counted, false is returned when the cursor has closed and the reply
            // has no unread bytes left.
            if (!isCursorOpen && reader.atEndOfReply())
                return false;///there are no subsequent rows to process
            else{
                return true;
            }
        }catch (UtilException ue){
            // Reason 1001 from the reader is taken as the end of the rows, not as an error; the
            // end flag and resultType are set as in moreRowsToProcess.
            if (ue.getReason() == 1001) {

                lastRowReturned = true;
                resultType = 1;
                return false;
            } else {
                throw comm.exceptions.getException(ue);
            }
        }
    }

    //************************************************************************
    //next several methods are used to return column data
    //************************************************************************

    public BaseData getColumnBaseDataObject(int col,
                                             int callerMethod,
                                             BaseWarnings warnings) throws SQLException {

        // Decodes columns up to col if that has not been done yet. Example: with 2 of 6 columns
        // read and col 4, columns 3 and 4 are decoded here, and the later columns stay unread for
        // subsequent calls.
        getColumnDataForRow(col, callerMethod, warnings);

        //since this column may have EXTDTA, then we must pre-read all
        //the columns up the desired column
        if (((DRDAColumn) columnDescriptions.get(col)).hasExtendedData && !((DRDAColumn) columnDescriptions.get(col)).readExtendedData) {
            // Separately sent large-object data follows the whole row, so the rest of the row's
            // columns must be decoded before it can be reached; this happens once per row.
            if (!processedBaseDataForRow) {
                int colCount = columnDescriptions.count(0);
                getColumnDataForRow(colCount, callerMethod, warnings);
                processedBaseDataForRow = true;
            }
            // Separate large-object values come in column order, so every unread one up to col is
            // read in turn and kept as a value rather than discarded.
            for (int i = 1; i <= col; i++)
                if (((DRDAColumn) columnDescriptions.get(i)).hasExtendedData && !((DRDAColumn) columnDescriptions.get(i)).readExtendedData)
                    processEXTDTA((DRDAColumn) columnDescriptions.get(i), false);
        }

        // The data object belongs to the column and is overwritten when the next row is decoded.
        return ((DRDAColumn) columnDescriptions.get(col)).baseDataObj;
    }

    private void getColumnDataForRow(int index,
                               int callerMethod,
                               BaseWarnings warnings) throws SQLException {
        try {
            //index is 1 based and so is lastColProcessed

            if (index > 0 && index <= lastColumnProcessedForCurrentRow) return;

            int endIndex;

            // An index of 0 asks for every column of the row.
            if (index == 0)
                endIndex = columnDescriptions.count(0);
            else
                endIndex = index;

            for (int i = lastColumnProcessedForCurrentRow + 1; i <= endIndex; i++) {
                DRDAColumn column = (DRDAColumn) columnDescriptions.get(i);

                boolean isNull = false;
                // A nullable column starts with an indicator byte. 0xFF marks null: no value bytes
                // follow, so the type switch is skipped.
                if (column.isNullable == 1) {
                    ensureBytes(1, warnings);
                    if (reader.readUnsignedInt8() == 0xFF)
                        isNull = true;
                }

                if (!isNull) {

                    switch (column.type) {
                        case Types.CHAR:
                            // CHAR has a fixed width of fdocaLen bytes, decoded with the column's
                            // own transliterator.
                            ensureBytes(column.fdocaLen, warnings);
                            column.baseDataObj.setData(10,
                                    reader.readEncodedString(column.fdocaLen, column.transliterator));
                            break;

                        case Types.DECIMAL:
                            int decimalPrecision = column.fdocaLen;
                            ensureBytes(decimalPrecision, warnings);
                            byte[] decimalValue = new byte[decimalPrecision];

                            // For a server without big-endian byte order, the reader is switched
                            // to little-endian for this value only; it is set back to big-endian
                            // after the switch.
                            if (!comm.isServerBigEndianOS)
                                reader.setToLittleEndian();
                            reader.readBytes(decimalValue, 0, decimalPrecision);
                            int decimalValue1 = 0;
                            int decimalValue2;
                            sb.setLength(0);

                            //a sign nibble of 0xd in the last byte marks a negative number
                            if ((decimalValue[decimalPrecision - 1] & 0xf) == 0xd)
                                sb.append('-');

                            // Each byte except the last holds two digits, high nibble first; the
                            // last byte holds a final digit and the sign. Example: bytes 12 34 5D
                            // with scale 2 give the digits -12345 and the value -123.45.
                            for (int j = 0; j < decimalPrecision - 1; j++) {
                                decimalValue2 = decimalValue[j];
                                decimalValue1 = (decimalValue2 >>> 4) & 0xf;
                                decimalValue2 = decimalValue2 & 0xf;
                                sb.append(decimalValue1);
                                sb.append(decimalValue2);
                            }

                            //add last digit
                            decimalValue1 = decimalValue[decimalPrecision - 1];
                            decimalValue1 = (decimalValue1 >>> 4) & 0xf;
                            sb.append(decimalValue1);

                            BigInteger bi = new BigInteger(sb.toString());
                            BigDecimal value = new BigDecimal(bi, column.scale);

                            column.baseDataObj.setData(8, value);
                            break;
                        case Types.NUMERIC:
                            int numericLength = column.fdocaLen;
                            ensureBytes(numericLength, warnings);
                            if (!comm.isServerBigEndianOS)
                                reader.setToLittleEndian();
                            //the last byte holds the sign in its high nibble and the last digit in its low nibble
                            StringBuffer numericDigits = new StringBuffer(reader.readEncodedString(numericLength - 1, column.transliterator));
                            // The leading bytes are decoded as digit text, and the sign byte adds
                            // the sign and the last digit. Example: fdocaLen 4, digits 123 and
                            // sign byte D4 give -1234, and with scale 1 the value -123.4.
                            byte signByte = reader.readInt8();
                            if (((signByte >>> 4) & 0xf) == 0xd)
                                numericDigits.insert(0, '-');
                            numericDigits.append(String.valueOf(signByte & 0xf));
                            column.baseDataObj.setData(8, new BigDecimal(new BigInteger(numericDigits.toString()), column.scale));
                            break;
                        case Types.REAL:
                            ensureBytes(4, warnings);
                            if (!comm.isServerBigEndianOS)
                                reader.setToLittleEndian();

                            if (comm.serverOS == SERVER_OS_OS390) { //then the float will be returned in IBM format, so convert it
                                int ibmFloatRaw = reader.readInt32();
                                int ieeeFloatRaw = drdaUtil.ibm2IeeeSingleFloat(ibmFloatRaw);
                                float ieeeFloatValue = Float.intBitsToFloat(ieeeFloatRaw);
                                column.baseDataObj.setData(6, new Float(ieeeFloatValue));
                            } else {// Anywhere else, it will be as an IEEE format float
                                column.baseDataObj.setData(6, new Float(reader.readIEEE32BitFloat()));
                            }
                            break;
                        case Types.FLOAT:
                        case Types.DOUBLE:
                            ensureBytes(8, warnings);
                            if (!comm.isServerBigEndianOS)
                                reader.setToLittleEndian();

                            if (comm.serverOS == SERVER_OS_OS390) { //then the double will be returned in IBM format, so convert it
                                long ibmFloat = reader.readInt64();
                                long ieeeFloat = drdaUtil.ibm2IeeeDoubleFloat(ibmFloat);
                                double ieeeFloatValue = Double.longBitsToDouble(ieeeFloat);
                                column.baseDataObj.setData(7, new Double(ieeeFloatValue));
                            } else {// Anywhere else, it will be as an IEEE format double
                                column.baseDataObj.setData(7, new Double(reader.readIEEE64BitDouble()));
                            }
                            if (comm.serverOS == SERVER_OS_OS390) {
                                column.isKey = false;
                                columnDescriptions.resetCount();
                            }
                            break;
                        case Types.SMALLINT:
                            ensureBytes(2, warnings);
                            if (!comm.isServerBigEndianOS)
                                reader.setToLittleEndian();
                            column.baseDataObj.setData(3, new Short(reader.readInt16()));
                            break;
                        case Types.INTEGER:
                            ensureBytes(4, warnings);
                            if (!comm.isServerBigEndianOS)
                                reader.setToLittleEndian();
                            column.baseDataObj.setData(4, new Integer(reader.readInt32()));
                            break;
                        case Types.BIGINT:
                            ensureBytes(8, warnings);
                            if (!comm.isServerBigEndianOS)
                                reader.setToLittleEndian();

                            column.baseDataObj.setData(5, new Long(reader.readInt64()));

                            break;
                        case Types.DATE:
                            ensureBytes(column.fdocaLen, warnings);
                            Date date;
                            if (isStoredProcedureRS) {
                                String dateText = reader.readEncodedString(column.fdocaLen, comm.SingleByteServerTransliterator);
                                //a date not in yyyy-mm-dd form is taken as mm?dd?yyyy and rearranged
                                if (dateText.charAt(4) != '-' && dateText.charAt(7) != '-') {
                                    StringBuffer sb = new StringBuffer(10);
                                    sb.append(dateText.substring(6));
                                    sb.append('-');
                                    sb.append(dateText.substring(0, 2));
                                    sb.append('-');
                                    sb.append(dateText.substring(3, 5));
                                    date = Date.valueOf(sb.toString());
                                } else {
                                    date = Date.valueOf(dateText);
                                }
                            } else {
                                date = Date.valueOf(reader.readEncodedString(column.fdocaLen, comm.SingleByteServerTransliterator));
                            }
                            column.baseDataObj.setData(11, date);
                            break;
                        case Types.TIME:
                            ensureBytes(column.fdocaLen, warnings);
                            // TIME text has the characters at indexes 2 and 5 replaced by colons,
                            // so that Time.valueOf accepts it; for example, 12.30.45 becomes
                            // 12:30:45.
                            StringBuffer time = new StringBuffer(reader.readEncodedString(column.fdocaLen, comm.SingleByteServerTransliterator));
                            time.setCharAt(2, ':');
                            time.setCharAt(5, ':');
                            column.baseDataObj.setData(12, Time.valueOf(time.toString()));
                            break;
                        case Types.TIMESTAMP:
                            ensureBytes(column.fdocaLen, warnings);
                            // The characters at indexes 10, 13 and 16 become a space and two
                            // colons, giving the yyyy-mm-dd hh:mm:ss.f form that Timestamp.valueOf
                            // parses.
                            StringBuffer ts = new StringBuffer(reader.readEncodedString(column.fdocaLen, comm.SingleByteServerTransliterator));
                            ts.setCharAt(10, ' ');
                            ts.setCharAt(13, ':');
                            ts.setCharAt(16, ':');
                            column.baseDataObj.setData(13, Timestamp.valueOf(ts.toString()));
                            break;
                        case Types.VARBINARY:
                        case Types.LONGVARBINARY:
                            // A 2-byte length precedes the bytes. They are copied into the
                            // column's reused longDataBuffer, and the stream covers only that
                            // length, so its contents change when the next row is decoded.
                            ensureBytes(2, warnings);
                            int varBinaryLength = reader.readInt16();
                            ensureBytes(varBinaryLength, warnings);
                            reader.readBytes(column.longDataBuffer, 0, varBinaryLength);
                            column.baseDataObj.setData(14,
                                    new ByteArrayInputStream(column.longDataBuffer, 0, varBinaryLength));
                            if (comm.serverOS == SERVER_OS_OS390) {
                                column.isKey = false;
                                columnDescriptions.resetCount();
                            }
                            break;
                        case Types.VARCHAR:
                            ensureBytes(2, warnings);
                            int varCharLength = reader.readInt16();
                            ensureBytes(varCharLength, warnings);
                            column.baseDataObj.setData(10,
                                    reader.readEncodedString(varCharLength, column.transliterator));
                            break;
                        case Types.LONGVARCHAR:
                            ensureBytes(2, warnings);
                            int longLength = reader.readInt16();
                            ensureBytes(longLength, warnings);
                            reader.readBytes(column.longDataBuffer, 0, longLength);
                            // Caller code 15 gets an ASCII stream; any other caller gets a
                            // character reader over the same bytes.
                            if (callerMethod == 15)
                                column.baseDataObj.setData(15,
                                        column.transliterator.decodeAsAsciiStream(new ByteArrayInputStream(column.longDataBuffer, 0, longLength)));
                            else {
                                // The reader's transliterator is swapped for the column's one and
                                // then restored, so later reads still decode with the earlier one.
                                UtilTransliterator saveDecoder = reader.getTransliterator();
                                reader.setTransliterator(column.transliterator);
                                column.baseDataObj.setData(18,
                                        column.transliterator.decodeAsReader(new ByteArrayInputStream(column.longDataBuffer, 0, longLength)));
                                reader.setTransliterator(saveDecoder);
                            }
                            break;
                        case Types.BLOB:
                            ensureBytes(4, warnings);
                            // fdoca types 25 and 24 carry a 4-byte locator instead of the data;
                            // writeOUTOVRdesc sets 25 on BLOB columns when overrides are sent.
                            if (column.fdocaType == 25 || column.fdocaType == 24) {
                                //the server sent a 4-byte lob locator
                                byte[] b = new byte[4];
                                reader.readBytes(b, 0, 4);
                                DB2ImplBlob blob = new DB2ImplBlob(b, implConn);
                                column.baseDataObj.setData(19, blob);
                            } else {

                                // Below SQLAM level 7, only the length is stored as the value.
                                // From level 7 the length is kept, and the data arrives later as
                                // separate extended data, which getNextRow or
                                // getColumnBaseDataObject read through processEXTDTA.
                                if (comm.SQLAMLevel < 7) {
                                    Long blobLength = new Long(reader.readInt32());
                                    column.baseDataObj.setData(5, blobLength);
                                } else {
                                    column.lobLength = reader.readInt32();
                                    column.hasExtendedData = true;
                                    column.readExtendedData = false;
                                }
                            }
                            break;
                        case Types.CLOB:
                            if (comm.enableFullSizeLobs) {
                                ensureBytes(4, warnings);
                                //the server sent a 4-byte lob locator
                                if (column.fdocaType == 27 || column.fdocaType == 26) {
                                    byte[] b = new byte[4];
                                    reader.readBytes(b, 0, 4);
                                    DB2LargeImplClob clob = new DB2LargeImplClob(b, implConn, column.transliterator);
                                    column.baseDataObj.setData(20, clob);
                                } else {
                                    if (comm.SQLAMLevel < 7) {
                                        Long clobLength = new Long(reader.readInt32());
                                        column.baseDataObj.setData(5, clobLength);
                                    } else {
                                        column.lobLength = reader.readInt32();
                                        column.hasExtendedData = true;
                                        column.readExtendedData = false;
                                    }
                                }
                            } else {
                                // Without full-size LOBs, the CLOB is inline with a 2-byte length.
                                // Its bytes are decoded from longDataBuffer into a character
                                // reader held by a DB2ImplClob.
                                ensureBytes(2, warnings);
                                int clobLength = reader.readInt16();
                                ensureBytes(clobLength, warnings);
                                reader.readBytes(column.longDataBuffer, 0, clobLength);
                                UtilTransliterator saveDecoder = reader.getTransliterator();
                                reader.setTransliterator(column.transliterator);
                                column.implClobObj = new DB2ImplClob(column.transliterator.decodeAsReader(new ByteArrayInputStream(column.longDataBuffer, 0, clobLength)), comm.implConn);
                                reader.setTransliterator(saveDecoder);
                                column.baseDataObj.setData(20, column.implClobObj);
                            }
                            break;
                        case Types.BINARY:
                            ensureBytes(column.fdocaLen, warnings);
                            // A new array is made for each value, so a BINARY value is not
                            // overwritten by the next row.
                            byte[] binary = new byte[column.fdocaLen];
                            reader.readBytes(binary, 0, column.fdocaLen);
                            column.baseDataObj.setData(2, binary);
                            break;
                        default:
                            break;
                    }
                    // Restores big-endian order after any little-endian read above, so the next
                    // column's null byte and length fields are read big-endian.
                    reader.setToBigEndian();
                } else {
                    // A null is stored under the caller's code.
                    column.baseDataObj.setData(callerMethod, null);
                }

                ensureBytes(0, warnings);
                // The counter grows only after a column is fully read, so an exception partway
                // through leaves it at the last column that was completed.
                lastColumnProcessedForCurrentRow++;
            }
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        } finally {
            ensureBytes(0, warnings);
        }
    }

    /**
     * Reads the separately sent data of one large-object column. With discard set, it skips the
     * bytes; otherwise it copies them into a new paged buffer and stores a blob or clob built from
     * that buffer. A lobLength of 0 means nothing was sent, so an empty value is stored without
     * reading.
     */
    public void processEXTDTA(DRDAColumn column, boolean discard) throws SQLException {
        try {

            //if the lob length is 0 then we haven't got any EXTDTA for this column
            if (column.lobLength != 0) {
                int extDtaLength = 0;
                short codePoint = reader.readInt16();
                // -32760 is 0x8008 read as a signed short, the same marker processCodePoint tests.
                // Two more header bytes are skipped, and the length comes from the following 4
                // bytes; otherwise 2 header bytes are skipped and the length recorded from the row
                // is used.
                if (codePoint == -32760) {
                    //the data length follows as a 4-byte value
                    reader.readAndDiscardBytes(2);
                    extDtaLength = reader.readInt32();
                    if (column.isNullable == 1)
                        extDtaLength--;

                } else
                {

                    reader.readAndDiscardBytes(2);
                    extDtaLength = column.lobLength;
                }

                boolean isNull = false;
                // A nullable value starts with an indicator byte, where 0xFF means null.
                if (column.isNullable == 1)
                    if (reader.readUnsignedInt8() == 0xFF)
                        isNull = true;

                long bytesWritten = 0;
                if (discard) {
                    reader.readAndDiscardBytes(column.lobLength);
                } else {

                    //create the UtilPagedTempBuffer buffer for this column
                    lobBuffer = new UtilPagedTempBuffer();
                    // Data is copied in chunks of up to 16384 bytes. readBytes may return fewer,
                    // so its count drives the loop; for example, 40000 bytes go over as 16384,
                    // 16384 and 7232.
                    byte buf[] = new byte[16384];
                    if (!isNull) {
                        //now write out the data
                        while (extDtaLength > 0) {
                            int len = Math.min(buf.length, extDtaLength);
                            len = reader.readBytes(buf, 0, len);
                            bytesWritten += (long) lobBuffer.write(bytesWritten, buf, 0, len);
                            extDtaLength -= len;
                        }
                        if (column.type == Types.CLOB) {
                            // one byte per character: the length is that of the decoded text, not of the bytes
                            long chars = column.transliterator.decodeAsAsciiStream(lobBuffer.getInputStream()).available();
                            column.baseDataObj.setData(20, new DB2LargeImplClob(chars, implConn, lobBuffer, column.transliterator));
                        } else {
                            column.baseDataObj.setData(19, new DB2ImplBlob(column.lobLength, implConn, lobBuffer));
                        }
                    } else {
                        // A null value is stored as an empty blob or clob over the new, empty
                        // buffer.
                        if (column.type == Types.CLOB) {
                            column.baseDataObj.setData(20, new DB2LargeImplClob(0L, implConn, lobBuffer, column.transliterator));
                        } else {
                            column.baseDataObj.setData(19, new DB2ImplBlob(0L, implConn, lobBuffer));
                        }
                    }
                }
            } else {
                // With no extended data, an empty blob or clob over a fresh buffer is stored, so
                // the column still gets a value for this row.
                lobBuffer = new UtilPagedTempBuffer();
                if (column.type == Types.CLOB) {
                    column.baseDataObj.setData(20, new DB2LargeImplClob(0L, implConn, lobBuffer, column.transliterator));
                } else {
                    column.baseDataObj.setData(19, new DB2ImplBlob(0L, implConn, lobBuffer));
                }
            }
            //record that the extended data has been consumed so that we don't try to read it again
            column.readExtendedData = true;          
        } catch (UtilException | java.io.IOException e) {
            throw comm.exceptions.getException(e);
        }

    }

    /**
     * Builds the request for the next block of rows for this cursor; it only writes into the
     * writer and sends nothing. It does nothing when the cursor is closed.
     */
    public void continueQuery(BaseWarnings warnings) throws SQLException {
        try {
            //if the cursor is not open then don't ask for more data
            if (!isCursorOpen) return;
            continuingQuery = true;

            int len;
            //when LOB overrides are sent on the first fetch, the request is chained to an OUTOVR object
            if (useOUTOVRlob && numRowsFetched == 0)
                len = writer.writePacketHeader((short) 1, (short) (DSS_CHAINED | DSS_SAME_CORRELATOR), 1);
            else
                len = writer.writePacketHeader((short) 1, (short) 0, 1);
            // The position returned for the code point is passed back once its body is written, so
            // its length can be filled in; the packet length is filled in the same way afterwards.
            int outlenPos = writer.writeCodePoint((short) 8198);
            writer.writePKGNAMCSN(packageConsistencyToken);
            writer.writeInt16(8);
            writer.writeInt16(8468);
            if (comm.SQLAMLevel < 7) {
                writer.writeInt32(32767);
            } else {
                writer.writeInt32(32767);
                // From SQLAM level 7, the query instance id is added with a 2-byte length that
                // counts its own 4 header bytes; an 8-byte id gives 12.
                writer.writeInt16(packageConsistencyToken.queryInstanceId.length + 4);
                writer.writeInt16(8539);
                writer.writeBytes(packageConsistencyToken.queryInstanceId);
            }

            writer.writeCodePointLength(outlenPos);
            writer.writePacketLength(len);
            // On the first continuation with overrides, a second part carrying the override
            // descriptor follows; this is why the first header was written with the chained flags.
            if (useOUTOVRlob && numRowsFetched == 0) {
                len = writer.writePacketHeader((short) 3, (short) 0, 1);
                outlenPos = writer.writeCodePoint((short) 9237);
                writeOUTOVRdesc();
                writer.writeCodePointLength(outlenPos);
                writer.writePacketLength(len);
            }
        } catch (Exception e) {
            // On any failure the writer is emptied so that a half-built request does not stay in
            // it. An error while emptying is dropped, so the original exception is the one
            // reported.
            try {
                writer.empty();
            } catch (UtilException ue) {
            }
            if (e instanceof UtilException)
                throw comm.exceptions.getException(e);
            else
                throw (SQLException) e;
        }
    }

    /**
     * Writes the override descriptor: a length byte of count * 3 + 3 and two fixed bytes, then 3
     * bytes per column, then a fixed trailer. Example: 4 columns give a length byte of 15. Setting
     * fdocaType on each LOB column makes getColumnDataForRow read the later values as 4-byte
     * locators.
     */
    public final void writeOUTOVRdesc() throws UtilException {

        int count = columnDescriptions.count(0);
        writer.writeInt8(count * 3 + 3);        //Length of the column descriptor
        writer.writeInt8(118);
        writer.writeInt8(208);

        for (int i = 0; i < count; i++)
        {
            // Descriptors are 1-based, while the loop counts from 0, hence i + 1.
            DRDAColumn column = (DRDAColumn) columnDescriptions.get(i + 1);
            if (column.type == Types.CLOB) {
                writer.writeInt8(27);
                writer.writeInt16(4);		//locator length
                column.fdocaType = 27;
            } else if (column.type == Types.BLOB) {
                writer.writeInt8(25);
                writer.writeInt16(4);		//locator length
                column.fdocaType = 25;
            } else
                writer.writeFillerBytes((byte) 0x00, 3);	//no override for non-LOB columns
        }

        writer.writeInt8(9);
        writer.writeInt8(113);
        writer.writeInt8(224);
        writer.writeInt8(0x54);
        writer.writeInt8(0x00);
        writer.writeInt8(0x01);
        writer.writeInt8(208);
        writer.writeInt8(0x00);
        writer.writeInt8(0x01);
        writer.writeInt8(0x06);
        writer.writeInt8(113);
        writer.writeInt8(240);
        writer.writeInt8(224);
        writer.writeInt8(0x00);
        writer.writeInt8(0x00);
    }

}
