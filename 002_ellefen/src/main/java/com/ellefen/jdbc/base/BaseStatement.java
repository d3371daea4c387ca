/*
 * Turns each JDBC call into work on one impl statement, which every execution reuses, and holds at
 * most one result at a time. That result is either currentResultSet or updateCount. execute clears
 * the earlier result and warnings, copies this statement's limits into the impl statement and runs
 * it. nextResult then takes results one by one, and getMoreResults asks for the following one.
 * Result sets report their close through resultSetClosed, and that can close this statement when
 * closeOnCompletion is set. The connection learns of the statement in the constructor and forgets
 * it in close.
 */
package com.ellefen.jdbc.base;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The java.sql.Statement of the base: each execution gives the impl statement its SQL
 * (BaseImplStatement.setSQL), runs execute(), and reads the results with getNextResultType,
 * getNextResultSet and getUpdateCount. The impl statement is made on first use and kept.
 */
public class BaseStatement implements Statement
{
    private static String footprint = "$Revision$";

    BaseConnection connection;
    BaseExceptions exceptions;
    /**
     * One warning chain for this statement; it goes to the impl statement in setup and to each
     * impl result set, so their warnings all join this chain.
     */
    BaseWarnings warnings;
    /**
     * Null until the first execution; getMoreResults and cancel test for that.
     */
    BaseImplStatement implStatement;

    /**
     * These limits are copied into the impl statement by each getImplStatement call, so a change
     * takes effect at the next execution.
     */
    int resultSetType;
    int resultSetConcurrency;
    int maxRows;
    int maxFieldSize;
    int fetchSize;
    int fetchDirection = ResultSet.FETCH_FORWARD;
    int queryTimeout;

    boolean closed;
    private boolean closeOnCompletion;
    /**
     * At most one of these holds a result: nextResult sets updateCount to -1 whenever it makes a
     * result set, and -1 means no count.
     */
    BaseResultSet currentResultSet;
    int updateCount = -1;
    /**
     * SQL texts from addBatch, run in order by executeBatch and emptied after it, whether the
     * batch fails or not.
     */
    private List batch = new ArrayList();

    BaseStatement(BaseConnection connection, int type, int concurrency) throws SQLException
    {
        this.connection = connection;
        this.exceptions = connection.exceptions;
        this.warnings = new BaseWarnings(exceptions);
        // An unsupported type or concurrency is lowered with a 01S02 warning instead of being
        // refused; the warning stays in getWarnings only until the next execute clears the chain.
        if (type != ResultSet.TYPE_FORWARD_ONLY && type != ResultSet.TYPE_SCROLL_INSENSITIVE) {
            // a result that follows later changes is not kept: the rows are read once
            warnings.add(exceptions.getWarning(6012, new String[] { "TYPE_SCROLL_SENSITIVE; TYPE_SCROLL_INSENSITIVE is used" }, "01S02", 6012));
            type = ResultSet.TYPE_SCROLL_INSENSITIVE;
        }
        if (concurrency != ResultSet.CONCUR_READ_ONLY) {
            warnings.add(exceptions.getWarning(6012, new String[] { "CONCUR_UPDATABLE; CONCUR_READ_ONLY is used" }, "01S02", 6012));
            concurrency = ResultSet.CONCUR_READ_ONLY;
        }
        this.resultSetType = type;
        this.resultSetConcurrency = concurrency;
        // Called last, once the type and concurrency are settled; close undoes it with
        // statementClosed.
        connection.statementOpened(this);
    }

    void checkOpen() throws SQLException
    {
        // Its own closed flag is tested first, then the connection's check, so calls also fail
        // once the connection is closed.
        if (closed) {
            throw exceptions.getException(6003);
        }
        connection.checkOpen();
    }

    /** The impl statement, made and set up on first use, with this statement's limits. */
    BaseImplStatement getImplStatement() throws SQLException
    {
        if (implStatement == null) {
            implStatement = connection.implConnection.createImplStatement(resultSetType,
                                                                          resultSetConcurrency);
            // setup happens only once, when the impl statement is made; later calls only refresh
            // the limits below.
            implStatement.setup(connection.implConnection, warnings);
        }
        implStatement.resultSetType = resultSetType;
        implStatement.resultSetConcurrency = resultSetConcurrency;
        implStatement.maxRows = maxRows;
        implStatement.maxFieldSize = maxFieldSize;
        implStatement.fetchSize = fetchSize;
        implStatement.queryTimeout = queryTimeout;
        return implStatement;
    }

    /** Closes the open result of an earlier execution. */
    void closeResults() throws SQLException
    {
        // The field is cleared before rs.close(), so if that close reports back through
        // resultSetClosed, rs no longer matches currentResultSet.
        updateCount = -1;
        if (currentResultSet != null) {
            BaseResultSet rs = currentResultSet;
            currentResultSet = null;
            rs.close();
        }
    }

    void resultSetClosed(BaseResultSet rs) throws SQLException
    {
        // A result set kept open by getMoreResults(KEEP_CURRENT_RESULT) no longer matches, so its
        // close leaves the current result alone.
        if (rs == currentResultSet) {
            currentResultSet = null;
        }
        if (closeOnCompletion && currentResultSet == null) {
            close();
        }
    }

    /** Moves to the next result; true when it is a result set. */
    boolean nextResult() throws SQLException
    {
        // Any type other than RESULT_SET or RESULT_COUNT ends the results.
        int type = implStatement.getNextResultType();
        if (type == BaseImplStatement.RESULT_SET) {
            BaseImplResultSet rs = implStatement.getNextResultSet();
            // The wrapped result set shares the impl statement and this statement's warning chain,
            // and gets the possibly lowered resultSetType.
            rs.setImplStatement(implStatement);
            rs.setWarnings(warnings);
            currentResultSet = new BaseResultSet(this, rs, resultSetType);
            updateCount = -1;
            return true;
        }
        if (type == BaseImplStatement.RESULT_COUNT) {
            updateCount = implStatement.getUpdateCount();
            return false;
        }
        // Both empty (false, count -1) is the JDBC sign that no results remain.
        updateCount = -1;
        return false;
    }

    public boolean execute(String sql) throws SQLException
    {
        // Order matters: the old result is closed and the warnings cleared before the impl
        // statement is given new SQL.
        checkOpen();
        closeResults();
        warnings.clear();
        BaseImplStatement impl = getImplStatement();
        impl.setSQL(connection.newSQL(sql));
        // Plain SQL has no parameters, so none are left on the impl statement.
        impl.parameters = null;
        impl.execute();
        return nextResult();
    }

    public ResultSet executeQuery(String sql) throws SQLException
    {
        if (!execute(sql)) {
            // Thrown when the first result is an update count or nothing at all.
            throw exceptions.getException(6016);
        }
        return currentResultSet;
    }

    public int executeUpdate(String sql) throws SQLException
    {
        if (execute(sql)) {
            // The result set is closed before throwing, so it is not left open.
            closeResults();
            throw exceptions.getException(6017);
        }
        // No result (-1) is reported as 0; a count of 5 stays 5.
        return Math.max(updateCount, 0);
    }

    public ResultSet getResultSet() throws SQLException
    {
        checkOpen();
        return currentResultSet;
    }

    public int getUpdateCount() throws SQLException
    {
        checkOpen();
        return updateCount;
    }

    public boolean getMoreResults() throws SQLException
    {
        return getMoreResults(Statement.CLOSE_CURRENT_RESULT);
    }

    public boolean getMoreResults(int current) throws SQLException
    {
        checkOpen();
        // Nothing has run yet, so there is no next result.
        if (implStatement == null) {
            return false;
        }
        if (current == Statement.CLOSE_CURRENT_RESULT || current == Statement.CLOSE_ALL_RESULTS) {
            closeResults();
        } else {
            // KEEP_CURRENT_RESULT: the result set stays open but is no longer tracked.
            currentResultSet = null;
            updateCount = -1;
        }
        return nextResult();
    }

    public void addBatch(String sql) throws SQLException
    {
        checkOpen();
        batch.add(sql);
    }

    public void clearBatch() throws SQLException
    {
        checkOpen();
        batch.clear();
    }

    public int[] executeBatch() throws SQLException
    {
        checkOpen();
        int[] counts = new int[batch.size()];
        try {
            for (int i = 0; i < counts.length; i++) {
                try {
                    // A batch entry that returns rows fails the batch like any error.
                    if (execute((String) batch.get(i))) {
                        closeResults();
                        throw exceptions.getException(6017);
                    }
                    // When there is no count (-1), SUCCESS_NO_INFO is stored.
                    counts[i] = (updateCount >= 0) ? updateCount : Statement.SUCCESS_NO_INFO;
                } catch (SQLException e) {
                    // done holds the counts of the entries before the failing one; a failure at
                    // the third entry (i = 2) gives two counts.
                    int[] done = new int[i];
                    System.arraycopy(counts, 0, done, 0, i);
                    throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(),
                                                   done, e);
                }
            }
        } finally {
            batch.clear();
        }
        return counts;
    }

    public void close() throws SQLException
    {
        if (closed) {
            return;
        }
        // Set before anything is closed, so a resultSetClosed callback that calls close again
        // returns at once.
        closed = true;
        try {
            closeResults();
            if (implStatement != null) {
                implStatement.close();
            }
        } finally {
            // In a finally, so the connection forgets this statement even when closing the impl
            // statement throws.
            connection.statementClosed(this);
        }
    }

    public boolean isClosed() throws SQLException
    {
        return closed;
    }

    public void cancel() throws SQLException
    {
        checkOpen();
        // Support is checked even when nothing has run; with no impl statement there is nothing to
        // cancel, and it returns quietly.
        if (!connection.implConnection.supportsCancel()) {
            throw exceptions.notSupported("cancel");
        }
        if (implStatement != null) {
            implStatement.cancel();
        }
    }

    public Connection getConnection() throws SQLException
    {
        checkOpen();
        return connection;
    }

    public SQLWarning getWarnings() throws SQLException
    {
        checkOpen();
        return warnings.getWarnings();
    }

    public void clearWarnings() throws SQLException
    {
        checkOpen();
        warnings.clear();
    }

    public void setMaxRows(int max) throws SQLException
    {
        checkOpen();
        // Only negative values are refused; 0 is kept, and JDBC takes 0 as no limit.
        if (max < 0) {
            throw exceptions.getException(6018, new String[] { "maxRows " + max });
        }
        maxRows = max;
    }

    public int getMaxRows() throws SQLException
    {
        checkOpen();
        return maxRows;
    }

    public void setMaxFieldSize(int max) throws SQLException
    {
        checkOpen();
        if (max < 0) {
            throw exceptions.getException(6018, new String[] { "maxFieldSize " + max });
        }
        maxFieldSize = max;
    }

    public int getMaxFieldSize() throws SQLException
    {
        checkOpen();
        return maxFieldSize;
    }

    public void setQueryTimeout(int seconds) throws SQLException
    {
        checkOpen();
        if (seconds < 0) {
            throw exceptions.getException(6018, new String[] { "queryTimeout " + seconds });
        }
        // Only a positive timeout on a connection that lacks support warns; the value is still
        // stored and passed on.
        if (seconds > 0 && !connection.implConnection.supportsQueryTimeout()) {
            // kept, but the server is not asked to stop the statement
            warnings.add(exceptions.getWarning(6012, new String[] { "query timeout" }, "01S02", 6012));
        }
        queryTimeout = seconds;
    }

    public int getQueryTimeout() throws SQLException
    {
        checkOpen();
        return queryTimeout;
    }

    public void setFetchSize(int rows) throws SQLException
    {
        checkOpen();
        if (rows < 0) {
            throw exceptions.getException(6018, new String[] { "fetchSize " + rows });
        }
        fetchSize = rows;
    }

    public int getFetchSize() throws SQLException
    {
        checkOpen();
        return fetchSize;
    }

    public void setFetchDirection(int direction) throws SQLException
    {
        checkOpen();
        fetchDirection = direction;
    }

    public int getFetchDirection() throws SQLException
    {
        checkOpen();
        return fetchDirection;
    }

    public int getResultSetConcurrency() throws SQLException
    {
        checkOpen();
        return resultSetConcurrency;
    }

    public int getResultSetType() throws SQLException
    {
        checkOpen();
        return resultSetType;
    }

    public int getResultSetHoldability() throws SQLException
    {
        checkOpen();
        // Holdability is the connection's; the statement keeps none of its own.
        return connection.getHoldability();
    }

    public void setEscapeProcessing(boolean enable) throws SQLException
    {
        checkOpen();
    }

    public void setCursorName(String name) throws SQLException
    {
        throw exceptions.notSupported("setCursorName");
    }

    public ResultSet getGeneratedKeys() throws SQLException
    {
        throw exceptions.notSupported("generated keys");
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
    {
        // Only NO_GENERATED_KEYS passes, and then it runs as a plain executeUpdate; the same holds
        // for execute below.
        if (autoGeneratedKeys != Statement.NO_GENERATED_KEYS) {
            throw exceptions.notSupported("generated keys");
        }
        return executeUpdate(sql);
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
    {
        throw exceptions.notSupported("generated keys");
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException
    {
        throw exceptions.notSupported("generated keys");
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
    {
        if (autoGeneratedKeys != Statement.NO_GENERATED_KEYS) {
            throw exceptions.notSupported("generated keys");
        }
        return execute(sql);
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException
    {
        throw exceptions.notSupported("generated keys");
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException
    {
        throw exceptions.notSupported("generated keys");
    }

    public void setPoolable(boolean poolable) throws SQLException
    {
        checkOpen();
    }

    public boolean isPoolable() throws SQLException
    {
        checkOpen();
        // Always false; setPoolable stores nothing.
        return false;
    }

    public void closeOnCompletion() throws SQLException
    {
        checkOpen();
        // Acted on in resultSetClosed, once the current result set is closed.
        closeOnCompletion = true;
    }

    public boolean isCloseOnCompletion() throws SQLException
    {
        checkOpen();
        return closeOnCompletion;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return exceptions.unwrap(this, iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // True only for an interface or class this object is an instance of.
        return iface.isInstance(this);
    }
}
