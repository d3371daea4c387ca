package com.ellefen.jdbc.sforce.phoenix.api.metadata;

import com.ellefen.portal.api.ConstantsAPI;
import com.ellefen.jdbc.sforce.phoenix.api.type.Base64Codec;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;

import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Common functionality for metadata model elements based upon XML schema components.
 */
public abstract class MetadataElement2 
implements 
	ConstantsAPI
{
    /**
     * Base name of this object. Not prefixed with the package, if any. May be the empty string for
     * anonymous objects but otherwise should be a valid identifier. 
     */
    protected String name;

    /** Suffix of configuration file names. */
    public static final String CONFIG_SUFFIX = ".config"; //$NON-NLS-1$

    /** Suffix of map file names. */
    public static final String MAP_SUFFIX = ".map"; //$NON-NLS-1$
    
    /** Suffix of native file names. */
    public static final String NATIVE_SUFFIX = ".native"; //$NON-NLS-1$
    
    /** Suffix of script file names. */
    public static final String SCRIPT_SUFFIX = ".script"; //$NON-NLS-1$
    
    // XML elements
    public static final String DATABASE_ELEMENT = "Database"; //$NON-NLS-1$
    /**
     * Local names of the elements and attributes in the documents this model reads and writes.
     * Changing a value changes the document format.
     */
    public static final String SCHEMA_ELEMENT = "Schema"; //$NON-NLS-1$
    public static final String USE_SCHEMA_ELEMENT = "UseSchema"; //$NON-NLS-1$
    public static final String USER_ELEMENT = "User"; //$NON-NLS-1$
    public static final String PROPERTY_ELEMENT = "Property"; //$NON-NLS-1$
    public static final String DEFAULT_SCHEMA_ATTR = "defaultSchema"; //$NON-NLS-1$
    public static final String TYPE_ATTR = "type"; //$NON-NLS-1$
    public static final String MODE_ATTR = "mode"; //$NON-NLS-1$

    /**
     * TableMapping writes and matches "Table", "Column" and similar names as literals rather than
     * through these constants, so a rename here must be made there too.
     */
    public static final String MAPPING_ELEMENT = "Mapping"; //$NON-NLS-1$
    public static final String MAP_ELEMENT = "Map"; //$NON-NLS-1$
    public static final String TABLE_ELEMENT = "Table"; //$NON-NLS-1$
    public static final String COLUMN_ELEMENT = "Column"; //$NON-NLS-1$
    public static final String RELATIONSHIP_ELEMENT = "Relationship"; //$NON-NLS-1$
    public static final String EXPORTED_KEYS_ELEMENT = "ExportedKeys"; //$NON-NLS-1$
    public static final String IMPORTED_KEYS_ELEMENT = "ImportedKeys"; //$NON-NLS-1$
    public static final String EXPORTED_KEY_ELEMENT = "ExportedKey"; //$NON-NLS-1$
    public static final String IMPORTED_KEY_ELEMENT = "ImportedKey"; //$NON-NLS-1$
    public static final String SCHEMA_ATTR = "schema"; //$NON-NLS-1$

    public static final String NATIVE_ELEMENT = "Native"; //$NON-NLS-1$
    public static final String PACKAGE_ELEMENT = "Package"; //$NON-NLS-1$
    public static final String PACKAGES_ELEMENT = "Packages"; //$NON-NLS-1$
    public static final String OBJECT_ELEMENT = "Object"; //$NON-NLS-1$
    public static final String FIELD_ELEMENT = "Field"; //$NON-NLS-1$
    public static final String FIELDS_ELEMENT = "Fields"; //$NON-NLS-1$
    public static final String MEMBERS_ELEMENT = "Members"; //$NON-NLS-1$
    public static final String PARENTS_ELEMENT = "Parents"; //$NON-NLS-1$
    public static final String PARENT_ELEMENT = "Parent"; //$NON-NLS-1$
    public static final String PRIMARY_TABLE_NAME_ELEMENT = "PrimaryTableName"; //$NON-NLS-1$
    public static final String CHILDREN_ELEMENT = "Children"; //$NON-NLS-1$
    public static final String CHILD_ELEMENT = "Child"; //$NON-NLS-1$
    public static final String OPTIONS_ELEMENT = "Options"; //$NON-NLS-1$
    public static final String OPTION_ELEMENT = "Option"; //$NON-NLS-1$
    public static final String OPTION_SET_ELEMENT = "OptionSet"; //$NON-NLS-1$
    public static final String KEY_PART_ELEMENT = "KeyPart"; //$NON-NLS-1$

    // XML attributes
    public static final String CAN_QUERY_ATTR = "canQuery"; //$NON-NLS-1$
    public static final String CAN_INSERT_ATTR = "canInsert"; //$NON-NLS-1$
    public static final String CAN_UPDATE_ATTR = "canUpdate"; //$NON-NLS-1$
    public static final String CAN_DELETE_ATTR = "canDelete"; //$NON-NLS-1$
    public static final String CAN_QUERY_DELETED_ATTR = "canQueryDeleted"; //$NON-NLS-1$
    public static final String OPTIMIZE_IN_ATTR = "optimizeIN"; //$NON-NLS-1$
    public static final String MUST_REPLACE_ATTR = "mustReplace"; //$NON-NLS-1$
    public static final String DATA_PAGE_ATTR = "dataPage"; //$NON-NLS-1$

    public static final String NAME_ATTR = "name"; //$NON-NLS-1$
    public static final String NATIVE_TYPE_ATTR = "nativeType"; //$NON-NLS-1$
    public static final String NORMALIZATION_TYPE_ATTR = "normalizationType"; //$NON-NLS-1$
    public static final String ARRAY_SIZE_ATTR = "arraySize"; //$NON-NLS-1$
    public static final String SEND_IF_EMPTY_ATTR = "sendIfEmpty"; //$NON-NLS-1$
    public static final String LOWER_ATTR = "lower"; //$NON-NLS-1$
    public static final String UPPER_ATTR = "upper"; //$NON-NLS-1$
    public static final String ARRAYS_ATTR = "arrays"; //$NON-NLS-1$
    public static final String OBJECTS_ATTR = "objects"; //$NON-NLS-1$
    public static final String NATIVE_TYPE_NAME_ATTR = "nativeTypeName"; //$NON-NLS-1$
    public static final String NULLABLE_ATTR = "nullable"; //$NON-NLS-1$
    public static final String FILTERABLE_ATTR = "filterable"; //$NON-NLS-1$
    public static final String AGGREGATABLE_ATTR = "aggregatable"; //$NON-NLS-1$
    public static final String GROUPABLE_ATTR = "groupable"; //$NON-NLS-1$
    public static final String UNIQUE_ATTR = "unique"; //$NON-NLS-1$
    public static final String UPDATEABLE_ATTR = "updateable"; //$NON-NLS-1$
    public static final String CREATEABLE_ATTR = "createable"; //$NON-NLS-1$
    public static final String GENERATED_ATTR = "generated"; //$NON-NLS-1$
    public static final String COMPUTED_ATTR = "computed"; //$NON-NLS-1$
    public static final String ECHOED_ATTR = "echoed"; //$NON-NLS-1$
    public static final String LENGTH_ATTR = "length"; //$NON-NLS-1$
    public static final String CASE_SENSITIVE_ATTR = "caseSensitive"; //$NON-NLS-1$
    public static final String PRECISION_ATTR = "precision"; //$NON-NLS-1$
    public static final String SCALE_ATTR = "scale"; //$NON-NLS-1$
    public static final String REF_ID_ATTR = "refid"; //$NON-NLS-1$
    public static final String ROW_ID_ATTR = "rowid"; //$NON-NLS-1$
    public static final String PRIMARY_KEY_ORDINAL_ATTR = "primaryKeyOrdinal"; //$NON-NLS-1$
    public static final String ID_ATTR = "id"; //$NON-NLS-1$
    public static final String EXTERNAL_ID_ATTR = "externalId"; //$NON-NLS-1$

    public static final String PARENT_COMPLEX_ATTR = "parentComplex"; //$NON-NLS-1$
    public static final String PARENT_OBJECT_ATTR = "parentObject"; //$NON-NLS-1$
    public static final String PARENT_PACKAGE_ATTR = "parentPackage"; //$NON-NLS-1$
    public static final String PARENT_FIELD_ATTR = "parentField"; //$NON-NLS-1$
    public static final String CHILD_COMPLEX_ATTR = "childComplex"; //$NON-NLS-1$
    public static final String CHILD_OBJECT_ATTR = "childObject"; //$NON-NLS-1$
    public static final String CHILD_PACKAGE_ATTR = "childPackage"; //$NON-NLS-1$
    public static final String CHILD_FIELD_ATTR = "childField"; //$NON-NLS-1$
    public static final String CASCADE_DELETE_ATTR = "cascadeDelete"; //$NON-NLS-1$
    public static final String PARENT_ATTR = "parent"; //$NON-NLS-1$
    public static final String CHILD_ATTR = "child"; //$NON-NLS-1$

    public static final String PATH_ATTR = "path"; //$NON-NLS-1$
    public static final String CHILD_KEY_PATH_ATTR = "childKeyPath"; //$NON-NLS-1$
    public static final String PARENT_KEY_PATH_ATTR = "parentKeyPath"; //$NON-NLS-1$
    public static final String KEY_PARTS_ATTR = "keyParts"; //$NON-NLS-1$
    public static final String OPTION_SET_ATTR = "optionSet"; //$NON-NLS-1$
    public static final String DEFAULT_VALUE_ATTR = "defaultValue"; //$NON-NLS-1$
    public static final String LABEL_ATTR = "label"; //$NON-NLS-1$
    public static final String REMARK_ATTR = "remark"; //$NON-NLS-1$
    public static final String IS_DEFAULT_ATTR = "isDefault"; //$NON-NLS-1$
    public static final String TABLE_TYPE_ATTR = "tableType"; //$NON-NLS-1$
    public static final String OBJECT_NAME_ATTR = "objectName"; //$NON-NLS-1$
    public static final String FIELD_NAME_ATTR = "fieldName"; //$NON-NLS-1$
    public static final String SQL_TYPE_ATTR = "sqlType"; //$NON-NLS-1$
    public static final String PRIMARY_KEY_ATTR = "primaryKey"; //$NON-NLS-1$
    public static final String FOREIGN_KEY_ATTR = "foreignKey"; //$NON-NLS-1$
    public static final String FK_SCHEMA_ATTR = "fkSchema"; //$NON-NLS-1$
    public static final String PK_SCHEMA_ATTR = "pkSchema"; //$NON-NLS-1$
    public static final String FK_TABLE_ATTR = "fkTable"; //$NON-NLS-1$
    public static final String PK_TABLE_ATTR = "pkTable"; //$NON-NLS-1$
    public static final String FK_COLUMN_ATTR = "fkColumn"; //$NON-NLS-1$
    public static final String PK_COLUMN_ATTR = "pkColumn"; //$NON-NLS-1$
    public static final String CAN_NAVIGATE_ATTR = "canNavigate"; //$NON-NLS-1$
    public static final String PARENT_TO_CHILD_ATTR = "parentToChild"; //$NON-NLS-1$
    public static final String CHILD_TO_PARENT_ATTR = "childToParent"; //$NON-NLS-1$
    public static final String VERSION_ATTR = "version"; //$NON-NLS-1$
    public static final String MIGRATION_VERSION_ATTR = "migrationVersion"; //$NON-NLS-1$
    public static final String NATIVE_VERSION_ATTR = "nativeVersion"; //$NON-NLS-1$
    public static final String NATIVE_TIMESTAMP_ATTR = "nativeTimestamp"; //$NON-NLS-1$
    public static final String VALUE_ATTR = "value"; //$NON-NLS-1$

    public static final String EXPRESSION_ATTR = "expression"; //$NON-NLS-1$
    public static final String URL_FORMATTING_ATTR = "urlFormatting"; //$NON-NLS-1$
    public static final String URL_DEFAULT_VALUE_ATTR = "urlDefaultValue"; //$NON-NLS-1$
    public static final String POST_PARAMETER_ATTR = "postParameter"; //$NON-NLS-1$
    public static final String QUERY_PARAMETER_ATTR = "queryParameter"; //$NON-NLS-1$
    public static final String FIELD_LIST_ATTR = "fieldList"; //$NON-NLS-1$

    // Binary flags
    protected static final int FLAG_1 = 0x01;
    /**
     * Each FLAG_n is the single bit whose value is n, for example FLAG_16 is 0x10. Combine them
     * with | and test them with &.
     */
    protected static final int FLAG_2 = 0x02;
    protected static final int FLAG_4 = 0x04;
    protected static final int FLAG_8 = 0x08;
    protected static final int FLAG_16 = 0x10;
    protected static final int FLAG_32 = 0x20;
    protected static final int FLAG_64 = 0x40;
    protected static final int FLAG_128 = 0x80;

    protected static final int FLAG_256 = 0x0100;
    protected static final int FLAG_512 = 0x0200;
    protected static final int FLAG_1024 = 0x0400;

    // Boolean options
    protected static final int OPTION_1 = 0x01;
    /**
     * This uses the same single-bit scheme as the FLAG constants, applied to option masks, and
     * OPTION_n has the value n.
     */
    protected static final int OPTION_2 = 0x02;
    protected static final int OPTION_4 = 0x04;
    protected static final int OPTION_8 = 0x08;
    protected static final int OPTION_16 = 0x10;
    protected static final int OPTION_32 = 0x20;
    protected static final int OPTION_64 = 0x40;
    protected static final int OPTION_128 = 0x80;

    protected static final int OPTION_256 = 0x0100;
    protected static final int OPTION_512 = 0x0200;

    protected static final int OPTION_1024 = 0x0400;
    protected static final int OPTION_2048 = 0x0800;
    protected static final int OPTION_4096 = 0x1000;
    protected static final int OPTION_8192 = 0x2000;
    protected static final int OPTION_16384 = 0x4000;
    protected static final int OPTION_32768 = 0x8000;
    protected static final int OPTION_65536 = 0x10000;
    protected static final int OPTION_131072 = 0x20000;

    protected static final int OPTION_262144 = 0x040000;
    protected static final int OPTION_524288 = 0x080000;
    protected static final int OPTION_1048576 = 0x100000;
    protected static final int OPTION_2097152 = 0x200000;

    protected static final int OPTION_4194304 = 0x400000;
    protected static final int OPTION_8388608 = 0x800000;

    protected static final int OPTION_33554432 = 0x02000000;
    protected static final int OPTION_67108864 = 0x04000000;
    protected static final int OPTION_134217728 = 0x08000000;

    protected static final int OPTION_268435456 = 0x10000000;
    protected static final int OPTION_536870912 = 0x20000000;

    // Extra boolean flags
    protected static final int EXTRA_FLAG_8192 = 0x2000;
    /**
     * These values match the literals ColumnMetadata tests in its column flags. 0x2000 marks an
     * expression, 0x4000 raw data, 0x8000 JSON and 0x10000 indexed, and 0x20000 and 0x80000 are
     * set by setFlagBit17 and setFlagBit19.
     */
    protected static final int EXTRA_FLAG_16384 = 0x4000;
    protected static final int EXTRA_FLAG_32768 = 0x8000;
    protected static final int EXTRA_FLAG_65536 = 0x10000;
    protected static final int EXTRA_FLAG_131072 = 0x20000;
    protected static final int EXTRA_FLAG_524288 = 0x080000;

    /**
     * Namespace URI of native schema documents.
     */
    public static final String NATIVE_NAMESPACE = "http://vendor.example/cloud/native"; //$NON-NLS-1$

    /**
     * Namespace URI of mapping documents.
     */
    public static final String MAP_NAMESPACE = "http://vendor.example/cloud/map"; //$NON-NLS-1$

    /**
     * Namespace URI of configuration documents.
     */
    public static final String CONFIG_NAMESPACE = "http://vendor.example/cloud/config"; //$NON-NLS-1$
    
    /**
     * Namespace URI of script documents.
     */
    public static final String SCRIPT_NAMESPACE = "http://vendor.example/cloud/script"; //$NON-NLS-1$

    // XML elements
    public static final String SCHEMA_VIEW_ELEMENT = "SchemaView"; //$NON-NLS-1$
    public static final int FORMAT_VERSION = 2;

    // XML elements
    public static final String MAPPED_SCHEMA_ELEMENT = "MappedSchema"; //$NON-NLS-1$

    // XML attributes
    public static final String META_PATH_ATTR = "metaPath"; //$NON-NLS-1$
    public static final String NORMALIZER_ATTR = "normalizer"; //$NON-NLS-1$

    public static final String REFRESH_MAP_NEW = "REFRESH_MAP_NEW"; //$NON-NLS-1$

    /** U+00AB LEFT-POINTING DOUBLE ANGLE QUOTATION MARK. */
    public static final char LEFT_GUILLEMET = '\u00AB';

    /** U+00BB RIGHT-POINTING DOUBLE ANGLE QUOTATION MARK. */
    public static final char RIGHT_GUILLEMET = '\u00BB';

    /**
     * The length of the auto-generated names using guillemets.
     */
    private static final int ARTIFICIAL_NAME_LENGTH = 7;

    // ////////////////////////////////////////////////////////////////////////
    // MEMBER METHODS
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Get the name of this object. Base names do not include any package prefix.
     * 
     * @return The name of this object. May be the empty string for anonymous objects but otherwise should be a
     *         valid identifier.
     */
    public String getName ()
    {
        return this.name;
    }

    /**
     * Set the name of this object.
     * 
     * @param name A base name with no package prefix. Should be a valid identifier; an empty name is replaced by an
     *        auto-generated one when the object is added to a name map.
     */
    public void setName (String name)
    {
        // No check is made here. An empty name is replaced only if the object later passes through
        // updateNameMap.
        this.name = name;
    }

    /**
     * Initializes the new object as a copy of the old object.
     * 
     * @param orig The element to copy. Never null.
     */
    protected void initialize (MetadataElement2 orig)
    {
        // Only the name is copied here.
        this.name = orig.name;
    }

    /**
     * Retrieve a boolean attribute with selectable default value. When <code>reader.getAttributeValue()</code> returns null,
     * this method returns <code>defaultValue</code>. 
     *  
     * @param reader	XMLStreamReader to retrieve XML attribute from.
     * @param namespaceUri	XML attribute namespace
     * @param localName		XML attribute local name
     * @param defaultValue	Value to use if attribute not set
     * @return	Boolean parsed from XML stream or defaultValue.
     */
    protected static boolean getAttributeValue (
        XMLStreamReader reader,
        String namespaceUri,
        String localName,
        boolean defaultValue)
    {
        // Boolean.parseBoolean yields true only for "true" in any letter case. A present value
        // such as "1", "yes" or the empty string gives false, not the default. Only an absent
        // attribute falls back to defaultValue.
        String value = reader.getAttributeValue (namespaceUri, localName);
        if (value == null)
            return defaultValue;
        return Boolean.parseBoolean (value);
    }

    /**
     * Retrieve an integer attribute with selectable default value. When <code>reader.getAttributeValue()</code> returns null,
     * this method returns <code>defaultValue</code>.
     * 
     * @param reader	XMLStreamReader to retrieve XML attribute from.
     * @param namespaceUri	XML attribute namespace
     * @param localName		XML attribute local name
     * @param defaultValue	Value to use if attribute not set
     * @return	Integer parsed from XML stream or defaultValue.
     */
    public static int getAttributeValue (
        XMLStreamReader reader,
        String namespaceUri,
        String localName,
        int defaultValue)
    {
        // A value that is present but empty or non-numeric throws NumberFormatException instead of
        // falling back to the default. For example, "12" gives 12 and "" throws.
        String value = reader.getAttributeValue (namespaceUri, localName);
        if (value == null)
            return defaultValue;
        return Integer.parseInt (value);
    }
    
    /**
     * If the reader is not at a start element with the given local name, throw an XMLStreamException.
     * 
     * @param reader The reader, not null.
     * @param localName The required local name of the element
     * @throws XMLStreamException If the reader is not at the required element.
     */
    protected static void requireElement (XMLStreamReader reader, String localName) throws XMLStreamException
    {
        // The null namespace lets an element in any namespace pass. Only the event type and the
        // local name are checked.
        reader.require (XMLStreamConstants.START_ELEMENT, null, localName);
    }

    /**
     * Update the given name map with the given field. Auto-generates a name for anonymous fields: the second character
     * is derived from the type for complex fields and is a random base-36 digit otherwise. The auto-generated name is
     * always enclosed in guillemets.
     * 
     * @param field A field with a unique ID under its parent. If the name is the empty string, a new name is assigned.
     * @param nameMap The map associating distinct field names with their definitions. May be null.
     * @return True if the map already held an entry for the field's distinct name and false if it did not.
     */
    protected static final boolean updateNameMap (MetaField field, Map <String, MetaField> nameMap)
    {
        // Only an empty name is replaced. A non-empty name is used as it is, and put below then
        // replaces any entry stored under the same distinct name.
        if (field.name.isEmpty ())
        {
            // The generated name has seven characters: «, a type or random character, four filled
            // characters, and ». Positions 0, 1 and 6 are set here, and fillRandom is handed the
            // bounds 2 and 6 for the rest.
            char [] buffer = new char [ARTIFICIAL_NAME_LENGTH];
            buffer [0] = LEFT_GUILLEMET;
            buffer [ARTIFICIAL_NAME_LENGTH - 1] = RIGHT_GUILLEMET;
            if (field.isComplex ())
            {
                ComplexField complex = (ComplexField) field;
                // getTypeIndex must be a valid index into ValueType2.values(), or an
                // ArrayIndexOutOfBoundsException is thrown. Anonymous complex fields with the same
                // content type therefore share their second character.
                buffer [1] = ValueType2.values () [complex.contentType.getTypeIndex ()].getNameChar ();
            }
            else
            {
                int i = com.ellefen.jdbc.sforce.phoenix.api.core.RandomUtil.nextInt (0, 35);
                // Values below 10 become the digits '0' to '9', and larger values become lowercase
                // letters. For example, 3 gives '3' and 12 gives 'c' (12 + 87 = 99).
                buffer [1] = i < 10 ? (char) (i + 48 /* Digitize */) : (char) (i + 87 /* Alphabetize */);
            }
            // Retry until the generated name is not yet in use.
            do
                field.name = new String (Base64Codec.fillRandom (buffer, 2, ARTIFICIAL_NAME_LENGTH - 1));
            while (nameMap != null && nameMap.containsKey (field.name));
        }

        // With a null map the retry above never repeats, so the first generated name stands and
        // the result is false.
        boolean alreadyThere = false;
        // put replaces any existing entry, so when this returns true the earlier field is no
        // longer reachable under that distinct name.
        if (nameMap != null)
            alreadyThere = nameMap.put (field.getDistinctName (), field) != null;

        return alreadyThere;
    }

    /**
     * Test whether a name is an auto-generated name enclosed in guillemets.
     * 
     * @return True if the name has the auto-generated length and its first and last characters are LEFT_GUILLEMET and
     *         RIGHT_GUILLEMET, respectively.
     */
    public static boolean isArtificialName (String entityName)
    {
        // A supplied seven-character name with guillemets at both ends also counts as artificial.
        // A null name throws NullPointerException.
        return entityName.length () == ARTIFICIAL_NAME_LENGTH
                && entityName.charAt (0) == LEFT_GUILLEMET
                && entityName.charAt (ARTIFICIAL_NAME_LENGTH - 1) == RIGHT_GUILLEMET;
    }
}
