package com.ellefen.jdbc.sforce.util;

public interface UtilSearchStrategy {

    public final String footprint =
      "$Revision$";
	int indexOfBytes(byte[] data, byte[] target, int offset)
			throws UtilException;

	int indexOfChars(char[] data, char[] target, int offset)
			throws UtilException;

}
