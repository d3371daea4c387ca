package com.ellefen.jdbc.openedge;

import com.ellefen.jdbc.base.BaseColumns;
import com.ellefen.jdbc.base.BaseData;

/**
 * OpenEdge specific BaseColumns methods.
 */

public class OpenEdgeColumns extends BaseColumns
{
    private static String footprint = "$Revision:   1.0.1.0  $";

    /*---------------------------------------------------------------------
      Public methods
     -----------------------------------------------------------------------*/

    /**
     *  Set an int value at a specific index.
     */
    public void setInt(int index, int val)
    {
        // Each element must be an OpenEdgeColumn, or the cast throws ClassCastException.
        OpenEdgeColumn column = (OpenEdgeColumn) get(index);
        column.data = new Integer(val);
        // The value and baseDataType are set together so the stored type matches the value.
        column.baseDataType = BaseData.INTEGER;
    }

    /**
     *  Set a String value at a specific index.
     */
    public void setString(int index, String val)
    {
        setObject(index, val, BaseData.STRING);
    }

    /**
     *  Trim the String value at a specific index.
     */
    public void trimString(int index)
    {
        // Throws NullPointerException if the stored value is null, and ClassCastException if it is
        // not a String.
        setObject(index, getString(index).trim(), BaseData.STRING);
    }

    /**
     *  Set an Object value at a specific index.
     */
    public void setObject(int index, Object val, int baseDataType)
    {
        OpenEdgeColumn column = (OpenEdgeColumn) get(index);
        column.data = val;
        column.baseDataType = baseDataType;
    }

    /**
     *  Get an int value at a specific index.
     */
    public int getInt(int index)
    {
        // Parses the value's text, so any value whose text is an integer works. For example, "42"
        // gives 42. Other text throws NumberFormatException.
        return (Integer.parseInt(((OpenEdgeColumn) get(index)).data.toString()));
    }

    /**
     *  Get a String value at a specific index.
     */
    public String getString(int index)
    {
        // A non-String value throws ClassCastException here.
        return ((String) ((OpenEdgeColumn) get(index)).data);
    }

    /**
     *  Get an Object value at a specific index.
     */
    public Object getObject(int index)
    {
        return (((OpenEdgeColumn) get(index)).data);
    }
}
