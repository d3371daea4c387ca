package com.ellefen.jdbc.autorest.pxrest.adapter;

import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.JsonNode;
import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.node.ObjectNode;
import com.ellefen.jdbc.autorest.externals.org.apache.http.NameValuePair;
import com.ellefen.jdbc.autorest.externals.org.apache.http.message.BasicNameValuePair;
import com.ellefen.jdbc.autorest.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.autorest.phoenix.api.PhoenixException;
import com.ellefen.jdbc.autorest.phoenix.api.SchemaProfile;
import com.ellefen.jdbc.autorest.phoenix.api.SessionContext;
import com.ellefen.jdbc.autorest.phoenix.api.core.ActionRule;
import com.ellefen.jdbc.autorest.phoenix.api.core.ApiUtil;
import com.ellefen.jdbc.autorest.phoenix.api.core.HttpMethod;
import com.ellefen.jdbc.autorest.phoenix.api.core.HttpStatusException;
import com.ellefen.jdbc.autorest.phoenix.api.core.RequestLogger;
import com.ellefen.jdbc.autorest.phoenix.api.core.RestAction;
import com.ellefen.jdbc.autorest.phoenix.api.core.RestOperation;
import com.ellefen.jdbc.autorest.phoenix.api.core.SampleRecord;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.MetadataEntry;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.MetadataLoader;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.MetadataMap;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.MetadataNode;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.MetadataObject;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.NodeContainer;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.NodeKind;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.SizeStrategy;
import com.ellefen.jdbc.autorest.phoenix.api.type.SqlDataType;
import com.ellefen.jdbc.autorest.phoenix.api.zephyr.RestPath;
import com.ellefen.jdbc.autorest.pxrest.scanner.ScanColumn;
import com.ellefen.jdbc.autorest.pxrest.scanner.SampleScanner;
import com.ellefen.jdbc.autorest.pxrest.scanner.ScanResult;
import com.ellefen.jdbc.autorest.pxrest.scanner.ScanSettings;
import com.ellefen.portal.api.LoggerAPI;
import com.ellefen.jdbc.autorest.portal.impl.show.TimeFormat;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Consumes a JSON document representing a meta database definition to build the proper REST based meta database object
 * structure. If the certain elements are missing from the JSON data the loader will samples the REST endpoints for
 * those elements.
 */
public class RestLoader implements RestLoaderHooks, RestAdapter {
    protected final RestCatalogBase database;

    /**
     * Sampler used to build improved meta data definitions.
     */
    protected final SampleScanner scanner = new SampleScanner();

    /**
     * Both counters persist across sampleEndpoint calls within one initialize.
     */
    private int failureCount = 0;
    private int sampleTotal = 0;
    private int samplingFailureTolerance;
    private SampleRecord lastSampleResult = null;
    private static final String[] authUriNames = {"AuthURI","LogoffURI","RedirectURI","TokenURI"};
    /**
     * Sole constructor.
     * 
     * @param database Target meta database.
     */
    public RestLoader(RestCatalogBase database) {
        this.database = database;
    }

    /**
     * 
     * @param context Session context.
     * @param restOptions Scan settings for the sampler.
     * @param loader Loader used for a REST configuration URI.
     * @param root JSON document.
     * @return Returns true.
     */
    boolean initialize(SessionContext context, ScanSettings restOptions, MetadataLoader loader, JsonNode root) {
        RequestLogger logger = context.logger;
        if (context.getMetaMap() == null) {
            context.setMetaMap(new MetadataMap(context, database));
        }
        // A tolerance of -1 disables the per-failure limit in sampleEndpoint.
        samplingFailureTolerance = context.getOptions().getIntOption("SamplingFailureTolerance");
        String singleName = null;
        SampleEndpoint singleTable = null;
        URI restUri = ((AbstractPxRestSession)context).getRESTConfigUri();
        String jsonUri = context.getConfigOptions().getString("Sample");
        singleName = context.getConfigOptions().getString("Table");
        if (jsonUri != null) {
            String jsonRoot = context.getConfigOptions().getString("JSONRoot");
            try {
                singleTable = new SampleEndpoint(singleName, jsonUri, HttpMethod.GET, ApiUtil.isBlank(jsonRoot) ? null : jsonRoot);
                // Once a Sample URI is given, the Table option only names that sample and no
                // longer filters.
                singleName = null;
                String scheme = singleTable.getUri().getScheme();
                // With cloud persistence, a sample URI that is local or has no scheme is rejected.
                if(context.isCloudDbPersistenceEnabled()
                        && (ApiUtil.isBlank(scheme) || scheme.equals("file") || scheme.equals("res"))){
                    throw ErrorFactory.create(9818);                
                }
            }
            catch (URISyntaxException e) {
                // Report an invalid sample URI
                throw ErrorFactory.wrap(logger, e, 9805);
            }
        }
        if(root != null) {
            readCustomAuthInfo(root, (AbstractPxRestSession)context);
        }
        //Get the #http node and determine if there are any exceptions to the
        //REST Status codes
        JsonNode connectionNodeHttp = JsonHelper.getNode(root, "#http");
        if (connectionNodeHttp != null) {
            if (connectionNodeHttp.isArray()) {
                loadActions(connectionNodeHttp);
            }
        }
        
        String str =null;
        if(restUri != null){
            try {
                loadAuthenticationDynamicProperties(context, root);
                str = JsonHelper.getString(root, "#hostname");
                if(!ApiUtil.isBlank(str)){
                    database.setBaseURI(str);
                }
                // Authentication runs before the configuration loader, which issues requests.
                if(context.getAuthenticationModel().authenticationPending()) {
                    context.getAuthenticationModel().authenticate(context);
                    context.doHealthCheck();
                }
                // The loader receives the schema profiles registered in the static block.
                loader.load(context, database, restUri.toString(), root, schemaProfiles);
            }
            catch (IOException e) {
                throw ErrorFactory.wrap(e);
            }
        }
  
        JsonNode schemaNode = root;
        if((root != null) && root.has("#schema")) {
            schemaNode = root.get("#schema");
        }
        // When there is no REST configuration URI, the hostname and authentication properties are
        // applied here instead.
        if(str == null) {
            str = JsonHelper.getString(root, "#hostname");
            if(!ApiUtil.isBlank(str)){
                database.setBaseURI(str);
            }
            loadAuthenticationDynamicProperties(context, root);
        }
        setConfigAttributes(root, logger);
              
        JsonNode tableOptions = JsonHelper.getNode(root, "#options");
        
        if ((tableOptions != null) && tableOptions.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> itTableOptions = ((ObjectNode)tableOptions).fields();
            while (itTableOptions.hasNext()) {
                Map.Entry<String, JsonNode> node = itTableOptions.next();
                UiOptionElement opts = new UiOptionElement(node.getKey());
                opts.loadFromJson(node.getValue());
                database.setUIOptionsInfo(opts.getName(), opts);
            }
        }
        /*add metadataProcedures*/
        JsonNode routines = JsonHelper.getNode(root, "#routines");
        if ((routines != null) && routines.isArray()){
            for(int i=0; i < routines.size(); i++){
                JsonNode obj = routines.get(i);
                if(obj.isTextual()){
                    if(database.metadataProcedures == null){
                        database.metadataProcedures = new LinkedList<String>();
                    }
                    database.metadataProcedures.add(obj.asText());
                }
            }
        }

        if (logger.isFineLoggable()) {
            logger.startLogMessage();
            if (str != null) {
                logger.addLogPair("hostname", str);
            }
            logger.log(Level.FINE, "RestLoader.initialize");
        }

        

        List<SampleEndpoint> samplesToBuild = new ArrayList<SampleEndpoint>();  
        
        ArrayList<MetadataEntry> metaPackages;
        if (root == null) {
            metaPackages = new ArrayList<MetadataEntry>();
        }
        else if (schemaNode == null || !schemaNode.isObject() || schemaNode.size() == 0) {
            throw ErrorFactory.create(9819);
        }
        else{        
            // One paging definition from the document root is shared by every table.
            database.setPagingInfo(new PagingInfo(null, root));
            metaPackages = buildPackages(context, schemaNode, database.getDefaultSchema(),  database.getPagingInfo(), samplesToBuild);
        }

        if (singleTable != null) {
            samplesToBuild.add(singleTable);
        }

        // Authenticates before sampling, which sends requests to the endpoints.
        if(context.getAuthenticationModel().authenticationPending()){
            context.getAuthenticationModel().authenticate(context);
            context.doHealthCheck();
        }
        Iterator<SampleEndpoint> iter = samplesToBuild.iterator();
        while(iter.hasNext()){
            SampleEndpoint sample = iter.next();
            // The Table option filters only the sampled endpoints, not tables that are already
            // fully defined. It is cleared above once Sample is used, so in that case it names the
            // sampled table instead of filtering.
            if(singleName != null && !singleName.isEmpty()){
                if(!singleName.equals(sample.getName())){
                    iter.remove();
                    continue;
                }
            }
        }
        // Counted after filtering, because sampleEndpoint compares the failure count against this
        // total to decide that every sample failed.
        sampleTotal = samplesToBuild.size();
        for (SampleEndpoint endpoint : samplesToBuild) {
            sampleEndpoint(context, schemaNode, database.getDefaultSchema(), endpoint, restOptions, logger, metaPackages);
        }
        /* Add the default package if no other packages are defined. */
        if (metaPackages == null || metaPackages.isEmpty()) {
            String pkgName = database.getDefaultSchema();
            RestSchemaPackage pkg = new RestSchemaPackage(database);
            pkg.setName(pkgName);
            pkg.setDefaultPackage(true);
            metaPackages.add(pkg);
        }
        database.setPackages(metaPackages);

        return true;
    }
    
    /**
     * Sets the top-level attributes of the database object.
     * 
     * @param node JSON document.
     * @param logger
     */
    @SuppressWarnings("deprecation")
    protected void setConfigAttributes(JsonNode node, LoggerAPI logger) {
        String str = JsonHelper.getString(node, "#description");
        if (!ApiUtil.isBlank(str)) {
            database.setDescription(str);
        }

        String version = JsonHelper.getString(node, "#version");
        if (!ApiUtil.isBlank(version)) {
            database.setDatabaseVersion(version);
        }

        String syntax = JsonHelper.getString(node, "#syntax");
        if (!ApiUtil.isBlank(syntax)) {
            try {
                // An unknown syntax falls back to RESTY; a blank one leaves the current setting
                // unchanged.
                database.setRestSyntax(RestSyntax.valueOf(syntax.toUpperCase()));
            }
            catch (IllegalArgumentException e) {
                database.setRestSyntax(RestSyntax.RESTY);
            }
        }

        Integer i = JsonHelper.getInteger(node, "#fixeddelay");
        // Only values of -1 or more are accepted; anything lower is ignored.
        if (i != null && i >= -1) {
            database.setFixedRetryDelay(i);
        }
        String rename = JsonHelper.getString(node, "#rename");
        if (!ApiUtil.isBlank(rename)) {
            try {
                // An invalid pattern is ignored and the current rename pattern is kept.
                database.setRenamePattern(Pattern.compile(rename));
            }
            catch(PatternSyntaxException pe){}
        }

        if (logger.isFineLoggable()) {
            logger.startLogMessage();
            if (str != null) {
                logger.addLogPair("description", str);
            }
            logger.addLogPair("syntax", (syntax == null ? "" : syntax+"->")+database.getRestSyntax());
            if (version != null) {
                logger.addLogPair("version", version);
            }
            if (i != null) {
                logger.addLogPair("fixeddelay", i);
            }
            if (rename != null) {
                logger.addLogPair("rename", rename);
            }
            logger.log(Level.FINE, "RestLoader.initialize");
        }
    }
    
    /**
     * Read the custom auth info from the configuration file
     */
    protected void readCustomAuthInfo(JsonNode root, AuthConfigurable connection) {
    	JsonNode nodeAuthentication = root.get("#authentication");
    	AuthInfo authInfo = null;
    	
    	//first check for "#authentication"
    	AuthInfoParser parser = new AuthInfoParser();
    	if (nodeAuthentication != null) {
    		authInfo = parser.parse(nodeAuthentication);
    		connection.setAuthInfo(authInfo);
    	}
    	
    	// second, check for "#reauthentication"
    	JsonNode nodeReAuthentication = root.get("#reauthentication");			
    	if (nodeReAuthentication != null) {
    		AuthInfo reauthInfo = parser.parse(nodeReAuthentication);   		
    		//Inject the auth name/order
    		if((reauthInfo.getAuthNames() == null) || (reauthInfo.getAuthNames().length == 0)){
    		if(authInfo != null){
    		        reauthInfo.setAuthNames(authInfo.getAuthNames());
    		}
    		}
    		connection.setReauthInfo(reauthInfo);
    	}
        
    }

    /**
     * Creates the meta data structure of table objects, including view and procedures, using the REST sampler.
     * 
     * @param context Session context.
     * @param node JSON document.
     * @param defaultPackageName Default package name.
     * @param endpoint Endpoint to sample.
     * @param scanSettings Scan settings for the sampler.
     * @param logger Request logger.
     * @param metaPackages Meta packages built so far.
     */
    protected void sampleEndpoint(SessionContext context, JsonNode node, String defaultPackageName, SampleEndpoint endpoint, ScanSettings scanSettings, RequestLogger logger, ArrayList<MetadataEntry> metaPackages) {
        URI uri = endpoint.getUri();
        String tableName = endpoint.getName();
        // An endpoint without a name takes the name of the table whose #path resolves to the same
        // URI, and otherwise falls back to its default name.
        if(uri != null && tableName == null){
            if(node != null){
                tableName = findTableUsingThisSampleURI(uri, node, context);
            }
            if(tableName == null){
                tableName = endpoint.getDefaultName();
            }
        }
        
        if (tableName != null && logger.isFineLoggable()) {
            logger.startLogMessage();
            logger.addLogPair("tableName", tableName);
            logger.log(Level.FINE, "RestLoader.sample");
        }
        
        /* Locate the meta data objects to be built and merged. */
        RestSchemaPackage metaPackage = null;
        if(tableName != null || uri != null){
            metaPackage = findMetaPackageMatchingTableName(metaPackages, tableName, defaultPackageName, uri != null);
        }
        ScanResult scanResult = null;
        RestTable metaObject = null;
        if (tableName != null) {
            metaObject = findMetaObjectMatchingTableName(metaPackages, tableName, defaultPackageName);
        }

        HttpMethod method = endpoint.getMethod();
        
        /* Generate the endpoint URI from the existing metaObject if no endpoint is specified. */
        if (metaObject != null && uri == null) {
            try {
                RestPath[] paths = metaObject.getPaths();
                // Without an explicit URI, the table's last path and its method are used.
                String path = paths[paths.length - 1].getPathString();
                method = paths[paths.length - 1].getMethod();
                
                /* Decompose the path into service name and query value pairs. */
                List<NameValuePair> urlQuery = null;
                int i = path.indexOf('?');
                if (i > -1) {
                   String[] queries = ApiUtil.split(path.substring(i + 1), '&');
                   path = path.substring(0, i);
                    urlQuery = new LinkedList<NameValuePair>();
                    for (String query : queries) {
                        int j = query.indexOf('=');
                        if (j == -1) {
                            urlQuery.add(new BasicNameValuePair(query, ""));
                        } else {
                            // Splits at the first '=', so "x=a=b" gives the pair x and "a=b",
                            // while "b" alone gives b with an empty value.
                            urlQuery.add(new BasicNameValuePair(query.substring(0, j), query.substring(j+1)));
                        }
                    }
                }

                /* Augment and rebuild the URI using the endpoint name. */
                uri = context.getAugmentedServiceNameBuilder(path, (List<NameValuePair>)urlQuery, this.database).build();
                
                /* Log the generated endpoint */
                if (logger.isFineLoggable()) {
                    logger.startLogMessage();
                    logger.addLogPair("uri", uri.toString());
                    logger.log(Level.FINE, "RestLoader.assumed");
                }
            }
            catch (URISyntaxException e) {
                throw ErrorFactory.wrap(e);
            }
        }   
        
        
        /* Invoked the sampler to generate the model using the specified endpoint. */
        if (uri != null) {
            try {
                long startTime = 0;
                if (tableName != null && logger.isFineLoggable()) {
                    logger.startLogMessage();
                    logger.addLogPair("uri", uri.toString());
                    logger.addLogPair("tableName", tableName);
                    logger.log(Level.FINE, "RestLoader.sampling");
                    startTime = System.currentTimeMillis();
                }
                scanResult = scanner.scan(context, endpoint, metaObject, scanSettings);
                lastSampleResult = new SampleRecord(uri.toString(), tableName, scanner.getStatusCode(), true, scanner.getMessage(), "");
                if (logger.isFineLoggable()) {
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    logger.startLogMessage();
                    logger.addLogPair("duration", TimeFormat.duration(elapsedTime));
                    logger.log(Level.FINE, "RestLoader.sampled");
                }
            }
            catch (IOException | PhoenixException e) {
                int statusCode = scanner.getStatusCode();
                String statusMessage = scanner.getMessage();
                if (metaPackage.findChild(tableName) != null) {
                    /* Wipe the existing table from the meta data if a URI was defined inline. The table has been replaced. */
                    metaPackage.removeChild(tableName);
                }
                
                /* Determine the cause of the error */
                if(e instanceof PhoenixException){
                    PhoenixException phoenixException = (PhoenixException)e;
                    // Error -9612 is rethrown unchanged, so it is not counted against the failure
                    // tolerance.
                    if(phoenixException.getErrorCode() == -9612){
                        throw (PhoenixException)e;
                    }
                }            
                // An HTTP status in the cause takes precedence over the status the scanner
                // recorded.
                if(e.getCause() instanceof HttpStatusException) {
                    HttpStatusException sx = (HttpStatusException)e.getCause();
                    statusCode = sx.getStatusLine().getStatusCode();
                    statusMessage = sx.getMessage();
                }
                lastSampleResult = new SampleRecord(uri.toString(), tableName, statusCode, false, statusMessage, "");
                failureCount +=1;
                // When every endpoint has failed, the whole load fails with 9829, whatever the
                // tolerance.
                if(failureCount >= sampleTotal){
                    throw context.getError().buildError(e, 9829, new Object[] {context.getConfigOptions().getString("Config") });
                }
                // A tolerance of -1 turns this check off. When the very first failure is already
                // over the tolerance (tolerance 0), the error names the failing URI instead of the
                // tolerance.
                if(failureCount > samplingFailureTolerance && samplingFailureTolerance != -1){
                    if (failureCount == 1) {
                        throw context.getError().buildError(e, 9827, new Object[] { uri.toString() });
                    }
                    throw context.getError().buildError(e, 9828, new Object[] { samplingFailureTolerance,"SamplingFailureTolerance"});
                }
                // A tolerated failure returns here, so no table is created or merged for this
                // endpoint.
                return;
            }
            finally {
                // The record for this URI replaces any earlier one with the same key. Access is
                // synchronized on the map object itself.
                if (lastSampleResult != null) {
                    Map<String, SampleRecord> sampleMap = database.getMetaDatabase().getSampleMap();
                    synchronized (sampleMap) {
                        sampleMap.remove(lastSampleResult.getKey());
                        sampleMap.put(lastSampleResult.getKey(), lastSampleResult);
                    }
                }
            }
        }

        /* Find or create a meta data object in the proper meta package, then merge in the scan result. */
        RestTable metaToSample = null;
        if(uri != null){
            metaToSample = getOrCreateMetaObjectToSample(tableName, endpoint.getPathTemplate(), method, metaPackage, scanResult, logger);
        }
        if (metaToSample != null) {
            updateMetaObject(scanResult, metaToSample, logger);
            // The scan succeeded at this point, so the record for this URI is always present.
            lastSampleResult.setKeyColumns(metaToSample.getKeyColumns());
        }
    }

    protected RestTable getOrCreateMetaObjectToSample(String tableName, String name, HttpMethod method, RestSchemaPackage metaPackage, ScanResult scanResult, RequestLogger logger) {
        String unqualifiedName = getTableName(tableName); 
        RestTable existingMetaObject = null;
        // A predefined table with no columns is removed, so that sampling builds a fresh one. Its
        // primary keys are carried over at line 504. A table that already has columns is reused,
        // and its paths are left unchanged.
        if (metaPackage.findChild(tableName) != null) {
            existingMetaObject = (RestTable) metaPackage.findChild(unqualifiedName);
            if(existingMetaObject.getChildren().isEmpty()) {
                // If there are no existing children. Let the sampling process build the meta data object. 
                metaPackage.removeChild(unqualifiedName);
            }          
        }

        RestTable metaTable = metaPackage.getObjectCount() == 0 ? null : (RestTable) metaPackage.findChild(unqualifiedName);
        if (metaTable == null) {
            metaTable = new RestTable(metaPackage);
            metaTable.setName(unqualifiedName);
            if(existingMetaObject != null) {
                metaTable.setPrimaryKeys(existingMetaObject.getPrimaryKeys());
            }
            /* Find the end of the endpoint without parameters or custom headers. */
            int start = name.indexOf('?');
            int hash = name.indexOf('#');
            // Cuts the path at the first '?' or '#'. For "items?x=1#h" that is 5, so the path
            // becomes "GET items", with the scanner's path appended when there is one.
            int end = leftmost(start, hash, name.length());
            String cleanName = end == name.length() ? name : name.substring(0, end);
            cleanName =  method.toString() + ' ' + cleanName;
            /* Include the additional sampling path if defined. */
            if (scanResult.getPath() != null) {                
                cleanName += ' ' + scanResult.getPath();
            }
            RestPath[] paths = new RestPath[] { new RestPath(null, cleanName, false)};                    
            metaTable.setPaths(paths);
            metaTable.setHeaders(scanResult.getHeaders());
            metaPackage.addChild(metaTable);
            if (logger.isFineLoggable()) {
                logger.startLogMessage();
                logger.addLogPair("path", cleanName);
                logger.log(Level.FINE, "RestLoader.built");
            }
        }
        return metaTable;
    }

    /**
     * Merges a sampled meta data definition with an existing meta data definition.
     * 
     * @param scannerResult Result of the sampler.
     * @param metaToSample Meta data definition owner of the list of meta columns to be sampled and modified.
     * @param logger Request logger.
     */
    protected void updateMetaObject(ScanResult scannerResult, RestTable metaToSample, RequestLogger logger) {
        /* Set the table root bias. */
        metaToSample.setChunked(scannerResult.getRootColumn().isChunked());

        /* Get the columns to splice into the meta table. */
        Collection<ScanColumn> columns;
        // For an array root, the element decides the columns. Array or scalar elements make the
        // root itself a single column, and object elements contribute their fields. With no
        // element type, nothing is spliced.
        if (scannerResult.getRootColumn().isArray()) {
            ScanColumn scanColumn = scannerResult.getRootColumn().getChild(false);
            if(scanColumn == null) {
                columns = null;
            }
            else if(scanColumn.isArray() || scanColumn.isScalar()){
                columns = new LinkedList<ScanColumn>();
                columns.add(scannerResult.getRootColumn());
            }
            else if(scanColumn.isObject()){
                columns = scanColumn.getFields();
            }
            else {
                columns = new LinkedList<ScanColumn>();
                columns.add(scanColumn);
            }
        }
        else if(scannerResult.getRootColumn().isMapEntry()) {
            columns = new LinkedList<ScanColumn>();
            columns.add(scannerResult.getRootColumn());
        } 
        else {
            columns = scannerResult.getRootColumn().getFields();
        }
         
        /* Splice the sample columns into the meta data. */
        if(columns != null) {
            spliceColumnsFromScan(metaToSample, columns);
        }
      
        /* Log the completed table. */
        if (logger.isFineLoggable()) {
            logger.startLogMessage();
            if(scannerResult.getRootColumn().isMapEntry()) {
                logger.addLogPair("mapkey", scannerResult.getRootColumn().getMapKey().toString());
            }
            logger.log(Level.FINE, "RestLoader.merged");
        }

        /* Assign virtual ordinal positions for determining the access order. */
        metaToSample.assignColumnPositions();
        // Positions are assigned before hints are applied.
        if (columns != null) {
            setNormalizationHint(metaToSample, columns);
        }
    }

    /**
     * Lookup the meta package for the specified qualified table name.
     * 
     * @param metaPackage Packages of the meta catalog.
     * @param fullyQName Qualified table name.
     * @param defaultSchema Default package name.
     * @param allowCreate Create the package if it doesn't exist.
     * @return Returns the package that is owner of the table or null.
     */
    private RestSchemaPackage findMetaPackageMatchingTableName(ArrayList<MetadataEntry> metaPackage, String fullyQName, String defaultSchema, boolean allowCreate) {
        RestSchemaPackage matchObj = null;
        String pkgName = getPackageName(fullyQName);
        if (pkgName == null) {
            pkgName = defaultSchema;
        }

        /* Search the catalog for the package. */
        RestSchemaPackage lastChanceObj = null;
        for (MetadataEntry pkg : metaPackage) {
            // An exact match wins and ends the search. Otherwise the first case-insensitive match
            // is used.
            if (pkg.getName().equals(pkgName)) {
                matchObj = (RestSchemaPackage) pkg;
                break;
            }
            else if (lastChanceObj == null && pkg.getName().equalsIgnoreCase(pkgName)) {
                lastChanceObj = (RestSchemaPackage) pkg;
            }
        }

        /* If an exact package match wasn't found use the the last chance package if defined. */
        if (matchObj == null && lastChanceObj != null) {
            matchObj = lastChanceObj;
        }

        /* Create the package if it wasn't defined and the caller allows creation. */
        if (matchObj == null && allowCreate) {
            matchObj = new RestSchemaPackage(database);
            matchObj.setName(pkgName);
            matchObj.setDefaultPackage(true);
            metaPackage.add(matchObj);
        }

        return matchObj;
    }

    /**
     * Lookup the table in the specified catalog. If the table fully qualified name contains a package separator '.',
     * then the package name is used to locate the correct table.
     * 
     * @param metaPackage Packages of the meta catalog.
     * @param fullyQName Qualified table name.
     * @param defaultPackageName Default package name.
     * @return Returns the table matching the fully qualified name or null.
     */
    private RestTable findMetaObjectMatchingTableName(ArrayList<MetadataEntry> metaPackage, String fullyQName, String defaultPackageName) {
        String tableName;
        String pkgName;
        // Splits at the first dot. Without a dot, the default package is searched.
        int seperator = fullyQName.indexOf('.');
        if (seperator == -1) {
            tableName = fullyQName;
            pkgName = defaultPackageName;
        }
        else {
            tableName = fullyQName.substring(seperator + 1);
            pkgName = fullyQName.substring(0, seperator);
        }
        MetadataEntry matchObj = null;
        MetadataEntry lastChanceObj = null;
        for (MetadataEntry pkg : metaPackage) {
            if (pkg.getName().equals(pkgName)) {
                matchObj = pkg;
                break;
            }
            else if (lastChanceObj == null && pkg.getName().equalsIgnoreCase(pkgName)) {
                lastChanceObj = pkg;
            }
        }
        if (matchObj == null) {
            matchObj = lastChanceObj;
            if (matchObj == null) {
                return null;
            }
        }
        
        /* Quick check for an empty meta package. */
        if (matchObj.getObjects().isEmpty()) {
            return null;
        }
        
        /* Use the faster lookup path. */
        RestTable matchTable = (RestTable)matchObj.findChild(tableName);
        if(matchTable != null) {
            return matchTable;
        }
        
        /* Case-insensitive linear search of the table list. */
        for (int i = 0; i < matchObj.getObjectCount(); i++) {
            if (matchObj.getObjectAt(i).getName().equalsIgnoreCase(tableName)) {
                return (RestTable)matchObj.getObjectAt(i);
            }
        }
        return null;
    }

    /**
     * Merges a sampled meta data definition with an existing meta data definition.
     * 
     * @param metaToSample Meta data container referencing the columns which get overwritten by the sampling process.
     * @param columns Column definitions to splice into the meta data definition.
     */
    protected void spliceColumnsFromScan(NodeContainer metaToSample, Collection<ScanColumn> columns) {
        
        int columnOrdinalPosition = -1;
        
        /* For a map used as a field in a row just use the first column. */
        if(metaToSample != metaToSample.getRoot() && ((StructAdapter)metaToSample).getKind() == NodeKind.MAP && metaToSample.getChildren().size() == 2) {
            ScanColumn first = columns.iterator().next();
            columns = new LinkedList<ScanColumn>();
            columns.add(first);
            columnOrdinalPosition += 1;
        }
        
        /* Exit if there are no columns to merge. */
        if(columns == null) return;
        
        /* Merge each field in order into the metadata. */
        for (ScanColumn fieldFromScan : columns) {
            columnOrdinalPosition += 1;
            
            /* Locate the matching meta data object by name. */
            MetadataNode structMetaField = getField(metaToSample, fieldFromScan, columnOrdinalPosition);
            
            /* Create a new or use the match, complex or scalar, meta data object. */
            StructAdapter complexField = null;
            ColumnMetadataExtras scalarField = null;
            
            /* Existing scalar column to be replaced by a complex field. */
            ColumnMetadataExtras simpleField = null;
            
            SqlDataType dataType = fieldFromScan.getSqlType();
            ScanSettings scanSettings = fieldFromScan.getScanSettings();
            
            /* An existing scalar column is replaced when the sample found a complex type. */
            if(structMetaField != null && structMetaField.isColumn() && dataType.isComplex()) {
                simpleField = (ColumnMetadataExtras)structMetaField;
                structMetaField = null;
            }
            
            /* Create a new simple or complex field. */
            if (structMetaField == null) {
                switch (dataType) {
                    case Row:
                    case Hierarchy:
                        break;
                    // A column seen only as null becomes varchar. Its type is never overwritten
                    // below, because setType is skipped for Null.
                    case Null:
                        scalarField = new ColumnMetadataExtras(metaToSample, "varchar");
                        break;
                    case List:
                        int flatten = 0;
                        switch (scanSettings.listMode) {
                           case 0:
                                break;
                           case 1:
                                flatten = fieldFromScan.getMaxItems();
                                break;
                           default:
                               // Outside modes 0 and 1, a list is flattened only when every sample
                               // had the same item count and there were at least 5 samples.
                               if (fieldFromScan.getMinItems() == fieldFromScan.getMaxItems()) {
                                    if (fieldFromScan.getSampleCount() >= 5) {
                                        flatten = fieldFromScan.getMaxItems();
                                    }
                               }
                               break;
                          }
                        complexField = new StructAdapter(metaToSample, NodeKind.LIST, flatten);
                        break;
                    case Tuple:
                    case Variant:
                    case Set:
                        break;
                    case UDT:
                        complexField = new StructAdapter(metaToSample, NodeKind.UDT, 0);
                        break;                    
                    case Map:
                        complexField = new StructAdapter(metaToSample, NodeKind.MAP, 0);
                        // The map key is created as the first, non-nullable child. A key with no
                        // name gets an empty name.
                        ColumnMetadataExtras keyField = new ColumnMetadataExtras(complexField, fieldFromScan.getMapKey().getSqlType().toString());
                        keyField.setName(fieldFromScan.getMapKey().getName() == null ? "" : fieldFromScan.getMapKey().getName());
                        complexField.addChild(keyField);
                        keyField.setType(fieldFromScan.getMapKey().getSqlType().toString(), fieldFromScan.getMapKey().getSize(),fieldFromScan.getMapKey().getScale());                      
                        keyField.setNullable(false);
                        break;
                    case Position:
                    case Simple:
                        break;
                    default:
                        scalarField = new ColumnMetadataExtras(metaToSample, dataType.toString());;
                        break;
                }
                
                /* Add the fields to the parent container. */
                if(complexField == null) {
                    scalarField.setName(fieldFromScan.getName());
                    metaToSample.addChild(scalarField);
                }
                else {
                    // A map field without a name is given the name "~".
                    if(complexField.kind == NodeKind.MAP && ApiUtil.isBlank(fieldFromScan.getName())) {
                        complexField.setName("~");
                    }
                    else { 
                        complexField.setName(fieldFromScan.getName());
                    }
                    if(simpleField == null) {
                        metaToSample.addChild(complexField);
                    }
                    else {
                        metaToSample.replaceChild(simpleField, complexField);
                    }
                }
            }
            else if(structMetaField.isStruct()){
                complexField = (StructAdapter)structMetaField;
            }
            else {
                scalarField = (ColumnMetadataExtras)structMetaField;
            }
            
            /* Apply the column nullable attributes. */
            if (scalarField != null) {
                // Nullable and required are only ever switched on, so merging further samples can
                // widen a column but never narrow it.
                if (fieldFromScan.isNullable()) {
                    scalarField.setNullable(true);
                }

                if (!fieldFromScan.isOptional()) {
                    scalarField.setRequired(true);
                }
                
                int size = fieldFromScan.getSize();
                int scale = fieldFromScan.getScale();
                
                /* Apply sampling to the literal columns. */
                switch (dataType) {
                    case Bit:
                        // A one-bit value keeps size 1; longer bit strings get at least the
                        // minimum length.
                        if(size < 2) {
                            size = 1;
                        }
                        else {
                            size = Math.max(scanSettings.minLength, size);
                        }
                        if (scalarField.getSizeHint() != null) {
                            size = Math.max(size, (int)scalarField.getSizeHint());
                        }
                        break;
                    case Binary:
                    case VarBinary:
                        // Sizes are scaled by the configured factor, then raised to the minimum
                        // and to any size hint on the existing column. The cast truncates: 100
                        // times 1.5 gives 150, and 10 times 1.25 gives 12.
                        size = (int)(size * scanSettings.binaryFactor);
                        size = Math.max(scanSettings.minLength, size);
                        if (scalarField.getSizeHint() != null) {
                            size = Math.max(size, (int)scalarField.getSizeHint());
                        }
                        break;
                    case Blob:
                    case LongVarBinary:
                        size = (int)(size * scanSettings.binaryFactor);
                        size = Math.max(scanSettings.blobMinLength, size);
                        if (scalarField.getSizeHint() != null) {
                            size = Math.max(size, (int)scalarField.getSizeHint());
                        }
                        break;
                    case GUID:
                        size = 36;
                        break;
                    case Char:
                    case NVarChar:
                    case VarChar:
                    case VarCharIgnoreCase:
                        size = (int)(size * scanSettings.charFactor);
                        // The short-text minimum applies only when the longest sampled value is
                        // under 32 characters.
                        if(fieldFromScan.getMaxLength() < 32) {
                            size = Math.max(scanSettings.shortTextMinLength, size);
                        }
                        if (scalarField.getSizeHint() != null) {
                            size = Math.max(size, (int)scalarField.getSizeHint());
                        }
                        break;
                    case LongVarChar:
                    case Clob:
                        size = (int)(size * scanSettings.charFactor);
                        size = Math.max(scanSettings.clobMinLength, size);
                        if (scalarField.getSizeHint() != null) {
                            size = Math.max(size, (int)scalarField.getSizeHint());
                        }
                        break;
                    case Time:
                        if (scalarField.getScaleHint() != null) {
                            scale = Math.max(scale, scalarField.getScaleHintValue());
                        }
                        // Fractional seconds are clamped to 0 through 9 digits. The size is 8 for
                        // "HH:MM:SS", plus a point and the digits, so scale 3 gives 12.
                        scale = between(scale, 0, 9);
                        size = scale == 0 ? 8 : 8 + 1 + scale;
                        break;
                    case TimeWithTimeZone:
                        if (scalarField.getScaleHint() != null) {
                            scale = Math.max(scale, scalarField.getScaleHintValue());
                        }
                        scale = between(scale, 0, 9);
                        // Six more characters are reserved for the zone. Scale 0 gives 14 and
                        // scale 3 gives 18.
                        size = scale == 0 ? 8+6 : 8 + 1 + scale + 6;
                        break;
                    case Timestamp:
                        if (scalarField.getScaleHint() != null) {
                            scale = Math.max(scale, scalarField.getScaleHintValue());
                        }
                        scale = between(scale, 0, 9);
                        // Scale 0 gives 19 for "YYYY-MM-DD HH:MM:SS"; scale 6 gives 26.
                        size = scale == 0 ? 19 : 19 + 1 + scale;
                        break;
                    case TimestampWithTimeZone:
                        if (scalarField.getScaleHint() != null) {
                            scale = Math.max(scale, scalarField.getScaleHintValue());
                        }
                        scale = between(scale, 0, 9);
                        size = scale == 0 ? 19+6 : 19 + 1 + scale + 6;
                        break;
                    case Date:
                        scale = 0;
                        size = 10;
                        break;
                    case Numeric:
                    case Decimal:
                        // Precision and scale hints from the existing column only ever raise the
                        // sampled values.
                        if (scalarField.getPrecisionHint() != null) {
                            size = Math.max(size, (int)scalarField.getPrecisionHint());
                        }
                        if (scalarField.getScaleHint() != null) {
                            scale = Math.max(scale, (int)scalarField.getScaleHintValue());
                        }
                        break;
                    default:
                        break;
                }   

                if(dataType != SqlDataType.Null) {
                    scalarField.setType(dataType.toString(), size, scale);
                }
            }

            /* Apply the filter value. */
            setQuery(fieldFromScan, fieldFromScan, scalarField);
            
            /* Merge the columns from the complex type. */
            if (complexField != null) {
                spliceColumnsFromScan(complexField, fieldFromScan.getFields());
            }         
        }
    }
    
    /**
     * Returns the existing field matching the sampled column by position, by name or by a '~' regex pattern.
     * @param structMetaField Column container 
     * @param sampleColumn Leaf element from the sampled graph of the data.
     * @param sampleColumnOrdinalPosition Position of the sampled column.
     * @return Returns the matching field or null.
     */
    protected MetadataNode getField(NodeContainer structMetaField, ScanColumn sampleColumn, int sampleColumnOrdinalPosition) {
        MetadataNode existingField;
        // A column with a blank name matches by position, and only when the column at that
        // position is dynamic.
        if (sampleColumn.getName().equals("")) {
            existingField = sampleColumnOrdinalPosition < structMetaField.getChildren().size() ? structMetaField.getChildAt(sampleColumnOrdinalPosition) : null;
            if(existingField != null && !existingField.isDynamic()) {
                existingField = null;
            }
        }
        else if (sampleColumn.getName().startsWith("~")) {
            /* For a regex pattern on the column name grab the first column that matches. */
            existingField = null;
            
            for (MetadataNode existingColumn : structMetaField.getChildren()) {
                // Dynamic columns and columns with empty names are skipped. The first column with
                // an identical name, or whose name after "~" is a regex fully matching the sampled
                // name, is returned. For example, an existing "~~a.*" matches the sample "~abc".
                if(!existingColumn.getName().isEmpty() && !existingColumn.isDynamic()) {
                    /* The case sensitive field name and regex isn't from a 
                     * Dynamic column.
                     */
                    if(existingColumn.getName().equals(sampleColumn.getName())){
                        return existingColumn;
                    }
                    else if(existingColumn.getName().startsWith("~")){
                        String pattern = existingColumn.getName().substring(1);
                        if(Pattern.matches(pattern, sampleColumn.getName())) {
                            return existingColumn;
                        }
                    }
                }
            }
        }
        else {
            // Normal field name lookup
            existingField = structMetaField.getChildByName(sampleColumn.getName());
        }
        
        return existingField;
    }

    /**
     * Apply the array flatten/unwind instruction from the single scan.
     */
    protected void setNormalizationHint(ScanColumn scanColumn, StructAdapter metaField) {
        /*
         * Apply the HINTS to array columns to unwind or flatten.
         */
        if(scanColumn.getSqlType() == SqlDataType.List) {
            int expandLimit = 0;
            SizeStrategy strategy = SizeStrategy.NORMALIZE;
            int listMode = scanColumn.getScanSettings().listMode;
            /* Check if metaField has a key value. This determines if we try
               to detect parent/child relationships for unwinding
               arrays that are unnamed at the top level.
            */
            if(!((RestTable)metaField.getOwner()).getRowIdColumn().isEmpty()) {
               // Values need to be flattened if there are keys. This is to 
               // enable us to put the key in the row.
               listMode = 1;
            }
            switch(listMode) {
               case 0:
                    break;
               case 1:
                    int childItemCount = scanColumn.getMaxItems();              
                    // Mode 1 flattens only when there is at least one item and no more than the
                    // flatten limit. Otherwise the strategy stays NORMALIZE.
                    if(childItemCount > 0 && childItemCount <= scanColumn.getScanSettings().getMaxFlatten()) {
                        strategy = SizeStrategy.FLATTEN;
                        expandLimit = childItemCount;
                    }
                    break;
               default:
                    strategy = metaField.canUnwind(true) ? SizeStrategy.UNWIND : strategy = SizeStrategy.NORMALIZE;
                    ScanColumn child = null;
                    // Flattening in the default mode needs every sample to have the same length,
                    // at least 5 samples, a length within the limit and scalar elements. For
                    // example, 5 samples of exactly 3 numbers flatten to 3 columns. The expand
                    // limit is set even when the elements are not scalar.
                    if(scanColumn.getMinItems() == scanColumn.getMaxItems())
                    {
                        if(scanColumn.getSampleCount() >= 5) {
                            if (scanColumn.getMaxItems() <= scanColumn.getScanSettings().getMaxFlatten()) {
                                expandLimit = scanColumn.getMaxItems();
                                child = scanColumn.getChild(false);
                                // Set the flatten here.
                                if (child != null && child.isScalar()){
                                    strategy = SizeStrategy.FLATTEN;
                                }
                            }
                        }
                    }
                    break;
            }
            /*
             * Fall back to JSON text when there were no samples or no element type was found.
             */
            if (scanColumn.getSampleCount() == 0 || scanColumn.getChild(false) == null) {
               // This check runs after the mode switch and overrides whatever it chose. Without
               // samples or an element type, the array is kept as JSON text.
               strategy = SizeStrategy.JSONIFY;
            }
            metaField.setStrategy(strategy, expandLimit);
            metaField.setBounds(scanColumn.getMinItems(), scanColumn.getMaxItems(), scanColumn.getSampleCount());
        }
        /*
         * If we have an unspecified UDT at this level then just JSONIFY it.
         */
        if(scanColumn.getSqlType()== SqlDataType.UDT && scanColumn.getFields() == null) {
           metaField.setStrategy( SizeStrategy.JSONIFY, 0);
        }
        // Recurses into the nested fields, so hints reach arrays at any depth.
        setNormalizationHint(metaField, scanColumn.getFields());
    }

    /**
     * Apply the array flatten/unwind instruction from multiple scans of differing objects.
     */
    protected void setNormalizationHint(NodeContainer metaToSample, Collection<ScanColumn> columns) {
        if (columns == null) {
            return;
        }
        int columnOrdinalPosition = 0;
        
        for (ScanColumn scanColumn : columns) {
            /* Locate the matching meta column for the given sampled column. */
            MetadataNode metaField = getField(metaToSample, scanColumn, columnOrdinalPosition);
            if (metaField instanceof StructAdapter) {
                setNormalizationHint(scanColumn, (StructAdapter)metaField);
            }
            columnOrdinalPosition += 1;
        }
    }

    /**
     * Apply the specified filter to the meta column. A filter lets the scanner query for a specific sub-value in the
     * entity body.
     * 
     * @param scanColumn Column from the scan.
     * @param filterColumn Column providing the filter value.
     * @param metaColumn Corresponding meta column.
     */
    protected void setQuery(ScanColumn scanColumn, ScanColumn filterColumn,  ColumnMetadataExtras metaColumn) {
        
        // Nothing is set unless the scan produced a filter value. A fixed filter sets the value
        // without adding an "eq" condition.
        if (metaColumn != null && scanColumn.getFilterValue() != null) {
            metaColumn.setVirtual(scanColumn.isVirtual());
            metaColumn.setQueryValue(scanColumn.getFilterValue());
            if (!scanColumn.isFixed()) {
                metaColumn.setQueryCondition("eq", filterColumn.getValue());
                metaColumn.setQueryEnabled(true);
            }
        }
    }

    private String findTableUsingThisSampleURI(URI uri, JsonNode node, SessionContext context) {
       
        String s = uri.toString();
        boolean addServer = !context.getOptions().isEmpty("servername");
        Iterator<Map.Entry<String, JsonNode>> nodeIter = node.fields();
        while (nodeIter.hasNext()) {
            Map.Entry<String, JsonNode> child = nodeIter.next();
            JsonNode childPath = JsonHelper.getNode(child.getValue(), "#path");
            if(childPath == null){
                continue; // no path tag.
            }
            if (childPath.isValueNode()) {
                //get the URL
                RestPath restPath = RestPath.parse(database.getFactory(), childPath.asText(), false);
                String url = restPath.resolvedUrl;
                // When the servername option is set, each path is augmented before comparison. If
                // the build fails, the unaugmented URL is compared.
                if(addServer) {
                    try {
                        url = context.getAugmentedServiceNameBuilder(url, (List<NameValuePair>)null, this.database).build().toString();
                    }
                    catch (URISyntaxException e) {
                    }
                }
                // Returns the first table, in document order, whose path matches the sample URI
                // exactly as a string.
                if (s.equals(url)) {
                    return child.getKey();
                }
            }
            else if (childPath.isArray()) {
                for (int i = 0; i < childPath.size(); i++) {
                    RestPath restPath = RestPath.parse(database.getFactory(), childPath.get(i).asText(), false);
                    String url = restPath.resolvedUrl;
                    if (addServer) {
                        try {
                            url = context.getAugmentedServiceNameBuilder(url, (List<NameValuePair>) null, this.database).build().toString();
                        }
                        catch (URISyntaxException e) {
                        }
                    }
                    if (s.equals(url)) {
                        return child.getKey();
                    }
                }
            }
        }
        return null;
    }
  
    private ArrayList<MetadataEntry> buildPackages(SessionContext context, JsonNode rootNode, String dfltPackage, PagingInfo pagingInfo, List<SampleEndpoint> samplesToBuild) {
        ArrayList<MetadataEntry> packages = new ArrayList<MetadataEntry>();
        
        /* Locate all unique package names. */
        Set<String> packageNames = new HashSet<String>();
        Iterator<String> iter = rootNode.fieldNames();
        while (iter.hasNext()) {
            String pkgName = getPackageName(iter.next());
            // Keys without a package part, including "#" settings, count toward the default
            // package.
            packageNames.add(pkgName == null ? dfltPackage : pkgName);
        }
        
        /*
         * If the default package exists, it is set as the default, otherwise the first package is the default.
         */
        String dName = packageNames.contains(dfltPackage) ? dfltPackage : packageNames.iterator().next();
                
        /* Build the packages one at a time. */
        for (String pkgName : packageNames) {          
            /* Construct the meta package and objects only belong to the package. */
            ArrayList<MetadataObject> objects = new ArrayList<MetadataObject>(); 
            RestSchemaPackage pkg = new RestSchemaPackage(database);
            pkg.setName(pkgName);         
            buildPackageObjects(context, pkg, rootNode, dName, pagingInfo, objects, samplesToBuild);
            // Packages that end up with no tables are dropped.
            if (!objects.isEmpty()) {
                pkg.addChildren(objects);
                if(pkgName.equals(dName)){
                    pkg.setDefaultPackage(true);
                }
                packages.add(pkg);
            }
        }       
        return packages;
    }

    private void buildPackageObjects(SessionContext context, RestSchemaPackage pkg, JsonNode rootNode, String dfltPackage, PagingInfo pagingInfo, List<MetadataObject> objects, List<SampleEndpoint> samplesToBuild) {
        
        String name = pkg.getName();
        RequestLogger logger = context.logger;
 
        Iterator<Map.Entry<String, JsonNode>> nodeIter = rootNode.fields();
        while (nodeIter.hasNext()) {
            Map.Entry<String, JsonNode> rootEntry = nodeIter.next();
            String pkgName = getPackageName(rootEntry.getKey());
            pkgName = (pkgName == null) ? dfltPackage : pkgName;
            if(name.equals(pkgName)){
                String tblName = rootEntry.getKey();
                JsonNode tblNode = rootEntry.getValue();
                
                if(!tblName.startsWith("#")){
                    RestTable object = new RestTable(pkg, getTableName(tblName), tblNode, pagingInfo);
                    // A table that already has columns is kept as is. One without columns is kept
                    // only if it yields an endpoint to sample; otherwise it is dropped.
                    if(!(object.getChildren().isEmpty())) {
                        objects.add(object);
                    }
                    else {
                        SampleEndpoint sampleEndpoint = createSamplingInfo(tblName, tblNode, logger);
                        if (sampleEndpoint != null) {
                            samplesToBuild.add(sampleEndpoint);
                            objects.add(object);
                        }
                    }
                }
            }
        }
    }   
    
    protected SampleEndpoint createSamplingInfo(String tableName, JsonNode tableDef, RequestLogger logger) {
        String name = null;
        if (tableDef.isTextual()) {
            name = tableDef.textValue();
        }
        else if(tableDef.isObject()){
            JsonNode node = tableDef.path("#path");
            if (node.isTextual()) {
                name = node.asText();
            }
            else if (node.isArray() && !node.isEmpty()) {
                // With several paths, the last one is sampled. This is the same path that
                // sampleEndpoint uses when it rebuilds a URI.
                name = node.path(node.size() - 1).asText();
            }
        }
        if (ApiUtil.isBlank(name)) {
            return null;
        }
        
        /* Parse out the optional HTTP method and body. */
        HttpMethod method = null, nameMethod;
        String body = null;
        // A leading word is a method only if it matches an HttpMethod constant name exactly. "POST
        // orders" gives POST, while "post orders" keeps the word as part of the name. A space at
        // index 0 is ignored.
        int start = name.indexOf(' ');
        if (start > 0) {
            method = start > 0 ? httpMethod(name.substring(0, start).trim()) : null;
            if(method != null) {
                name = name.substring(start+1);
            }
        }
        
        /* Sampling defaults to a GET unless #post is present. Then sampling defaults to a POST unless a method was explicitly defined. */
        nameMethod = method;
        if(nameMethod == null){
            // With no explicit method, a #post entry makes the sample a POST; otherwise it is a
            // GET.
            method = tableDef.has("#post") ? HttpMethod.POST : HttpMethod.GET;
        }
        
        /* Parse out an optional POST body definition. */
        start = name.lastIndexOf(' ');
        if (start > 0) {
            body = name.substring(start + 1).trim();
            if (body.isEmpty()) {
                body = null;
            }

            name = name.substring(0, start);
        }
        
        
        try {
            SampleEndpoint sampleEndpoint =  new SampleEndpoint(tableName, name, method, body);          
            sampleEndpoint.setHeaders(RestTable.parseHeaders(tableDef));
            
            /* POST override. */
            if (method != HttpMethod.GET && tableDef.has("#post")) {
                sampleEndpoint.setPostBody(tableDef.get("#post").toString());
            }
            
            return sampleEndpoint;
        }
        catch (URISyntaxException e) {
            
            /* Log the invalid endpoint URI. */
            if (logger.isFineLoggable()) {
                logger.startLogMessage("Invalid URI to sample");
                logger.addLogPair("uri", tableDef.textValue());
                logger.addLogPair("tableName", tableName);
                logger.log(Level.FINE, "RestLoader.sampling");
            }
        }
        return null;
    }
    

    /**
     * Return the HttpMethod instance associated with the given string.
     * 
     * @param method The string representation of the method.
     * @return Returns the appropriate HttpMethod values or null.
     */
    public HttpMethod httpMethod(String method) {
        try {
            return method == null ? null : HttpMethod.valueOf(method);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }
    
    /**
     * Isolate the package name from the qualified table name.
     * 
     * @param fullyQName Qualified table name.
     * @return Returns the package name or null.
     */
    private static String getPackageName(String fullyQName) {
        // Only the text before the first dot counts, and it keeps only Java identifier characters.
        // "my-db.t" gives "mydb" and "1ab.t" gives "ab". No dot, or a leading dot, gives null.
        int seperator = fullyQName.indexOf('.');
        StringBuilder pkgName = new StringBuilder();
        for (int i = 0; i < seperator; i++) {
            char ch = fullyQName.charAt(i);
            if (pkgName.length() == 0) {
                if (Character.isJavaIdentifierStart(ch)) {
                    pkgName.append(ch);
                }
            }
            else if (Character.isJavaIdentifierPart(ch)) {
                pkgName.append(ch);
            }
        }
        return pkgName.length() == 0  ? null : pkgName.toString();
    }
   
    /**
     * Isolate the table name from the qualified table name.
     * 
     * @param fullyQName Qualified table name.
     * @return Returns the table name.
     */
    private static String getTableName(String fullyQName) { 
        // Everything after the first dot is the table name, so "a.b.c" gives "b.c".
        int dotSep = fullyQName.indexOf('.');
        if(dotSep != -1) {
            return fullyQName.substring(dotSep + 1);
        }

        return fullyQName;  
    }
    
    /*
     * Load the AuthParam and AuthHeader connection properties from the connection options or,
     * when those are blank, from the configuration file.
     */
    protected void loadAuthenticationDynamicProperties(SessionContext context, JsonNode root){
        switch(context.getAuthenticationModel().getType()){
            case Parameter:
                // 1. from connection attribute AuthParam
                // 2. from configuration file config file #AuthParam
                String authParam = context.getOptions().getString("AuthParam");
                // The AuthParam connection option takes precedence over the #AuthParam entry in
                // the file.
                if(root != null){
                    if(ApiUtil.isBlank(authParam)){
                        authParam = JsonHelper.getString(root, "#AuthParam");
                    }                   
                }  
                if(!ApiUtil.isBlank(authParam)) {
                    database.setConnectionProperty("AuthParam", authParam);
                }
                break;
            case Header:
            // Header and Basic authentication both read AuthHeader, with the connection option
            // taking precedence over the file.
            case Basic:
                // 1. from connection attribute AuthHeader
                // 2. from configuration file config file #AuthHeader
                String authHeader = context.getOptions().getString("AuthHeader");
                if(ApiUtil.isBlank(authHeader)){
                    authHeader = JsonHelper.getString(root, "#AuthHeader");
                }        
                if(!ApiUtil.isBlank(authHeader)){
                    database.setConnectionProperty("AuthHeader", authHeader);
                }
                break;
            default: 
                break;
        }
    }
    
    private void loadActions(JsonNode connHttp) {
        Map<Integer,List<ActionRule>> restActionMap = new HashMap<>();
        for (int i = 0; i <connHttp.size(); i++) {
            JsonNode node = connHttp.get(i);
            if (node.isObject()) {
                Integer code = JsonHelper.getInteger(node, "#code");
                // Only codes from 100 to 599, plus 900, are accepted. Anything else, or a missing
                // #code, is skipped without error.
                if(code != null && code>=100 && (code<600  || code==900)) {
                    RestAction action = RestAction.fromName(JsonHelper.getString(node, "#action"));
                    if (action != null) {
                        RestOperation operation = RestOperation.fromName(JsonHelper.getString(node, "#operation"));
                        String str = JsonHelper.getString(node, "#match");
                        // An empty #match means the rule matches any body. Otherwise it is
                        // compared as bytes in ApiUtil.charset.
                        byte[] match = (str!=null && !str.isEmpty()) ? str.getBytes(ApiUtil.charset) : null;
                        str = JsonHelper.getString(node, "#message");
                        // With no #operation, the same rule is registered under every operation.
                        RestOperation[] operations = operation==null ? RestOperation.values() : new RestOperation[] {operation};
                        for (RestOperation op : operations) {
                            // Rules are keyed by operation ordinal times 1000 plus the status
                            // code. Ordinal 2 with code 404 gives 2404. Codes are below 1000, so
                            // keys for different operations never collide.
                            List<ActionRule> rules = restActionMap.get(op.ordinal()*1000 + code);
                            if (rules == null) {
                                rules = new LinkedList<>();
                                restActionMap.put(op.ordinal()*1000 + code, rules);
                            }
                            rules.add(new ActionRule(null, match, action, str));
                        }
                    }
                }
            }
        }
        // The map is installed only when at least one rule was read.
        if (restActionMap.size() > 0) {
            this.database.setRestActionMap(restActionMap);
        }
    }
    
    /**
     * Returns the leftmost of up to three indices, ignoring negative ones.
     * @param i1 First index.
     * @param i2 Second index.
     * @param i3 Third index, or the length of the string as the default.
     * @return Returns the farthest left index or -1 if all inputs are -1.
     */
    private static int leftmost(int i1, int i2, int i3) {
        int min = Integer.MAX_VALUE;
        if(i1 > -1 && i1 < min) {min = i1;}
        if(i2 > -1 && i2 < min) {min = i2;}
        if(i3 > -1 && i3 < min) {min = i3;}
        // Negative indices are ignored. If all three are negative, -1 is returned.
        return (min == Integer.MAX_VALUE) ? -1 : min;
    }
    
    /**
     * Constrain a value to the given range.
     * 
     * @param value Value to constrain.
     * @param min Minimum value.
     * @param max Maximum value.
     * @return Returns a value between min and max inclusive.
     */
    private static int between(int value, int min, int max) {
        // For example, between(12, 0, 9) returns 9 and between(-1, 0, 9) returns 0.
        if(value > max) return max;
        if(value < min) return min;
        return value;
    }

   private static final Map<String, Class<? extends SchemaProfile>> schemaProfiles = new HashMap<>();
   static {
        schemaProfiles.put("JiraSchema", com.ellefen.jdbc.autorest.pxrest.profiles.jira.JiraSchemaProfile.class);
    }
}
