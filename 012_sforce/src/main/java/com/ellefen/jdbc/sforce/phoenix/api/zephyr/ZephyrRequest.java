/*
 * Carries one connection's traffic to the back end. The constructor looks up the protocol handler
 * class for the driver and creates it by reflection; openRequest then resolves the base URI.
 * select, insert, update and delete become HTTP GET, POST or PUT, PUT or PATCH, and DELETE calls
 * through the connection's doREST. The handler builds query text and write bodies; when it gives
 * no path, the table's own path or its last endpoint is appended to the handler's base URI.
 * wsCallCount rises before each call, and the authenticated flag set by open or reauthenticate
 * decides whether closeRequest asks the handler to finish.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr;

import com.ellefen.jdbc.sforce.externals.org.apache.http.HttpEntity;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpDelete;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpGet;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpPatch;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpPost;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpPut;
import com.ellefen.jdbc.sforce.externals.org.apache.http.entity.StringEntity;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.BatchResult;
import com.ellefen.jdbc.sforce.phoenix.api.DriverFactoryBase;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.ExecutionResult;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaObjectMap;
import com.ellefen.jdbc.sforce.phoenix.api.Request;
import com.ellefen.jdbc.sforce.phoenix.api.Tagged;
import com.ellefen.jdbc.sforce.phoenix.api.core.HttpResponseData;
import com.ellefen.jdbc.sforce.phoenix.api.core.OperationType;
import com.ellefen.jdbc.sforce.phoenix.api.core.ResponseData;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaDatabase;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaObject;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaPackage;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.AbstractTypeConverter;
import com.ellefen.jdbc.sforce.portal.impl.props.ConfigProperties;

import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Handles the communication of a connection with the back end.
 */
public class ZephyrRequest extends Request
{
  /**
   * Incremented just before each doREST call, so a call that then fails is still counted.
   */
  private int wsCallCount;

  /**
   * API handler that proxies for the back end resource provider.
   * Created in the constructor.
   */
  private ProtocolHandler session;

  /**
   * Logging and error message factory.
   */
  private final ZephyrErrorFactory errorHandler;

  /**
   * Options for the session.
   */
  private final ConfigProperties configOptions;

  /**
   * Set by openRequest and reauthenticate, cleared by closeRequest.
   */
  private boolean authenticated = false;

  public ZephyrRequest( AbstractRestSession dbConn )
  {
    super( dbConn );
    // The cast requires the connection's error factory to be a ZephyrErrorFactory.
    errorHandler = (ZephyrErrorFactory) dbConn.getError();
    configOptions = dbConn.getConfigOptions();

    try {
      // The handler class must have a constructor taking the driver, the error factory and the
      // options; any reflection or constructor failure is rethrown through
      // ErrorFactory.newException.
      Class<?> sessionClass = MetaDatabase.getSessionClass(dbConn.getFactory().getDriver());

      session = (ProtocolHandler) sessionClass
        .getConstructor( ZephyrDriver.class, ZephyrErrorFactory.class, ConfigProperties.class )
        .newInstance( getDriverFactory(), errorHandler, configOptions );
    } catch ( Exception ex ) {
      throw ErrorFactory.newException( dbConn.logBuilder, ex, 9936 );
    }
  }

  public int getWSCallCount()
  {
    return wsCallCount;
  }
  
  public ProtocolHandler getSession()
  {
    return session;
  }

  public ZephyrErrorFactory getErrorHandler()
  {
    return errorHandler;
  }

  public ZephyrDriver getDriverFactory()
  {
    return (ZephyrDriver) super.getFactory();
  }
  
  @Override
  public void openRequest( AbstractRestSession dbConn )
  {
    if ( logBuilder.isLoggable( Level.CONFIG ) ) {
      logBuilder.startLogMessage( "authenticate" );
      logBuilder.addLogPair( "zi", Long.toHexString( session.getInstance() ) );
      logBuilder.log( Level.CONFIG, getClass().getName() + ".openRequest" );
    }
    
    // Only the base URI is resolved here, whereas reauthenticate calls the handler's initialize.
    session.resolveBaseUri( dbConn );
    authenticated = true;
  }
  
  public void reauthenticate( AbstractRestSession dbConn )
  {
    if ( logBuilder.isLoggable( Level.CONFIG ) ) {
      logBuilder.startLogMessage( "reauthenticate" );
      logBuilder.addLogPair( "zi", Long.toHexString( session.getInstance() ) );
      logBuilder.log( Level.CONFIG, getClass().getName() + ".reopenRequest" );
    }
    
    session.initialize( dbConn);
    authenticated = true;
  }

  @Override
  public void closeRequest( AbstractRestSession dbConn )
  {
    // The flag is read and cleared first, so a second close does not call finish again.
    boolean unlogin = authenticated;
    authenticated = false;
    
    if ( logBuilder.isLoggable( Level.CONFIG ) ) {
      logBuilder.startLogMessage( "logout" );
      logBuilder.addLogPair( "zi", Long.toHexString( session.getInstance() ) );
      logBuilder.log( Level.CONFIG, getClass().getName() + ".closeRequest" );
    }

    if ( unlogin )
      session.finish( dbConn );
  }

  public void populateSchema( AbstractRestSession dbConn, MetaPackage schemaMap )
  {
    NativeMetaObjectMap packageMap = (NativeMetaObjectMap) schemaMap;
    if ( logBuilder.isLoggable( Level.CONFIG ) ) {
      logBuilder.startLogMessage( "getTables" );
      logBuilder.addLogPair( "zi", Long.toHexString( session.getInstance() ) );
      logBuilder.log( Level.CONFIG, getClass().getName() + ".populateSchema" );
    }

    // The handler fills the map and view processing follows; subtraction runs last, once both are
    // done with the map.
    session.populateSchema( dbConn, packageMap );
    
    getDriverFactory().processViews( session, packageMap, getLogBuilder() );
    
    String subtractTables = ((ZephyrConnection) dbConn).getSubtractTablesOption();
    if ( subtractTables != null ) {
      // Names are split on commas without trimming, so "A, B" looks for " B"; each removal is
      // logged as succeeded or failed.
      String[] tables = subtractTables.split( "," );
      for ( String tableName : tables ) {
        boolean removed = ( packageMap.removeMetaObject( tableName, true ) != null );

        if ( logBuilder.isLoggable( Level.FINE ) ) {
          logBuilder.startLogMessage( "getTables" );
          logBuilder.addLogPair( "zi", Long.toHexString( session.getInstance() ) );
          logBuilder.addLogPair( "subtracttable", tableName );
          logBuilder.addLogPair( "operation", ( removed ? "succeeded" : "failed" ) );
          logBuilder.log( Level.CONFIG, getClass().getName() + ".populateSchema" );
        }
      }
    }
  }

  public BuildStatus getBuildStatus( AbstractRestSession dbConn )
  {
    if ( logBuilder.isLoggable( Level.CONFIG ) ) {
      logBuilder.startLogMessage( "version" );
      logBuilder.addLogPair( "zi", Long.toHexString( session.getInstance() ) );
      logBuilder.log( Level.CONFIG, getClass().getName() + ".getBuildStatus" );
    }

    // The build status is whatever the handler's getMetadata returns.
    return session.getMetadata( dbConn );
  }

  /**
   * Dispatch a query to the WS.
   */
  @Override
  public ExecutionResult select( AbstractRestSession dbConn, Tagged cursor )
  {    
    BatchResult source = (BatchResult) cursor;
    QueryStatement statement = (QueryStatement) source.getSource();

    // A query object with no paths gets its rows from the handler's queryUnsupported, and no HTTP
    // call is made.
    if ( StringUtils.isEmpty( statement.getQueryMetaObject().getPaths() ) ) {
      source.setRows( session.queryUnsupported( dbConn, statement, errorHandler, source ) );
      return emptyResult;
    }

    // After the first page, a maximum page size of 0 means there are no more pages, so rows become
    // null and nothing is sent.
    if ( source.getPageNumber() > 0 && statement.getQueryMetaObject().getMaximumPageSize() == 0 ) {
      source.setRows( (ArrayList) null );
      return emptyResult;
    }

    // After the first page, a paging key with no next-page token means the previous page was the
    // last.
    if ( source.getPageNumber() > 0 && statement.getQueryMetaObject().getPagingNameKey() != null && statement.getNextPage() == null ) {
      source.setRows( (ArrayList) null );
      return emptyResult;
    }

    ZephyrResponseHandler responseHandler = (ZephyrResponseHandler) dbConn.createParseResponse( source, null );
    
    try {

      // checkProfile may cancel the handler; then no request is sent and rows become null.
      session.checkProfile( dbConn, responseHandler );

      if ( responseHandler.isCancelled() ) {
        source.setRows( (ArrayList) null );
        return emptyResult;
      }

      wsCallCount++;
      // The GET URL is the handler's secondary source, and the handler parses the response during
      // doREST.
      dbConn.doREST( new HttpGet( responseHandler.getSecondarySource().toString() ), OperationType.SELECT, responseHandler, "SELECT" );
      
      // A null exception reports success to the session
      session.onQueryError( dbConn, responseHandler, null );

    } catch ( ApiException ex ) {
      // The handler hears of the failure before it is rethrown.
      session.onQueryError( dbConn, responseHandler, ex );
      throw ex;
    }

    if ( responseHandler.isCancelled() ) {
      // If the handler was cancelled while parsing, 0 is passed in place of its status.
      source.setRowsWindow( responseHandler.getRows(), 0, responseHandler.getProcessedCount() );
    } else {
      source.setRowsWindow( responseHandler.getRows(), responseHandler.getStatus(), responseHandler.getProcessedCount() );
    }
    
    return emptyResult;
  }

  /**
   * Shared marker result returned by select and delete; it carries no data.
   */
  private static final ExecutionResult emptyResult = new ExecutionResult() {};

  @Override
  public ExecutionResult delete( AbstractRestSession dbConn, Tagged writeBuffer )
  {
    RowData stmt = (RowData) writeBuffer;
    TableMetaObject metaTable = (TableMetaObject) stmt.metadata;

    // Delete is refused for tables not marked deletable.
    if ( !metaTable.canDelete() ) {
      throw errorHandler.readOnlyError( "The table " + metaTable.getName() + " is marked read-only." );
    }
    
    ResponseData resp = session.buildQuery( (ZephyrConnection) dbConn, metaTable, stmt.columns, stmt.rowIndex, stmt.values );
    String path;
    // A path from the handler's result is used as it is. Otherwise the delete path, or the last
    // endpoint's URI, goes after the base URI and then the key: base B with path /items and key 42
    // gives B/items/42.
    if ( resp != null && resp.getContentType() != null ) {
      path = resp.getContentType();
    } else {
      String deletePath = metaTable.getDeletePath();
      if ( deletePath == null ) {
        Endpoint[] paths = metaTable.getPaths();
        deletePath = paths[ paths.length - 1 ].getUri();
      }
      String baseUri = session.getBaseUri() + deletePath;
      // A '{' left in the path is treated as an unusable template, so the table gets a read-only
      // error.
      if ( baseUri.indexOf('{') > -1 ) {
        throw errorHandler.readOnlyError( "The table " + metaTable.getName() + " has no suitable delete path." );
      }

      // The key column is columns[rowIndex] and its value is values[rowIndex], formatted by that
      // column's converter.
      FieldSpec key = (FieldSpec) stmt.columns[stmt.rowIndex].getColumnDefinition();
      AbstractTypeConverter keyConv = key.getTypeConverter();
      Object keyValue = keyConv.formatForQuery( stmt.values[ stmt.rowIndex ], key, dbConn );
      path = baseUri + '/' + keyValue.toString();
    }
    
    wsCallCount++;
    dbConn.doREST( new HttpDelete( path ), OperationType.DELETE, null, dbConn.getOwnerContext().getOwnerSession().getRequestLabel() );
    return emptyResult;
  }

  @Override
  public ExecutionResult update( AbstractRestSession dbConn, Tagged writeBuffer )
  {
    RowData stmt = (RowData) writeBuffer;
    TableMetaObject metaTable = (TableMetaObject) stmt.metadata;

    if ( !metaTable.canUpdate() ) {
      throw errorHandler.readOnlyError( "The table " + metaTable.getName() + " is marked read-only." );
    }
    
    ResponseData resp = session.buildUpdate( (ZephyrConnection) dbConn, metaTable, stmt.columns, stmt.rowIndex, stmt.values );
    ZephyrWriteResult ret = new ZephyrWriteResult();
    // changed takes the handler's isComplete flag; ZephyrConnection calls skipRow when it is true.
    ret.changed = resp.isComplete();
    String path = resp.getContentType();
    // The path is chosen as in delete: the handler's path if it gives one, else the base URI, the
    // update path and the formatted key.
    if ( path == null ) {
      String updatePath = metaTable.getUpdatePath();
      if ( updatePath == null ) {
        Endpoint[] paths = metaTable.getPaths();
        updatePath = paths[ paths.length - 1 ].getUri();
      }
      String baseUri = session.getBaseUri() + updatePath;
      if ( baseUri.indexOf('{') > -1 ) {
        throw errorHandler.readOnlyError( "The table " + metaTable.getName() + " has no suitable update path." );
      }
  
      FieldSpec key = (FieldSpec) stmt.columns[stmt.rowIndex].getColumnDefinition();
      AbstractTypeConverter keyConv = key.getTypeConverter();
      Object keyValue = keyConv.formatForQuery( stmt.values[ stmt.rowIndex ], key, dbConn );
      path = baseUri + '/' + keyValue.toString();
    }
    
    HttpEntityEnclosingRequestBase httpRequest;
    // A driver setting chooses PATCH or PUT; the body is the handler's content in ENTITY_ENCODING.
    if ( getDriverFactory().isHttpUpdatePatch() )
      httpRequest = new HttpPatch( path );
    else
      httpRequest = new HttpPut( path );
    httpRequest.setEntity( new StringEntity( resp.getContent(), StringUtils.ENTITY_ENCODING ) );
    wsCallCount++;
    dbConn.doREST( httpRequest, OperationType.UPDATE, null, dbConn.getOwnerContext().getOwnerSession().getRequestLabel() );
    
    return ret;
  }

  @Override
  public ExecutionResult insert( AbstractRestSession dbConn, Tagged writeBuffer )
  {
    RowData stmt = (RowData) writeBuffer;
    TableMetaObject metaTable = (TableMetaObject) stmt.metadata;

    if ( !metaTable.canInsert() ) {
      throw errorHandler.readOnlyError( "The table " + metaTable.getName() + " is marked read-only." );
    }
    
    ResponseData resp = session.buildInsert( (ZephyrConnection) dbConn, (MetaObject) metaTable, stmt.columns, stmt.rowIndex, stmt.values );
    ZephyrWriteResult ret = new ZephyrWriteResult();
    ret.changed = resp.isComplete();
    String path = resp.getContentType();
    if ( path == null ) {
      String insertPath = metaTable.getInsertPath();
      if ( insertPath == null ) {
        Endpoint[] paths = metaTable.getPaths();
        insertPath = paths[ paths.length - 1 ].getUri();
      }
      // No key is appended for insert; the row is posted to the collection path.
      path = session.getBaseUri() + insertPath;
      if ( path.indexOf('{') > -1 ) {
        throw errorHandler.readOnlyError( "The table " + metaTable.getName() + " has no suitable insert path." );
      }
    }
    
    HttpEntityEnclosingRequestBase httpRequest;
    // PUT only when the driver asks for it, otherwise POST.
    if ( getDriverFactory().isHttpInsertPut() )
      httpRequest = new HttpPut( path );
    else
      httpRequest = new HttpPost( path );
    // A ready entity from the handler takes precedence over its string content.
    HttpEntity entity = resp.getEntity();
    if ( entity == null )
      httpRequest.setEntity( new StringEntity( resp.getContent(), StringUtils.ENTITY_ENCODING ) );
    else
      httpRequest.setEntity( entity );
    
    wsCallCount++;
    HttpResponseData httpResponse = dbConn.doREST( httpRequest, OperationType.INSERT, null, dbConn.getOwnerContext().getOwnerSession().getRequestLabel() );
    
    // Set the new key value into the inserted row
    FieldSpec key = (FieldSpec) stmt.columns[ stmt.rowIndex ].getColumnDefinition();
    AbstractTypeConverter conv = key.getTypeConverter();

    // getEncoding carries a key the handler already knows; when it is null, the response body must
    // contain a field named after the key column.
    Object keyValue = resp.getEncoding();
    if ( keyValue == null ) {
      // Otherwise take the key from the response body
      keyValue = conv.toJava( httpResponse.getBody().get( key.getName() ).asText(), key, dbConn );
    }
    // values is the batch's own row array, so the caller sees the new key in its row.
    stmt.values[ stmt.rowIndex ] = keyValue;
    
    return ret;
  }

  @Override
  public DriverFactoryBase getFactory()
  {
    return getDriverFactory();
  }
}
