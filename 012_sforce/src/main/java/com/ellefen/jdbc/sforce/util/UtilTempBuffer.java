/*
 * Contract for a random-access byte buffer addressed by long positions. Bytes are written or read
 * at a position, filled from a UtilDataProvider, drained to a UtilDataConsumer, or reached through
 * plain streams. Positions, truncate and getSize use long, while lengths and ensureCapacity take
 * int. Most write and read methods return an int and throw UtilException.
 */
package com.ellefen.jdbc.sforce.util;

import com.ellefen.util.UtilException;

import java.io.InputStream;
import java.io.OutputStream;

public interface UtilTempBuffer {

	public final String footprint =
	  "$Revision$";

	int writeByte(long pos, byte value) throws UtilException;

	int writeBytes(long pos, byte[] data) throws UtilException;

	int writeBytesRange(long pos, byte[] data,
			int offset, int length) throws UtilException;

	int writeFrom(long pos, UtilDataProvider reader,
			int length) throws UtilException;

	int append(UtilDataProvider reader)
			throws UtilException;

	byte readByte(long pos)
			throws UtilException;

	byte[] readBytes(long pos, int length)
			throws UtilException;

	int readBytesInto(long pos, byte[] buffer,
			int offset, int length) throws UtilException;

	int readTo(long pos, UtilDataConsumer writer,
			int length) throws UtilException;

	public final static int MODE_0 = 0;
	public final static int MODE_1 = 1;
	public final static int MODE_2 = 2;

	public InputStream getInputStream();

	public OutputStream getOutputStream();

	public void ensureCapacity(int capacity) throws UtilException;

	public void sync() throws UtilException;

	public void truncate(long l) throws UtilException;

	public void setAutoFlush(boolean autoFlush)
			throws UtilException;

	public long getSize();
}
