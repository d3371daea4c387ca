package com.ellefen.jdbc.base;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The connect properties of one connection, by name without regard to case: "serverName",
 * "ServerName" and "SERVERNAME" are one property. A name keeps the spelling it was first given.
 */
public class BaseConnectionProperties
{
    private static String footprint = "$Revision$";

    private TreeMap values = new TreeMap(String.CASE_INSENSITIVE_ORDER);

    public BaseConnectionProperties()
    {
    }

    /** The properties of p (string values only). */
    public BaseConnectionProperties(Properties p)
    {
        putAll(p);
    }

    /** The value of the property (a String) or null. */
    public Object get(String name)
    {
        return values.get(name);
    }

    public String getProperty(String name)
    {
        return (String) values.get(name);
    }

    public String getProperty(String name, String defaultValue)
    {
        String v = (String) values.get(name);
        return (v != null) ? v : defaultValue;
    }

    /** Sets the property; a null value removes it. */
    public void put(String name, String value)
    {
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
    }

    public void putAll(Properties p)
    {
        if (p == null) {
            return;
        }
        for (Iterator i = p.stringPropertyNames().iterator(); i.hasNext();) {
            String name = (String) i.next();
            put(name, p.getProperty(name));
        }
    }

    public void putAll(BaseConnectionProperties p)
    {
        for (Iterator i = p.values.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            put((String) e.getKey(), (String) e.getValue());
        }
    }

    public boolean containsKey(String name)
    {
        return values.containsKey(name);
    }

    public void remove(String name)
    {
        values.remove(name);
    }

    /** The property names, in the spelling they were given. */
    public List getNames()
    {
        return new ArrayList(values.keySet());
    }

    public String toString()
    {
        return values.toString();
    }
}
