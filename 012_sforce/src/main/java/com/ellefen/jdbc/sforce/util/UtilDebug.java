package com.ellefen.jdbc.sforce.util;

import java.io.PrintWriter;

public final class UtilDebug {

    private static String footprint = "$Revision$";

    public PrintWriter writer;

    public final void setWriter(PrintWriter theWriter) {
	writer = theWriter;
    }

    public final static void trace(String message, boolean flush) {
    };

    /**
     * Debug check: a false condition is traced with the message; execution continues.
     */
    public final static void assert_(String message, boolean condition) {
	if (!condition) {
	    trace("Assertion failed: " + message, true);
	}
    }

}
