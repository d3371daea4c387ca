/*
 * Holds a CLOB either as a server locator, whose length and content are fetched on first use, or
 * as bytes already in a paged temp buffer. For a locator on an OS390 or AS400 server, the first
 * getLength, readData or writeData call runs a one-row query through the package manager. That
 * query casts the locator to a CLOB, reads the length and keeps the LOB buffer the reply fills.
 * Reads and searches decode bytes through the clob's transliterator, while writes encode text and
 * grow the recorded length. Positions passed in are 1-based and are turned into 0-based buffer
 * offsets.
 */
package com.ellefen.jdbc.db2;

import com.ellefen.jdbc.base.BaseImplClob;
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
import com.ellefen.util.UtilTransliterator;

import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Represents a Clob stored in a temporary buffer.
 */
public class DB2LargeImplClob extends BaseImplClob {

	static private String footprint = "$Revision:   3.20.1.0  $";
	
	/**
	 * Upper bound for write end positions, and the CLOB size used in the cast in the locator
	 * query.
	 */
	public static final int MAX_CLOB_SIZE = Integer.MAX_VALUE;
	
	DB2ImplConnection con;
	DB2ImplResultSet results;
	/**
	 * Stays -1 for a locator-backed clob until initialization, and grows as writes extend past the
	 * end.
	 */
	private long length;
	private UtilPagedTempBuffer clobData;
	private byte[] locator;
	private boolean isInitialized;
	public UtilTransliterator clobTransliterator;
	 
	/**
	 * Nothing is fetched here; length stays -1 and clobData stays null until initClobData runs.
	 */
	public DB2LargeImplClob(byte[] locator, DB2ImplConnection con, UtilTransliterator encoding) throws SQLException {
		super(con.exceptions);
		this.locator = locator;
		this.length = -1;
		this.con = con;
		this.isInitialized = false;
		clobTransliterator = encoding;
	}
	
	/**
	 * Buffer-backed clob, as built by readClob; the length is taken as given and no server query
	 * is ever made.
	 */
	public DB2LargeImplClob(long length, DB2ImplConnection con, UtilPagedTempBuffer clobData, UtilTransliterator encoding) throws SQLException {
		super(con.exceptions);
		this.locator = null;
		this.length = length;
		this.con = con;
		this.isInitialized = true;
		clobTransliterator = encoding;
		this.clobData = clobData;
	}
	
	/**
	 * Only OS390 and AS400 servers get a server fetch. For any other server isInitialized stays
	 * false, so each later call comes back here and clobData remains null.
	 */
	private void initClobData() throws SQLException {
		if ((con.comm.serverOS == DRDAConstants.SERVER_OS_OS390) || (con.comm.serverOS == DRDAConstants.SERVER_OS_AS400)) {
			initClobDataHost();
		}
	}
	
	/**
	 * Reads the clob length and data from the server using the clob locator.
	 */
	private void initClobDataHost() throws SQLException
	{
		
		
		// Set first, so that even if the query below fails, later calls do not repeat it.
		isInitialized = true;
		// The locator is bound as the single parameter and cast to the largest CLOB size, so the
		// one-row dummy-table query returns the whole value.
		String lobSql = "SELECT CAST (? AS CLOB(" + MAX_CLOB_SIZE + ")) FROM SYSIBM.SYSDUMMY1 FOR FETCH ONLY";
		DRDAByteOrderedDataReader reader = con.comm.createReader();
		reader.setToBigEndian();
		
		BaseParameters argumentParameters = new BaseParameters(1, con.exceptions);
		BaseParameter argument = new BaseParameter(Types.CLOB, 2 , locator);
		argumentParameters.set(1, 1, argument);
		DRDAParameter drdaParam = new DRDAParameter(argument, 26, 4, 0, false);
		drdaParam.isLobLocator = true;
		

		// A free package section is taken for this query and, in the finally block, marked -1
		// whether or not the query succeeds.
		int sectionNumber = con.comm.packageManager.getAvailableSectionNumber(false,false);
		String packageName = con.comm.packageManager.getPackageName(false);
		DRDAPkgNamCsn pkgCsn = new DRDAPkgNamCsn(con.databaseName, con.collectionId, packageName, sectionNumber, null);
		try {
		final DRDAQueryStatementRequest request = new DRDAQueryStatementRequest(con, con.comm, reader, con.dataWriter, pkgCsn);
		
		request.setParameters(argumentParameters);
		request.chainCommit = false;
		request.lobLocParam = drdaParam;
		
		// Prepare and open are queued and sent together in one submit; the reply is then processed
		// only until the first row is available.
		request.writePRPSQLSTT(lobSql, true, false);
		
		request.openQuery(con.warnings, false);
		request.submitRequest();
		request.processMode = DRDARequest.PROCESS_UNTIL_ROW;
		request.processReply(con.warnings);

		// Wrapping the request copies its cursor state into the result set; useOUTOVRlob is
		// switched off on that copy before the fetch.
		results = new DB2ImplResultSet(request, con.comm);
		results.request.useOUTOVRlob = false;
		
		//Check the length
		results.fetchAtPosition(0);
		// The first column of the first fetched row, read as a long, becomes the clob length.
		length = results.getData(1, 5).getLong(con.exceptions);
		
		//If length is 0 then we can set that length and create clobData but not send any data requests for data.
		if (length == 0)
			clobData = new UtilPagedTempBuffer();
		else if (con.comm.serverType == DRDAConstants.SERVER_TYPE_UDB)
		{
			// For UDB, processing the rest of the current reply fills lobBuffer. Other servers
			// need an explicit continue-query round trip to receive the first chunk.
			request.processReply(con.warnings);

			clobData = request.lobBuffer;
		}
		else
		{
			//Get first chunk.
			results.request.discardReplyBytes();
			results.request.continueQuery(con.warnings);

			request.submitRequest();

			request.processReply(con.warnings);	
			
		
			clobData = request.lobBuffer;
		}
		
		// Leftover reply bytes are discarded before the finally block closes the result set.
		request.discardReplyBytes();
		} finally {
			try {
				if (results != null)
					results.close();
			} finally {
				con.comm.packageManager.markThisSectionNumber(pkgCsn, -1);
			}
		}
		
	}

	public UtilPagedTempBuffer getData()
	{
		return clobData;
	}
	
	public long getLength() throws SQLException {
		
		if (!isInitialized)
			initClobData();
		
		return length;
		
	}

	/**
	 * Once the buffer is dropped, later readData and writeData calls throw exception 6009.
	 */
	public void close() throws SQLException {
		clobData = null;
	}

	public int getCharacterEncoding() {

		return 1;
		
	}

	/**
	 * Each call decodes the buffer as ASCII from the start, skips srcPosition - 1 bytes, then
	 * reads until maxLen bytes or the clob end. For example, length 10, srcPosition 8 and maxLen 5
	 * give bytesRemaining 10 - 7 = 3, covering positions 8 to 10. A maxLen of 0 or less returns 0
	 * without touching the buffer.
	 */
	public int readData(byte[] target, int destPosition, long srcPosition, int maxLen) throws SQLException {
			int bytesExtracted = 0;
			int bytesRead = 0;
			if (!isInitialized)
				initClobData();

			if (maxLen > 0)
			{
				if (clobData == null)
				{
					throw exceptions.getException(6009);
				}
				// A srcPosition of length + 1 passes this check, and then bytesRemaining becomes
				// 0, so the call returns 0.
				if ((srcPosition - 1) > length) // Clob does not start at this position.
				{
					String[] str=new  String[2];
					str[0] = String.valueOf(srcPosition);
					str[1] = String.valueOf(length);
					throw exceptions.getException(7081, str);
				}
				try
				{
					InputStream toExtract = clobTransliterator.decodeAsAsciiStream(clobData.getInputStream());
					toExtract.skip(srcPosition - 1);
										
					int bytesRemaining = maxLen;
					int destPos = destPosition;
					if (((srcPosition - 1) + bytesRemaining) > length)
						bytesRemaining = ((int) length - (int) (srcPosition - 1));
					
					while (bytesRemaining != 0) {					
						bytesRead = toExtract.read(target, destPos, bytesRemaining);
						if (bytesRead < 0)
							break;
						bytesRemaining -= bytesRead;
						destPos += bytesRead;
						bytesExtracted += bytesRead;
					}
					return bytesExtracted;
				}
				catch (Exception ioe)
				{
					throw con.exceptions.getException(ioe);
				}
			}
			return bytesExtracted;
	}

	/**
	 * Rejects writes that end beyond MAX_CLOB_SIZE or that start more than one past the end, so a
	 * write may append but cannot leave a gap. With length 10, startPos 11 is accepted and
	 * startPos 12 throws 7081.
	 */
	public int writeData(long startPos, byte[] srcData, int srcStartPos, int srcCount) throws SQLException {
		int numCharsInSrc = 0;
		if (!isInitialized)
			initClobData();
		
		if (((startPos + srcCount) - 1) > MAX_CLOB_SIZE) {
			//Contents of Large object exceed max size
			String[] str=new  String[1];
			str[0] = Integer.toString(MAX_CLOB_SIZE);
			throw exceptions.getException(7077, str);
		}

		if ((startPos - 1) > length) // don't allow to insert past end of buffer
		{
			String[] str=new  String[2];
			str[0] = String.valueOf(startPos);
			str[1] = String.valueOf(length);
			throw exceptions.getException(7081, str);
		}
		
		//report missing data instead of a NullPointerException
		if (clobData == null)
		{
			throw exceptions.getException(6009);
		}
		
		try {
			// srcData is turned into a String with the platform default charset and re-encoded by
			// the transliterator. The buffer write then applies srcStartPos and srcCount to the
			// encoded bytes.
			String data = new String(srcData);
			byte[] encodedData = clobTransliterator.encode(data);
			numCharsInSrc = clobData.write((startPos -1), encodedData, srcStartPos, srcCount);
		} catch (UtilException ue) {			
			throw con.exceptions.getException(ue);
		}
		
		//Length is zero, then we need to set the length
		if (length == 0) {
			length = numCharsInSrc;
		} else {
			// With length 10, writing 5 bytes at startPos 8 gives max(10, 7 + 5) = 12.
			length = Math.max(length, (startPos - 1) + numCharsInSrc);
		}
		
		return numCharsInSrc;
	}

	public boolean supportsSearch() {
		return true;
	}
	
	// Start position is 1 based
	public long find(String pattern, long start) throws SQLException {
		char c1;
		long pos;
		long rtnIndex;
		long matchIndex = 0;

		// Calling getLength first initializes a locator-backed clob. Buffer bytes are then decoded
		// one at a time and compared with the pattern. On a mismatch, the scan restarts one byte
		// after the current match start and looks forward for the pattern's first character. It
		// returns -1 when the end is reached before a full match.
		long len = getLength();
		pos = start - 1;
		long pattLen = pattern.length();

		// (pos == len) means at the end of the string
		// (matchIndex == pattLen) means at the end of the pattern string
		rtnIndex = pos; // start of the current match
		byte[] bytes = new byte[1];
		try {
			while ((matchIndex < pattLen))
			{
				if (pos == len) {
					return -1;
				}

				c1 = (pattern.charAt((int) (matchIndex++)));
				bytes[0] = clobData.read(pos++);
				if (c1 != clobTransliterator.decode(bytes, 0, 1).charAt(0)) {
					// Does this char match the first char in the pattern?
					matchIndex = 0;
					c1 = (pattern.charAt((int) (matchIndex++)));
					pos = rtnIndex + 1;
					do {
						if (pos == len) {
							// No more matches
							return -1;
						}
						bytes[0] = clobData.read(pos++);
					} while (c1 != clobTransliterator.decode(bytes, 0, 1).charAt(0));
					// The byte just read matched the pattern's first character, so it becomes the
					// new match start and matchIndex already stands at 1.
					rtnIndex = pos - 1;
				}
			}
		} catch (Exception e) {
			throw exceptions.getException(e);
		}
		// Turns the 0-based match start back into a 1-based one; an empty pattern returns start
		// unchanged.
		return rtnIndex + 1;
	}

	/**
	 * Only the recorded length changes; buffer bytes beyond it stay in place, but readData and
	 * find stop at the new length.
	 */
	public void truncate(long truncateLength) throws SQLException {
		length = truncateLength;
		
	}
	
	
}
