/*
 * Contract for writing a String to a UtilDataOutput; may throw any Exception.
 */
package com.ellefen.jdbc.sforce.util;

public interface UtilStringStream {

  public final String footprint =
	  "$Revision$";
	void streamTo(String msg, UtilDataOutput dout) throws Exception;
}
