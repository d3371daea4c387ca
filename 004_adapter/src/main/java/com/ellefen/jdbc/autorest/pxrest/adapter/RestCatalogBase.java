/*
 * Holds the REST catalog's shared state (paging, syntax, authentication blocks, UI options,
 * description and routine names) and moves it between three forms: XML attributes and elements,
 * through the parent's persist and parse hooks; JSON, built by renderToJSON from that state plus
 * each table that has paths; and a .rest file written when the schema completes. Initialization
 * tries its sources in a fixed order: the metadata checker, then a fetched spec through the DSO
 * loader and then the Swagger parser, and last the RestLoader. It fails if none of them succeeds,
 * and the source that succeeds sets restSyntax. Subclasses supply the default schema name and may
 * supply static routine names.
 */
package com.ellefen.jdbc.autorest.pxrest.adapter;

import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.JsonNode;
import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.node.ArrayNode;
import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.node.ObjectNode;
import com.ellefen.jdbc.autorest.phoenix.api.core.ApiUtil;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.SpecDetector;
import com.ellefen.jdbc.autorest.phoenix.sql.Routine;
import com.ellefen.jdbc.autorest.phoenix.sql.DatabaseObjects;
import com.ellefen.jdbc.autorest.pxrest.scanner.ScanSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public abstract class RestCatalogBase 
  extends com.ellefen.jdbc.autorest.phoenix.api.AbstractCatalog 
  implements RestAdapter
{
  public static final String REAUTHENTICATION_ELEMENT = "Reauthentication";
  public static final String AUTHENTICATION_ELEMENT = "Authentication";
  public static final String NATIVE_NAMESPACE = "http://datadirect.com/cloud/native/autorest";
  public static final String NAMESPACE_PREFIX = "r";
  public static final String MANDATORY_ATTRIBUTE = "mandatory";
  public static final String KC_ATTRIBUTE = "kc";
  public static final String PK_ATTRIBUTE = "pk";
  public static final String CONFIGURATION_TABLE_NAME = "_CONFIGURATION";

  protected String databaseVersion;
  /**
   * RESTY is the default, and it is never written to XML or JSON. Parsing falls back to it when
   * the restSyntax attribute is missing or unknown.
   */
  private RestSyntax restSyntax = RestSyntax.RESTY;
  /**
   * Read by RestNameMapper.bind to rewrite table and node names.
   */
  private Pattern renamePattern;

  private PagingInfo pagingInfo;
  
  protected AuthInfo customAuthInfo;
  protected AuthInfo customReauthInfo;

  /**
   * definitions of addtional UI options.
   */
  protected Map<String, UiOptionElement> uiOptions = null;


  /**
   * Names of the database's routines that are not statically defined.
   */
  List<String> metadataProcedures = null;

  protected com.ellefen.jdbc.autorest.phoenix.api.auth.AuthenticationModel authModel;

  protected String description;

  
  public RestCatalogBase(com.ellefen.jdbc.autorest.phoenix.api.metadata.MetadataSource aed, com.ellefen.jdbc.autorest.phoenix.api.ConfigOptions aee, com.ellefen.jdbc.autorest.portal.impl.props.ConnectionOptions optionsInstance) {
    super(aed, aee, optionsInstance);
  }

  @Override
  protected com.ellefen.jdbc.autorest.phoenix.api.metadata.MetadataPackage createNativePackage() {
    return new RestSchemaPackage(this);
  }

  @Override
  protected void persistNativeElements(XMLStreamWriter writer) throws XMLStreamException {
    // Parent elements come first, then the authentication blocks, then one element for each UI
    // option in map order.
    super.persistNativeElements(writer);
    persistCustomAuthData(writer);

    if (uiOptions != null && !uiOptions.isEmpty()) {
      for (UiOptionElement uiOption : uiOptions.values()) {
        uiOption.writeXml(writer);
      }
    }
  }

  /**
   * Each block is written only if it is set. It is wrapped in an Authentication or
   * Reauthentication element, which parseCustomElement recognises when reading it back.
   */
  protected void persistCustomAuthData(XMLStreamWriter writer) throws XMLStreamException {
    if (customAuthInfo != null) {
      writer.writeStartElement(AUTHENTICATION_ELEMENT);
      customAuthInfo.persist(writer);
      writer.writeEndElement();
    }

    if (customReauthInfo != null) {
      writer.writeStartElement(REAUTHENTICATION_ELEMENT);
      customReauthInfo.persist(writer);
      writer.writeEndElement();
    }
  }

  @Override
  protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException {
    super.persistNativeAttributes(writer);
    // Declares the r prefix for the native namespace on the current element. Paging attributes are
    // written only when paging info exists.
    writer.writeNamespace(NAMESPACE_PREFIX, NATIVE_NAMESPACE);
    if (pagingInfo != null) {
      pagingInfo.persist(writer);
    }
    if (restSyntax != RestSyntax.RESTY)
      writer.writeAttribute("restSyntax", restSyntax.toString()); 
  }

  @Override
  public void parseNativeAttributes(XMLStreamReader reader) throws XMLStreamException {
    super.parseNativeAttributes(reader);
    // Paging info is replaced only when the reader found paging attributes; otherwise any earlier
    // value stays.
    com.ellefen.jdbc.autorest.phoenix.api.core.PagingDefinition.PagingReader pagingReader = PagingInfo.readAttributes(reader);
    if (!pagingReader.isEmpty())
      pagingInfo = new PagingInfo(pagingReader); 
    String syntax = reader.getAttributeValue(null, "restSyntax");
    
    // The syntax is reset first, so a missing or unrecognised restSyntax value leaves RESTY rather
    // than a prior value. The match ignores case, and a null attribute never matches.
    setRestSyntax(RestSyntax.RESTY);
    for (RestSyntax value : RestSyntax.values()) {
      if (value.toString().equalsIgnoreCase(syntax)) {
        setRestSyntax(value);
        break;
      } 
    } 
  }

  @Override
  protected boolean parseCustomElement(XMLStreamReader reader) throws XMLStreamException {
    // Parent elements take precedence. A true return tells the caller the element was consumed.
    if (super.parseCustomElement(reader))
    {
      return true;
    }

    if (reader.getLocalName().equals(AUTHENTICATION_ELEMENT)) {
      customAuthInfo = AuthInfo.readFrom(reader);
      return true;
    } 

    if (reader.getLocalName().contentEquals(REAUTHENTICATION_ELEMENT)) {
      customReauthInfo = AuthInfo.readFrom(reader);
      return true;
    } 

    if (reader.getLocalName().contentEquals("UIOption")) {
      // A UI option is stored under the name it reports after reading, so a later option with the
      // same name, ignoring case, replaces the earlier one.
      UiOptionElement uioptions = new UiOptionElement(reader.getAttributeValue(null, "name"));
      uioptions.readXml(reader);
      setUIOptionsInfo(uioptions.getName(), uioptions);
      return true;
    } 

    return false;
  }



  @Override
  public void initializeNativeMetaData(com.ellefen.jdbc.autorest.phoenix.api.MetadataProvider provider) {
    // Non-additive entry point; it delegates with additive set to false.
    initializeNativeMetaDataWithAdditiveOption(provider, false);
  }

  @Override
  protected void initializeNativeMetaDataWithAdditiveOption(com.ellefen.jdbc.autorest.phoenix.api.MetadataProvider provider, boolean additive) {
    // The provider must be an AbstractPxRestSession; otherwise this cast throws
    // ClassCastException.
    URI configUri = ((AbstractPxRestSession)provider).getRESTConfigUri();
    ScanSettings scanSettings = ((AbstractPxRestSession)provider).getScanSettings();
    
    int counter = 0;

    JsonNode spec = null;
    if (logger.isFineLoggable()) {
      logger.startLogMessage();
      if (configUri != null)
        logger.addLogPair("uri", configUri.toString()); 
      logger.log(Level.FINE, "init-add");
    } 

    // The first choice is a configuration the metadata checker already finds. When it finds one,
    // no spec is fetched.
    boolean foundConfiguration = (new RestMetaDataChecker(this)).check(provider, configUri);

    SpecDetector specDetector = null;

    // A spec is fetched only when a config URI exists. I/O failures are wrapped into the driver's
    // exception type.
    if (!foundConfiguration && configUri != null) {
      specDetector = new SpecDetector();
      
      try {
        spec = specDetector.fetch(provider, configUri.toString());
      } catch (IOException e) {
        throw com.ellefen.jdbc.autorest.phoenix.api.ExceptionFactory.wrap(e);
      } 
    } 


    // The DSO format is tried before OpenAPI. A parser that succeeds sets restSyntax, and no later
    // parser is tried.
    if (!foundConfiguration && spec != null) {
      foundConfiguration = (new DsoLoader(this)).load(provider, scanSettings, configUri, spec);
      if (foundConfiguration)
        restSyntax = RestSyntax.DSO; 
    } 

    if (!foundConfiguration && spec != null) {
      foundConfiguration = (new SwaggerSchemaParser(this)).parseSpec(provider, scanSettings, configUri, spec);
      if (foundConfiguration)
        restSyntax = RestSyntax.OPENAPI; 
    } 

    if (!foundConfiguration) {
      // This last resort runs even without a URI or spec; it receives the detector and the spec,
      // and either may be null.
      foundConfiguration = createRestLoader().initialize(provider, scanSettings, specDetector, spec);
    }
    

    if (!foundConfiguration) {
      // Every source failed. The URI, which may be null, is passed into the error.
      throw com.ellefen.jdbc.autorest.phoenix.api.ExceptionFactory.create(9809, new Object[] { configUri });
    }

    
    // This runs only after some source succeeded. The auth model and the custom auth blocks are
    // then taken from the provider, replacing any values parsed from XML.
    provider.loadDynamicNativeMetaData();
    authModel = provider.getAuthenticationModel();
    
    customAuthInfo = ((AbstractPxRestSession)provider).getAuthInfo();
    customReauthInfo = ((AbstractPxRestSession)provider).getReauthInfo();
  }



  protected RestLoader createRestLoader() {
    return new RestLoader(this);
  }

  /**
   * Output is compact JSON unless the PrettyPrint option is set.
   */
  public byte[] serialize(com.ellefen.jdbc.autorest.phoenix.api.MetadataProvider provider, ScanSettings scanSettings) {
    JsonNode node = renderToJSON(scanSettings);

    if (!provider.getConfigOptions().getBooleanOption("PrettyPrint"))
    {
      return com.ellefen.jdbc.autorest.phoenix.api.type.JsonCodec.toBytes(node);
    }

    
    ByteArrayOutputStream ba = new ByteArrayOutputStream();
    com.ellefen.jdbc.autorest.phoenix.api.core.JsonPrettyPrinter.write(ba, node, -1);
    return ba.toByteArray();
  }

  @Override
  public void postInitialize(com.ellefen.jdbc.autorest.phoenix.api.MetadataProvider provider, ArrayList<com.ellefen.jdbc.autorest.phoenix.api.schematool.SchemaEntry> schemaList) {
    // The configuration table is added before the parent's post-initialization step runs.
    createConfigurationTable();
    super.postInitialize(provider, schemaList);
  }

  @Override
  public void schemaCompletedAction(com.ellefen.jdbc.autorest.phoenix.api.MetadataProvider connection) {
    com.ellefen.jdbc.autorest.phoenix.sql.lib.StorageDirectory directory = session.getEnvironment().getSchemaDirectory();
    // Nothing is written to a schema directory that is not writable.
    if (directory.isWritable()) {

      byte[] serialized = serialize(connection, ((AbstractPxRestSession)connection).getScanSettings());
      // The file name is the config base name plus .rest. A directory that writes a BOM turns off
      // the compare-and-backup path in writeToFile.
      writeToFile(directory, session.getConfigBaseName() + ".rest", serialized, !directory.writesBom());
    } 
  }

  /**
   * Keys starting with # hold catalog-level settings. Table entries are added after them by each
   * table's writeJson, and #routines comes last. Values are written only when they are non-null,
   * non-empty or not the default: for example, #syntax is left out for RESTY, and #fixeddelay is
   * left out when negative.
   */
  public JsonNode renderToJSON(ScanSettings scanSettings) {
    ObjectNode target = ApiUtil.OBJECT_MAPPER.createObjectNode();
    if (description != null)
      target.put("#description", description); 
    if (getPagingInfo() != null)
      getPagingInfo().addTo(target, null); 
    

    if (customAuthInfo != null) {
      ArrayNode authNode = ApiUtil.OBJECT_MAPPER.createArrayNode();
      customAuthInfo.writeJson(authNode);
      target.set("#authentication", authNode);
    } 

    if (customReauthInfo != null) {
      ArrayNode authNode = ApiUtil.OBJECT_MAPPER.createArrayNode();
      customReauthInfo.writeJson(authNode);
      target.set("#reauthentication", authNode);
    } 
    
    if (!ApiUtil.isNullOrEmpty(hostName))
      target.put("#hostname", hostName); 
    if (!ApiUtil.isNullOrEmpty(databaseVersion))
      target.put("#version", databaseVersion); 
    if (restSyntax != RestSyntax.RESTY) {
      target.put("#syntax", restSyntax.toString());
    }
    if (fixedDelay >= 0) {
      target.put("#fixeddelay", fixedDelay);
    }
    
    if (uiOptions != null && !uiOptions.isEmpty()) {
      ObjectNode uiOptionsNode = ApiUtil.OBJECT_MAPPER.createObjectNode();

      for (UiOptionElement option : uiOptions.values()) {
        option.writeJson(uiOptionsNode);
      }

      target.set("#options", uiOptionsNode);
    } 

    // The #http array is attached before it is filled. The target holds the node by reference, so
    // the entries added afterwards still appear.
    if (actionMap != null) {
      ArrayNode httpNode = ApiUtil.OBJECT_MAPPER.createArrayNode();
      target.set("#http", httpNode);
      renderActionMap(httpNode);
    } 

    
    for (int p = 0; p < getPackageCount(); p++) {
      RestSchemaPackage aMetaDatum = (RestSchemaPackage)getPackage(p);
      
      for (int i = 0; i < aMetaDatum.getTableCount(); i++) {
        RestTable restTable = (RestTable)aMetaDatum.getTable(i);

        
        // Tables with null or empty paths are skipped.
        if (restTable.getPaths() != null && (restTable.getPaths()).length > 0)
        {
          restTable.writeJson(target, scanSettings);
        }
      } 
    } 

    if (metadataProcedures != null && !metadataProcedures.isEmpty()) {
      ArrayNode arrayNode = ApiUtil.OBJECT_MAPPER.createArrayNode();
      target.set("#routines", arrayNode);
      metadataProcedures.forEach(arrayNode::add);
    } 

    return target;
  }


  /**
   * Entries come out grouped by operation in enum order, and within one operation in the action
   * map's iteration order. The whole map is scanned once for each operation, and a key outside
   * every operation's range is never rendered. For example, key 1404 falls in the range 1000 to
   * 1999 and is rendered under the operation with ordinal 1.
   */
  private void renderActionMap(ArrayNode httpNode) {
    for (com.ellefen.jdbc.autorest.phoenix.api.core.OperationType operation : com.ellefen.jdbc.autorest.phoenix.api.core.OperationType.values())
    {
      for (Map.Entry<Integer, List<com.ellefen.jdbc.autorest.phoenix.api.core.HttpAction>> entry : (Iterable<Map.Entry<Integer, List<com.ellefen.jdbc.autorest.phoenix.api.core.HttpAction>>>)actionMap.entrySet()) {
        
        // action codes are grouped in blocks of 1000 per operation
        if (((Integer)entry.getKey()).intValue() >= operation.ordinal() * 1000 && ((Integer)entry.getKey()).intValue() < (operation
        
          .ordinal() + 1) * 1000)
        {
          for (com.ellefen.jdbc.autorest.phoenix.api.core.HttpAction action : entry.getValue()) {
            
            httpNode.add(renderActionNode(action, ((Integer)entry.getKey()).intValue(), operation));
          }
        }
      } 
    } 
  }

  private JsonNode renderActionNode(com.ellefen.jdbc.autorest.phoenix.api.core.HttpAction action, int actionKey, com.ellefen.jdbc.autorest.phoenix.api.core.OperationType operation) {
    ObjectNode target = ApiUtil.OBJECT_MAPPER.createObjectNode();
    // Only the code within the block is written, so key 1404 gives #code 404. The #operation value
    // identifies the block.
    target.put("#code", (actionKey % 1000));
    target.put("#operation", operation.toString());
    target.put("#action", action.getAction().toString());
    String match = action.getMatch();
    if (match != null) {
      target.put("#match", match);
    }
    String message = action.getMessage();
    if (message != null) {
      target.put("#message", message);
    }
    return target;
  }


  @com.ellefen.jdbc.autorest.util.annotation.Waiver(owner="devuser", approver="devuser", date="2022-11-15", rule="80:not-web-page")
  protected void writeToFile(com.ellefen.jdbc.autorest.phoenix.sql.lib.StorageDirectory directory, String fileName, byte[] content, boolean needBOM) {
    if (!needBOM && directory.exists(fileName)) {
      String pValue = com.ellefen.jdbc.autorest.portal.impl.props.PropertyAccess.getMapCreationMode(session.getEnvironment().getConnectionProperties().getProperties());
      
      if (!pValue.equalsIgnoreCase("ForceNew")) {
        
        try {
          
          InputStream inputStream = null;

          
          try {
            inputStream = directory.getInputStream(fileName);
            byte[] preExisting = ApiUtil.readAll(inputStream, null);


            
            // skip a UTF-8 byte order mark before comparing
            if (preExisting.length >= 3 && preExisting[0] == -17 && preExisting[1] == -69 && preExisting[2] == -65)
            {
              
              // Drops the three BOM bytes so that a file written with a BOM still compares equal
              // to content without one.
              byte[] _nuevo = new byte[preExisting.length - 3];
              System.arraycopy(preExisting, 3, _nuevo, 0, _nuevo.length);
              preExisting = _nuevo;
            }
 
            
            // the existing file already holds this content
            if (Arrays.equals(preExisting, content)) {
              // Returning inside the try still closes the stream in the finally block.
              return;
            } 
          } finally {
            if (inputStream != null) inputStream.close();
          
          } 
        } catch (IOException e) {
          throw com.ellefen.jdbc.autorest.phoenix.api.ExceptionFactory.wrap(e);
        } 
        // The backup name comes from the config base name, not from fileName, so it matches the
        // file only when fileName is that base plus .rest.
        String backupName = session.getConfigBaseName() + ".rest." + "bak";
        
        // Any older backup is removed first, so only the most recent previous file is kept.
        directory.delete(backupName);
        directory.rename(fileName, backupName);
      } else {
        directory.delete(fileName);
      } 
    } 
    
    try {
      OutputStream outputStream = null;
      
      try {
        outputStream = directory.openOutputStream(fileName, 0);
        outputStream.write(content);
      } finally {
        if (outputStream != null) outputStream.close(); 
      } 
    } catch (IOException e) {
      throw com.ellefen.jdbc.autorest.phoenix.api.ExceptionFactory.wrap(e);
    } 
  }

  /**
   * Runs only when ShowInternalTables is set. It creates the default schema package if it is
   * absent, making it the default only when it is the first package. It then adds a two-column
   * _CONFIGURATION table keyed by ID unless one already exists, so repeated calls add nothing.
   */
  private void createConfigurationTable() {
    if (!configOptions.getBooleanOption("ShowInternalTables")) {
      return;
    }
    
    RestSchemaPackage schemaPackage = (RestSchemaPackage)getPackage(getDefaultSchema());
    if (schemaPackage == null) {
      
      schemaPackage = new RestSchemaPackage(this);
      schemaPackage.setName(getDefaultSchema());
      schemaPackage.setDefault((getPackageCount() == 0));
      addPackage(schemaPackage);
    } 
    
    RestTable configurationTable = (RestTable)schemaPackage.findTable(CONFIGURATION_TABLE_NAME);
    if (configurationTable == null) {
      ObjectNode target = ApiUtil.OBJECT_MAPPER.createObjectNode();
      target.put("ID", "integer,#key");
      target.put("CONTENT", "longvarchar");
      configurationTable = new RestTable(schemaPackage, CONFIGURATION_TABLE_NAME, (JsonNode)target, null);
      schemaPackage.addTable(configurationTable);
    } 
  }

  protected abstract String getDefaultSchema();

  @Override
  public List<String> getMetadataProcedures() {
    return metadataProcedures;
  }
  
  RestSchemaPackage getOrCreatePackage(ArrayList<com.ellefen.jdbc.autorest.phoenix.api.metadata.MetadataPackage> schemaPackageList, boolean brandNew) {
    return getOrCreatePackage(schemaPackageList, getDefaultSchema(), brandNew);
  }
  
  /**
   * Returns the first package whose name equals the schema name exactly. When none matches and
   * brandNew is false, it returns null; otherwise it appends a new package, which becomes the
   * default only if the list was empty.
   */
  RestSchemaPackage getOrCreatePackage(ArrayList<com.ellefen.jdbc.autorest.phoenix.api.metadata.MetadataPackage> schemaPackageList, String schemaName, boolean brandNew) {
    for (com.ellefen.jdbc.autorest.phoenix.api.metadata.MetadataPackage p : schemaPackageList) {
      if (p.getName().equals(schemaName))
        return (RestSchemaPackage)p; 
    } 
    if (!brandNew) {
      return null;
    }
    RestSchemaPackage schemaPackage = new RestSchemaPackage(this);
    schemaPackage.setName(schemaName);
    if (schemaPackageList.isEmpty())
      schemaPackage.setDefault(true); 
    schemaPackageList.add(schemaPackage);
    return schemaPackage;
  }

  void setDatabaseVersion(String databaseVersion) {
    this.databaseVersion = databaseVersion;
  }

  void setPagingInfo(PagingInfo pagingInfo) {
    this.pagingInfo = pagingInfo;
  }

  public PagingInfo getPagingInfo() {
    return this.pagingInfo;
  }

  @Override
  public String getRowIdColumnName() {
    return null;
  }

  public void setRenamePattern(Pattern pattern) {
    renamePattern = pattern;
  }

  public Pattern getRenamePattern() {
    return renamePattern;
  }

  public RestSyntax getRestSyntax() {
    return restSyntax;
  }

  public void setRestSyntax(RestSyntax restSyntax) {
    this.restSyntax = restSyntax;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  public com.ellefen.jdbc.autorest.phoenix.api.auth.AuthenticationModel getAuthModel() {
    return authModel;
  }

  public AuthInfo getCustomAuthInfo() {
    return customAuthInfo;
  }

  public AuthInfo getCustomReauthInfo() {
    return customReauthInfo;
  }



  public UiOptionElement getUIOptionsInfo(String key) {
    if (uiOptions == null)
      return null; 
    return uiOptions.get(key);
  }


  /**
   * The map is created lazily and sorts keys case-insensitively, so "Foo" and "foo" share one
   * entry.
   */
  public void setUIOptionsInfo(String key, UiOptionElement info) {
    if (uiOptions == null) {
      uiOptions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }
    
    uiOptions.put(key, info);
  }

  
  @Override
  public void updateDBObjects(DatabaseObjects dbObject) {
    // The routine list is rebuilt on each call, replacing any earlier list.
    com.ellefen.jdbc.autorest.phoenix.sql.lib.ObjectIterator iterator = dbObject.getObjects(24, true);
    
    metadataProcedures = new LinkedList<>();
    
    List<String> staticDefinedProcedureNames = getStaticDefinedRoutineNames();
    while (iterator.hasNext()) {
      Routine proc = (Routine)iterator.next();
      String schema = proc.getSchemaIdentifier().name;
      

      // When a catalog separator is set, only the part after its first occurrence counts as the
      // schema: with '.', the name cat.sales becomes sales.
      Character catalogSeparator = getCatalogSchemaSeparator();
      if (catalogSeparator != null) {
        int schemaIndex = schema.indexOf(catalogSeparator.charValue());
        if (schemaIndex > -1) {
          schema = schema.substring(schemaIndex + 1);
        }
      }

      // Routines in these two system schemas are never listed.
      if ("INFORMATION_SCHEMA".equalsIgnoreCase(schema) ||
        
        "SYSTEM_LOBS".equalsIgnoreCase(schema))
      {
        continue;
      }
      
      // With no static names (the null default), no routine is recorded and the list stays empty.
      // Otherwise only routines whose simple name is not statically defined are kept, and they are
      // stored by qualified name.
      if (staticDefinedProcedureNames != null && 
        !staticDefinedProcedureNames.contains(proc.getIdentifier().name)) {
        metadataProcedures.add(proc.getQualifiedName());
      }
    } 
  }

  
  /**
   * Subclasses override this to name routines that are defined statically. The null default means
   * updateDBObjects records none.
   */
  protected List<String> getStaticDefinedRoutineNames() {
    return null;
  }
}
