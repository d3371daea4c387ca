package com.ellefen.jdbc.db2.drda;

import com.ellefen.jdbc.base.BaseData;
import com.ellefen.jdbc.base.BaseInputStreamWrapper;
import com.ellefen.jdbc.base.BaseWarnings;
import com.ellefen.jdbc.db2.DB2ImplConnection;
import com.ellefen.jdbc.db2.DB2ImplResultSet;
import com.ellefen.jdbc.db2.DB2ImplStatement;
import com.ellefen.util.UtilException;

import java.io.InputStream;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Builds the DRDA requests for executing a prepared statement (EXCSQLSTT) or immediate SQL
 * (EXCSQLIMM), and parses their replies, including batch update counts and stored procedure result
 * sets. Request writers leave the writer empty on failure, so a half-built chain is never sent.
 */
public class DRDAExecuteStatementRequest extends DRDAStatementRequest {
	private static String footprint = "$Revision:   3.10.1.0  $";

	public DB2ImplStatement implStmt;
	public String spName;
	public boolean executingBatch;
	public boolean processingSQLCAforPrepare;
	public boolean lastBatchStatement;
	public int[] updateCounts;
	public int currentUpdateCount;
	public int currentExceptionCount;
	public short queryProtocol;

	public DRDAExecuteStatementRequest(DB2ImplConnection implConn, DRDACommunication comm, DRDAByteOrderedDataReader reader, 
			DRDAByteOrderedDataWriter writer, DB2ImplStatement implStmt, DRDAPkgNamCsn packageNameCsn) {
		super(implConn, comm, reader, writer, packageNameCsn);
		this.implStmt = implStmt;
	}

	/**
	 * Resets batch state to a single execution. lastBatchStatement starts true so a lone execute
	 * ends its chain instead of announcing a further DSS.
	 */
	public void setToPrepared()
	throws SQLException {
		super.setToPrepared();
		executingBatch = false;
		lastBatchStatement = true;
		updateCounts = null;
		currentUpdateCount = 0;
		currentExceptionCount = 0;
	}

	public void writeEXCSQLSTT(int corrIdOffset)
	throws SQLException {
		try {
			// Only when corrIdOffset is 0, i.e. this is the first request of the chain, does the
			// SYNCCTL block below run. With that offset, SYNCCTL takes correlator 3 and EXCSQLSTT
			// takes 4.
			int corrId = 2 + corrIdOffset;
			int len;
			int pos;
			boolean hasParams = (parameterDescriptions != null) &&
			(parameterDescriptions.count() > 0);

			// XA connection outside a global transaction without MVS two phase commit:
			// flow a SYNCCTL ahead of the statement
			if (corrId == 2 && implConn.isXAImplConn && 
					implConn.outsideGlobalTransaction && !implConn.useMVSTwoPhaseCommit) {
				corrId++;
				pos = writer.writePacketHeader((short)0x0001, (short)DSS_CHAINED, corrId++);
				int codePointPos = writer.writeCodePoint((short)4181);
				writer.writeInt16(5);
				writer.writeInt16(4487);
				writer.writeInt8(0x09);
				writer.writeInt16(8);
				writer.writeInt16(6145);
				writer.writeInt32(-1);
				writer.writeInt16(8);
				writer.writeInt16(6403);
				writer.writeInt32(0);
				writer.writeCodePointLength(codePointPos);
				writer.writePacketLength(pos);
			}

			// Start the DSS (chained if parameter data follows)
			if (hasParams)
				pos = writer.writePacketHeader((short)0x0001, (short)(DSS_CHAINED | DSS_SAME_CORRELATOR), corrId);
			else
				// chained (64) when a commit or the next batch statement follows this DSS
				pos = writer.writePacketHeader((short)0x0001, (short)((((implConn.inAutoCommit) && (implConn.outsideGlobalTransaction) &&
						(chainCommit) && (!isStoredProcedure)) || (executingBatch && !lastBatchStatement)) ? DSS_CHAINED : 0), corrId++);
			//Write EXCSQLSTT
			int codePointPos = writer.writeCodePoint((short)8203);
			// Write PKGNAMCSN
			writer.writePKGNAMCSN(packageConsistencyToken);
			writer.writeInt16(5);
			writer.writeInt16(8465);
			// The byte is 241 for a LOB locator parameter or a stored procedure with parameters,
			// and 240 otherwise.
			if ((lobLocParam != null) || (hasParams && isStoredProcedure))
				writer.writeInt8(241);
			else
				writer.writeInt8(240);   
			if (isStoredProcedure){
				if (!comm.enableRealStoredProcPrepare){
					// Write the procedure name
					len = writer.writeCodePoint((short)8504);
					writer.writeString(spName);
					writer.writeCodePointLength(len);
				}
				// Write RDBCMTOK
				writer.writeInt16(5);
				writer.writeInt16(8453);
				writer.writeInt8(241);
				// Write QRYBLKSZ
				writer.writeInt16(8);
				writer.writeInt16(8468);
				if (comm.SQLAMLevel < 7){
					writer.writeInt32(32767);
				}else{
					writer.writeInt32(32767);
				}
				// Write MAXRSLCNT
				writer.writeInt16(6);
				writer.writeInt16(8512);
				writer.writeInt16(65535);
				writer.writeInt16(5);
				writer.writeInt16(8514);
				writer.writeInt8(0xE0); //turn on all bits
			}
			// Patches the EXCSQLSTT length only after all optional parameters are written, so
			// adding one needs no other length change.
			writer.writeCodePointLength(codePointPos);
			// end EXCSQLSTT

			writer.writePacketLength(pos);
			// Write parameters using FDODTA
			if (hasParams) { 
				if ((implConn.inAutoCommit) && (implConn.outsideGlobalTransaction) && 
						(chainCommit) && (!isStoredProcedure)) {
					// Header 64 bumps the correlator so a chained RDBCMM or next batch statement
					// gets the next one. Header 0 ends the chain.
					pos = writer.writePacketHeader((short)0x0003, (short)DSS_CHAINED, corrId++);
				} else if (executingBatch && !lastBatchStatement){
					pos = writer.writePacketHeader((short)0x0003, (short)DSS_CHAINED, corrId++);
				} else {
					pos = writer.writePacketHeader((short)0x0003, (short)0, corrId++);
				}
				// Write SQLDTA followed by FDODSC and FDODTA
				codePointPos = writer.writeCodePoint((short)9234);
				int queryDataSizeCodePointPos = writer.writeCodePoint((short)16);
				// Write FDODSC
				writeFDODSC(false); 
				writer.writeCodePointLength(queryDataSizeCodePointPos);
				// Write FDODTA
				queryDataSizeCodePointPos = writer.writeCodePoint((short)5242);
				// Write DLC concatenation of FD:OCA DATA
				writeFDODTA();     
				writer.writeCodePointLength(queryDataSizeCodePointPos);
				writer.writeCodePointLength(codePointPos);
				// end SQLDTA
				// if further dss write new one
				if (lobInsertPos != 0)
					writer.writeNewPacketHeaderWithLen(pos,(short)0x0003,(short)(DSS_CHAINED | DSS_SAME_CORRELATOR),--corrId);
				else
					writer.writePacketLength(pos);
				// Write each lob data
				if (lobInsertPos != 0) {
					// Send packet
					writer.send();
					for (int i = 0; i < lobInsertPos; i++) {
						pos = 0;
						if (((implConn.inAutoCommit) && (implConn.outsideGlobalTransaction) && 
								(chainCommit) && (!isStoredProcedure)) || (executingBatch && !lastBatchStatement)) {
							// Only the last LOB DSS closes the chain or passes it on to the commit or
							// the next batch statement. Earlier ones use 80 with the same correlator.
							if (i == (lobInsertPos - 1)) {
								pos = writer.writePacketHeader((short)0x0003, (short)DSS_CHAINED, corrId++);
							} else {
								pos = writer.writePacketHeader((short)0x0003, (short)(DSS_CHAINED | DSS_SAME_CORRELATOR), corrId);
							}
						} else {
							if (i == (lobInsertPos - 1)) {
								pos = writer.writePacketHeader((short)0x0003, (short)0, corrId);
							} else {
								pos = writer.writePacketHeader((short)0x0003, (short)(DSS_CHAINED | DSS_SAME_CORRELATOR), corrId);
							}
						}
						long length;
						BaseData d = lobData(lobColumns[i]);
						length = ((BaseInputStreamWrapper) d.data).determineLength();
						// Write the EXTDTA header; the DSS length is patched at the header position
						if (length <= 32753L) {
							if (comm.SQLAMLevel < 7) {
								writer.writeInt16((int)length + 4);
								int position = writer.getPosition();
								writer.setPosition(pos);
								writer.writeInt16((int)length + 10);
								writer.setPosition(position);
								writer.writeInt16(5228);
							} else {
								writer.writeInt16((int)length + 5);
								int position = writer.getPosition();
								writer.setPosition(pos);
								writer.writeInt16((int)length + 11);
								writer.setPosition(position);
								writer.writeInt16(5228);
								// null indicator
								if (d.data == null)
									writer.writeInt8(255);
								else
									writer.writeInt8(0);
							}
						} else {
							// extended length follows the code point
							writer.writeInt16(32776);
							int position = writer.getPosition();
							writer.setPosition(pos);
							writer.writeInt16(65535);
							writer.setPosition(position);
							writer.writeInt16(5228);
							if (comm.SQLAMLevel < 7) {
								writer.writeInt32((int)length);
							} else {
								writer.writeInt32((int)length + 1);
								// null indicator
								if (d.data == null)
									writer.writeInt8(255);
								else
									writer.writeInt8(0);
							}
						}
						// Large LOBs go out in segments. The first carries 32752 bytes (32753
						// below SQLAM 7, with no null byte). Each continuation is a 2-byte 65535
						// header plus 32765 bytes. The last header is bytesleft+2. Example at
						// level 7 with 100000 bytes: 32752, then 32765 twice, then header 1720
						// with 1718 bytes.
						if (length > 32753L) {
							int sendlen;
							if (comm.SQLAMLevel >= 7) {
								sendlen = 32752; 
							} else
								sendlen = 32753;
							writer.writeStream(((BaseInputStreamWrapper) d.data), sendlen);
							writer.send();
							long bytesleft = length - sendlen;
							while (bytesleft > 32765L) {
								writer.writeInt16(65535);
								writer.writeStream((BaseInputStreamWrapper)d.data, 32765);
								bytesleft -= 32765L;
								writer.send();
							}
							writer.writeInt16((int)bytesleft+2);
							writer.writeStream((BaseInputStreamWrapper)d.data,(int)bytesleft);
						} else {
							writer.writeStream((InputStream) d.data,(int) ((BaseInputStreamWrapper)d.data).determineLength());
						}
					}
				}
			}
			// An autocommit request outside a global transaction ends with its own commit DSS on the
			// next correlator. Stored procedure calls are excluded.
			if ((implConn.inAutoCommit) && (implConn.outsideGlobalTransaction) && 
					(chainCommit) && (!isStoredProcedure)) {
				// need to write an RDBCMM DSS

				//for an XA connection the SYNCCTL is flowed instead
				if ((implConn.isXAImplConn)&&(!implConn.useMVSTwoPhaseCommit)){
					pos = writer.writePacketHeader((short)0x0001, (short)0, corrId);
					codePointPos = writer.writeCodePoint((short)4181);
					writer.writeInt16(5);
					writer.writeInt16(4487);
					writer.writeInt8(0x03);
					writer.writeInt16(8);
					writer.writeInt16(6145);
					writer.writeInt32(-1);
					writer.writeInt16(8);
					writer.writeInt16(6403);
					writer.writeInt32(268435456);
					writer.writeCodePointLength(codePointPos);
					writer.writePacketLength(pos);
				}else{
					// Start the DSS
					//we are not trying to coalesces DSS objects so we do not chain
					pos = writer.writePacketHeader((short)0x0001, (short)0, corrId);
					// Write the RDBCMM
					codePointPos = writer.writeCodePoint((short)8206);
					writer.writeCodePointLength(codePointPos);
					// RDBCMM has no data
					writer.writePacketLength(pos);
				}
			}
		} catch(Exception e) {
			try{
				// Discards the partially written chain so the next request does not send it.
				writer.empty();
				e.printStackTrace();
			}catch(UtilException ue){}

			//if we have a UtilException we throw a corresponding SQLException
			if (e instanceof UtilException)
				throw comm.exceptions.getException(e);
			else if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw comm.exceptions.getException(e);
		}
	}

	public void writeEXCSQLIMM(String sqlStatement, int corrIdOffset)
	throws SQLException {
		try {
			// Execute EXCSQLIMM
			// Start the DSS
			int corrId = 1 + corrIdOffset;
			int len;
			int pos;

			// XA connection outside a global transaction without MVS two phase commit:
			// flow a SYNCCTL ahead of the statement
			if (corrId == 1 && implConn.isXAImplConn && 
					implConn.outsideGlobalTransaction && !implConn.useMVSTwoPhaseCommit) {

				pos = writer.writePacketHeader((short)0x0001, (short)DSS_CHAINED, corrId++);
				int codePointPos = writer.writeCodePoint((short)4181);
				writer.writeInt16(5);
				writer.writeInt16(4487);
				writer.writeInt8(0x09);
				writer.writeInt16(8);
				writer.writeInt16(6145);
				writer.writeInt32(-1);
				writer.writeInt16(8);
				writer.writeInt16(6403);
				writer.writeInt32(0);
				writer.writeCodePointLength(codePointPos);
				writer.writePacketLength(pos);
			}

			pos = writer.writePacketHeader((short)0x0001, (short)(DSS_CHAINED | DSS_SAME_CORRELATOR), corrId);
			len = writer.writeCodePoint((short)8202);
			// Write PKGNAMCSN
			writer.writePKGNAMCSN(packageConsistencyToken);
			// Write RDBCMTOK
			writer.writeInt16(5);
			writer.writeInt16(8453);
			writer.writeInt8(241);   
			writer.writeCodePointLength(len);

			// Write the packetlength
			writer.writePacketLength(pos);

			//write Data
			pos = 0;
			// Unlike EXCSQLSTT, this commit chaining does not exclude stored procedures.
			if ((implConn.inAutoCommit) && (implConn.outsideGlobalTransaction) && 
					(chainCommit)) {
				pos = writer.writePacketHeader((short)0x0003, (short)DSS_CHAINED, corrId++);
			} else if (executingBatch && !lastBatchStatement){
				pos = writer.writePacketHeader((short)0x0003, (short)DSS_CHAINED, corrId++);
			} else {
				pos = writer.writePacketHeader((short)0x0003, (short)0, corrId);
			}
			// Write SQLSTT
			len = writer.writeCodePoint((short)9236); 
			// From SQLAM 7 the statement is framed by a leading 0 byte, a 32-bit length and a
			// trailing 255 byte. Below that it is a 16-bit zero followed by a 16-bit-length
			// string.
			if (comm.SQLAMLevel >= 7) {
				writer.writeInt8(0x00);
				writer.writeEncodedStringWithLength32(sqlStatement,comm.SingleByteClientTransliterator);
				writer.writeInt8(255);
			} else {
				writer.writeInt16(0);
				writer.writeEncodedStringWithLength16(sqlStatement,comm.SingleByteClientTransliterator);
			}

			writer.writeCodePointLength(len);
			// Write the packetlength
			writer.writePacketLength(pos);
			if ((implConn.inAutoCommit) && (implConn.outsideGlobalTransaction) && 
					(chainCommit)) {
				// need to write an RDBCMM DSS

				//if XA we will write the SYNCCTL seperately
				if ((implConn.isXAImplConn)&&(!implConn.useMVSTwoPhaseCommit)){
					pos = writer.writePacketHeader((short)0x0001, (short)0, corrId);
					len = writer.writeCodePoint((short)4181);
					writer.writeInt16(5);
					writer.writeInt16(4487);
					writer.writeInt8(0x03);
					writer.writeInt16(8);
					writer.writeInt16(6145);
					writer.writeInt32(-1);
					writer.writeInt16(8);
					writer.writeInt16(6403);
					writer.writeInt32(268435456);
					
					writer.writeCodePointLength(len);
					writer.writePacketLength(pos);
				}else{
					// Start the DSS
					//we are not trying to coalesces DSS objects so we do not chain
					pos = writer.writePacketHeader((short)0x0001, (short)0, corrId);
					// Write the RDBCMM
					len = writer.writeCodePoint((short)8206);
					writer.writeCodePointLength(len);
					// RDBCMM has no data
					writer.writePacketLength(pos);
				}
			}
		} catch(Exception e) {
			try{
				writer.empty();
			}catch(UtilException ue){}

			//if we have a UtilException we throw a corresponding SQLException
			if (e instanceof UtilException)
				throw comm.exceptions.getException(e);
			else
				throw (SQLException) e;
		}

	}

	public boolean processCodePoint(int length, int codePoint, BaseWarnings warnings)
	throws SQLException {
		try {
			switch(codePoint) {
			case 16:
				// FDODSC
				processFDODSC(length,true);
				return true;
			case 5242:
				// FDODTA
				int expectedEndOfFDODTAPosition = (int)reader.getCurrentReadPosition() + length;
				processSQLCA(warnings);
				updateParameterData();
				//update data for and read any extdta for lobs
				int numParams = storedProcedureParams.size();
				for (int i = 0; i < numParams; i++) {
					DRDAParameter parameter = (DRDAParameter)storedProcedureParams.get(i);
					if (parameter.hasExtendedData && !parameter.readExtendedData)
						processEXTDTAParam(parameter,false);
				}
				return true;
			case 9227:
				// SQLCINRD
				processSQLCINRD();
				return true;
			case 8469:
				reader.readInt8();
				return true;
			case 8728:
				reader.readAndDiscardBytes(length);
				return true;
			case 8729:
			case 9235:
				return true;
			case 8450:
				// QRYPRCTYP
				queryProtocol = reader.readInt16();
				return true;
			case 8505:
				//read back the package id+csn for where the results will be
				numResultSets = length / 68;
				packageNameCsnList = new DRDAPkgNamCsn[numResultSets];
				for (int i = 0; i < numResultSets; i++) {
					reader.readAndDiscardBytes(4);//length+codepoint
					String pkgId = reader.readEncodedString(18,comm.defaultCCSIDTransliterator);
					String pkgCsn = reader.readEncodedString(18,comm.defaultCCSIDTransliterator);
					String collName = reader.readEncodedString(18,comm.defaultCCSIDTransliterator);
					String consToken = reader.readEncodedString(8,comm.transliteratorPool.getTransliteratorForCodePage("1252"));  
					short section = reader.readInt16();
					packageNameCsnList[i] = new DRDAPkgNamCsn(pkgId,pkgCsn,collName,section,consToken);
				}
				return true;
			case 9230:
				reader.readAndDiscardBytes(length);
				return true;
			case 8709:
				// OPNQRYRM
				if (numResultSets >= 1) {
					resultSetArray = new DB2ImplResultSet[numResultSets];
					createResultSetCaches(warnings);
				}
				isCursorOpen = true;
				moreData = true;
				resultType = 2;
				if(numResultSets >= 1)
					return false;
				return true;
			case 9224:
				// SQLCARD: record the update count of each batch statement
				if (executingBatch && currentUpdateCount < updateCounts.length) {
					processSQLCA(warnings);
					// The SQLCARD for the prepare consumes the flag and records no count.
					if (processingSQLCAforPrepare) {
						processingSQLCAforPrepare = false;
						return true;
					}
					if (exception != null && (currentExceptionCount == 0 || currentExceptionCount < numExceptions)) {
						currentExceptionCount++;
						updateCounts[currentUpdateCount++] = -3; // Statement.EXECUTE_FAILED
						return true;
					}
					updateCounts[currentUpdateCount++] = numRowsAffected;
					return true;
				}
				return super.processCodePoint(length,codePoint,warnings);
			case 9242:
				// QRYDSC
				processFDODSC(length,false);
				return true;
			case 9243:
				// QRYDTA
				this.queryDataLen = length;
				//mark position of the end of the query data, to be processed when rowset
				// navigation takes place
				this.queryDataEndPosition = reader.getCurrentReadPosition() + length;
	            // In process modes 0 and 1 the QRYDTA body is left unread for later rowset
	            // navigation, which uses queryDataEndPosition.
	            if ((processMode == PROCESS_UNTIL_ROW) || (processMode == PROCESS_UNTIL_ROW_OR_UPDATECOUNT))
	              return false;
	            reader.readInt8();
	            return true;
			default:
				return super.processCodePoint(length,codePoint,warnings);
			}
		} catch (UtilException ue) {
			// need to convert to a SQLException
			throw comm.exceptions.getException(ue);
		}	

	}

	/**
	 * Reads the replies for each result set into a byte buffer and builds one cached
	 * DB2ImplResultSet per entry of packageNameCsnList.
	 */
	private void createResultSetCaches(BaseWarnings warnings)
	throws UtilException, SQLException {
		//process each reply
		int ri =0;
		for (ri =0;ri < numResultSets ;ri++ ) {
			boolean contFetch = true;
			int i;
			int replySize;
			byte[] replyBytes = new byte[33000];
			i = 0;
			//read dss
			while ((contFetch)&&  !(reader.atEndOfReply())) { 
				replySize = reader.readInt16();
				int codePoint = reader.readInt16();
				// The body size excludes the 4 header bytes just read.
				replySize -= 4;  // already read length & codepoint
				switch (codePoint) {
				// fixed length queryinsid
				case 8539:
					packageNameCsnList[ri].queryInstanceId = new byte[replySize];  
					reader.readBytes(packageNameCsnList[ri].queryInstanceId,0,replySize);
					contFetch = true;
					break;  
				// OPNQRYRM   
				case 8709:
					contFetch = false;
					continue;
				// QRYDTA
				case 9243:
					// Rebuilds the QRYDTA header in the buffer so the cached bytes start with a
					// complete object.
					replySize += 4;
					replyBytes = ensureReplyCapacity(replyBytes, i + replySize);
					replyBytes[i++] = (byte) ((replySize >>> 8) & 0xff);
					replyBytes[i++] = (byte) ((replySize >>> 0) & 0xff);
					replyBytes[i++] = (byte) (9243 >>> 8);
					replyBytes[i++] = (byte) (9243 & 0xff);
					reader.readBytes(replyBytes,i,replySize -4);   
					i += (replySize-4);
					boolean contQueryDataFetch = true;
					//if there are no more bytes for the total reply stop continuing
					if (reader.getRemainingBytes() == 0L)
						contQueryDataFetch = false;
					while (contQueryDataFetch) {
						replySize = reader.readInt16();
						codePoint = reader.readInt16();
						// An OPNQRYRM ends this result set's data. Its header is already consumed.
						if (codePoint != 8709) {
							replyBytes = ensureReplyCapacity(replyBytes, i + replySize);
							// Later QRYDTA objects are appended without their headers. Other code
							// points keep theirs.
							if (codePoint != 9243) {
								replyBytes[i++] = (byte) ((replySize >>> 8) & 0xff);
								replyBytes[i++] = (byte) ((replySize >>> 0) & 0xff);
								replyBytes[i++] = (byte) (codePoint >>> 8);
								replyBytes[i++] = (byte) (codePoint & 0xff);
							}
							reader.readBytes(replyBytes,i,replySize - 4);
							i+= replySize - 4;
							if (reader.getRemainingBytes() == 0L)
								contQueryDataFetch = false;					 
						} else {
							contQueryDataFetch = false;
                                                }
					}
					contFetch = false;
					continue;
				default:
					processCodePoint(replySize,codePoint,warnings);
					contFetch = true;
					continue;
				}
			}
			resultSetArray[ri] = new DB2ImplResultSet(this,comm); 
			resultSetArray[ri].makeResultSetCached(replyBytes,i,columnDescriptions,parameterDescriptions,packageNameCsnList[ri],true);
			resultSetArray[ri].setImplStatement(implStmt);
			// Cleared so the next result set must supply its own descriptor.
			columnDescriptions = null;
		}//end for
	}

	/**
	 * Grows to at least required, doubling when that is larger. Example: 33000 with required 40000
	 * gives 66000.
	 */
	private static byte[] ensureReplyCapacity(byte[] buffer, int required) {
		if (required <= buffer.length)
			return buffer;
		byte[] larger = new byte[Math.max(required, buffer.length * 2)];
		System.arraycopy(buffer, 0, larger, 0, buffer.length);
		return larger;
	}

	// update Columns of query from descriptor if it exists or not
	public void updateColumnDescriptions(int dataType) throws UtilException {
		int startIndex = 0;
		int columnCount = columnDescriptions.count(startIndex);
		for (int i = 0; i < columnCount; i++) {
			// column metadata in DRDA is sent in groups of 84
			// so if we have skipped past 84 columns then 
			// read the 3 byte indicator for the next 84 column block
			if (i % 84 == 0 && i != 0)
				reader.readAndDiscardBytes(3);
			DRDAColumn column = (DRDAColumn)columnDescriptions.get(i + 1);
			column.fdocaType = reader.readInt8();
			column.type = DRDAUtil.Drda2JdbcType(column.fdocaType);
			// Check for nullability: odd FD:OCA types are nullable
			if (column.fdocaType % 2 == 0) {
				column.isNullable = ResultSetMetaData.columnNoNulls;
			} else {
				column.isNullable = ResultSetMetaData.columnNullable;
			} 
			switch(column.type) {
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
				column.setLongDataBuffer();
				// fall through
			case Types.BINARY:
				column.fdocaLen = reader.readInt16();
				column.precision = column.fdocaLen;
				// two hex digits per byte
				column.displaySize = 2 * column.fdocaLen;
				break;
			case Types.LONGVARCHAR:
				column.setLongDataBuffer();
				// fall through
			default:
				column.fdocaLen = reader.readInt16();
				column.precision = column.fdocaLen;
				column.displaySize = column.fdocaLen;
				column.fdocaScale = 0;
				column.scale = column.fdocaScale;
				column.transliterator = comm.SingleByteServerTransliterator;
				if( column.type == Types.TIMESTAMP) column.scale = 6;
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
				column.precision = reader.readInt8();
				column.scale = reader.readInt8();
				column.displaySize = column.precision + 3;
				// Packed decimal uses precision/2+1 bytes, so precision 5 gives 3 and precision 6
				// gives 4.
				column.fdocaLen = column.precision / 2 + 1; // bytes used by decimal data type
				break;
			case Types.INTEGER:
				column.fdocaLen = reader.readInt16();
				column.precision = 10;
				column.displaySize = 11;
				break;
			case Types.SMALLINT:
				column.fdocaLen = reader.readInt16();
				column.precision = 5;
				column.displaySize = 6;
				break;
			case Types.FLOAT:
			case Types.DOUBLE:
				column.fdocaLen = reader.readInt16();
				column.precision = 15;
				column.displaySize = column.precision + 7;
				break;
			case Types.REAL:
				column.fdocaLen = reader.readInt16();
				column.precision = 7;
				column.displaySize = column.precision + 6;
				break;
			}
		}
	}
}
