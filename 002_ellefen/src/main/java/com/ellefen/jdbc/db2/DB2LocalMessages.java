package com.ellefen.jdbc.db2;

import com.ellefen.jdbc.sforce.util.UtilLocalMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the DB2 driver (7001-7094, and the texts of common server SQL codes), from
 * DB2Local.properties; {0}, {1} take the message arguments.
 */
public class DB2LocalMessages extends UtilLocalMessages
{
    private static String footprint = "$Revision:   3.0.0.0  $"; //nonrlsstrip

    public DB2LocalMessages()
    {
        try {
            setResourceBundle(ResourceBundle.getBundle("com.ellefen.jdbc.db2.DB2Local"));
        } catch (MissingResourceException e) {
            // the texts then fall back to the base's
        }
    }
}
