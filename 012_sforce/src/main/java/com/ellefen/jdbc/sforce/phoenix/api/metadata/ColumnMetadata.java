package com.ellefen.jdbc.sforce.phoenix.api.metadata;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaField;
import com.ellefen.jdbc.sforce.phoenix.api.data.ColumnDescriptor;
import com.ellefen.jdbc.sforce.phoenix.api.data.DataField;
import com.ellefen.jdbc.sforce.phoenix.api.data.Table;
import com.ellefen.jdbc.sforce.phoenix.api.data.ValueFactory;
import com.ellefen.jdbc.sforce.phoenix.api.data.Value;
import com.ellefen.jdbc.sforce.phoenix.api.type.Accessor;
import com.ellefen.jdbc.sforce.phoenix.api.type.TypeRegistry;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;
import com.ellefen.jdbc.sforce.phoenix.sql.types.CharacterTypeInfo;

/**
 * The Class ColumnMetadata. All static information in the model for a column
 */
public class ColumnMetadata extends MetadataElement2
								implements ColumnDescriptor
{
    /**
     * Built once from a column definition and an optional mapping. A mapping overrides the native
     * type id, a positive length, a positive scale and, unless the field is an upgrade, the path.
     */
    private final MetaTable table; // Containing table
    private final ColumnDef columnDef; // Decorating metafield of column
    private final ComplexField parentField;
    private int index;
    private final ValueType2 sqlType;		// PX SQL type. Comes from mapping, if available
    private ValueType typeTemplate;			// DataEngine type template for native type. Initial values are from native definition (JDBC precision/scale with no mapping) 
    private int primaryKeyOrdinal;			// Primary key ordinal, negative if not part of the key
    private int flags;						// Column flags of the definition, plus the expression bit
    MetaPath metaPath;
    private com.ellefen.jdbc.sforce.phoenix.convert.Convertor<?> convertor;

    /**
     * Constructor for a column without a parent field.
     */
    public ColumnMetadata (String name, MetaTable table, ColumnDef columnDef, int index, ColumnMapping mapping)
    {
        this.name = name;
        this.table = table;
        this.columnDef = columnDef;
        this.index = index;
        this.parentField = null;
        NativeMetaField nf = (NativeMetaField) columnDef;

        // The order of these steps matters. computeMetaPath reads flags and selectConvertor reads
        // sqlType, so neither call may move above the value it reads.
        this.flags = computeFlags (nf);
        this.metaPath = this.computeMetaPath (columnDef, mapping);
        TypeRegistry <?> tf = getTypeFactory (table);
        short nativeTypeId = computeNativeTypeId (nf, mapping);
        long precision = computePrecision (tf, nf, mapping);
        short scale = computeScale (nf, mapping);
        // The native type id is passed for both ids. The precision, returned as an int, widens to
        // long.
        this.typeTemplate = tf.copyType (nativeTypeId, nativeTypeId, precision, scale, null).getTypeTemplate ();
        this.sqlType = computePxSqlType (tf, nf, mapping);
        this.convertor = selectConvertor ();
        this.primaryKeyOrdinal = nf.getPrimaryKeyOrdinal ();
    }

    /**
     * Constructor for a column under a parent field.
     */
    public ColumnMetadata (String name, MetaTable table, ColumnDef columnDef, ComplexField parentField, int index,
            ColumnMapping mapping)
    {
        this.name = name;
        this.table = table;
        this.columnDef = columnDef;
        this.index = index;
        this.parentField = parentField;
        NativeMetaField nf = (NativeMetaField) columnDef;

        // The same ordering constraint applies here as in the other constructor.
        this.flags = computeFlags (nf);
        this.metaPath = this.computeMetaPath (columnDef, mapping);
        TypeRegistry <?> tf = getTypeFactory (table);
        short nativeTypeId = computeNativeTypeId (nf, mapping);
        long precision = computePrecision (tf, nf, mapping);
        short scale = computeScale (nf, mapping);
        this.typeTemplate = tf.copyType (nativeTypeId, nativeTypeId, precision, scale, null).getTypeTemplate ();
        this.sqlType = computePxSqlType (tf, nf, mapping);
        this.convertor = selectConvertor ();
        this.primaryKeyOrdinal = nf.getPrimaryKeyOrdinal ();
    }

    private static TypeRegistry <?> getTypeFactory (MetaTable table)
    {
        return table.catalog.database.connection.factory.getTypeFactory ();
    }

    private int computeFlags (NativeMetaField nf)
    {
        int flags = ((ColumnDef) nf).getColumnFlags ();

        // hasExpression tests bit 0x2000, so it is also true when the definition's own flags
        // already carry this bit.
        if (nf.getExpression () != null)
            flags |= 0x2000;

        return flags;
    }

    private MetaPath computeMetaPath (MetaField field, ColumnMapping mapping)
    {
        MetaPath metaPath;
        // An upgrade field always keeps its own path and ignores any mapping path.
        if (mapping == null || mapping.metaPath == null || field.isUpgrade ())
            metaPath = field.metaPath;
        else
            metaPath = mapping.metaPath;

        // Raw and JSON columns get a wrapping step unless the path already ends in a complex under a variant
        switch (this.flags & 0xc000)
        {
        // When both bits are set (0xc000), neither case matches. The path is then left unwrapped,
        // and the column counts as neither raw nor JSON.
        case 16384:
            if (isVariantComplexPath (metaPath))
                return metaPath;
            return new MetaPath (metaPath, ValueType2.Raw);

        case 32768:
            if (isVariantComplexPath (metaPath))
                return metaPath;
            return new MetaPath (metaPath, ValueType2.JSON);
        }

        return metaPath;
    }

    private boolean isVariantComplexPath (MetaPath metaPath)
    {
        // Check whether the last step is a complex type directly under a variant
        ValueType2 next = null, prev = null;
        // Only the last two step types are tracked. On an empty or single-step path prev stays
        // null, so the result is false.
        for (MetaPath.ColumnDefinition definition: metaPath)
        {
            prev = next;
            next = definition.valueType;
        }
        if (prev == ValueType2.Variant && next.isComplex ())
            return true;
        return false;
    }

    private static short computeNativeTypeId (NativeMetaField nf, ColumnMapping mapping)
    {
        // The mapping's id wins even when it differs from the native type, and the value is
        // narrowed to short.
        if (mapping != null)
            return (short) mapping.getNativeTypeId ();

        return (short) nf.getNativeType ().getNativeTypeId ();
    }

    // For string types, scale is the case sensitive flag.
    private static short computeScale (NativeMetaField nf, ColumnMapping mapping)
    {
        // Only a positive mapping scale overrides, so zero falls through. Without one, a
        // case-sensitive string column gives 1 and a case-insensitive one gives 0.
        if (mapping != null && mapping.getScale () > 0)
            return (short) mapping.getScale ();

        if (nf.getNativeType ().isString ())
            return (short) (nf.isCaseSensitive () ? 1 : 0);

        return (short) nf.scale;
    }

    /**
     * If a mapping length is defined, it is used for precision. Otherwise the precision source of the native type
     * decides.
     */
    private static int computePrecision (TypeRegistry <?> tf, NativeMetaField nf, ColumnMapping mapping)
    {
        // A mapping length of zero or less is ignored. Precision source 1 uses the native
        // precision, 2 uses the native length, and any other source uses the registry's JDBC
        // precision for the type.
        if (mapping != null && mapping.getLength () > 0)
            return mapping.getLength ();

        switch (nf.getNativeType ().getPrecisionSource ())
        {
        case 1:
            return nf.getPrecision ();

        case 2:
            return nf.getLength ();

        default:
            return tf.getType (nf.getNativeTypeId ()).getJDBCPrecision ();
        }
    }

    private com.ellefen.jdbc.sforce.phoenix.convert.Convertor <?> selectConvertor ()
    {
        // This must run after sqlType is set, because the default branch reads it.
        switch (flags & 0xc000)
        {
        case 16384:
            return com.ellefen.jdbc.sforce.phoenix.convert.RawDataConvertor.getInstance ();

        case 32768:
            return com.ellefen.jdbc.sforce.phoenix.convert.JsonConvertor.getInstance ();

        default:
            return this.sqlType.getConvertor ();
        }
    }

    private static ValueType2 computePxSqlType (TypeRegistry <?> tf, NativeMetaField nf, ColumnMapping mapping)
    {
        if (mapping != null)
        {
            ValueType newType = tf.getType (mapping.getNativeTypeId ());
            return newType.getPxSqlType ();
        }
        return nf.getNativeType ().getPxSqlType ();
    }

    public MetaTable getTable ()
    {
        return table;
    }

    /**
     * Gets the jsonified.
     * 
     * @return the jsonified
     */
    @Override
    public boolean isJsonified ()
    {
        // Only the 0x8000 bit on its own counts. The combined value 0xc000 is neither JSON nor
        // raw.
        return (flags & 0xc000) == 32768;
    }

    /**
     * Checks if the column holds raw data.
     * 
     * @return true, if raw data
     */
    @Override
    public boolean isRawData ()
    {
        return (flags & 0xc000) == 16384;
    }

    /**
     * Checks if is index.
     * 
     * @return true, if is index
     */
    @Override
    public boolean isIndexed ()
    {
        return (flags & 0x10000) != 0;
    }

    /**
     * Sets or clears flag bit 17.
     */
    public void setFlagBit17 (boolean value)
    {
        // This clears 0x20000 and sets it again only when value is true. All other bits are kept.
        flags = (flags & ~0x20000) | (value ? 131072 : 0);
    }

    /**
     * Returns whether flag bit 17 is set.
     */
    public boolean isFlagBit17 ()
    {
        return (flags & 0x20000) != 0;
    }

    /**
     * Sets or clears flag bit 19.
     */
    public void setFlagBit19 (boolean value)
    {
        flags = (flags & ~0x80000) | (value ? 524288 : 0);
    }

    /**
     * Returns whether flag bit 19 is set.
     */
    public boolean isFlagBit19 ()
    {
        return (flags & 0x80000) != 0;
    }

    @Override
    public ValueType2 getPxSqlType ()
    {
        return this.sqlType;
    }

    /**
     * Gets the sql type.
     * 
     * @return the sql type
     */
    public int getSqlType ()
    {
        // This returns the definition's SQL type, not the mapped type that getPxSqlType returns.
        return columnDef.getSqlType ();
    }

    /**
     * Gets the meta path.
     * 
     * @return the meta path
     */
    public MetaPath getMetaPath ()
    {
        return metaPath;
    }

    /**
     * Gets the columnDef.
     * 
     * @return the columnDef
     */
    public ColumnDef getColumnDefinition ()
    {
        return columnDef;
    }

    /**
     * Gets the table.
     * 
     * @return the table
     */
    public MetaTable getTableDefinition ()
    {
        return table;
    }

    public boolean isCaseSensitive ()
    {
        return getTypeTemplate2 ().isCharacterType () && ((CharacterTypeInfo)getTypeTemplate2 ()).getCollation ().isCaseSensitive ();
    }

    public int getPrecision ()
    {
        return getTypeTemplate2 ().getJDBCPrecision ();
    }

    /**
     * Gets the parent.
     * 
     * @return the parent
     */
    public ComplexField getParentField ()
    {
        return this.parentField;
    }

    public int getScale ()
    {
        return getTypeTemplate2 ().getJDBCScale ();
    }

    public int getJdbcPrecision ()
    {
        return getTypeTemplate2 ().getJDBCPrecision ();
    }

    public int getIndex ()
    {
        return index;
    }

    /**
     * Gets the native type name.
     *
     * @return the native type name
     */
    public String getNativeTypeName ()
    {
        return columnDef.getNativeTypeName ();
    }

    /**
     * Gets the native type id.
     *
     * @return the native type id
     */
    public short getNativeTypeIdShort ()
    {
        // The id comes from the type template, so it reflects a mapped type id. getNativeTypeId
        // returns the definition's unmapped id instead.
        return (short) getTypeTemplate2 ().getNativeTypeId ();
    }

    /**
     * Gets the external name of the native type
     * 
     * @return String name
     */
    public String getExternalNativeName2 ()
    {
        return getTypeFactory (table).getType (getTypeTemplate2 ().getNativeTypeId ()).getExternalNativeName ();
    }

    /**
     * Gets the native type id.
     *
     * @return the native type id
     */
    public int getNativeTypeId ()
    {
        return columnDef.getNativeTypeId ();
    }

    public boolean isNullable ()
    {
        return columnDef.isNullable ();
    }

    public boolean isExternalId() {
    	return columnDef.isExternalId();
    }
    

    public boolean isGenerated ()
    {
        // A generated definition counts only when the table has a single-column primary key or
        // this column is indexed.
        return columnDef.isGenerated ()
                && (table.getPrimaryKeyColumns ().length == 1 || this.isIndexed ());
    }

    public boolean canHandleAggregate (int aggregateOp)
    {
        return columnDef.canHandleAggregate (aggregateOp);
    }

    public boolean canFilterOperator (int operator)
    {
        return columnDef.canFilterOperator (operator);
    }

    public boolean isSameColumn (ColumnMetadata otherCol)
    {

        // Columns match on name and on isSame of their definitions. Index, path and mapping are
        // not compared.
        if (name.equals (otherCol.name) &&
                columnDef.isSame (otherCol.columnDef))
            return true;
        return false;
    }

    /**
     * Gets the default value of the column definition.
     * 
     * @return the default value
     */
    public String getDefaultValue ()
    {
        return columnDef.getDefaultValue ();
    }

    @Override
    public int getPrimaryKeyOrdinal ()
    {
        return this.primaryKeyOrdinal;
    }

    public void setPrimaryKeyOrdinal (int ordinal)
    {
        this.primaryKeyOrdinal = ordinal;
    }

    public String getRemark ()
    {
        return columnDef.getRemark ();
    }

    public void setIndex (int index)
    {
        this.index = index;
    }

    public boolean isComputed ()
    {
        return columnDef.isComputed ();
    }

    public boolean isUnwound ()
    {
        // Only a column of an unwind table whose path lies under the override path is unwound.
        return table.overridePath != null && metaPath.startsWith (table.overridePath);
    }

    public boolean hasExpression ()
    {
        return (flags & 0x2000) == 8192;
    }

    @Override
    public String toString ()
    {
        StringBuilder b = new StringBuilder ();
        b.append (table.name).append ('.').append (this.name);
        int pkOrdinal = this.primaryKeyOrdinal;
        // A negative ordinal means the column is not in the key, and nothing is printed for it.
        // For example, orders.id with ordinal 0 prints as "orders.id*0(...)", or as
        // "orders.id&0(...)" when bit 17 is set.
        if (pkOrdinal >= 0)
        {
            b.append (this.isFlagBit17 () ? '&' : '*').append (pkOrdinal);
        }
        b.append ("(").append (columnDef.getNativeTypeName ()).append (')');
        if (metaPath != null)
            b.append (" [").append (metaPath.toPathString ()).append (']');
        return b.toString ();
    }

    /**
     * Replaces the convertor used to read values of this column.
     */
    public void setConvertor (com.ellefen.jdbc.sforce.phoenix.convert.Convertor <?> convertor)
    {
        this.convertor = convertor;
    }
    
    @Override
    public Object readValue (AbstractRestSession session, Value value)
    {
            // Precision and scale come from the type template, so any mapped length and scale
            // apply.
            return this.convertor.convert (session, this, value, getPrecision (), 
            				getScale ());
    }
    
    public <T> T convertValue (AbstractRestSession session, com.ellefen.jdbc.sforce.phoenix.convert.Convertor <T> convertor, 
    				Object value) 
    {   		
    	// This uses the convertor passed in, not the column's own. The raw value is tagged with
    	// this column's name and PX SQL type.
    	return convertor.convert (session, this,  
    						ValueFactory.INSTANCE.ofTyped (getName (), sqlType, value), 
    						getPrecision (), getScale ());
    }

    public ValueType getTypeTemplate2 ()
    {
        return this.typeTemplate;
    }

    public Accessor <?, ?, ?> getAccessor ()
    {
        // The lookup uses the template's id, so a mapped type's accessor is returned.
        return getTypeFactory (table).getType (getNativeTypeIdShort ()).getAccessor ();
    }

	@Override
	public Table getBounds() {
		return getTable();
	}

	@Override
	public DataField getOptions() {
		return getColumnDefinition();
	}
}
