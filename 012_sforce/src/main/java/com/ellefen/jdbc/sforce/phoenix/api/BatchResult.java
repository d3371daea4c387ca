/*
 * Holds one page of results fetched through the session's request, either as a row list or as a
 * stream with raw HTTP headers. The streaming flag is null until setRows or setRowsWindow sets it
 * to false; after that the row accessors work and getStream throws. fetchPage runs the select
 * through the session and records a failure in error instead of throwing it, and onPageWait and
 * onFinish are passed on to the listener when one is set.
 */
package com.ellefen.jdbc.sforce.phoenix.api;

import com.ellefen.jdbc.sforce.externals.org.apache.http.Header;
import com.ellefen.jdbc.sforce.phoenix.api.core.PageFetcher;
import com.ellefen.jdbc.sforce.phoenix.api.core.PagingCursor;
import com.ellefen.jdbc.sforce.phoenix.api.core.ResultListener;
import com.ellefen.jdbc.sforce.phoenix.api.core.ResultStream;

import java.util.ArrayList;
import java.util.Map;

/*
 * Holds one page of results, either as rows or as a stream with headers.
 */
public abstract class BatchResult extends PageFetcher implements RowCursor, Tagged
	{
	private final boolean firstFlag;
	protected final int count;
	private final int parallelId;

	protected BatchResult(AbstractRestSession connection, AbstractPagedReader request, AbstractResultSet source, PagingCursor queue, boolean first, int count)
		{
		super(connection, request);
		this.batchSource=source;
		this.queue=queue;
		this.firstFlag=first;
		this.count=count;
		// Example: when the request processes multiple commands in parallel and the source is at
		// row index 4, this is 4; with a null request or source, or no parallel processing, it is
		// -1.
		parallelId=(request!=null && source!=null && request.shouldProcessMultipleCommandsInParallel() ? source.getRowIndex() : -1);
		}

	public abstract int getTotalRows();
	
	public abstract int getPageSize();
	
	/**
	 * True if this was the first page
	 * @return
	 */
	@Override
	public final boolean first()
		{
		return(firstFlag);
		}

	/**
	 * @return the count given at construction
	 */
	@Override
	public final int getCount()
  	{
  	return(count);
  	}

	/**
	 * The row index of the source when the request processes multiple commands
	 * in parallel, else -1
	 */
	@Override
	public final int getParallelism()
  	{
  	return(parallelId);
  	}

	private Boolean streaming=null;

	private final AbstractResultSet batchSource;

	/**
	 * setRows sets this to the list size, 0 for a null list, while setRowsWindow takes the
	 * caller's value, so it can differ from getReturnedCount.
	 */
	private int iteratedCount;

	public void reset()
		{
		}

	private Map<String,Object> attributes=null;

	private final PagingCursor queue;

	protected ArrayList<String[]> rows=null;
	private ResultStream stream=null;
	private Header[] headers=null;

	public void setStreamAndHeaders(ResultStream stream, Header[] headers)
		{
		this.stream=stream;
		// An empty header array is stored as null, so getHeader returns null without scanning.
		this.headers=(headers!=null && headers.length>0 ? headers : null);
		}
	
	public void setRows(ArrayList<String[]> list)
	  {
	  streaming=false;
	  iteratedCount=(list==null ? 0 : list.size());
	  rows=list;
	  stream=null;
	  }

	/**
	 * Sets the rows and the iterated count, and limits the queue to startingAt
	 * (0 when startingAt is -1, unchanged when lower).
	 */
	public void setRowsWindow(ArrayList<String[]> list, int startingAt, int iterated)
	  {
	  streaming=false;
	  iteratedCount=iterated;
	  rows=list;
	  stream=null;
	  // Example: startingAt 25 calls limitTo(25), -1 calls limitTo(0), and -2 or lower leaves the
	  // queue unchanged.
	  if (startingAt==-1)
	  	queue.limitTo(0);
	  else if (startingAt>=0)
	  	queue.limitTo(startingAt);
	  }

	public final int getReturnedCount()
  	{
		if (streaming!=null && streaming)
			throw new IllegalArgumentException("Cannot use returned() when using streaming mode");
  	return(rows==null ? 0 : rows.size());
  	}

	public final int getIteratedCount()
  	{
		if (streaming!=null && streaming)
			throw new IllegalArgumentException("Cannot use iterated() when using streaming mode");
  	return(iteratedCount);
  	}

	public final String[] getRow(int index)
	  {
		if (streaming!=null && streaming)
			throw new IllegalArgumentException("Cannot use get(int) when using streaming mode");
	  // No null check here: rows must have been set, and index must be within 0 to
	  // getReturnedCount()-1.
	  return(rows.get(index));
	  }

	public final ResultStream getStream()
	  {
		if (streaming!=null && !streaming)
			throw new IllegalArgumentException("Cannot use stream() when not in streaming mode");
		return(stream);
		}

	public void setAttributes(Map<String, Object> attributes)
	  {
	  this.attributes=attributes;
	  }

	public Map<String, Object> getAttributes()
		{
		return(attributes);
		}

	// Highest index reported so far
	private int highestIndex=0;

	public void updateHighestIndex(int index)
		{
		// Only raises the value: reporting 5 then 3 leaves 5.
		if (index>highestIndex)
			highestIndex=index;
		}

	public int getHighestIndex()
		{
		return(highestIndex);
		}

	/**
	 * @param name
	 * @return the first matching header provided in the raw http response
	 */
	public Header getHeader(String name)
		{
		if (headers==null)
			return(null);

		for (int i=0; i<headers.length; i++)
			{
			Header h=headers[i];
			// Names match ignoring case, and the first match in array order wins.
			if (h.getName().equalsIgnoreCase(name))
				return(h);
			}

		return(null);
		}

	private ResultListener listener=null;

	public void setListener(ResultListener wait)
		{
		listener=wait;
		}

	@Override
	public void onPageWait(int index)
		{
		if (listener!=null)
			{
			listener.onPageWait(index);
			}
		}

	@Override
	public void onFinish()
		{
		if (listener!=null)
			listener.onFinish();
		}

	public static final int SENTINEL_UNSET=-3;
	public static final int SENTINEL_NONE=-2;
	public static final int SENTINEL_UNKNOWN=-1;
	
	
	@Override
	protected synchronized void fetchPage()
		{
		// Once done is set, later calls return at once; a closed query is skipped but still marked
		// done, and any exception is kept in error rather than thrown.
		if (done)
			return;
		
		try
			{
			if (!query.isClosed())
				fetchRemaining();
			}
		catch (Exception e)
			{
			error=e;
			}		
		done=true;
		}
	
	protected void fetchRemaining()
		{
		// Passes the session and this page to the session's request select.
		connection.getRequest().select(connection, this);
		}

	public AbstractResultSet getSource()
		{
		return batchSource;
		}
	}
