package com.ellefen.jdbc.base;

import java.util.ArrayList;

/**
 * The parameter values of a statement: count parameters (numbered from 1) in one or more sets
 * (numbered from 1); a batch has one set per addBatch.
 */
public class BaseParameters
{
    private static String footprint = "$Revision$";

    private int count;
    private ArrayList sets = new ArrayList();
    public BaseExceptions exceptions;

    public BaseParameters(int count, BaseExceptions exceptions)
    {
        this.count = count;
        this.exceptions = exceptions;
        sets.add(new BaseParameter[count]);
    }

    /** Number of parameters. */
    public int count()
    {
        return count;
    }

    public int getSetCount()
    {
        return sets.size();
    }

    public void set(int index, int set, BaseParameter parameter)
    {
        ((BaseParameter[]) sets.get(set - 1))[index - 1] = parameter;
    }

    /** The parameter index of set set (null when not given). */
    public BaseParameter get(int index, int set)
    {
        return ((BaseParameter[]) sets.get(set - 1))[index - 1];
    }

    /** The first parameter not given in set set (1-based), or 0 when all are. */
    public int findMissing(int set)
    {
        BaseParameter[] p = (BaseParameter[]) sets.get(set - 1);
        for (int i = 0; i < p.length; i++) {
            if (p[i] == null || (!p[i].isInput && !p[i].isOutput)) {
                return i + 1;
            }
        }
        return 0;
    }

    /** Adds a set holding copies of the last set's parameters; gives its number. */
    public int addSet()
    {
        BaseParameter[] last = (BaseParameter[]) sets.get(sets.size() - 1);
        BaseParameter[] next = new BaseParameter[count];
        for (int i = 0; i < count; i++) {
            next[i] = (last[i] == null) ? null : last[i].copy();
        }
        sets.add(next);
        return sets.size();
    }

    /** Drops the sets after the first. */
    public void clearSets()
    {
        while (sets.size() > 1) {
            sets.remove(sets.size() - 1);
        }
    }

    /** Drops the last set (when there are more than one). */
    public void removeLastSet()
    {
        if (sets.size() > 1) {
            sets.remove(sets.size() - 1);
        }
    }

    /** Forgets every value of set set. */
    public void clear(int set)
    {
        sets.set(set - 1, new BaseParameter[count]);
    }

    /** A BaseParameters of one set: set set of this one. */
    public BaseParameters getSet(int set)
    {
        BaseParameters p = new BaseParameters(count, exceptions);
        p.sets.set(0, sets.get(set - 1));
        return p;
    }
}
