/*
 * Holds an adapter's native metadata and persists it to XML in the "z" namespace: base URI, fixed
 * retry delay, flattened connection properties and REST actions grouped by operation and code.
 * parseNativeAttributes and parseCustomElement rebuild the same state when reading.
 * createMetaPackageFromProperties turns the factory's "table*suffix" properties into table objects
 * and records view queries as pending views. Type metadata queries use the type id directly as an
 * index into the factory's type factory. Literal prefixes and suffixes, and column precision and
 * scale, are derived from JDBC type codes.
 */
package com.ellefen.jdbc.sforce.phoenix.api;

import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ellefen.jdbc.sforce.phoenix.api.core.OperationType;
import com.ellefen.jdbc.sforce.phoenix.api.core.RestAction;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnDef;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaDatabase;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaPackage;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.NativeMetaData;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.TableType;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueConverter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.TableMetaObject;
import com.ellefen.jdbc.sforce.phoenix.sql.types.ColumnType;
import com.ellefen.jdbc.sforce.portal.impl.props.ConfigProperties;
import com.ellefen.portal.api.MetadataAPI;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Native meta-data for an adapter instance: type information taken from the driver factory,
 * connection properties and REST actions, which are persisted as native XML attributes and
 * elements.
 */
public abstract class ZephyrMetadataApi extends NativeMetaData implements MetadataAPI
{
   protected final ConfigProperties configOptions;
   protected final DriverFactoryBase factory;
   protected String baseUri;
   /**
    * -1 means unset: it is not persisted, and getFixedRetryDelay then reports 1000.
    */
   protected int fixedRetryDelay;
   /**
    * Null whenever empty, which is what getConnectionProperty and persistNativeAttributes test.
    * Array values are flattened as name[0], name[1], and so on.
    */
   protected Map<String, String> connectionProperties = null;
   /**
    * Keyed by code + 1000 * operation ordinal, as built in parseCustomElement.
    */
   protected Map<Integer, List<RestAction>> restActionMap = null;

   public static final String DELETE_FLAG_ATTR = "deleteFlag";
   public static final String TIMESTAMP_ATTR = "timestamp";
   public static final String FORMATTING_ATTR = "formatting";
   public static final String REGEX_ATTR = "regex";
   public static final String BASE_ATTR = "base";
   public static final String CONN_ATTR = "conn";
   public static final String DELAY_ATTR = "delay";
   public static final String ECHOED_ATTR = "echoed";
   public static final String NOT_KEY_ATTR = "notKey";
   public static final String HEADER_ATTR = "header";
   public static final String NATIVE_NAMESPACE_URI = "http://datadirect.com/cloud/native/zephyr";
   public static final String PREFIX = "z";

   public ZephyrMetadataApi(MetaDatabase n, DriverFactoryBase factory, ConfigProperties configOptions)
   {
      super(n);

      this.factory = factory;

      this.configOptions = configOptions;

      this.baseUri = null;

      this.fixedRetryDelay = -1;
   }

   public final DriverFactoryBase getFactory()
   {
      return this.factory;
   }

   public final ConfigProperties getConfigOptions()
   {
      return this.configOptions;
   }

   public final String getBaseUri()
   {
      return this.baseUri;
   }

   public void setBaseURI(String uri)
   {
      this.baseUri = uri;
   }

   public void setFixedRetryDelay(int delay)
   {
      // Any negative delay collapses to -1, so -5 becomes unset rather than being stored.
      this.fixedRetryDelay = Math.max(-1, delay);
   }

   public int getFixedRetryDelay()
   {
      return (this.fixedRetryDelay >= 0 ? this.fixedRetryDelay : 1 * 1000);
   }

   @Override
   protected void persistNativeAttributes(XMLStreamWriter writer)
      throws XMLStreamException
   {
      writer.writeNamespace("z", NATIVE_NAMESPACE_URI);

      if (!StringUtils.isEmpty(this.baseUri))
         writer.writeAttribute("base", this.baseUri);

      if (this.fixedRetryDelay >= 0)
         writer.writeAttribute("delay", Integer.toString(this.fixedRetryDelay));

      if (this.connectionProperties != null)
      {
         int index = 0;

         // Entries are numbered conn1, conn2 and up with no gaps, because parseNativeAttributes
         // stops at the first missing index.
         for (Map.Entry<String, String> entry : this.connectionProperties.entrySet())
            writer.writeAttribute(CONN_ATTR + (++ index), entry.getKey() + ':' + entry.getValue());
      }
   }

   @Override
   protected void persistNativeElements(XMLStreamWriter writer)
      throws XMLStreamException
   {
      if (this.restActionMap != null)
      {
         for (Map.Entry<Integer, List<RestAction>> entry : this.restActionMap.entrySet())
         {
            for (RestAction action : entry.getValue())
            {
               action.write(writer, entry.getKey());
            }
         }
      }
   }

   @Override
   public void parseNativeAttributes(XMLStreamReader reader)
      throws XMLStreamException
   {
      super.parseNativeAttributes(reader);

      String uri = reader.getAttributeValue(null, BASE_ATTR);

      this.baseUri = (StringUtils.isEmpty(uri) ? null : uri);

      this.fixedRetryDelay = getAttributeValue(reader, null, DELAY_ATTR, -1);

      String value;

      // Splits at the first ':', so "conn1" = "user:a:b" restores key "user" with value "a:b".
      for (int i = 1; (value = reader.getAttributeValue(null, CONN_ATTR + i)) != null; ++ i)
      {
         int p = value.indexOf(':');

         setConnectionProperty(value.substring(0, p), value.substring(p + 1) );
      }
   }

   @Override
   protected boolean parseCustomElement(XMLStreamReader reader)
      throws XMLStreamException
   {
      if (!reader.getLocalName().equals("Action"))
         return false;

      int code = getAttributeValue(reader, null, "code", 0);

      // Each Action element is grouped into a list by its key; for example, code 5 with operation
      // ordinal 2 goes to key 2005, and several actions may share it.
      OperationType op = OperationType.valueOf( reader.getAttributeValue(null, "operation") );

      if (this.restActionMap == null)
         this.restActionMap = new HashMap<Integer, List<RestAction>>();

      // actions are keyed by operation ordinal * 1000 + code
      List<RestAction> lac = this.restActionMap.get(code + (1000 * op.ordinal()));

      if (lac == null)
      {
         lac = new LinkedList<RestAction>();

         this.restActionMap.put(code + (1000 * op.ordinal()), lac);
      }

      // After the action is read, the following loop skips ahead to the closing Action tag, so
      // parsing resumes after this element; elements not named Action return false and are not
      // consumed here.
      lac.add(RestAction.read(reader));

      while (reader.next() != XMLStreamConstants.END_ELEMENT || !reader.getLocalName().equals("Action")) ;

      return true;
   }

   public void setConnectionProperty(String name, String value)
   {
      // Removing first also drops indexed entries, so a scalar replaces an earlier array value,
      // and a null value only removes.
      removeConnectionProperty(name);

      if (value != null)
      {
         if (this.connectionProperties == null)
            this.connectionProperties = new HashMap<String, String>();

         this.connectionProperties.put(name, value);
      }
   }

   public void setConnectionProperty(String name, String[] value)
   {
      removeConnectionProperty(name);

      if (value != null && value.length != 0)
      {
         int index = 0;

         // Null elements are skipped without leaving a gap: {"a", null, "b"} is stored as
         // name[0]="a" and name[1]="b".
         for (String s : value)
            if (s != null)
               setConnectionProperty(name + "[" + index ++ + "]", s);
      }
   }

   @Override
   public Object getConnectionProperty(String name)
   {
      if (this.connectionProperties == null)
         return null;

      // An exact key wins; otherwise name[0], name[1] and so on are collected until the first
      // missing index and returned as a String[].
      String value = this.connectionProperties.get(name);

      if (value != null)
         return value;

      value = this.connectionProperties.get(name + "[0]");

      if (value == null)
         return null;

      ArrayList<String> values = new ArrayList<String>();

      for (int i = 1; value != null; ++ i)
      {
         values.add( value );

         value = this.connectionProperties.get(name + '[' + i + ']');
      }

      return values.toArray(new String[values.size()]);
   }

   public boolean hasConnectionProperty(String name)
   {
      return this.connectionProperties != null && (this.connectionProperties.containsKey(name) || this.connectionProperties.containsKey(name + "[0]"));
   }

   private void removeConnectionProperty(String name)
   {
      if (this.connectionProperties == null)
         return;

      this.connectionProperties.remove(name);

      name += '[';

      // Iterates over a copy of the keys so entries can be removed while looping; every key
      // starting with "name[" is dropped.
      for (String key : new HashSet<String>(this.connectionProperties.keySet()))
         if (key.startsWith(name))
            this.connectionProperties.remove(key);

      // Reset to null when empty, to keep the null-means-empty rule that the other members rely
      // on.
      if (this.connectionProperties.size() == 0)
         this.connectionProperties = null;
   }

   protected NativePackage createMetaPackageFromProperties()
   {
      NativePackage pkg = (NativePackage) createNativePackage();

      pkg.setName( getFactory().getDriver().toUpperCase() );

      List objects = new ArrayList<>();

      // Pending views are rebuilt from scratch on each call.
      this.pendingViews = null;

      for (Map.Entry<Object, Object> entry : this.factory.getProperties().entrySet())
      {
         String key = (String) entry.getKey();

         if (!(key.endsWith("*path1") || key.endsWith("*virtual") || key.endsWith("*view") || key.endsWith("*bulk")) )
            continue;

         // The table name is the text before the first '*': "Orders*view" gives "Orders". Each
         // matching key yields its own TableMetaObject.
         String tableName = key.substring(0, key.indexOf('*'));

         TableMetaObject obj = new TableMetaObject(pkg, this.factory.getProperties(), tableName);

         if (key.endsWith("*view"))
         {
            // The property value of a "*view" key is recorded as that view's pending query.
            addPendingView(tableName, (String) entry.getValue());
            
            obj.setTableType(TableType.VIEW);
         }

         objects.add(obj);
      }

      if (!objects.isEmpty())
         pkg.addMetaObjects(objects);

      return pkg;
   }

   private Map<String, String> pendingViews = null;
   private Set<String> pendingViewNames = null;

   public final Map<String, String> getPendingViews()
   {
      if (this.pendingViews == null)
         return null;

      // Returns a copy in insertion order, so callers cannot change the pending set.
      Map<String, String> map = new LinkedHashMap<String, java.lang.String>();

      map.putAll(this.pendingViews);

      return map;
   }

   public final void addPendingView(String n, String q)
   {
      if (this.pendingViews == null)
      {
         this.pendingViews = new LinkedHashMap<String, java.lang.String>();

         this.pendingViewNames = new HashSet<String>();
      }

      this.pendingViews.put(n, q);

      // Names are also kept upper-cased, so hasPendingView matches case-insensitively.
      this.pendingViewNames.add(n.toUpperCase());
   }

   public final boolean hasPendingView(String n)
   {
      return this.pendingViews != null && this.pendingViewNames.contains(n.toUpperCase());
   }

   @Override
   protected MetaPackage createNativePackage()
   {
      return new NativePackage(this);
   }

   @Override
   public int getNativeTypeCount()
   {
      return (this.factory == null ? 0 : this.factory.getTypeFactory().getCount());
   }

   @Override
   public String getNativeTypeName(int index)
   {
      return this.factory.getTypeFactory().getType(index).getExternalNativeName();
   }

   @Override
   public int getTypeIdCount()
   {
      return getNativeTypeCount();
   }

   @Override
   public int getTypeId(int typeId)
   {
      // Type ids are the same as type factory indexes, so every getType(typeId) call below indexes
      // the factory directly.
      return typeId;
   }

   @Override
   public String getTypeName(int typeId)
   {
      return this.factory.getTypeFactory().getType(typeId).getInternalNativeName();
   }

   @Override
   public int getTypeSqlType(int typeId)
   {
      return this.factory.getTypeFactory().getType(typeId).getSqlType();
   }

   public int getJavaType(int typeId)
   {
      return this.factory.getTypeFactory().getType(typeId).getJavaType();
   }

   public ValueType2 getPxSqlType(int typeId)
   {
      return this.factory.getTypeFactory().getType(typeId).getPxSqlType();
   }

   @Override
   public Integer getTypePrecision(int typeId)
   {
      return this.factory.getTypeFactory().getType(typeId).getJDBCPrecision();
   }

   @Override
   public Integer getTypeNullable(int typeId)
   {
      return this.factory.getTypeFactory().getType(typeId).isNullable() ? ResultSetMetaData.columnNullable : ResultSetMetaData.columnNoNulls;
   }

   @Override
   public String getTypeCreateParams(int typeId)
   {
      return null;
   }

   @Override
   public Boolean getTypeCaseSensitive(int typeId)
   {
      return this.factory.getTypeFactory().getType(typeId).isCaseSensitive();
   }

   @Override
   public Boolean getTypesUnsignedAttribute(int typeId)
   {
      return this.factory.getTypeFactory().getType(typeId).getUnsignedAttributes();
   }

   @Override
   public Boolean getTypeFixedPrecScale(int typeId)
   {
      return Boolean.FALSE;
   }

   @Override
   public Boolean getTypeAutoIncrement(int typeId)
   {
      return this.factory.getTypeFactory().getType(typeId).isAutoIncrement();
   }

   @Override
   public String getTypeLocalName(int typeId)
   {
      return getNativeTypeName(typeId);
   }

   @Override
   public Integer getTypeMinScale(int typeId)
   {
      return this.factory.getTypeFactory().getType(typeId).getMinScale();
   }

   @Override
   public Integer getTypeMaxScale(int typeId)
   {
      return this.factory.getTypeFactory().getType(typeId).getMaxScale();
   }

   @Override
   public Integer getTypeNumPrecRadix(int typeId)
   {
      return this.factory.getTypeFactory().getType(typeId).getPrecisionRadix();
   }

   @Override
   public Integer getTypeRank(int typeId)
   {
      return this.factory.getTypeFactory().getType(typeId).getRank();
   }

   @Override
   public Integer getColumnPrecision(ColumnDef c)
   {
      // A precision of 0 falls back to the column length.
      return (c.getPrecision() == 0 ? Integer.valueOf(c.getLength()) : Integer.valueOf(c.getPrecision()));
   }

   @Override
   public Integer getColumnScale(ColumnDef c)
   {
      // Scale is reported only for the listed JDBC type codes, such as 3 (DECIMAL) and 93
      // (TIMESTAMP); every other type yields null.
      switch (c.getSqlType())
      {
         case -6 :
         case 2  :
         case 3  :
         case 4  :
         case 5  :
         case 6  :
         case 8  :
         case 25 :
         case 92 :
         case 93 :
         case 94 :
         case 95 :
            return ValueConverter.cachedInteger(c.getScale());
      }

      return null;
   }

   @Override
   public String getLiteralPrefix(int typeId)
   {
      int jdbcType = getTypeSqlType(typeId);

      ColumnType type = ColumnType.forSqlType(jdbcType);

      // Date and time types get keyword prefixes such as "TIMESTAMP '", binary types get "X'", and
      // every remaining type uses its suffix as its prefix: "'" for strings and intervals, null
      // for numbers.
      switch (jdbcType)
      {
         case 92 :
         case 94 :
            return "TIME '";
         case 93 :
         case 95 :
            return "TIMESTAMP '";
         case 91 :
            return "DATE '";
      }

      if (type.isBinary())
         return "X'";

      return getLiteralSuffix(typeId);
   }

   @Override
   public String getLiteralSuffix(int typeId)
   {
      ColumnType type = ColumnType.forSqlType( getTypeSqlType(typeId) );

      return (type.isBinary() || type.isString() || type.isDateTime() || type.isInterval() ? "'" : null);
   }

   @Override
   public abstract int getExpectedVersion();

   @Override
   public abstract String getRowIdColumnName();

   @Override
   public abstract String getDatabaseVersion();

   @Override
   public String getNativeAdapterVersion()
   {
      return this.factory.getBuildNumber();
   }

   public void setRestActionMap(Map<Integer, List<RestAction>> restActionMap)
   {
      this.restActionMap = restActionMap;
   }

   public Map<Integer, List<RestAction>> getConfigRESTActionMap(AbstractRestSession session, HttpRequestBase operation)
   {
      // The session and request are ignored; the same stored map is returned for every call.
      return this.restActionMap;
   }

   public List<String> getMetadataProcedures()
   {
      return null;
   }
}
