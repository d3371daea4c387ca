package com.ellefen.jdbc.sforce.util;

import com.ellefen.util.UtilException;

public interface UtilSearchStrategy {

    public final String footprint =
      "$Revision$";
	int indexOfBytes(byte[] data, byte[] target, int offset)
			throws UtilException;

	int indexOfChars(char[] data, char[] target, int offset)
			throws UtilException;

	/** Index of target in data at or after offset, or -1. */
	int find(byte[] data, byte[] target, int offset)
			throws UtilException;

}
