/*
 * Holds one table's mapping as read from or written to XML: a native name, an optional path and
 * unpath, a mode chosen by which of those is present, and an ordered list of column mappings. read
 * parses the attributes of the current element and then collects a ColumnMapping from each
 * column-like child until the element's own end tag. write does the reverse for a MetaTable,
 * choosing an Unwind, Normalize or Table element by which paths the table has. getMappingType
 * turns the mode into a NodeLevel.
 */
package com.ellefen.jdbc.sforce.phoenix.api.metadata;

import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.ellefen.jdbc.sforce.phoenix.api.type.TypeRegistry;

class TableMapping extends MetadataElement implements Iterable<ColumnMapping>
{
  final String name;
  MetaPath path;
  final MetaPath unpath;
  private final MappingMode mode;
  private final LinkedList<ColumnMapping> columns;

//===========================================================================
  private TableMapping(String name)
  {
    // A name-only mapping has no mode, so getMappingType reports it as TABLE.
    this(name,null,null,null);
  }

//===========================================================================
  private TableMapping(String name,MetaPath path,MetaPath unpath,MappingMode mode)
  {
    this.name = name;
    this.path = path;
    this.unpath = unpath;
    this.mode = mode;
    // Starts empty; read appends column mappings in document order, and iterator walks them in
    // that order.
    this.columns = new LinkedList<>();
  }

//===========================================================================
  @Override
  public Iterator<ColumnMapping> iterator()
  {
    return columns.iterator();
  }

//===========================================================================
  public NodeLevel getMappingType()
  {
      // A null mode means a plain table; NORMALIZE and UNWIND map to their node levels.
      if (mode == null) 
          return NodeLevel.TABLE;
      else
          switch (mode) {
          case NORMALIZE:
              return NodeLevel.NORMALIZED;
          case UNWIND:
              return NodeLevel.UNWOUND;
          }
      
      // Reached only for a mode the switch does not handle.
      return null;
  }

  //===========================================================================
    MappingMode getMode() {
        return mode;
    }

//===========================================================================
  static TableMapping read(XMLStreamReader reader,TypeRegistry<?> typeRegistry) throws XMLStreamException
  {
    // The reader must sit on the table element's start tag, since all attributes are taken before
    // the reader advances.
    String name = MetaPath.unescape(reader.getAttributeValue(null,"native"));
    String pathS = reader.getAttributeValue(null,"path");
    String unpathS = reader.getAttributeValue(null,"unpath");
    MetaPath path = MetaPath.parse(pathS);
    MetaPath unpath = MetaPath.parse(unpathS);

    TableMapping table;
    // unpath takes precedence: an element carrying both path and unpath becomes UNWIND and keeps
    // both paths.
    if (unpath != null)
      table = new TableMapping(name,path,unpath,MappingMode.UNWIND);
    else if (path != null)
      table = new TableMapping(name,path,null,MappingMode.NORMALIZE);
    else
      table = new TableMapping(name);
    table.mappedName = MetaPath.unescape(reader.getAttributeValue(null,"rename"));
    // The element's own local name is remembered so that end tags of nested children do not stop
    // the loop.
    String localName = reader.getLocalName();
    for (int rc = reader.next(); rc != XMLStreamConstants.END_ELEMENT || !reader.getLocalName().equals(localName); rc = reader.next()) {
      if (isStartElementNamedAny(reader,"Column","Jsonify","RawData","Position","Hierarchy")) {
        // Column paths are read relative to the table's path, or to the unpath when no path was
        // given.
        ColumnMapping cm = ColumnMapping.read(reader,typeRegistry,pathS != null ? pathS : unpathS);
        table.columns.add(cm);
      }
    }
    
    return table;
  }

//===========================================================================
  static void write(MetaTable table,TypeRegistry<?> typeRegistry,MetaDatabaseWriter writer) throws XMLStreamException
  {
    String pathS = null;
    String unpathS = null;
    
    // overridePath selects Unwind; path is written only when basePath is also set, and read still
    // yields UNWIND from unpath alone.
    if (table.overridePath != null) {
      writer.writeStartElement("Unwind");
      if (table.basePath != null) 
      {
        pathS = table.basePath.toPathString();
        writer.writeAttribute("path",pathS);
      }
      unpathS = table.overridePath.toPathString();
      writer.writeAttribute("unpath",unpathS);
    }
    else if (table.basePath != null)
    {
      writer.writeStartElement("Normalize");
      pathS = table.basePath.toPathString();
      writer.writeAttribute("path",pathS);
    }
    else
    	writer.writeStartElement("Table");
    
    // Names are escaped here and unescaped by read, so the two round-trip.
    writer.writeAttribute("native",MetaPath.escape(table.metaObject.name));
    writer.writeAttribute("rename",MetaPath.escape(table.name));
    // Each column gets pathS, or unpathS when there is no pathS, mirroring the choice read makes.
    for (ColumnMetadata cm : table.getColumns2()) 
      ColumnMapping.write(cm,typeRegistry,writer,pathS != null ? pathS : unpathS);

    // Closes whichever of the three elements was opened above.
    writer.writeEndElement();
  }

//===========================================================================
  @Override
  public String toString()
  {
	  StringBuilder tableInfo = new StringBuilder();
	  tableInfo.append("[table="); //$NON-NLS-1$
	  
	  MetaPath.appendName(tableInfo, name, true);
	  
	  tableInfo.append("][mapped="); //$NON-NLS-1$
	  MetaPath.appendName(tableInfo, mappedName, true);
	  tableInfo.append(']');
	      
	  // The path, unpath and mode sections are appended only when set.
	  if (path != null)
		  tableInfo.append("[path=").append(path.toString()).append(']');//$NON-NLS-1$;
		  
	  if (unpath != null)
		  tableInfo.append("[unpath=").append(unpath.toString()).append(']'); //$NON-NLS-1$
		  
	  if (mode != null)
		  tableInfo.append('[').append(mode.toString()).append(']');
	  
	  return tableInfo.toString();
  }
}
