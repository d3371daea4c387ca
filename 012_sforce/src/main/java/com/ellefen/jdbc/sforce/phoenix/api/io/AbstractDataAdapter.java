/*
 * Serves as the common base for data-source adapters, which subclasses finish by implementing the
 * abstract open/close, query, report, bulk, DDL and cache methods. The shared AdapterContext
 * supplies the logger, call governor, owner session and warning sink that many methods here
 * delegate to. Optional capabilities get conservative defaults: pushdown checks decline, native
 * passthrough and native metadata calls throw error 9956, and transaction calls do nothing. It
 * also logs batch rows and failures. Its static StAX factory methods first swap the thread's
 * context class loader for a hybrid that tries the caller's loader and then the driver's.
 */
package com.ellefen.jdbc.sforce.phoenix.api.io;

import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.DriverFactoryBase;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.core.CacheSettings;
import com.ellefen.jdbc.sforce.phoenix.api.core.LogBuilder;
import com.ellefen.jdbc.sforce.phoenix.api.data.ObjectChangeSet;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaDatabase;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaMap;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaTable;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaTableBase;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ParameterDefinition;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ReportDefinition;
import com.ellefen.jdbc.sforce.phoenix.api.parser.ParseNode;
import com.ellefen.jdbc.sforce.phoenix.api.query.Expression;
import com.ellefen.jdbc.sforce.phoenix.api.query.QueryTree;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlSession;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlStatement;
import com.ellefen.jdbc.sforce.phoenix.sql.error.SqlErrors;
import com.ellefen.jdbc.sforce.phoenix.sql.navigator.RowCursor2;
import com.ellefen.jdbc.sforce.phoenix.sql.result.QueryResult;
import com.ellefen.jdbc.sforce.portal.impl.props.ConfigProperties;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Level;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

public abstract class AbstractDataAdapter implements WebServiceCounters
{
   static String footprint = "$Revision$";
   /**
    * Held for the adapter's lifetime; the governor, session and warning accessors all read through
    * it rather than caching their own copies.
    */
   private final AdapterContext context;
  protected final MetaDatabase metaData;
  protected MetaMap metaMap;
  public final LogBuilder logBuilder;
  protected boolean allowReportParameters = true;
  protected final ErrorFactory error;
  protected ConfigProperties options = null;
  protected final DriverFactoryBase gateway;

  protected AbstractDataAdapter(DriverFactoryBase theGateway,AdapterContext context,MetaDatabase theMetaData)
  {
    this.context = context;
    this.gateway = theGateway;
    this.logBuilder = new LogBuilder(context.getLogger());
    this.metaData = theMetaData;
    // createError runs inside this constructor, before any subclass field initializers, so an
    // override must not depend on subclass instance fields.
    this.error = createError();
  }

  public abstract ErrorFactory createError();


  /** 
   * This routine is used by client code to check if a web service call would exceed the
   * call limit. If the limit will be exceeded this routine adds a limit exceeded
   * warning and returns true. If it's OK to make the call this returns false.
   * Governor call count is NOT AUTOMATICALLY UPDATED! 
   */
  public boolean checkWebServiceCallLimit()
  {
	// Only reads the governor; the caller must increment callCount itself after making the call.
	CallGovernor g = context.getCallGovernor();
	// A timeout value of 1 bypasses the limit check entirely and always permits the call.
	if (g.timeout == 1)
	  return false;
	// With callCount 9 and maxCalls 10, 10 <= 10 permits the call; with callCount 10, 11 > 10
	// falls through to the warning.
	if (g.callCount + 1 <= g.maxCalls)
	  return false;
	// The limit breach is recorded as a warning on the context, not thrown, so the caller decides
	// whether to stop.
	addWarning(error.newError(9088));
	return true;
  }

  public void setAllowReportParameters(boolean value)
  {
   this.allowReportParameters = value;
  }

  public boolean getAllowReportParameters()
  {
   return this.allowReportParameters;
  }


  public void setMetaMap(MetaMap value) {
    this.metaMap = value;
  }

  public MetaMap getMetaMap() {
    return this.metaMap;
  }

  public CallGovernor getCallGovernor()
  {
    return this.context.getCallGovernor();
  }

  public SqlSession getOwnerSession()
  {
    return this.context.getOwnerSession();
  }

  public com.ellefen.jdbc.sforce.phoenix.api.io.AdapterContext getOwnerContext()
  {
    return this.context; 
  }

  public void addWarning(ApiException value)
  {
    this.context.addWarning(value);
  }

  public abstract void open() throws ApiException;

  public abstract void close() throws ApiException;

  public abstract SessionProvider getFactory();

  public abstract ConfigProperties getOptions();

  public abstract ConfigProperties getConfigOptions();

  public abstract RecordReader executeReader(QueryTree command,long governorLimit,boolean allowRetainCursors) throws ApiException;

  public abstract String getNativeCommandText(QueryTree command) throws ApiException;

  public abstract long getTableRowCount(MetaTable table);

  /**
   * Accepts every query unless a subclass overrides it.
   */
  public boolean validateQuery(QueryTree query) throws ApiException 
  {
    return true;
  }

  public boolean getAdditiveOnlyRefreshMap() 
  {
    return false;
  }

  public ObjectChangeSet getDataPage() 
  {
    return null;
  }

  /**
   * Discards the value by default, so getDataPage keeps returning null unless both methods are
   * overridden.
   */
  public void setDataPage(ObjectChangeSet value) 
  {
  }

  public abstract ResultSetReader executeReport(ReportDefinition report,ParameterDefinition[] inputParams,Object[] inputValues) throws ApiException;

  public abstract ReportDefinition[] buildReportList() throws ApiException;

  public abstract void loadReportParameterInfo(ReportDefinition report) throws ApiException;

  public abstract int changeRows(RowBatch batch) throws ApiException;

  public abstract int getBulkMaxBatchSize(int jobTyp);

  public abstract com.ellefen.jdbc.sforce.phoenix.api.io.BulkJob createBulkJob(BulkJob.JobInfo jobInfo) throws ApiException;

  public abstract HashMap<String,Integer> createTable(TableDefinition toCreate) throws ApiException;

  public abstract HashMap<String,Integer> dropTable(MetaTable toDrop,boolean explicitDependent) throws ApiException;

  public abstract HashMap<String,Integer> alterAddColumn(MetaTable toAlter,ColumnDefinition toAdd,final int position) throws ApiException;

  public abstract HashMap<String,Integer> alterDropColumn(ColumnMetadata column) throws ApiException;

  public abstract HashMap<String,Integer> alterAddForeignKey(MetaTable table,final ColumnMetadata fk,final MetaTableBase referencedTable) throws ApiException;


  public abstract long getServerTime() throws ApiException;

  public abstract RecordReader getCacheDeletedRows(MetaTable table,Expression qualifier,long after) throws ApiException;

  public abstract String getVersion();

  public abstract String getInstanceName();

//native stuff

  public QueryResult executeNativeDDL(SqlSession session,BaseStatement passThruStatement,String sql)
  {
      // Always fails with error 5581, passing "NATIVE DDL" as the argument.
      throw ErrorFactory.newException(5581,new Object[]{"NATIVE DDL"});
  }

  public QueryResult prepareNativeDQML(SqlSession session,BaseStatement passThruStatement,String sql)
  {
      throw ErrorFactory.newException(9956);
  }

  public QueryResult executeNativeDQML(SqlSession session,BaseStatement passThruStatement,String sql)
  {
      throw ErrorFactory.newException(9956);
  }

  public BaseStatement parseNativeStatement(SqlStatement statement) 
  {
    return null;
  }

  //query tier
  public boolean canPushFullWhereFilter(QueryTree query,Expression filter) 
  {
    return false;
  }

  public boolean canPushAggregates(QueryTree query,Expression[] list) 
  {
    return false;
  }

  public boolean canPushGroupBy(QueryTree query,Expression[] list) 
  {
    return false;
  }

  public boolean canPushHaving(QueryTree query,Expression[] group,Expression having) 
  {
    return false;
  }

  public boolean setupServerEvaluation(QueryTree query) 
  {
    return true;
  }

  public boolean canPushOrderBy(QueryTree query,ParseNode[] orderTerms)
  {
    return false;
  }

  public boolean canPushLogicalNotOperator() 
  {
    return true;
  }

  public void pushSkipAndLimit(QueryTree query,int skip,int limit)
  {
    // Unlike the other capability hooks, this one has no default, so every concrete adapter must
    // override it.
    throw new UnsupportedOperationException("This method must be implemented in the adapter layer, even if the data source does not support it --");
  }

  public boolean supportsParamBatchUpdate()
  {
    return false;
  }

  public boolean supportsParamBatchDelete()
  {
    return false;
  }

  /**
   * Indexed by jobId - 1, so jobId 1 is INSERT, 2 DELETE, 3 UPDATE and 4 UPSERT; any other jobId
   * throws ArrayIndexOutOfBoundsException in the loggers.
   */
  private static String[] operationNames = { "INSERT","DELETE","UPDATE","UPSERT" };

  public void logOperationChunk(Level level,RowBatch batch,int batchStartRow,int chunkSize)
  {
    // Returns before any string building when the level is disabled, so logging costs nothing when
    // off.
    if (!logBuilder.isLoggable(level))
      return;
    String operation = operationNames[batch.jobId - 1];
    // Logs rows batchStartRow through batchStartRow + chunkSize - 1, one message each; with
    // batchStartRow 100 and chunkSize 3, rows 100 to 102 are labelled Row#:1 to Row#:3, numbered
    // within the chunk.
    for(int i = 0;i < chunkSize;++i)
    {
      logBuilder.startLogMessage();
      Object[] row = batch.rows[i + batchStartRow];
      logBuilder.addLogPair(operation,batch.table.getMetaObject().getName());
      logBuilder.addSection(")-Row#:" + (i + 1));
      for(int c = 0;c < batch.columns.length;++c)
      {
        // for inserts only the columns listed in columnOrdinals are logged
        if (batch.jobId != 1 || Arrays.binarySearch(batch.columnOrdinals,c) >= 0)
        {
          ColumnMetadata columnInfo = batch.columns[c];
          // Each logged pair gets a trailing comma, including the last one in the row.
          logBuilder.addLogPair(columnInfo.getColumnDefinition().getName(),String.valueOf(row[c])).addText(',');
        }
      }
      logBuilder.endSection();
      logBuilder.log(level,"opChunk");
    }
  }

  /**
   * The error parameter is a Position and hides the ErrorFactory field of the same name within
   * this method.
   */
  protected void logOperationFailure(Level level,RowBatch batch,int rowOffset,Position error)
  {
    if (!logBuilder.isLoggable(level))
      return;
    String operation = operationNames[batch.jobId - 1];
    // rowOffset is zero-based, so offset 4 is logged as Row#:5.
    logBuilder.startLogMessage().addSection(operation)
    .addLogPair("Row#:",Integer.valueOf(rowOffset + 1))
    .addLogPair("FAILED:",error.getMessage())
    .addLogPair(" SQLSTATE",error.getDetail())
    .addLogPair("ERROR NO",Integer.valueOf(error.getIndex()))
    .endSection().log(level,"opFailure");
  }

  /** factory method for XMLInputFactory objects which adjusts the context class loader before instantiation */
  public static XMLInputFactory newXMLInputFactoryInstance() 
  {
    adjustClassLoader();
    XMLInputFactory factory = XMLInputFactory.newInstance();
    // Turns off DTD processing and external entity resolution on every reader this factory
    // creates.
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);    
    return factory;
  }

  /** factory method for XMLOutputFactory objects which adjusts the context class loader before instantiation */
  public static XMLOutputFactory newXMLOutputFactoryInstance() 
  {
    adjustClassLoader();    
    return XMLOutputFactory.newInstance();
  }  

  /** factory method for XMLEventFactory objects which adjusts the context class loader before instantiation */
  public static XMLEventFactory newXMLEventFactoryInstance() 
  {
    adjustClassLoader();
    return XMLEventFactory.newInstance();
  }

  /**
   * Lazy tri-state: -1 means not yet read, 1 means the workaround is on and 0 means off. The
   * system property is read on the first call only and cached after that.
   */
  private static int workaroundMode = -1;
  /**
   * The most recent wrapper, reused for as long as its primary loader matches the thread's current
   * context loader.
   */
  private static DelegatingClassLoader workaroundLoader = null;

  /** method to ensure that [if nec] the context class loader is set to a special hybrid class loader by the driver 
      prior to instantiating stax helper classes
  */
  public static void adjustClassLoader()
  {
    if (workaroundMode == -1)
    {
      workaroundMode = getSystemPropertyAsBoolean("ELLEFEN.enableClassLoaderWorkaround",true) ? 1 : 0;
    }
    if (workaroundMode == 1)
    {
      try
      {
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        // Does nothing when the thread already uses the cached wrapper or the driver's own loader,
        // because classes are then already visible.
        if (contextLoader != workaroundLoader && contextLoader != AbstractDataAdapter.class.getClassLoader())
        {
          DelegatingClassLoader loader = workaroundLoader;
          // A new wrapper is built only when none is cached or the cached one wraps a different
          // context loader.
          if (loader == null || loader.getPrimaryLoader() != contextLoader)
          {
            // The match is by class name, so a DelegatingClassLoader loaded by a different loader
            // is also unwrapped (to its parent) before wrapping.
            if (contextLoader.getClass().getName().equals(DelegatingClassLoader.class.getName()))
            {
              // Unwrapping first keeps wrappers from nesting inside one another.
              contextLoader = contextLoader instanceof DelegatingClassLoader ? ((DelegatingClassLoader)contextLoader).getPrimaryLoader() : contextLoader.getParent();
            }
            // The context loader is searched first and the driver's loader is the fallback.
            loader = new DelegatingClassLoader(contextLoader,AbstractDataAdapter.class.getClassLoader());
            workaroundLoader = loader;
          }
          // The thread's context loader stays replaced after this method returns and is never
          // restored.
          Thread.currentThread().setContextClassLoader(loader);
        }
      }
      catch(Throwable t)
      {
      }
    }
  }

  /**
   * Reads the property inside a privileged block so a security manager does not block it. A
   * missing property yields defaultValue. Any other value goes through Boolean.parseBoolean, so
   * only "true" in any letter case gives true and "yes" gives false.
   */
  static boolean getSystemPropertyAsBoolean(final String propertyName,final boolean defaultValue)
  {
    return ((Boolean)AccessController.doPrivileged(new PrivilegedAction()
    {
      public Boolean readProperty()
      {
        String value = System.getProperty(propertyName);
        if (value == null)
          return defaultValue;
        return Boolean.parseBoolean(value);
      }

      @Override
      public Object run()
      {
        // run is the PrivilegedAction entry point and simply delegates to readProperty.
        return readProperty();
      }
    })).booleanValue();
  }

  /*** hybrid classloader - used internally by adjustClassLoader ***/
  public static class DelegatingClassLoader extends ClassLoader
  {
    private final ClassLoader primary;
    private final ClassLoader secondary;

    public DelegatingClassLoader(final ClassLoader primary,final ClassLoader secondary)
    {
      this.primary = primary;
      this.secondary = secondary;
    }

    /**
     * Assertion-status changes go to both loaders so they agree on assertion settings.
     */
    public synchronized void clearAssertionStatus()
    {
      primary.clearAssertionStatus();
      secondary.clearAssertionStatus();
    }

    public URL getResource(String p)
    {
      URL url = null;
      try
      {
       url = primary.getResource(p);
       if (url != null)
         return url;
      }
      catch(Throwable t) { }
      return secondary.getResource(p);
    }

    public InputStream getResourceAsStream(String p)
    {
      InputStream is = null;
      try
      {
       is = primary.getResourceAsStream(p);
       if (is != null)
         return is;
      }
      catch(Throwable t) { }
      return secondary.getResourceAsStream(p);
    }

    public Enumeration<URL> getResources(String p) throws IOException
    {
      Enumeration<URL> teResult = null;
      try
      {
        teResult = primary.getResources(p);
        // An empty enumeration from primary counts as not found, and the two loaders' results are
        // never merged.
        if (teResult != null && teResult.hasMoreElements())
          return teResult;
      }
      catch(Throwable t) { }
      return secondary.getResources(p);
    }

    public Class<?> loadClass(String p) throws ClassNotFoundException
    {
      Class<?> loaded = null;
      try
      {
        // A ClassNotFoundException from primary is swallowed, so only the exception from secondary
        // reaches the caller.
        loaded = primary.loadClass(p);
        if (loaded != null)
          return loaded;
      }
      catch(Throwable t) { }
      return secondary.loadClass(p);
    }

    public synchronized void setClassAssertionStatus(String p,boolean value)
    {
      primary.setClassAssertionStatus(p,value);
      secondary.setClassAssertionStatus(p,value);
    }

    public synchronized void setDefaultAssertionStatus(boolean value)
    {
      primary.setDefaultAssertionStatus(value);
      secondary.setDefaultAssertionStatus(value);
    }

    public synchronized void setPackageAssertionStatus(String p,boolean value)
    {
      primary.setPackageAssertionStatus(p,value);
      secondary.setPackageAssertionStatus(p,value);
    }

    public ClassLoader getPrimaryLoader()
    {
      return primary;
    }
  }

  public int getActualRefreshMode(int refreshMode,CacheSettings cacheOptions)
  {
    // A refreshMode of 0 defers to the cache settings; for example 0 returns
    // cacheOptions.getActualRefreshMode(), while 2 returns 2 unchanged.
    return refreshMode == 0 ? cacheOptions.getActualRefreshMode() : refreshMode;
  }

  public String getQueryDatabase() 
  {
    return null;
  }

  public LogBuilder getLogBuilder()
  {
    return logBuilder;
  }

  public void setQueryDatabase(String theDirectiveText) throws ApiException 
  { 
  }

  public int checkServiceStmtCallLimit(int maxCalls) throws ApiException
  {
    // Rejects only negative limits, with error 9092; zero and positive values pass through
    // unchanged.
    if (maxCalls < 0)
      throw error.newError(9092);
    return maxCalls;
  }

  public ErrorFactory getError()
  {
    return error;
  }

  /**
   * Every native metadata lookup from here down throws error 9956 unless a subclass overrides it.
   */
  public QueryResult getCatalogsNative() throws SQLException 
  {
    throw ErrorFactory.newException(9956);
  }

  public QueryResult getSchemasNative(String catalog,String schema) throws SQLException 
  {
    throw ErrorFactory.newException(9956);       
  }

  public QueryResult getTabletypesNative() throws SQLException 
  {
    throw ErrorFactory.newException(9956);       
  }

  public QueryResult getTypeInfoNative() throws SQLException 
  {
    throw ErrorFactory.newException(9956);       
  }

  public QueryResult getTablesNative(final String catalog,final String schemaPattern,final String tableNamePattern,String[] types)  throws SQLException 
  {
    throw ErrorFactory.newException(9956);       
  }    

  public QueryResult getColumnsNative(final String catalog,final String schemaPattern,final String tableNamePattern,final String columnNamePattern) throws SQLException 
  {
    throw ErrorFactory.newException(9956);       
  }

  public QueryResult getColumnPrivilegesNative(final String catalog,final String schema,final String table,final String columnNamePattern) throws SQLException 
  {
    throw ErrorFactory.newException(9956);       
  }

  public QueryResult getTablePrivilegesNative(final String catalog,final String schemaPattern,final String tableNamePattern) throws SQLException 
  {
    throw ErrorFactory.newException(9956);       
  }

  public QueryResult getPrimaryKeysNative(final String catalog,final String schema,final String table) throws SQLException 
  {
    throw ErrorFactory.newException(9956);       
  }

  public QueryResult getIndexInfoNative(String catalog,String schema,String table,boolean unique,boolean approximate) throws SQLException 
  {
    throw ErrorFactory.newException(9956);       
  }

  public QueryResult getImportedKeysNative(final String catalog,final String schema,final String table) throws SQLException 
  {
    throw ErrorFactory.newException(9956);       
  }

  public QueryResult getExportedKeysNative(final String catalog,final String schema,final String table) throws SQLException 
  {
    throw ErrorFactory.newException(9956);       
  }

  public QueryResult getCrossReferenceNative(final String parentCatalog,final String parentSchema,final String parentTable,final String foreignCatalog,final String foreignSchema,final String foreignTable) throws SQLException 
  {
    throw ErrorFactory.newException(9956);
  }

  public QueryResult getFunctionsNative(String catalog,String schemaPattern,String functionNamePattern) throws SQLException 
  {
    throw ErrorFactory.newException(9956);      
  }

  public QueryResult getFunctionColumnsNative(String catalog,String schemaPattern,String functionNamePattern,String columnNamePattern) throws SQLException
  {
    throw ErrorFactory.newException(9956);      
  }

  public QueryResult getProceduresNative(String catalog,String schemaPattern,String procedureNamePattern) throws SQLException
  {
      throw ErrorFactory.newException(9956);              
  }
  public QueryResult getProcedureColumnsNative(String catalog,String schemaPattern,String procedureNamePattern,String columnNamePattern) throws SQLException 
  {
      throw ErrorFactory.newException(9956);              
  }

  public QueryResult getBestRowIdentifierNative(String catalog,String schema,String table,int scope,boolean nullable) throws SQLException 
  {
      throw ErrorFactory.newException(9956);              
  }
  
  public QueryResult getVersionColumnsNative(String catalog,String schema,String table) throws SQLException 
  {
      throw ErrorFactory.newException(9956);              
  }
  
  public BaseStatement getPassthruStatement(String sql) {
      return null;
  }
  
  /**
   * Transaction control does nothing by default.
   */
  public void setAutoCommit(boolean isAutoCommit) {}
  
  public void rollback() {}
  
  public void commit() {}

  public boolean canExecuteParameterBatch() 
  {
    return false;
  }

  public QueryResult executeNativeParameterBatch(SqlSession session,BaseStatement command,RowCursor2 cursor)
  {
    // Reports failure as an error result instead of throwing, which matches
    // canExecuteParameterBatch returning false.
    return QueryResult.fromError(SqlErrors.error(201));
  }

  public QueryResult initializeNonResultSetDBMetaDataForPassthru()
  {
    return null;
  }
}
