package com.ellefen.jdbc.base;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The driver-specific half of a statement, made by BaseImplConnection.createImplStatement. The
 * base uses it so:
 * <ol>
 * <li>setup(implConnection, warnings), once;</li>
 * <li>setSQL(sql) with the statement's SQL (its escapes are translated when sql.getNativeSQL()
 * is first called, by this statement's translator); a prepared or callable statement then calls
 * prepare(), and sets parameters (one BaseParameters, set 1; more sets for a batch);</li>
 * <li>execute(); then getNextResultType() until it gives RESULT_NONE: after RESULT_SET the
 * result is getNextResultSet() (the caller sets its statement and warnings), after RESULT_COUNT
 * it is getUpdateCount();</li>
 * <li>executeBatch() for a batch of parameter sets; getOutParameter for a callable statement's
 * output; cancel(); close().</li>
 * </ol>
 * A statement may be given new SQL (setSQL again) after its results are read.
 */
public abstract class BaseImplStatement
{
    private static String footprint = "$Revision$";

    public static final int RESULT_NONE = 1;
    public static final int RESULT_SET = 2;
    public static final int RESULT_COUNT = 3;

    public BaseImplConnection implConnection;
    public BaseWarnings warnings;
    public BaseExceptions exceptions;

    /** The statement's SQL, set by setSQL. */
    public BaseSQL sql;

    /** The parameter values (set 1; sets 1..n for a batch); null without parameters. */
    public BaseParameters parameters;

    public int resultSetType = java.sql.ResultSet.TYPE_FORWARD_ONLY;
    public int resultSetConcurrency = java.sql.ResultSet.CONCUR_READ_ONLY;

    /** Which DatabaseMetaData result this statement makes (0: none); set by the metadata code. */
    public int databaseMetaDataResultSet;

    public int maxRows;
    public int maxFieldSize;
    public int fetchSize;
    public int queryTimeout;

    public BaseImplStatement()
    {
    }

    public BaseImplStatement(int type, int concurrency, BaseExceptions exceptions)
    {
        this.resultSetType = type;
        this.resultSetConcurrency = concurrency;
        this.exceptions = exceptions;
    }

    public void setup(BaseImplConnection implConnection, BaseWarnings warnings)
    {
        this.implConnection = implConnection;
        this.warnings = warnings;
        if (exceptions == null) {
            exceptions = implConnection.exceptions;
        }
    }

    /** Takes the SQL; its escape translator will work for this statement. */
    public void setSQL(BaseSQL sql) throws SQLException
    {
        this.sql = sql;
        sql.setImplStatement(this);
    }

    /** Prepares the SQL (prepared and callable statements), before parameters are set. */
    public void prepare() throws SQLException
    {
    }

    /**
     * The columns of the statement's result, when known before a row is read (null when not
     * known).
     */
    public BaseColumns getColumnDescriptions() throws SQLException
    {
        return null;
    }

    public abstract void execute() throws SQLException;

    /**
     * RESULT_SET, RESULT_COUNT or RESULT_NONE for the next result of the execution; each call
     * moves on to the next result.
     */
    public abstract int getNextResultType() throws SQLException;

    public abstract BaseImplResultSet getNextResultSet() throws SQLException;

    public abstract int getUpdateCount() throws SQLException;

    /**
     * Runs every parameter set of parameters and gives the update count of each. This runs
     * execute() once per set; a driver that sends a batch at once overrides it.
     */
    public int[] executeBatch() throws SQLException
    {
        BaseParameters all = parameters;
        int sets = all.getSetCount();
        int[] counts = new int[sets];
        try {
            for (int s = 1; s <= sets; s++) {
                parameters = all.getSet(s);
                try {
                    execute();
                    int type = getNextResultType();
                    counts[s - 1] = (type == RESULT_COUNT) ? getUpdateCount() : Statement.SUCCESS_NO_INFO;
                    if (type == RESULT_SET) {
                        getNextResultSet().close();
                    }
                } catch (SQLException e) {
                    int[] done = new int[s - 1];
                    System.arraycopy(counts, 0, done, 0, s - 1);
                    throw new BatchUpdateException(e.getMessage(), e.getSQLState(),
                                                   e.getErrorCode(), done, e);
                }
            }
        } finally {
            parameters = all;
        }
        return counts;
    }

    /** The value of an output parameter after execution (callable statements). */
    public BaseData getOutParameter(int index) throws SQLException
    {
        throw exceptions.notSupported("output parameters");
    }

    public void cancel() throws SQLException
    {
        throw exceptions.notSupported("cancel");
    }

    public abstract void close() throws SQLException;
}
