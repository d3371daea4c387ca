package com.ellefen.jdbc.base;

import java.sql.SQLException;

/**
 * The driver-specific half of a result set. The base calls fetchAtPosition to move to each next
 * row (position is the 1-based number of that row), getData for a column of the current row
 * (type is the BaseData type the caller wants), getColumnDescriptions for the result's columns,
 * setFetchSize, and close once.
 */
public abstract class BaseImplResultSet
{
    private static String footprint = "$Revision$";

    public BaseImplStatement implStatement;
    public BaseWarnings warnings;
    public BaseExceptions exceptions;

    public void setImplStatement(BaseImplStatement implStatement)
    {
        this.implStatement = implStatement;
        if (implStatement != null && implStatement.exceptions != null) {
            exceptions = implStatement.exceptions;
        }
    }

    public void setWarnings(BaseWarnings warnings)
    {
        this.warnings = warnings;
    }

    /** Moves to the next row; false when there is none. */
    public abstract boolean fetchAtPosition(int position) throws SQLException;

    /** The value of a column (1-based) of the current row. */
    public abstract BaseData getData(int columnIndex, int type) throws SQLException;

    public abstract void close() throws SQLException;

    /** The result's columns; by default the statement's. */
    public BaseColumns getColumnDescriptions() throws SQLException
    {
        return (implStatement != null) ? implStatement.getColumnDescriptions() : null;
    }

    public void setFetchSize(int rows) throws SQLException
    {
    }
}
