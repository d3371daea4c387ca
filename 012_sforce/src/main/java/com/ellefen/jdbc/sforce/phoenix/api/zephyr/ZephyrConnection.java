/*
 * Adapts the generic REST session to a Zephyr back end. Queries become a QueryStatement, and the
 * protocol handler turns that statement into a cursor. Row changes are sent one row at a time to
 * the ZephyrRequest's delete, insert and update calls. HTTP hooks and error building go to the
 * protocol handler when one exists. The handler is reached only through the request, so the HTTP
 * hooks check for a null handler and otherwise do nothing or fall back to the base class. Fetch
 * size is derived from the driver's maximum page size and the WSFetchSize option, and the
 * subtract-table list merges the SubtractTables option with the driver's internal list.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr;

import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.CloseableHttpResponse;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractResultSet;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.BatchHandle;
import com.ellefen.jdbc.sforce.phoenix.api.BatchResult;
import com.ellefen.jdbc.sforce.phoenix.api.DriverFactoryBase;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaObjectMap;
import com.ellefen.jdbc.sforce.phoenix.api.Request;
import com.ellefen.jdbc.sforce.phoenix.api.SkipLimit;
import com.ellefen.jdbc.sforce.phoenix.api.UriQuery;
import com.ellefen.jdbc.sforce.phoenix.api.ZephyrOptionResolver;
import com.ellefen.jdbc.sforce.phoenix.api.core.HttpResponseData;
import com.ellefen.jdbc.sforce.phoenix.api.core.OperationType;
import com.ellefen.jdbc.sforce.phoenix.api.core.PageSlice;
import com.ellefen.jdbc.sforce.phoenix.api.core.RequestContext;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.io.AdapterContext;
import com.ellefen.jdbc.sforce.phoenix.api.io.Position;
import com.ellefen.jdbc.sforce.phoenix.api.io.RecordReader;
import com.ellefen.jdbc.sforce.phoenix.api.io.RowBatch;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaDatabase;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaTable;
import com.ellefen.jdbc.sforce.phoenix.api.query.Expression;
import com.ellefen.jdbc.sforce.phoenix.api.query.QueryTree;
import com.ellefen.jdbc.sforce.portal.impl.props.ConfigProperties;
import com.ellefen.jdbc.sforce.util.ByteConstants;

import java.io.InputStream;
import java.util.Map;

/**
 * Connection to a Zephyr back end. Reads and writes are delegated to
 * the connection's ZephyrRequest and its protocol handler.
 */
public class ZephyrConnection extends AbstractRestSession
{
  private static String footprint = "$Revision$";

  static final byte[] defaultBytes = ByteConstants.DEFAULT_BYTES;

  /**
   * Tables of the data source; the schema is only populated while this is null.
   */
  private Map<String, TableMetaObject> metaObjects;
  
  public ZephyrConnection( DriverFactoryBase master, AdapterContext context, ConfigProperties options, ConfigProperties connOptions
      , MetaDatabase session )
  {
    super( master, context, options, connOptions, session );
  }

  /**
   * Casts the inherited request, so a ZephyrRequest must be the one installed; getSession checks
   * request for null before calling this.
   */
  public ZephyrRequest getZephyrRequest()
  {
    return (ZephyrRequest) request;
  }

  @Override
  public void open()
  {
  }

  @Override
  public void close()
  {
  }

  @Override
  public ErrorFactory createError()
  {
    // Builds the Zephyr error factory from the driver and this connection's log builder;
    // getErrorHandler casts the inherited error to ZephyrErrorFactory, which holds only if this
    // factory is the one installed.
    return new ZephyrErrorFactory( factory.getDriver(), getLogBuilder() );
  }

  public ZephyrErrorFactory getErrorHandler()
  {
    return (ZephyrErrorFactory) super.getError();
  }

  @Override
  public RecordReader executeReader( QueryTree tree, long fetchSize, boolean b )
  {
    // Without a request there is no protocol handler to build a cursor, so the call fails before
    // any statement is built.
    if ( request == null )
      throw error.newError( 9506 );
    
    QueryStatement statement = new QueryStatement( tree, this, getErrorHandler() );
    return getSession().createCursor( this, tree, statement );
  }

  public QueryPathResolver createPathSelector()
  {
    return new QueryPathResolver();
  }

  public BatchHandle createHandle( AbstractResultSet source, BatchResult result )
  {
    // Builds the same handler as createParseResponse, but takes the statement and the batch as
    // separate arguments.
    return new ZephyrResponseHandler( getSession(), (QueryStatement) source, result );
  }

  @Override
  public boolean validateQuery( QueryTree tree )
  {
    return true;
  }

  @Override
  public String getNativeCommandText( QueryTree tree )
  {
    QueryStatement statement = new QueryStatement( tree, this, getErrorHandler() );
    // The returned text is what the statement builds for a page context holding the connection's
    // fetch size, so it changes with WSFetchSize.
    PageSlice ctx = new PageSlice( this, null, statement, null, 0, getFetchSize(), 0, 0, true );
    String expr = statement.buildRequest( null, ctx ).toString();
    return expr;
  }

  @Override
  public final void adjustHttpMethod( HttpRequestBase method, OperationType operation )
  {
    // The handler hook is skipped when no request exists, because getSession then returns null.
    if ( getSession() != null )
      getSession().beforeRequest( method, operation );
  }

  @Override
  public final void examineHttpResponse( CloseableHttpResponse response, OperationType operation )
  {
    if ( getSession() != null )
      getSession().examineHttpResponse( response, operation );
  }

  @Override
  public ApiException reportHttpFailure( OperationType operation, RequestContext logContext, HttpResponseData jsonDoc, HttpRequestBase httpResponse, String host, boolean errorString )
  {
    // The protocol handler builds the error so that back-end responses are read its way; the base
    // class builds it only when no request exists.
    if ( getSession() != null )
      return getSession().buildHttpError( operation, logContext, jsonDoc, httpResponse, host, errorString );
    else
      return super.reportHttpFailure( operation, logContext, jsonDoc, httpResponse, host, errorString );

  }

  @Override
  public void handleHttpException( String state, Exception s, long elapsed )
  {
    // The handler is told first, then the base handling runs unless the handler throws.
    if ( getSession() != null )
      getSession().onError( state, s, elapsed );
    super.handleHttpException( state, s, elapsed );
  }

  @Override
  public int changeRows( RowBatch buffers )
  {
    // Counts only rows whose write finished; an ApiException is recorded against its row and the
    // loop goes on, so 5 rows with one failure return 4 and add one result.
    int rows = buffers.rows.length;
    int ret = 0;
    TableMetaObject metaTable = (TableMetaObject) buffers.table.getMetaObject();
    // One RowData serves the whole batch, and each pass swaps in the next row array, so writes
    // into values land in buffers.rows.
    RowData stmt = new RowData( metaTable, buffers.columns, buffers.columnOrdinals[0], null );
    for (int i = 0; i < rows; i++) {
      try {
        stmt.values = buffers.rows[i];
        // jobId selects the operation: 2 is delete, 1 is insert and 3 is update; any other value
        // throws.
        if ( buffers.jobId == 2 )
          deleteRow( stmt );
        else if ( buffers.jobId == 1 ) {
          // insert and update report whether the back end changed the row; in that case skipRow is
          // called with the same RowData.
          if ( insertRow( stmt ) )
            skipRow( stmt );
        } else if ( buffers.jobId == 3 ) {
          if ( updateRow( stmt ) )
            skipRow( stmt );
        } else {
          throw error.newError( 9073 );
        }
        ret++;
      } catch ( ApiException ex ) {
        // The failure position pairs the batch index with row index i and carries the error code,
        // message and SQL state.
        Position status = new Position( buffers.getBatchIndex(), i );
        status.setIndex( ex.getErrorCode() );
        status.setMessage( ex.getMessage() );
        status.setDetail( ex.getSQLState() );
        buffers.addResult( status );
      }
    }
    return ret;
  }

  private void skipRow( RowData stmt )
  {
  }

  private void deleteRow( RowData stmt )
  {
    request.delete( this, stmt );
  }

  private boolean insertRow( RowData stmt )
  {
    ZephyrWriteResult result = (ZephyrWriteResult) request.insert( this, stmt );
    return result.changed;
  }

  private boolean updateRow( RowData stmt )
  {
    ZephyrWriteResult result = (ZephyrWriteResult) request.update( this, stmt );
    return result.changed;
  }
  
  @Override
  public String getVersion()
  {
    // Reads the version from the metadata held in the meta map, which must be a ZephyrMetaData.
    ZephyrMetaData zephSchema = (ZephyrMetaData) getMetaMap().getMetaData();
    return zephSchema.getDatabaseVersion();
  }
  
  public ProtocolHandler getSession()
  {
    // Returns null until a request is set; getTableRowCount and the pushdown checks call through
    // without testing, so they need an open request.
    return request == null ? null : getZephyrRequest().getSession();
  }

  public InputStream openBlobStream( long udtId, String propertyId )
  {
    return null;
  }

  @Override
  public ZephyrOptionResolver getPathSelector()
  {
    // Each call returns a new resolver.
    return createPathSelector();
  }

  public BuildStatus getBuildInfo()
  {
    // Requires a request; this method does not check for null.
    return getZephyrRequest().getBuildStatus( this );
  }

  public void populateSchema( NativeMetaObjectMap schemaMap )
  {
    // The handler fills schemaMap only while metaObjects is null; ZephyrRequest.populateSchema
    // also processes views and removes the subtract tables.
    if ( metaObjects == null )
      getZephyrRequest().populateSchema( this, schemaMap );
  }

  @Override
  public Request getRequest()
  {
    return getZephyrRequest();
  }
  
  @Override
  public ErrorFactory getError()
  {
    return getErrorHandler();
  }

  @Override
  public Map<String,String> getDefaultQueryOptions()
  {
    Map<String,String> ret = super.getDefaultQueryOptions();

    Map<String,String> defaultOptions = ((ZephyrDriver) factory).getDefaultProperties();
    if ( defaultOptions != null ) {
      for ( Map.Entry<String,String> entry: defaultOptions.entrySet() ) {
        ret.computeIfAbsent( entry.getKey() + "/*",
            k -> {
              return entry.getValue();
            } );
      }
    }
    
    return ret;
  }

  public int getFetchSize()
  {
    return computeFetchSize( false );
  }
  
  private int computeFetchSize( boolean validate )
  {
    // The cap is the driver's maximum page size, or the WSFetchSize template default when the
    // driver gives less than 1.
    int maxBatch = ((ZephyrDriver) factory).getMaximumPageSize();
    if ( maxBatch < 1 ) {
      maxBatch = (Integer) getOptions().getTemplate().getOption("WSFetchSize").getDefaultValue();
    }
    int batchSize = getOptions().getInt("WSFetchSize");
    // The range check runs only when validate is true; getFetchSize passes false, so a value above
    // the cap comes back unchanged.
    if ( validate && ( batchSize < 0 || batchSize > maxBatch ) ) {
      throw error.connectOptionOutOfRange( "WSFetchSize", 0, maxBatch );
    }
    // Zero means use the cap: with a cap of 500, an option of 0 gives 500 and an option of 100
    // gives 100.
    return batchSize == 0 ? maxBatch : batchSize;
  }
  
  /**
   * Return the combined list of tables to be subtracted from the
   * schema; either the connection option explicitly or implicitly due
   * to set options.
   */
  private String getSubtractTables()
  {
    String result = options.getString( "SubtractTables" );
    // A blank option counts as absent.
    if ( result != null && result.trim().length() == 0)
      result = null;
    String hideTables = ((ZephyrDriver) factory).getInternalUrl();
    // Unless ShowInternalTables is set, the driver's internal list is appended unless indexOfListItem
    // finds it. "A" with internal "X" gives "A,X".
    if ( !options.getBoolean( "ShowInternalTables" ) && hideTables != null ) {
      if ( result == null )
        result = hideTables;
      else if ( StringUtils.indexOfListItem( result, hideTables, ',' ) == -1 )
        result += ',' + hideTables;
    }
    // Returns null when neither the option nor the driver adds a name.
    return result;
  }

  public String getSubtractTablesOption()
  {
    return getSubtractTables();
  }

  @Override
  public long getTableRowCount( MetaTable table )
  {
    return getSession().estimateRowCount( this, table );
  }

  @Override
  public boolean canPushFullWhereFilter( QueryTree queryTree, Expression whereCondition )
  {
    // The protocol handler decides whether the whole WHERE condition can be sent to the back end.
    return getSession().acceptsQuery( this, queryTree, whereCondition );
  }

  @Override
  public boolean canPushAggregates( QueryTree queryTree, Expression[] whereCondition )
  {
    // The protocol handler decides, for the given condition array, whether aggregates can be sent
    // to the back end.
    return getSession().acceptsQueryBatch( this, queryTree, whereCondition );
  }

  public int getQueryLimit( QueryTree queryTree )
  {
    // With no skip/limit, Integer.MAX_VALUE stands for no limit.
    SkipLimit limit = (SkipLimit) queryTree.getSkipLimit();
    if ( limit == null )
      return Integer.MAX_VALUE;
    else
      return limit.getLimit();
  }

  @Override
  public BatchHandle createParseResponse( BatchResult source, UriQuery request )
  {
    // The handler reads the batch source's QueryStatement and fills the same batch.
    return new ZephyrResponseHandler( getSession(), (QueryStatement) source.getSource(), source );
  }
}
