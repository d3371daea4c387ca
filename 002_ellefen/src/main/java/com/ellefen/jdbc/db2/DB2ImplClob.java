/*
 * Holds character large object content in a fixed 32700-byte array and serves reads, writes,
 * searches and truncation on it, all using 1-based positions. The constructor fills the array once
 * from a Reader, keeping one byte (the low 8 bits) per character. The length field tracks how many
 * leading bytes are in use. readData, writeData, find and truncate first check that the array
 * still exists, so after close() or a read failure they all raise the same error.
 */
package com.ellefen.jdbc.db2;

import com.ellefen.jdbc.base.BaseImplClob;
import com.ellefen.util.UtilBoyerMooreSearchStrategy;
import com.ellefen.util.UtilBruteForceSearchStrategy;
import com.ellefen.jdbc.sforce.util.UtilDebug;
import com.ellefen.util.UtilException;
import com.ellefen.jdbc.sforce.util.UtilSearchStrategy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

public class DB2ImplClob extends BaseImplClob {

	// ----------------------------- Footprint -------------------------------

	static private String footprint="$Revision:   3.5.2.0  $";

	// ------------------------- Private Fields ------------------------------

	private long length = -1;
	/**
	 * Backing store, allocated at MAX_CLOB_SIZE whatever the content size; length, not the array
	 * size, marks the used prefix. Null after close() or an I/O failure while loading.
	 */
	private byte [] clobData = null;
	/**
	 * Upper bound in bytes for both the initial load and later writes; it is passed as the
	 * argument of the size-limit error.
	 */
	private static final int MAX_CLOB_SIZE = 32700;

	// -------------------------- Constructor --------------------------------

	public DB2ImplClob(Reader reader, 
					   DB2ImplConnection connection) throws SQLException {
		super(connection.exceptions);
		try {
			// The size-limit SQLException raised while loading reaches the caller unchanged.
			initClobData( reader );
		} catch (SQLException e) {
			throw e;
		}
	}

	// -------------------------- Methods ---------------------------------

	private void initClobData( Reader reader ) throws SQLException {
		int currentPos = 0;
		BufferedReader bufReader = new BufferedReader( reader );
		// The array is allocated at full size before reading, so even a short value occupies 32700
		// bytes.
		clobData = new byte[MAX_CLOB_SIZE];
		
		try {
			int currentChar = bufReader.read();
			while( currentChar != -1 ) {
				// Checked before storing, so exactly 32700 characters fit and only a 32701st
				// character raises the error.
				if( currentPos >= MAX_CLOB_SIZE ) {
					String [] exceptionArgs = { String.valueOf( MAX_CLOB_SIZE ) };
					throw super.exceptions.getException(7077, exceptionArgs);
				}
				// Only the low 8 bits of each char are kept: 'A' (65) is stored as 65, while a
				// char above 255 keeps just its low byte.
				clobData[currentPos] = (byte) ( currentChar & 0xFF );
				currentPos++;
				currentChar = bufReader.read();
			}
			// Set only after the whole stream is read, so length stays -1 if reading fails part
			// way.
			length = currentPos;
		} catch( IOException ioe ) {
			// On an I/O error the debug assertion fires and the array is dropped, so later data
			// calls raise the closed error.
			UtilDebug.assert_( "Error reading clob data", false );
			clobData = null;
		}
	}

	public byte [] getData() {
		return clobData;
	}

	public long getLength() throws SQLException {
		return length;
	}

	public void close() throws SQLException {
		clobData = null;
	}

	public int getCharacterEncoding() {
		return 1;
	}

	public int readData(byte[] buffer, int byteOffset,
						long writeOffset, int size) throws SQLException {
		if( clobData == null ) {		
			throw super.exceptions.getException(6009);
		}
		// writeOffset is a 1-based position here: position 1 copies from index 0, and size bytes
		// are returned as read.
		System.arraycopy( clobData, (int) ( writeOffset - 1 ), buffer, byteOffset, size );
		return size;
	}

	public int writeData(long writeOffset, byte[] data,
						 int byteOffset, int size) throws SQLException {
		if( clobData == null ) {		
			throw super.exceptions.getException(6009);
		}
		// The last byte written lands at index writeOffset - 2 + size, so a write ending exactly
		// at byte 32700 passes; writeOffset 32700 with size 2 fails.
		if( size + writeOffset - 1 > MAX_CLOB_SIZE ) {
			String [] exceptionArgs = { String.valueOf( MAX_CLOB_SIZE ) };
			throw super.exceptions.getException(7077, exceptionArgs);
		}
		System.arraycopy( data, byteOffset, clobData, (int) ( writeOffset - 1 ), size );
		// For an empty value the new length is simply the end of the write: writeOffset 1, size 5
		// gives 5.
		if( length == 0 ) {
			length = writeOffset - 1 + size;
		} else {
			// Bytes written past the current end. Example: length 10, writeOffset 8, size 5 gives
			// 5 - (10 - 7) = 2, so length becomes 12; a write ending inside the value gives a
			// negative result and leaves length unchanged.
			long overlapLength = size - ( length - ( writeOffset - 1 ) );
			if( overlapLength >= 0 ) {
				length += overlapLength;
			}
		}
		return size;
	}

	public boolean supportsSearch() {
		return true;
	}

	public long find(String searchStrg, long offset)
		throws SQLException {
		if( clobData == null ) {
			throw super.exceptions.getException(6009);
		}
		UtilSearchStrategy searchStrategy = null;
		// Patterns longer than 2 characters use Boyer-Moore; 1- and 2-character patterns use brute
		// force.
		if( searchStrg.length() > 2 ) {
			searchStrategy = new UtilBoyerMooreSearchStrategy();
		}
		else {
			searchStrategy = new UtilBruteForceSearchStrategy();
		}
		int nextPos = -1;
		// Converts the 1-based start position to the 0-based index the search strategies take.
		offset -= 1;
		try {
			try {
				// ISO-8859-1 maps characters 0–255 to the same byte values the loader stored, so
				// the pattern bytes match the stored bytes; the platform default charset is used
				// only if that charset is unavailable.
				nextPos = searchStrategy.find( clobData, searchStrg.getBytes("ISO-8859-1"), (int) offset );
			} catch( UnsupportedEncodingException uee ) {
				nextPos = searchStrategy.find( clobData, searchStrg.getBytes(), (int) offset );
			}
		} catch( UtilException ue ) {
			throw new SQLException( ue.getMessage() );
		}
		// Converts the 0-based hit back to a 1-based position; -1 (not found) is returned as is.
		if( nextPos != -1 )
			return nextPos + 1;
		return nextPos;
	}

	public void truncate(long readPosition) throws SQLException {
		if( clobData == null ) {
			throw super.exceptions.getException(6009);
		}
		// Keeps the first readPosition bytes and zeroes the rest of the used prefix: length 10,
		// truncate(4) clears indices 4 to 9 and sets length to 4.
		long i = readPosition;
		while( i < length ) {
			clobData[ (int) i ] = 0;
			i++;
		}
		length = readPosition;
	}
}
