/*
 * Buffers the parts of one query result between a producer and a consumer thread through a bounded
 * blocking queue. initResult sizes the queue and resets state before each query. run, on a worker
 * thread, executes the query and queues the final QueryResult; enqueue adds headers and row blocks
 * as they arrive. The consumer uses takeNext, takeCopy, takeMerged or skipToResult, which block
 * until parts appear. hasPending stays true until the terminal QueryResult is taken, and rowOffset
 * gives each queued cursor its absolute starting row.
 */
package com.ellefen.jdbc.sforce.phoenix.sql;

import com.ellefen.jdbc.sforce.phoenix.api.DriverFactoryBase;
import com.ellefen.jdbc.sforce.phoenix.api.core.LogBuilder;
import com.ellefen.jdbc.sforce.phoenix.sql.error.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.sql.navigator.RowBuffer;
import com.ellefen.jdbc.sforce.phoenix.sql.navigator.RowCursor2;
import com.ellefen.jdbc.sforce.phoenix.sql.result.QueryResult;
import com.ellefen.jdbc.sforce.phoenix.sql.result.ResultFormat;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;

public class AsyncContext implements Runnable
{
    final SqlSession session;
    QueryResult currentResult;
    /**
     * Holds ResultFormat headers, row blocks and one terminal QueryResult; its bound makes a fast
     * producer wait for the consumer.
     */
    private ArrayBlockingQueue<Object> queue;
    int queueCapacity;
    /**
     * Volatile so a value set on one thread is visible to the thread that stamps taken results.
     */
    volatile long timestamp;
    int blockSize;
    int rowOffset;
    private ResultFormat queueHeader;
    boolean hasPending;
    volatile boolean drained;
    private boolean navigatorResult;
    static final int PLAIN_KIND = 0;
    static final int NAVIGATOR_KIND = 1;
    static final int DEFAULT_QUEUE_LIMIT = 20;

    /**
     * initResult must be called before run or enqueue, because it creates the queue.
     */
    AsyncContext(SqlSession session) {
	this.session = session;
    }

    void initResult(QueryResult result)
    {
	this.currentResult = result;
	// A nonzero session tempLimit caps the fetch size, and the capped size becomes blockSize.
	int fetchSize = result.getFetchSize();
	if ((session.tempLimit != 0) && (fetchSize > session.tempLimit)) {
	    result.setFetchSize(session.tempLimit);
	}

	this.blockSize = result.getFetchSize();

	// A nonzero session.nesting sets the queue size directly. Otherwise it is
	// tempLimit/fetchSize/4, capped at 20, or 20 when there is no tempLimit. Example: tempLimit
	// 10000 and fetch 500 give 5. tempLimit 1000 and fetch 1000 give 0, which is raised to 1.
	int queueLimit = session.nesting;
	if (queueLimit == 0) {
	    if (session.tempLimit != 0) {
		queueLimit = session.tempLimit / result.getFetchSize() / 4;

		if (queueLimit > DEFAULT_QUEUE_LIMIT)
		    queueLimit = DEFAULT_QUEUE_LIMIT;
	    } else {
		queueLimit = DEFAULT_QUEUE_LIMIT;
	    }
	}
	if (queueLimit < 1) {
	    queueLimit = 1;
	}

	// A queue is allocated only when none exists or its capacity changes; otherwise the existing
	// queue is reused.
	if ((this.queue == null) || (this.queueCapacity != queueLimit)) {
	    this.queue = new ArrayBlockingQueue<>(queueLimit);

	    this.queueCapacity = queueLimit;
	}

	result.asyncContext = this;

	// Resets per-query state: a result is pending, nothing is drained, and row numbering restarts
	// at 0.
	this.hasPending = true;
	this.drained = false;
	this.rowOffset = 0;
    }

    public static final ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();

    /**
     * Renames the thread for the query's duration and restores the name in finally. The thread's
     * CPU time is measured and added to the session's slot 0. On interrupt the result is not
     * queued, and the interrupt flag is set again for the thread's owner.
     */
    @Override
    public void run()
    {	
	long startCpuNs = threadMxBean.getCurrentThreadCpuTime();
	String threadName;
	Thread thread = Thread.currentThread();
	threadName = thread.getName();
	String driver = ((DriverFactoryBase)session.getIoFactory().getProvider(0).getFactory()).getDriver().toLowerCase();
	thread.setName(new StringBuilder(threadName)
	.append("-parse-")
	.append(driver)
	.toString());
    	
	try {
	    QueryResult result = session.executeInternal(this.currentResult);
	    try {
		if (session.logBuilder.isLoggable(Level.FINE))
		{
		    session.logBuilder.startLogMessage();
		    result.appendLog(session.logBuilder, false);
		    session.logBuilder.log(Level.FINE, "AsyncContext.addObject");
		}

		RowCursor2 cursor = result.getCursor();
		if (cursor != null) {
		    // Offsets accumulate across blocks. Example: blocks of 100, 100 and 50 rows start at
		    // 0, 100 and 200.
		    cursor.setRowOffset(this.rowOffset);
		    this.rowOffset += cursor.getRowCount();
		}

		this.queue.put(result);
	    } catch (InterruptedException e) {
		if (this.session.logBuilder.isLoggable(Level.CONFIG)) {
		    this.session.logBuilder.startLogMessage("Result Put Interrupted");

		    this.session.logBuilder.log(Level.CONFIG, "AsyncContext.run", e);
		}

		Thread.currentThread().interrupt();
	    }

	} finally {
	    thread.setName(threadName);
	    long elapsedCpuNs = threadMxBean.getCurrentThreadCpuTime() - startCpuNs; // nanoseconds
	    session.addCpuTime(0, elapsedCpuNs);
	}
    }

    /**
     * Gives cursors, and the cursor inside a QueryResult, their running row offset, then blocks
     * until the queue has room. An interrupt while waiting becomes an ErrorFactory error.
     */
    public void enqueue(Object resultFormat)
    {
	try {
	    RowCursor2 cursor = null;
	    if ((resultFormat instanceof RowCursor2))
		cursor = (RowCursor2)resultFormat;
	    else if ((resultFormat instanceof QueryResult)) {
		cursor = ((QueryResult)resultFormat).getCursor();
	    }
	    if (cursor != null) {
		cursor.setRowOffset(this.rowOffset);
		this.rowOffset += cursor.getRowCount();
	    }
	    if (session.logBuilder.isLoggable(Level.FINE))
	    {
		session.logBuilder.startLogMessage();
		if ((resultFormat instanceof ResultFormat)) {
		    session.logBuilder.addLogPair("queueCapacity", queueCapacity);
		    ((ResultFormat)resultFormat).appendLog(session.logBuilder);
		} else if ((resultFormat instanceof RowCursor2)) {
		    ((RowCursor2)resultFormat).appendLog(session.logBuilder, null);
		} else if ((resultFormat instanceof QueryResult)) {
		    ((QueryResult)resultFormat).appendLog(session.logBuilder, false);
		}
		session.logBuilder.log(Level.FINE, "AsyncContext.addObject");
	    }
	    this.queue.put(resultFormat);
	} catch (InterruptedException e) {
	    throw ErrorFactory.error(458, e);
	}
    }

    /**
     * A ResultFormat header is saved and the part after it is taken. A row buffer is wrapped as a
     * navigator-kind result and hasPending stays true. A QueryResult ends the stream. Any
     * throwable, including an interrupt, is returned as an error result.
     */
    public QueryResult takeNext()
    {
	this.navigatorResult = false;
	try {
	    Object resultPart = this.queue.take();
	    if ((resultPart instanceof ResultFormat)) {
		this.queueHeader = ((ResultFormat)resultPart);
		resultPart = this.queue.take();
	    }
	    if ((resultPart instanceof RowBuffer))
	    {
		QueryResult qr = QueryResult.fromCursor((RowBuffer)resultPart);
		qr.format = this.queueHeader;
		qr.setTimestamp(this.timestamp);
		qr.kind = 1;
		this.navigatorResult = true;
		return qr;
	    }
	    if ((resultPart instanceof QueryResult)) {
		QueryResult qr = (QueryResult)resultPart;
		this.hasPending = false;
		return qr;
	    }

	    throw ErrorFactory.error(458);
	}
	catch (Throwable e) {
	    return QueryResult.fromError(e);
	}
    }

    /**
     * Row buffers are wrapped with the saved header. A terminal data result is rewrapped as plain
     * kind (0) with header and timestamp, and a non-data result is returned as is.
     */
    public QueryResult takeCopy()
    {
	try {
	    Object resultPart = this.queue.take();
	    if ((resultPart instanceof RowBuffer))
	    {
		QueryResult qr = QueryResult.fromCursor((RowBuffer)resultPart);
		qr.format = this.queueHeader;
		qr.setTimestamp(this.timestamp);
		qr.kind = 1;
		return qr;
	    }
	    if ((resultPart instanceof QueryResult))
	    {
		QueryResult qr = (QueryResult)resultPart;
		this.hasPending = false;
		if (!qr.isDataResult())
		{
		    return qr;
		}
		qr = QueryResult.fromCursor(qr.getCursor());
		qr.format = this.queueHeader;
		qr.setTimestamp(this.timestamp);
		qr.kind = 0;
		return qr;
	    }

	    throw ErrorFactory.error(458);
	}
	catch (Throwable e) {
	    return QueryResult.fromError(e);
	}
    }

    /**
     * Takes parts until the terminal QueryResult, appending every block's rows into one buffer. An
     * error result is returned at once; another non-data result is only logged. The merged result
     * is put back on session.asyncContext's queue with rowOffset reset, and null is returned, so
     * the caller takes it with a later call.
     */
    public QueryResult takeMerged()
    {
	RowBuffer block = null;
	try {
	    do {
		Object resultPart = this.queue.take();
		if ((resultPart instanceof ResultFormat)) {
		    this.queueHeader = ((ResultFormat)resultPart);
		}
		else if ((resultPart instanceof RowBuffer))
		{
		    block = merge(block, (RowBuffer)resultPart);
		}
		else if ((resultPart instanceof QueryResult)) {
		    QueryResult result = (QueryResult)resultPart;
		    this.hasPending = false;
		    if (result.isDataResult())
		    {
			block = merge(block, (RowBuffer)result.getCursor());
		    }
		    else {
			if (result.isError())
			{
			    return result;
			}
			if (this.session.logger.isLoggable(Level.CONFIG)) {
			    LogBuilder logBuilder = new LogBuilder(this.session.logger);
			    logBuilder.startLogMessage("Unexepected async result");
			    result.appendLog(logBuilder, false);
			    logBuilder.log(Level.CONFIG, "AsyncContext.clearResult");
			}
		    }
		}
	    }while (this.hasPending);
	    QueryResult result = QueryResult.fromCursor(block);
	    result.format = this.queueHeader;
	    result.setTimestamp(this.timestamp);
	    this.rowOffset = 0;
	    this.session.asyncContext.enqueue(result);
	    return null;
	}
	catch (Throwable e) {
	    return QueryResult.fromError(e);
	}
    }

    /**
     * The first block becomes the accumulator; each later block is consumed by its iterator.
     * Example: 3 rows then 2 rows give the first block with 5 rows.
     */
    private RowBuffer merge(RowBuffer block, RowBuffer newBlock)
    {
	if (block == null)
	    return newBlock;
	while (newBlock.hasNext()) {
	    block.addRow(newBlock.nextRow());
	}
	return block;
    }

    /**
     * Marks the context drained, then discards every part up to the terminal QueryResult and
     * returns EMPTY. Any rows still queued are lost.
     */
    public QueryResult skipToResult()
    {
	this.drained = true;
	try {
	    Object resultPart;
	    while (true) {
		resultPart = this.queue.take();
		if ((resultPart instanceof QueryResult))
		    break;
	    }
	    this.hasPending = false;
	    return QueryResult.EMPTY;
	} catch (Throwable e) {
	    return QueryResult.fromError(e);
	}
    }

    public int getBlockSize()
    {
	return this.blockSize;
    }

    public void setTimestamp(long timestamp) {
	this.timestamp = timestamp;
    }

    public boolean isDrained() {
	return this.drained;
    }
}
