package com.ellefen.jdbc.base;

import com.ellefen.jdbc.sforce.util.UtilLocalMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of one driver: the driver's own messages (its XxxLocalMessages class, the "impl"
 * messages) are looked up first, then the base's (6000-6999, BaseLocal.properties).
 */
public class BaseLocalMessages extends UtilLocalMessages
{
    private static String footprint = "$Revision$";

    private UtilLocalMessages implLocalMessages;
    private String driverName;

    public BaseLocalMessages(UtilLocalMessages implLocalMessages, String driverName)
    {
        this.implLocalMessages = implLocalMessages;
        this.driverName = driverName;
        try {
            setResourceBundle(ResourceBundle.getBundle("com.ellefen.jdbc.base.BaseLocal"));
        } catch (MissingResourceException e) {
            // base texts then fall back to their numbers
        }
    }

    /**
     * Messages for the driver whose classes live in the package of the given class: the class
     * named package + "." + prefix + "LocalMessages" (DB2LocalMessages for DB2Connection), made
     * with its no-argument constructor. A driver without one has the base messages only.
     */
    public static BaseLocalMessages forDriver(String packageName, String prefix)
    {
        UtilLocalMessages impl = null;
        try {
            Class c = Class.forName(packageName + "." + prefix + "LocalMessages");
            impl = (UtilLocalMessages) c.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            impl = null;
        } catch (LinkageError e) {
            impl = null;
        }
        return new BaseLocalMessages(impl, prefix + " JDBC Driver");
    }

    /** The driver's own messages (may be null). */
    public UtilLocalMessages getImplLocalMessages()
    {
        return implLocalMessages;
    }

    public String getDriverName()
    {
        return driverName;
    }

    /** The driver's message of that number, else the base's, else null. */
    public String getString(int id, String[] args)
    {
        String text = null;
        if (implLocalMessages != null) {
            try {
                text = implLocalMessages.getString(id, args);
            } catch (RuntimeException e) {
                text = null;
            }
        }
        if (text == null) {
            text = super.getString(id, args);
        }
        return text;
    }
}
