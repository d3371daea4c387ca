package com.ellefen.jdbc.base;

import java.sql.DriverPropertyInfo;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The connect properties a driver knows, in the order they were registered: name, description,
 * default value, allowed values and whether the property is required. Names are matched
 * without regard to case.
 */
public class BaseDriverPropertyInfos
{
    private static String footprint = "$Revision$";

    private ArrayList infos = new ArrayList();

    /**
     * Registers a property; a second registration of the same name (in any case) replaces the
     * first.
     */
    public void put(String name, String description, String defaultValue, String[] choices,
                    boolean required)
    {
        DriverPropertyInfo info = new DriverPropertyInfo(name, defaultValue);
        info.description = description;
        info.choices = choices;
        info.required = required;
        for (int i = 0; i < infos.size(); i++) {
            if (((DriverPropertyInfo) infos.get(i)).name.equalsIgnoreCase(name)) {
                infos.set(i, info);
                return;
            }
        }
        infos.add(info);
    }

    /** The registration of that name (any case), or null. Its value is the default. */
    public DriverPropertyInfo get(String name)
    {
        for (Iterator i = infos.iterator(); i.hasNext();) {
            DriverPropertyInfo info = (DriverPropertyInfo) i.next();
            if (info.name.equalsIgnoreCase(name)) {
                return info;
            }
        }
        return null;
    }

    public int size()
    {
        return infos.size();
    }

    /**
     * Gives every registered property that props lacks its default value (when it has one).
     */
    public void applyDefaults(BaseConnectionProperties props)
    {
        for (Iterator i = infos.iterator(); i.hasNext();) {
            DriverPropertyInfo info = (DriverPropertyInfo) i.next();
            if (info.value != null && props.get(info.name) == null) {
                props.put(info.name, info.value);
            }
        }
    }

    /**
     * The properties as DriverPropertyInfo, each with the value that props gives it (else its
     * default).
     */
    public DriverPropertyInfo[] getDriverPropertyInfo(BaseConnectionProperties props)
    {
        DriverPropertyInfo[] result = new DriverPropertyInfo[infos.size()];
        for (int i = 0; i < result.length; i++) {
            DriverPropertyInfo info = (DriverPropertyInfo) infos.get(i);
            String value = (props != null) ? props.getProperty(info.name) : null;
            DriverPropertyInfo copy = new DriverPropertyInfo(info.name,
                                                             value != null ? value : info.value);
            copy.description = info.description;
            copy.choices = info.choices;
            copy.required = info.required;
            result[i] = copy;
        }
        return result;
    }
}
