/*
 * Implements java.sql.Connection over a driver's BaseImplConnection. The constructor builds the
 * message-backed exceptions and warnings. open fills in default connect properties, makes the impl
 * connection through the abstract hook, links it back to this object and opens it. After that,
 * most calls run checkOpen first. They then either answer from state kept here (auto-commit,
 * read-only, holdability, savepoints, client info) or pass the work to implConnection. Statements
 * report themselves through statementOpened and statementClosed, so close can close the ones still
 * open before closing the impl connection. Savepoints are kept in the order they were set, so a
 * rollback to one can release every later one.
 */
package com.ellefen.jdbc.base;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The java.sql.Connection of every driver on the base. A driver's XxxConnection registers its
 * connect properties (getImplPropertyInfo) and makes its implementation objects
 * (createImplConnection, createImplDatabaseMetaData, createEscapeTranslator); the JDBC calls are
 * handed to the BaseImplConnection (see there for which hook each call reaches).
 */
public abstract class BaseConnection implements Connection
{
    private static String footprint = "$Revision$";

    public BaseDriver driver;
    public BaseExceptions exceptions;
    public BaseWarnings warnings;
    public BaseConnectionProperties connectProps;
    /**
     * Null until open sets it; the calls that forward here rely on checkOpen to keep them from
     * running before a successful open.
     */
    public BaseImplConnection implConnection;

    private BaseImplDatabaseMetaData implDatabaseMetaData;
    /**
     * Starts true, so every call guarded by checkOpen fails until open has finished without
     * throwing.
     */
    private boolean closed = true;
    /**
     * Starts true, as JDBC requires; while it is true, commit and rollback do nothing and
     * setSavepoint throws.
     */
    private boolean autoCommit = true;
    private boolean readOnly;
    private int holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
    /**
     * Filled by statementOpened and emptied by statementClosed; close drains it from the end.
     */
    private List statements = new ArrayList();
    /**
     * In the order the savepoints were set; rollback(Savepoint) relies on this order to find the
     * later ones.
     */
    private List savepoints = new ArrayList();
    /**
     * Only grows, so each savepoint of this connection gets its own number (1, 2, 3, ...), even
     * after earlier ones are released or cleared.
     */
    private int savepointCounter;
    private Properties clientInfo = new Properties();
    private Map typeMap = new HashMap();

    public BaseConnection()
    {
        // The message prefix comes from the subclass name with a trailing "Connection" (10
        // characters) cut off: FooConnection gives "Foo", while a name without that ending is used
        // whole.
        String pkg = getClass().getPackage().getName();
        String name = getClass().getSimpleName();
        String prefix = name.endsWith("Connection") ? name.substring(0, name.length() - 10) : name;
        exceptions = new BaseExceptions(BaseLocalMessages.forDriver(pkg, prefix));
        // The warnings are made after exceptions because they are built on that same object.
        warnings = new BaseWarnings(exceptions);
    }

    // ------------------------------------------------------------------ hooks

    /** Registers the driver's connect properties with their defaults. */
    protected abstract void getImplPropertyInfo(BaseDriverPropertyInfos driverPropertyInfos);

    /**
     * Called once, by open, with the merged properties; open fills the back-references of the
     * result before calling its open.
     */
    protected abstract BaseImplConnection createImplConnection(BaseConnectionProperties props)
        throws SQLException;

    /**
     * Called by getMetaData, which caches the result, so it runs again only while it has returned
     * null.
     */
    public abstract BaseImplDatabaseMetaData createImplDatabaseMetaData(BaseConnectionProperties props)
        throws SQLException;

    /**
     * Called by newSQL once for each SQL text, so each BaseSQL gets a translator of its own.
     */
    public abstract BaseEscapeTranslator createEscapeTranslator() throws SQLException;

    // ------------------------------------------------------------------ opening

    /** The driver's connect properties. */
    public BaseDriverPropertyInfos getPropertyInfos()
    {
        // A new set is built on every call, so getImplPropertyInfo runs each time; open uses the
        // set to fill in defaults.
        BaseDriverPropertyInfos infos = new BaseDriverPropertyInfos();
        getImplPropertyInfo(infos);
        return infos;
    }

    /**
     * Opens the connection: the registered defaults fill the properties props lacks, then the
     * driver's impl connection is made, given the properties, exceptions, warnings and the XA
     * mark, and opened.
     */
    public void open(BaseConnectionProperties props, boolean isXAConnection) throws SQLException
    {
        getPropertyInfos().applyDefaults(props);
        connectProps = props;
        BaseImplConnection impl = createImplConnection(props);
        // The back-reference, properties, exceptions, warnings and XA mark are all set before
        // impl.open, so the impl can use them while it opens; if impl.open throws, implConnection
        // is already assigned but closed stays true.
        impl.connection = this;
        impl.connectProps = props;
        impl.exceptions = exceptions;
        impl.warnings = warnings;
        impl.isXAConnection = isXAConnection;
        implConnection = impl;
        impl.open();
        closed = false;
    }

    public BaseImplConnection getImplConnection()
    {
        return implConnection;
    }

    void checkOpen() throws SQLException
    {
        if (closed) {
            throw exceptions.getException(6002);
        }
    }

    void statementClosed(BaseStatement statement)
    {
        statements.remove(statement);
    }

    void statementOpened(BaseStatement statement)
    {
        statements.add(statement);
    }

    /** A new BaseSQL of the text, with a new escape translator of the driver. */
    BaseSQL newSQL(String sql) throws SQLException
    {
        // A null text is refused here with the exception numbered 6018, before a BaseSQL is made.
        if (sql == null) {
            throw exceptions.getException(6018, new String[] { "null SQL" });
        }
        // The quoting character is read from the impl connection, so this needs open to have run;
        // checkOpen in the callers makes sure of that.
        return new BaseSQL(sql, 0, implConnection.quotingChar, createEscapeTranslator(), exceptions);
    }

    // ------------------------------------------------------------------ statements

    public Statement createStatement() throws SQLException
    {
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public Statement createStatement(int type, int concurrency) throws SQLException
    {
        return createStatement(type, concurrency, holdability);
    }

    public Statement createStatement(int type, int concurrency, int holdability)
        throws SQLException
    {
        checkOpen();
        return new BaseStatement(this, type, concurrency);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public PreparedStatement prepareStatement(String sql, int type, int concurrency)
        throws SQLException
    {
        return prepareStatement(sql, type, concurrency, holdability);
    }

    public PreparedStatement prepareStatement(String sql, int type, int concurrency,
                                              int holdability) throws SQLException
    {
        checkOpen();
        return new BasePreparedStatement(this, sql, type, concurrency);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
        throws SQLException
    {
        // Only NO_GENERATED_KEYS is accepted; any other value throws not-supported, as do both
        // column-array forms below.
        if (autoGeneratedKeys != Statement.NO_GENERATED_KEYS) {
            throw exceptions.notSupported("generated keys");
        }
        return prepareStatement(sql);
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
    {
        throw exceptions.notSupported("generated keys");
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
    {
        throw exceptions.notSupported("generated keys");
    }

    public CallableStatement prepareCall(String sql) throws SQLException
    {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public CallableStatement prepareCall(String sql, int type, int concurrency)
        throws SQLException
    {
        return prepareCall(sql, type, concurrency, holdability);
    }

    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability)
        throws SQLException
    {
        checkOpen();
        return new BaseCallableStatement(this, sql, type, concurrency);
    }

    public String nativeSQL(String sql) throws SQLException
    {
        checkOpen();
        try {
            // A RuntimeException from parsing or translating is turned into an SQLException
            // through exceptions, so callers see only SQLException.
            return newSQL(sql).getNativeSQL();
        } catch (RuntimeException e) {
            throw exceptions.getException(e);
        }
    }

    // ------------------------------------------------------------------ transactions

    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        checkOpen();
        // Setting the mode it already has returns early, so the impl is never asked to start or
        // stop a mode it is already in.
        if (autoCommit == this.autoCommit) {
            return;
        }
        if (autoCommit) {
            // Turning auto-commit on stops manual mode in the impl, sets the flag, and then ends
            // the unit of work, which also drops every savepoint.
            implConnection.stopManualTransactionMode();
            this.autoCommit = true;
            endUnitOfWork();
        } else {
            implConnection.startManualTransactionMode();
            this.autoCommit = false;
        }
    }

    public boolean getAutoCommit() throws SQLException
    {
        checkOpen();
        return autoCommit;
    }

    public void commit() throws SQLException
    {
        checkOpen();
        // In auto-commit mode commit returns silently rather than throwing; rollback below does
        // the same.
        if (autoCommit) {
            return;
        }
        implConnection.commitTransaction();
        endUnitOfWork();
    }

    public void rollback() throws SQLException
    {
        checkOpen();
        if (autoCommit) {
            return;
        }
        implConnection.rollbackTransaction();
        endUnitOfWork();
    }

    private void endUnitOfWork() throws SQLException
    {
        // After this clear, any Savepoint handed out before the commit or rollback fails
        // findSavepoint.
        savepoints.clear();
        implConnection.endUnitOfWork();
    }

    public Savepoint setSavepoint() throws SQLException
    {
        return setSavepoint(null);
    }

    public Savepoint setSavepoint(String name) throws SQLException
    {
        checkOpen();
        if (autoCommit) {
            // A savepoint can only be set in manual transaction mode.
            throw exceptions.getException(6022);
        }
        // The counter is incremented before use, so the first savepoint is number 1; the name sent
        // to the impl is taken from the BaseSavepoint.
        BaseSavepoint sp = new BaseSavepoint(++savepointCounter, name);
        implConnection.setSavepoint(sp.serverName);
        // The savepoint is listed only after the impl call returns, so a failed call leaves
        // nothing recorded.
        savepoints.add(sp);
        return sp;
    }

    private BaseSavepoint findSavepoint(Savepoint savepoint) throws SQLException
    {
        // Refuses a savepoint made by another driver or another connection, and one already
        // released, rolled past or cleared by a commit or rollback.
        if (!(savepoint instanceof BaseSavepoint) || !savepoints.contains(savepoint)) {
            throw exceptions.getException(6021);
        }
        return (BaseSavepoint) savepoint;
    }

    /**
     * Rolls back to the savepoint; the savepoints set after it are released
     * (implicitReleaseSavepoint) and can no longer be used.
     */
    public void rollback(Savepoint savepoint) throws SQLException
    {
        checkOpen();
        BaseSavepoint sp = findSavepoint(savepoint);
        implConnection.rollbackTransaction(sp.serverName);
        // With the list [s1, s2, s3, s4] and a rollback to s2, the index is 1; the loop removes s4
        // and then s3 from the end and releases each in the impl, while s2 stays usable.
        int index = savepoints.indexOf(sp);
        while (savepoints.size() > index + 1) {
            BaseSavepoint later = (BaseSavepoint) savepoints.remove(savepoints.size() - 1);
            implConnection.implicitReleaseSavepoint(later.serverName);
        }
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
        checkOpen();
        BaseSavepoint sp = findSavepoint(savepoint);
        implConnection.releaseSavepoint(sp.serverName);
        // Only the savepoint given is removed; those set after it stay listed.
        savepoints.remove(sp);
    }

    public void setTransactionIsolation(int level) throws SQLException
    {
        checkOpen();
        implConnection.setTransactionIsolation(level);
    }

    public int getTransactionIsolation() throws SQLException
    {
        checkOpen();
        return implConnection.getTransactionIsolation();
    }

    // ------------------------------------------------------------------ other

    public DatabaseMetaData getMetaData() throws SQLException
    {
        checkOpen();
        // The impl metadata is made once and cached; every call returns a new BaseDatabaseMetaData
        // around the cached object.
        if (implDatabaseMetaData == null) {
            implDatabaseMetaData = createImplDatabaseMetaData(connectProps);
            if (implDatabaseMetaData == null) {
                throw exceptions.notSupported("DatabaseMetaData");
            }
            // Links the metadata to the impl connection only when the driver's factory left that
            // field empty.
            if (implDatabaseMetaData.implConnection == null) {
                implDatabaseMetaData.implConnection = implConnection;
            }
        }
        return new BaseDatabaseMetaData(this, implDatabaseMetaData);
    }

    public void close() throws SQLException
    {
        // Closing again does nothing.
        if (closed) {
            return;
        }
        SQLException failure = null;
        // Always closes the last statement in the list and relies on its close calling
        // statementClosed to shrink the list; when a close fails, only the latest exception is
        // kept and the loop goes on.
        while (!statements.isEmpty()) {
            try {
                ((BaseStatement) statements.get(statements.size() - 1)).close();
            } catch (SQLException e) {
                failure = e;
            }
        }
        // Marked closed before the impl connection closes, so later calls fail checkOpen even if
        // the impl close throws.
        closed = true;
        implConnection.close();
        if (failure != null) {
            // A statement's failure is rethrown only after the impl connection has been closed.
            throw failure;
        }
    }

    public boolean isClosed() throws SQLException
    {
        return closed;
    }

    public boolean isValid(int timeout) throws SQLException
    {
        // A negative timeout is an error; otherwise the answer is just the open state, and the
        // timeout is not used.
        if (timeout < 0) {
            throw exceptions.getException(6018, new String[] { "timeout " + timeout });
        }
        return !closed;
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

    public void setReadOnly(boolean readOnly) throws SQLException
    {
        checkOpen();
        // Read-only is only stored here; it is not passed to the impl connection.
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() throws SQLException
    {
        checkOpen();
        return readOnly;
    }

    public void setCatalog(String catalog) throws SQLException
    {
        checkOpen();
        // catalogs are not switched; JDBC lets a driver ignore this
    }

    public String getCatalog() throws SQLException
    {
        checkOpen();
        return implConnection.getCatalog();
    }

    public void setHoldability(int holdability) throws SQLException
    {
        checkOpen();
        // Only the two ResultSet holdability constants are accepted; any other value throws the
        // exception numbered 6018.
        if (holdability != ResultSet.HOLD_CURSORS_OVER_COMMIT
            && holdability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            throw exceptions.getException(6018, new String[] { "holdability " + holdability });
        }
        this.holdability = holdability;
    }

    public int getHoldability() throws SQLException
    {
        checkOpen();
        return holdability;
    }

    public Map getTypeMap() throws SQLException
    {
        // The type map and client info are kept here without checkOpen, so they can be used before
        // open and after close.
        return typeMap;
    }

    public void setTypeMap(Map map) throws SQLException
    {
        typeMap = map;
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException
    {
        if (value == null) {
            clientInfo.remove(name);
        } else {
            clientInfo.setProperty(name, value);
        }
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException
    {
        // Replaces the whole set with a copy of the entries; a null argument leaves it empty.
        clientInfo = new Properties();
        if (properties != null) {
            clientInfo.putAll(properties);
        }
    }

    public String getClientInfo(String name) throws SQLException
    {
        return clientInfo.getProperty(name);
    }

    public Properties getClientInfo() throws SQLException
    {
        // Returns a copy, so a caller's changes do not reach the stored set.
        return (Properties) clientInfo.clone();
    }

    public void setSchema(String schema) throws SQLException
    {
        throw exceptions.notSupported("setSchema");
    }

    public String getSchema() throws SQLException
    {
        checkOpen();
        return null;
    }

    public Clob createClob() throws SQLException
    {
        throw exceptions.notSupported("createClob");
    }

    public Blob createBlob() throws SQLException
    {
        throw exceptions.notSupported("createBlob");
    }

    public NClob createNClob() throws SQLException
    {
        throw exceptions.notSupported("createNClob");
    }

    public SQLXML createSQLXML() throws SQLException
    {
        throw exceptions.notSupported("createSQLXML");
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException
    {
        throw exceptions.notSupported("createArrayOf");
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException
    {
        throw exceptions.notSupported("createStruct");
    }

    public void abort(Executor executor) throws SQLException
    {
        throw exceptions.notSupported("abort");
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
    {
        throw exceptions.notSupported("setNetworkTimeout");
    }

    public int getNetworkTimeout() throws SQLException
    {
        // Zero means no timeout.
        return 0;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return exceptions.unwrap(this, iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }
}
