/*
 * Wraps a DRDA result-set request so that rows can be fetched, column values read and the server
 * cursor closed. It can also cache rows or write CLOB values to a file. A result set is built from
 * a DRDAResultSetRequest directly, or by copying cursor state from a DRDAStatementRequest.
 * fetchAtPosition advances through the request, getData reads columns and rewrites values for
 * metadata result sets, and close drains the reply and then closes the query. makeResultSetCached
 * swaps in a new request that reads from a private buffer copy of reply bytes already received.
 * readClob and writeClob share one layout: a long length followed by the character bytes.
 */
package com.ellefen.jdbc.db2;

import com.ellefen.jdbc.base.BaseColumns;
import com.ellefen.jdbc.base.BaseData;
import com.ellefen.jdbc.base.BaseImplClob;
import com.ellefen.jdbc.base.BaseImplResultSet;
import com.ellefen.jdbc.base.BaseParameters;
import com.ellefen.jdbc.db2.drda.DRDAByteOrderedDataReader;
import com.ellefen.jdbc.db2.drda.DRDACommunication;
import com.ellefen.jdbc.db2.drda.DRDAConstants;
import com.ellefen.jdbc.db2.drda.DRDAPkgNamCsn;
import com.ellefen.jdbc.db2.drda.DRDARequest;
import com.ellefen.jdbc.db2.drda.DRDAResultSetRequest;
import com.ellefen.jdbc.db2.drda.DRDAStatementRequest;
import com.ellefen.util.UtilException;
import com.ellefen.util.UtilPagedTempBuffer;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * A ResultSet object is a table containing rows of data that satisfy the
 * conditions of a SQL statement.
 */
public class DB2ImplResultSet extends BaseImplResultSet {

	static private String footprint = "$Revision:   3.36.1.0  $";

	// request used to generate data for this ResultSet object
	DRDAResultSetRequest request;
	/**
	 * Set once close finishes, or by the no-argument constructor; while true, fetchAtPosition
	 * reports no rows and close does nothing.
	 */
	boolean isClosed;
	// Communication layer to remote server.
	DRDACommunication comm;

	/**
	 * Becomes true only in makeResultSetCached, after the request has been replaced by one reading
	 * from a local buffer.
	 */
	boolean isCachedResultSet;

	public DB2ImplResultSet(DRDAResultSetRequest request, DRDACommunication comm) throws SQLException {

		super();

		this.request = request;		
		isClosed = false;
		isCachedResultSet = false;
		this.comm = comm;

	}

	/**
	 * Builds a fresh result-set request that shares the statement's connection, reader and writer.
	 * It copies the column and parameter descriptions, LOB settings, query data position and
	 * cursor flags, so reading continues where the statement's reply processing stopped.
	 */
	public DB2ImplResultSet(DRDAStatementRequest request, DRDACommunication comm) throws SQLException {
		super();

		this.request = new DRDAResultSetRequest(request.implConn, request.comm, request.reader, request.writer, request.packageConsistencyToken);

		this.request.columnDescriptions = request.columnDescriptions;
		this.request.parameterDescriptions = request.parameterDescriptions;
		this.request.chainCommit = request.chainCommit;
		this.request.lobLocParam = request.lobLocParam;
		this.request.useOUTOVRlob = request.useOUTOVRlob;
		this.request.queryDataEndPosition = request.queryDataEndPosition;
		this.request.queryDataLen = request.queryDataLen;
		this.request.isCursorOpen = request.isCursorOpen;
		this.request.isCursorHeldOpen = request.isCursorHeldOpen;
		this.request.moreData = request.moreData;
		this.request.hasClobColumns = request.hasClobColumns;
		this.request.hasLobCols = request.hasLobCols;

		isClosed = false;
		isCachedResultSet = false;
		this.comm = comm;

	}

	// This constructor is used only for creating an ImplResultSet instance and
	// marking it closed.
	public DB2ImplResultSet() throws SQLException {
		super();
		isClosed = true;
	}

	/**
	 * Remaining rows and any unread reply data are consumed first, so the close-query reply is the
	 * next thing the shared reader sees.
	 */
	public void close() throws SQLException {
		try {
			if (!isClosed) {
				request.discardRemainingRows();

				if (!request.reader.atEndOfReply())
					request.processReply(warnings);

				if (request.isCursorOpen) {
					// close the query on the server if it was opened and not
					// closed already
					if (comm.serverType == DRDAConstants.SERVER_TYPE_UDB && implStatement != null)
					{
						// With a UDB server and an owning statement, the cursor is closed only
						// when the statement recorded no result-set array or at most one entry.
						// With more entries the cursor stays open on the server, yet this object
						// is still marked closed.
						if (((DB2ImplStatement) implStatement).resultSetArray == null || ((DB2ImplStatement) implStatement).resultSetArray.length <= 1)
						{
							// we can close the cursor here if we are the only result set.  otherwise it might be needed again
							// later.
							request.closeQuery(warnings);

							request.submitRequest();

							request.processReply(warnings);
							
							// In autocommit outside a global transaction, package section usage is
							// refreshed once the cursor has been closed.
							if (comm.implConn.inAutoCommit && comm.implConn.outsideGlobalTransaction) {
								// update the package sections in use
								comm.implConn.comm.packageManager.updatePackageSections();
							}
						}
					} else {
						// close the cursor here immediately
						request.closeQuery(warnings);
						
						// For a non-UDB server, or a result set with no statement, an open cursor
						// is closed right away. The close-query command is queued, then submitted,
						// then its reply is processed.
						request.submitRequest();
						
						request.processReply(warnings);
						
						if (comm.implConn.inAutoCommit && comm.implConn.outsideGlobalTransaction) {
							// update the package sections in use
							comm.implConn.comm.packageManager.updatePackageSections();
						}
					}
				}
				// all done with this ResultSet object
				isClosed = true;
			}
		} catch (UtilException ue) {
			// isClosed is set only after every step above succeeds, so after a failure close can
			// be called again.
			throw comm.exceptions.getException(ue);
		}

	}

	/**
	 * Pages are not applicable in the case of record blocking.
	 */
	public boolean fetchAtPosition(int position) throws SQLException {
		// The position argument is ignored; each call reads the next row from the request, so rows
		// are reachable only in order.
		if (isClosed)
			return false;

		if (request.getNextRow(warnings))
			return true;
		else
			return false;
	}

	/**
	 * Reads the column through the request. When the owning statement marks this as a metadata
	 * result set (nonzero databaseMetaDataResultSet), it then trims padded strings and rewrites
	 * values by result-set kind. For example, under kind 1 a column 2 value "ABC  " comes back as
	 * "ABC".
	 */
	public BaseData getData(int columnIndex, int columnType) throws SQLException {
		BaseData data;
		data = request.getColumnBaseDataObject(columnIndex, columnType, warnings);

		if (implStatement != null && implStatement.databaseMetaDataResultSet != 0) {
			switch (implStatement.databaseMetaDataResultSet) {
			case 1:
				if (columnIndex == 2 && data.data != null) {
					data.data = ((String) data.data).trim();
				}
				break;
			case 2:
				if ((columnIndex == 2 || columnIndex == 6) && data.data != null) {
					data.data = ((String) data.data).trim();
				}
				if (columnIndex == 5) { // DATA_TYPE
					// convert DB2 type to JDBC Type
					BaseData typeData = request.getColumnBaseDataObject(columnIndex + 1, 10, warnings);
					// The next column (index + 1) is read as a string, converted from a DB2 type
					// name through drdaUtil, and the converted value replaces this column's data.
					data.setData(4, request.drdaUtil.DB2ToJdbcTypeName(typeData.getString(-1, exceptions)));
				}
				// Only for an AS400 server, column 11's text is mapped case-insensitively to
				// DatabaseMetaData nullability: N means no nulls, Y means nullable, and anything
				// else means unknown.
				if (comm.serverOS == DRDAConstants.SERVER_OS_AS400 && columnIndex == 11) {
					if (data.getString(-1, exceptions).equalsIgnoreCase("N")) {
						data.setData(4, new Integer(java.sql.DatabaseMetaData.columnNoNulls));
					} else if (data.getString(-1, exceptions).equalsIgnoreCase("Y")) {
						data.setData(4, new Integer(java.sql.DatabaseMetaData.columnNullable));
					} else {
						data.setData(4, new Integer(java.sql.DatabaseMetaData.columnNullableUnknown));
					}
				}
				break;
			case 5:
				if ((columnIndex == 2 || columnIndex == 3) && data.data != null) {
					data.data = ((String) data.data).trim();
				}
				break;
			case 6:
				if (columnIndex == 2 && data.data != null) {
					data.data = ((String) data.data).trim();
				}
				if ((columnIndex == 4 || columnIndex == 7) && data.data != null) {
					data.data = ((String) data.data).trim();
				}
				if (columnIndex == 6) { // DATA_TYPE
					// convert DB2 type to JDBC Type
					BaseData typeData = request.getColumnBaseDataObject(columnIndex + 1, 10, warnings);
					data.setData(4, request.drdaUtil.DB2ToJdbcTypeName(typeData.getString(-1, exceptions)));
				}
				// On AS400, column 5's text is mapped case-insensitively to procedure column kinds
				// IN, INOUT or OUT; any other text gives procedureColumnUnknown.
				if (comm.serverOS == DRDAConstants.SERVER_OS_AS400 && columnIndex == 5) {
					if (data.getString(-1, exceptions).equalsIgnoreCase("IN")) {
						data.setData(4, new Integer(java.sql.DatabaseMetaData.procedureColumnIn));
					} else if (data.getString(-1, exceptions).equalsIgnoreCase("INOUT")) {
						data.setData(4, new Integer(java.sql.DatabaseMetaData.procedureColumnInOut));
					} else if (data.getString(-1, exceptions).equalsIgnoreCase("OUT")) {
						data.setData(4, new Integer(java.sql.DatabaseMetaData.procedureColumnOut));
					} else {
						data.setData(4, new Integer(java.sql.DatabaseMetaData.procedureColumnUnknown));
					}
				}
				// On AS400, column 12's NO and YES become procedure nullability constants, and any
				// other value becomes procedureNullableUnknown.
				if (comm.serverOS == DRDAConstants.SERVER_OS_AS400 && columnIndex == 12) {
					if (data.getString(-1, exceptions).equalsIgnoreCase("NO")) {
						data.setData(4, new Integer(java.sql.DatabaseMetaData.procedureNoNulls));
					} else if (data.getString(-1, exceptions).equalsIgnoreCase("YES")) {
						data.setData(4, new Integer(java.sql.DatabaseMetaData.procedureNullable));
					} else {
						data.setData(4, new Integer(java.sql.DatabaseMetaData.procedureNullableUnknown));
					}
				}
				break;
			case 7:
				if (columnIndex == 3) { // DATA_TYPE
					// convert DB2 type to JDBC Type
					BaseData typeData = request.getColumnBaseDataObject(columnIndex + 1, 10, warnings);
					data.setData(4, request.drdaUtil.DB2ToJdbcTypeName(typeData.getString(-1, exceptions)));
				}
				break;
			case 9:
			case 14:
				if (columnIndex == 2 && data.data != null)
					data.data = ((String) data.data).trim();
				break;
			case 10:
				if ((columnIndex == 6 || columnIndex == 4 || columnIndex == 8) && data.data != null) {
					data.data = ((String) data.data).trim();
				}
				// also apply the handling of cases 11 and 12
			case 11:
			case 12:
				if (((columnIndex == 2) || (columnIndex == 6)) && data.data != null) {
					data.data = ((String) data.data).trim();
				}
				// On AS400, column 11's code is compared case-sensitively and replaced by an
				// integer: A gives 3, C gives 0, N gives 2, R gives 1, and any other code also
				// gives 3.
				if (columnIndex == 11 && comm.serverOS == DRDAConstants.SERVER_OS_AS400) {
					if (data.getString(-1, exceptions).equals("A"))
					{
						data.setData(4, new Integer(3));
					} else if (data.getString(-1, exceptions).equals("C"))
					{
						data.setData(4, new Integer(0));
					} else if (data.getString(-1, exceptions).equals("N"))
					{
						data.setData(4, new Integer(2));
					} else if (data.getString(-1, exceptions).equals("R"))
					{
						data.setData(4, new Integer(1));
					} else {
						data.setData(4, new Integer(3));
					}
				}
				break;
			case 15:
				if ((columnIndex == 1 || columnIndex == 2) && data.data != null) {
					data.data = ((String) data.data).trim();
				}
				break;
			case 16:
				// Column 7 is set to null for this kind whatever it held, before the trims this
				// kind shares with case 13.
				if (columnIndex == 7 && data.data != null)
					data.data = null; // FILTER_CONDITION
				if ((columnIndex == 2 || columnIndex == 4 || columnIndex == 5 || columnIndex == 6) && data.data != null) {
					data.data = ((String) data.data).trim();
				}
				// also apply the trimming of case 13
			case 13:
				if ((columnIndex == 2 || columnIndex == 5 || columnIndex == 13) && data.data != null) {
					data.data = ((String) data.data).trim();
				}
				break;
			}
		}

		return data;
	}

	/**
	 * Copies the given reply bytes into a paged temp buffer and builds a new request over a reader
	 * on that buffer with the given length. The new request keeps the old request's connection and
	 * writer. Its reply is processed until the first row or update count. The cursor is then
	 * marked open with more data, so fetchAtPosition reads rows from the copy instead of the
	 * network.
	 */
	public void makeResultSetCached(byte[] resultArray, int length, BaseColumns columns, BaseParameters parameters, DRDAPkgNamCsn pkgNamCsn, boolean isStoredProcedureRS) throws SQLException {
		try
		{
			isCachedResultSet = true;
			//Move result buffer to a new buffer for detached result set.
			UtilPagedTempBuffer resultBuffer = new UtilPagedTempBuffer();
			resultBuffer.write(0L, resultArray);
			final DRDAByteOrderedDataReader reader2 = comm.createReader(resultBuffer, length);

			request = new DRDAResultSetRequest(request.implConn, request.comm, reader2, request.writer, pkgNamCsn);
			request.setParameters(parameters);
			request.isStoredProcedureRS = isStoredProcedureRS;
			request.columnDescriptions = columns;
			request.isCachedRequest = true;

			request.processMode = DRDARequest.PROCESS_UNTIL_ROW_OR_UPDATECOUNT;
			request.processReply(warnings);
			request.isCursorOpen = true;
			request.moreData = true;
		}
		catch (UtilException ue)
		{
			throw comm.exceptions.getException(ue);
		}
	}

	public BaseColumns getColumnDescriptions() {
		return request.columnDescriptions;
	}

	protected boolean setupForNextResultSetInMultipleResult() throws SQLException {
		// nothing to set up here
		return true;
	}

	/**
	 * Reads the long length written by writeClob, then that many bytes. Values under 32700 bytes
	 * are decoded with code page 1252 and wrapped in a DB2ImplClob backed by a character reader.
	 * Larger values are copied undecoded into a paged temp buffer and wrapped in a
	 * DB2LargeImplClob with a 1252 transliterator.
	 */
	public BaseImplClob readClob(RandomAccessFile file) throws SQLException, IOException {
		try {
			long length = file.readLong();
			if (length < 32700) // for now just assume less than 32700 means
				// small Clob
			{
				byte[] clobBytes = new byte[(int) length];
				file.read(clobBytes, 0, (int) length);
				String clobString = comm.transliteratorPool.getTransliteratorForCodePage("1252").decode(clobBytes, 0, clobBytes.length);
				CharArrayReader cReader = new CharArrayReader(clobString.toCharArray());
				return new DB2ImplClob(cReader, comm.implConn);
			} else // for now just assume anything greater than 32700 means
				// large Clob
			{
				UtilPagedTempBuffer tmpBuf = new UtilPagedTempBuffer();
				byte[] bytebuf = new byte[32000];
				int totalBytes = (int) length;
				int bytesRead = 0;
				long offset = 0;

				while (totalBytes > 0) {
					// When each read fills its request, a length of 70000 is copied as 32000,
					// 32000, then 6000 bytes, each chunk written at the running offset.
					int curReadLen = Math.min(32000, totalBytes);
					bytesRead = file.read(bytebuf, 0, curReadLen);
					tmpBuf.write(offset, bytebuf, 0, bytesRead);
					totalBytes -= bytesRead;
					offset += bytesRead;
				}

				// always code page 1252
				return new DB2LargeImplClob(length, comm.implConn, tmpBuf, comm.transliteratorPool.getTransliteratorForCodePage("1252"));
			}
		}
		catch (UtilException ue)
		{
			// Buffer errors here become a plain SQLException carrying only the message.
			throw new SQLException(ue.getMessage());
		}
	}
	/**
	 * Writes the length as a long, then the content. A DB2ImplClob's bytes are written directly.
	 * Any other clob is handled as a DB2LargeImplClob: its buffer is decoded to ASCII through its
	 * transliterator and copied in chunks of up to 16384 bytes until length bytes have been
	 * written.
	 */
	public void writeClob(RandomAccessFile file, BaseImplClob clob) throws SQLException, IOException {

		if (clob instanceof DB2ImplClob) {
			long length = ((DB2ImplClob) clob).getLength();
			file.writeLong(length);
			file.write(((DB2ImplClob) clob).getData(), 0, (int) length);
		}
		else
		{
			try
			{

				long length = ((DB2LargeImplClob) clob).getLength();
				file.writeLong(length);

				UtilPagedTempBuffer clobData = ((DB2LargeImplClob) clob).getData();

				//Decode the clob data as an ASCII stream.
				InputStream clobStream = ((DB2LargeImplClob) clob).clobTransliterator.decodeAsAsciiStream(clobData.getInputStream());
				int totalBytes = (int) length;
				int bytesRead;

				byte[] bytebuf = new byte[16384];

				while (totalBytes > 0) {
					int curReadLen = Math.min(16384, totalBytes);
					bytesRead = clobStream.read(bytebuf, 0, curReadLen);

					file.write(bytebuf, 0, bytesRead);	
					totalBytes -= bytesRead;
				}
			}
			catch (UtilException ue)
			{
				throw comm.exceptions.getException(ue);	
			}
			catch (IOException ioe)
			{
				throw comm.exceptions.getException(ioe);
			}


		}
	}
	public int getColumnAccess() {
		return 2;
	}
}
