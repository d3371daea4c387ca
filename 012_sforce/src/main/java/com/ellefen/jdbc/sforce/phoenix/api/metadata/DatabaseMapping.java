/*
 * Holds the database-level identifier mapping read from an XML element, and writes that element
 * back from connection properties. fromXml reads flags and the special-character behavior from
 * lowercase attribute names on the current start element. It records the native metadata timestamp
 * on the database, then collects each Schema child through SchemaMapping.fromXml, keyed by native
 * name. writeToXml emits the same lowercase attributes, so its output can be read back by fromXml.
 * skipXml consumes an element and keeps only its timestamp.
 */
package com.ellefen.jdbc.sforce.phoenix.api.metadata;

import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.props.DriverProperties;
import com.ellefen.jdbc.sforce.phoenix.api.type.TypeRegistry;
import com.ellefen.jdbc.sforce.portal.impl.props.ConfigProperties;
import com.ellefen.jdbc.sforce.util.NumberUtil;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

@SuppressWarnings("javadoc")
public class DatabaseMapping extends MetadataElement
{
    /**
     * Keyed by each schema's native name; a later Schema element with the same native name
     * replaces the earlier one.
     */
    private final Map<String, SchemaMapping> schemaMappings;
    private boolean useUppercaseIdentifiers;
    private boolean useIntegrationNames;
    private boolean mapSystemColumnNames;
    /**
     * Index into DriverProperties.SPECIAL_CHAR_CHOICES.
     */
    private int specialCharBehavior;
    private String keywordConflictSuffix;
    private int pendingCount;

    
    /**
     * Private, so instances come only from fromXml, which fills the fields.
     */
    private DatabaseMapping() {
        this.schemaMappings = new HashMap<String, SchemaMapping>();
        }
    
    public SchemaMapping getSchemaMapping( String nativeName) {
        return this.schemaMappings.get( nativeName);
        }
    
    public boolean isUppercaseIdentifiers() {
        return this.useUppercaseIdentifiers;
        }

    public boolean isUseIntegrationNames() {
        return this.useIntegrationNames;
        }
    
    public boolean isMapSystemColumnNames() {
        return this.mapSystemColumnNames;
        }
    
    public int getSpecialCharBehavior() {
        return this.specialCharBehavior;
        }
    
    public String getKeywordConflictSuffix() {
        return this.keywordConflictSuffix;
        }
    
    /**
     * Compares against mapped (renamed) names, not the native-name keys, by scanning every schema.
     */
    public boolean hasMappedName( String schemaName) {
        for (final SchemaMapping sm: this.schemaMappings.values()) {
            if (sm.mappedName.equals( schemaName))
                return true;
            }
        return false;
        }
    
	/**
	 * Returns the mapped name of a schema flagged default, or null when none is flagged; if
	 * several are flagged, HashMap iteration order decides which one is returned.
	 */
	public String getDefaultSchemaName() {
		for (final SchemaMapping sm : this.schemaMappings.values()) {
			if (sm.defaultSchema)
				return sm.mappedName;
		}
		return null;
	}

    
    /**
     * The parser must be positioned on the element's start tag; on return it sits on the matching
     * end tag.
     */
    public static DatabaseMapping fromXml( XMLStreamReader parser, MetaDatabase db) throws XMLStreamException {
        final DatabaseMapping dm = new DatabaseMapping();
        
        // Attributes are read before any next() call, because they are only available while the
        // parser is on the start element.
        readNativeTimestamp( parser, db);
        dm.useUppercaseIdentifiers = NumberUtil.parseBoolean( parser.getAttributeValue( null, "UppercaseIdentifiers".toLowerCase()));
        boolean useIntNames = NumberUtil.parseBoolean( parser.getAttributeValue( null, "UseIntegrationNames".toLowerCase()));
        dm.useIntegrationNames = useIntNames;
        dm.mapSystemColumnNames = NumberUtil.parseBoolean( parser.getAttributeValue( null, "MapSystemColumnNames".toLowerCase()));
        dm.keywordConflictSuffix = parser.getAttributeValue( null, "KeywordConflictSuffix".toLowerCase());
        
        final String scbText = parser.getAttributeValue( null, "SpecialCharBehavior".toLowerCase());
        // A negative index means the text matched none of the choices.
        int scb = StringUtils.indexOf( DriverProperties.SPECIAL_CHAR_CHOICES, scbText);
        if (scb < 0) {
        	// unknown or missing value: fall back to the driver's default
        	final DriverProperties props = MetaDatabase.getDefaultProps(db.driverFactory.getDriver());
        	// Without driver default properties the index falls back to 1; otherwise the
        	// template's default is used, and it must be a Short for the cast to succeed.
        	if (props == null)
        		scb = 1;
        	else
        		scb = ((Short)props.getTemplate().getProperty( "SpecialCharBehavior").getDefaultValue()).shortValue();
        }
        dm.specialCharBehavior = scb;
        
        // The element name is kept so the loop stops at its own end tag. SchemaMapping.fromXml
        // consumes each Schema child through its end tag, so a child's end never stops this loop.
        final String localName = parser.getLocalName();
        for (;;) {
        	int eventType = parser.next();
        	if (eventType == XMLStreamReader.END_ELEMENT && parser.getLocalName().equals( localName))
        		break;
        	if (isStartElementNamed( parser, "Schema")) {
        		SchemaMapping sm = SchemaMapping.fromXml( parser, db.driverFactory.getTypeFactory());
        		dm.schemaMappings.put( sm.nativeName, sm);
        		}
        	}
       return dm;
    	}
  	/**
  	 * Advances past the element without building a mapping, keeping only the native timestamp; it
  	 * stops at the first end tag with the same local name.
  	 */
  	public static void skipXml( XMLStreamReader parser, MetaDatabase db) throws XMLStreamException {
		readNativeTimestamp( parser, db);
		final String localName = parser.getLocalName();
		for (;;) {
			int eventType = parser.next();
			if (eventType == XMLStreamReader.END_ELEMENT
					&& parser.getLocalName().equals(localName)) {
				break;
			}
		}
	}

    /**
     * Copies a non-empty nativeTimestamp attribute to the database and, when present, to its meta
     * map; an absent or empty attribute leaves both unchanged.
     */
    private static void readNativeTimestamp( XMLStreamReader parser, MetaDatabase db) {
        final String nativeMetadataTimestamp =
                parser.getAttributeValue( null, "nativeTimestamp");
        if (!StringUtils.isNullOrEmpty( nativeMetadataTimestamp)) {
        	MetaMap map = db.getMetaMap();
        	db.setNativeMetadataTimestamp( nativeMetadataTimestamp);
        	if (map != null)
        		map.setNativeMetadataTimestamp( nativeMetadataTimestamp);
        	}
        }


    /**
     * Takes its settings from the connection properties rather than from a parsed instance. The
     * special-character setting must be a valid index into SPECIAL_CHAR_CHOICES.
     */
    public static void writeToXml( MetaDatabase db, MetaDatabaseWriter dbWriter, ConfigProperties connProps)
    		throws XMLStreamException
    	{
        dbWriter.writeStartElement( "MapDatabase");
        final boolean useUppercaseIdentifiers = connProps.getBoolean( "UppercaseIdentifiers");
        final boolean useIntegrationNames = connProps.getBoolean( "UseIntegrationNames");
        final boolean mapSystemColumnNames = connProps.getBoolean( "MapSystemColumnNames");
        final int specialCharBehavior = connProps.getInt( "SpecialCharBehavior");
        final String keywordConflictSuffix = connProps.getString( "KeywordConflictSuffix");
        
        dbWriter.writeBooleanAttribute( "UppercaseIdentifiers".toLowerCase(), useUppercaseIdentifiers);
        dbWriter.writeBooleanAttribute( "UseIntegrationNames".toLowerCase(), useIntegrationNames);
        dbWriter.writeBooleanAttribute( "MapSystemColumnNames".toLowerCase(), mapSystemColumnNames);
        dbWriter.writeAttribute( "SpecialCharBehavior".toLowerCase(),
        		DriverProperties.SPECIAL_CHAR_CHOICES[specialCharBehavior]);
        // An empty or null suffix is omitted, so reading the element back gives a null suffix.
        if ( !StringUtils.isNullOrEmpty( keywordConflictSuffix))
        	dbWriter.writeAttribute( "KeywordConflictSuffix".toLowerCase(), keywordConflictSuffix);

        if (db.getMetaMap() != null) {
            String nativeMetadataTimestamp = db.getMetaMap().getNativeMetadataTimestamp();
            if (!StringUtils.isNullOrEmpty( nativeMetadataTimestamp))
                dbWriter.writeAttribute( "nativeTimestamp", nativeMetadataTimestamp);
        	}

        // Schema children are written only when there is a meta map and the factory uses the
        // schema tool; otherwise the element has attributes only.
        if (db.getMetaMap() != null && db.getFactory().usesSchemaTool()
            ) {
    		TypeRegistry<?> typeRegistry = db.getFactory().getTypeFactory();
        	int n = db.getTableCount();
        	for (int i = 0; i < n; ++i)
        		SchemaMapping.writeSchema( db.getTable(i), typeRegistry, dbWriter);
        	}
        dbWriter.writeEndElement();
        }
}
