/*
 * Builds the table metadata for one REST-backed table, either from a JSON definition (the
 * four-argument constructor) or from namespaced XML attributes (readNativeAttributes), and writes
 * it back in both forms. The JSON constructor parses fields recursively into columns and nested
 * struct nodes, parses the path texts into PathSpec objects, moves identity columns to the front,
 * and gives positions to the data columns. Path specs wait in pathList and the insert, update and
 * delete specs until the first call to getPaths or a write-path getter. That call runs buildPaths,
 * which resolves the placeholders against the columns, creates the RestPath objects and clears
 * pathList. The chunked and omit-when-empty settings share one bit mask, which is persisted as
 * hex.
 */
package com.ellefen.jdbc.autorest.pxrest.adapter;

import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.JsonNode;
import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.node.ArrayNode;
import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.node.ObjectNode;
import com.ellefen.jdbc.autorest.externals.org.apache.http.NameValuePair;
import com.ellefen.jdbc.autorest.externals.org.apache.http.message.BasicNameValuePair;
import com.ellefen.jdbc.autorest.phoenix.api.ApiFactory;
import com.ellefen.jdbc.autorest.phoenix.api.BaseTable;
import com.ellefen.jdbc.autorest.phoenix.api.ColumnRef;
import com.ellefen.jdbc.autorest.phoenix.api.DatabaseContext;
import com.ellefen.jdbc.autorest.phoenix.api.core.ApiUtil;
import com.ellefen.jdbc.autorest.phoenix.api.core.HttpMethod;
import com.ellefen.jdbc.autorest.phoenix.api.core.PagingDefinition;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.Column;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.MetadataNode;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.MetadataPath;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.NodeContainer;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.NodeKind;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.SizeStrategy;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.TableNode;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.TableType;
import com.ellefen.jdbc.autorest.phoenix.api.type.SqlDataType;
import com.ellefen.jdbc.autorest.phoenix.api.zephyr.PathSpec;
import com.ellefen.jdbc.autorest.phoenix.api.zephyr.RestPath;
import com.ellefen.jdbc.autorest.phoenix.sql.types.SqlType;
import com.ellefen.jdbc.autorest.pxrest.scanner.FieldName;
import com.ellefen.jdbc.autorest.pxrest.scanner.ScanInfo;
import com.ellefen.jdbc.autorest.pxrest.scanner.ScanSettings;
import com.ellefen.jdbc.autorest.util.BooleanUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Defines a single table within a REST catalog.
 * The class keeps track of the REST paths used to create and update data in this table
 * as well as paging configuration attributes and other table-specific settings.
 */
public class RestTable extends BaseTable implements RestAdapter {
  /**
   * Built lazily by buildPaths from pathList; stays null until getPaths or one of the write-path
   * getters runs.
   */
  private RestPath[] paths;
  /**
   * The insert, update and delete paths are created only in buildPaths, from the matching specs;
   * each stays null when its spec is null.
   */
  private RestPath insertPath;
  private RestPath updatePath;
  private RestPath deletePath;
  /**
   * Parsed path specs waiting to be resolved; set to null once buildPaths has turned them into
   * paths, so a non-null pathList with null paths means the build is still pending.
   */
  private ArrayList<PathSpec> pathList = null;
  private PathSpec insertSpec = null;
  private PathSpec updateSpec = null;
  private PathSpec deleteSpec = null;
  /**
   * Comma-separated candidate key column names; after the JSON constructor it holds the
   * "#candidates" text, or null when that text is empty.
   */
  private String keyColumns = "";
  private PagingInfo pagingInfo;
  private NameValuePair[] headers;
  /**
   * Bit mask of FLAG_CHUNKED and FLAG_OMIT_EMPTY, persisted as the hex "formatting" attribute.
   */
  private int flags = 0;
  /**
   * Top-level "#post" entries in their original order, kept only so that writeJson can emit them
   * again.
   */
  private LinkedHashMap<String, JsonNode> postValues = null;
  /**
   * Raw placeholder texts from the path that ordered the columns; entries may still carry
   * ",options" or ":userPath" suffixes, which lookupColumn strips.
   */
  private List<String> primaryKeys = new LinkedList<>();
  /**
   * Name of the generated row-id column, or empty when the table has none.
   */
  private String rowIdColumn = "";

  private static final int FLAG_CHUNKED = 1;
  private static final int FLAG_OMIT_EMPTY = 2;
  /**
   * Matches "JSON" or "JSON(n)" in any case, with optional surrounding whitespace; group 1 holds
   * the digits, so " json(3) " gives "3" and "JSON" leaves group 1 null.
   */
  static final Pattern JSON_TYPE_PATTERN = Pattern.compile("^\\s*JSON(?:\\(([0-9]+)\\))?\\s*$", Pattern.CASE_INSENSITIVE);
  /**
   * Keys made of '#' followed by a non-digit are attributes and not fields; "#1" and a lone "#" do
   * not match and are parsed as fields.
   */
  static final Pattern HIDDEN_KEY_PATTERN = Pattern.compile("^#[^0-9].*");

  /**
   * A plain table starts out updatable; every other setting is left at its field default.
   */
  public RestTable(DatabaseContext apiContext) {
    super(apiContext);
    setUpdatable(true);
  }

  /**
   * Create a table with a different name based on definition in existing table
   */
  public RestTable(DatabaseContext apiContext, String tableName, RestTable from) {
    // Shares the source's paging info and write specs by reference; when the source has already
    // built its paths, their text is parsed again so that this table resolves placeholders against
    // its own columns.
    this(apiContext);
    this.setName(tableName);
    this.pagingInfo = from.pagingInfo;
    if (from.pathList == null)  setPaths(from.getPaths());
    else  this.pathList = from.pathList;
    this.insertSpec = from.insertSpec;
    this.updateSpec = from.updateSpec;
    this.deleteSpec = from.deleteSpec;
    setTableType(from.getTableType());
  }

  /**
   * Parses a JSON table definition. Fields must be parsed before the paths are ordered, because
   * orderColumns looks up columns by placeholder name. The ordering must come before
   * mergeKeyColumns, which numbers data columns in collection order.
   */
  @SuppressWarnings("unchecked")
  public RestTable(DatabaseContext apiContext, String name, JsonNode node, PagingInfo parentPaging) {
    super(apiContext);
    parseNameAndLabel(name);

    // node values
    LinkedHashSet<Column> dataColumns = new LinkedHashSet<>();
    LinkedHashSet<Column> candidateColumns = new LinkedHashSet<>();
    LinkedList<ColumnFlags> allColumns = new LinkedList<>();
    // Collects identity columns into dataColumns, only the first plain column into
    // candidateColumns, and a flags entry for every column and list into allColumns.
    parseFields(this, node, dataColumns, candidateColumns, allColumns);
    // Only parses the path texts; columns are matched to placeholders later, in buildPaths.
    parsePaths(apiContext.getFactory(), node);
    orderColumns(dataColumns);
    mergeKeyColumns(dataColumns, candidateColumns);
    // Column flags are applied to the collected columns only when the table has an insert or an
    // update spec.
    if (insertSpec != null || updateSpec != null) {
      for (ColumnFlags column : allColumns) {
        column.applyFlags();
      }
    }

    setUpdatable(true);
    // An explicit "#sendonlyupdated" value wins; otherwise the setting is true only when the
    // update spec uses PATCH.
    Boolean sendOnlyUpdated = getBooleanOption(node, "#sendonlyupdated", null);
    if(sendOnlyUpdated == null){
      setSendOnlyUpdated(updateSpec != null && updateSpec.method == HttpMethod.PATCH);
    }else{
      setSendOnlyUpdated(sendOnlyUpdated);
    }

    if ("VIEW".equalsIgnoreCase(JsonHelper.getText(node, "#type")))
      setTableType(TableType.VIEW);

    // This assignment replaces the list that mergeKeyColumns built just above.
    String keyCols = JsonHelper.getText(node, "#candidates");
    keyColumns = ApiUtil.isEmpty(keyCols) ? null : keyCols;

    // node attributes only
    headers = parseHeaders(node);
    // Assigning the mask outright resets any earlier bits, so the omit-when-empty bit must be set
    // after this line, as the "#post" handling below does.
    flags = getBooleanOption(node, "#chunked", false) ? FLAG_CHUNKED : 0;
    pagingInfo = new PagingInfo(parentPaging, node);
    
    // add post values last so they get added after the regular fields so they are in the proper order
    if (!getChildren().isEmpty()) {
      JsonNode postValuesNode = JsonHelper.getNode(node, "#post");
      if (postValuesNode != null) {
        this.postValues = new LinkedHashMap<>();
        parsePostValues(null, postValuesNode);
      } else
        setOmitWhenEmpty(true);  // no post values for this table
    }
  }

  // rearrange scanned columns so identity columns are first and in the order used by the update, delete or get paths
  @SuppressWarnings("unchecked")
  private void orderColumns(Collection<Column> dataColumns) {
    if(pathList == null){
      // no path was read, nothing to order
      return;
    }else if(addPathColumns(updateSpec, dataColumns)){
      return;
    }else if(addPathColumns(deleteSpec, dataColumns)){
      return;
    }

    // try to find a GET request with identity tags that can be used to order the columns
    for(PathSpec spec : this.pathList){
      if(!spec.identityPath)  continue;
      if(this.addPathColumns(spec, dataColumns))  return;
    }

    // otherwise move the identity columns involved in the create path to the top of the column list
    this.addPathColumns(insertSpec, dataColumns);
  }

  // Add any identity column in the given path to the primaryKeys array and reorder the columns so that any primary keys appear in the same order as the path
  private boolean addPathColumns(PathSpec spec, Collection<Column> cols) {
    if(spec != null && !hasQueryParams(spec.pathText)){
      // rearrange the provided columns so the ones in the path, if any, appear first and in the correct order
      LinkedHashSet<Column> saveCols = new LinkedHashSet<>(cols);
      cols.clear();
      for(String key : spec.fieldNames){
        this.primaryKeys.add(key);
        Column col = lookupColumn(this, key);
        if(col != null)  cols.add(col);
      }  
      cols.addAll(saveCols);
      return true;
    }
    return false;
  }

  // See if the path contains a query value ("?abc={abc}&xyz=123") instead of a field ("/abc={abc}")
  private boolean hasQueryParams(String path) {
    // Splits at the first '?' only: "/a/{id}?x={x}" gives true, while "/a/{id}?x=1" and "/a/{id}"
    // give false.
    String tmp[] = path.split("\\?", 2);
    return tmp.length == 2 && tmp[1].indexOf('{') != -1;
  }

  // Extract the name and label from a table or column in a flatten entry. A backslash is treated as an
  // escape for the next character. An unescaped opening angle bracket starts the label, which runs up to
  // the next closing bracket. Any other character, or any escaped character, is part of the name or label.
  private void parseNameAndLabel(String key) {
    StringBuilder buf = new StringBuilder(key.length());
    StringBuilder label = new StringBuilder(key.length());
    boolean inName = true;
    for(int i=0; i < key.length(); i++){
      char ch = key.charAt(i);
      if(ch == '\\' && i < key.length() - 1){
        // backslash escape always escapes the next character
        if(inName)  buf.append(key.charAt(++i));
        else  label.append(key.charAt(++i));
      }else if(ch == '<' && inName){
        // start of label, only an escaped '<' creates a literal character
        inName = false;
      }else if(ch == '>' && !inName){
        // end of the label, only escaped '>' creates a literal character in the label
        inName = true;
      }else if(inName){
        buf.append(ch);
      }else{
        label.append(ch);
      }
    }
    if(label.length() > 0){
      this.name = buf.toString();
      this.label = label.toString();
    }else{
      this.name = buf.toString();
    }
  }

  /**
   * Returns null when "#headers" is missing, is not an object or has no fields; otherwise it
   * returns one pair per field, in field order, with the field text as the value.
   */
  static NameValuePair[] parseHeaders(JsonNode node){
    NameValuePair values[] = null;
    JsonNode headerNode = node.get("#headers");
    if (headerNode != null && headerNode.isObject() && headerNode.size() != 0) {
      values = new NameValuePair[headerNode.size()];
      int i = 0;
      for (Iterator<String> it = headerNode.fieldNames();it.hasNext();) {
        String key = it.next();
        values[i++] = new BasicNameValuePair(key, ApiUtil.getFieldText(headerNode, key));
      }
    }
    return values;
  }

  public ColumnMetadataExtras createColumn(NodeContainer parent, String name) {
    return new ColumnMetadataExtras(parent, name);
  }

  public StructAdapter createRestNode(NodeContainer parent, NodeKind kind, int scale) {
    return new StructAdapter(parent, kind, scale);
  }

  /**
   * Writes the table as one JSON entry keyed by its name, qualified by the schema name unless the
   * schema is the catalog default, with an optional "<label>" suffix. Calling getPaths first
   * builds the paths, which also creates the insert, update and delete paths that are written just
   * below.
   */
  public void writeJson(ObjectNode parent, ScanSettings settings) {
    RestCatalogBase catalog = (RestCatalogBase)schema.getCatalog();
    ObjectNode node = ApiUtil.MAPPER.createObjectNode();
    StringBuilder tableName = new StringBuilder();
    if(!schema.getName().equals(catalog.getDefaultSchema()))  tableName.append(schema.getName()).append('.');
    // '\' and '<' in the name and '>' in the label are escaped so parseNameAndLabel reads the same
    // name and label back.
    tableName.append(getName().replace("\\", "\\\\").replace("<", "\\<"));
    if(getLabel() != null)  tableName.append('<').append(getLabel().replace(">", "\\>")).append('>');
    parent.set(tableName.toString(), node);

    ArrayNode paths = ApiUtil.MAPPER.createArrayNode();
    node.set("#path", paths);
    for (RestPath p : getPaths()) {
      paths.add(p.toString());
    }
    if (insertPath != null)  node.put("#insert", insertPath.format(HttpMethod.POST));
    if (updatePath != null)  node.put("#update", updatePath.format(HttpMethod.PUT));
    if (deletePath != null)  node.put("#delete", deletePath.format(HttpMethod.DELETE));

    if (keyColumns != null) {
    }
    // The row-id column has no source field, so it is written as a column entry that carries the
    // rowid() generator and a #key marker.
    if(!rowIdColumn.isEmpty()) {
      node.put(rowIdColumn, "VarChar(32)=rowid(),#key");
    }
    // Written only when true and the update method is not PATCH, because for PATCH the constructor
    // already defaults this setting to true.
    if(isSendOnlyUpdated() && updatePath != null && !updatePath.getMethod().equals(HttpMethod.PATCH)){
      node.put("#sendonlyupdated", true);
    }

    if (postValues != null) {
      ObjectNode postValuesNode = ApiUtil.MAPPER.createObjectNode();
      node.set("#post", postValuesNode);
      for (Map.Entry<String, JsonNode> entry : postValues.entrySet()) {
        postValuesNode.set(entry.getKey(), entry.getValue());
      }
    }

    if(getTableType() == TableType.VIEW){
      node.put("#type", "VIEW");
    }

    if (isChunked()) {
      node.put("#chunked", true);
    }

    // The catalog's paging info is passed along with the table's own, so writeTo can compare the
    // two.
    if (getPagingInfo() != null) {
      ((PagingInfo)getPagingInfo()).writeTo(node, catalog.getPagingInfo());
    }

    if(headers != null && headers.length > 0){
      ObjectNode headerNode = ApiUtil.MAPPER.createObjectNode();
      node.set("#headers", headerNode);
      for(NameValuePair h : headers){
        headerNode.put(h.getName(), h.getValue());
      }
    }

    for (MetadataNode child : getColumnNodes()) {
      ((RestSerializer)child).writeDefinition(node, settings);
    }

  }

  /**
   * Tests the built paths, so it reports the write specs only after getPaths or a path getter has
   * run buildPaths.
   */
  public boolean hasWriteSpecs(){
    return insertPath != null || updatePath != null;
  }

  public void setChunked(boolean newValue) {
    // Clears the bit and then ORs in the new value, leaving the other bits alone; for example,
    // flags 3 with setChunked(false) becomes 2.
    flags = (flags & ~FLAG_CHUNKED) | (newValue ? FLAG_CHUNKED : 0);
  }

  public boolean isChunked() {
    return (flags & FLAG_CHUNKED) != 0;
  }

  public void setOmitWhenEmpty(boolean newValue) {
    flags = (flags & ~FLAG_OMIT_EMPTY) | (newValue ? FLAG_OMIT_EMPTY : 0);
  }

  public boolean isOmitWhenEmpty() {
    return (flags & FLAG_OMIT_EMPTY) != 0;
  }

  /**
   * Any text other than exactly "true" gives false, "TRUE" included; a missing key gives
   * defaultValue, which may be null.
   */
  private Boolean getBooleanOption(JsonNode parent, String key, Boolean defaultValue) {
    String val = JsonHelper.getText(parent, key);
    if(val != null)  return val.equals("true");
    return defaultValue;
  }

  public void setHeaders(NameValuePair h[]){
    headers = h;
  }

  public NameValuePair[] getHeaders(){
    return headers;
  }

  /**
   * When there are no identity columns, the first candidate becomes the single data column.
   * Candidate names are joined as "id,code". Data columns get positions 0, 1, and so on and are
   * made non-nullable; they are marked unique key and row identifier only when there is exactly
   * one of them. A lone column with the rowid() generator is recorded as the row-id column.
   */
  private void mergeKeyColumns(Collection<Column> dataColumns, Collection<Column> keyColumns) {
    if (dataColumns == null) {
      dataColumns = keyColumns;
    } else if (dataColumns.isEmpty() && !keyColumns.isEmpty()) {
      // if no data columns use the first candidate column
      dataColumns.add(keyColumns.iterator().next());
    }
    if (this.keyColumns == null)  this.keyColumns = "";
    for (Column col : keyColumns) {
      this.keyColumns = this.keyColumns.concat(col.getName() + ',');
    }
    if (!this.keyColumns.isEmpty()) {
      this.keyColumns = this.keyColumns.substring(0, this.keyColumns.length() - 1);
    }
    
    // calculate data positions
    int pos = -1;
    boolean onlyId = (dataColumns.size() == 1);
    for (Column col : dataColumns) {
      col.setPosition(++pos);
      col.setNullable(false);
      col.setUniqueKey(onlyId);
      col.setRowIdentifier(onlyId);
      // The cast to ColumnMetadataExtras below requires a data column of that type whenever there
      // is exactly one.
      col.setFlags(col.getFlags() | 1 | 0x40);
    }
    
    // check for a ROWID pseudo-column
    if(onlyId){
      ColumnMetadataExtras idColumn = (ColumnMetadataExtras)dataColumns.iterator().next();
      if("rowid()".equalsIgnoreCase(idColumn.getGenerator()))  this.rowIdColumn = idColumn.getName();
    }
  }

  /**
   * Ranks every column into positioned data columns and scored candidate keys. The candidates are
   * read from the descending score map, so the highest-ranked key comes first.
   */
  public void assignColumnPositions() {
    LinkedList<Column> data = new LinkedList<>();
    LinkedList<Column> candidates = new LinkedList<>();
    SortedMap<Integer, ColumnMetadataExtras> indexedCandidates = new TreeMap<>(Comparator.reverseOrder());
    rankColumns(this, data, candidates, indexedCandidates, 1);
    if(candidates != null)  candidates.addAll(indexedCandidates.values());

    int dataPos = data.size();

    // if the table didn't have any candidate column we just add a virtual one
    if(candidates != null && candidates.isEmpty() && !getColumnNodes().isEmpty()){
      Column idCol = getRoot().newColumn(this, SqlDataType.VarChar.name());
      idCol.setRowIdentifier(true);
      this.rowIdColumn = uniqueRowIdName("ROWID");
      idCol.setName(this.rowIdColumn);
      idCol.setLength(32);
      idCol.setPosition(0);
      candidates.add(idCol);
    }

    // Example: with no positioned columns and candidates [id, code], mergeKeyColumns puts id at
    // position 0, and dataPos becomes 1.
    if(dataPos == 0 && !candidates.isEmpty()){
      this.mergeKeyColumns(data, candidates);
      dataPos = data.size();
    }

    // finally assign positions to the other columns if any
    for (MetadataNode node : getChildren()){
      if (node.isColumn() && node.isVisible() && !node.isPathColumn()) {
        ColumnMetadataExtras col = (ColumnMetadataExtras) node;
        if (col.getPosition() == -1 && col.isDerived() && col.getDefaultValue() != null) {
          col.setPosition(dataPos++);
          col.setNullable(false);
        }
      }
    }
  }

  // avoid using the same name twice by adding an index suffix in successive duplicates like ROWID_1, ROWID_2, etc.
  private String uniqueRowIdName(String name) {
    boolean found = false;
    for(MetadataNode col : getColumnNodes()){
      if(col.getName().equalsIgnoreCase(name)){
        found = true;
        break;
      }
    }
    if(!found)  return name;

    String nodeName = name;
    int index = 1;
    while(found){
      found = false;
      nodeName = name + "_" + index;
      for(MetadataNode col : getColumnNodes()){
        if(col.getName().equalsIgnoreCase(nodeName)){
          found = true;
          ++index;
          break;
        }
      }
    }

    return nodeName;
  }

  public String getRowIdColumn(){
    return this.rowIdColumn;
  }

  /**
   * Counts columns that have a position and are not derived, which are the columns that carry row
   * data.
   */
  public int countDataColumns() {
    int count = 0;
    for (MetadataNode node : getColumnNodes()){
      if (node.getPosition() >= 0 && !node.isDerived()) {
        ++count;
      }
    }
    return count;
  }

  public String getKeyColumns() {
    return keyColumns;
  }

  /**
   * "#path" may be a single string or a non-empty array; an empty array leaves pathList null, so
   * getPaths then returns null. The write specs are never identity paths, and a GET method parsed
   * from their text is replaced by POST, PUT or DELETE for the matching operation.
   */
  private void parsePaths(ApiFactory apiContext, JsonNode node) {
    // get primary paths
    JsonNode paths = JsonHelper.getNode(node, "#path");
    if (paths != null) {
      if (paths.isTextual()) {
        this.pathList = new ArrayList<>(1);
        pathList.add(RestPath.parse(apiContext, paths.asText(), true));
      } else if (paths.isArray() && paths.size() > 0) {
        this.pathList = new ArrayList<>(paths.size());
        for (int i = 0; i < paths.size(); i++) {
          pathList.add(RestPath.parse(apiContext, paths.get(i).asText(), true));
        }
      }
    }

    // Allow for explicit paths for insert, update and delete operations
    JsonNode pathNode = JsonHelper.getNode(node, "#insert");
    if (pathNode != null && pathNode.isTextual()) {
      this.insertSpec = RestPath.parse(apiContext, pathNode.asText(), true);
      this.insertSpec.identityPath = false;
      if(insertSpec.method == HttpMethod.GET) insertSpec.method = HttpMethod.POST;
    }
    pathNode = JsonHelper.getNode(node, "#update");
    if (pathNode != null && pathNode.isTextual()) {
      this.updateSpec = RestPath.parse(apiContext, pathNode.asText(), true);
      this.updateSpec.identityPath = false;
      if(updateSpec.method == HttpMethod.GET) updateSpec.method = HttpMethod.PUT;
    }
    pathNode = JsonHelper.getNode(node, "#delete");
    if (pathNode != null && pathNode.isTextual()) {
      this.deleteSpec = RestPath.parse(apiContext, pathNode.asText(), true);
      this.deleteSpec.identityPath = false;
      if(deleteSpec.method == HttpMethod.GET) deleteSpec.method = HttpMethod.DELETE;
    }
  }

  /**
   * Callers run this only while pathList is non-null. Each spec is resolved against this table's
   * columns before it is wrapped, and the write paths are built only for specs that are present.
   */
  private void buildPaths() {
    this.paths = new RestPath[pathList.size()];
    for(int i=0; i<paths.length; ++i){
      this.paths[i] = new RestPath(resolvePathSpec(this, pathList.get(i)));
    }
    if(this.insertSpec != null)  this.insertPath = new RestPath(resolvePathSpec(this, this.insertSpec));
    if(this.updateSpec != null)  this.updatePath = new RestPath(resolvePathSpec(this, this.updateSpec));
    if(this.deleteSpec != null)  this.deletePath = new RestPath(resolvePathSpec(this, this.deleteSpec));
  }

  /**
   * Changes the spec in place. For each placeholder that matches a column, it applies the
   * placeholder's options and user path to the column, sets flag bit 1, and rewrites the
   * placeholder to the column's full node path. For example, "{id}" becomes "{order/id}" when the
   * column sits under an order struct.
   */
  private static PathSpec resolvePathSpec(RestTable table, PathSpec spec) {
    if(spec.fieldNames.isEmpty())  return spec;

    for(String s : spec.fieldNames){
      Column c = lookupColumn(table, s);
      if(c != null){
        applyColumnOptions(c, s);  // sets user path and options
        c.setFlags(c.getFlags() | 1);
        if(!c.getNodePath().toPathString().equals(spec.pathText)){
          // replace the field in the path text with the column's path
          spec.pathText = spec.pathText.replace('{'+s+'}', '{'+c.getNodePath().toPathString()+'}');
        }
      }
    }
    return spec;
  }

  /**
   * Clears the built paths and parses the text of the given paths again, so that the next getter
   * rebuilds them against this table; null or empty input leaves pathList as it was.
   */
  public void setPaths(RestPath[] newPaths) {
    this.paths = null;
    if(newPaths != null && newPaths.length > 0){
      this.pathList = new ArrayList<>(newPaths.length);
      for(RestPath p : newPaths){
        this.pathList.add(RestPath.parse(this.factory, p.toString(), true));
      }
    }
  }

  @Override
  public RestPath[] getPaths() {
    // The first call builds all paths, write paths included, and clears pathList, so later calls
    // return the cached array.
    if(this.paths == null && this.pathList != null){
      buildPaths();
      this.pathList = null;
    }
    return paths;
  }

  public void setPrimaryKeys(List<String> keys) {
    this.primaryKeys = keys;
  }

  @Override
  public List<String> getPrimaryKeys() {
    return this.primaryKeys;
  }

  public RestPath getInsertPath() {
    // The write paths exist only after buildPaths, so each write-path getter runs the same lazy
    // build as getPaths.
    if(this.paths == null && this.pathList != null){
      buildPaths();
      this.pathList = null;
    }

    return insertPath;
  }

  public RestPath getUpdatePath() {
    if(this.paths == null && this.pathList != null){
      buildPaths();
      this.pathList = null;
    }

    return updatePath;
  }

  public RestPath getDeletePath() {
    if(this.paths == null && this.pathList != null){
      buildPaths();
      this.pathList = null;
    }
    return deletePath;
  }

  @Override
  public PagingDefinition getPagingInfo() {
    return pagingInfo;
  }

  @Override
  public int getPagingCount() {
    // Without paging info the count is zero.
    return pagingInfo == null ? 0 : pagingInfo.getPageCount();
  }

  /**
   * Resolves a placeholder to a column in up to three steps: as an absolute metadata path when the
   * name holds a slash, then by walking direct children segment by segment, and finally by a
   * recursive name search that is accepted only when exactly one column matches. Composite nodes
   * are never returned.
   */
  protected static Column lookupColumn(NodeContainer parent, String colName) {
    MetadataNode node = null;

    // skip over everything after a field option is added ("[field],[options]:[userPath]", "[field]:[userPath]" or ",[options]")
    String fieldName = colName;
    int delim = fieldName.indexOf(',');
    // Cutting at ',' first and then at ':' reduces "id:items/id,ro" and "id,ro" both to "id".
    if (delim > -1)  fieldName = fieldName.substring(0, delim);
    delim = fieldName.indexOf(':');
    if (delim > -1)  fieldName = fieldName.substring(0, delim);

    // if the column has a slash, try to interpret it as absolute path first and don't match composite nodes
    if (fieldName.indexOf('/') > -1) {
      try {
        MetadataPath mp = MetadataPath.of(fieldName);
        node = mp.find(parent.getRoot(), false);
        if(node != null && node.isComposite())  node = null;
      } catch (IllegalArgumentException e) {
        // ignore errors...
      }
    }
    if (node == null) {
      // use a fast search algo which only searches direct children UDT fields in a parent chain
      NodeContainer nc = parent;
      String parts[] = ApiUtil.split((CharSequence) fieldName, '/');
      // Every segment except the last must name a container; a column found early, as with
      // "zip/extra", gives no match.
      for (int i = 0; i < parts.length; ++i) {
        node = nc.getChild(parts[i]);
        if (node == null)  break;
        if (node.isColumn()) {
          if (i != parts.length - 1)  node = null;
          break;
        }
        nc = (NodeContainer) node;
      }
    }
    if (node == null || node.isComposite()) {
      // if not found do a recursive search and take the column only if the match is unique
      List<MetadataNode> matchingCols = new LinkedList<>();
      collectColumns(parent, fieldName, matchingCols);
      if(matchingCols.size() == 1 && matchingCols.get(0).isColumn()){
        node = matchingCols.get(0);
      }
    }
    return (node != null && node.isColumn()) ? (Column)node : null;
  }

  /**
   * Splits at the first ',' to get the options and then at ':' to get the user path;
   * "id:items/id,ro" sets the user path "items/id" and the options "ro". Empty parts leave the
   * column unchanged.
   */
  protected static void applyColumnOptions(MetadataNode node, String colName) {
    ColumnMetadataExtras col = (ColumnMetadataExtras)node;
    String extras = null;
    String userPath = null;
    int delim = colName.indexOf(',');
    if (delim > -1) {
      extras = colName.substring(delim + 1);
      colName = colName.substring(0, delim);
    }
    delim = colName.indexOf(':');
    if (delim > -1) {
      userPath = colName.substring(delim + 1);
    }
    if (!ApiUtil.isEmpty(userPath)){
      col.setUserPath(userPath);
    }
    if (!ApiUtil.isEmpty(extras)){
      col.setOptions(extras);
    }
  }

  /**
   * Depth-first search that compares names exactly and case-sensitively; every non-column child is
   * descended into as a container.
   */
  private static void collectColumns(NodeContainer nc, String colName, List<MetadataNode> cols) {
    for (MetadataNode node : nc.getChildren()) {
      if (node.isColumn()) {
        if (colName.equals(node.getName()))  cols.add(node);
      } else {
        collectColumns((NodeContainer) node, colName, cols);
      }
    }
  }

  /**
   * Scores each non-derived column that is not excluded from keys, after subtracting its running
   * index. Primary keys score 7900; "id" scores 6900; "uuid" and "guid" score 4900; a name ending
   * in "id" that starts with the table name scores 5900, and any other such name 3900; "url" and
   * "uri" score 2900; all others 1900. The index continues through nested UDT structs only and is
   * returned to the caller.
   */
  private int rankColumns(NodeContainer nc, List<Column> data, List<Column> candidate, SortedMap<Integer, ColumnMetadataExtras> sortedKeys, int xfPos) {
    for (MetadataNode node : nc.getChildren()) {
      if (node.isColumn()) {
        ColumnMetadataExtras col = (ColumnMetadataExtras) node;
        if (data != null && col.getPosition() >= 0 && !col.isDerived()) {
          data.add(col);
        }
        if (candidate != null && !col.isDerived() && !col.isKeyExcluded()) {
          int score = 0;
          boolean idFound = false;
          String colName = col.getName().toLowerCase();
          
          switch(colName){
            case "id": 
              score = 6900; 
              idFound = true;
              break;
            case "uuid":
            case "guid":
              score = 4900; 
              idFound = true;
              break;
            case "url":
            case "uri":
              score = 2900; 
              idFound = true;
              break;
            default: 
              score = 1900;
              break;
          }
          
          // idFound keeps "id", "uuid" and "guid", which also end in "id", at their higher scores;
          // for table "order", "orderid" at index 2 scores 5898.
          if(colName.endsWith("id") && !idFound) {
            if(colName.startsWith(this.name.toLowerCase())) {
              score = 5900;
            } else {
              score = 3900;
            }
          }
          
          // primary keys are added according to paths
          boolean isPrimaryKey = false;
          for (String key : primaryKeys) {
            if (lookupColumn(this, key) == col)  isPrimaryKey = true;
          }
          if (isPrimaryKey)  score = 7900;
          
          score -= xfPos;
          // Store the positions in a descending order map so that any top positioned columns
          // will appear at the beginning of the column list and retain their natural order
          sortedKeys.put(score, col);
        }
        ++xfPos;
      }else{
        StructAdapter ra = (StructAdapter)node;
        if(ra.kind == NodeKind.UDT){
          xfPos = rankColumns(ra, data, candidate, sortedKeys, xfPos);
        }
      }
    }
    return xfPos;
  }

  /**
   * Turns "#post" values into default-only columns named by their path. For example,
   * {"status":"open","meta":{"src":"api"},"tags":[{"k":1}]} gives "status" as VARCHAR, "meta/src",
   * and "tags[0]/k" as INTEGER. Only the top-level call, where path is null, stores entries in
   * postValues; nested calls only add columns.
   */
  protected void parsePostValues(String path, JsonNode values) {
    if (schema == null || values == null) {
      return;
    }

    // Only the top level of "#post" is kept for writeJson and holds "#omitwhenempty".
    if (path == null)  setOmitWhenEmpty(getBooleanOption(values, "#omitwhenempty", true));

    // add any terminal path values to the row as defaults
    for (Iterator<Map.Entry<String, JsonNode>> it = values.fields();it.hasNext();) {
      Map.Entry<String, JsonNode> entry = it.next();
      // Entries are stored before the "#omitwhenempty" check, so that flag is kept in postValues
      // and writeJson emits it again.
      if (path == null)  postValues.put(entry.getKey(), entry.getValue());
      if(entry.getKey().equalsIgnoreCase("#omitwhenempty")){
        continue;
      }
      String fieldName = entry.getKey();
      if (!ApiUtil.isEmpty(path)) {
        fieldName = path + '/' + fieldName;
      }
      JsonNode fieldValue = entry.getValue();
      // Empty objects and arrays add no columns; every element of an array is parsed under the
      // same "[0]" prefix.
      if(fieldValue.isContainerNode()){
        int count = fieldValue.size();
        if(count > 0){
          if(fieldValue.isArray()){
            fieldName = fieldName + "[0]";
            for(int i=0; i<count; ++i){
              parsePostValues(fieldName, fieldValue.get(i));
            }
          }else{
            parsePostValues(fieldName, fieldValue);
          }
        }
      }else if (fieldValue.isValueNode()) {
        // Booleans map to BOOLEAN, numbers to INTEGER and every other scalar to VARCHAR; each
        // column is nullable and filters with "eq" on its own name.
        SqlType type = SqlType.forJdbcType(Types.VARCHAR);
        if(fieldValue.isBoolean()){
          type = SqlType.forJdbcType(Types.BOOLEAN);      
        }
        if(fieldValue.isNumber()){
          type = SqlType.forJdbcType(Types.INTEGER);
        }
        ColumnMetadataExtras col = new ColumnMetadataExtras(this, fieldName, type.getTypeName(), 0L, 0, fieldValue, null);
        col.setLabel(fieldName);
        col.setFormat(null);
        col.setNullable(true);
        col.setDefaultOnly(true);
        col.setDefaultValue(fieldValue.asText());
        col.setFilterOperator("eq", fieldName);
        addChild(col);
      }
    }
  }

  /**
   * Builds child nodes from a JSON object according to each field's scanned type, recursing for
   * lists, UDTs and maps. A plain column joins dataColumns when its scan marks it as an identity.
   * It joins keyColumns only while that collection is empty, so just the first column reached
   * depth-first becomes a candidate. Nested lists and map values pass null for keyColumns, so
   * their columns never become candidates.
   */
  @SuppressWarnings("unchecked")
  protected void parseFields(NodeContainer tableOrNode, JsonNode node, Collection<Column> dataColumns, Collection<Column> keyColumns, LinkedList<ColumnFlags> allColumns) {
    for (Iterator<Map.Entry<String, JsonNode>> it = node.fields();it.hasNext();) {
      Map.Entry<String, JsonNode> entry = it.next();
      String fieldKey = entry.getKey();
      JsonNode fieldValue = entry.getValue();
      if(HIDDEN_KEY_PATTERN.matcher(fieldKey).matches()){
        continue;
      }
      FieldName fieldName = scanField(fieldKey, fieldValue);
      ScanInfo scan = fieldName.getScanInfo();
      String omitWhenEmpty = JsonHelper.getText(fieldValue, "#omitwhenempty");
      switch (scan.type) {
        case List:
          // LIST nodes are treated as a single column if the array is empty, it only contains values without field names or if is marked to be a fixed length table
          StructAdapter list = new StructAdapter(tableOrNode, NodeKind.LIST, scan.size);
          list.setName(fieldName.getName());
          list.setLabel(fieldName.getLabel());
          tableOrNode.addChild(list);
          if(BooleanUtil.isTrue(omitWhenEmpty)){
            // if array is empty, omit it from the node
            list.setOmitIfEmpty(true);
          }

          ColumnMetadataExtras listCol = null;
          int count = countVisibleFields(fieldValue);
          // A list with no visible fields either points at a sub-row through a path index or holds
          // one unnamed column typed from the list's own value.
          if (count == 0) {
            // treat this entry like a field with size so we can retain the field count during processing
            int pathIndex = getPathIndex(scan, fieldValue);
            if (pathIndex >= 0) {
              list.setPathIndex(pathIndex);
            } else {
              // A positive scanned size makes the list flatten into that many columns.
              if(scan.size > 0)  list.setSizeStrategy(SizeStrategy.FLATTEN, scan.size);
              FieldName collectionAttrName = scanField("", fieldValue);
              listCol = new ColumnMetadataExtras(list, "", collectionAttrName.getScanInfo().type.name(), fieldValue, allColumns, collectionAttrName.getScanInfo());
              if(collectionAttrName.getLabel() != null){
                listCol.setLabel(collectionAttrName.getLabel());
              }
              list.addChild(listCol);
            }
          }else if(count == 1 && isSimpleArray(fieldValue)){
            parseFields(list, fieldValue, null, null, allColumns);

          }else{
            // hide array attribute names by wrapping a single UDT inside the list
            StructAdapter collection = new StructAdapter(list, NodeKind.UDT, 0);
            collection.setName("");
            list.addChild(collection);

            parseFields(collection, fieldValue, dataColumns, null, allColumns);
          }
          ColumnFlags.addEntry(allColumns, list, fieldValue, scan);
          break;
          
        case UDT:
          StructAdapter udt = new StructAdapter(tableOrNode, NodeKind.UDT, 0);
          udt.setName(fieldName.getName());
          udt.setLabel(fieldName.getLabel());
          if(BooleanUtil.isTrue(omitWhenEmpty)){
            udt.setOmitIfEmpty(true);
          }
          tableOrNode.addChild(udt);
          parseFields(udt, fieldValue, dataColumns, keyColumns, allColumns);
          break;

        case Map:
          StructAdapter map = new StructAdapter(tableOrNode, NodeKind.MAP, 0);
          map.setName(fieldName.getName());
          map.setLabel(fieldName.getLabel());
          if(BooleanUtil.isTrue(omitWhenEmpty)){
            map.setOmitIfEmpty(true);
          }
          tableOrNode.addChild(map);
          
          ScanInfo keyTypeInfo = fieldName.getKeyScanInfo();          
          // The unnamed map-key column is typed and labelled from the key part of the field name
          // and is never nullable.
          ColumnMetadataExtras mapColumn = new ColumnMetadataExtras(map, "", keyTypeInfo.type.name(), null, allColumns, keyTypeInfo);
          mapColumn.setLabel(fieldName.getKeyLabel());
          mapColumn.setNullable(false);
          mapColumn.setFormat(fieldName.getKeyFormat());
          map.addChild(mapColumn);
          
          count = this.countVisibleFields(fieldValue);  
          ScanInfo elementTypeInfo = this.getFirstFieldScan(fieldValue);
          // Collapse single element value to embedded column
          if(count > 1 || (elementTypeInfo != null && !elementTypeInfo.hasIndex)){
            StructAdapter collection = new StructAdapter(map, NodeKind.UDT, 0);
            collection.setName("");
            map.addChild(collection);

            parseFields(collection, fieldValue, null, null, allColumns);
          }else{
            ColumnMetadataExtras elemColumn = new ColumnMetadataExtras(map, "", SqlDataType.VarChar.name(), 255L, 0, null, allColumns);
            map.addChild(elemColumn);
          }
          break;
          
        default:
          ColumnMetadataExtras col = new ColumnMetadataExtras(tableOrNode, fieldName.getName(), scan.type.name(), fieldValue, allColumns, scan);
          col.setLabel(fieldName.getLabel());
          col.setFormat(scan.format);
          col.setPattern(scan.pattern);
          col.setNullable(scan.nullable);
          tableOrNode.addChild(col);

          if (dataColumns != null && scan.identity) {
            dataColumns.add(col);
          }

          if (keyColumns != null && keyColumns.isEmpty()) {
            keyColumns.add(col);
          }
          break;
      }
    }
  }

  // check the path index if the type string is "JSON(nn)" or the path index was set explicitly to restrict data to a subrow
  static int getPathIndex(ScanInfo scan, JsonNode value) {
    if (scan.hasIndex) {
      return (int)scan.pathIndex;
    }
    String typeName = value.isObject() ? value.path("#type").asText() : value.asText();
    Matcher m = JSON_TYPE_PATTERN.matcher(typeName);
    if(!m.matches()){
      return -1;
    }
    if(m.groupCount() == 0 || m.group(1) == null)  return 0;
    return Integer.parseInt(m.group(1));
  }

  /**
   * Returns null for non-object nodes and for objects that have only '#' attributes.
   */
  protected ScanInfo getFirstFieldScan(JsonNode node) {
    if(node.isObject()){
      // this is also the logic used to interpret a map value type so make sure it does the same thing
      Map.Entry<String,JsonNode> first = firstVisibleField(node);
      if(first == null)  return null;
      return scanField("", first.getValue()).getScanInfo();
    }
    return null;
  }

  /**
   * Counts keys that do not start with '#'; Jackson reports no field names for non-object nodes,
   * so arrays and scalars count as zero.
   */
  private int countVisibleFields(JsonNode metadata) {
    int count = 0;
    for (Iterator<String> it = metadata.fieldNames();it.hasNext();) {
      String key = it.next();
      if (!key.startsWith("#"))  ++count;
    }
    return count;
  }

  private Map.Entry<String,JsonNode> firstVisibleField(JsonNode metadata) {
    for (Iterator<Map.Entry<String,JsonNode>> it = metadata.fields(); it.hasNext();) {
      Map.Entry<String, JsonNode> field = it.next();
      if (!field.getKey().startsWith("#"))  return field; 
    }
    return null;
  }

  /**
   * True when there is no visible field, or when the first visible field name uses array or map
   * notation.
   */
  private boolean isSimpleArray(JsonNode node) {
    Map.Entry<String,JsonNode> first = firstVisibleField(node);
    if(first == null)  return true;
    FieldName fieldName = new FieldName(first.getKey());
    return fieldName.isArray() || fieldName.isMap();
  }

  /**
   * Names in array or map notation get no scan info here. Otherwise null gives DEFAULT and text is
   * scanned as a type string. An object with any non-'#' key becomes STRUCT, and an object with
   * only a textual "#type" is scanned from that text. Everything else gives DEFAULT.
   */
  private FieldName scanField(String name, JsonNode fieldValue) {
    FieldName fieldName = new FieldName(name);
    if (!fieldName.isArray() && !fieldName.isMap()) {
      if (fieldValue.isNull()) {
        fieldName.setScanInfo(ScanInfo.DEFAULT);
      } else if (fieldValue.isTextual()) {
        fieldName.setScanInfo(RestScanner.scan(fieldValue.asText(), name, this));
      } else if (fieldValue.isObject()) {
        boolean hasUserFields = false;
        JsonNode typeAttr = null;
        for (Iterator<String> it = fieldValue.fieldNames(); it.hasNext() && !hasUserFields; ) {
          String attrName = it.next();
          if (attrName.equalsIgnoreCase("#type")) {
            typeAttr = fieldValue.get(attrName);
            if (!typeAttr.isTextual()) {
              typeAttr = null;
            }
          } else if (!attrName.startsWith("#")) {
            hasUserFields = true;
          }
        }
        // if any fields are defined then parse the object as a table node and not a column
        if (hasUserFields) {
          fieldName.setScanInfo(ScanInfo.STRUCT);
        } else if (typeAttr != null) {
          fieldName.setScanInfo(RestScanner.scan(typeAttr.asText(), name, this));
        } else {
          fieldName.setScanInfo(ScanInfo.DEFAULT);
        }
      } else {
        fieldName.setScanInfo(ScanInfo.DEFAULT);
      }
    }
    return fieldName;
  }

  @Override
  protected void readNativeAttributes(XMLStreamReader reader) throws XMLStreamException {
    // Reads "paths1", "paths2" and so on until the first missing number, so the numbering must be
    // contiguous from 1, as persistNativeAttributes writes it.
    for (int n = 1; ; ++n) {
      String path = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "paths" + n);
      if (path == null) {
        break;
      }
      PathSpec spec = RestPath.parse(factory, path, true);
      spec.identityPath = BooleanUtil.toBoolean(reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "identityPath" + n));
      if (n == 1) {
        this.pathList = new ArrayList<>();
      }
      this.pathList.add(spec);
    }

    String path = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "pathsi");
    if (path != null) {
      this.insertSpec = RestPath.parse(factory, path, true);
    }

    path = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "pathsu");
    if (path != null) {
      this.updateSpec = RestPath.parse(factory, path, true);
    }

    path = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "pathsd");
    if (path != null) {
      this.deleteSpec = RestPath.parse(factory, path, true);
    }
    this.keyColumns = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "kc");
    String pk = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "pk");
    // Parses the list text that persistNativeAttributes writes: "[id, code]" becomes ["id",
    // "code"].
    if(pk != null)  this.primaryKeys = Arrays.asList(pk.substring(1, pk.length()-1).split(", "));
    List<NameValuePair> headerList = new ArrayList<>();
    for(int i=0; true; ++i){
      String h = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "header"+(i+1));
      if(h == null)  break;
      int eq = h.indexOf('=');
      // Splits at the first '=' only, so a header value may itself contain '='.
      headerList.add(new BasicNameValuePair(h.substring(0, eq), h.substring(eq+1)));
    }
    if(headerList.isEmpty()){
      this.headers = null;
    }else{
      this.headers = headerList.toArray(new NameValuePair[headerList.size()]);
    }
    String fmt = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "formatting");
    // The mask is read as hex, so "3" sets both the chunked and the omit-when-empty bits.
    flags = ApiUtil.isEmpty(fmt) ? 0 : Integer.parseInt(fmt, 16);
    PagingDefinition.Attributes pagingAttributes = PagingDefinition.readAttributes(reader);
    if (pagingAttributes == null) {
      pagingInfo = null;
    } else {
      pagingInfo = new PagingInfo(pagingAttributes);
    }

    super.readNativeAttributes(reader);
  }

  @Override
  protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException {
    // Calling getPaths first runs any pending build, which also creates the write paths that are
    // tested below.
    super.persistNativeAttributes(writer);
    if (getPaths() != null) {
      for (int n = 1; n <= getPaths().length; ++n) {
        writeAttribute(writer, "paths" + n, getPaths()[n - 1].toString());
        if (getPaths()[n - 1].isIdentityPath()) {
          writeAttribute(writer, "identityPath" + n, "true");
        }
      }
    }
    if (insertPath != null) {
      writeAttribute(writer, "pathsi", insertPath.toString());
    }
    if (updatePath != null) {
      writeAttribute(writer, "pathsu", updatePath.toString());
    }
    if (deletePath != null) {
      writeAttribute(writer, "pathsd", deletePath.toString());
    }
    // writeAttribute skips empty values, so an empty key list is not written and reads back as
    // null.
    if (keyColumns != null) {
      writeAttribute(writer, "kc", keyColumns);
    }
    if (primaryKeys != null && !primaryKeys.isEmpty()) {
      // List.toString gives the "[a, b]" form that readNativeAttributes strips and splits.
      writeAttribute(writer, "pk", primaryKeys.toString());
    }
    if (headers != null) {
      int i=0;
      for(NameValuePair nv : headers){
        writeAttribute(writer, "header"+(++i), nv.getName()+'='+nv.getValue());
      }
    }
    if (flags != 0) {
      writeAttribute(writer, "formatting", Integer.toHexString(flags));
    }
    if (pagingInfo != null) {
      pagingInfo.persist(writer);
    }
  }

  /**
   * Writes under the "z" prefix and skips null or empty values.
   */
  private void writeAttribute(XMLStreamWriter writer, String name, String value) throws XMLStreamException {
    if (!ApiUtil.isEmpty(value)) {
      writer.writeAttribute("z", "http://datadirect.com/cloud/native/zephyr", name, value);
    }
  }

  /**
   * Returns one group of metadata nodes per path, covering its placeholders. With allowMultiple,
   * path columns outside every group are appended to each group, or collected into one extra group
   * when there are no groups. A table without paths gives an empty list.
   */
  @Override
  public List<List<MetadataNode>> getPathGroups(ApiFactory apiContext, boolean allowMultiple) {
    RestPath[] ps = getPaths();
    if(ps == null){
      return Collections.emptyList();
    }
    
    List<List<MetadataNode>> paths = buildPathGroups(apiContext, ps);
    
    if (allowMultiple) {
      // build a list of all columns used in paths and find the remaining columns 
      Set<MetadataNode> grouped = new HashSet<>();
      for(List<MetadataNode> group : paths){
        grouped.addAll(group);
      }
      List<MetadataNode> ungrouped = null;
      for (MetadataNode node : getChildren()) {
        if(node.isPathColumn() && !grouped.contains(node)) {
          if (paths.isEmpty()) {
            if(ungrouped == null) {
              ungrouped = new ArrayList<>();
            }
            ungrouped.add(node);
          } else {
            for(List<MetadataNode> group : paths){
              group.add(node);
            }
          }
        }
      }
      if(ungrouped != null) {
        paths.add(ungrouped);
      }
    }
    
    return paths;
  }

  private List<List<MetadataNode>> buildPathGroups(ApiFactory apiContext, RestPath[] ps) {
    List<List<MetadataNode>> paths = new ArrayList<>();

    for(RestPath p : ps){
      PathSpec spec = RestPath.parse(apiContext, p.getPathText(), true);
      if(spec.fieldNames.isEmpty()){
        return new ArrayList<>();
      }
      List<MetadataNode> correlatedPath = new ArrayList<>();
      for(String path : spec.fieldNames){
        // all paths cover everything below the node
        if(!path.endsWith("/*")){
          path = path + "/*";
        }
        MetadataPath mp = MetadataPath.of(path);
        MetadataNode node = mp.find(this, true);
        if(node != null){
          correlatedPath.add(node);
        }
      }
      if(spec.fieldNames.size() == correlatedPath.size()) {
        paths.add(correlatedPath);
      }
    }
    return paths;
  }

  /**
   * Node and column creation from the base API goes through the two factory methods of this class,
   * so every node it creates is a StructAdapter and every column a ColumnMetadataExtras.
   */
  @Override
  public TableNode createNode(NodeContainer parent, NodeKind kind, int scale) {
    return createRestNode(parent, kind, scale);
  }

  @Override
  public ColumnRef createColumnRef(NodeContainer parent, String name) {
    return createColumn(parent, name);
  }

  @Override
  public Column findColumnRef(NodeContainer container, String name) {
    return createColumn(container, name);
  }
}
