package com.ellefen.util;

import com.ellefen.jdbc.sforce.util.UtilLocalMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Failure of a utility class (buffers, transliterators, readers and writers). The reason is a
 * message number of the utility bundle; 1001 marks the end of the data.
 */
public class UtilException extends Exception
{
    private static String footprint = "$Revision$";

    /** No more data is available (a reader or buffer ran past its end). */
    public static final int END_OF_DATA = 1001;

    private static UtilLocalMessages localMessages;

    static {
        localMessages = new UtilLocalMessages();
        try {
            localMessages.setResourceBundle(ResourceBundle.getBundle("com.ellefen.util.UtilLocal"));
        } catch (MissingResourceException e) {
            // messages then name the reason only
        }
    }

    private int reason;

    public UtilException(int reason)
    {
        this(reason, (String[]) null);
    }

    public UtilException(int reason, String[] args)
    {
        super(formatMessage(reason, args));
        this.reason = reason;
    }

    public UtilException(int reason, String arg)
    {
        this(reason, new String[] { arg });
    }

    /**
     * Wraps another failure (an I/O error, for example) under the given reason.
     */
    public UtilException(int reason, Throwable cause)
    {
        this(reason, new String[] { String.valueOf(cause.getMessage()) });
        initCause(cause);
    }

    public int getReason()
    {
        return reason;
    }

    private static String formatMessage(int reason, String[] args)
    {
        String text = null;
        try {
            text = localMessages.getString(reason, args);
        } catch (RuntimeException e) {
            text = null;
        }
        if (text == null) {
            StringBuffer buf = new StringBuffer("Utility error ").append(reason);
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    buf.append(i == 0 ? ": " : ", ").append(args[i]);
                }
            }
            text = buf.toString();
        }
        return text;
    }
}
