/*
 * Represents one schema's mapping: its native name, its mapped (renamed) name, default and
 * passthru flags, and an ordered list of table mappings. fromXml reads these from a Schema
 * element's attributes, decoding names with MetaPath. It collects each Table, Normalize or Unwind
 * child through TableMapping.read until the Schema end tag. writeSchema produces the same
 * attributes from a MetaCatalog, and iteration yields the table mappings in document order.
 */
package com.ellefen.jdbc.sforce.phoenix.api.metadata;

import com.ellefen.jdbc.sforce.phoenix.api.type.TypeRegistry;
import com.ellefen.jdbc.sforce.util.NumberUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

class SchemaMapping extends MetadataElement implements Iterable<TableMapping>
{
	private final LinkedList<TableMapping> tables;
	final String nativeName;
	public final boolean defaultSchema;
	public final boolean passthru;
	
	private SchemaMapping( String nativeName, boolean defaultSchema, boolean passthru) {
		this.nativeName = nativeName;
		this.defaultSchema = defaultSchema;
		this.passthru = passthru;
		this.tables = new LinkedList<TableMapping>();
	}
	
	@Override
	public Iterator<TableMapping> iterator() {
		return this.tables.iterator();
	}
	
	/**
	 * Adds every table's mapped name; a name repeated across tables appears once in the set.
	 */
	public void collectMappedNames( Set<String> mappedNames) {
		for (final TableMapping tm: this.tables)
			mappedNames.add( tm.mappedName);	
	}
	
    static SchemaMapping fromXml( XMLStreamReader parser, TypeRegistry<?> typeFactory) throws XMLStreamException {
        // Names are decoded here and encoded again in writeSchema, so the stored fields hold the
        // decoded forms.
        final String rawName = parser.getAttributeValue( null, "native");
        final String nativeName = MetaPath.decode( rawName);
        final SchemaMapping sm = new SchemaMapping( nativeName,
        		NumberUtil.parseBoolean( parser.getAttributeValue( null, "default")),
        		NumberUtil.parseBoolean( parser.getAttributeValue( null, "passthru")));
        sm.mappedName = MetaPath.decode( parser.getAttributeValue( null, "rename"));

        final String localName = parser.getLocalName();
        for (;;) {
        	int eventType = parser.next();
        	if (eventType == XMLStreamReader.END_ELEMENT && parser.getLocalName().equals( localName))
        		break;
        	if (isStartElementNamedAny( parser, "Table", "Normalize", "Unwind")) {
        		TableMapping tm = TableMapping.read( parser, typeFactory);
        		sm.tables.add( tm);
        		}
          }
        return sm;
    	}
    

    static void writeSchema( MetaCatalog pkg, TypeRegistry<?> typeFactory, MetaDatabaseWriter dbWriter)
    		throws XMLStreamException
    	{
		dbWriter.writeStartElement( "Schema");
		dbWriter.writeAttribute( "native", MetaPath.encode( pkg.nativeSchema.name));
		dbWriter.writeAttribute( "rename", MetaPath.encode( pkg.name));
		// Each flag is written only when true; a false flag leaves its attribute absent.
		if (pkg.defaultSchema)
			dbWriter.writeBooleanAttribute( "default", true);
		if (pkg.passthru)
			dbWriter.writeBooleanAttribute( "passthru", true);
		int n = pkg.getTableCount();
    	for (int i = 0; i < n; ++i) {
    		MetaTable table = pkg.getTable( i);
    		// Tables in NATIVE mode carry no mapping and are left out of the output.
    		if( table.getOptions() != MappingMode.NATIVE)
    			TableMapping.write( table, typeFactory, dbWriter);
        	}
    	dbWriter.writeEndElement();
    	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append( "[package=");
		MetaPath.appendName( sb, nativeName, true);
		sb.append( "][mapped=");
		MetaPath.appendName( sb, mappedName, true);
		if (defaultSchema)
			sb.append( "][default=true");
		// The passthru flag is shown under the label native.
		if (passthru)
			sb.append( "][native=true");
		sb.append( ']');
		return sb.toString();
	}
}
