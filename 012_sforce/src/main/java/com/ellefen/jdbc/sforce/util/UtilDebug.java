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

}
