package com.ellefen.jdbc.sforce.phoenix.api.core;

import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpGet;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractPagedReader;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.PhoenixDriver;
import com.ellefen.jdbc.sforce.phoenix.sql.AsyncContext;

import java.net.URI;

/**
 * <p>
 * This class is used for fetching a page of rows for a paged reader. It can be called
 * directly by the reader's thread, or treated as a {@link Runnable} so the page is read ahead
 * on another thread.
 * </p><p>
 * Only one thread at a time runs the underlying {@link #fetchPage()} method; once the page
 * has been fetched, later calls do nothing.
 * </p>
 */
public class PageFetcher implements Runnable {

	protected final AbstractRestSession connection;

	protected final AbstractPagedReader query;

	protected HttpRequestBase request;

	protected final RequestMode mode;

	protected HttpResponseData result;

	protected Exception error;

	/**
	 * Volatile so run() can test it without taking the lock; fetchPage() repeats the test under
	 * the lock, so the request is sent at most once.
	 */
	protected volatile boolean done;

	private final int pageLatency;

	public PageFetcher(AbstractRestSession connection,
			AbstractPagedReader query, HttpGet request, RequestMode mode) {
		this.connection = connection;
		this.query = query;
		this.request = request;
		this.mode = mode;
		done = false;
		result = null;
		error = null;
        // Read once at construction; any positive value delays every fetch of this page by that
        // amount before the request is sent.
        pageLatency = connection.getOptions().getInt("DebugPageLatency");
	}

	/**
	 * Constructor used for subclasses, which do not use a preconstructed request.
	 */
	protected PageFetcher(AbstractRestSession connection, AbstractPagedReader query) {
		this(connection, query, null, (RequestMode) null);
	}

	/**
	 * Whether the thread running the fetch is renamed and its CPU time recorded.
	 */
	private boolean readAhead = true;

	public AbstractPagedReader getQuery() {
	  return query;
  }

	/**
	 * Turns off the thread renaming and CPU time recording done in {@link #run()}.
	 */
	public void disableReadAhead() {
		readAhead = false;
	}

	/**
	 * Runs the page fetch, unless it has already completed.
	 */
	@Override
	public final void run() {
		// This unsynchronized test only skips needless work; the synchronized check in fetchPage()
		// is what prevents a second fetch.
		if (done)
			return;

		// Sampled before the rename and the fetch, so the difference taken in the finally block
		// covers the whole fetch.
		long cpu = AsyncContext.threadMxBean.getCurrentThreadCpuTime();

		String oldName = null;

		// Temporarily change the thread name to help monitor thread activity.
		if (readAhead) {
			oldName = Thread.currentThread().getName();
			Thread.currentThread().setName(oldName + "-readahead-" + connection.getFactory().getDriver().toLowerCase());
		}

		try {
			fetchPage();
		}
		finally {
			// oldName is set only when readAhead is on, so CPU time is recorded only for
			// read-ahead runs. This block runs even if fetchPage() throws.
			if (oldName != null) {
				Thread.currentThread().setName(oldName);
				cpu = AsyncContext.threadMxBean.getCurrentThreadCpuTime() - cpu;
				connection.getOwnerSession().addCpuTime(1, cpu);
			}
		}
	}

	/**
	 * Runs the HTTP request with the configured parameters
	 * and gets the response.
	 */
	protected synchronized void fetchPage() {

		if (done)
			return;

		if (pageLatency > 0)
			PhoenixDriver.sleep(pageLatency);

		try {
			// If the query is already closed, no request is sent: result stays null, error stays
			// null, and the fetch is still marked done.
			if (!query.isClosed()) {
				// The request must be an HttpGet here; any other type set through setRequest
				// throws ClassCastException, which is caught and kept as the error.
				result = connection.doREST((HttpGet) request, mode, "");
			}
		}
		catch (Exception x) {
			// The failure is stored rather than thrown so the reader thread can collect it through
			// getError(). done is still set, so the fetch is never retried.
			error = x;
		}
		// Mark the fetch as complete.
		done = true;
	}

	/**
	 * Gets the URI of the current request.
	 */
	public URI getURI() {
		return request.getURI();
	}

	public HttpResponseData getResult() {
		return result;
	}

	public Exception getError() {
		return error;
	}

	public void setRequest(HttpRequestBase request) {
		this.request = request;
	}

	/**
	 * Does nothing by default; subclasses may override it.
	 *
	 * @param pageNumber The page being waited for.
	 */
	public void onPageWait(int pageNumber) {
	}

	/**
	 * Does nothing by default; subclasses may override it.
	 */
	public void onFinish() {
	}
}
