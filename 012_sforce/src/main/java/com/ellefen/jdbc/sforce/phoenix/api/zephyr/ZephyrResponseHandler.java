/*
 * Tracks the state of one query request as a batch handle. The constructor builds the request from
 * the query statement and batch settings. setRequestState records the response format and starts a
 * new row buffer, and handleResponse parses the rows according to the result type and records how
 * many were processed. getStatus then reports either a status passed to advance, such as a
 * total-results count taken from a JSON or XML body, or a value derived from the processed count.
 * Once cancel is called, later responses are ignored and yield 0.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr;

import com.ellefen.jdbc.sforce.externals.org.apache.http.HttpResponse;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractResultSet;
import com.ellefen.jdbc.sforce.phoenix.api.BatchHandle;
import com.ellefen.jdbc.sforce.phoenix.api.BatchResult;
import com.ellefen.jdbc.sforce.phoenix.api.UriQuery;
import com.ellefen.jdbc.sforce.phoenix.api.core.HttpResponseData;
import com.ellefen.jdbc.sforce.phoenix.api.core.ResultListener;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;

import java.util.ArrayList;

class ZephyrResponseHandler implements BatchHandle
{
  private final QueryStatement pathTemplate;
  private final UriQuery context;
  private boolean cancelled;
  // -2 means no status has been reported yet
  private int lastStatus = -2;
  private final BatchResult requestSettings;
  private String pageToken = null;
  private HttpResponseData format;
  private ArrayList<String[]> rows;
  // -1 until a response has been processed
  private int processedCount = -1;
  /**
   * Initial capacity of the row buffer, the smaller of the query index and the batch row count.
   * For example, 50 and 200 give 50.
   */
  private final int pageLimit;
  
  ZephyrResponseHandler(ProtocolHandler handler, QueryStatement pathTemplate, BatchResult requestSettings)
  {
    this.pathTemplate = pathTemplate;
    this.context = pathTemplate.buildRequest(handler, requestSettings);
    this.cancelled = false;
    this.requestSettings = requestSettings;
    this.pageLimit = Math.min(pathTemplate.getQueryIndex(), requestSettings.getRowCount());
  }

  @Override
  public void advance(int status)
  {
    lastStatus = status;
  }
  
  /**
   * If advance was never called and a response has been processed, this returns -1 while the batch
   * asks for more rows than were processed, and -3 otherwise. For example, a row count of 100 with
   * 40 processed gives -1. Otherwise it returns the last advanced status.
   */
  @Override
  public int getStatus()
  {
    if ((lastStatus == -2) && (processedCount >= 0))
      return requestSettings.getRowCount() > processedCount ? -1 : -3;
    return lastStatus;
  }
  
  public void setProcessedCount(int processedCount)
  {
    this.processedCount = processedCount;
  }

  public int getProcessedCount()
  {
    return processedCount;
  }
  
  @Override
  public HttpResponseData getRequestState()
  {
    return format;
  }

  /**
   * Must be called before handleResponse, which reads format and adds to rows. Each call discards
   * earlier rows.
   */
  @Override
  public void setRequestState(HttpResponseData format)
  {
    this.format = format;
    this.rows = new ArrayList<String[]>(pageLimit);
  }

  public QueryStatement getPathTemplate()
  {
    return pathTemplate;
  }

  @Override
  public UriQuery getSecondarySource()
  {
    return context;
  }

  public ArrayList<String[]> getRows()
  {
    return rows;
  }

  @Override
  public BatchResult getBatch()
  {
    return requestSettings;
  }

  public void cancel()
  {
    this.cancelled = true;
  }

  public boolean isCancelled()
  {
    return this.cancelled;
  }

  @Override
  public void setResultListener(ResultListener listener) {}

  @Override
  public ResultListener getResultListener()
  {
    return null;
  }

  @Override
  public int handleResponse(AbstractRestSession zc, HttpResponse response)
  {
    if (cancelled)
      return 0;
    int rowCount = 0;
    switch (format.getResultType())
    {
      case CSV:
      {
        rowCount = ResponseParser.parseRows((ZephyrConnection)zc, this, format);
        break;
      }
      case JSON:
      case XML:
      {
        rowCount = ResponseParser.parseRows((ZephyrConnection)zc, this, format, response);
        
        // A total-results element, if configured and found in the body, is stored through advance,
        // so getStatus returns that count instead of the derived value.
        String totalCountField = getPathTemplate().getQueryMetaObject().getTotalResultsParam();
        if (null != totalCountField)
        {
          String tmpCount = StringUtils.extractValue(format.getBody(), totalCountField);  
          if (null != tmpCount)
            advance(StringUtils.parseInt(tmpCount));
        }
        break;
      }
      case TEXT:
      {
        rowCount = ResponseParser.parseRows((ZephyrConnection)zc, this, format, response);
        break;
      }
      case EMPTY:
      case MAP:
        break;
      // Any other result type rethrows the exception carried by the format if there is one, or
      // else reports the type as unhandled.
      default:
      {
        if (format.getException() != null)
          throw format.getException();
        throw zc.getError().restResponseError(null, format.getResultType() + " responses not handled at this time");
      }
    }
    // processedCount takes the parser's count, while the return value is the size of the row
    // buffer.
    setProcessedCount(rowCount);
    return getRows().size();
  }

  @Override
  public AbstractResultSet getPrimarySource()
  {
    return getPathTemplate();
  }
}
