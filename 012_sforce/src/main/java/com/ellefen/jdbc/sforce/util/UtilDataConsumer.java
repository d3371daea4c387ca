/*
 * Byte sink contract: single bytes, byte ranges and ints can be written, buffered data flushed,
 * and the pending count queried.
 */
package com.ellefen.jdbc.sforce.util;

import com.ellefen.util.UtilException;

public interface UtilDataConsumer {

	public final String footprint =
	  "$Revision$";
	void writeByte(byte oneByte) throws UtilException;

	void writeBytes(byte[] buffer, int offset, int length) throws UtilException;

	void flush() throws UtilException;

	int getPending() throws UtilException;

	void writeInt(int data) throws UtilException;
}
