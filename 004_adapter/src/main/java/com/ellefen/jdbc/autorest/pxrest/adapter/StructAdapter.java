/*
 * Describes a list, map or user-defined (UDT) structure node that carries size statistics, saves
 * and loads them as XML attributes, and writes a JSON description of itself into a parent
 * ObjectNode. The JSON key joins the escaped name, an optional label in angle brackets, and a size
 * suffix for lists or the key type in braces for maps. The value is a type string, the literal
 * "JSON" (or an object holding it), or a nested object into which each child, cast to
 * RestSerializer, writes its own entry.
 */
package com.ellefen.jdbc.autorest.pxrest.adapter;

import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.node.ObjectNode;
import com.ellefen.jdbc.autorest.phoenix.api.core.ApiUtil;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.MetadataNames;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.MetadataNode;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.NodeContainer;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.NodeKind;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.SizeStrategy;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.TableNode;
import com.ellefen.jdbc.autorest.pxrest.scanner.FieldName;
import com.ellefen.jdbc.autorest.pxrest.scanner.ScanSettings;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StructAdapter extends TableNode implements RestLoaderHooks, RestAdapter, RestSerializer {

  /**
   * Integer.MAX_VALUE and 0 mark unset bounds; these are the same defaults that
   * parseNativeAttributes falls back to and persistNativeAttributes skips.
   */
  private int lowerBound = Integer.MAX_VALUE;
  private int upperBound = 0;
  private int arrayCount = 0;
  private int objectCount = 0;

  StructAdapter(NodeContainer parent, NodeKind kind, int id) {
    super(parent, kind, id);
    switch (kind) {
    case LIST:
      // A positive id seeds both bounds, so a list built with id 3 starts at 3..3; a zero or
      // negative id keeps the unset markers.
      if (id > 0) {
        lowerBound = id;
        upperBound = id;
      }
      arrayCount = 5;
      break;
    case UDT:
      objectCount = 5;
      break;
    default:
      break;
    }
  }

  protected StructAdapter(TableNode other) {
    super(other);

    // The casts assume other is a StructAdapter; any other TableNode throws ClassCastException
    // here.
    lowerBound = ((StructAdapter)other).lowerBound;
    upperBound = ((StructAdapter)other).upperBound;
    arrayCount = ((StructAdapter)other).arrayCount;
    objectCount = ((StructAdapter)other).objectCount;
  }

  @Override
  protected void parseNativeAttributes(XMLStreamReader reader) throws XMLStreamException {
    // A missing attribute yields the default that persistNativeAttributes leaves out, so a write
    // followed by a read restores the same four values.
    lowerBound = getAttributeValue(reader, null, "lower", Integer.MAX_VALUE);
    upperBound = getAttributeValue(reader, null, "upper", 0);
    arrayCount = getAttributeValue(reader, null, "arrays", 0);
    objectCount = getAttributeValue(reader, null, "objects", 0);
  }

  public void setBounds(int lower, int upper, int arrays) {
    lowerBound = lower;
    upperBound = upper;
    arrayCount = arrays;
  }

  public void setObjectCount(int objects) {
    objectCount = objects;
  }

  public int getLowerBound() {
    return lowerBound;
  }

  public int getUpperBound() {
    return upperBound;
  }

  public int getArrayCount() {
    return arrayCount;
  }

  public int getObjectCount() {
    return objectCount;
  }

  @Override
  protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException {
    // Values equal to their defaults are not written, which keeps the XML short.
    if (lowerBound != Integer.MAX_VALUE) {
      writer.writeAttribute("lower", Integer.toString(lowerBound));
    }
    if (upperBound != 0) {
      writer.writeAttribute("upper", Integer.toString(upperBound));
    }
    if (arrayCount != 0) {
      writer.writeAttribute("arrays", Integer.toString(arrayCount));
    }
    if (objectCount != 0) {
      writer.writeAttribute("objects", Integer.toString(objectCount));
    }
  }

  @Override
  public void writeJsonNode(ObjectNode node, ScanSettings settings) {
    StringBuilder sb = new StringBuilder();

    // Artificial names and "~" add nothing, so the key may hold only the label or suffix, or be
    // empty.
    if (!MetadataNames.isArtificialName(name) &&
        !getName().equals("~")) {
      sb.append(FieldName.escape(this.getName()));
    }
    if (getLabel()!=null) {
      sb.append('<').append(FieldName.escape(this.getLabel())).append('>');
    }

    // index of the first child written as a field (maps skip their key)
    int first = 0;
    switch (nodeKind) {
    case LIST:
      // Lists that resolve to JSONIFY get no brackets; otherwise a list named tags with max size
      // 10 gives "tags[10]", and a max of 0 gives "tags[]".
      if (resolveSizeStrategy(settings.sizeMode, settings.sizeLimit, false) != SizeStrategy.JSONIFY) {
        sb.append('[');
        int max = getMaxSize();
        if (max>0) {
          sb.append(max);
        }
        sb.append(']');
      }
      break;
    case MAP:
      first = 1;
      sb.append('{');
      // Child 0 of a map is its key column; its formatted type, plus any label, goes inside the
      // braces, for example "{type<label>}".
      ColumnMetadataExtras mapKey = (ColumnMetadataExtras)getChild(0);
      sb.append(RestScanner.formatType(mapKey, false, true));

      if (!ApiUtil.isEmpty(mapKey.getLabel())) {
        sb.append('<').append(FieldName.escape(mapKey.getLabel())).append('>');
      }

      sb.append('}');
      break;

    default:
      break;
    }

    String name = sb.toString();

    if (nodeKind==NodeKind.LIST && getChildCount()==1 && getChild(0).isColumn()) {
      // array of a single field, just write its type at field level (including the list extras)
      ColumnMetadataExtras field = (ColumnMetadataExtras)getChild(0);
      String type = RestScanner.formatType(field, false, field.isNullable());

      // With keepWhenEmpty the type goes into an object with "#omitwhenempty": false; otherwise it
      // is a plain string.
      if (keepWhenEmpty()) {
        ObjectNode extras = ApiUtil.MAPPER.createObjectNode();
        extras.put("#omitwhenempty", false);
        extras.put("#type", type);
        node.set(name, extras);
      }
      else {
        node.put(name, type);
      }
    }
    else if (nodeKind==NodeKind.LIST && getChildCount()==1 && ((StructAdapter)getChild(0)).nodeKind==NodeKind.UDT) {
      // array of udt, just append udt fields
      ObjectNode struct = ApiUtil.MAPPER.createObjectNode();
      node.set(name, struct);

      if (keepWhenEmpty()) {
        struct.put("#omitwhenempty", false);
      }

      // The UDT element's fields are written straight into the list's object, so the UDT node adds
      // no nesting level.
      StructAdapter nested = (StructAdapter)getChild(0);
      for (int k=0; k<nested.getChildCount(); k++) {
        ((RestSerializer)nested.getChild(k)).writeJsonNode(struct, settings);
      }
    }
    else if (nodeKind==NodeKind.MAP && getChild(1).isTable() && ((StructAdapter)getChild(1)).getNodeKind()==NodeKind.UDT) {
      // map with udt value, just append udt fields
      ObjectNode struct = ApiUtil.MAPPER.createObjectNode();
      node.set(name, struct);

      if (keepWhenEmpty()) {
        struct.put("#omitwhenempty", false);
      }

      StructAdapter nested = (StructAdapter)getChild(1);
      for (MetadataNode field : nested.getChildren()) {
        ((RestSerializer)field).writeJsonNode(struct, settings);
      }
    }
    else if (resolveSizeStrategy(settings.sizeMode, settings.sizeLimit, false) == SizeStrategy.JSONIFY) {
      ObjectNode attr = null;
      if (((RestTable)table).hasWriteSpecs()) {
        // Insert and update flags are written only when they equal flt, the node's key status. A
        // non-key node that is not insertable gets "#insert": false, and a key node that is
        // insertable gets "#insert": true. With no flag written, the value is the bare string
        // "JSON".
        boolean flt = (getKeyIndex() != -1);
        if (isInsertable() == flt) {
          attr = ApiUtil.MAPPER.createObjectNode();
          attr.put("#insert", isInsertable());
        }
        if (isUpdatable() == flt) {
          if (attr == null) {
            attr = ApiUtil.MAPPER.createObjectNode();
          }
          attr.put("#update", isUpdatable());
        }
      }

      if (attr == null) {
        node.put(name, "JSON");
      }
      else {
        attr.put("#type", "JSON");
        node.set(name, attr);
      }
    }
    else {
      ObjectNode struct = ApiUtil.MAPPER.createObjectNode();
      node.set(name, struct);

      if (keepWhenEmpty()) {
        struct.put("#omitwhenempty", false);
      }

      // Starts at first, so a map's key column, already shown in the key, is not written again.
      for (int k=first; k<getChildCount(); k++) {
        ((RestSerializer)getChild(k)).writeJsonNode(struct, settings);
      }
    }
  }

  @Override
  public String getTypeName() {
    // The type name is the owning RestTable's row-id column.
    return ((RestTable)table).getRowIdColumn();
  }
}
