/*
 * Holds the schema-tool description of one column: its SQL and native type mapping, key and
 * foreign-key flags, array-membership flags, a tree of sub-columns and a per-column array of
 * statistics buckets. Subclasses supply bucket creation and indexing, native-name building, parent
 * linkage and expansion. recordValue and mergeCounts feed the buckets, which the max-size and
 * max-count getters scan once and cache. readXml and writeXml move the same attribute set to and
 * from a Column XML element. copyFrom transfers those settings from another column. Sub-column
 * lookup descends the tree by name prefix.
 */
package com.ellefen.jdbc.sforce.phoenix.api.schematool;

import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.io.AbstractDataAdapter;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaPath;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.XmlMetadataWriter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueConverter;
import com.ellefen.jdbc.sforce.phoenix.sql.types.ColumnType;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Abstract column node; the bucket, naming, parent and expansion behaviour comes from subclasses.
 */
public abstract class ColumnDef extends SchemaNode
{
    static String           footprint = "$Revision$";

    protected ArrayList< ColumnDef > subColumns;
    protected Bucket[]      buckets;
    /**
     * Null until getMaxBucketSize first runs; after that it holds the cached result.
     */
    private Long        cachedMaxBucketSize;
    protected Long      cachedMaxBucketCount;
    protected int           bucketCount = 0;
    protected String        sqlTypeName;
    protected int           sqlType;            // @see java.sql.Types.xxxx
    protected int           sqlTypeIndex;
    protected int           maxLength;
    protected Integer       mappedLength;       // length mapped to this column
    protected String        nativeTypeName;
    public static final String  PRIMARY_KEY_ATTRIBUTE = "primaryKeyCol";
    protected boolean       primaryKey;         // cached primary key attribute;
    protected boolean       rowId;
    protected String        fkTable;            // foreign key relationship
    protected String        fkColumn;           /* ditto */
    private String          simpleName;
    protected MetaPath      metaPath;
    protected String        nativeName;         // this serves as an internal cache for the compound name
    private String          arrayMemberName;
    public static final String  NORMALIZED_ARRAY_ATTRIBUTE = "isNormalizedArray";
    protected boolean       normalizedArray;
    public static final String  ARRAY_MEMBER_ATTRIBUTE = "isArrayMember";
    protected boolean       arrayMember;
    private String          parentField;
    protected static final String DEFAULT_SQL_TYPE_NAME = "VARCHAR";
    private  static final String  PARENT_FIELD_ATTRIBUTE = "parentField";

    /**
     * Resolves without a parent schema, so buildNativeName receives null if the name is not built
     * yet.
     */
    public String resolveNativeName()
    {
        return getNativeNameIn(null);
    }

    /**
     * Builds lazily. Once nativeName is set, later calls return it and ignore the schema argument.
     */
    public String getNativeNameIn(ColumnGroup schema)
    {
        if (null == nativeName)
            buildNativeName(schema);

        return nativeName;
    }


    protected abstract void buildNativeName(ColumnGroup parentSchema);

    /**
     * For an array member with a resolved parent, this recomputes the value from the native name
     * on every call and overwrites any value given to setArrayMemberName.
     */
    public String getArrayMemberName()
    {
        if (arrayMember && getParentField() != null)
            arrayMemberName = resolveNativeName();

        return arrayMemberName;
    }

    public void setArrayMemberName(String name)
    {
        this.arrayMemberName = name;
    }

    protected Integer       length = null;

    public Integer  getLength()
    {
        return length;
    }

    public void             setLength(int l)
    {
        length = l;
    }

    public int  getOrdinal()
    {
        return ordinal;
    }

    public void setOrdinal(int i)
    {
        ordinal = i;
    }

    protected int               ordinal = 0;

    protected int               depth = 0;

    public int  getDepth()
    {
        return depth;
    }

    public void setDepth(int depth)
    {
        this.depth = depth;
    }

    /**
     * The bucket array is sized to bucketCount, and the type defaults to VARCHAR, with sqlType and
     * sqlTypeIndex derived from that name.
     */
    public ColumnDef(String name, String simpleName, int bucketCount, boolean visible)
    throws ApiException
    {
        super(name, visible);

        this.bucketCount = bucketCount;
        buckets = new Bucket[ this.bucketCount ];

        // The subclass hook runs from this constructor, before any subclass constructor body.
        initBuckets();

        // default these

        sqlTypeName = DEFAULT_SQL_TYPE_NAME;
        sqlType = ColumnType.getTypeCode(sqlTypeName);
        sqlTypeIndex = computeSqlTypeIndex(sqlType);
        this.simpleName = StringUtil.normalize(simpleName);
        // Starts as the base native name inherited from SchemaNode.
        this.arrayMemberName = baseNativeName;
    }

    public String   getSimpleName()
    {
        return simpleName;
    }

    public boolean  isNormalizedArray()
    {
        return normalizedArray;
    }

    public void     setNormalizedArray(boolean value)
    {
        this.normalizedArray = value;
    }

    public void     setArrayMember(boolean value)
    {
        this.arrayMember = value;
    }

    public boolean  isArrayMember()
    {
        return arrayMember;
    }

    public void     setMaxLength(int length)
    {
        maxLength = new Integer(length);
    }

    public int      getMaxLength()
    {
        return maxLength;
    }

    /**
     * Scans the non-null buckets once for the largest size, with 0 when all are null or the array
     * is empty. Later calls return the cached value without scanning again.
     */
    public long     getMaxBucketSize()
    {
        if ( null == cachedMaxBucketSize )
        {
            long mx = 0;

            for ( Bucket bucket : buckets )
            {
                long sz;

                if ( null == bucket )
                    continue;

                if ( ( sz = bucket.getSize() ) > mx )
                    mx = sz;
            }

            cachedMaxBucketSize = new Long( mx );
        }

        return cachedMaxBucketSize;
    }

    /**
     * Same caching scheme as getMaxBucketSize, using each bucket's maximum count.
     */
    public long     getMaxBucketCount()
    {
        if ( null == cachedMaxBucketCount )
        {
            long mx = 0;

            for ( Bucket bucket : buckets )
            {
                long count;

                if ( null == bucket )
                    continue;

                if ( ( count = bucket.getMaxCount() ) > mx )
                    mx = count;
            }

            cachedMaxBucketCount = new Long( mx );
        }

        return cachedMaxBucketCount;
    }

    public String   getNativeTypeName()
    {
        return nativeTypeName;
    }

    public MetaPath getMetaPath()
    {
        return metaPath;
    }

    public Integer  getMappedLength()
    {
        return mappedLength;
    }

    public void             setMappedLength(int l)
    {
        mappedLength = ValueConverter.cachedInteger(l);
    }

    public int      getBucketCount()
    {
        return bucketCount;
    }

    public String   getParentFieldName()
    {
        return parentField;
    }

    public Bucket   getBucket(int t)
    {
        return buckets[ t ];
    }

    /**
     * Delegates to createBucket when the slot is empty and returns what it returns.
     */
    public Bucket   getOrCreateBucket(int t)
    {
        if ( null != buckets[ t ] )
            return buckets[ t ];

        return createBucket(t);
    }

    /**
     * Adds the other column's bucket counts into this one, slot by slot, for indexes 0 to
     * bucketCount - 1. Other must have at least that many slots. Empty or zero-count slots are
     * skipped, so no bucket is created for them. For example, counts 5 here and 3 there give 8.
     */
    public void mergeCounts(ColumnDef other)
    {
        for ( int i = 0; i < bucketCount; i++ )
        {
            Bucket    otherBucket, tbucket;
            int     c;

            if ( null == (otherBucket = other.getBucket(i))
                 ||  0   == (c = otherBucket.getCount() ) )
                continue;

            tbucket = getOrCreateBucket(i);

            tbucket.setCount(tbucket.getCount() + c);

        }
    }

    /**
     * A null name maps to Types.VARCHAR. sqlTypeIndex is not recomputed here and must be set
     * separately.
     */
    public void     setSqlTypeName(String typeName)
    throws ApiException
    {
        this.sqlTypeName = typeName;
        this.sqlType = ( null == sqlTypeName ) ? Types.VARCHAR : ColumnType.getTypeCode(this.sqlTypeName);
    }

    public String   getSqlTypeName()
    {
        return sqlTypeName;
    }

    public int      getSqlType()
    {
        return sqlType;
    }

    public void     setSqlTypeIndex(int index)
    {
        sqlTypeIndex = index;
    }

    public int      getSqlTypeIndex()
    {
        return sqlTypeIndex;
    }

    public boolean  isPrimaryKey()
    {
        return this.primaryKey;
    }

    public void     setPrimaryKey(boolean value)
    {
        this.primaryKey = value;
    }

    public boolean  isRowId()
    {
        return rowId;
    }

    public void     setRowId(boolean value)
    {
        rowId = value;
    }

    public boolean  hasForeignKey()
    {
        return    null != fkTable && 0 != fkTable.length() &&
                  null != fkColumn && 0 != fkColumn.length();
    }

    public String   getFkTable()
    {
        return fkTable;
    }

    public String   getFkColumn()
    {
        return fkColumn;
    }

    public void             setForeignKey(String table, String column)
    {
        fkTable = table;
        fkColumn = column;
    }

    /**
     * The source must be a ColumnDef or the cast fails. Buckets, ordinal, length and sqlTypeIndex
     * are taken only when full is true. The parent field is replaced only when the source has one,
     * so an existing parent is kept otherwise.
     */
    public void             copyFrom(SchemaNode sourceSchemaNode, boolean full)
    {
        ColumnDef   from;

        from = (ColumnDef)sourceSchemaNode;

        sqlTypeName = from.sqlTypeName;
        sqlType = from.sqlType;

        if ( full )
        {
            copyBuckets(from);
            ordinal = from.ordinal;
            length  = from.length;
            sqlTypeIndex = from.sqlTypeIndex;
        }

        maxLength = from.maxLength;
        mappedLength = from.mappedLength;

        nativeTypeName = from.nativeTypeName;

        simpleName  = from.simpleName;
        rowId       = from.rowId;
        primaryKey  = from.primaryKey;
        fkTable        = from.fkTable;
        fkColumn       = from.fkColumn;
        arrayMember    = from.arrayMember;
        normalizedArray = from.normalizedArray;
        metaPath        = from.metaPath;

        if ( from.getParentField() != null )
            setParentField( from.getParentField() );

        super.copyBase( sourceSchemaNode );
    }

    /**
     * Assigns the same array reference, so both columns then record into shared buckets.
     */
    public void             copyBuckets(ColumnDef from)
    {
        buckets = from.buckets;
    }

    protected abstract void    initBuckets();

    protected abstract Bucket  createBucket(int t);

    protected abstract int     bucketIndexFor(int c);

    protected abstract int     computeSqlTypeIndex(int sqlType);

    public abstract void    readFrom(AbstractDataAdapter inStream);

    /**
     * Maps the value to a slot, makes sure a bucket exists there, bumps its count and passes it to
     * accumulate.
     */
    public void             recordValue(int value, int type)
    {
        Bucket  bucket;
        int     i;

        i = bucketIndexFor(value);

        if ( null ==  buckets[ i ] )
        {
            // The return value is ignored and the slot is read back next, so createBucket must
            // also store the new bucket in buckets[i].
            createBucket(i);
        }

        bucket = buckets[ i ];

        ++bucket.count;

        accumulate(value, bucket, type);
    }

    protected abstract void    accumulate(int value, Bucket bucket, int type);

    public abstract ColumnDef getParentField();

    public abstract void setParentField(ColumnDef parent);

    /**
     * Expects the reader to be positioned on the Column start element. It reads the attributes,
     * lets subclasses read children, then consumes everything up to this element's end tag.
     */
    public void readXml(XMLStreamReader xmlIn)
    throws XMLStreamException, ApiException
    {
        isVisible       = getAttributeValue(xmlIn, null, "visible", true);
        internal        = getAttributeValue(xmlIn, null, "internal", false);
        sqlTypeName     = StringUtil.normalize( xmlIn.getAttributeValue( null, "mappedSqlType" ));
        // A missing mappedSqlType attribute falls back to Types.VARCHAR, matching setSqlTypeName.
        sqlType         = ( null == sqlTypeName ) ? Types.VARCHAR : ColumnType.getTypeCode(sqlTypeName);

        {
            String  mappedLenStr = xmlIn.getAttributeValue(null, "mappedLength");
            try
            {
                // A missing attribute passes null, which makes parseInt throw
                // NumberFormatException, so mappedLength keeps its previous value, just as it does
                // for non-numeric text.
                mappedLength = Integer.parseInt(mappedLenStr);
            }
            catch ( NumberFormatException ex )
            {
                // ignore
            }
        }

        nativeTypeName  = StringUtil.normalize( xmlIn.getAttributeValue( null, "mappedNativeTypeName" ));
        parentField     = StringUtil.normalize( xmlIn.getAttributeValue( null, PARENT_FIELD_ATTRIBUTE ));
        rowId           = getAttributeValue(xmlIn, null, "rowid", false);
        primaryKey      = getAttributeValue(xmlIn, null, PRIMARY_KEY_ATTRIBUTE, false);
        fkTable         = StringUtil.normalize( xmlIn.getAttributeValue(null, "fkTable"));
        fkColumn        = StringUtil.normalize( xmlIn.getAttributeValue(null, "fkColumn"));
        normalizedArray = getAttributeValue(xmlIn, null, NORMALIZED_ARRAY_ATTRIBUTE, false);
        arrayMember     = getAttributeValue(xmlIn, null, ARRAY_MEMBER_ATTRIBUTE, false);
        metaPath        = MetaPath.parse( xmlIn.getAttributeValue(null, "metaPath") );

        readXmlChildren(xmlIn);

        int     t;

        // Skip any nested elements up to the end of this element.

        for ( t = xmlIn.next();  t != XMLStreamReader.END_ELEMENT;  t = xmlIn.next() )
        {
            // Each nested start tag is skipped together with its whole subtree by a depth counter.
            // For <A><B/></A>, the depth goes 1 at A, 2 at B, back to 1 at B's end and to 0 at A's
            // end. The outer loop then stops only at this Column's own end tag.
            switch ( t )
            {
                case XMLStreamReader.START_ELEMENT:
                boolean terminateScan = false;
                int     nestDepth;

                for ( nestDepth = 1;  ! terminateScan;  )
                {
                    switch ( xmlIn.next() )
                    {
                        case XMLStreamReader.START_ELEMENT:
                        ++nestDepth;
                        break;

                        case XMLStreamReader.END_ELEMENT:
                        if ( 0 == --nestDepth )
                            terminateScan = true;
                        break;

                    }
                }

                break;
            }
        }
    }

    /**
     * Writes an empty Column element unless isElementWithContent is true; only then are children
     * wrapped and an end tag written. Optional attributes appear only when set, so readXml
     * defaults apply on the way back.
     */
    public void writeXml(XmlMetadataWriter xmlOut)
    throws XMLStreamException
    {

        if (isElementWithContent())
            xmlOut.writeStartElement( "Column" );
        else
            xmlOut.writeEmptyElement( "Column" );

        if (null!=mappedName)
            xmlOut.writeAttribute( "mappedName", mappedName);

        xmlOut.writeAttribute( "nativeName", baseNativeName );

        if ( null != simpleName )
            xmlOut.writeAttribute("simpleName", simpleName );

        xmlOut.writeBooleanAttribute("visible", isVisible);

        if (internal)
            xmlOut.writeBooleanAttribute("internal", internal);

        if (null!=nativeTypeName)
            xmlOut.writeAttribute("mappedNativeTypeName", nativeTypeName);

        if (null!=sqlTypeName)
            xmlOut.writeAttribute("mappedSqlType", sqlTypeName);

        if (null!=mappedLength)
            xmlOut.writeIntAttribute( "mappedLength", mappedLength );

        if (rowId)
            xmlOut.writeBooleanAttribute("rowid", rowId );

        if (primaryKey)
            xmlOut.writeBooleanAttribute(PRIMARY_KEY_ATTRIBUTE, primaryKey );

        if (null!=fkTable && null!=fkColumn)
        {
            xmlOut.writeAttribute("fkTable", fkTable );
            xmlOut.writeAttribute("fkColumn", fkColumn );
        }

        if ( normalizedArray )
            xmlOut.writeBooleanAttribute(NORMALIZED_ARRAY_ATTRIBUTE, true );

        if ( arrayMember )
            xmlOut.writeBooleanAttribute(ARRAY_MEMBER_ATTRIBUTE, true );

        if (metaPath != null)
            xmlOut.writeAttribute( "metaPath", metaPath.getPathString() );

        ColumnDef parentField = getParentField();

        // A resolved parent column's native name takes precedence over the raw parentField string
        // kept from readXml.
        if ( parentField != null )
            xmlOut.writeAttribute( PARENT_FIELD_ATTRIBUTE, parentField.getNativeName() );
        else if ( this.parentField != null )
            xmlOut.writeAttribute( PARENT_FIELD_ATTRIBUTE, this.parentField );

        writeXmlChildren( xmlOut );
        if (isElementWithContent())
            xmlOut.writeEndElement();
    }

    public void writeXmlChildren(XmlMetadataWriter xmlBuilder) throws XMLStreamException
    {
        // insignificant in this implementation
    }

    public void readXmlChildren(XMLStreamReader xmlIn)
    throws  XMLStreamException
    {
        // insignificant in this implementation
    }

    public void writeXmlExtras(XmlMetadataWriter xmlOut)
    throws XMLStreamException
    {
        // insignificant in this implementation
    }

    public boolean isElementWithContent()
    {
        return false;
    }

    /**
     * False for both a null and an empty list.
     */
    public boolean  hasSubColumns()
    {
        return subColumns != null ? !subColumns.isEmpty() : false;
    }

    /**
     * Creates the list on first access, so callers can add to the returned list directly.
     */
    public ArrayList< ColumnDef > getSubColumns()
    {
        return null != subColumns ? subColumns : ( subColumns = new ArrayList< ColumnDef >() );
    }

    public void readXmlContent(AbstractDataAdapter xmlIn)
    {
        // nothing in this class
        return;
    }

    public void addSubColumn(ColumnDef sc)
    {
        if ( null == subColumns )
            subColumns = new ArrayList< ColumnDef >();

        subColumns.add(sc);
    }

    public ColumnDef  findSubColumn(String name)
    {
        return findSubColumnRecursive(name, true);
    }

    /**
     * Depth-first, and the first match wins. native1 chooses native names over SQL names. The
     * search only descends into sub-columns whose own name is a prefix of the target; for example,
     * a target starting with a parent's name makes the search look inside that parent.
     */
    public ColumnDef  findSubColumnRecursive(String name, boolean native1)
    {
        if ( null == subColumns )
            return null;

        for ( ColumnDef  subColumn : subColumns )
        {
            if ( native1 )
            {
                if ( subColumn.getNativeName().equals(name) )
                    return subColumn;

                if ( subColumn.hasSubColumns()  &&  subColumn.matchesNativePrefix(name) )
                {
                    ColumnDef c;

                    if ( null != (c = subColumn.findSubColumnRecursive(name, native1)) )
                        return c;
                }
            }
            else
            {
                if ( subColumn.getSqlName().equals(name) )
                    return subColumn;

                if ( subColumn.hasSubColumns()  &&  subColumn.matchesSqlPrefix(name) )
                {
                    ColumnDef  c;

                    if ( null != (c = subColumn.findSubColumnRecursive(name, native1)) )
                        return c;
                }
            }
        }

        return null;
    }

    boolean matchesNativePrefix(String name)
    {
        return name.startsWith( this.getNativeName() );
    }

    boolean matchesSqlPrefix(String name)
    {
        return name.startsWith( this.getSqlName() );
    }

    /**
     * Clears the flag on every descendant, but not on this column itself.
     */
    public void             resetAllFlags()
    {
        if ( null == subColumns )
            return;

        for ( ColumnDef subColumn : subColumns )
        {
            subColumn.setFlag(false);
            subColumn.resetAllFlags();
        }
    }

    public abstract ArrayList< ColumnGroup > expandColumns(
        AbstractDataAdapter reader,
        SchemaToolSchema schema,
        ColumnGroup parentSchema,
        List< ColumnDef > containingList,
        int index, HashSet< String > serials)
        throws ApiException;


    public abstract void attachChild(ColumnDef subColumn) throws ApiException;

    public void  onChildAttached(ColumnDef subColumn)
    {
        // nothing in this class
    }


    public void expandInto(
        AbstractDataAdapter reader,
        SchemaToolSchema schema,
        ColumnGroup parentSchema,
        int index,
        ArrayList< ColumnGroup > results,
        HashSet< String > serials)
    {
        // nothing in this class...
    }
}
