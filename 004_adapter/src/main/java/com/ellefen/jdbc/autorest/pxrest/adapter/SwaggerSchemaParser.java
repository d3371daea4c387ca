/*
 * Builds REST table metadata from an OpenAPI or Swagger JSON document. parseSpec detects the spec
 * kind and loads the shared metadata. It then makes one table for each path whose GET 200
 * application/json response has a schema. Path parameters become synthetic columns, and the schema
 * is walked recursively into columns and nested LIST or UDT containers. Tables are visited
 * shortest path first, and a path ending in a {param} segment is folded into its parent table when
 * their field signatures match. parseSpec sets specKind and scanner, which the later steps read,
 * so it must run first.
 */
package com.ellefen.jdbc.autorest.pxrest.adapter;

import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.JsonNode;
import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.node.ArrayNode;
import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.node.ObjectNode;
import com.ellefen.jdbc.autorest.phoenix.api.ApiContext;
import com.ellefen.jdbc.autorest.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.autorest.phoenix.api.core.ApiUtil;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.MetadataNode;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.NodeContainer;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.NodeKind;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.SizeStrategy;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.SpecMetadataLoader;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.TableContainer;
import com.ellefen.jdbc.autorest.phoenix.api.zephyr.RestPath;
import com.ellefen.jdbc.autorest.pxrest.scanner.ScanSettings;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class SwaggerSchemaParser
{
  private final RestCatalogBase schemaRoot;
  /**
   * Either OpenAPI or Swagger; used only in error messages.
   */
  private String specKind;
  /**
   * Kept from parseSpec so that schemaSignature can serialize fields with it.
   */
  private ScanSettings scanner;



  public SwaggerSchemaParser(RestCatalogBase schemaRoot)
  {
    this.schemaRoot = schemaRoot;
  }



  /**
   * Returns false when neither an openapi nor a swagger text field exists. It also returns false
   * when paths is not an object, but by then the SpecMetadataLoader has already loaded into
   * schemaRoot.
   */
  public boolean parseSpec(ApiContext context,
                           ScanSettings scanner,
                           URI src,
                           JsonNode swagger)
  {
    this.scanner = scanner;
    specKind = "OpenAPI";
    // When both keys are present, openapi wins.
    String version = childText(swagger, "openapi");
    if (version == null)
    {
      version = childText(swagger, "swagger");
      specKind = "Swagger";
    }

    if (version == null)
    {
      return false;
    }

    try
    {
      (new SpecMetadataLoader()).load(context,
                                      schemaRoot,
                                      src.toString(),
                                      swagger,
                                      null);
    }
    catch (IOException ex)
    {
      // IOException is checked, so it is rethrown wrapped as an API error.
      throw ErrorFactory.wrap(ex);
    }

    ObjectNode paths = childObject(swagger, "paths");
    if (paths == null)
    {
      return false;
    }
    ArrayList<RestSchemaPackage> pkgList = new ArrayList<RestSchemaPackage>();
    RestSchemaPackage core = schemaRoot.getOrCreatePackage(pkgList, true);
    schemaRoot.setDatabaseVersion(version);
    ArrayList<Entry<String, JsonNode>> paramSchemas = new ArrayList<Entry<String, JsonNode>>();
    // The TreeMap uses keyComparator, so /pets always comes before /pets/{id}; orderTables relies
    // on a parent path being seen before its children.
    Map<String, RestTable> unorderedTables = new TreeMap<String, RestTable>(keyComparator);

    for (Iterator<Entry<String, JsonNode>> path = paths.fields(); path.hasNext(); )
    {
      Entry<String, JsonNode> pathNode = path.next();
      // childObject returns null at any missing or non-object step. A break anywhere along
      // get.responses.200.content.application/json.schema therefore skips the path.
      ObjectNode properties = childObject(
                              childObject(
                                childObject(
                                  childObject(
                                    childObject(
                                      childObject(
                                        pathNode.getValue(), "get"),
                                      "responses"), "200"), "content"), "application/json"), "schema");
      if (properties != null)
      {
        RestTable table = new RestTable(core);
        table.setName(toClassName(pathNode.getKey()));
        RestPath[] paths1 = new RestPath[1];
        paths1[0] = new RestPath(context.getFactory(), pathNode.getKey(), false);
        table.setPaths(paths1);
        ArrayNode params = childArray(pathNode.getValue(), "parameters");
        if (params != null)
        {
          for (int i = 0; i < params.size(); i++)
          {
            JsonNode paramNode = elementObject(params, i);
            JsonNode in = paramNode == null ? null : paramNode.get("in");
            // Only parameters whose "in" is "path" become columns; query, header and other
            // parameters are ignored. These columns start synthetic and non-nullable.
            // addProperties clears the synthetic mark when the response schema has a property of
            // the same name and the column has no source.
            if (in != null && "path".equals(in.asText()))
            {
              ColumnMetadataExtras column = new ColumnMetadataExtras(table,
                                                                            toSqlType(childObject(paramNode, "schema")));
              column.setName(childText(paramNode, "name"));
              column.setRequired(childBoolean(paramNode, "required"));
              column.setNullable(false);
              column.setSynthetic(true);
              table.addChild(column);
            }
          }
        }
        addSchema(table, properties);
        // A path whose schema produced no fields is dropped and takes no part in ordering.
        if (table.getFieldCount() > 0)
        {
          table.initialize(context);
          unorderedTables.put(pathNode.getKey(), table);
        }
      }
    }
    // The package gets only the kept tables; a merged table survives only as an extra path of its
    // parent.
    core.setTables(orderTables(unorderedTables));
    schemaRoot.setPackages(pkgList);
    return true;
  }



  /**
   * Drops every '/' and everything from '{' to '}'. Example: /pets/{petId}/toys becomes petstoys.
   * When nothing remains, as for / or /{id}, the name is T plus the path's hash code, which may be
   * negative.
   */
  private String toClassName(String path)
  {
    int len = path.length();
    char[] name = new char[len];
    int ix2 = 0;
    boolean skip = false;
    for (int ix = 0; ix < len; ix++)
    {
      char ch = path.charAt(ix);
      switch (ch)
      {
        case '/':
          break;
        case '{':
          skip = true;
          break;
        case '}':
          skip = false;
          break;
        default:
          if (!skip)
          {
            name[ix2++] = ch;
          }
          break;
      }
    }
    if (ix2 == 0)
    {
      return "T" + path.hashCode();
    }
    return new String(name, 0, ix2);
  }



  /**
   * Tries the top-level response schema in this order: array with items, object with properties,
   * allOf, anyOf, oneOf, then bare items. An array or object missing its items or properties falls
   * through to the later checks. If none apply, error 9813 is thrown; a null or empty schema adds
   * nothing.
   */
  private void addSchema(TableContainer table,
                         ObjectNode properties)
  {
    if (properties == null || properties.size() == 0)
    {
      return;
    }
    if ("array".equals(childText(properties, "type")))
    {
      ObjectNode items = childObject(properties, "items");
      if (items != null)
      {
        addItemSchema(table, items);
        return;
      }
    }

    if ("object".equals(childText(properties, "type")))
    {
      ObjectNode props = childObject(properties, "properties");
      if (props != null)
      {
        addProperties(table, props);
        return;
      }
    }

    // childArray treats an empty array as absent, so an empty allOf falls through to anyOf.
    ArrayNode a = childArray(properties, "allOf");
    if (a != null)
    {
      addCompositeSchema("allOf", table, a);
      return;
    }

    a = childArray(properties, "anyOf");
    if (a != null)
    {
      addCompositeSchema("anyOf", table, a);
      return;
    }

    a = childArray(properties, "oneOf");
    if (a != null)
    {
      addCompositeSchema("oneOf", table, a);
      return;
    }
    // no type and no composition: fall back to the "items" schema, otherwise the schema is invalid.
    ObjectNode items = childObject(properties, "items");
    if (items != null)
    {
      addItemSchema(table, items);
      return;
    }
    throw ErrorFactory.create(9813, new Object[]{specKind, properties.toString()});
  }



  // Adds the columns described by an array's item schema.
  private void addItemSchema(NodeContainer container,
                             ObjectNode properties)
  {
    if (properties.size() == 0)
    {
      return;
    }
    // toSqlType turns a typeless schema with anyOf into VarChar, so here it becomes one column. A
    // typeless schema with allOf becomes object; with no properties it reaches the allOf branch
    // below.
    String type = toSqlType(properties);
    if ("object".equals(type))
    {
      ObjectNode props = childObject(properties, "properties");
      if (props != null)
      {
        addProperties(container, props);
        return;
      }
    }
    else if ("array".equals(type))
    {
      addArrayItems(container, properties);
      return;
    }
    else if (type != null)
    {
      // A scalar item becomes a single column with an empty name, standing for the array element
      // itself.
      ColumnMetadataExtras column = new ColumnMetadataExtras(container, type);
      column.setName("");
      container.addChild(column);
      return;
    }

    ArrayNode a = childArray(properties, "allOf");
    if (a != null)
    {
      addCompositeSchema("allOf", container, a);
      return;
    }

    a = childArray(properties, "anyOf");
    if (a != null)
    {
      addCompositeSchema("anyOf", container, a);
      return;
    }

    a = childArray(properties, "oneOf");
    if (a != null)
    {
      addCompositeSchema("oneOf", container, a);
      return;
    }

    throw ErrorFactory.create(9813, new Object[]{specKind, properties.toString()});
  }



  /**
   * Each property becomes a child of container. A scalar becomes a column named after the
   * property. An object with properties becomes a UDT filled recursively, and an object without
   * properties becomes an opaque LIST. An array becomes a LIST filled by addArrayItems. For
   * scalars, an existing child of the same name, such as a path parameter, is reused rather than
   * duplicated.
   */
  private void addProperties(NodeContainer container,
                             ObjectNode properties)
  {
    for (Iterator<Entry<String, JsonNode>> columns = properties.fields();
         columns.hasNext(); )
    {
      Entry<String, JsonNode> column = columns.next();
      String type = toSqlType(column.getValue());
      MetadataNode col = container.getChild(column.getKey());
      ColumnMetadataExtras restCol = (col instanceof ColumnMetadataExtras)
                                            ? (ColumnMetadataExtras)col : null;
      if (restCol != null && restCol.getSource() == null)
      {
        restCol.setSynthetic(false);
      }
      if ("object".equals(type))
      {
        ObjectNode innerProperties = childObject(column.getValue(), "properties");
        if (innerProperties == null)
        {
          // object is represented as an array of json strings.
          StructAdapter innerContainer = new StructAdapter(container,
                                                                             NodeKind.LIST,
                                                                             0);
          innerContainer.setOpaque(true);
          innerContainer.setSizeStrategy(SizeStrategy.JSONIFY, 0);
          innerContainer.setName(column.getKey());
          container.addChild(innerContainer);
        }
        else
        {
          StructAdapter innerContainer = new StructAdapter(container,
                                                                             NodeKind.UDT,
                                                                             0);
          innerContainer.setName(column.getKey());
          container.addChild(innerContainer);
          addProperties(innerContainer, innerProperties);
        }
      }
      else if ("array".equals(type))
      {
        ObjectNode items = childObject(column.getValue(), "items");
        if (items == null)
        {
          // Error 9814 reports the array schema and its missing items key.
          throw ErrorFactory.create(9814,
                                    new Object[]{specKind,
                                                 "array",
                                                 "items",
                                                 column.getValue().toString()});
        }
        StructAdapter innerContainer = new StructAdapter(container,
                                                                           NodeKind.LIST,
                                                                           0);
        innerContainer.setName(column.getKey());
        container.addChild(innerContainer);
        addArrayItems(innerContainer, items);
      }
      else
      {
        // When a column with this name already exists, nothing is added, so its type stays as set
        // by the path parameter.
        if (restCol == null)
        {
          ColumnMetadataExtras scalarCol = new ColumnMetadataExtras(container, type);
          scalarCol.setName(column.getKey());
          container.addChild(scalarCol);
        }
      }
    }
  }



  private void addArrayItems(NodeContainer container,
                             ObjectNode items)
  {
    // Works like addProperties but for a single array element, so every child it adds has an empty
    // name. Each array nesting level adds one LIST. Example: a property m of type array whose
    // items are arrays of integer gives LIST m, then LIST "", then an Integer column "".
    String itemType = toSqlType(items);
    if (itemType == null)
    {
      ArrayNode anyOf = childArray(items, "anyOf");
      if (anyOf != null)
      {
        itemType = "VarChar";
      }
    }

    if (itemType == null)
    {
      throw new RuntimeException("array without type: " + items.toString());
    }

    if ("object".equals(itemType))
    {
      ObjectNode innerProperties = childObject(items, "properties");
      if (innerProperties == null)
      {
        // object is represented as an array of json strings.
        StructAdapter innerContainer = new StructAdapter(container,
                                                                           NodeKind.LIST,
                                                                           0);
        innerContainer.setName("");
        innerContainer.setSizeStrategy(SizeStrategy.JSONIFY, 0);
        innerContainer.setOpaque(true);
        container.addChild(innerContainer);
      }
      else
      {
        StructAdapter innerContainer = new StructAdapter(container,
                                                                           NodeKind.UDT,
                                                                           0);
        innerContainer.setName("");
        container.addChild(innerContainer);
        addProperties(innerContainer, innerProperties);
      }
    }
    else if ("array".equals(itemType))
    {
      ObjectNode innerItems = childObject(items, "items");
      if (innerItems == null)
      {
        throw ErrorFactory.create(9814,
                                  new Object[]{specKind,
                                               "array",
                                               "items",
                                               items.toString()});
      }
      StructAdapter innerContainer = new StructAdapter(container,
                                                                         NodeKind.LIST,
                                                                         0);
      innerContainer.setName("");
      container.addChild(innerContainer);
      addArrayItems(innerContainer, innerItems);
    }
    else
    {
      ColumnMetadataExtras scalarCol = new ColumnMetadataExtras(container, itemType);
      scalarCol.setName("");
      container.addChild(scalarCol);
    }
  }



  /**
   * Members that are null or empty are skipped. For example, oneOf of {properties:{a}} and
   * {properties:{b}} gives fields a and b side by side in the same container. A member with
   * neither properties nor a nested composition throws 9817, naming the composition kind.
   */
  private void addCompositeSchema(String kind,
                                  NodeContainer table,
                                  ArrayNode children)
  {
    for (int i = 0; i < children.size(); i++)
    {
      JsonNode childSchema = children.get(i);
      if (childSchema == null || childSchema.size() == 0)
      {
        continue;
      }
      // The properties of every child schema are added as fields of the same container;
      // nested compositions are followed.

      if (childSchema.isObject() && "object".equals(childText(childSchema, "type")))
      {
        ObjectNode props = childObject(childSchema, "properties");
        if (props != null)
        {
          addProperties(table, props);
          continue;
        }
      }

      if (childSchema.path("properties").isObject())
      {
        ObjectNode properties = childObject(childSchema, "properties");
        addProperties(table, properties);
      }
      else if (childSchema.path("allOf").isArray())
      {
        addCompositeSchema("allOf", table, (ArrayNode)childSchema.get("allOf"));
      }
      else if (childSchema.path("anyOf").isArray())
      {
        addCompositeSchema("anyOf", table, (ArrayNode)childSchema.get("anyOf"));
      }
      else if (childSchema.path("oneOf").isArray())
      {
        addCompositeSchema("oneOf", table, (ArrayNode)childSchema.get("oneOf"));
      }
      else
      {
        throw ErrorFactory.create(9817,
                                  new Object[]{specKind,
                                               kind,
                                               childSchema.toString()});
      }
    }
  }



  // json schema "simple types" only.
  private String toSqlType(JsonNode schema)
  {
    // Format matching ignores case, and an empty format counts as absent. For example,
    // string/date-time gives Timestamp, integer/int64 gives BigInt, number with no format gives
    // Decimal, and string with an unlisted format gives VarChar. array and object are returned
    // unchanged for callers to expand. A missing type throws 9816 unless anyOf or allOf is
    // present. Any other type, or an integer or number format not listed (such as integer/int16),
    // throws 9815.
    String type = childText(schema, "type");
    String format = childText(schema, "format");
    if (type == null)
    {
      ArrayNode anyOf = childArray(schema, "anyOf");
      if (anyOf != null)
      {
        return "VarChar";
      }
      ArrayNode allOf = childArray(schema, "allOf");
      if (allOf != null)
      {
        return "object";
      }
    }
    if (type == null)
    {
      throw ErrorFactory.create(9816,
                                new Object[]{specKind,
                                             schema.toString()});
    }
    if (ApiUtil.isNullOrEmpty(format))
    {
      format = null;
    }
    switch (type)
    {
      case "boolean":
        return "Boolean";
      case "string":
        if (format == null)
        {
          return "VarChar";
        }
        switch (format.toLowerCase())
        {
          case "date":
            return "Date";
          case "date-time":
            return "Timestamp";
          case "password":
            return "VarChar";
          case "byte":
          case "base64":
            return "VarBinary";
          case "binary":
            return "VarBinary";
          case "email":
            return "VarChar";
          case "uuid":
          case "guid":
            return "GUID";
          case "uri":
          case "url":
            return "VarChar";
          case "hostname":
          case "ipv4":
          case "ipv6":
            return "VarChar";
          default:
            return "VarChar";
        }
      case "integer":
        if (format == null || "int32".equalsIgnoreCase(format))
        {
          return "Integer";
        }
        if ("int64".equalsIgnoreCase(format))
        {
          return "BigInt";
        }
        break;
      case "number":
        if (format == null || "decimal".equalsIgnoreCase(format))
        {
          return "Decimal";
        }
        if ("int".equalsIgnoreCase(format))
        {
          return "Integer";
        }
        if ("float".equalsIgnoreCase(format))
        {
          return "Float";
        }
        if ("double".equalsIgnoreCase(format))
        {
          return "Double";
        }
        break;
      case "array":
      case "object":
        return type;
      default:
        break;
    }
    throw ErrorFactory.create(9815,
                              new Object[]{specKind,
                                           schema.toString()});
  }



  private static ObjectNode childObject(JsonNode parent,
                                        String childName)
  {
    JsonNode child = parent == null ? null : parent.get(childName);
    return (child == null || !child.isObject()) ? null : (ObjectNode)child;
  }



  private static ObjectNode elementObject(JsonNode parent,
                                          int i)
  {
    JsonNode child = parent == null ? null : parent.get(i);
    return (child == null || !child.isObject()) ? null : (ObjectNode)child;
  }



  /**
   * Unlike the other helpers, it also reports an empty array as null, so callers treat [] as
   * missing.
   */
  private static ArrayNode childArray(JsonNode parent,
                                      String childName)
  {
    JsonNode child = parent == null ? null : parent.get(childName);
    return (child == null || !child.isArray() || child.size() == 0) ? null : (ArrayNode)child;
  }



  /**
   * Returns null for a missing key, JSON null, an object or an array. Scalars come back as text,
   * so true gives "true".
   */
  private static String childText(JsonNode parent,
                                  String childName)
  {
    JsonNode child = parent == null ? null : parent.get(childName);
    return (child == null || child.isObject() || child.isArray() || child.isNull())
             ? null : child.asText();
  }



  /**
   * JSON null is not excluded and gives false through asBoolean, while a text value "true" gives
   * true.
   */
  private static Boolean childBoolean(JsonNode parent,
                                      String childName)
  {
    JsonNode child = parent == null ? null : parent.get(childName);
    return (child == null || child.isObject() || child.isArray())
             ? null : Boolean.valueOf(child.asBoolean());
  }

  /**
   * Orders by length first, then lexicographically. For example, /b sorts before /aa, and /pets
   * before /pets/{id}.
   */
  private static class LengthThenAlphaComparator implements Comparator<String>
  {
    @Override
    public int compare(String a, String b)
    {
      int ld = a.length() - b.length();
      return ld == 0 ? a.compareTo(b) : ld;
    }

  }

  private static final Comparator<String> keyComparator = new LengthThenAlphaComparator();



  /**
   * Consumes allTables until it is empty. A table is merged when its path ends in a {param}
   * segment and its parent path is already kept with an identical signature. Its path is then
   * placed first in the parent's path array and the table itself is dropped; any other table is
   * kept in visiting order. Example: /pets and /pets/{id} with equal fields become one table with
   * paths [/pets/{id}, /pets].
   */
  private ArrayList<RestTable> orderTables(Map<String, RestTable> allTables)
  {
    Map<String, RestTable> orderedTables = new LinkedHashMap<String, RestTable>();
    HashMap<RestTable, String> signatures = new HashMap<RestTable, String>();
    for (; !allTables.isEmpty(); )
    {
      // Taking the first entry and removing it each pass walks the map in comparator order.
      Entry<String, RestTable> table = allTables.entrySet().iterator().next();
      RestTable newTable = table.getValue();
      RestTable parent = findParentTable(table, orderedTables, signatures);
      if (parent == null)
      {
        orderedTables.put(table.getKey(), newTable);
      }
      else
      {
        RestPath[] newPaths = new RestPath[parent.getPaths().length + 1];
        System.arraycopy(parent.getPaths(), 0, newPaths, 1, parent.getPaths().length);
        newPaths[0] = newTable.getPaths()[0];
        parent.setPaths(newPaths);
      }
      allTables.remove(table.getKey());
    }
    ArrayList<RestTable> newAllTables = new ArrayList<RestTable>(orderedTables.size());
    for (RestTable src : orderedTables.values())
    {
      newAllTables.add(src);
    }
    return newAllTables;
  }



  // the proposed parent is the current table with the last path component removed.
  // if the last path component is not a "{...}" element, then there is no parent.
  // if it is a {} element and the parent table has equivalent json/sql metadata,
  // then they can be collapsed.
  private RestTable findParentTable(Entry<String, RestTable> table,
                                    Map<String, RestTable> orderedTables,
                                    Map<RestTable, String> signatures)
  {
    String path = table.getKey();
    // The last segment must be exactly one {name} with no braces or slashes inside. /pets/{id}
    // matches; /pets/x{id} and /pets/{id}.json do not.
    if (!path.matches("^.*/\\{[^{}/]+\\}$"))
    {
      return null;
    }
    String parentPath = path.substring(0, path.lastIndexOf('/'));
    RestTable proposedParent = orderedTables.get(parentPath);
    // A parent that was itself merged is not in orderedTables, so its children stay separate
    // tables. The same holds when the parent path has no table of its own.
    if (proposedParent == null)
    {
      return null;
    }
    boolean sameSchema = sameSchema(proposedParent,
                                    table.getValue(),
                                    signatures);
    return sameSchema ? proposedParent : null;
  }



  /**
   * Signatures are cached in the map shared across one orderTables run, so each table is
   * serialized at most once.
   */
  private boolean sameSchema(RestTable t1,
                             RestTable t2,
                             Map<RestTable, String> signatures)
  {
    String s1 = signatures.get(t1);
    if (s1 == null)
    {
      s1 = schemaSignature(t1);
      signatures.put(t1, s1);
    }
    String s2 = signatures.get(t2);
    if (s2 == null)
    {
      s2 = schemaSignature(t2);
      signatures.put(t2, s2);
    }
    return s1.equals(s2);
  }



  /**
   * Fields are serialized in name order into one JSON object, so tables declaring the same fields
   * in different order get equal signatures. Every field must be a RestSerializer.
   */
  private String schemaSignature(RestTable table)
  {
    ObjectNode sig = ApiUtil.MAPPER.createObjectNode();
    String names[] = new String[table.getFieldCount()];
    for (int i = 0; i < table.getFieldCount(); i++)
    {
      names[i] = table.getField(i).getName();
    }
    Arrays.sort(names);
    for (String name: names)
    {
      RestSerializer field = (RestSerializer) table.getChild(name);
      field.serialize(sig, scanner);
    }
    return sig.toString();
  }

}
