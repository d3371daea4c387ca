package com.ellefen.jdbc.base;

import java.util.ArrayList;

/**
 * The columns of a result, numbered from 1.
 */
public class BaseColumns
{
    private static String footprint = "$Revision$";

    public static final int COUNT_ALL = 0;
    public static final int COUNT_KEYS = 1;

    protected ArrayList columns = new ArrayList();

    private int keyCount = -1;

    public BaseColumns()
    {
    }

    public void add(BaseColumn column)
    {
        columns.add(column);
        resetCount();
    }

    /** The column of that 1-based number. */
    public BaseColumn get(int index)
    {
        return (BaseColumn) columns.get(index - 1);
    }

    public void set(int index, BaseColumn column)
    {
        while (columns.size() < index) {
            columns.add(null);
        }
        columns.set(index - 1, column);
        resetCount();
    }

    /** COUNT_ALL: number of columns; COUNT_KEYS: number of key columns (isKey). */
    public int count(int which)
    {
        if (which == COUNT_KEYS) {
            if (keyCount < 0) {
                keyCount = 0;
                for (int i = 0; i < columns.size(); i++) {
                    BaseColumn c = (BaseColumn) columns.get(i);
                    if (c != null && c.isKey) {
                        keyCount++;
                    }
                }
            }
            return keyCount;
        }
        return columns.size();
    }

    /** Forgets counts kept from before a column changed. */
    public void resetCount()
    {
        keyCount = -1;
    }

    /** 1-based number of the column of that label or name (any case), or 0. */
    public int findColumn(String name)
    {
        for (int i = 0; i < columns.size(); i++) {
            BaseColumn c = (BaseColumn) columns.get(i);
            if (c != null && c.getLabel() != null && c.getLabel().equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        for (int i = 0; i < columns.size(); i++) {
            BaseColumn c = (BaseColumn) columns.get(i);
            if (c != null && c.name != null && c.name.equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        return 0;
    }

    public void clear()
    {
        columns.clear();
        resetCount();
    }
}
