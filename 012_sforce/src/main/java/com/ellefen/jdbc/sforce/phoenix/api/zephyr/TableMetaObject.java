/*
 * Holds the metadata for one REST-backed table: its query endpoints, insert, update and delete
 * paths, field list, filter, bulk and CSV-header flags, extended attributes and paging settings.
 * There are four ways to fill it: a bare object, made read-only when the factory is missing or
 * read-only; one built from driver properties for a name and endpoint list; one built from a
 * property map that also defines fields and numbered path templates; and a copy of another
 * instance. parse reads these values back from namespaced XML attributes and
 * persistNativeAttributes writes them, so attribute names and defaults must match in both.
 * Extended attributes are kept as an ordered map and exchanged as "key=value,key=value" text.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr;

import com.ellefen.jdbc.sforce.phoenix.api.DriverFactoryBase;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaField;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaObject;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaObjectMap;
import com.ellefen.jdbc.sforce.phoenix.api.core.PagingInfo;
import com.ellefen.jdbc.sforce.phoenix.api.core.PagingMode;
import com.ellefen.jdbc.sforce.phoenix.api.core.PropertyMap;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaField;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaStruct;
import com.ellefen.jdbc.sforce.util.NumberUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class TableMetaObject extends NativeMetaObject
{
  private PagingInfo pagingInfo;
  private String singular;
  private String plural;
  private Endpoint[] paths;
  private String deletePath;
  private String insertPath;
  private String updatePath;
  private String fieldList;
  private String filter;
  private String bulkable;
  private boolean csvHeaders;
  private Map<String,String> extendedAttributes;
  
  public TableMetaObject(NativeMetaObjectMap nativeMap)
  {
    super(nativeMap);
    final DriverFactoryBase df = nativeMap.getFactory();
    // Without a factory there is nowhere to send writes, so all three write operations are
    // switched off.
    if (df == null || df.isReadOnly())
    {
      canInsert(false);
      canUpdate(false);
      canDelete(false);
    }
  }

  public TableMetaObject(NativeMetaObjectMap nativeMap, String objectName, Endpoint[] endpoints)
  {
    super(nativeMap);
    setName(objectName);
    singular = objectName;
    plural = objectName;
    paths = endpoints;
    // Reads the factory field, which is set by the super(nativeMap) call.
    filter = factory == null ? null : factory.getProperties().get(objectName + "*filter");  //$NON-NLS-1$
    fieldList = resolveFieldList(objectName);
    bulkable = resolveBulkable(objectName);
    csvHeaders = resolveCsvHeaders(objectName);
    pagingInfo = new PagingSettings(factory, objectName);
    // getOperationSetting returns null to disable an operation, "" to enable it with no dedicated
    // path, or the path text. So a property "Orders*insert=true" gives canInsert(true) with
    // insertPath null.
    String path = getOperationSetting(objectName, "insert"); //$NON-NLS-1$
    canInsert(path != null);
    insertPath = path == null || path.equals("") ? null : path;
    path = getOperationSetting(objectName, "delete"); //$NON-NLS-1$
    canDelete(path != null);
    deletePath = path == null || path.equals("") ? null : path;
    path = getOperationSetting(objectName, "update"); //$NON-NLS-1$
    canUpdate(path != null);
    updatePath = path == null || path.equals("") ? null : path;
    String extended = factory == null ? null : factory.getProperties().get(objectName + "*extendedprops"); //$NON-NLS-1$
    extendedAttributes = parseExtendedAttributes(extended);
  }
  
  public TableMetaObject(NativeMetaObjectMap nativeMap, PropertyMap map, String objectName)
  {
    super(nativeMap);
    setName(objectName);
    String tableName = objectName;
    // A "*view" value names its base table before the first colon. Fields, paths and settings are
    // then looked up under that table name, while the object keeps its own name.
    String view = map.getProperty(objectName + "*view", (String)null); //$NON-NLS-1$
    if (view != null)
      tableName = view.substring(0, view.indexOf(':')); 
    String idField = null;
    ArrayList<FieldSpec> fields = new ArrayList<FieldSpec>();
    Set<String> rawNames = new HashSet<String>(); 
    // Each "table.field" entry becomes a FieldSpec. The text after the dot is its raw name, and
    // rawNames keeps these names so path templates can be checked. If several fields are row ids,
    // the last one seen sets idField.
    for (Map.Entry<String,String> e : map.entrySet())
    {
      if (!e.getKey().startsWith(tableName + '.'))
        continue;
      String key = e.getKey().substring(tableName.length() + 1);
      rawNames.add(key);
      FieldSpec nf = new FieldSpec(this, key, e.getValue());
      fields.add(nf);
      if (nf.isRowId())
        idField = '{' + nf.getName() + '}'; 
    }
    setFields(fields);
    ArrayList<Endpoint> epList = new ArrayList<Endpoint>();
    if (factory != null)
    {
      int cnt;
      // Path templates are numbered "*path1", "*path2" and so on, and the loop stops at the first
      // missing number. If only path1 and path3 exist, only path1 is used.
      for (cnt = 1;; cnt++)
      {
        String endpoint = map.get(tableName + "*path" + cnt); //$NON-NLS-1$
        if (endpoint == null)
          break;
        boolean idPath = false;
        if (idField != null)
        {
          int pos = endpoint.indexOf(' ');
          if (pos == -1)
            pos = endpoint.length();
          idPath = endpoint.substring(0, pos).endsWith(idField);
        }
        endpoint = resolvePathFields(endpoint, rawNames);
        Endpoint newEp = new Endpoint(factory, endpoint, idPath); 
        epList.add(newEp);
      }
    }
    // Without a factory no endpoints are read, and paths becomes an empty array rather than null.
    paths = epList.toArray(new Endpoint[epList.size()]);
    filter = map.get(tableName + "*filter"); //$NON-NLS-1$
    fieldList = resolveFieldList(tableName);
    bulkable = resolveBulkable(tableName);
    csvHeaders = resolveCsvHeaders(tableName);
    // When the property is absent, the object name itself is parsed. Text without "=" gives no
    // pairs, so the attributes stay null.
    String extended = map.getProperty(objectName + "*extendedprops", objectName); //$NON-NLS-1$
    extendedAttributes = parseExtendedAttributes(extended);
    String path = getOperationSetting(tableName, "insert"); //$NON-NLS-1$
    canInsert(path != null);
    insertPath = path == null || path.equals("") ? null : path;
    path = getOperationSetting(tableName, "delete"); //$NON-NLS-1$
    canDelete(path != null);
    deletePath = path == null || path.equals("") ? null : path;
    path = getOperationSetting(tableName, "update"); //$NON-NLS-1$
    canUpdate(path != null);
    updatePath = path == null || path.equals("") ? null : path;
    // singular and plural may be null here; the getters then fall back to the object name.
    singular = map.get(tableName + "*singular");  //$NON-NLS-1$
    plural = map.get(tableName + "*plural"); //$NON-NLS-1$
    // Paging is keyed on the base table name, so a view uses its table's paging properties.
    pagingInfo = new PagingSettings(factory, tableName);
  }
  
  private String resolvePathFields(String pathText, Set<String> rawNames)
  {
    String originalPath = pathText;
    
    int start = pathText.indexOf('{');
    int end = pathText.indexOf('}', start + 1);
    
    while ((start > -1) && (end > -1))
    {
      String fieldName = pathText.substring(start + 1, end);
      if (fieldName.endsWith("/*"))  //$NON-NLS-1$
        fieldName = fieldName.substring(0, fieldName.length() - 2);
      else
      {
        // An element wildcard is appended to the field reference
        StringBuilder buffer = new StringBuilder();
        buffer.append(pathText.substring(0, start + 1)).append(fieldName).append("/*"); //$NON-NLS-1$
        buffer.append(pathText.substring(end));
        pathText = buffer.toString();
        end += 2;
      }
      if (!rawNames.contains(fieldName))
        throw ErrorFactory.newException(9936, new Object[]{"Unknown field \"" + fieldName + "\" in path \"" + originalPath + "\" in table \"" + name + '"'});
      start = pathText.indexOf('{', end + 1);
      end = pathText.indexOf('}', start + 1);
    }
    return pathText;
  }
  
  @Override
  public PagingInfo getPagingInfo()
  {
    return pagingInfo;
  }
  
  /**
   * Renumbers primary-key ordinals from 0 upward in iteration order, skipping fields whose ordinal
   * is -1. For example, the ordinals -1, 5, 3 become -1, 0, 1.
   */
  @Override
  public void setFields(Collection<? extends MetaField> rawFields)
  {
    int keyOrdinal = 0;
    for (MetaField field : rawFields)
      if (field.getPrimaryKeyOrdinal() != -1)
        field.setPrimaryKeyOrdinal(keyOrdinal++);

    super.setFields(rawFields);
  }
  
  /**
   * Makes a copy that shares Endpoint instances but gets its own paths array, its own
   * extended-attribute map and a copy of the paging info. Each field is cloned with this object as
   * its owner. rhs.paths must not be null.
   */
  TableMetaObject(NativeMetaObjectMap map, TableMetaObject rhs)
  {
    super(map);
    setName(rhs.name);
    singular = rhs.singular;
    plural = rhs.plural;
    fieldList = rhs.fieldList;
    filter = rhs.filter;
    bulkable = rhs.bulkable;
    csvHeaders = rhs.csvHeaders;
    canInsert(rhs.canInsert());
    canUpdate(rhs.canUpdate());
    canDelete(rhs.canDelete());
    insertPath = rhs.insertPath;
    updatePath = rhs.updatePath;
    deletePath = rhs.deletePath;
    paths = new Endpoint[rhs.paths.length];
    extendedAttributes = rhs.extendedAttributes == null ? null : new LinkedHashMap<String,String>(rhs.extendedAttributes);
    System.arraycopy(rhs.paths, 0, paths, 0, paths.length);
    pagingInfo = rhs.pagingInfo.copy();
    ArrayList<FieldSpec> newFields = new ArrayList<FieldSpec>(rhs.getFieldCount());
    for (MetaField field : rhs.getFields())
      newFields.add(new FieldSpec(this, (FieldSpec)field));
    this.setFields(newFields);
  }
  
  /**
   * Returns null when the factory is not a ZephyrDriver, and the resolve methods then skip
   * driver-wide defaults.
   */
  public ZephyrDriver getZephyrConfig()
  {
    return factory instanceof ZephyrDriver ? (ZephyrDriver)factory : null;
  }

  /**
   * Reads "<name>*<operation>". A false value disables the operation (null), an empty or true
   * value enables it without a path (""), and any other text is returned as the path. A read-only
   * or missing factory always disables it.
   */
  private String getOperationSetting(String objectName, String operation)
  {
    if ((getFactory() == null) || getFactory().isReadOnly())
      return null;
    String endpoints = getFactory().getProperties().get(objectName + '*' + operation);
    if (NumberUtil.isFalse(endpoints))
      return null;
    if (StringUtils.isEmpty(endpoints) || NumberUtil.isTrue(endpoints))
      return "";
    return endpoints;
  }
  
  /**
   * A null preferred value falls back to the alternate, while an explicitly empty value gives null
   * and so suppresses the alternate. For example, ("", "x") gives null, (null, "x") gives "x" and
   * ("a", "x") gives "a".
   */
  private static String coalesceBlank(String preferred, String alternate)
  {
    if (preferred == null)
      return alternate;
    else if (StringUtils.isEmpty(preferred))
      return null;
    else
      return preferred;
  }
    
  /**
   * Keeps the "*bulk" value only when it is non-empty and the driver, if it is a ZephyrDriver,
   * allows bulk operations.
   */
  private String resolveBulkable(String objectName)
  {
    if (getFactory() == null)
      return null;
    String result = getFactory().getProperties().get(objectName + "*bulk"); //$NON-NLS-1$
    return StringUtils.isEmpty(result) || ((getZephyrConfig() != null) && !getZephyrConfig().isBulkable()) ? null : result; 
  }
  
  /**
   * An explicit "*csvheaders" value wins as a boolean. Otherwise the driver-wide setting applies,
   * and false is used when there is no ZephyrDriver.
   */
  private boolean resolveCsvHeaders(String objectName)
  {
    if (getFactory() == null)
      return false;
    String result = getFactory().getProperties().get(objectName + "*csvheaders"); //$NON-NLS-1$
    return StringUtils.isEmpty(result) ? (getZephyrConfig() == null ? false : getZephyrConfig().isCsvHeaderEnabled()) : NumberUtil.isTrue(result);
  }
  
  /**
   * The per-table "*fields" value takes priority, and the driver's fields URL value is the
   * fallback.
   */
  private String resolveFieldList(String objectName)
  {
    if (getFactory() == null)
      return null;
    String fields = getFactory().getProperties().get(objectName + "*fields"); //$NON-NLS-1$
    return coalesceBlank(fields, getZephyrConfig() == null ? null : getZephyrConfig().getFieldsUrlValue());
  }

  /**
   * The clause has the form "Source:f1,f2". Fields of Source whose names appear as comma-separated
   * tokens are cloned into this table with their remarks. The method returns silently if Source is
   * unknown, and the source must be a TableMetaObject.
   */
  public void importFields(NativeMetaObjectMap metaObjects, ZephyrDriver config, String importClause)
  {
    int colon = importClause.indexOf(':');
    TableMetaObject src = (TableMetaObject)metaObjects.getMetaObject(importClause.substring(0, colon));
    if (src == null)
      return;
    String fieldList = importClause.substring(colon + 1);
    ArrayList<FieldSpec> newFields = new ArrayList<FieldSpec>(src.getFieldCount());
    for (MetaField field : src.getFields())
    {
      if (StringUtils.indexOfToken(fieldList, field.getName(), ',') > -1)
      {
        FieldSpec newField = new FieldSpec(this, (FieldSpec)field);
        newField.setRemark(field.getRemark());
        newFields.add(newField);
      }
    }
    addFields(newFields);
  }
  
  @Override
  public NativeMetaField createNativeMetaField(MetaStruct context, String fieldName)
  {
    return new FieldSpec(this, fieldName);
  }

  /**
   * Joins entries in insertion order, for example {a=1, b=2} gives "a=1,b=2". An empty map gives
   * null, so no attribute is written.
   */
  private String formatExtendedAttributes(Map<String,String> attributes)
  {
    if (attributes == null)
      return null;
    StringBuilder buffer = new StringBuilder();
    for (Map.Entry<String,String> e : attributes.entrySet())
    {
      if (buffer.length() > 0)
        buffer.append(',');
      buffer.append(e.getKey()).append('=').append(e.getValue());
    }
    return buffer.length() == 0 ? null : buffer.toString();
  }
  
  /**
   * Splits on commas and then on "=", keeping only pairs with exactly two parts, so "a=1,b,c=2=3"
   * gives {a=1}. Keys and values that contain "," or "=" therefore cannot round-trip. An empty
   * result gives null.
   */
  private Map<String,String> parseExtendedAttributes(String text)
  {
    if (text == null)
      return null;
    String[] keyValuePairs = text.trim().split(","); //$NON-NLS-1$
    Map<String,String> newMap = new LinkedHashMap<String,String>();
    for (String pair : keyValuePairs)
    {
      String[] parts = pair.trim().split("="); //$NON-NLS-1$
      if (parts.length == 2)
        newMap.put(parts[0], parts[1]);
    }
    return newMap.size() == 0 ? null : newMap;
  }
  
  @Override
  protected void parse(XMLStreamReader r) throws XMLStreamException
  {
    DriverFactoryBase factory = ((NativeMetaObjectMap)this.nativeMap).getFactory();
    singular = r.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "singular");
    plural = r.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "plural");
    List<Endpoint> endpoints = new ArrayList<Endpoint>();
    String endpoint;
    int cnt;
    // Endpoints are read from "paths1", "paths2" and so on until the first missing index, each
    // with an optional "identityPath<n>" flag.
    for (cnt = 1;; ++cnt)
    {
      endpoint  = r.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "paths" + cnt);
      if (endpoint == null)
        break;
      boolean isId = NumberUtil.isTrue(r.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "identityPath" + cnt)); 
      endpoints.add(new Endpoint(factory, endpoint, isId));
    }
    // Unlike the property-map constructor, no endpoints here gives a null paths array, which
    // prependPath, appendPath and the copy constructor cannot handle.
    paths = endpoints.isEmpty() ? null : endpoints.toArray(new Endpoint[endpoints.size()]);
    insertPath = r.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "pathsi"); 
    deletePath = r.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "pathsd"); 
    updatePath = r.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "pathsu"); 
    fieldList = r.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "fieldList"); 
    bulkable = r.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "bulkable");
    // csvHeaders defaults to true and is false only when the attribute is explicitly false. This
    // matches persistNativeAttributes, which writes the attribute only for false.
    csvHeaders = !NumberUtil.isFalse(r.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "csvHeaders"));
    extendedAttributes = parseExtendedAttributes(r.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "extendedAttributes"));
    filter = r.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "filter"); 
    // The paging info read from XML gets no global parent, unlike PagingSettings, which uses the
    // factory's global paging info.
    pagingInfo = new PagingInfo(null, PagingInfo.read(r));
    super.parse(r);
  }

  @Override
  protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException
  {
    // singular and plural are written only when they differ from the name, and parse leaves them
    // null when absent.
    if ((singular != null) && !getName().equals(singular))
      writeNativeAttribute(writer, "singular", singular); 
    if ((plural != null) && !getName().equals(plural))
      writeNativeAttribute(writer, "plural", plural); 
    writeNativeAttribute(writer, "fieldList", getFieldList());
    if (pagingInfo != null)
      pagingInfo.persist(writer);
    if (!StringUtils.isEmpty(getFilter()))
      writeNativeAttribute(writer, "filter", getFilter()); 
    if (getBulkable() != null)
      writeNativeAttribute(writer, "bulkable", getBulkable());
    if (!isCsvHeaders())
      writeNativeAttribute(writer, "csvHeaders", "false");
    // Endpoints are written as 1-based "paths<n>" attributes, with "identityPath<n>" added only
    // for identity paths, matching the loop in parse.
    if (getPaths() != null)
      for (int cnt = 1; cnt <= getPaths().length; cnt++)
      {
        writeNativeAttribute(writer, "paths" + cnt, getPaths()[cnt - 1].toString());
        if (getPaths()[cnt - 1].isIdentity())
          writeNativeAttribute(writer, "identityPath" + cnt, "true");
      }
    if (insertPath != null)
      writeNativeAttribute(writer, "pathsi", getInsertPath());
    if (deletePath != null)
      writeNativeAttribute(writer, "pathsd", getDeletePath());
    if (updatePath != null)
      writeNativeAttribute(writer, "pathsu", getUpdatePath());
    writeNativeAttribute(writer, "extendedAttributes", formatExtendedAttributes(extendedAttributes));
    super.persistNativeAttributes(writer);
  }
  
  /**
   * Empty or null values are skipped, so null settings leave no attribute rather than an empty
   * one.
   */
  private void writeNativeAttribute(XMLStreamWriter writer, String attributeName, String value) throws XMLStreamException
  {
    if (!StringUtils.isEmpty(value))
      writer.writeAttribute("z", "http://datadirect.com/cloud/native/zephyr", attributeName, value);
  }
  
  public PagingMode getPagingConfig()
  {
    return pagingInfo.getMode();
  }
  
  /**
   * A name equal to the object name is stored as null, and getSingularName then falls back to
   * getName.
   */
  public void setSingularName(String singular)
  {
    this.singular = getName().equals(singular) ? null : singular;
  }
  
  @Override
  public String getSingularName()
  {
    return singular == null ? getName() : singular;
  }
  
  public void setPluralName(String plural)
  {
    this.plural = getName().equals(plural) ? null : plural;
  }
  
  public String getPluralName()
  {
    return plural == null ? getName() : plural;
  }

  @Override
  public Endpoint[] getPaths()
  {
    return paths;
  }

  public void setDeletePath(String path)
  {
    this.deletePath = path;
  }
  
  public String getDeletePath()
  {
    return deletePath;
  }
  
  public void setInsertPath(String path)
  {
    this.insertPath = path;
  }
  
  public String getInsertPath()
  {
    return insertPath;
  }
  
  public void setUpdatePath(String path)
  {
    this.updatePath = path;
  }
  
  public String getUpdatePath()
  {
    return updatePath;
  }

  public void setFieldList(String fieldList)
  {
    this.fieldList = fieldList;
  }
  
  public String getFieldList()
  {
    return fieldList;
  }
  
  public String getFilter()
  {
    return filter;
  }

  public String getPageSizeParam()
  {
    return pagingInfo.getRowOffsetParameter();
  }
  
  public String getFirstPageParam()
  {
    return pagingInfo.getPageNumberParameter();
  }
  
  public String getFirstRowParam()
  {
    return pagingInfo.getPageSizeParameter();
  }
  
  public String getNextElementParam()
  {
    return pagingInfo.getNextPageElement();
  }
  
  public String getNextParam()
  {
    return pagingInfo.getNextPageParameter();
  }

  public String getTotalResultsParam()
  {
    return pagingInfo.getTotalRowsElement();
  }
  
  public String getHasMoreParam()
  {
    return pagingInfo.getHasMoreElement();
  }
  
  public void setBulkable(String bulkable)
  {
    this.bulkable = bulkable;
  }
  
  public String getBulkable()
  {
    return bulkable;
  }
  
  public boolean isCsvHeaders()
  {
    return csvHeaders;
  }
  
  /**
   * Builds a one-longer array with the new endpoint at index 0. paths must not be null.
   */
  public void prependPath(Endpoint newEndpoint)
  {
    Endpoint[] newPaths = new Endpoint[paths.length + 1];
    newPaths[0] = newEndpoint;
    System.arraycopy(paths, 0, newPaths, 1, paths.length);
    paths = newPaths;
  }
  
  /**
   * Builds a one-longer array with the new endpoint last. paths must not be null.
   */
  public void appendPath(Endpoint newEndpoint)
  {
    Endpoint[] newPaths= new Endpoint[paths.length + 1];
    System.arraycopy(paths, 0, newPaths, 0, paths.length);
    newPaths[paths.length] = newEndpoint;
    paths = newPaths;
  }
  
  public String getExtendedAttribute(String name)
  {
    return extendedAttributes == null ? null : extendedAttributes.get(name);
  }
  
  /**
   * A null value removes the key, and the map is reset to null once empty so formatting yields
   * null. A non-null value creates the map on first use.
   */
  public void setExtendedAttribute(String name, String value)
  {
    if ((extendedAttributes == null) && (value == null))
      return;
    if (value == null)
    {
      extendedAttributes.remove(name);
      if (extendedAttributes.size() == 0)
        extendedAttributes = null;
    }
    else
    {
      if (extendedAttributes == null)
        extendedAttributes = new LinkedHashMap<String,String>();
      extendedAttributes.put(name, value);
    }
  }

  public String getExtendedAttributesString()
  {
    return formatExtendedAttributes(extendedAttributes);
  }
  
  public void setExtendedAttributes(String value)
  {
    extendedAttributes = parseExtendedAttributes(value);
  }
}
