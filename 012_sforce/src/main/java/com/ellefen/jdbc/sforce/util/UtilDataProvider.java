/*
 * Byte source contract with an open and close lifecycle. Single bytes or ranges are read, and
 * hasMore reports remaining input. Unlike the others, reset and hasMore declare no UtilException.
 */
package com.ellefen.jdbc.sforce.util;

import com.ellefen.util.UtilException;

public interface UtilDataProvider {

	public final String footprint =
	  "$Revision$";
	public byte readByte() throws UtilException;

	public int readBytes(byte[] buffer, int offset, int length)
			throws UtilException;

	public void open() throws UtilException;

	public void close() throws UtilException;

	public boolean hasMore();

	public void reset();
}
