/*
 * Holds one client session's state (rights, current schema, isolation, autocommit, read-only
 * flags, warnings and cached clock values) and turns each incoming QueryResult request into work.
 * Requests enter through execute, which may hand fetches to a background AsyncContext on the
 * shared executor; otherwise executeInternal dispatches on the request kind to handlers for
 * batches, compound SQL, prepared commands, LOB operations, bulk jobs and transaction control.
 * Statements run through executeCommand, which either runs a command directly or submits it to
 * database.batches and blocks on monitor, with AbortState enforcing the timeout. Commit and
 * rollback both end in completeTransaction, which clears savepoints, pending statements and cached
 * results. The static part owns the shared daemon thread pool, one-time logging setup and connect,
 * which normalizes connection properties and builds a session through SessionFactory.
 */
package com.ellefen.jdbc.sforce.phoenix.sql;

import com.ellefen.jdbc.sforce.base.AdapterRegistry;
import com.ellefen.jdbc.sforce.base.BaseConnectionProperties;
import com.ellefen.jdbc.sforce.base.BaseURLParser;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractConnection;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.DriverErrors;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.core.LogBuilder;
import com.ellefen.jdbc.sforce.phoenix.api.core.Sampler;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.io.AbstractDataAdapter;
import com.ellefen.jdbc.sforce.phoenix.api.io.AdapterContext;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaDatabase;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaTable;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.NativeMetaData;
import com.ellefen.jdbc.sforce.phoenix.api.props.AdapterOptions;
import com.ellefen.jdbc.sforce.phoenix.api.props.PropertyDefaults;
import com.ellefen.jdbc.sforce.phoenix.api.type.NumericParser;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueConverter;
import com.ellefen.jdbc.sforce.phoenix.jdbc.RevisionHolder;
import com.ellefen.jdbc.sforce.phoenix.sql.error.SqlErrors;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.ArrayUtil;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.CommandQueue;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.ObjectIterator;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.PendingActions;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.StatementList;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.TextUtil;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.WaitMonitor;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.WarningList;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.java.Diagnostics;
import com.ellefen.jdbc.sforce.phoenix.sql.map.SqlValueMapper;
import com.ellefen.jdbc.sforce.phoenix.sql.navigator.RowNavigator;
import com.ellefen.jdbc.sforce.phoenix.sql.navigator.RowSetNavigator;
import com.ellefen.jdbc.sforce.phoenix.sql.persist.HsqlProperties;
import com.ellefen.jdbc.sforce.phoenix.sql.persist.PersistentStore2;
import com.ellefen.jdbc.sforce.phoenix.sql.result.LobRequest;
import com.ellefen.jdbc.sforce.phoenix.sql.result.QueryResult;
import com.ellefen.jdbc.sforce.phoenix.sql.rights.Rights;
import com.ellefen.jdbc.sforce.phoenix.sql.rights.RightsView;
import com.ellefen.jdbc.sforce.phoenix.sql.types.ColumnType;
import com.ellefen.jdbc.sforce.phoenix.sql.types.SqlBlob;
import com.ellefen.jdbc.sforce.phoenix.sql.types.SqlClob;
import com.ellefen.jdbc.sforce.phoenix.sql.types.SqlTimeValue;
import com.ellefen.jdbc.sforce.phoenix.sql.types.SqlTimestampValue;
import com.ellefen.jdbc.sforce.portal.impl.props.OptionSpec;
import com.ellefen.jdbc.sforce.portal.impl.props.OptionSyntaxException;
import com.ellefen.jdbc.sforce.portal.impl.props.OptionTemplate;
import com.ellefen.jdbc.sforce.portal.impl.props.OptionTokenizer;
import com.ellefen.jdbc.sforce.portal.impl.props.PropertyText;
import com.ellefen.jdbc.sforce.util.CommonConstants;
import com.ellefen.jdbc.sforce.util.ResourceException;
import com.ellefen.jdbc.sforce.util.ResourceLoader;
import com.ellefen.jdbcx.sforce.base.BaseDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Most state-changing methods are synchronized on the session instance, so transaction control,
 * property changes and executeInternal never interleave for the same session.
 */
public class SqlSession implements Session {
    /**
     * Set only at the very end of releaseResources; most public methods check it first and return
     * early or report an error once the session is closed.
     */
    private volatile boolean isClosed;
    public Database database;
    /**
     * The rights the session was created with; resetSession restores them, and commit2 tests
     * isUnrestricted on these rather than on the current rights.
     */
    private final Rights initialRights;

    // current user object
    private Rights rights;
    /**
     * Stored and returned by its accessors only; nothing else in this class reads it.
     */
    private RightsView altRights;
    public boolean defaultReadOnly;
    /**
     * The field initializer of 2 is overwritten in the constructor by the database default; this
     * is the level restored when a transaction ends without chaining.
     */
    int defaultIsolation = 2;
    /**
     * The level of the current transaction; it differs from defaultIsolation only after
     * applyIsolation was given another value.
     */
    int isolation = 2;
    /**
     * True only while the current isolation is 1; isReadOnly and checkWritable then treat the
     * session as read-only.
     */
    boolean readUncommitted;
    
    /**
     * Records the size of pendingStatements immediately before each submit to database.batches.
     */
    int queueMark;
    long lastCount;
    
    /**
     * Replaced with database.batches.nextTransactionId on every direct command run; it also keys
     * the clock cache in getRowCacheKeyTouch and the AbortState snapshot.
     */
    long transactionId;
    long counter;
    
    /**
     * Valid indexes into the three-element counters array used by addCounter.
     */
    public static final int COUNTER_PRIMARY = 0;
    public static final int COUNTER_SECONDARY = 1;
    public static final int COUNTER_TERTIARY = 2;
    
    long lastExecTime;
    boolean useCache;
    boolean hasPending;
    boolean terminating;
    boolean inBatch;
    /**
     * Volatile because it can be set by another thread or after an interrupted wait;
     * executeCommand checks it before and after each wait and rolls back when it is set.
     */
    volatile boolean cancelled;
    /**
     * When set after a command has run, executeCommand clears it, waits on monitor again and
     * resubmits the command.
     */
    volatile boolean interruptRequested;
    
    /** all queued statements */
    StatementList pendingStatements;
    
    volatile boolean suspended;
    public CommandQueue pendingQueue;
    public CommandQueue resultQueue;
    CommandQueue outQueue;
    
    /**
     * executeCommand blocks here after submitting a command; AbortState.tickAbort releases it when
     * a timeout expires.
     */
    public WaitMonitor monitor = new WaitMonitor();
    /**
     * The last command that ran through the submitted path of executeCommand; isRepeatable
     * compares against it and completeTransaction clears it.
     */
    ResultStatement currentCommand;
    
    AbortState abortState;
    
    /**
     * A null value makes getCalendar use the JVM default time zone.
     */
    final String timeZoneId;
    /**
     * Also the initial query timeout; resetSession sets queryTimeout back to this value.
     */
    final int initialLimit;
    
    int queryTimeout;
    int rawOffsetSeconds;
    boolean dirty;
    /**
     * One-shot row limit: executeCompoundSql uses it in place of the requested fetch size once and
     * then resets it to 0.
     */
    private int callLimit;
    
    private final long sessionId;
    
    int lastRowId = -1;
    
    /**
     * Exposed as isPassthrough and setPassthrough; starts from, and resetSession restores, the
     * database default.
     */
    private boolean deferredCommit;
    
    /**
     * Taken from the integer option "SchemaView" of the first adapter session when that session is
     * REST-based; 0 when the option is absent.
     */
    public byte schemaView;
    
    public NameManager.QualifiedName schema;
    
    public NameManager.QualifiedName schemaPrev;
    
    /**
     * Holds the SQL text being parsed; parseStatement and parseSql reset it, and getRowCacheKey
     * reads its current text.
     */
    ParserHolder parser;
    /**
     * While either this or inRollback is set, checkTransactionWritable skips the read-only check.
     */
    boolean inCommit;
    boolean inRollback;

    /**
     * The flag is passed to resultManager.wrapResult for every row result; nothing in this class
     * clears it.
     */
    public void markDirty() {
        dirty = true;
    }

    boolean sessionFlag = false;
    public SessionState state;
    
    /**
     * Changes only when the database has a temp directory path; otherwise setTempLimit leaves it
     * untouched.
     */
    int tempLimit;
    
    long lastAccess;
    
    int accessCount;
    
    int nesting = 1;
    
    public ResultManager resultManager;
    public CursorManager cursorManager;
    public final Logger logger;
    public final LogBuilder logBuilder;
    /**
     * Pushed into dataIo before batch, compound and prepared executions; the setter routes every
     * value through checkServiceStmtCallLimit.
     */
    int stmtCallLimit;
    int callWindow = 2;
    /**
     * Integer parsed by connect from the "cloudappworkarounds" property, or 0 when that property
     * is absent.
     */
    public int workaroundFlags;
    
    int pendingBatchSize;
    /**
     * Adapter context whose sessions carry out the actual data access; the constructor registers
     * this session as its owner.
     */
    public final AdapterContext dataIo;

    /**
     * connect sets it to the client time zone; getTimeValue reads its zone and so requires it to
     * be set.
     */
    public Calendar clientCalendar;
    public boolean applyClientTimezone;
    /**
     * Starts as the shared constant buffer and is replaced by a larger private array only when
     * getCharBuffer needs more room.
     */
    private char[] charBuffer = CommonConstants.CHAR_BUFFER;
    
    public static final String LOG_CONFIG_FILE = "ddlogging.properties";
    private static boolean loggingConfigured;
    public static String loggingConfigPath;
    /**
     * Read once by the static initializer; "????" when the properties resource cannot be loaded.
     */
    public static String buildId;
    
    static File appDataDir;
    
    /**
     * Set when executeInternal starts and removed in its finally block, so current() sees the
     * session only while one of its requests runs on that thread.
     */
    static final ThreadLocal<SqlSession> currentSession = new ThreadLocal<SqlSession>();
    
    /**
     * One pool shared by all sessions; execute runs AsyncContext instances on it for asynchronous
     * fetches.
     */
    static ExecutorService executor = createExecutor();

    AsyncContext asyncCursor;
    
    /**
     * Zero core threads, an unbounded maximum and a SynchronousQueue mean each task is handed
     * straight to an idle or new thread and never waits in a queue; idle threads end after 60
     * seconds. The shutdown hook stops new submissions at JVM exit, after which AbortPolicy
     * rejects them with RejectedExecutionException.
     */
    private static ThreadPoolExecutor createExecutor() {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), new WorkerThreadFactory(),
                new ThreadPoolExecutor.AbortPolicy());

        Runtime runtime = Runtime.getRuntime();
        Thread thread = new Thread() {
            @Override
            public void run() {
                pool.shutdown();
            } };
        // The hook thread takes its number from the same counter as the workers, so names never
        // repeat across both.
        thread.setName("px-shutdown-" + WorkerThreadFactory.nextId());
        runtime.addShutdownHook(thread);
        return pool;
    }

    /**
     * ThreadFactory for the internal daemon worker threads.
     */
    public static class WorkerThreadFactory implements ThreadFactory {
        /**
         * Static, so numbering is global across factories: the first threads are named px-1, px-2
         * and so on.
         */
        private static final AtomicInteger nextId = new AtomicInteger(1);

        private final ThreadGroup group;
        private final String namePrefix;
        
        WorkerThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            // Under a security manager its thread group is used; otherwise new threads join the
            // group of the thread that created the factory.
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            namePrefix = "px-";
        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 lets the JVM choose its default.
            Thread t = new Thread(group, r, namePrefix + nextId(), 0);
            t.setDaemon(true);
            // Resets a priority inherited from the thread group so all workers run at normal
            // priority.
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
        
        public static int nextId() {
            return nextId.getAndIncrement();
        }
    }

    /**
     * Goes straight to the shared pool; after the shutdown hook has run this throws
     * RejectedExecutionException.
     */
    public static void submitTask(Runnable r) {
        executor.execute(r);
    }

    private AtomicLong[] counters = { new AtomicLong(), new AtomicLong(), new AtomicLong() };

    /**
     * With which == -1 it returns the number of counters (3) without adding; otherwise it
     * atomically adds and returns the new total. For example, addCounter(COUNTER_PRIMARY, 5) twice
     * returns 5 and then 10. Any other index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
     */
    public long addCounter(int which, long value) {
        if(which == -1) {
            return counters.length;
        }
        return counters[which].addAndGet(value);
    }

    /**
     * Fields are set in dependency order: rights before resetSchema, state before autocommit and
     * read-only are stored in it, and database defaults before isolation is derived.
     */
    SqlSession(Database database, Rights rights, boolean autocommit, boolean readonly, long sessionId,
            String timeZone, int initialLimit, AdapterContext dataIo, int callWindow) {
        logger = database.logger;
        logBuilder = new LogBuilder(logger);
        this.sessionId = sessionId;
        this.database     = database;
        this.rights     = rights;
        this.initialRights = rights;
        this.timeZoneId   = timeZone;
        this.initialLimit = initialLimit;
        this.queryTimeout = initialLimit;
        this.dataIo = dataIo;
        // Statement list created with an initial capacity of 32.
        this.pendingStatements = new StatementList(32, true);
        this.pendingQueue = new CommandQueue();
        this.resultQueue = new CommandQueue();
        this.outQueue = new CommandQueue();
        // Replaces the field initializers with the database defaults for isolation and commit
        // deferral.
        this.defaultIsolation = this.database.defaultIsolationLevel;
        this.deferredCommit = this.database.deferredCommitDefault;
        isolation = defaultIsolation;
        useCache  = this.database.useCache;
        defaultReadOnly = readonly;
        readUncommitted = isolation == 1;

        // SessionState must exist before the next lines, which store autocommit and read-only in
        // it.
        state = new SessionState(this);
        
        state.autoCommit = autocommit ? Boolean.TRUE : Boolean.FALSE;
        state.readOnly = defaultReadOnly;
        parser = new ParserHolder(this, new SqlStatement(this.database));
        // A negative argument takes the database default. The value then goes to setTempLimit, not
        // to the callWindow field, which keeps 2 until setCallWindow is called.
        if(callWindow < 0) {
            callWindow = this.database.getDefaultCallWindow();
        }
        setTempLimit(callWindow);
        
        Integer intOption = null;
        if (dataIo != null) {
            dataIo.setOwnerSession(this);
            // Only the first adapter session is checked, and only when it is a REST session.
            if (dataIo.getSessionCount() > 0 && dataIo.getSessionAt(0) instanceof AbstractRestSession) {
                intOption = ((AbstractRestSession) dataIo.getSessionAt(0)).getOptions().getIntegerOption("SchemaView");
            }
        }
        schemaView = intOption == null ? (byte) 0 : intOption.byteValue();

        // Needs rights to be set already, because the default schema comes from them.
        resetSchema();
        resultManager = new ResultManager(this.database, this);
        cursorManager = new CursorManager(this.database);
        
        abortState = new AbortState();
    }

    /**
     * Non-null only on a thread that is inside executeInternal for some session.
     */
    public static SqlSession current() {
        return currentSession.get();
    }

    /**
     * Forgets the previous schema and returns to the default schema of the current rights.
     */
    void resetSchema() {
        schemaPrev  = null;
        schema      = rights.getDefaultSchema();
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }
    
    /**
     * Any pending background fetch is merged and finished first, so the async task is done before
     * the session's resources are released.
     */
    @Override
    public void close() {
        if (asyncCursor != null && asyncCursor.hasPending) {
            asyncCursor.takeMerged();
        }

        releaseResources();
    }

    /**
     * Safe to call more than once thanks to the isClosed check. Order matters: results, cursors
     * and the registration are dropped, then rollback2 discards uncommitted work while database is
     * still set, then the adapter is closed and DISCONNECT is emitted. References are nulled only
     * after everything that uses them has run, and isClosed is set last.
     */
    public synchronized void releaseResources() {
        if (isClosed) {
            return;
        }

        // Taken before cleanup starts; REST sessions are closed through closeInternal, other
        // adapters through close.
        AbstractDataAdapter dataIo1 = dataIo.getSessionAt(0);
        resultManager.closeResults();
        resultManager.txnGate.release();
        cursorManager.reset();
        
        database.sessions.remove(this);
        SessionFactory.unregister(database);
        // Uncommitted work is discarded, never committed, when a session closes.
        rollback2(false);
        
        try {
            if(dataIo1 instanceof AbstractRestSession) {
                ((AbstractRestSession) dataIo1).closeInternal();
            } else {
                dataIo1.close();
            }
        } catch(SqlException ae) { /* ignore */ }
        
        try {
            database.events.emit(this, "DISCONNECT");
        }catch(SqlException ae) { /* ignore */ }
        
        // free the resources of the statement batches
        pendingStatements.clear();

        // clear references
        database = null;
        rights = null;
        state.savepointNames = null;
        state.lastNumber = null;

        isClosed = true;
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * Level 1 is promoted to 2, and a level equal to the current default returns at once;
     * setIsolation(1) with a default of 2 therefore changes nothing. While terminating only the
     * default changes, and the next commit or rollback applies it through applyIsolation.
     */
    @Override
    public synchronized void setIsolation(int level) {
        if(level == 1)
            level = 2;
        if(level == this.defaultIsolation)
            return;
        this.defaultIsolation = level;
        if(!isTerminating()) {
            this.isolation = this.defaultIsolation;
            readUncommitted = level == 1;
        }
    }

    /**
     * Unlike setIsolation this throws error 3701 while terminating. Level 1 is likewise promoted
     * to 2, and readUncommitted is recomputed only when the level really changes.
     */
    public void applyIsolation(int isolation) {
        if(isTerminating()) {
            throw SqlErrors.error(3701);
        }
        if (isolation == 1) {
            isolation = 2;
        }
        if(this.isolation != isolation) {
            this.isolation = isolation;
            readUncommitted = isolation == 1;
        }
    }

    @Override
    public synchronized int getIsolation() {
        return isolation;
    }

    void setLastNumber(Number n) {
        state.lastNumber = n;
    }

    public Number getLastNumber() {
        return state.lastNumber;
    }

    public Database getDatabase() {
        return database;
    }

    /**
     * Name of the owner of the current rights, which can differ from the initial rights after
     * setRights.
     */
    public String getUsername() {
        return rights.getOwner().getName();
    }

    public Rights getRights() {
        return rights;
    }

    /**
     * Returns the current rights, not altRights.
     */
    public RightsView getRightsView() {
        return rights;
    }

    public RightsView getAltRights() {
        return altRights;
    }

    public void setRights(Rights rights) {
        this.rights = rights;
    }

    public void setAltRights(RightsView rights) {
        this.altRights = rights;
    }

    int getMaxRows() {
        return state.maxRows;
    }

    public int getCallLimit() {
        return callLimit;
    }

    void setCallLimit(int callLimit) {
        this.callLimit = callLimit;
    }

    void refreshRights() {
        rights.refresh();
    }

    /**
     * Error 3706 is raised whenever either the read-only flag or the readUncommitted flag is set.
     */
    void checkWritable() {
        if (state.readOnly || readUncommitted) {
            throw SqlErrors.error(3706);
        }
    }

    /**
     * Writes are allowed without checks while the session is inside a commit or a rollback.
     */
    void checkTransactionWritable() {
        if(inCommit || inRollback) {
            return;
        }
        checkWritable();
    }

    public long getTxnId() {
        return transactionId;
    }
    
    /**
     * Row-change bookkeeping is delegated to database.batches, which receives this session
     * together with the changed column indexes.
     */
    public void beforeRowChange(BindingSet table, PersistentStore2 store,
            CachedRow row, int[] changedCols) {

        if (cancelled) {
        }

        database.batches.beforeRowChange(this, table, store, row, changedCols);
    }

    void afterRowChange(
            BindingSet table,
            PersistentStore2 store,
            CachedRow row,
            int[] changedCols) {
        database.batches.afterRowChange(this, table, store, row, changedCols);

        if (cancelled) {
        }
    }

    /**
     * No-op once closed. In pure passthrough mode the change goes to the adapter of the current
     * schema, and the stored flag changes only when that adapter exists. Otherwise a real change
     * first commits the open transaction; setting the same value does nothing.
     */
    @Override
    public synchronized void setAutoCommit(boolean autocommit) {
        if (isClosed) {
            return;
        }
        if(database.metaData.isPurePassthrough()) {
            AbstractDataAdapter pt = getAdapter(getSchemaObject().name);
            if(pt != null) {
                new PassthroughSession(null, null, pt).setAutoCommit(autocommit);
                state.autoCommit = SqlValueMapper.fromBoolean(autocommit);
            }
        }
        else {
            if(state.autoCommit.booleanValue() != autocommit) {
                // perform the commit first to protect the integrity of the transaction
                commit2(false);
                state.autoCommit = SqlValueMapper.fromBoolean(autocommit);
            }
        }
    }

    /**
     * Records the queue position, hands the command to database.batches and opens a statement
     * there.
     */
    public void enqueue(ResultStatement command) {
        queueMark = pendingStatements.size();
        database.batches.submit(this, command);
        database.batches.beginStatement(this);
    }

    /**
     * Result kind 2 counts as a failure: the transaction gate remembers the transaction id and
     * batches is told the statement failed. Any other kind completes the statement and stores its
     * update count in output slot 2 for kind 1, or the NULL value otherwise.
     */
    public void afterStatement(QueryResult result) {
        resultManager.txnGate.reset();
        
        if(result.kind == 2) {
            resultManager.txnGate.setTxn(transactionId); 
            database.batches.statementFailed(this);
        }
        else {
            state.outputs[2] = result.kind == 1
                    ? Integer.valueOf(result.getUpdateCount()) : SqlValueMapper.NULL_VALUE;
            database.batches.statementCompleted(this);
        }
    }
    
    /**
     * True only for the command that ran last, and then only at isolation 4 or 8 or when the
     * command has no parameters.
     */
    public boolean isRepeatable(ResultStatement command) {
        if(currentCommand == command) {
            if(isolation == 4 || isolation == 8) {
                return true;
            }
            if(command.getParamTypes().length == 0) {
                return true;
            }
        }
        return false;
    }

    public void resumeStatement() {
        database.batches.resumeStatement(this);
    }
    
    @Override
    public synchronized void startTransaction() {
    }

    /**
     * If batches cannot prepare, the transaction is rolled back before error 4861 is thrown.
     */
    @Override
    public synchronized void prepareCommit() {
        if (isClosed) {
            throw SqlErrors.error(1303);
        }

        if(!database.batches.prepare(this)) {
            rollback2(false);
            throw SqlErrors.error(4861);
        }
    }

    /**
     * Does nothing when closed or while state.depth is above 0. Real commit work happens only when
     * terminating or when statements are pending; with nothing pending it just restores the
     * default read-only flag and isolation. A failed batches.commit rolls back, honouring chain,
     * and throws 4861.
     */
    @Override
    public synchronized void commit2(boolean chain) {
        if (isClosed) {
            return;
        }

        if(state.depth > 0) {
            return;
        }
        
        if(terminating || pendingStatements.size() != 0) {
            if(!database.batches.commit(this)) {
                rollback2(chain);
                throw SqlErrors.error(4861);
            }

            // The passthrough adapter commits only after database.batches has committed
            // successfully.
            if(database.metaData.isPurePassthrough()) {
                AbstractDataAdapter pt = getAdapter(getSchemaObject().name);
                if(pt != null) {
                    new PassthroughSession(null, null, pt).commit();
                }
            }

            completeTransaction(true, chain);

            // The scheduler starts only for sessions whose initial rights are restricted and only
            // while event tracing is on.
            if(database != null && !initialRights.isUnrestricted() &&
                    database.events.isTracing()) {
                database.scheduler.start();
            }
        }
        else {
            // reset attributes
            state.readOnly = defaultReadOnly;
            applyIsolation(defaultIsolation);
        }
    }

    /**
     * Unlike commit2 there is no pending-work check: after the depth check the batches are always
     * rolled back and the transaction completed.
     */
    @Override
    public synchronized void rollback2(boolean chain) {
        if (isClosed) {
            return;
        }

        if(state.depth > 0) {
            return;
        }

        if(database.metaData.isPurePassthrough()) {
            AbstractDataAdapter pt = getAdapter(getSchemaObject().name);
            if(pt != null) {
                new PassthroughSession(null, null, pt).rollback();
            }
        }
        database.batches.rollback(this);
        completeTransaction(false, chain);
    }

    /**
     * Shared ending of commit and rollback. Savepoints, pending statements, transaction-scoped
     * results and caches are cleared, and pending log actions are flushed before the COMMIT or
     * ROLLBACK event, so listeners see those actions first. A chained end keeps the current
     * read-only flag and isolation for the next transaction.
     */
    private void completeTransaction(boolean commit, boolean chain) {
        state.savepointNames.clear();
        state.savepointTxns.clear();
        // clear any existing statements
        pendingStatements.clear();
        
        resultManager.txnGate.clearPending();
        resultManager.closeTxnResources();
        resultManager.clearCaches();
        // blank out the command
        currentCommand = null;
        flushPendingLogs();
        // reset attributes
        if (!chain) {
            state.readOnly = defaultReadOnly;
            applyIsolation(defaultIsolation);
        }
        
        TransactionEvent eventType = commit ? TransactionEvent.COMMIT
                : TransactionEvent.ROLLBACK;
        if(database.events.listenerCount() > 0) {
            database.events.fire(this, eventType, null, QueryResult.OK, 1);
        }
    }
    
    /**
     * Rolls back and then returns every adjustable setting to its starting value: autocommit on,
     * initial rights and schema, the initial timeout, no call limit, database defaults for commit
     * deferral and cache use, and the default isolation.
     */
    @Override
    public synchronized void resetSession() {
        if (isClosed) {
            return;
        }

        rollback2(false);
        resultManager.closeResults();
        resultManager.txnGate.clearAll();
        resultManager.clearCaches();
        cursorManager.reset();

        // reset the variables of the Session
        state.lastNumber = SqlValueMapper.NULL_VALUE;
        state.autoCommit = Boolean.TRUE;
        this.setTempLimit(database.getDefaultCallWindow());
        this.rights      = initialRights;
        
        resetSchema();
        setQueryTimeout(initialLimit);
        callLimit = 0;
        deferredCommit = database.deferredCommitDefault;
        applyIsolation(defaultIsolation);
        useCache = database.useCache;
    }

    /**
     * SAVEPOINT
     */
    @Override
    public synchronized void setSavepoint(String name) {
        int index = state.savepointNames.indexOf(name);
        if (index != -1) {
            state.savepointNames.remove(name);
            state.savepointTxns.removeAt(index);
        }
        state.savepointNames.put(name, ValueConverter.cachedInteger(pendingStatements.size()));
        state.savepointTxns.add(transactionId);
    }

    /**
     * The savepoint's position in the list, not its stored value, is passed to batches; an unknown
     * name raises 4821 and the savepoints themselves stay in place.
     */
    @Override
    public synchronized void rollbackToSavepoint(String name) {
        if (isClosed) {
            return;
        }

        int index = state.savepointNames.indexOf(name);
        if (index < 0) {
            throw SqlErrors.error(4821, name);
        }

        database.batches.rollbackTo(this, index);
    }

    /**
     * Position 0 rolls back to the start of the savepoint list.
     */
    public synchronized void rollbackAll() {
        if (isClosed) {
            return;
        }

        database.batches.rollbackTo(this, 0);
    }

    /**
     * Sets the value of the global counter
     */
    public synchronized void setCounter(int index, long n) {
        if (isClosed) {
            return;
        }
        database.batches.setCounter(this, index, n);
    }

    /**
     * RELEASE SAVEPOINT
     */
    @Override
    public synchronized void releaseSavepoint(String name) {
        int index = state.savepointNames.indexOf(name);

        if (index < 0) {
            throw SqlErrors.error(4821, name);
        }

        // remove the names from the end until name is found
        // this will release savepoints created after name
        while (state.savepointNames.size() > index) {
            state.savepointNames.remove(state.savepointNames.size() - 1);
            state.savepointTxns.removeLast();
        }
    }

    public boolean isTerminating() {
        return terminating;
    }
    /**
     * Once set, executeCommand refuses every command while state.depth is above 0, not only
     * transactional ones.
     */
    public void enableBypass() {
        this.state.bypass = Boolean.TRUE;
    }
    /**
     * Stored in the same field as the commit-deferral default, which is restored on resetSession.
     */
    public void setPassthrough(boolean enabled) {
        deferredCommit = enabled;
    }
    public boolean isPassthrough() {
        return deferredCommit;
    }

    /**
     * Changes only the current transaction's flag. Turning read-only off is refused with 455 under
     * strictReadOnly, and any change is refused with 3701 while terminating.
     */
    public void setReadOnly(boolean readOnly) {
        if (!readOnly && database.strictReadOnly) {
            throw SqlErrors.error(455);
        }
        if(isTerminating()) {
            throw SqlErrors.error(3701);
        }
        state.readOnly = readOnly ? Boolean.TRUE : Boolean.FALSE;
    }
    /**
     * Also applies the new default to the current transaction unless the session is terminating.
     */
    @Override
    public synchronized void setDefaultReadOnly(boolean readOnly) {
        if (!readOnly && database.strictReadOnly) {
            throw SqlErrors.error(455);
        }
        defaultReadOnly = readOnly;
        if(!isTerminating()) {
            state.readOnly = defaultReadOnly;
        }
    }
    /**
     * A session is reported read-only when either the flag is set or the isolation is
     * read-uncommitted.
     */
    public boolean isReadOnly() {
        return state.readOnly || readUncommitted;
    }
    @Override
    public synchronized boolean isDefaultReadOnly() {
        return defaultReadOnly;
    }
    /**
     * Retrieves the autocommit status for this session.
     *
     * @return The autocommit status for this session.
     */
    @Override
    public synchronized boolean getAutoCommit() {
        return state.autoCommit;
    }

    @Override
    public synchronized int getMaxLobLength() {
        // A fixed value, independent of the database or adapter.
        return 524288;
    }
    
    @Override
    public String getDatabaseUri() {
        return database.getUriString();
    }

    /**
     * Wall-clock time at construction, returned by getSessionStart.
     */
    private final long createdAt = System.currentTimeMillis();
    long cachedTimeA;
    long lastTxnId;
    /**
     * Captured once per transaction by getRowCacheKeyTouch; the five cached date and time values
     * below are derived from it and reset with it.
     */
    long cachedMillis;
    private SqlTimestampValue cachedDate;
    private SqlTimestampValue cachedLocalTimestamp;
    private SqlTimestampValue cachedUtcTimestamp;
    private SqlTimeValue cachedLocalTime;
    private SqlTimeValue cachedUtcTime;

    /**
     * Created on the first warning; addWarning keeps at most ten entries.
     */
    WarningList warnings;
    private Calendar calendar;
    private Calendar utcCalendar;
    ColumnType.TypeMap typeMap;
    SqlStatement typeProvider;
    SimpleDateFormat dateFormat;
    SimpleDateFormat monthFormat;
    
    public boolean isRightsBound() {
        return rights.isBound();
    }
    
    public long getSessionStart() {
        return createdAt;
    }
    
    public int getQueueSize() {
        return pendingStatements.size();
    }


    public long getLastCounter() {
        return counter;
    }
    
    /**
     * Compiles sql String and returns the Statement object.
     *
     */
    public ResultStatement parseStatement(String sql, int props) {
        parser.reset(sql);
        return parser.parseNext(props);
    }
    
    /**
     * Like parseStatement with no flags, but the result gets the largest possible limit.
     */
    public ResultStatement parseSql(String sql) {
        parser.reset(sql);
        ResultStatement cs = parser.parseNext(0);
        cs.setLimit(Long.MAX_VALUE);
        return cs;
    }
    
    /**
     * A pending async cursor is served first: a fetch (kind 13) or close (kind 40) for its
     * timestamp takes its copy or merged data, kind 32 finishes it and then runs normally, and any
     * other kind takes its remaining rows, which are returned in place of running the request when
     * non-null. Otherwise a prepared or compound execution with fetchMode 1 and a positive fetch
     * size is run on the shared executor and its first chunk returned. Everything else runs
     * synchronously.
     */
    @Override
    public QueryResult execute(QueryResult queryResult) {
        
        final long millisBefore = System.currentTimeMillis();
        QueryResult result = null;
        int queueCapacity = 0;

        // first, check if there is an async cursor pending
        if (asyncCursor != null && asyncCursor.hasPending) {
            if (queryResult.kind == 13 
                    && queryResult.getTargetId() == asyncCursor.timestamp) {
                result = asyncCursor.takeCopy();
            } else if (queryResult.kind == 40
                    && queryResult.getTargetId() == asyncCursor.timestamp) {
                result = asyncCursor.takeMerged();
            } else if (queryResult.kind == 32) {
                asyncCursor.takeMerged();
            } else {
                result = asyncCursor.takeRemaining();
            }
        }

        if (result == null) {
            if (queryResult.fetchMode == 1 
                    && (queryResult.kind == 35
                            || queryResult.kind == 34)
                    && queryResult.getFetchSize() > 0) {
                if (asyncCursor == null) {
                    asyncCursor = new AsyncContext(this);
                }

                asyncCursor.initResult(queryResult);
                
                // The AsyncContext runs on a pool thread while takeNext blocks this thread until
                // its first result is ready.
                executor.execute(asyncCursor);
                result = asyncCursor.takeNext();
                queueCapacity = asyncCursor.queueCapacity;
            } else {
                result = executeInternal(queryResult);
            }
        }

        // Logging failures are themselves logged and never change the result.
        if (logger.isLoggable(Level.CONFIG)) {
            try {
                LogBuilder lb = new LogBuilder(logger);
                lb.startLogMessage(!result.isSilent(), millisBefore);
                if (database != null) {
                    lb.addLogPair("databaseID", database.databaseId).addLogPair("sessionID", sessionId);
                    if (queueCapacity != 0) {
                        lb.addLogPair("queueCapacity", queueCapacity);
                    }
                }
                queryResult.logTo(lb, true);
                result.logTo(lb, false);
                lb.log(Level.CONFIG, "Session.execute");
            } catch (Exception ex) {
                logger.logp(Level.CONFIG, logger.getName(), "Session.execute", "error while logging", ex);
            }
        }

        return result;
    }

    /**
     * Synchronized, so a session handles one request at a time. Every Throwable becomes an error
     * result through fromException, and the thread-local current session is always removed in
     * finally. An unknown kind yields runtime error 201.
     */
    public synchronized QueryResult executeInternal(QueryResult queryResult) {
        if (isClosed) {
            return QueryResult.fromError(SqlErrors.error(1353));
        }

        currentSession.set(this);
        
        QueryResult result;
        try {
            // Text starting with "DDMETADATA" goes directly to the adapter in pure passthrough
            // mode; otherwise it is normalized and handled like any other request.
            if (queryResult.getSqlText() != null && queryResult.getSqlText().startsWith("DDMETADATA")) {
                if(database.metaData.isPurePassthrough()) {
                    return executePassthrough(queryResult);
                }
                queryResult.setSqlText(CommandUtils.normalize(queryResult.getSqlText()));
            }
            
            state.asyncCursor = queryResult.asyncCursor;
            // must reset the max rows for each execution
            state.maxRows = 0;
            
            inBatch = false;
            Diagnostics.reset();
            switch (queryResult.kind) {
                case 6:
                    return setSessionProperty(queryResult);
                case 7:
                    return getSessionProperty(queryResult.getInfoType());
                // Kind 8 is a batch of SQL strings and kind 9 a parameter batch for one command;
                // both set inBatch and push the call limits into dataIo first.
                case 8:
                {
                    inBatch = true;
                    dataIo.setStmtCallLimit(stmtCallLimit);
                    dataIo.setCallWindow(callWindow);
                    return executeResult(queryResult, executeBatchSql(queryResult));
                }
                case 9:
                {
                    inBatch = true;
                    dataIo.setStmtCallLimit(stmtCallLimit);
                    dataIo.setCallWindow(callWindow);
                    return executeResult(queryResult, executeBatch(queryResult));
                }
                case 13:
                    return resultManager.fetch(queryResult.getTargetId(), queryResult.getUpdateCount(),
                            queryResult.getFetchSize());
                case 18:
                    return setStreamValue((LobRequest) queryResult);
                case 22: {
                    ResultStatement command = cursorManager.resolve(this, queryResult);
                    QueryResult multi = runQuery(command);
                    return QueryResult.fromCommand(command, multi);
                }
                case 24:
                    return fetchRows(queryResult);
                case 25:
                    return fetchNext(queryResult);
                case 32:
                {
                    close();
                    return QueryResult.OK;
                }
                // Transaction control by sub kind: 0 commit, 1 rollback, 2 roll back to the named
                // savepoint, 4 release it, 6 and 7 chained commit and rollback, 12 prepare commit;
                // any other sub kind is accepted and ignored.
                case 33:
                    switch (queryResult.getSubKind()) {
                        case 0:
                            commit2(false);
                            break;
                        case 1:
                            rollback2(false);
                            break;
                        case 2:
                            rollbackToSavepoint(queryResult.getSqlText());
                            break;
                        case 4:
                            releaseSavepoint(queryResult.getSqlText());
                            break;
                        case 6:
                            commit2(true);
                            break;
                        case 7:
                            rollback2(true);
                            break;
                        case 12:
                            prepareCommit();
                            break;
                        default:
                            break;
                    }
                    return QueryResult.OK;
                case 34:
                {
                    dataIo.setStmtCallLimit(stmtCallLimit);
                    dataIo.setCallWindow(callWindow);
                    return executeResult(queryResult, executeCompoundSql(queryResult));
                }
                case 35: {
                    // The fetch size travels in the update count field; -1 maps to 0.
                    int fetchSize = queryResult.getUpdateCount();

                    if (fetchSize == -1) {
                        state.maxRows = 0;
                    } else {
                        state.maxRows = fetchSize;
                    }

                    dataIo.setStmtCallLimit(stmtCallLimit);
                    dataIo.setCallWindow(callWindow);
                    ResultStatement cs = queryResult.command;
                    // A command that is absent or was planned against an older catalog version is
                    // resolved again by id and stored back on the request, so later calls reuse
                    // it; an unresolvable id returns error 1252.
                    if (cs == null || cs.planVersion < database.catalog.version) {
                        long commandId = queryResult.getCommandId();
                        cs = cursorManager.resolve(this, commandId);

                        queryResult.setCommand(cs);
                        if (cs == null) {
                            return QueryResult.fromError(SqlErrors.error(1252));
                        }
                    }
                    return executeResult(queryResult, executeCommand(cs, (Object[]) queryResult.args, queryResult.timeout));
                }
                case 36: {
                    cursorManager.release(queryResult.getCommandId());
                    return QueryResult.OK;
                }
                case 37: {
                    ResultStatement command = cursorManager.resolve(this, queryResult);
                    QueryResult multi = QueryResult.fromStatement(command);
                    // Only commands of type 85 or 7 have their result registered with
                    // resultManager.
                    if(command.getType() == 85
                            || command.getType() == 7){
                        resultManager.attachResult(queryResult, multi);
                    }
                    return executeResult(queryResult, multi);
                }
                case 38:
                    switch (queryResult.getAttributeCode()) {
                        case 10027:
                            setSavepoint(queryResult.getSqlText());
                            break;
                        default:
                            break;
                    }
                    return QueryResult.OK;
                case 40: {
                    closeCursor(queryResult.getTargetId());
                    return QueryResult.OK;
                }
                case 41:
                    return executeResult(queryResult, executePrepared(queryResult));
                default:
                    result = QueryResult.fromError(SqlErrors.runtimeError(201, "Session"));
                    break;
            }
        } catch (Throwable t) {
            String sql = queryResult.getSqlText();
            // Under access mode 1 the SQL text of a kind 37 request is left out of the error
            // result.
            if (queryResult.kind == 37 && database.getConfig().getAccessMode() == 1) {
                sql = null;
            }
            return QueryResult.fromException(t, sql);
        } finally {
            currentSession.remove();
        }

        return result;
    }
    
    /**
     * Uses the adapter registered under the current schema name.
     */
    private QueryResult executePassthrough(QueryResult queryResult) {
        AbstractDataAdapter pt = getAdapter(getSchemaObject().name);
        return new PassthroughSession(null, queryResult.getSqlText(), pt).runPassthrough();
    }

    /**
     * Results of kind 3 are wrapped by resultManager, which also receives the dirty flag. Pending
     * warnings are drained onto the result, and a kind 1 result is first replaced by a new object
     * with the same update count, so the warnings are set on a result object built here rather
     * than on the one the command returned.
     */
    private QueryResult executeResult(QueryResult queryResult,
            QueryResult multi) {
        if(multi.kind == 3) {
            multi = resultManager.wrapResult(queryResult, multi, dirty);
        }
        if (warnings != null && warnings.size() > 0) {
            if (multi.kind == 1) {
                multi = new QueryResult(1, multi.getUpdateCount());
            }
            multi.setWarnings(drainWarnings());
        }
        return multi;
    }

    @Override
    public RowSetNavigator getRows(long resultId, int offset, int count) {
        return resultManager.getRows(resultId, offset, count);
    }

    @Override
    public synchronized void closeCursor(long cursorId) {
        resultManager.closeCursor(cursorId);
    }
    
    /**
     * Row limit precedence: a fetch size of -1 maps to 0, a zero callLimit uses the fetch size,
     * and otherwise callLimit wins once and is reset. For example, fetch size 100 with callLimit
     * 10 gives maxRows 10 and the next call gives 100. Statements run in order and stop at the
     * first error; consecutive update counts are summed, so counts 3 and 4 return one result with
     * 7. An empty statement list returns null.
     */
    public QueryResult executeCompoundSql(QueryResult queryResult) {
        String statement = queryResult.getSqlText();
        int fetchSize = queryResult.getUpdateCount();

        if (fetchSize == -1) {
            state.maxRows = 0;
        } else if (callLimit == 0) {
            state.maxRows = fetchSize;
        } else {
            state.maxRows = callLimit;
            callLimit = 0;
        }

        List<ResultStatement> statements;
        try {
            statements = parser.parseCompound(statement, queryResult, this);
        } catch (Throwable t) {
            // Parse failures come back as an error result instead of being thrown.
            return QueryResult.fromError(t);
        }

        // With more than one statement any async cursor reference is dropped, and a statement with
        // code 2003 rejects the whole text as an unsupported compound select.
        if (statements.size() > 1) {
            // first remove any referencing async cursor
            state.asyncCursor = null;
            
            for (ResultStatement cs : statements) {
                if (cs.getCode() == 2003) {
                    return QueryResult.fromError(ErrorFactory.unsupportedCommand("Compound SELECT"));
                }
            }
        }
        QueryResult last = null;
        QueryResult total = null;
        for (ResultStatement cs : statements) {
            cs.setRange(queryResult.getOffset(), queryResult.getLimit());
            last = executeCommand(cs, SqlValueMapper.DEFAULT_MAPPER, queryResult.timeout);
            if (last.kind == 2) {
                break;
            }
            if (last.kind == 1) {
                if (total == null) {
                    // A NO_OP first result is not stored as the total; a new kind 1 result with
                    // count 1 is started instead.
                    if (last == QueryResult.NO_OP) {
                        total = new QueryResult(1, 1);
                        continue;
                    }
                    total = last;
                    continue;
                }
                // The sum is written into the first update result object, which is the one
                // returned.
                total.updateCount = last.updateCount + total.updateCount;
            }
        }

        // The summed result is returned only when the last statement was itself an update;
        // otherwise the last result (an error or a query) is returned.
        if (total != null && last.kind == 1) {
            return total;
        }
        return last;
    }

    /**
     * Parses and executes statement within the context of current session.
     * 
     * @return statement execution result
     */
    public QueryResult executeDirect(String sql) {
        try { 
            ResultStatement cs = parseSql(sql);
            return executeCommand(cs, SqlValueMapper.DEFAULT_MAPPER, 0);
        } catch (SqlException ae) {
            return QueryResult.fromError(ae);
        }
    }
    
    /**
     * Rejects the command when cancelled (after a rollback, error 4861), when nested with bypass
     * or a transactional command (6000), or when a transactional command meets a read-only session
     * (3706). Transactional commands first commit pending work, and a failed commit is only
     * reported as a warning. Non-reentrant commands run immediately under a new transaction id;
     * the rest go through the submit-and-wait loop and autocommit handling below.
     */
    public QueryResult executeCommand(ResultStatement command, Object[] values, int timeout) {
        if (cancelled) {
            rollback2(false);
            return QueryResult.fromError(SqlErrors.error(4861));
        }
        
        if(state.depth > 0 && (state.bypass || command.isTransactional())) {
            return QueryResult.fromError(SqlErrors.error(6000));
        }
        
        if(command.isTransactional()) {
            if(isReadOnly()) {
                return QueryResult.fromError(SqlErrors.error(3706));
            }
            
            try {
                commit2(false);
            } catch (SqlException ae) {
                database.events.warn("Exception at commit");
            }
        }
        
        state.currentCommand = command;
        if(!command.isReentrant()) {
            // A new transaction id per direct run also makes the next clock read in
            // getRowCacheKeyTouch take a fresh time.
            transactionId = database.batches.nextTransactionId();
            state.bindParameters(values);
            
            // The event is fired only when at least two listeners are registered.
            if(database.events.listenerCount() >= 2) {
                database.events.fire(this, command, values, QueryResult.OK, 2);
            }
            // The direct path does no afterStatement bookkeeping and no autocommit commit or
            // rollback.
            QueryResult result = command.run(this);
            state.currentCommand = null;
            return result;
        }
        
        QueryResult result;
        while(true) {
            queueMark = pendingStatements.size();
            database.batches.submit(this, command);
            // Submitting can replace the current command in state; if it has been cleared, error
            // 1252 is returned.
            command = state.currentCommand;
            if(command == null) {
                return QueryResult.fromError(SqlErrors.error(1252));
            }

            if (cancelled) {
                rollback2(false);
                state.currentCommand = null;
                return QueryResult.fromError(SqlErrors.error(4861));
            }

            // A timeout of 0 starts no countdown.
            abortState.start(timeout);
            
            try {
                // An interrupt while waiting is turned into cancellation, which the checks below
                // handle with a rollback.
                monitor.await();
            } catch (InterruptedException e) {
                cancelled = true;
            }

            // A timeout that fired during the wait ends the loop with error 4872, still going
            // through afterStatement and the autocommit handling below.
            if(abortState.consumeAbort()) {
                result = QueryResult.fromError(SqlErrors.error(4872));
                afterStatement(result);
                break;
            }

            if (cancelled) {
                rollback2(false);
                state.currentCommand = null;
                return QueryResult.fromError(SqlErrors.error(4861));
            }

            database.batches.beginStatement(this);
            state.bindParameters(values);
            result = command.run(this);
            
            if(database.events.listenerCount() >= 2) {
                database.events.fire(this, command, values, result, 2);
            }
            
            // Only this path updates the session-level current command that isRepeatable checks.
            currentCommand = state.currentCommand;
            afterStatement(result);

            if (cancelled) {
                rollback2(false);
                state.currentCommand = null;
                // Cancellation after the run keeps the run's own error code next to code 4861.
                return QueryResult.fromError(SqlErrors.error(result.getErrorCode(),
                        4861, null));
            }

            // Without an interrupt request the loop ends after a single run; with one, the flag is
            // cleared, the session waits again and the command is submitted anew.
            if(!interruptRequested) {
                break;
            }
            
            interruptRequested = false;
            try {
                monitor.await();
            } catch(InterruptedException e) {
                cancelled = true;
            }
        }
        
        // At depth 0 with autocommit on, or for a transactional command, an error result (kind 2)
        // rolls back and any other result commits; an exception there becomes error 4861.
        if(state.depth == 0 && (state.autoCommit || command.isTransactional())) {
            try {
                if(result.kind == 2) {
                    rollback2(false);
                } else {
                    commit2(false);
                }
            } catch(Exception e) {
                state.currentCommand = null;
                return QueryResult.fromError(SqlErrors.error(4861, e));
            }
        }

        state.currentCommand = null;
        return result;
    }
    
    /**
     * A stale or absent command is resolved again by id. Commands that support parameter batches
     * run all rows in a single runBatch call; otherwise each row runs through executeCommand in
     * turn. For 5 rows with a failure on the third, the returned counts have length 2 and the
     * error is attached.
     */
    private QueryResult executeBatch(QueryResult queryResult) {
        ResultStatement command = queryResult.command;
        if(command == null || command.planVersion < database.catalog.version) {
            long commandId = queryResult.getCommandId();
            command = cursorManager.resolve(this, commandId);

            if (command == null) {
                return QueryResult.fromError(SqlErrors.error(1252));
            }
        }
        
        database.batches.beginStatement(this);

        int count = 0;
        RowNavigator batches = queryResult.getRowCursor();

        if(command.canExecuteParameterBatch()) {
            // Set only for the runBatch call and cleared in finally even when runBatch throws.
            state.currentCommand = command;
        
            try {
                return command.runBatch(this, batches);
            }
            finally {
                state.currentCommand = null;
            }
        }
        
        // Sized for the whole batch and cut down to the executed rows when an error stops it.
        int[] updateCounts = new int[batches.getSize()];
        QueryResult out = null;
        if(command.hasOutputParams()) {
            out = QueryResult.newDataResult(command.getResultMetaData());
        }
        QueryResult error = null;
        while (batches.hasNext()) {
            QueryResult result = executeCommand(command, batches.getNextRow(), queryResult.timeout);

            // For commands with output parameters, every output row of each run is appended to the
            // single combined data result.
            if (result.isUpdate()) {
                if(command.hasOutputParams()) {
                    RowNavigator outRows = result.getChainedResult().getNavigator();
                    while(outRows.hasNext()) {
                        Object[] outValues = outRows.getNextRow();
                        out.getNavigator().add(outValues);
                    }
                }
                updateCounts[count++] = result.getUpdateCount();
                continue;
            }
            if (result.isNoData()) {
                // No-data results and kind 43 both count as -2.
                updateCounts[count++] = -2;
                continue;
            }
            if (result.kind == 43) {
                updateCounts[count++] = -2;
                continue;
            }
            // Any result kind other than update, no-data, kind 43 or error raises runtime error
            // 201 and ends the batch by exception.
            if (result.kind != 2) {
                throw SqlErrors.runtimeError(201, "Session");
            }
            updateCounts = ArrayUtil.copyRange(updateCounts, 0, count);
            error = result;
            break;
        }

        return QueryResult.fromBatch(updateCounts, out, error);
    }

    /**
     * Each row's first column holds one SQL string, parsed and run on its own. Parse failures are
     * turned into error results, so they stop the batch the same way as execution errors. Output
     * parameters are not collected here.
     */
    private QueryResult executeBatchSql(QueryResult queryResult) {
        int count = 0;
        RowNavigator batches = queryResult.getRowCursor();
        int[] updateCounts = new int[batches.getSize()];
        QueryResult error = null;
        while (batches.hasNext()) {
            String sql = (String) batches.getNextRow()[0];

            QueryResult result;
            try {
                result = executeCommand(parseSql(sql), SqlValueMapper.DEFAULT_MAPPER, queryResult.timeout);
            } catch (Throwable t) {
                result = QueryResult.fromError(t);
            }

            if (result.isUpdate()) {
                updateCounts[count++] = result.getUpdateCount();
                continue;
            }
            if (result.isNoData()) {
                updateCounts[count++] = -2;
                continue;
            }
            if (result.kind == 43) {
                updateCounts[count++] = -2;
                continue;
            }
            if (result.kind != 2) {
                throw SqlErrors.runtimeError(201, "Session");
            }
            updateCounts = ArrayUtil.copyRange(updateCounts, 0, count);
            error = result;
            break;
        }

        return QueryResult.fromBatch(updateCounts, null, error);
    }

    /**
     * The target id must name a result held by resultManager, or error 3601 is returned. The
     * session's single preparedCommand is reconfigured from that result's plan columns and column
     * map, the request's parameter types and the sub kind, then run with the request's arguments.
     */
    private QueryResult executePrepared(QueryResult queryResult) {
        long commandId = queryResult.getTargetId();
        int attr = queryResult.getSubKind();

        QueryResult result = resultManager.findResult(commandId);
        if (result == null) {
            return QueryResult.fromError(SqlErrors.error(3601));
        }
        Object[] args = (Object[]) queryResult.args;
        ColumnType[] ptypes = queryResult.columnMeta.types;
        QueryPlan plan = ((CommandHolder) result.getCommandObject()).plan;
        BindingSet metaData = plan.getColumns();
        int[] columnMap = plan.getColumnMap();
        state.preparedCommand.configure(result, attr, metaData, ptypes, columnMap);
        return executeCommand(state.preparedCommand, args, queryResult.timeout);
    }

    /**
     * Opens the bulk job of the given bulk statement.
     */
    QueryResult runQuery(ResultStatement command) throws SqlException {
        return ((BulkStatement) command).openBulkJob();
    }
    
    /**
     * Resolves a stale or absent command like executeBatch, stores it on the request, and converts
     * any failure of submitBatch into an error result without SQL text.
     */
    private QueryResult fetchRows(QueryResult queryResult) {
        ResultStatement command = queryResult.command;
        if(command == null || command.planVersion < database.catalog.version) {
            long commandId = queryResult.getCommandId();
            command = cursorManager.resolve(this, commandId);
            queryResult.setCommand(command);

            if (command == null) {
                return QueryResult.fromError(SqlErrors.error(1252));
            }
        }
        
        try {
            return ((BulkStatement)command).submitBatch(queryResult);
        }
        catch(Throwable t) {
            return QueryResult.fromException(t, null);
        }
    }
    
    /**
     * Same resolution and error handling as fetchRows, but ends with closeBulkJob.
     */
    private QueryResult fetchNext(QueryResult queryResult) {
        ResultStatement command = queryResult.command;
        if(command == null || command.planVersion < database.catalog.version) {
            long commandId = queryResult.getCommandId();
            command = cursorManager.resolve(this, commandId);
            queryResult.setCommand(command);

            if (command == null) {
                return QueryResult.fromError(SqlErrors.error(1252));
            }
        }
        
        try {
            return ((BulkStatement)command).closeBulkJob(queryResult);
        }
        catch(Throwable t) {
            return QueryResult.fromException(t, null);
        }
    }

    /**
     * The value of getQueryTimeout is added to the cached epoch seconds and the sum is truncated
     * to a whole day: cachedMillis 90,000,000 with a value of 0 gives 90,000 seconds, which
     * becomes 86,400. The result is cached until the next transaction.
     */
    @Override
    public synchronized SqlTimestampValue getCurrentDate() {
        getRowCacheKeyTouch();

        if (cachedDate == null) {
            long secondsDate = (cachedMillis / 1000L + getQueryTimeout())
                    / 86400L * 86400L;

            cachedDate = new SqlTimestampValue(secondsDate, 0, 0);
        }

        return cachedDate;
    }

    /**
     * The zone offset comes from clientCalendar at the cached instant. With a zone, the seconds
     * are the local time of day from the session calendar; without, the epoch seconds are shifted
     * by the offset and the offset is stored as 0. The millisecond part becomes nanoseconds: 1,234
     * ms gives 1 second and 234,000,000 nanoseconds.
     */
    synchronized SqlTimeValue getTimeValue(boolean withZone) {
        getRowCacheKeyTouch();

        int utcOffsetSeconds = this.clientCalendar.getTimeZone().getOffset(cachedMillis) / 1000;

        if(withZone) {
            if (cachedLocalTime == null) {
                int seconds = (int) TimeUtils.toLocalTimeMillis(getCalendar(), this.cachedMillis) / 1000;
                int nanosSeconds = (int) (this.cachedMillis % 1000L) * 1000000;

                cachedLocalTime = new SqlTimeValue(seconds, nanosSeconds, utcOffsetSeconds);
            }
            return cachedLocalTime;
        }
        if (cachedUtcTime == null) { 
            long millis = this.cachedMillis;
            int seconds = (int) (millis / 1000L);
            int nanosSeconds = (int) (millis % 1000L) * 1000000;
            cachedUtcTime = new SqlTimeValue(seconds + utcOffsetSeconds, nanosSeconds, 0);
        }
        return cachedUtcTime; 
    }
    
    /**
     * The offset comes from the session calendar rather than clientCalendar; both variants keep
     * the same epoch seconds and differ only in the stored offset.
     */
    synchronized SqlTimestampValue getTimestamp(boolean withZone) {
        getRowCacheKeyTouch();

        int  utcOffsetSeconds = getCalendar().getTimeZone().getOffset(this.cachedMillis) / 1000;

        if(withZone) {
            if (cachedLocalTimestamp == null) {
                int nanos = (int) (this.cachedMillis % 1000L) * 1000000;
                cachedLocalTimestamp = new SqlTimestampValue(cachedMillis / 1000L, nanos, utcOffsetSeconds);
            }

            return cachedLocalTimestamp;
        }
        if (cachedUtcTimestamp == null) {
            int nanos = (int) (this.cachedMillis % 1000L) * 1000000;
            cachedUtcTimestamp = new SqlTimestampValue(cachedMillis / 1000L, nanos, 0);
        }
        return cachedUtcTimestamp;
    }
    
    /**
     * Not cached and not tied to the transaction: every call reads the clock again. Without a zone
     * the seconds are shifted into local time, so an offset of +3600 turns 1,000 seconds into
     * 4,600 with offset 0.
     */
    synchronized SqlTimestampValue getCurrentTimestamp(boolean withZone) {
        long currentMillis = System.currentTimeMillis();
        long currentSeconds = currentMillis / 1000L;

        int nanosSeconds = (int) (currentMillis % 1000L) * 1000000;

        int  utcOffsetSeconds = getCalendar().getTimeZone().getOffset(currentMillis) / 1000;
        if(!withZone) {
            currentSeconds += utcOffsetSeconds;
            utcOffsetSeconds = 0;
        }

        return new SqlTimestampValue(currentSeconds, nanosSeconds, utcOffsetSeconds);
    }

    // refreshes the cached time values once per transaction
    private void getRowCacheKeyTouch() {
        // The cache is refreshed only when transactionId differs from the id seen last, so every
        // call within one transaction sees the same instant.
        if (lastTxnId != this.transactionId) {
            this.lastTxnId = this.transactionId;

            this.cachedMillis = System.currentTimeMillis();

            cachedDate = null;
            cachedLocalTimestamp = null;
            cachedUtcTimestamp = null;
            cachedLocalTime = null;
            cachedUtcTime = null;
        }
    }

    /**
     * Row slot 0 echoes the info type; isolation goes to slot 1, autocommit and read-only share
     * slot 2, and the catalog name goes to slot 3. Unknown types return the row with only slot 0
     * set. Type 2 reports the current read-only flag, whereas getInfo reports the default.
     */
    private QueryResult getSessionProperty(int infoType) {
        Object[] rowValues;

        QueryResult queryResult = QueryResult.empty();
        rowValues = queryResult.getRowValues();
        rowValues[0] = infoType;

        switch (infoType) {

            case 0:
                rowValues[1] = ValueConverter.cachedInteger(isolation);
                break;

            case 1:
                rowValues[2] = state.autoCommit;
                break;

            case 2:
                rowValues[2] = state.readOnly;
                break;
            case 3:
                rowValues[3] = database.getDefaultCatalog().name;
                break;
            default:
                break;
        }

        return queryResult;
    }

    /**
     * Reads the same slot layout as getSessionProperty. SqlException from the setters becomes an
     * error result, while a wrongly typed slot fails with ClassCastException, which
     * executeInternal converts.
     */
    private QueryResult setSessionProperty(QueryResult queryResult) {
        Object[] rowValues = queryResult.getBindings();
        int infoType = (Integer) rowValues[0];
        
        try {
            switch (infoType) {

                case 0:
                    setIsolation((Integer) rowValues[1]);
                    break;

                case 1:
                    setAutoCommit((Boolean) rowValues[2]);
                    break;

                case 2:
                    setDefaultReadOnly((Boolean) rowValues[2]);
                    break;
                case 3:
                    setCatalog((String) rowValues[3]);
                    break;
                default:
                    break;
            }
        }
        catch(SqlException ae) {
            return QueryResult.fromError(ae);
        }

        return QueryResult.OK;
    }

    /**
     * Type 2 here returns the default read-only flag, not the current one.
     */
    @Override
    public synchronized Object getInfo(int property) {
        switch (property) {
            case 0:
                return ValueConverter.cachedInteger(isolation);
            case 1:
                return state.autoCommit;
            case 2:
                return defaultReadOnly;
            case 3:
                return database.getDefaultCatalog().name;
            default:
                return null;
        }
    }

    /**
     * Assignment
     */
    @Override
    public synchronized void setInfo(int property, Object value) {
        switch (property) {
            case 0:
                setIsolation((Integer) value);
                break;
            case 1:
                setAutoCommit((Boolean) value);
                break;
            case 2:
                setDefaultReadOnly((Boolean) value);
                break;
            case 3:
                setCatalog((String) value);
                break;
            default:
                break;
        }
    }

    /**
     * Binary Stream value factory
     */
    @Override
    public SqlBlob createBlob(long streamId) {
        long lobId = database.lobs.allocateBlob(this, streamId);
        if(lobId == 0L) {
            throw SqlErrors.error(3474);
        }
        resultManager.retainLob(lobId);
        return new SqlBlob(lobId);
    }

    /**
     * Character Stream value factory
     */
    @Override
    public SqlClob createClob(long streamId) {
        long lobId = database.lobs.allocateClob(this, streamId);
        if(lobId == 0L) {
            throw SqlErrors.error(3474);
        }
        resultManager.retainLob(lobId);
        return new SqlClob(lobId);
    }
    
    public void releaseResult(QueryResult queryResult) {
        resultManager.releaseResult(queryResult);
    }

    @Override
    public void setBinaryStream(LobRequest queryRequest, InputStream in) {
        resultManager.setStream(queryRequest, in);
    }
    
    /**
     * The request's operation code selects the lobs call; lengths are narrowed to int. Operations
     * 5 to 8 are rejected with 1551, and unknown codes raise runtime error 201.
     */
    QueryResult setStreamValue(LobRequest queryResult) {
        long id = queryResult.getLobId();
        switch(queryResult.getLobOp()) {
            case 1:
                return database.lobs.writeBytesOffset(id, queryResult.getLobPos(), (int) queryResult.getLobLength());
            case 2:
                return database.lobs.writeBytes(id, queryResult.getLobPos(), queryResult.getByteArray(), (int) queryResult.getLobLength());
            case 3:
                return database.lobs.writeChars(id, queryResult.getLobPos(), (int) queryResult.getLobLength());
            case 4:
                return database.lobs.writeChars(id, queryResult.getLobPos(), queryResult.getCharArray(), (int) queryResult.getLobLength());
            case 5:
            case 6:
            case 7:
            case 8:
                throw SqlErrors.error(1551);
            case 9:
                return database.lobs.truncateLob(id, queryResult.getLobPos());
            case 10:
                return database.lobs.lobLength(id);
            case 11:
                return database.lobs.writeStream(id, queryResult.getLobPos(), queryResult.getLobLength());
            case 12:
                return database.lobs.freeLob(id);
            default:
                throw SqlErrors.runtimeError(201, "Session");
        }
    }

    /**
     * Always the same scheme prefix followed by the database URI.
     */
    @Override
    public String getJdbcUrl() {
        return "jdbc:hsqldb:" + database.getURI();
    }

    boolean isStreamingSession() {
        return inCommit;
    }

    boolean isCommandSession() {
        return inRollback;
    }

    public boolean isSessionFlag() {
        return sessionFlag;
    }

    public void setSessionFlag(boolean sessionFlag) {
        this.sessionFlag = sessionFlag;
    }

    /**
     * The name is converted to an identifier before lookup, and whatever findSchema returns is
     * stored as the schema.
     */
    public void setSchema(String name) {
        schema = database.catalog.findSchema(StringUtils.toIdentifier(name));
    }

    /**
     * Only the name of the current default catalog is accepted; any other name raises 4840.
     */
    public void setCatalog(String catalogName) {
        if(database.getDefaultCatalog().name.equals(catalogName)) {
            return;
        }
        throw SqlErrors.error(4840);
    }

    /**
     * A null name means the current schema.
     */
    NameManager.QualifiedName findSchemaOrCurrent(String schemaName) {
        return schemaName == null ? schema  : database.catalog.findSchema(schemaName);
    }

    public String resolveSchemaName(String name) {
        return name == null ? schema.name : database.catalog.findSchemaName(name);
    }

    public void setSchemaObject(NameManager.QualifiedName schema) {
        this.schema = schema;
    }

    public NameManager.QualifiedName getSchemaObject() {
        return schema;
    }

    public int getTempLimit() {
        return tempLimit;
    }

    /**
     * Ignored when the database has no temp directory path; negative limits are clamped to 0.
     */
    public void setTempLimit(int limit) {
        if(database.events.getTempDirectoryPath() != null) {
            if(limit < 0) {
                limit = 0;
            }
            tempLimit = limit;
        }
    }
    
    public long getLastAccess() {
        return lastAccess;
    }
    public int getAccessCount() {
        return accessCount;
    }
    
    /**
     * At most ten warnings are kept: once more than nine are held, the oldest is dropped before
     * adding. A warning equal to one already held is removed from its old position, so it moves to
     * the end.
     */
    @Override
    public void addWarning(ApiException warning) {
        if (warnings == null) {
            warnings = new WarningList();
        }

        if (warnings.size() > 9) {
            warnings.removeFirst();
        }

        int pos = warnings.indexOf(warning);
        if (pos >= 0) {
            warnings.remove(pos);
        }

        warnings.add(warning);
    }

    /**
     * Returns the held warnings in insertion order and empties the list; EMPTY_WARNINGS when no
     * warning has ever been added.
     */
    public SqlException[] drainWarnings() {
        if (warnings == null) {
            return SqlException.EMPTY_WARNINGS;
        } else {
            SqlException[] drained = new SqlException[warnings.size()];
            warnings.toArray(drained);
            warnings.clear();
            return drained;
        }
    }

    /**
     * The most recently added warning, or null when none is held.
     */
    public SqlException getLastWarning() {
        if (warnings == null) {
            return null;
        }

        int size = warnings.size();
        if (size == 0) {
            return null;
        }

        return (SqlException) warnings.getLast();
    }

    public void clearWarnings() {
        if (warnings != null) {
            warnings.clear();
        }
    }
    
    @Override
    public int getQueryTimeout() {
        return queryTimeout;
    }
    
    public void setQueryTimeout(int timeout) {
        queryTimeout = timeout;
    }
    
    /**
     * rawOffsetSeconds is computed only inside getCalendar, so it is called first. The raw offset
     * excludes daylight saving time.
     */
    @Override
    public int getRawOffset2() {
        // init if necessary
        getCalendar();
        return rawOffsetSeconds;
    }
    
    /**
     * Created once. A null zone id uses the JVM default, and an unrecognized id falls back to GMT
     * as TimeZone.getTimeZone does.
     */
    @Override
    public Calendar getCalendar() {
        if(calendar == null) {
            if(timeZoneId == null) {
                calendar = new GregorianCalendar();
            }
            else {
                TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
                calendar = new GregorianCalendar(timeZone);
            }
            rawOffsetSeconds = calendar.getTimeZone().getRawOffset() / 1000;
        }
        return calendar;
    }

    @Override
    public Calendar getUtcCalendar() {
        if(utcCalendar == null) {
            utcCalendar = new GregorianCalendar(StringUtils.UTC);
        }
        return utcCalendar;
    }

    /**
     * Formats full English month names using the UTC calendar.
     */
    @Override
    public SimpleDateFormat getMonthFormat() {
        if (monthFormat == null) {
            monthFormat = new SimpleDateFormat("MMMM", Locale.ENGLISH);
            monthFormat.setCalendar(getUtcCalendar());
        }
        return monthFormat;
    }
    
    Sampler sampler = new Sampler();
    long lastCheck = -1L;
    HsqlProperties properties;

    static {
        // read the build id
        try {
            ResourceLoader loader = new ResourceLoader(RevisionHolder.class, "cloud.properties");
            Properties props = loader.load();
            buildId = props.getProperty("buildid", "????");
        }
        catch(ResourceException e) {
            buildId = "????";
        }
    }
    
    /**
     * Built on first use from this session.
     */
    public ColumnType.TypeMap getTypeMap() {
        if(typeMap == null) {
            typeMap = ColumnType.create(this);
        }
        return typeMap;
    }
    
    /**
     * Records the sample and returns the updated mean of all samples.
     */
    public double addSample(long sample) {
        sampler.addSample(sample);
        return getSample();
    }
    
    public double getSample() {
        return sampler.mean();
    }

    @Override
    public SqlStatement getTypeProvider() {
        if(typeProvider == null) {
            typeProvider = new SqlStatement(database);
        }
        return typeProvider;
    }
    
    /**
     * Built once; the translate flag is copied from the database at that time.
     */
    @Override
    public HsqlProperties getProperties() {
        if(properties == null) {
            properties = new HsqlProperties();
            properties.setBooleanProperty("jdbc.translate_tti_types", database.translateTtiTypes);
        }
        return properties;
    }
    
    /**
     * Fires one event per pending action in iteration order, then clears the list; returns at once
     * when there is none.
     */
    void flushPendingLogs() {
        PendingActions pending = resultManager.pending;
        if(pending == null || pending.isEmpty()) {
            return;
        }
        
        ObjectIterator it = pending.items().iterator();
        for(int i = 0, len = pending.size(); i < len; ++i) {
            PendingAction action = (PendingAction) it.next();
            database.events.fire(this, action);
        }
        resultManager.pending.clear();
    }
    
    /**
     * The isolation clause is added only when the current level differs from the default:
     * isolation 8 with default 2 gives "START TRANSACTION ISOLATION LEVEL SERIALIZABLE".
     */
    String buildStartTransaction() {
        StringBuilder startTxn = new StringBuilder();
        startTxn.append("START").append(' ')
            .append("TRANSACTION");
        
        if(isolation != defaultIsolation) {
            startTxn.append(' ');
            appendIsolation(startTxn, isolation);
        }
        return startTxn.toString();
    }
    /**
     * Always includes the current isolation.
     */
    String buildSetTransaction() {
        StringBuilder startTxn = new StringBuilder();
        startTxn.append("SET").append(' ')
            .append("TRANSACTION");
        startTxn.append(' ');
        appendIsolation(startTxn, isolation);
        return startTxn.toString();
    }
    /**
     * Uses the default isolation: with default 2 it yields "SET SESSION CHARACTERISTICS AS
     * TRANSACTION ISOLATION LEVEL READ COMMITTED".
     */
    String buildSetCharacteristics() {
        StringBuilder setChars = new StringBuilder();
        setChars.append("SET").append(' ')
            .append("SESSION");
        setChars.append(' ').append("CHARACTERISTICS").append(' ');
        setChars.append("AS").append(' ')
            .append("TRANSACTION").append(' ');
            appendIsolation(setChars, defaultIsolation);
        return setChars.toString();
    }
    static void appendIsolation(StringBuilder buffer, int level) {
        buffer.append("ISOLATION").append(' ');
        buffer.append("LEVEL").append(' ');
        buffer.append(isolationName(level));
    }
    /**
     * Levels 1 and 2 map to READ COMMITTED; every other level, such as 4 or 8, maps to
     * SERIALIZABLE.
     */
    static String isolationName(int level) {
        switch(level) {
            case 1:
            case 2: {
                StringBuilder buffer = new StringBuilder();
                buffer.append("READ").append(' ');
                buffer.append("COMMITTED");
                return buffer.toString();
            }
            default: 
                return "SERIALIZABLE";
        }
    }
    
    /**
     * Uses the quoted form of the current schema name.
     */
    String buildSetSchema() {
        return "SET SCHEMA " + schema.quotedName;
    }
    /**
     * Configure logging for the package, once.
     * If the configFile is null or empty, the file name is derived from the package name.
     * If that file does not exist, LOG_CONFIG_FILE is tried; if a file is found,
     * it is read in and used to configure the log manager.
     * 
     * @param configFile - name of the logging config file.  Can be null.
     * @param packageName - name of the package being logged.
     */
    public static synchronized void initLogging(String configFile, String packageName){
        // The configured flag is set even when no file exists or reading fails, so later calls
        // never try again.
        if (loggingConfigured == false){
            if (configFile == null || configFile.length() == 0){
                configFile = packageName + ".logging.properties"; 
            }
            // Check for existence of config file.
            File configFileObj = new File(configFile);  
            boolean configFileExists = configFileObj.exists(); 
            if (!configFileExists){ // no package config file.
                configFileObj = new File(LOG_CONFIG_FILE);
                configFileExists = configFileObj.exists(); 
            } 
            
            if (configFileExists){ 
                // Recorded before reading, so the path is kept even when reading the file fails.
                loggingConfigPath = configFileObj.getAbsolutePath();
                
                // Read in config file and configure logging.
                LogManager logManager = LogManager.getLogManager();
                try (FileInputStream fis = new FileInputStream(configFileObj)) {
                    logManager.readConfiguration(fis);
                } catch (FileNotFoundException e) {
                    logInitFailure(configFileObj, e);
                } catch (SecurityException e) {
                    logInitFailure(configFileObj, e);
                } catch (IOException e) {
                    logInitFailure(configFileObj, e);
                }
            }
            loggingConfigured = true; // do it only once.
        }
    }
    
    /**
     * Log that log configuration failed.
     */
    private static void logInitFailure(File configFileObj, Exception e) {
        Logger log = Logger.getLogger("datadirect.cloud.sql");
        log.logp(java.util.logging.Level.CONFIG, log.getName(), 
                "SfSession.logInitalizeException", 
                "Failed to initialize logging from file: " + configFileObj.getAbsolutePath(), e);
    }
    
    /**
     * Return the file name of the path provided by stripping off the directory portion.
     * @param path
     * @return just the file name portion of the path.
     */
    public static String fileName(String path) {
        File f = new File(path);
        return f.getName();
    }
    
    /**
     * Parses the connect string into properties, adds a random connection id when absent, appends
     * the base URI and normalizes the options. It then lets the adapter's URL parser fill
     * connection properties, opens the adapter connection, creates the session through
     * SessionFactory and applies the client settings. The reply carries the session id, database
     * identifier, row-id column, database version, the build id joined with the native adapter
     * version, and the read-only state. Any Throwable becomes an error result, and logging in
     * finally covers both outcomes.
     */
    public static QueryResult connect(LogBuilder builder, ErrorFactory errorFactory, QueryResult queryResult) {
        final long millisBefore = System.currentTimeMillis();
        QueryResult result = null;
                    
        try {
            String baseUri = queryResult.getSqlText();
            String database = queryResult.getConnectString();
            
            Properties props = OptionTokenizer.parse(database);
            HsqlProperties properties = new HsqlProperties(props);
            if(StringUtils.isEmpty(properties.getProperty("__connectionid"))) {
                properties.setProperty("__connectionid", UUID.randomUUID().toString());
            }

            String part1 = properties.getProperty("cloudconnectionstring");
            properties.setProperty("cloudconnectionstring", part1 + ";" + baseUri);
            
            normalizeConnectionString(properties, errorFactory);
            
            String pi = properties.getProperty("cloudpersistenceinfo");
            DatabaseURLType type;
            // Non-empty persistence info selects a JDBC-backed database; otherwise a file database
            // is used.
            if (pi != null && pi.length() > 0) {
                type = DatabaseURLType.S_JDBC;
            } else {
                type = DatabaseURLType.S_FILE;
            }
            String timeZone = properties.getProperty("cloudclienttimezone");
            if(timeZone == null) {
                timeZone = Calendar.getInstance().getTimeZone().getID();
            }
                
            // The offset is computed once here and passed to SessionFactory.create.
            TimeZone tz = TimeZone.getTimeZone(timeZone);
            int offset = TimeUtils.getZoneOffset(Calendar.getInstance(tz));
            
            String applyClientTimezone = properties.getProperty("cloudapplyclienttimezone", "false");
            
            String requestWorkarounds = properties.getProperty("cloudappworkarounds");

            String adapterName = props.getProperty("cloudadapter");
            BaseURLParser adapterParser = AdapterRegistry.getUrlParser(adapterName);
            BaseConnectionProperties connectionProps = new BaseConnectionProperties();
            try {
                adapterParser.parse(
                        adapterName, 
                        "jdbc:" + BaseDataSource.getSubProtocolPrefix() + ":" + adapterName.toLowerCase() + ':' + properties.getProperty("cloudconnectionstring"), 
                        connectionProps);
            } catch (SQLException e) {
                throw DriverErrors.wrap(e);
            }
            // The normalized user name, upper-cased, becomes the database name passed to
            // openConnection.
            String nameStr = AbstractConnection.normalizeName(properties.getProperty("clouduser", ""));

            connectionProps.removeProperty("DATABASENAME");
            String databaseName = nameStr.toUpperCase();
            
            AbstractConnection cnx = (AbstractConnection) AdapterRegistry.createConnection(adapterName);
            cnx.properties = connectionProps;
            
            String defaultSchemaName = cnx.getDefaultDatabaseName();
            // When the adapter reports a default database name, it becomes the default schema,
            // upper-cased when the adapter's config options enable UppercaseIdentifiers.
            if (!TextUtil.isBlank(defaultSchemaName)) {
                String configOptions = properties.getProperty("cloudconfigoptions");
                if (MetaDatabase.getFactoryByName(properties.getProperty("cloudadapter"))
                        .getConfigOptions(configOptions).getBooleanOption("UppercaseIdentifiers")) {
                    properties.setProperty("clouddefaultschema", defaultSchemaName.toUpperCase());
                } else {
                    properties.setProperty("clouddefaultschema", defaultSchemaName);
                }
            }
            String url;
            try {
                url = AbstractConnection.openConnection(
                        cnx.getDatabaseName(), 
                        cnx.mapDatabaseName(databaseName), 
                        adapterName, connectionProps, null);
            } catch (SQLException e) {
                throw DriverErrors.wrap(e);
            }
            
            String createMap = getCreateMap(properties);
            properties.setProperty("CreateMap".toLowerCase(), createMap);
            // A create map of "Session", in any letter case, replaces the adapter URL with the
            // internal URL built from the connect string.
            if("Session".equalsIgnoreCase(createMap)) {
                url = StringUtils.toInternalUrl(database);
            }
            
            SqlSession dataSession = null;
            
            try {
                dataSession = SessionFactory.create(type, url, properties, offset, false);
            } catch (SqlException ae) {
                // Error -9273 on a relative path is retried once as a file database under the
                // application data folder, and a 9274 warning records the path used. If the retry
                // fails, or no such folder exists, the first error is thrown.
                if(ae.getErrorCode() == -9273 && ! (new File(url).isAbsolute())) {
                    // retry with a file database below the application data directory
                    File appFolder = getAppDataDir();
                    if(appFolder != null) {
                        String tmpDatabasePath = new File(appFolder, url).getPath();
                        try {
                            dataSession = SessionFactory.create(DatabaseURLType.S_FILE, tmpDatabasePath, properties, offset, false);
                        }
                        catch(Throwable t) {
                            // use the original error
                            throw ae;
                        }   
                        dataSession.addWarning(DriverErrors.build(9274, new Object[]{tmpDatabasePath}));
                    }
                } 
                if(dataSession == null) {
                    throw ae;
                }
            }
            
            if(timeZone != null) {
                // override the default value
                dataSession.clientCalendar = Calendar.getInstance(tz);
            }
            // Only the text "true", in any letter case, turns this on.
            dataSession.applyClientTimezone = Boolean.valueOf(applyClientTimezone);
            if(requestWorkarounds != null) {
                try {
                    dataSession.workaroundFlags = Integer.parseInt(requestWorkarounds);
                } catch (NumberFormatException nfe) {
                    // A non-numeric workaround value fails the whole connect with SQL state HY000.
                    throw new SqlException(null, "App Workarounds is invalid", "HY000", 0);
                }
            }
            else {
                dataSession.workaroundFlags = 0;
            }

            // Read-only mode 1 makes read-only the session default.
            dataSession.setDefaultReadOnly(queryResult.readOnlyMode == 1);
            dataSession.setCallWindow(queryResult.getCallWindow());
            dataSession.setStmtCallLimit(queryResult.getStmtCallLimit());
            
            NativeMetaData nmd = dataSession.getMetaData();

            String version = buildId + "." + nmd.getNativeAdapterVersion();

            String rowIdColumnName = nmd.getRowIdColumnName();
            String databaseVersion = nmd.getDatabaseVersion();

            result = QueryResult.connected(dataSession.getSessionId(), 
                    dataSession.database.getIdentifier(), 
                    rowIdColumnName, databaseVersion,
                    version, dataSession.isReadOnly());
            
            result.warnings = dataSession.drainWarnings();
        } catch (Throwable t) {
            result = QueryResult.fromException(t, null);
        } finally {
            if (builder.isLoggable(Level.CONFIG)) {
                try {
                    builder.startLogMessage(!result.isSilent(), millisBefore);
                    queryResult.logTo(builder, true);
                    result.logTo(builder, false);
                    builder.log(Level.CONFIG, "Session.connect");
                } catch (Exception ex) {
                    builder.startLogMessage("error while logging");
                    builder.log(Level.CONFIG, "Session.execute", ex);
                }
            }
        }

        return result;
    }

    
    /**
     * Looks under the APPDATA environment variable first, then user.home, and creates a fixed
     * subfolder there. Only a usable directory is cached; a null result is recomputed on the next
     * call.
     */
    static synchronized File getAppDataDir() {
        if(appDataDir == null) {
            File dir = null;
            String path = System.getenv("APPDATA");
            if(path != null && path.length() > 0) {
                dir = new File(path);
                if(!dir.isDirectory()) {
                    dir = null;
                }
            }
            if(dir == null) {
                String home = System.getProperty("user.home");
                if(home != null && home.length() > 0) {
                    dir = new File(home);
                    if(!dir.isDirectory()) {
                        dir = null;
                    }
                }
            }
            if(dir != null) {
                appDataDir = new File(dir, "ExampleVendor/ExampleDriver/1");
                if(!appDataDir.exists()) {
                    try {
                        // The outcome of mkdirs is ignored; the isDirectory check below decides
                        // whether the folder can be used.
                        appDataDir.mkdirs();
                    } catch(Exception e) {/* ignore */}
                }

                if(!appDataDir.isDirectory()) {
                    appDataDir = null;
                }
            }
        }
        return appDataDir;
    }

    /**
     * getCalendar only ever creates GregorianCalendar instances, so the cast holds.
     */
    public GregorianCalendar getGregorianCalendar() {
        return ((GregorianCalendar) getCalendar());
    }
    
    /**
     * The buffer only grows and its content is not preserved; the same array is handed to the next
     * caller, so a result is valid only until the next call.
     */
    public char[] getCharBuffer(int size) {
        if(charBuffer.length < size) {
            charBuffer = new char[size];
        }
        return charBuffer;
    }
    
    public int getStmtCallLimit() {
        return stmtCallLimit;
    }
    public void setStmtCallLimit(int limit) {
        stmtCallLimit = getIoFactory().checkServiceStmtCallLimit(limit);
    }
    public int getCallWindow() {
        return callWindow;
    }
    public void setCallWindow(int limit) {
        callWindow = limit;
    }
    public AdapterContext getIoFactory() {
        return dataIo;
    }
    /**
     * Prefers the adapter registered under the current schema name and falls back to the first
     * one.
     */
    public AbstractDataAdapter getDefaultIo() {
        AbstractDataAdapter io = dataIo.getSession(schema.name);
        if(io == null) {
            io = dataIo.getSessionAt(0);
        }
        return io;
    }
    public AbstractDataAdapter getIoFor(MetaTable mt) {
        return dataIo.getSessionForTable(mt);
    }
    public AbstractDataAdapter getAdapter(String slot) {
        return dataIo.getSession(slot);
    }
    /**
     * Metadata always comes from the default adapter chosen by getDefaultIo.
     */
    public NativeMetaData getMetaData() {
        return getDefaultIo().getMetaMap().getNativeMetaData();
    }

    /**
     * Counts down a timeout in ticks. The session registers with database.abortRegistry on the
     * first nonzero timeout only, and a countdown that expires sets aborted and wakes the waiting
     * executeCommand.
     */
    class AbortState {
        boolean started;
        volatile long snapshotTxn;
        volatile int remaining;
        volatile boolean aborted;

        /**
         * Clears any previous abort; a timeout of 0 leaves no countdown started. The snapshot ties
         * the countdown to the current transaction.
         */
        void start(int timeout) {
            aborted = false;
            if(timeout == 0) {
                return;
            }
            remaining = timeout;
            snapshotTxn = SqlSession.this.transactionId;
            if(!started) {
                SqlSession.this.database.abortRegistry.register(SqlSession.this);
                started = true;
            }
        }
        
        /**
         * Returns whether the timeout fired and clears it, zeroing remaining so later ticks do
         * nothing.
         */
        boolean consumeAbort() {
            boolean aborted = this.aborted;
            remaining = 0;
            this.aborted = false;
            return aborted;
        }
        
        /**
         * Returns true when nothing is counting. A fired abort or a changed transaction id resets
         * the countdown. Otherwise each call decrements: starting from 3, calls return false at 2
         * and 1, and at 0 the abort is set, the monitor is released so executeCommand stops
         * waiting and reports 4872, and true is returned.
         */
        public boolean tickAbort() {
            if(remaining == 0) {
                return true;
            }
            if(aborted || snapshotTxn != SqlSession.this.transactionId) {
                snapshotTxn = 0L;
                remaining = 0;
                aborted = false;
                return true;
            }
            remaining--;
            if(remaining > 0) {
                return false;
            }
            remaining = 0;
            aborted = true;
            SqlSession.this.monitor.release(0);
            return true;
        }
    }

    @Override
    public boolean supportsStreams() {
        return true;
    }

    /**
     * The SQL text currently held by the parser.
     */
    public String getRowCacheKey() {
        return parser.context.sqlText;
    }

    public LogBuilder getLogBuilder() {
        return logBuilder;
    }


    /**
     * Splits the connection string and the config options into the known options:
     * sensitive options go to "cloudconnectionstring", the others to
     * "cloudconfigoptions", which is removed when empty. Unknown options are dropped.
     * 
     * @param properties HsqlProperties
     */
    static public void normalizeConnectionString(HsqlProperties properties, ErrorFactory errorFactory) {
        String connString = properties.getProperty("cloudconnectionstring");
        String configString = properties.getProperty("cloudconfigoptions");
        String adapter = properties.getProperty("cloudadapter");

        OptionTemplate[] templates = {
                MetaDatabase.getTemplateProps(adapter).getTemplate(),
                MetaDatabase.getDefaultProps(adapter).getTemplate()
        };
        
        // Config options are appended after the connection string, so both are parsed by one
        // tokenizer pass.
        if(! StringUtils.isEmpty(configString)) {
            connString = connString + ';' + configString;
        }
        
        OptionTokenizer tokenizer = new OptionTokenizer(connString, true);
        
        int currPos = tokenizer.start();
        int capturedEnd = tokenizer.getLength(); 

        // normalized connection string
        StringBuilder result = new StringBuilder();
        StringBuilder config = new StringBuilder();
        
        int consumed;
        for (; currPos < capturedEnd; currPos += consumed) {
            try {
                // Parsing stops at the first syntax error and drops everything after it.
                consumed = tokenizer.parseOption(currPos);
            }
            catch(OptionSyntaxException e) {
                break;
            }

            // Names are upper-cased for lookup and written back in their canonical spelling from
            // the spec; values are quoted unless StringUtils considers them safe as is.
            OptionSpec spec = findOption(templates, tokenizer.currentName().toUpperCase());
            if(spec != null) {
                StringBuilder buffer = spec.isSensitive() ? result : config;
                
                if(buffer.length() > 0) {
                    buffer.append(';');
                }
                
                buffer.append(spec.getName())
                    .append('=');
                String value = tokenizer.currentValue();
                if(StringUtils.isSafeValue(value)) {
                    buffer.append(value);
                }
                else {
                    buffer.append(StringUtils.quote(value));
                }
            }
        }

        properties.setProperty("cloudconnectionstring", result.toString());
        if(config.length() == 0) {
            properties.removeProperty("cloudconfigoptions");
        }
        else {
            properties.setProperty("cloudconfigoptions", config.toString());
        }
    }

    /** Searches for an option definition for the given name. */
    public static OptionSpec findOption(OptionTemplate[] templates, String optionName) {
        if (optionName == null)
            throw new IllegalArgumentException("optionName cannot be null");
        for(OptionTemplate template : templates) {
            OptionSpec result = template.findOption(optionName);
            if(result != null)
                return result;
        }
        return null;
    }
    
    /**
     * Resolves the create map using the option template of the configured adapter.
     */
    public static String getCreateMap(HsqlProperties p) {
        return resolveCreateMap(p, MetaDatabase.getTemplateProps(p.getProperty("cloudadapter")));
    }
    /**
     * Text starting with a digit is read as an index into createMapNames, so "1" becomes
     * createMapNames[1]; an index beyond the table leaves the digit text as it is. Empty text
     * falls back to the template's default, stored as a Short index.
     */
    public static String resolveCreateMap(HsqlProperties props, AdapterOptions opt) {
        String createMap = PropertyText.toText(props.getProperties());
        if(!StringUtils.isEmpty(createMap) && Character.isDigit(createMap.codePointAt(0)) ) {
            int idx = NumericParser.parse(createMap);
            if(idx < PropertyDefaults.createMapNames.length) {
                createMap = PropertyDefaults.createMapNames[idx];
            }
        }
        // fall back to the template default
        if(StringUtils.isEmpty(createMap) &&  opt != null) {
            Object idxVal = opt.getTemplate().findOption("CreateMap").getDefault();
            createMap = PropertyDefaults.createMapNames[((Short) idxVal).shortValue()];
        }
        return createMap;
    }
}
