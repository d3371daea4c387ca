package com.ellefen.jdbc.sforce.phoenix.api;

import com.ellefen.jdbc.sforce.externals.com.fasterxml.jackson.core.JsonParseException;
import com.ellefen.jdbc.sforce.externals.com.fasterxml.jackson.databind.JsonMappingException;
import com.ellefen.jdbc.sforce.externals.org.apache.http.Header;
import com.ellefen.jdbc.sforce.externals.org.apache.http.HttpResponse;
import com.ellefen.jdbc.sforce.externals.org.apache.http.NameValuePair;
import com.ellefen.jdbc.sforce.externals.org.apache.http.NoHttpResponseException;
import com.ellefen.jdbc.sforce.externals.org.apache.http.StatusLine;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.config.RequestConfig;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.CloseableHttpResponse;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpGet;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.utils.URIBuilder;
import com.ellefen.jdbc.sforce.externals.org.apache.http.impl.client.CloseableHttpClient;
import com.ellefen.jdbc.sforce.externals.org.apache.http.impl.client.HttpClientBuilder;
import com.ellefen.jdbc.sforce.externals.org.apache.http.message.BasicNameValuePair;
import com.ellefen.jdbc.sforce.externals.org.apache.http.protocol.HttpContext;
import com.ellefen.jdbc.sforce.phoenix.api.auth.AuthContext;
import com.ellefen.jdbc.sforce.phoenix.api.auth.Authenticator;
import com.ellefen.jdbc.sforce.phoenix.api.auth.NoAuth;
import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.core.HttpClientConfigurer;
import com.ellefen.jdbc.sforce.phoenix.api.core.HttpResponseCache;
import com.ellefen.jdbc.sforce.phoenix.api.core.HttpResponseData;
import com.ellefen.jdbc.sforce.phoenix.api.core.LocalResponse;
import com.ellefen.jdbc.sforce.phoenix.api.core.LogBuilder;
import com.ellefen.jdbc.sforce.phoenix.api.core.OperationType;
import com.ellefen.jdbc.sforce.phoenix.api.core.RecordingResponseHandler;
import com.ellefen.jdbc.sforce.phoenix.api.core.RequestMode;
import com.ellefen.jdbc.sforce.phoenix.api.core.RestAction;
import com.ellefen.jdbc.sforce.phoenix.api.core.RestEvent;
import com.ellefen.jdbc.sforce.phoenix.api.core.RestOutcome;
import com.ellefen.jdbc.sforce.phoenix.api.core.RestUtil;
import com.ellefen.jdbc.sforce.phoenix.api.core.TransportKind;
import com.ellefen.jdbc.sforce.phoenix.api.data.ObjectChangeSet;
import com.ellefen.jdbc.sforce.phoenix.api.data.Value;
import com.ellefen.jdbc.sforce.phoenix.api.io.AbstractDataAdapter;
import com.ellefen.jdbc.sforce.phoenix.api.io.AdapterContext;
import com.ellefen.jdbc.sforce.phoenix.api.io.BulkJob;
import com.ellefen.jdbc.sforce.phoenix.api.io.ColumnDefinition;
import com.ellefen.jdbc.sforce.phoenix.api.io.RecordReader;
import com.ellefen.jdbc.sforce.phoenix.api.io.ResultSetReader;
import com.ellefen.jdbc.sforce.phoenix.api.io.RowBatch;
import com.ellefen.jdbc.sforce.phoenix.api.io.TableDefinition;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnDef;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMapping;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaDatabase;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaTable;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaTableBase;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ParameterDefinition;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ReportDefinition;
import com.ellefen.jdbc.sforce.phoenix.api.props.SessionProperties;
import com.ellefen.jdbc.sforce.phoenix.api.query.Expression;
import com.ellefen.jdbc.sforce.phoenix.api.query.QueryTree;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.ZephyrDriver;
import com.ellefen.jdbc.sforce.phoenix.sql.DatabaseConnection;
import com.ellefen.jdbc.sforce.phoenix.sql.DatabaseURLType;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlSession;
import com.ellefen.jdbc.sforce.portal.impl.props.ConfigProperties;
import com.ellefen.portal.api.FactoryAPI;
import com.ellefen.portal.api.LoggerAPI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Base class for Session implementations using a Rest API.
 */
public abstract class AbstractRestSession extends AbstractDataAdapter implements AuthContext
{
    /**
     * Regular expression representing file-cache entries to persist.
     */
    private final Pattern recordEntityPattern;
    
    private final ConfigProperties options2;

    /**
     * Authentication model to use to obtain credentials for the underlying rest channel.
     */
    private Authenticator                       authenticationModel;

    /**
     * Client object to issue requests that implement the java.http interface
     */
    private CloseableHttpClient               httpClient = null;

    /**
     * Shared request this session is attached to, or null.
     */
    protected PooledRequest request;

    /**
     * Directory or file receiving debug records of the REST exchanges, or null.
     */
    private final File debugRecordDirectory;

    /**
     * Directory holding debug records to play back instead of calling the server, or null.
     */
    private final File debugPlaybackDirectory;

    /**
     * Cache of HTTP responses.
     */
    private final HttpResponseCache httpCacheManager;

    /**
     * Creates a new AbstractRestSession.
     * 
     * @param factory DriverFactory object associated with this driver.
     */
    protected AbstractRestSession(final DriverFactoryBase factory, final AdapterContext adapterContext, final ConfigProperties options, final ConfigProperties configOptions, final MetaDatabase metaDatabase)
    {
        super(factory, adapterContext, metaDatabase);
        // options2 holds the connection options returned by getOptions; the inherited options
        // field holds the config options returned by getConfigOptions.
        this.options2 = options;
        this.options = configOptions;
        // Without RecordRESTEvents this stays null, and no RestEvent objects are built per call.
        this.restEvents = options.isEnabled("RecordRESTEvents") ? new ArrayList<RestEvent>() : null;
        this.httpCacheManager = HttpResponseCache.forSession(this);

        final String debugRecord = options.getString("DebugRecord");
        this.debugRecordDirectory = RestUtil.isEmpty(debugRecord) ? null : new File(debugRecord);
        final String debugPlayback = options.getString("DebugPlayback");
        this.debugPlaybackDirectory = RestUtil.isEmpty(debugPlayback) ? null : new File(debugPlayback);
        final String recordRestEntities = options.getString("RecordRESTEntities");
        // Compiled ignoring case and matched against whole entity names by recordRestEntity.
        this.recordEntityPattern = RestUtil.isEmpty(recordRestEntities) ? null : Pattern.compile(recordRestEntities, Pattern.CASE_INSENSITIVE);
    
        final SessionProperties sessionProperties = MetaDatabase.getSessionProperties(factory.getDriver());
        String authMethod = null;
        // authenticationMethod is read only when the option template defines it. A driver with no
        // session properties always uses NoAuth.
        if (options.getTemplate().findOption("authenticationMethod") != null)
            authMethod = options.getString("authenticationMethod");
        authenticationModel = sessionProperties == null ? new NoAuth() : sessionProperties.getAuthenticationModel(authMethod);
    }

    /**
     * Attaches this session to a request from the shared request pool.
     */
    private void openByAttaching() 
    {
        // A session may be attached to at most one pooled request.
        if (request != null)
            throw getError().newError(9505);

        if (logBuilder.isLoggable(Level.FINE))
            logBuilder.startLogMessage().addLogPair("ServerName", options2.getString("servername"))
                      .addLogPair("SessionOptionsString", options2.getOptionsString())
                      .addLogPair("ConfigOptionsString", options.getOptionsString())
                      .log(Level.FINE, getClass().getName() + ".open");

    try {
        // Attaching counts as one web service call. A 9900 failure from the pool is reported as
        // 9957, and every other error propagates unchanged.
        request = metaData.getRequestPool().attach(this);
        
        // A pool-supplied authentication model replaces the one chosen at construction. Afterwards
        // the session authenticates through the pool's model.
        final Authenticator authModel = request.getAuthenticationModel();
        if (authModel != null)
            authenticationModel = authModel;
        request.incrementWebServiceCallCount(true);
        }
    catch (ApiException e) {
            if (e.getErrorCode() == 9900)
                throw ErrorFactory.newException(null, e, 9957, new Object[]{e.getMessage()});
            else
                throw e;
        }
    }

    /**
     * Authenticates (unless deferred), attaches to the request pool if there is one and opens the
     * session.
     */
    public final void openInternal()
    {
        // Order matters: authenticate and health-check first, then attach to the pool (which may
        // swap the auth model), and only then run open(). With deferred authentication neither the
        // authentication nor the health check runs here.
        if (!deferAuthentication()) {
            authenticationModel.authenticate(this);
            doHealthCheck();
        }
        if (metaData.getRequestPool() != null)
            openByAttaching();
        open();
    }

    /**
     * Reauthenticates and reopens the session.
     */
    private final void reopenInternal()
    {
        // Reauthenticates with the current model without attaching again; the request pool is not
        // touched.
        authenticationModel.reauthenticate(this);
        open();
    }

    /**
     * Close an open session.
     * <p>
     * <b>Sub-classes of AbstractRestSession must override {@link #close()} rather than this method.</b>
     */
    public final void closeInternal()
    {
        // Detaches from the pool before the subclass close() runs. The response cache is released
        // and the HTTP client closed last. A failure to close the client is reported as 9978.
        if (metaData.getRequestPool() != null)
            metaData.getRequestPool().detach(this);
        close();

        httpCacheManager.release();

        if (httpClient != null) {
            try 
            {
                httpClient.close();
            } catch (IOException e) {
                throw ErrorFactory.newException(9978, new Object[] {e.getMessage()});
            }
        }
    }

    /**
     * Session open logic, run after authentication has been performed.
     * <p>
     * Subclasses may override this method to implement custom open logic, such as installing
     * metadata upon open.
     */
    @Override
    public void open()
    { 
        if (request != null)
            request.openRequest(this);
    }
    
    /**
     * Session close logic.
     * <p>
     * Subclasses of the {@link AbstractRestSession} may override this method to implement custom close
     * logic.
     */
    @Override
    public void close()
    {
        if (request != null)
            request.closeRequest(this);
    }

    /**
     * A method for the authentication model to query whether authentication is deferred until after
     * the open completes.
     * <p>
     * Defer authentication should be enabled when the authentication steps need extra information
     * that is available only after open completes.
     * <p>
     * Subclasses of the {@link AbstractRestSession} gateway may override this method to change
     * behavior.
     *
     * @return true to defer authentication, false otherwise
     */
    public boolean deferAuthentication()
    { 
        return false; 
    }

    /**
     * Driver specific extension for determining the location of the driver's RestAPI
     * configuration file.  The default behavior is to return null.
     */
    public URL getRESTConfigUrl() {
        return null;
    }

    /**
     * Perform a health check against the HealthURI option, if one is configured with an http or
     * https scheme.
     */
    public void doHealthCheck()
    {
        // URIs that already start with http: or https: are used as given. Anything else is
        // resolved through getAugmentedServiceName, and the check runs only if that yields an http
        // or https scheme, so file and res health URIs are skipped.
        HttpGet healthCheck = null;
        final String healthURI = getOptions().getString("HealthURI");
        if (healthURI != null) {
            if (healthURI.matches("^https?:.*"))
                healthCheck = new HttpGet(healthURI);
            else {
                try {
                    final URI augmentedHealthCheckUri = getAugmentedServiceName(healthURI, null);
                    if (augmentedHealthCheckUri.getScheme().matches("^https?$"))
                        healthCheck = new HttpGet(augmentedHealthCheckUri);
                } catch (URISyntaxException use) {
                    throw ErrorFactory.uriSyntaxException(use);
                }
            }
        }
        // Runs as a HEALTH operation, so its response is never cached and a reauthenticate outcome
        // is treated as a failure.
        if (healthCheck != null)
            doREST(healthCheck, OperationType.HEALTH, null, RequestMode.AUTO, "healthuri");
    }

    /**
     * Obtain the HttpClient from a Rest driver.  
     * @return the httpClient.
     */
    public synchronized CloseableHttpClient getClient()
    {
        // Built lazily, once per session. The proxy and SSL request configs are captured at the
        // same moment, so they stay null until the client exists.
        if (httpClient == null) {
            final HttpClientBuilder clientBuilder = HttpClientBuilder.create(); 
            final HttpClientConfigurer clientConfigurer = new HttpClientConfigurer(this.gateway, options2);
            clientConfigurer.configure(clientBuilder);
            httpClient = clientBuilder.build(); 
            proxyRequestConfig = clientConfigurer.getHttpConfig(); 
            sslRequestConfig = clientConfigurer.getHttpsConfig();
        }
        return httpClient;
    }

    /**
     * Method to be overridden in drivers that are streaming rather than batch (i.e.
     * create completely self-contained batches for transmission to the server and processing in a
     * single response).
     * 
     * @param batchResult The BatchResult created in conjunction with the BatchHandle
     * @param uriQuery The UriQuery object (which may be null) created in conjunction with the BatchHandle
     * 
     * @return null by default
     */
    public BatchHandle createParseResponse(final BatchResult batchResult, final UriQuery uriQuery)
    {
        return null;
    }

    private RequestConfig proxyRequestConfig;
    private RequestConfig sslRequestConfig;

    /**
     * Determine whether the HTTP request requires a proxy.
     * @param httpRequest
     * @return the proxy request configuration to use for the request, or null if none applies
     */
    private RequestConfig getProxy(final HttpRequestBase httpRequest) 
    {
            // Builds the client first if needed, since the proxy configs are set only when the
            // client is built.
            if (this.httpClient == null)
                getClient();

            RequestConfig httpRequestConfig;
            if ("https".equals(httpRequest.getURI().getScheme()))
                    httpRequestConfig = this.sslRequestConfig;
            else
                    httpRequestConfig = this.proxyRequestConfig;
            
            if (httpRequestConfig == null)
                return null;

            final String nonProxyHosts = System.getProperty("http.nonProxyHosts");
            if (RestUtil.isEmpty(nonProxyHosts))
                return httpRequestConfig;

            final String uri = httpRequest.getURI().getHost();
            for (final String expr : RestUtil.split((CharSequence) nonProxyHosts, '|')) {
                // Bit 1 marks a leading '*', bit 2 a trailing '*'. So the values are 0 exact, 1
                // suffix, 2 prefix, 3 contains.
                switch ((expr.startsWith("*") ? 1 : 0) + (expr.endsWith("*") ? 2 : 0)) {
                    case 0:
                        if (uri.equals(expr))
                            return null;
                        break;
                    case 1:
                        if (uri.endsWith(expr.substring(1)))
                            return null;
                        break;
                    case 2:
                        if (uri.startsWith(expr.substring(0, expr.length() - 1)))
                            return null;
                        break;
                    default:
                        if (uri.contains(expr.substring(1, expr.length() - 1)))
                            return null;
                        break;
                }
            }

            return httpRequestConfig;
    }
    
    /**
     * Create a driver specific error object.
     * @return The error object.
     */
    @Override
    public ErrorFactory createError()
    {
        return new ErrorFactory(gateway.getDriver(), getLogBuilder());
    }
    
    /**
     * @return the factory
     */
    @Override
    public final DriverFactoryBase getFactory() {
        return gateway;
    }

    /**
     * @return the options
     */
    @Override
    public final ConfigProperties getOptions() {
        return this.options2;
    }
    
    /**
     * @return the configOptions
     */
    @Override
    public final ConfigProperties getConfigOptions() {
        return this.options;
    }
    
    public boolean useUpperCaseIdentifiers()
    {
        return options.isSet("UppercaseIdentifiers");
    }
    
    public final HttpResponseCache getHttpCacheManager() {
        return httpCacheManager;
    }

    /**
     * Converts a query tree to a native command string. 
     * 
     * @param queryTree Expression tree representing a query to convert to native command.
     * 
     * @return String containing the converter native query, or null if there is no such query.
     */
    @Override
    public abstract String getNativeCommandText(QueryTree queryTree);

    /**
     * Returns the total number of rows in the specified table. This method returns -1 if an exact
     * count is not available.
     * 
     * @param table Table to count rows from.
     * @return The total number of rows in the table.
     */
    @Override
    public long getTableRowCount(MetaTable table)
    {
        // -1 signals that no exact count is available, not that the table is empty.
        return -1L;
    }

    /**
     * Execute a Report.
     * 
     * @param report ReportDefinition object describing the Report to be executed.
     * @param parameters ParameterDefinition[] of type and value of each parameter used by the Report.
     * @param parameterContexts Array of parameter values (one per filter parameter).
     * 
     * @return ResultSetReader representing the data returned by the execution of the Report.
     */
    @Override
    public ResultSetReader executeReport(final ReportDefinition report, final ParameterDefinition[] parameters, final Object[] parameterContexts)
    {
        return null;
    }

    /**
     * Records the SKIP and LIMIT values of a query on its QueryTree.
     * 
     * @param queryTree QueryTree receiving the SKIP and LIMIT values.
     * @param skipCount Number of rows to skip.
     * @param skipLimit Maximum number of rows to return.
     */
    @Override
    public void pushSkipAndLimit(QueryTree queryTree, int skipCount, int skipLimit)
    {
        // The values are only stored on the tree here.
        queryTree.setSkipLimit(new SkipLimit(skipCount, skipLimit));
    }

    /**
     * Get any default URL query options specified in the connection Options (DefaultQueryOptions).
     * 
     * @return A hashmap of the default query options, with "/*" appended to each key.
     */
    public Map<String, String> getDefaultQueryOptions()
    {
        final Map<String, String> defaults = new HashMap<String, String>();
        final Map<String, String> defaultOptions = getOptions().getMap("DefaultQueryOptions");
        if (defaultOptions != null) {
            for (final Map.Entry<String, String> entry : defaultOptions.entrySet()) {
                defaults.put(entry.getKey() + "/*", entry.getValue());
            }
        }

        return defaults;
    }

    /*
     * Begin code block for report-related items, these may not be used by drivers that don't provide
     * reports.
     */

    /** Used by driver implementations as the base of the report list (if their API uses reports). */
    private static final ReportDefinition[] EMPTY_REPORT_LIST = {};
    
    /** Priority levels to be used by driver implementations. */
    public static final int PRIORITY_LOW = 2;
    public static final int PRIORITY_HIGH = 4;

    /**
     * Get a list of reports available during session-open generic database schema reads.
     * 
     * @return The array of available entity names for the REST driver.
     */
    @Override    
    public ReportDefinition[] buildReportList()
    {
        return EMPTY_REPORT_LIST;
    }

    /**
     * Method used by drivers to complete the definition of reports.
     * 
     * @param report The report whose parameters should be loaded.
     */
    @Override
    public void loadReportParameterInfo(ReportDefinition report)
    {
        // Method body intentionally left blank
    }

    /*
     * End code block for report-related items, these may not be used by drivers that don't provide
     * reports.
     */

    /*
     * Begin code block for DML-related items, these may not be used by drivers that don't provide
     * read-write capabilities or let's us translate DML to API calls.
     */
    /**
     * Modify a set of rows in bulk, accompanied by a RowError array that is <i>optionally</i> filled
     * in with any errors encountered in processing the rows. Rows that have any error noted in the
     * associated element will be eliminated from the provided row set.
     * 
     * @param rows RowBatch whose RowError array is sized for each row in the batch.
     * 
     * @return The number of rows modified.
     */
    @Override
    public int changeRows(RowBatch rows)
    {
        throw com.ellefen.jdbc.sforce.phoenix.sql.error.SqlErrorFactory.error(9073);
    }

    /*
     * End code block for DML-related items, these may not be used by drivers that don't provide
     * read-write capabilities or let's us translate DML to API calls.
     */
    
    /* Begin code block for miscellaneous other items. */

    /** Grammar specifier.  */
    private int typeSyntax=0;

    /** Set the grammar specifier.  */
    public void setTypeSyntax(int inTypeSyntax) { typeSyntax = inTypeSyntax; }

    /** Get the grammar specifier.  */
    public int getTypeSyntax() { return typeSyntax; }
    
    /*
     * End code block for miscellaneous other items.
     */
 
    /*
     * Begin metrics-related items.
     */ 
    
    /** Number of Web Service (or web-service-like) calls. */
    private int webServiceCallCount = 0;
    /** Number of retrieved rows. */
    private long webServiceFetchCount = 0L;
    /** Number of calls for which ORDER BY is handled locally. */
    private int webServiceOrderByCount = 0;
    /** Number of calls for which SKIP is handled locally. */
    private int webServiceSkipCount = 0;
    /** Number of calls for which LIMIT is handled locally. */
    private int webServiceLimitCount = 0;
    /** Total Number of Web Service (or web-service-like) calls. */
    private int totalWebServiceCallCount = 0;
    /** Total Number of REST (or REST-like) calls. */
    private int totalRestCallCount = 0;
    
    /** 
     * Increment the web service call count, and the total count of Web Service or REST calls
     * depending on the kind of call.
     * @param isWebService if true this is a Web Service, else a REST call
     */
    @Override
    public void incrementWebServiceCallCount(final boolean isWebService) {
        // Pooled sessions share the per-call counters through the pool. The total Web Service and
        // REST counts always stay on this session.
        if (request == null)
            ++webServiceCallCount;
        else
            request.incrementWebServiceCallCount(isWebService);
        
        if (isWebService) {
            ++totalWebServiceCallCount;
        }
        else {
            ++totalRestCallCount;
        }
    }
 
    /**
     * @return the webServiceCallCount
     */
    @Override
    public int getWebServiceCallCount() {
        if (request == null)
            return webServiceCallCount;
        else
            return request.getWebServiceCallCount();
    }
 
    /**
     * Set the web service call count
     */
    @Override
    public void setWebServiceCallCount(final int cnt) {
        if (request == null)
            webServiceCallCount = cnt;
        else
            request.setWebServiceCallCount(cnt);
    }
 
    /**
     * @return the totalWebServiceCallCount
     */
    @Override
    public int getTotalWebServiceCallCount() {
        return totalWebServiceCallCount;
    }
 
    /**
     * @return the totalRestCallCount
     */
    @Override
    public int getTotalRestCallCount() {
        return totalRestCallCount;
    }
 
    /**
     * @return the webServiceFetchCount
     */
    @Override
    public long getWebServiceFetchCount() {
        if (request == null)
            return webServiceFetchCount;
        else
            return request.getWebServiceFetchCount();
    }
 
    /**
     * Add to the webServiceFetchCount
     */
    @Override
    public void addWebServiceFetchCount(final int cnt) {
        if (request == null)
            webServiceFetchCount += cnt;
        else
            request.addWebServiceFetchCount(cnt);
    }

    /**
     * Set the webServiceFetchCount count
     */
    @Override
    public void setWebServiceFetchCount(final long cnt) {
        if (request == null)
            webServiceFetchCount = cnt;
        else
            request.setWebServiceFetchCount(cnt);
    }

    /**
     * @return the webServiceOrderByCount
     */
    @Override
    public int getWebServiceOrderByCount() {
        if (request == null)
            return webServiceOrderByCount;
        else
            return request.getWebServiceOrderByCount();
    }
 
    /**
     * Increment the callCount for ORDER BY
     */
    @Override
    public void incrementWebServiceOrderByCount() {
        if (request == null)
            ++webServiceOrderByCount;
        else
            request.incrementWebServiceOrderByCount();
    }
 
    /**
     * Decrement the callCount for ORDER BY
     */
    @Override
    public void decrementWebServiceOrderByCount() {
        if (request == null)
            --webServiceOrderByCount;
        else
            request.decrementWebServiceOrderByCount();
    }

    /**
     * set the ORDER BY call count to the specified value
     */
    @Override
    public void setWebServiceOrderByCount(final int cnt) {
        if (request == null)
            webServiceOrderByCount = cnt;
        else
            request.setWebServiceOrderByCount(cnt);
    }
 
    /**
     * @return the webServiceSkipCount
     */
    @Override
    public int getWebServiceSkipCount() {
        if (request == null)
            return webServiceSkipCount;
        else
            return request.getWebServiceSkipCount();
    }
 
    /**
     * Increment the callCount for SKIP
     */
    @Override
    public void incrementWebServiceSkipCount() {
        if (request == null)
            ++webServiceSkipCount;
        else
            request.incrementWebServiceSkipCount();
    }
 
    /**
     * Decrement the callCount for SKIP
     */
    @Override
    public void decrementWebServiceSkipCount() {
        if (request == null)
            --webServiceSkipCount;
        else
            request.decrementWebServiceSkipCount();
    }

    /**
     * set the SKIP call count to the specified value
     */
    @Override
    public void setWebServiceSkipCount(final int cnt) {
        if (request == null)
            webServiceSkipCount = cnt;
        else
            request.setWebServiceSkipCount(cnt);
    }
 
    /**
     * @return the webServiceLimitCount
     */
    @Override
    public int getWebServiceLimitCount() {
        if (request == null)
            return webServiceLimitCount;
        else
            return request.getWebServiceLimitCount();
    }
 
    /**
     * Increment the callCount for LIMIT
     */
    @Override
    public void incrementWebServiceLimitCount() {
        if (request == null)
            ++webServiceLimitCount;
        else
            request.incrementWebServiceLimitCount();
    }
 
    /**
     * Decrement the callCount for LIMIT
     */
    @Override
    public void decrementWebServiceLimitCount() {
        if (request == null)
            --webServiceLimitCount;
        else
            request.decrementWebServiceLimitCount();
    }

    /**
     * set the LIMIT call count to the specified value
     */
    @Override
    public void setWebServiceLimitCount(final int cnt) {
        if (request == null)
            webServiceLimitCount = cnt;
        else
            request.setWebServiceLimitCount(cnt);
    }

    /*
     * End metrics-related items.
     */ 

    /* Begin code items for bulk jobs. */

    /**
     * Returns the maximum size of a single job batch suitable for the particular phase of a bulk job
     * that pertains to the supplied stage. This method should be overridden by bulk-supporting
     * drivers; the default value of 0 indicates that bulk operations aren't supported.
     * 
     * @param stage The constant value representing the bulk operation stage for which a max size is
     *        needed.
     * @return The maximum number of bytes in a batch for the pertinent operation.
     */
    @Override
    public int getBulkMaxBatchSize(final int stage)
    {
        return 0;
    }

    /**
     * Creates a BulkJob for a bulk job that's about to start. If the driver refuses to perform the
     * operation, a null is returned.
     * 
     * @param jobInfo The JobInfo object containing about information to drive the operation being
     *        carried out
     * @return A BulkJob object allowing the driver to manage stages of the job.
     */
    @Override
    public BulkJob createBulkJob(BulkJob.JobInfo jobInfo)
    {
        return null;
    }

    /* End code items for bulk jobs. */

    /** Begin code items for DDL. */

    /**
     * Method used to create a table.
     * 
     * @param table TableDefinition object containing all the relevant information (even the table
     *        name).
     * @return One key-value pair where the key is the new table name and the value is 0. (In other
     *         words, this is a one element map.)
     */
    @Override
    public HashMap<String, Integer> createTable(TableDefinition table)
    {
        throw com.ellefen.jdbc.sforce.phoenix.api.io.AdapterErrorFactory.unsupportedCommand("CREATE TABLE");
    }

    /**
     * Drops a table.
     * 
     * @param table MetaTable representing the table to delete.
     * @return One key-value pair where the key is the deleted table name and the value is 0.
     *         (Assuming nothing went wrong or an exception wasn't already thrown.)
     */
    @Override
    public HashMap<String, Integer> dropTable(MetaTable table, boolean ifExists)
    {
        throw com.ellefen.jdbc.sforce.phoenix.api.io.AdapterErrorFactory.unsupportedCommand("DROP TABLE");
    }

    /**
     * Adds a column to an existing table.
     * 
     * @param table MetaTable representing the table to add the column to.
     * @param column ColumnDefinition object representing the column to add.
     * @param position The position for the column as supplied with the ALTER TABLE...ADD COLUMN
     *        statement.
     * @return One key-value pair where the key is the modified table name and the value is 0. (In
     *         other words, this is a one element map.)
     */
    @Override
    public HashMap<String, Integer> alterAddColumn(MetaTable table, final ColumnDefinition column, int position)
    {
        throw com.ellefen.jdbc.sforce.phoenix.api.io.AdapterErrorFactory.unsupportedCommand("ALTER TABLE ADD COLUMN");
    }

    /**
     * Removes a column from an existing table.
     * 
     * @param column Metadata for the column to be removed from its table.
     * @return One key-value pair where the key is the modified table name and the value is 0. (In
     *         other words, this is a one element map.)
     */
    @Override
    public HashMap<String, Integer> alterDropColumn(ColumnMetadata column)
    {
        throw com.ellefen.jdbc.sforce.phoenix.api.io.AdapterErrorFactory.unsupportedCommand("ALTER TABLE DROP COLUMN");
    }

    /**
     * Adds a foreign key constraint to an existing table.
     * 
     * @param table MetaTable representing the table to add the constraint to.
     * @param column Metadata for the local column involved in the referential integrity constraint
     *        being added.
     * @param foreignTable MetaTableBase representing the referenced table.
     * @return One key-value pair where the key is the modified table name and the value is 0. (In
     *         other words, this is a one element map.).
     */
    @Override
    public HashMap<String, Integer> alterAddForeignKey(MetaTable table, ColumnMetadata column,
            MetaTableBase foreignTable)
    {
        throw com.ellefen.jdbc.sforce.phoenix.api.io.AdapterErrorFactory.unsupportedCommand("ALTER TABLE ADD FOREIGN KEY");
    }

    /** End code items for DDL. */

    /**
     * Gets the current date and time for the server being accessed by this session.
     * 
     * @return The current server date and time.
     */
    @Override
    public long getServerTime()
    {
        return System.currentTimeMillis();
    }

    /* Begin code items for the file cache */

    /**
     * Return a RecordReader corresponding to everything that has been deleted from a table since
     * the given time.
     * 
     * @param table MetaTable representing the table in which we are interested.
     * @param whereClause Expression restricting the rows of interest.
     * @param timestamp Time from which deletions are of interest.
     * @return A RecordReader over the deleted rows, or null if not supported.
     */
    @Override
    public RecordReader getCacheDeletedRows(MetaTable table, Expression whereClause, long timestamp)
    {
        return null;
    }

    /* End code items for the file cache */
    
    /**
     * Get the version of the remote API that is being used by the session.
     */
    @Override
    public String getVersion()
    {
        return gateway.getVersion();
    }
    
    /**
     * Get the name of the remote instance (server side) being accessed.
     */
    @Override
    public String getInstanceName()
    {
        return null;
    }

    /** Event recorder for REST events. */
    private final ArrayList<RestEvent> restEvents;
    
    /**
     * Get the Rest events recorded on this session
     * 
     * @return the REST events recorded on this session
     */
    public final List<RestEvent> getRestEvents() { return restEvents; }

    /**
     * Construct a URI that contains the connections service name.
     * 
     * @param service Escaped service name, optionally followed by a query string
     * @param params Query parameters, may be null
     * 
     * @return URI The augmented service URI
     * 
     * @throws URISyntaxException Invalid syntax.
     */
    public final URI getAugmentedServiceName(String service, List<NameValuePair>params) 
    throws URISyntaxException
    {
        //  First cut the parameter string from the path
        final int queryIdx = service.indexOf('?');
        // A query string in the service is split off and its pairs are appended after the params
        // that were passed in. The list passed in is copied, not modified. Values are URL-decoded
        // as UTF-8 while keys are kept as written: "items?b=x%20y" gives path "items" and the pair
        // b = "x y".
        if (queryIdx != -1) {
            final String[] splitParams = RestUtil.split((CharSequence) service.substring(queryIdx + 1), '&');
            final List<NameValuePair> combinedParams = params == null ? new ArrayList<NameValuePair>(splitParams.length) : new ArrayList<NameValuePair>(params);

            service = service.substring(0, queryIdx);

            for (final String p : splitParams) {
                final int eqIdx = p.indexOf('=');
                final String key = eqIdx < 0 ? p : p.substring(0, eqIdx);
                String value = eqIdx < 0 ? null : p.substring(eqIdx + 1);
                try {
                    value = value == null ? null : URLDecoder.decode(value, "UTF-8");
                }
                catch(final UnsupportedEncodingException uee1) {
                }

                combinedParams.add(new BasicNameValuePair(key, value));
            }

            params = combinedParams;
        }

        final URIBuilder built = getAugmentedServiceNameBuilder(service, params, null);

        return built.build();
    }

    /**
     * Construct a URI builder that contains the driver's service name, port number and server path.
     * 
     * @param service Escaped service name
     * @param params Query parameters, may be null
     * @param metaMap Metadata API supplying the base URI when no server name is configured, may be null
     * 
     * @return The augmented service URI builder
     */
    public final URIBuilder getAugmentedServiceNameBuilder (CharSequence service, final List<NameValuePair> params, final ZephyrMetadataApi metaMap)
    {
        String encryption = options2.getString("encryptionMethod"); 
        final Integer port = options2.getInteger("portnumber");
        boolean validServer = true;
        String server = null;
        String serverPath = options2.getString("ServerPath");

        // The server comes first from a ZephyrDriver base URI, then from the servername option or
        // the metadata API. A ZephyrDriver with no base URI leaves validServer false, so a scheme
        // prefix cannot override encryptionMethod.
        if (gateway instanceof ZephyrDriver) {
            server = ((ZephyrDriver) gateway).getBaseUri(); 
            validServer = server != null;
        }

        if (server == null) { 
            server = getServerName(metaMap, service.toString());

            // With no server at all, the service itself is taken as the full location. ServerPath
            // is ignored, and encryption is cleared so the scheme comes from the service's prefix
            // or defaults to file.
            if (server == null) {
                encryption = "";
                server = service.toString(); 
                serverPath = null;
                service = null;
            }
            else {
                try {
                    // With a separate server known, only the path, query and fragment of the
                    // service are kept. A service that is not an absolute URL stays as given.
                    service = removeHostname(service);
                } catch (MalformedURLException e1) {}
            }
        }

        // An explicit http: or https: prefix on the server overrides the encryptionMethod option.
        if (validServer) { 
            if (server.startsWith("https:"))
                encryption = "SSL";
            if (server.startsWith("http:"))
                encryption = "NoEncryption"; 
        }
        
        return getAugmentedServiceNameBuilder(encryption, server, port, serverPath, service, params);
    }

    protected String getServerName(ZephyrMetadataApi metaMap, String service) 
    {
        // The servername option wins. The metadata API's base URI is used only when the option is
        // unset, taken from the session's meta map if no API was passed.
        String serverName = options2.getString("servername");
        if (serverName == null) {
            if ((metaMap == null) && (getMetaMap() != null))
                metaMap = (ZephyrMetadataApi)getMetaMap().getMetadataApi();
            if (metaMap != null)
                serverName = metaMap.getBaseUri();
        }

        return serverName;
    }

    /**
     * Separate out a URL into its path and query components and return them as a CharSequence
     * 
     * @param url String URL we want to separate components from
     * @return CharSequence containing the path and query of the URL provided
     */
    protected String removeHostname(CharSequence url) throws MalformedURLException
    {
        final URL tempUrl = new URL(url.toString());

        final StringBuilder strBuilder = new StringBuilder(tempUrl.getPath());
        if (tempUrl.getQuery() != null) {
            strBuilder.append('?').append(tempUrl.getQuery());
        }
        
        if (tempUrl.getRef() != null) {
            strBuilder.append('#').append(tempUrl.getRef());
        }

        return strBuilder.toString();
    }

    /**
     * Construct a URI builder that contains the driver's service name, port number and server path.
     *  
     * @param encryption Connection Option used to specify the encryption method 
     * @param server The Server Name
     * @param portnumber Connection Option used to specify the port
     * @param path The Server Path
     * @param service Escaped service name
     * @param params Query parameters
     * 
     * @return The augmented service URI builder
     */
    public final static URIBuilder getAugmentedServiceNameBuilder (final String encryption,  final String server, final Integer portnumber,  final String path, final CharSequence service, final List<NameValuePair> params)
    {
        String scheme;
        String hostName;
        String servicePath;
        // Default ports are dropped: 443 for https and 80 for http. 0 or null also leaves the port
        // unset.
        int test = (portnumber == null ? 0 : portnumber);

        if ("SSL".equalsIgnoreCase(encryption)) {
            scheme = "https";

            if (test == 443)
                test = 0;
        }
        else if ("NoEncryption".equalsIgnoreCase(encryption)) {
            scheme = "http";
                
            if (test == 80)
                test = 0;
        }
        else
            scheme = "file";

        hostName = server == null ? "" : server;
        if (hostName.length() > 0) {
            // An http(s) prefix only decides encryption in the caller. Here it is removed from the
            // host, while file: and res: also set the scheme.
            if (hostName.startsWith("https:")) {
                hostName = hostName.substring(6);
            } else if (hostName.startsWith("http:")) {
                hostName = hostName.substring(5);
            } else if (hostName.startsWith("file:")) {
                hostName = hostName.substring(5);
                scheme = "file";
            } else if (hostName.startsWith("res:")) {
                hostName = hostName.substring(4);
                scheme = "res";
            }
        }

        hostName = RestUtil.strip(hostName, '/');

        // A path embedded in the server takes precedence over ServerPath. ServerPath is given a
        // leading '/' when it lacks one.
        int idx = hostName.indexOf('/');
        if (idx > -1) {
            servicePath = hostName.substring(idx);
            hostName = hostName.substring(0, idx);
        }
        else 
            servicePath = (path == null ? "/" : (path.startsWith("/") ? path : '/' + path));

        // Joins the base path and service with exactly one '/': "/api/" + "/items", "/api" +
        // "items" and "/api/" + "items" all give "/api/items". A null service leaves just the base
        // path.
        CharSequence escaped = (servicePath.endsWith("/") && service != null && service.length() > 0 && service.charAt(0) == '/') 
        ? (servicePath + service.toString().substring(1)) : (service == null ? servicePath : ((servicePath.endsWith("/") || (service.length() > 0 && service.charAt(0) == '/')) ? (servicePath + service) : (servicePath + '/' + service)));

        final String uriString = escaped.toString();
        final URIBuilder built = new URIBuilder();
        built.setScheme(scheme);
        built.setHost(hostName);
        built.setPath(uriString);        
        if (test > 0)
            built.setPort(test);
        if (params != null)
            built.setParameters(params);

        // If there are any "%2F" or "%3F" sequences that were provided in the service name, 
        // uriBuilder might choke on them by either throwing an exception or not resolving the 
        // sequences correctly. So check for them here, and if they are there, decode them.
        boolean modifiedPathSegments = false;
        final String upperUriString = uriString.toUpperCase();
        if (upperUriString.contains("%2F") || upperUriString.contains("%3F")) {
            // Only segments holding an encoded '/' or '?' are decoded, in either letter case. The
            // segment list is written back only if at least one changed.
            final List<String> pathSegments = built.getPathSegments();
            ListIterator<String> segmentIter = pathSegments.listIterator();
        
            while (segmentIter.hasNext()) {
                final String segment = segmentIter.next();
                if (segment != null && (segment.contains("%2F") || segment.contains("%2f") || segment.contains("%3F") || segment.contains("%3f"))) {
                    try {
                        final String decodedSegment = URLDecoder.decode(segment, "UTF-8");
                        segmentIter.set(decodedSegment);
                        modifiedPathSegments = true;
                    }
                    catch(final UnsupportedEncodingException uee) {
                        // Eat it, just keep the original value
                    }
                }
            }
        
            if (modifiedPathSegments) {
                built.setPathSegments(pathSegments);
            }
        }
        
        return built;
    }

    public final HttpResponseData doREST(final HttpRequestBase httpRequest, final OperationType operationType, final BatchHandle batchHandle, final String loggingMessage)
    {
		try
		{
			// Only SELECT responses may be cached. The request is released in every case, even
			// when doRESTImpl throws.
			return doRESTImpl(httpRequest, operationType, batchHandle, operationType == OperationType.SELECT, RequestMode.AUTO, loggingMessage, request);
		}
		finally
		{
			RestUtil.release(httpRequest);
		}
	}

    public final HttpResponseData doREST(final HttpRequestBase httpRequest, final OperationType operationType, final BatchHandle batchHandle, final RequestMode requestMode, final String loggingMessage)
    {
		try
		{
			return doRESTImpl(httpRequest, operationType, batchHandle, operationType == OperationType.SELECT, requestMode, loggingMessage, request);
		}
		finally
		{
			RestUtil.release(httpRequest);
		}
	}

    public final HttpResponseData doREST(final HttpGet httpRequest, final RequestMode requestMode, final String loggingMessage)
    {
		try
		{
			// A bare GET is treated as a cacheable SELECT with no batch handle.
			return doRESTImpl(httpRequest, OperationType.SELECT, null, true, requestMode, loggingMessage, request);
		}
		finally
		{
			RestUtil.release(httpRequest);
		}
	}

    public final HttpResponseData doREST(final HttpRequestBase httpRequest, final OperationType operationType, final BatchHandle batchHandle, final RequestMode requestMode, final String loggingMessage, final PooledRequest request)
    {
		try
		{
			// Lets a caller run the request against a given pooled request instead of the one this
			// session is attached to.
			return doRESTImpl(httpRequest, operationType, batchHandle, operationType == OperationType.SELECT, requestMode, loggingMessage, request);
		}
		finally
		{
			RestUtil.release(httpRequest);
		}
	}

	private String connectionId;

	public final void setConnectionId(final String connectionId) {
		this.connectionId = connectionId;
	}

	private String getConnectionId() {
		// A random id is created on first use. Debug recording and playback both key their files
		// on it, so setConnectionId must come before the first request to take effect.
		if (RestUtil.isEmpty(this.connectionId))
			this.connectionId = UUID.randomUUID().toString();
		
		return this.connectionId;
	}

	private String jitLoggerName = null;

	public void setJITLoggerName(final String info)
	{
		this.jitLoggerName = info; 
	}
	
	public String getJITLoggerName()
	{
		return this.jitLoggerName;
	}

	private final HttpResponseData doRESTImpl(final HttpRequestBase httpRequest, final OperationType operationType, final BatchHandle batchHandle, final boolean canCache, final RequestMode requestMode, final String loggingMessage, final PooledRequest request)
	{
		// Taken once before any attempt so that openOrReopen can tell whether another caller
		// already reopened the session meanwhile. If the stored timestamp has moved on, the reopen
		// is skipped and the retry simply uses the fresh credentials.
		final long sessionTimestamp = request == null ? openedOrReopenedTimestamp : request.getOpenedOrReopenedTimestamp();
		
		if (operationType != OperationType.NOAUTH)
			authenticationModel.setHttpHeaders(this, httpRequest, operationType.getRequestCategory());
		adjustHttpMethod(httpRequest, operationType.getRequestCategory());

		// A playback directory overrides the URI's own transport, so every request is answered
		// from recorded files.
		final TransportKind transportKind = debugPlaybackDirectory == null ? TransportKind.fromUri(httpRequest.getURI()) : TransportKind.PLAYBACK;

		// Local endpoints are refused when the connection has persistence flag 256 set
		final boolean isUnsafe = transportKind.isPersistable() && metaData.getSession() != null && metaData.getSession().isFlagSet(256) && (isCloudDbPersistenceEnabled() || operationType != OperationType.API);
		if (isUnsafe) {
            final IOException ke = new IOException(httpRequest.getURI().toASCIIString());
    		throw ErrorFactory.newException(this.logBuilder, ke, 9612);
    	}

		CloseableHttpResponse httpResponse = null;
		RestEvent restEvent = null;
		final LogBuilder logBuilder = getLogBuilder();
		final ErrorFactory error = getError();
		HttpResponseData result = null;
        int childErrorCount = 0;

        // LOGIN gets one retry whatever WSRetryCount says. The wall-clock window covers every
        // attempt: with WSRetryCount 3 and WSTimeout 30 it is (3 + 1) * 30 * 1000 = 120000 ms.
        int retryAmount = operationType == OperationType.LOGIN ? 1 : options2.getInteger("WSRetryCount");
		final long wallTime = (retryAmount + 1) * options2.getInteger("WSTimeout") * 1000L;
		final long startTime = System.currentTimeMillis();
		// A zero window (retry count or timeout of 0) means an upper bound of Integer.MAX_VALUE
		// ms, about 24.8 days, rather than no time at all.
		final long finishTime = startTime + (wallTime == 0 ? Integer.MAX_VALUE : wallTime);
		long callTime = startTime;
		long roundTripTime = 0;
		boolean retry = true, reauth = false;
		IOException eio = null;

		final RecordingResponseHandler recordEntityStream;
		// A WSCompressData value of 1 sends an empty Accept-Encoding so the server returns an
		// uncompressed body. Otherwise gzip/deflate is offered, unless the caller already set the
		// header.
		if (options2.getInteger("WSCompressData") == 1)        
		{
			httpRequest.setHeader("Accept-Encoding", "");
			recordEntityStream = new RecordingResponseHandler(canCache, restEvents == null);
		}
		else
		{
			if (!httpRequest.containsHeader("Accept-Encoding"))
				httpRequest.setHeader("Accept-Encoding", "gzip,x-gzip,deflate");    
			recordEntityStream = new RecordingResponseHandler(canCache, restEvents == null);
		}

		// A caller-supplied User-Agent is kept.
		if(httpRequest.getFirstHeader("User-Agent") == null)
			applyUserAgent(httpRequest);

		// Runs at most retryAmount + 1 times and stops as soon as an attempt leaves retry false.
		// Outcomes may rewrite retryAmount: OK and ZERO_ROWS set it to 0, while RETRY_ONCE and a
		// first-try REAUTHENTICATE raise it to 1 to allow one more attempt.
		for (int tries = 0; tries <= retryAmount && retry; ++tries) {
			final SqlSession session = getOwnerContext().getOwnerSession();
			final String entityName = session == null ? "--" + loggingMessage : session.getRowCacheKey();

			// true when the response came from the network and may be stored in the cache
			boolean fromNetwork = false;
			// true when the result is served from the cache
			boolean zeroRows = false;
			httpResponse = null;
			result = null;

			try {
				if (logBuilder.isLoggable(Level.FINE)) {
					logBuilder.startLogMessage();
					logRequest(logBuilder, operationType, httpRequest);
					logBuilder.log(Level.FINE, loggingMessage);
				}

				IOException callException = null;
				try {
					callTime = System.currentTimeMillis();

					HttpResponseData entry = null;
					switch (transportKind) {
					case PLAYBACK: {
						// The playback file is keyed by the hash of the connection id, the same
						// key writeDebugRecordEntry records under. Playback therefore finds a
						// recording only if the connection id matches the recording session's.
						final File playbackFile = HttpCacheManager.fileFor(debugPlaybackDirectory, HttpCacheManager.hashOf(getConnectionId()));
						httpResponse = new LocalResponse(httpRequest, recordEntityStream, playbackFile); 
						break;
					}

					case FILE: {
						// Local transports accept reads only; see checkEndpointWritability.
						checkEndpointWritability(httpRequest, operationType);

						String schemeSpecificPart = httpRequest.getURI().getSchemeSpecificPart();
						httpResponse = new LocalResponse(recordEntityStream, transportKind, this, schemeSpecificPart, requestMode);
						break;
					}

					case RES: {
						checkEndpointWritability(httpRequest, operationType);

						final String resourceName = RestUtil.strip(httpRequest.getURI().getSchemeSpecificPart(), '/');
						httpResponse = new LocalResponse(recordEntityStream, transportKind, this, resourceName, requestMode);
						break;
					}

					case DATA: case JAR:
						checkEndpointWritability(httpRequest, operationType);

						httpResponse = new LocalResponse(recordEntityStream, transportKind, this, httpRequest.getURI().toString(), requestMode);
						break;

					default:
						// Cache lookup
						entry = httpCacheManager.lookup(httpRequest);
						if (entry != null) {

							if (batchHandle != null)
							    batchHandle.setRequestState(entry);

							// While the cache is being bypassed, any hit is returned as is,
							// without expiry or ETag checks.
							if (httpCacheManager.shouldBypass()) {
								zeroRows = true;
								// Early returns still pass through both finally blocks. A cache
								// hit therefore counts as a REST call, records a RestEvent with
								// zeroRows set, and has the auth model examine a null response.
								return entry;
							}

							// Serve from the cache when there is no ETag to revalidate and the entry has not expired
							if (entry.getEtag() == null && !entry.isExpired(callTime)) {
								zeroRows = true;
								return entry;
							}
						}

						// Last ditch configuration set
						final RequestConfig requestConfig = getProxy(httpRequest);
						if (requestConfig != null)
							httpRequest.setConfig(requestConfig);
						
						boolean eTagAdded = false;
						if (entry != null && entry.getEtag() != null) {
							eTagAdded = true;
							httpRequest.setHeader("If-None-Match", entry.getEtag());
						}

						final HttpContext httpContext = request == null ? null : request.getHttpContext();
						httpResponse = getClient().execute(httpRequest, recordEntityStream, httpContext);

						// Not modified: the cached entry is still valid
						if (eTagAdded && httpResponse.getStatusLine().getStatusCode() == 304) {
							writeDebugRecordEntry(httpRequest, operationType, entityName, callTime, httpResponse, recordEntityStream);
							zeroRows = true;
							return entry;
						}
						fromNetwork = true;
						break;
					}

	                // Nothing is recorded during playback, so a replay never rewrites its own
	                // recording.
	                if (debugPlaybackDirectory == null)
						writeDebugRecordEntry(httpRequest, operationType, entityName, callTime, httpResponse, recordEntityStream);
	            } catch (final ConnectException ce1) {
	                callException = ce1;
	            } catch (final NoHttpResponseException nh1) {
	                callException = nh1;
	            } catch (final IOException ie1) {
	                callException = ie1;
	                // With RetryExceptions set, a plain IOException, including a socket timeout,
	                // is rethrown to the outer catches, which decide retry by exception type.
	                // ConnectException and NoHttpResponseException are caught above, so they are
	                // never rethrown here.
	                if (options2.getBoolean("RetryExceptions"))
	                    throw ie1;
	            } finally {
	                // Runs for every attempt, failed ones included, so each try counts as one REST
	                // call and gets its own RestEvent.
	                incrementWebServiceCallCount(false);
	                roundTripTime = System.currentTimeMillis();
	                final int callTimeDuration = (int)(roundTripTime - callTime);
	                if (restEvents != null) {
	                    // Without a batch handle the event reports 0 rows. Inline-view sources
	                    // keep the defaults of 1 row and 0 child rows.
	                    int crows = 0, rows = 1, childBatch = -1; 
	                    if (batchHandle != null) {
	                        childBatch = batchHandle.getPrimarySource().getChildBatchIndex();
	                        if (!batchHandle.getPrimarySource().isInlineViewSource()) {
	                            crows = batchHandle.getBatch().getChildRowCount();
	                            rows = batchHandle.getBatch().getRowCount();
	                        }
	                    }
	                    else
	                        rows = 0;
	                    restEvent = new RestEvent(entityName, httpRequest, httpResponse, callTimeDuration, startTime, roundTripTime, crows, rows, childBatch, zeroRows);
	                    if (callException != null)
	                        restEvent.setException(callException);
	                    // Additions take the list's own lock. Anyone reading getRestEvents while
	                    // requests run must lock the same list.
	                    synchronized(restEvents)
	                    {
	                        restEvents.add(restEvent);
	                    }
	                }
	            }

				if (logBuilder.isLoggable(Level.FINE)) {
					logBuilder.startLogMessage();
					logResponse(logBuilder, operationType, httpResponse, callException);
					logBuilder.log(Level.FINE, loggingMessage);
				}

				// Construct the response data object.
				try {
					if (httpResponse != null) {
						result = new HttpResponseData(this, httpRequest, httpResponse, recordEntityStream, roundTripTime - startTime, requestMode);
						// Only network responses are cached. Local, playback and health-check
						// responses are never stored.
						if (fromNetwork && operationType != OperationType.HEALTH)
							httpCacheManager.store(operationType, httpRequest, result);

						if (restEvent != null) {
							restEvent.setResponseInfo(result.getResponseInfo());
							restEvent.setSize(result.getSize());

							// The body text is kept only when the entity name fully matches the
							// RecordRESTEntities pattern, ignoring case.
							if (recordRestEntity(restEvent.getEntityName()))
							    restEvent.setEntity(RestUtil.toText(recordEntityStream.getBytes(-1)));
	                    }

					}
				}
				catch (final ConnectException ce2) {
					throw ce2;
				}
				catch (final NoHttpResponseException nh2) {			
					throw nh2;
				}
				catch (final IOException ie2) {
					handleHttpException(httpRequest.getURI().toString(), ie2, roundTripTime - callTime);
					throw getError().socketIoException(ie2, "I/O Error in mapping response", "[uri=" + httpRequest.getURI().toString() + ']', false);
				}

				// Pass the response to the batch handle
				if (batchHandle != null)
				{
				    if(result != null)
				    {
				        batchHandle.setRequestState(result);
				    }
				}
	 
				// A per-request action map from the metadata API takes precedence over the
				// driver-wide map.
				Map map = null;
				if (getMetaMap() != null) {
					final ZephyrMetadataApi meta = (ZephyrMetadataApi)getMetaMap().getMetadataApi();
					if (meta != null)
						map = meta.getConfigRESTActionMap(this, httpRequest);
				}

				if (map == null)
					map = gateway.getDriverRESTActionMap();
				final RestAction action = gateway.getRestAction(map, operationType.getRequestCategory(), result);

				long sleep = -1L;
				retry = false;		// the outcome below decides whether to retry

				RestOutcome outcome = action.getOutcome();
				// Don't reauthenticate if asked to do it during login or the health check
				if ((operationType == OperationType.LOGIN || operationType == OperationType.HEALTH) && outcome == RestOutcome.REAUTHENTICATE)
					outcome = RestOutcome.FAIL;
				// For a call that ended in an exception while RetryExceptions is set, a retryable
				// outcome is turned into FAIL and reported rather than retried here.
				if (callException != null && outcome.isRetryable() && options2.getBoolean("RetryExceptions"))
					outcome = RestOutcome.FAIL;
				// GOODBYE never fails or retries, so closing a session cannot throw over a logout
				// response.
				if (operationType == OperationType.GOODBYE)
					outcome = RestOutcome.OK;

				switch (outcome) {
	            case OK:
	                retryAmount = 0;
	                if (batchHandle != null)
	                    batchHandle.setResultListener(restEvent);
	                break;

	            case ZERO_ROWS:
	                // The call counts as done: no further attempts, and the event reports 0 rows.
	                result.markSeen();
	                retryAmount = 0;
	                if (restEvent != null)
	                    restEvent.setRowCount(0);
	                break;

	            case RETRY_AFTER:
	                retry = true;
	                // Without a response there is no server delay to honour, so the retry waits 1
	                // ms.
	                sleep = result == null ? 1L : result.getRetryDelay();
	                break;

	            case RETRY_ONCE:
	                // Retries only after the first attempt. On any later attempt the same outcome
	                // is reported as a failure.
	                if (tries == 0) {
	                    retryAmount = 1;
	                    retry = true;
	                    sleep = result == null ? 1L : result.getRetryDelay();
	                    break;
	                }
	                throw logAndReportFailure(operationType, action, result, null, httpRequest, loggingMessage, batchHandle != null && batchHandle.getPrimarySource().isInlineViewSource());

	            case RETRY_GOOGLE:
	                retry = true;
	                // Exponential back-off with up to 1 s of jitter: tries 0 waits 1000-2000 ms,
	                // tries 3 waits 8000-9000 ms.
	                sleep = (long)(1000 * (Math.pow(2, tries) + Math.random()));
	                break;

	            case RETRY_AWS:
	                retry = true;
	                // Tries 0 waits 100 ms and tries 5 waits 3200 ms. From tries 12 (409600 ms)
	                // the 300000 ms cap applies.
	                sleep = (long)(100.0 * Math.pow(2, tries));
	                if (sleep > 300000){ // cap the time to 5 minutes
	                    sleep = 300000;
	                }
	                break;

	            case RETRY_FIXED:
	                retry = true;
	                // Defaults to 1000 ms when no metadata API supplies a fixed delay.
	                sleep = (getMetaMap() == null || getMetaMap().getMetadataApi() == null) ? 1000 : ((ZephyrMetadataApi)getMetaMap().getMetadataApi()).getFixedRetryDelay();
	                break;

	            case RESET:
	                // RESET reopens without reauthenticating. A LOGIN is not repeated because the
	                // reopen itself logged in. Other requests get their headers and method
	                // rebuilt, since credentials may have changed.
	                openOrReopen(sessionTimestamp, false);
	                if (operationType == OperationType.LOGIN) {
	                    retry = false;
	                    break;
	                }

	                if (operationType != OperationType.NOAUTH)
	                    authenticationModel.setHttpHeaders(this, httpRequest, operationType.getRequestCategory());
	                adjustHttpMethod(httpRequest, operationType.getRequestCategory());
	                retry = true;
	                break;

	            case REAUTHENTICATE:
	                retry = true;
	                // A second REAUTHENTICATE within the same call fails instead of looping
	                // through reauthentication.
	                if (reauth)
	                    throw logAndReportFailure(operationType, action, result, null, httpRequest, loggingMessage, batchHandle != null && batchHandle.getPrimarySource().isInlineViewSource());
	                reauth = true;
	                openOrReopen(sessionTimestamp, true);
	                if (operationType == OperationType.LOGIN) {
	                    retry = false;
	                    break;
	                }

	                // The auth model sees the rejected response before the headers are rebuilt
	                // from the refreshed credentials.
	                authenticationModel.examineHttpResponse(httpResponse, operationType.getRequestCategory());
	                if (operationType != OperationType.NOAUTH)
	                    authenticationModel.setHttpHeaders(this, httpRequest, operationType.getRequestCategory());
	                adjustHttpMethod(httpRequest, operationType.getRequestCategory());
	                // Allow one retry after reauthenticating on the first attempt.
	                if (tries == 0 && retryAmount == 0)
	                    retryAmount = 1;
	                break;

	            default:
	                if (callException != null && !(callException instanceof IOException))
	                    callException = new IOException(callException);

	                // Every other outcome fails the call. The last call exception, if any, is
	                // reported only when there is no response.
	                throw logAndReportFailure(operationType, action, result, (IOException)callException, httpRequest, loggingMessage, batchHandle != null && batchHandle.getPrimarySource().isInlineViewSource());
				}

	        	if (retry) {
	        		//These next couple of statements essentially throw an exception when
	        		//retries exceeds the wall clock retry window
	                if (System.currentTimeMillis() > finishTime)
	                    throw error.restResponseError(null, "No valid response from " + httpRequest.getURI().toString() + " after maximum retries and maximum wait time has been exceeded.");

	                //otherwise do the back-off
	                if (sleep > 0L) {
	                    //We have to keep an eye on time since this can be a long time to backoff.
	                    //On the last go through, we have to honor the maximum backoff time specified
	                    long now = System.currentTimeMillis();

	                    // The final back-off is cut to whatever is left of the window. Example:
	                    // 5000 ms requested with 2000 ms left sleeps 2000 ms.
	                    if (now + sleep > finishTime)
	                        sleep = Math.max(0, finishTime - now);
	                }

	                //perform the back-off
	                if (sleep > 0L) {
	            		try {
	            			Thread.sleep(sleep);
	            		}
	            		catch (InterruptedException ie) {
	            			// Restores the interrupt flag before aborting, so callers up the stack
	            			// still see the interrupt.
	            			Thread.currentThread().interrupt();
	            			throw error.restResponseError(null, "No valid response from " + httpRequest.getURI().toString() + " and retry has been aborted.");
	            		}
	            	}

	                // Goes through the finally below, which closes this attempt's response before
	                // the next try.
	                continue;
	            }

				// Tests the action's own outcome, not the adjusted one. A GOODBYE forced to OK
				// feeds the batch handle only when the action itself was OK.
				if (action.getOutcome() == RestOutcome.OK && batchHandle != null)
				{
					// The count returned by the handle becomes the event's row count and, for
					// SELECT, is added to the fetch count.
					childErrorCount = batchHandle.handleResponse(this, httpResponse);
					if (restEvent != null)
						restEvent.setRowCount(childErrorCount);
				}
				if (childErrorCount > 0 && operationType == OperationType.SELECT)
					addWebServiceFetchCount(childErrorCount);

				return result;
			}
			catch (final ConnectException ce) {
				eio = ce;
				retry = true;
			}
			catch (final NoHttpResponseException nh) {
				eio = nh;
				retry = true;
			}
			catch (final SocketTimeoutException st) {
				eio = st;
				retry = true;
			}
			catch (final IOException ie) {
				eio = ie;
				retry = false;
			}
			finally {
				// The auth model sees every attempt's response, even a null one. The driver hook
				// runs only when no I/O exception occurred. The response is closed on every
				// attempt.
				authenticationModel.examineHttpResponse(httpResponse, operationType.getRequestCategory());
				if (eio == null)
					examineHttpResponse(httpResponse, operationType.getRequestCategory());
				RestUtil.closeQuietly(httpResponse);
			}
        }

		// eio keeps the last I/O exception of any attempt. handleHttpException always throws for
		// it, so reportRetryFailure is reached only when the attempts ran out without one.
		if (eio != null)
			handleHttpException(httpRequest.getURI().toString(), eio, roundTripTime - callTime);

		throw reportRetryFailure(httpRequest, result);
	}

	private void checkEndpointWritability(final HttpRequestBase httpRequest, final OperationType operationType)
	{
		String scheme = httpRequest.getURI().getScheme();
		if (scheme == null)
			scheme = "file";

		// Local transports (file, res, data, jar) serve reads only. DML and login/logout are
		// refused with 9600, and a URI with no scheme is reported as file.
		switch (operationType) {
		case DELETE:
		case INSERT:
		case UPDATE:
			throw ErrorFactory.newException(9600, new Object[] {"DML", operationType.name(), scheme, httpRequest.getURI().toString()});
		case LOGIN:
		case GOODBYE:
			throw ErrorFactory.newException(9600, new Object[] {"Authentication", operationType.name(), scheme, httpRequest.getURI().toString()});
		// Every other operation type proceeds.
		default:
		}
	}

	private long openedOrReopenedTimestamp = 0;

    /**
     * Synchronized, and acts only when the caller's timestamp still matches the current one. When
     * several requests fail at once, only the first reopens and the rest just retry. Without a
     * pool the first reopen replaces the initial 0 with the current time; with a pool the pool
     * owns the timestamp and hands back the new value.
     */
    private synchronized void openOrReopen(final long sessionTimestamp, final boolean reauth) {
        if (request == null) {
            if (sessionTimestamp == openedOrReopenedTimestamp) {
            	// Without a pool, reauthentication reopens in place, while a reset runs the full
            	// openInternal sequence again.
            	if (reauth)
	                reopenInternal();
            	else
	                openInternal();
                openedOrReopenedTimestamp =  System.currentTimeMillis();
            }
        }
        else {
            if (sessionTimestamp == request.getOpenedOrReopenedTimestamp()) {
            	// With a pool, only authentication and the pooled request's open are redone; the
            	// session is not attached again.
            	if (reauth)
                    authenticationModel.reauthenticate(this);
            	else {
                    authenticationModel.authenticate(this);
    				doHealthCheck();
            	}
                request.openRequest(this);
                openedOrReopenedTimestamp = request.resetOpenedOrReopenedTimestamp();
            }
        }
    }
    
    public ApiException reportRetryFailure(final HttpRequestBase httpRequest, final HttpResponseData result)
    {
		return getError().restResponseError(null, "No valid response from " + httpRequest.getURI().toString() + " after maximum retries has been exceeded.");
    }
    
    private ApiException logAndReportFailure(final OperationType operationType, final RestAction restAction, final HttpResponseData result, final IOException e, final HttpRequestBase httpRequest, final String loggingMessage, boolean isUsedAsInlineViewSource)
    {
    	final ApiException ex;

		// With no response the failure is reported as I/O, otherwise as HTTP. The details are
		// logged at CONFIG before the error is returned for the caller to throw.
		if (result == null)
			ex = reportIoFailure(restAction, e);
		else
			ex = reportHttpFailure(operationType, restAction, result, httpRequest, loggingMessage, isUsedAsInlineViewSource);

		final LogBuilder logBuilder = getLogBuilder();
		if (logBuilder.isLoggable(Level.CONFIG)) {
			logBuilder.startLogMessage();
			logBuilder.addLogPair("operation", operationType.toString());
			logBuilder.addLogPair("action", restAction.toString());
            logBuilder.addLogPair("method", httpRequest.getMethod());
			logBuilder.addLogPair("uri", httpRequest.getURI().toString());
			logBuilder.addLogPair("identity", isUsedAsInlineViewSource);
			if (result == null)
				logBuilder.addLogPair("error", e == null ? "Exception" : e.getClass().getSimpleName());
			else
				logBuilder.addLogPair("status", result.getStatusCode());
			if (loggingMessage != null)
				logBuilder.addLogPair("location", loggingMessage);

			logBuilder.addLogPair("exception", ex.getMessage());

			logBuilder.log(Level.CONFIG, "doREST");
		}

		return ex;
    }

    private void logRequest(final LogBuilder logBuilder, final OperationType operationType, final HttpRequestBase httpRequest)
    {
        logBuilder.addLogPair("Operation", operationType.toString());
        logBuilder.addLogPair(httpRequest.getMethod(), httpRequest.getURI().toString());

        logHeaders(logBuilder, httpRequest.getAllHeaders());
    }

    private void logResponse(final LogBuilder logBuilder, final OperationType operationType, final HttpResponse httpResponse, final Exception e)
    {
        logBuilder.addLogPair("Operation", operationType.toString());
        
        if (httpResponse == null) {
            if (e != null) {
                logBuilder.addLogPair(e.getClass().getName(), e.getMessage());
            }
        }
        else {
            final StatusLine statusLine = httpResponse.getStatusLine();
            logBuilder.addSection("StatusLine");
            logBuilder.addLogPair("status", statusLine.getStatusCode());
            logBuilder.addLogPair("reason", statusLine.getReasonPhrase());
            logBuilder.addLogPair("protocol", statusLine.getProtocolVersion().toString());
            logBuilder.endSection();

            logHeaders(logBuilder, httpResponse.getAllHeaders());
        }
    }

    private void logHeaders(final LogBuilder logBuilder, final Header[] allHeaders)
    {
    	if (allHeaders.length == 0)
    		return;

    	logBuilder.addSection("Headers");

    	for (final Header h : allHeaders) {
    		final String name = h.getName();
            String value = h.getValue();
            if (value == null) {
                logBuilder.addText("[", name, "]");
            }
            else {
                // Authorization values are masked but keep a recognised scheme word, matched
                // case-insensitively: "Bearer abc" is logged as "Bearer XXXXXXXXXX". Other schemes
                // are masked entirely. A header with no value is logged as its name in brackets.
                if ("authorization".equalsIgnoreCase(name)) {
                    switch (value.split(" ")[0].toLowerCase()) {
                        case "basic": value = "Basic XXXXXXXXXX"; break;
                        case "bearer": value = "Bearer XXXXXXXXXX"; break;
                        default: value = "XXXXXXXXXX"; break;
                    }
                }
                logBuilder.addLogPair(name, value);
            }
    	}

    	logBuilder.endSection();
    }

    public void handleHttpException(final String httpRequest, final Exception e, final long callTime)
    {
        final String message;
        final Level logLevel;
    
        // Only a null exception returns normally, logged at FINE. Every other exception is thrown
        // as an API error after being logged with its stack trace at CONFIG.
        if (e == null) {
            logLevel = Level.FINE;
            message = "";
        }
        else {
            final StringWriter sw = new StringWriter(); 
            final PrintWriter pw = new PrintWriter(sw);
    
            e.printStackTrace(pw);
            pw.flush();
            logLevel = Level.CONFIG;
            message = "[exception=" + sw.toString() + ']';
        }
    
        if (getLogBuilder().isLoggable(logLevel)) 
            getLogBuilder().startLogMessage().addLogPair("uri", httpRequest).addLogPair("e", message).addLogPair("duration", callTime).log(logLevel, "PhoenixSession.doREST");
    
        // JSON mapping and parse errors and IllegalStateException are reported as response errors
        // before the generic IOException branch can claim them.
        if (e instanceof JsonMappingException || e instanceof JsonParseException || e instanceof IllegalStateException) {
            throw getError().restResponseError(e, httpRequest);
        }

        if (e instanceof IOException)
            throw getError().socketIoException((IOException)e, e.getMessage(), "[uri=" + httpRequest + ']', false);
    
        if (e != null)
            throw getError().restGeneralError(e);
    }

    public ApiException reportHttpFailure(final OperationType operationType, final RestAction restAction, final HttpResponseData result, final HttpRequestBase httpRequest, final String info, final boolean isUsedAsInlineViewSource)
    {
        final String message = restAction.getErrorMessage(result);
        return getError().restHttpError(httpRequest, result, message);
    }
    
	private ApiException reportIoFailure(final RestAction restAction, final IOException e)
    {
        // The action's own message takes precedence over the exception's message.
        final String message = restAction.getErrorMessage(null);
        return ErrorFactory.ioException(e, message == null && e != null ? e.getMessage() : message);
    }

    public void applyUserAgent(final HttpRequestBase httpRequest)
    {
        // Sent only when the request has no User-Agent of its own.
        httpRequest.setHeader("User-Agent", "Acme Connect " + gateway.getDriver() + " Driver");
    }

    public void adjustHttpMethod(final HttpRequestBase httpRequest, final OperationType operationType)
    {
        //  default empty implementation
    }

    public void examineHttpResponse(final CloseableHttpResponse httpResponse, final OperationType operationType)
    {
        //  default no-op implementation
    }

	public PooledRequest getRequest() 
    {
        return request;
    }

    public Authenticator getAuthenticationModel()
    {
        return authenticationModel;
    }

    @Override
    public String buildStringFromPattern(final String[] key) {
        final ZephyrMetadataApi meta = getMetaMap() == null ? null : (ZephyrMetadataApi)getMetaMap().getMetadataApi();
        return options2.buildFromPattern(key, meta);
    }

    public String buildStringFromOption(String key) {
        final ZephyrMetadataApi meta = getMetaMap() == null ? null : (ZephyrMetadataApi)getMetaMap().getMetadataApi();
        return options2.buildFromOption(key, meta);
    }

    public ZephyrOptionResolver getPathSelector() {
        return null;
    }

	public boolean isCloudDbPersistenceEnabled()
	{
		// True only for S_JDBC connection URLs; any other URL type or a missing session gives
		// false.
		final DatabaseConnection session = metaData.getSession();
		return session != null && session.getUrlType() == DatabaseURLType.S_JDBC;
	}

	public com.ellefen.jdbc.sforce.phoenix.sql.lib.FilePersistence getFilePersistence() {
		// Requires a connection session; there is no fallback when it is absent.
		return metaData.getSession().getFilePersistence();
	}

	private void writeDebugRecordEntry(final HttpRequestBase httpRequest, final OperationType operationType, final String location, final long callTime, final CloseableHttpResponse httpResponse, final RecordingResponseHandler recordEntityStream)
			throws IOException {
		// Recording is off unless DebugRecord is set. An existing directory receives one record
		// per connection id hash; any other path is written as a single file.
		if (debugRecordDirectory == null)
			return;

		final String connectionId = getConnectionId();
		final int id = HttpCacheManager.hashOf(connectionId);
		final BinaryWriter record = HttpCacheManager.createRecord(connectionId, operationType, callTime, location, httpRequest, httpResponse, restEvents == null, recordEntityStream, gateway);
		if (debugRecordDirectory.isDirectory())
			HttpCacheManager.writeRecordToDirectory(debugRecordDirectory, id, record);
		else
			HttpCacheManager.writeRecordToFile(debugRecordDirectory, id, record);
	}

	public URL getResourceURL(final String name)
	{
		return getResourceURL(gateway, logBuilder, name);
	}

	public InputStream getResourceStream(final String name)
	{
		return getResourceStream(gateway, logBuilder, name);
	}

	public static URL getResourceURL(FactoryAPI factory, LoggerAPI logger, final String name)
	{
		// Without a factory or logger, the ones of the first session of the current SqlSession are
		// used, if there is one.
		if (factory == null || logger == null) {
			final SqlSession session = SqlSession.current();
			if (session != null) {
				if (factory == null)
					factory = (DriverFactoryBase) session.sessions.getSession(0).getFactory();
				if (logger == null)
					logger = session.getLogBuilder();
			}
		}

		// An empty name yields null. Otherwise the driver class is searched first, then the
		// thread's context class loader, then this class's loader.
		if (RestUtil.isEmpty(name))
			return null;

		final String fixedName = cleanName(name);
		URL url = null;

		Class<?> clazz = null;
		if (factory != null)
			clazz = MetaDatabase.getDriverClass(factory.getDriver());
		if (clazz != null) {
			url = clazz.getResource(fixedName);
			if (logger != null && logger.isFineLoggable()) {
				logger.startLogMessage().addLogPair("context", clazz.toString()).addLogPair("loader", clazz.getClassLoader().toString()).addLogPair("name", fixedName);
				if (url != null)
					logger.addLogPair("url", url.toString());
				logger.log(Level.FINE, "PhoenixSession.getResourceURL");
			}
		}

		if (url == null) {
			url = Thread.currentThread().getContextClassLoader().getResource(fixedName);
			if (logger != null && logger.isFineLoggable()) {
				logger.startLogMessage().addLogPair("context", "<current thread>").addLogPair("loader", Thread.currentThread().getContextClassLoader().toString()).addLogPair("name", fixedName);
				if (url != null)
					logger.addLogPair("url", url.toString());
				logger.log(Level.FINE, "PhoenixSession.getResourceURL");
			}
			if (url == null) {
				url = AbstractRestSession.class.getResource(fixedName);
				if (logger != null && logger.isFineLoggable()) {
					logger.startLogMessage().addLogPair("context", AbstractRestSession.class.toString()).addLogPair("loader", AbstractRestSession.class.getClassLoader().toString()).addLogPair("name", fixedName);
					if (url != null)
						logger.addLogPair("url", url.toString());
					logger.log(Level.FINE, "PhoenixSession.getResourceURL");
				}
			}
		}

		return url;
	}

	public static InputStream getResourceStream(DriverFactoryBase factory, LogBuilder logger, final String name)
	{
		// Same lookup order as getResourceURL. The name is checked before any fallback to the
		// current SqlSession.
		if (RestUtil.isEmpty(name))
			return null;

		final String fixedName = cleanName(name);

		if (factory == null || logger == null) {
			final SqlSession session = SqlSession.current();
			if (session != null) {
				if (factory == null)
					factory = (DriverFactoryBase) session.sessions.getSession(0).getFactory();
				if (logger == null)
					logger = session.getLogBuilder();
			}
		}

		InputStream stream = null;

		Class<?> clazz = null;
		if (factory != null)
			clazz = MetaDatabase.getDriverClass(factory.getDriver());
		if (clazz != null) {
			stream = clazz.getResourceAsStream(fixedName);
			logResourceStream(logger, clazz, clazz.getClassLoader(), fixedName, stream);
		}

		if (stream == null) {
			stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(fixedName);
			logResourceStream(logger, null, Thread.currentThread().getContextClassLoader(), fixedName, stream);
			if (stream == null) {
				stream = AbstractRestSession.class.getResourceAsStream(fixedName);
				logResourceStream(logger, AbstractRestSession.class, AbstractRestSession.class.getClassLoader(), fixedName, stream);
			}
		}

		return stream;
	}

	private static void logResourceStream(final LogBuilder logger, final Class<?> context, final ClassLoader loader, final String fixedName, final InputStream stream) 
	{
		if (logger != null && logger.isFineLoggable()) {
			logger.startLogMessage().addLogPair("context", context == null ? "<current thread>" : context.getName()).addLogPair("loader", loader.toString()).addLogPair("name", fixedName);
			if (stream != null)
				logger.addLogPair("is", String.format("%s@%d", stream.getClass().getName(), stream.hashCode()));
			logger.log(Level.FINE, "PhoenixSession.getResourceStream");
		}
	}

	public boolean recordRestEntity(final String name)
	{
		// The whole name must match, ignoring case. Without a RecordRESTEntities pattern nothing
		// is recorded.
		return recordEntityPattern != null && recordEntityPattern.matcher(name).matches();
	}

	/**
	 * The result always starts with exactly one '/', with a "res:" prefix and any leading slashes
	 * or backslashes dropped. Remaining backslashes become '/'. Example: "res:\\dir\\a.json" gives
	 * "/dir/a.json".
	 */
	private static String cleanName(final String name)
	{
		final int size = name.length();
		final char result[] = new char[size + 1];
		int index, offset = 1;

		result[0] = '/';

		offset = 1;
		index = name.startsWith("res:") ? 4 : 0;

		for (; index < size; index++) {
			char c = name.charAt(index);
			switch (c) {
				case '/':
				case '\\':
					continue;
			}
			break;
		}

		for (; index < size; index++) {
			char c = name.charAt(index);

			if (c == '\\')
				c = '/';

			result[offset++] = c;
		}

		return new String(result, 0, offset);
	}
	
	/* Code supporting data pages */
	
	/**
	 * Whether DML is using the last retrieved data page or fetching it on-demand
	 * at DML time.
	 */
    private boolean useDataPage = false;
	
	public void setUseDataPage (final boolean useDataPage) {
		this.useDataPage = useDataPage;
	}

	public boolean getUseDataPage() {
		return this.useDataPage;
	}

    /**
     * The last retrieved dataPage
     */
    private ObjectChangeSet dataPage = null;
    
    @Override
    public void setDataPage(final ObjectChangeSet dataPage) {
        // The previous page is committed when a different page replaces it, including null.
        // Setting the same page again commits nothing.
        if (this.dataPage != null && this.dataPage != dataPage)
            this.dataPage.commit();
        this.dataPage = dataPage;
    }

    @Override
    public ObjectChangeSet getDataPage() {
        return this.dataPage;
    }
    
    public boolean needNativeMetadataRefresh(final String tableName) {
    	return false;
    }
    
    public void loadDynamicNativeMetaData() {
    	return;
    }
    
	/**
	 * Create a value in a native format whether quoted or not.
	 * Drivers can override to change default behavior
	 * 
	 * @param bw the writer to be used
	 * @param value the value to be created
	 * @param quoted indicator to whether value needs to be quoted
	 * @return appended bw
	 */
	public BinaryWriter createRaw(final BinaryWriter bw, final Value value, final boolean quoted)
	{
		// Writes the value's text form, quoted when asked, with nothing else around it.
		bw.write(value.appendTo(new StringBuilder(), quoted).toString());
		return bw;
	}

	/**
	 * For dynamic drivers, if needed, a driver can override this to 
	 * have a tweaked type conversion happen based on meta information for a 
	 * particular driver.
	 * 
	 * @param columnDef The native type information based on the metadata 
	 * 
	 * @return Override mapping (null = no override) which will be used to determine type mapping
	 */
    public ColumnMapping getTypeOverride(final ColumnDef columnDef) {
		return null;
	}
}
