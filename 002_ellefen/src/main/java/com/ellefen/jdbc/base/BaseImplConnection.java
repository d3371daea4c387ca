package com.ellefen.jdbc.base;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The driver-specific half of a connection. BaseConnection.open sets the fields below, then
 * calls open(); later JDBC calls on the connection come here:
 * <ul>
 * <li>createStatement/prepareStatement/prepareCall, and each internal query: createImplStatement
 * (a statement is then set up with BaseImplStatement.setup);</li>
 * <li>setAutoCommit(false): startManualTransactionMode; setAutoCommit(true):
 * stopManualTransactionMode (which commits), then endUnitOfWork;</li>
 * <li>commit/rollback (auto-commit off): commitTransaction/rollbackTransaction, then
 * endUnitOfWork;</li>
 * <li>setSavepoint, releaseSavepoint, rollback(Savepoint): setSavepoint(name),
 * releaseSavepoint(name), rollbackTransaction(name), and implicitReleaseSavepoint(name) for each
 * savepoint set after the one rolled back to;</li>
 * <li>get/setTransactionIsolation, getCatalog; close.</li>
 * </ul>
 */
public abstract class BaseImplConnection
{
    private static String footprint = "$Revision$";

    /** The JDBC connection this belongs to. */
    public BaseConnection connection;

    /** The connect properties: URL, Properties and registered defaults, any case. */
    public BaseConnectionProperties connectProps;

    public BaseExceptions exceptions;

    /** The connection's warnings (Connection.getWarnings). */
    public BaseWarnings warnings;

    /** True when the connection was opened for an XA resource. */
    public boolean isXAConnection;

    /** The character that quotes literals in this driver's SQL. */
    public char quotingChar = '\'';

    /** Logs in; the fields above are set. */
    public abstract void open() throws SQLException;

    public abstract void close() throws SQLException;

    protected abstract BaseImplStatement createImplStatement(int type, int concurrency)
        throws SQLException;

    protected void startManualTransactionMode() throws SQLException
    {
    }

    protected void stopManualTransactionMode() throws SQLException
    {
        commitTransaction();
    }

    protected void commitTransaction() throws SQLException
    {
        throw exceptions.notSupported("commit");
    }

    protected void rollbackTransaction() throws SQLException
    {
        throw exceptions.notSupported("rollback");
    }

    /** Ends the unit of work after a commit or rollback (cursors, sections...). */
    public void endUnitOfWork() throws SQLException
    {
    }

    protected int getTransactionIsolation() throws SQLException
    {
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    protected void setTransactionIsolation(int level) throws SQLException
    {
        if (level != Connection.TRANSACTION_READ_COMMITTED) {
            throw exceptions.notSupported("transaction isolation " + level);
        }
    }

    protected void setSavepoint(String name) throws SQLException
    {
        throw exceptions.notSupported("savepoints");
    }

    protected void releaseSavepoint(String name) throws SQLException
    {
        throw exceptions.notSupported("savepoints");
    }

    protected void implicitReleaseSavepoint(String name) throws SQLException
    {
    }

    protected void rollbackTransaction(String savepointName) throws SQLException
    {
        throw exceptions.notSupported("savepoints");
    }

    /** Puts the connection back to its state after open (pooled connections). */
    public void reset() throws SQLException
    {
    }

    public String getCatalog() throws SQLException
    {
        return null;
    }

    public boolean supportsCancel()
    {
        return false;
    }

    public boolean supportsQueryTimeout()
    {
        return false;
    }

    /** Sets col.isAutoIncrement when the server says so (asked once per column). */
    protected void fixupAutoIncrement(BaseColumn col) throws SQLException
    {
    }
}
