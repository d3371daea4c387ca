/*
 * Logs an exception and each of its causes in turn at error level: the class name, then each stack
 * frame indented, following getCause until it returns null.
 */
package com.qualabex.wlp.impl;

import org.slf4j.Logger;

public class LogException {
    public static void dumpException(Logger mLogger, Exception ex) {
        Throwable throwable = ex;
        try {
            do {
                mLogger.error(throwable.getClass().getCanonicalName() + ":");
                for(StackTraceElement elem : throwable.getStackTrace()) {
                    mLogger.error("   " + elem.toString());
                }
            } while(null != (throwable = throwable.getCause()));
        } finally {
            throwable = null;
        }
    }
}
