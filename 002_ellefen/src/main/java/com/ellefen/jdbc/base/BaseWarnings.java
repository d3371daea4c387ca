package com.ellefen.jdbc.base;

import java.sql.SQLWarning;

/**
 * The warnings gathered on a connection, statement or result set, as a chain of SQLWarnings.
 */
public class BaseWarnings
{
    private static String footprint = "$Revision$";

    private BaseExceptions exceptions;
    private SQLWarning first;
    private SQLWarning last;

    public BaseWarnings(BaseExceptions exceptions)
    {
        this.exceptions = exceptions;
    }

    public void add(int id)
    {
        add(id, null, null, id);
    }

    public void add(int id, String[] args)
    {
        add(id, args, null, id);
    }

    public void add(int id, String sqlState, int vendorCode)
    {
        add(id, null, sqlState, vendorCode);
    }

    public void add(int id, String[] args, String sqlState, int vendorCode)
    {
        add(exceptions.getWarning(id, args, sqlState, vendorCode));
    }

    public void add(SQLWarning warning)
    {
        if (first == null) {
            first = warning;
        } else {
            last.setNextWarning(warning);
        }
        last = warning;
    }

    /** The warning added last, or null. */
    public SQLWarning get()
    {
        return last;
    }

    /** The first warning of the chain, or null. */
    public SQLWarning getWarnings()
    {
        return first;
    }

    public boolean isEmpty()
    {
        return first == null;
    }

    public void clear()
    {
        first = null;
        last = null;
    }
}
