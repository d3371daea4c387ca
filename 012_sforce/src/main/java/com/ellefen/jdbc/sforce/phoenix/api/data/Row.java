/*
 * Holds one record as a name-keyed map of column values, with independent new, updated and deleted
 * bits kept in one int. The path methods take an array of column definitions and a RowBatch cell.
 * Each call consumes the definition at colIdx, then descends into or creates the child it names.
 * At the last definition it builds a leaf from data.rows[rowIdx][colIdxData], typed by
 * data.columns[colIdxData]. readRange and writeRange store leaves, resolveField returns only
 * changed leaves (null when nothing changes), and readFields removes the addressed entry.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import java.sql.Types;

import com.ellefen.jdbc.sforce.phoenix.api.FormattedDefinition;
import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.io.RowBatch;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetadataElement2;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaPath;
import com.ellefen.jdbc.sforce.phoenix.api.type.RawData;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.TimeConverter;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.TimestampConverter;

public class Row extends MapValue
{

    public Row()
    {
        super(null);
    }

    @Override
    public ValueType2 getValueType()
    {
        return ValueType2.Row;
    }

    /**
     * Bit 1 marks new, bit 2 updated and bit 4 deleted; the bits are independent, so setNew(true)
     * then setDeleted(true) leaves 5 and isUpdated still returns false.
     */
    private int flags = 0;

    /**
     * Marks row as new.
     */
    public void setNew( boolean value )
    {
        flags = value ? flags | 1 : flags & ~1;
    }

    /**
     * Tells if row is new.
     */
    public boolean isNew()
    {
        return ( flags & 1 ) != 0;
    }

    /**
     * Marks row as updated.
     */
    public void setUpdated( boolean updated )
    {
        flags = updated ? flags | 2 : flags & ~2;
    }

    /**
     * Tells if row is updated.
     */
    public boolean isUpdated()
    {
        return ( flags & 2 ) != 0;
    }

    /**
     * Marks row as deleted.
     */
    public void setDeleted( boolean deleted )
    {
        flags = deleted ? flags | 4 : flags & ~4;
    }

    /**
     * Tells if row is deleted.
     */
    public boolean isDeleted()
    {
        return ( flags & 4 ) != 0;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( _name ).append( ":Row:{" );
        boolean first = true;
        for ( Value v : entries.values() )
        {
            if ( first )
            {
                first = false;
            }
            else
            {
                sb.append( ',' );
            }
            sb.append( v == null ? "null" : v.toString() );
        }
        sb.append( '}' );
        return sb.toString();
    }

    @Override
    public void writeTo( BinaryWriter os )
    {
        // Layout: marker byte 'R', the entry count, then per entry the name length, the name and
        // the value's own encoding; each entry is dereferenced for its name, so every stored entry
        // must be non-null here.
        os.writeByte( (byte) 'R' );
        int s = entries.size();
        os.writeInt( s );
        for ( Value v : entries.values() )
        {
            os.writeInt( v._name.length() );
            os.writeString( v._name );
            v.writeTo( os );
        }
    }

    @Override
    public boolean readRange( MetaPath.ColumnDefinition[] field, int colIdx, RowBatch data, int rowIdx, int colIdxData )
    {
        boolean res = true;

        Row dw = this;
        // Consume one path element; colIdx now points at the next definition, or equals
        // field.length when fa is the leaf.
        MetaPath.ColumnDefinition fa = field[colIdx];
        colIdx++;
        if ( colIdx != field.length )
        {
            Value v = dw.getChild( fa.name );
            if ( v == null )
            {
                // A missing container is created from its definition and stored first, so the
                // recursive call fills it in place inside this row.
                v = ValueFactory.INSTANCE.fromMetaAttribute( fa );
                dw.put( v );
            }
            else if ( v.getValueType() == ValueType2.UDT && fa.valueType == ValueType2.Map )
            {
                // A UDT stored where the path expects a Map is converted to its struct form and
                // replaces the entry before descending, so the recursion works on the map-shaped
                // value.
                v = ((UdtValue) v).toStruct();
                dw.setOrRemove( v );
            }
            res = v.readRange( field, colIdx, data, rowIdx, colIdxData );
        }
        else
        {
            // Last path element: the batch cell becomes a leaf named from its column metadata and
            // is stored in this row through setOrRemove.
            Value f = buildField( data.rows[ rowIdx ][ colIdxData ], data.columns[ colIdxData ] );
            dw.setOrRemove( f );
        }
        return res;
    }

    @Override
    public boolean writeRange( MetaPath.ColumnDefinition[] field, int colIdx, RowBatch data, int rowIdx, int colIdxData )
    {
        boolean res = true;

        Row dw = this;
        MetaPath.ColumnDefinition fa = field[colIdx];
        colIdx++;
        if ( colIdx != field.length )
        {
            Value v = dw.getChild( fa.name );
            if (v == null )
            {
                v = ValueFactory.INSTANCE.fromMetaAttribute( fa );
                dw.put( v );
            }
            else if ( v.getValueType() == ValueType2.UDT && fa.valueType == ValueType2.Map )
            {
                v = ((UdtValue) v).toStruct();
                dw.setOrRemove( v );
            }
            res = v.writeRange( field, colIdx, data, rowIdx, colIdxData );
        }
        else
        {
            Value f = buildField( data.rows[ rowIdx ][ colIdxData ], data.columns[ colIdxData ] );
            dw.setOrRemove( f );
        }
        return res;
    }

    /**
     * Walks the path over two values at once: parentField, an existing value at this level, and
     * parent, a container whose matching child is followed too. Returns null when the cell changes
     * nothing; otherwise returns a value for this level holding the resolved child, or at the leaf
     * a new field built from the cell.
     */
    public Value resolveField( Value parent, Value parentField, MetaPath.ColumnDefinition[] fa, int colIdx,
            RowBatch data, int rowIdx, int colIdxData )
    {
        Value f = null;
        boolean isArrayParent = false;
        final MetaPath.ColumnDefinition fa1 = fa[ colIdx ];
        colIdx++;
        if ( colIdx != fa.length )
        {
            Value v = null;
            // The existing value is reused only if it is unnamed or carries this definition's
            // name; otherwise a fresh container is built from the definition and v stays null.
            if ( parentField != null && (StringUtils.isNullOrEmpty( parentField.getName() ) || parentField.getName().equals( fa1.name ))  )
            {
                f = parentField;
                v = findChild( parentField, fa, data, rowIdx, colIdx );
            }
            else
            {
                f = ValueFactory.INSTANCE.fromMetaAttribute( fa1 );
            }
            if ( parent != null )
            {
                isArrayParent = parent.getValueType() == ValueType2.List;
                // Below a List parent with no existing child, the list itself becomes the target
                // and its item at the key position becomes the existing value for the next level.
                if ( v == null && isArrayParent )
                {
                    f = ( ListField ) parent;
                }
                parent = findChild( parent, fa, data, rowIdx, colIdx );
                if ( v == null && isArrayParent )
                {
                    v = parent;
                }
            }

            v = resolveField( parent, v, fa, colIdx, data, rowIdx, colIdxData );
            if ( v == null )
            {
                return null;
            }
            else
            {
                // Attach the resolved child by the target's kind; a Map stores it under the next
                // definition's name, and any other kind leaves it unattached.
                switch ( f.getValueType() )
                {
                case UDT:
                    UdtValue so = (UdtValue) f;
                    so.putIfNotNull( v );
                    break;
                case Map:
                    MapField so1 = (MapField) f;
                    so1.putEntry( fa[ colIdx ].name, v );
                    break;
                case List:
                    ListField lf = (ListField) f;
                    // The last primary-key cell gives the list position; null appends at
                    // items.size(), e.g. 3 for a 3-item list, and the position putAt returns is
                    // written back into the cell for later steps on this row.
                    Integer effIndex = (Integer) data.rows[ rowIdx ][ data.pkColumns.length - 1 ];
                    int index = effIndex == null ? lf.items.size() : effIndex;
                    index = lf.putAt( v, index );
                    data.rows[ rowIdx ][ data.pkColumns.length - 1 ] = index;
                    break;
                }
            }
        }
        else
        {
            Object val = data.rows[ rowIdx ][ colIdxData ];
            if ( val == null && parentField == null )
            {
                return null;
            }
            // Against an existing typed value, both null or same-class values that
            // StringUtils.equals accepts count as unchanged.
            if ( parentField instanceof TypedValue )
            {
                Object cVal = ( (TypedValue) parentField ).getData();
                if ( val == null && cVal == null )
                {
                    return null;
                }
                if ( val != null && cVal != null )
                {
                    if ( cVal.getClass().equals( val.getClass() ) )
                    {
                        if ( StringUtils.equals( cVal, val ) )
                        {
                            return null;
                        }
                    }
                    else
                    {
                        // Mixed classes: date and time columns parse both sides with the column's
                        // format before comparing, others compare string forms, so Integer 5 and
                        // the string 5 count as equal.
                        ValueType2 valueType = data.columns[ colIdxData ].getPxSqlType();
                        if ( valueType == ValueType2.Date ||
                             valueType == ValueType2.Time ||
                             valueType == ValueType2.Timestamp ||
                             valueType == ValueType2.TimeWithTimeZone ||
                             valueType == ValueType2.TimestampWithTimeZone )
                        {
                            cVal = parseValue( data.columns[ colIdxData ], cVal );
                            val = parseValue( data.columns[ colIdxData ], val );

                            if ( StringUtils.equals( cVal, val ) )
                            {
                                return null;
                            }
                        }
                        else
                        {
                            String cT = cVal.toString();
                            String vS = val.toString();
                            if ( StringUtils.stringsEqual( cT, vS  ) )
                            {
                                return null;
                            }
                        }
                    }
                }
            }
            // The value differs or has nothing to compare with, so a leaf is built from val, which
            // for date and time columns may already be the parsed form.
            f = buildField( val, data.columns[ colIdxData ] );
        }
        return f;
    }

    /**
     * Converts only a String, using the format from the column definition, which must be a
     * FormattedDefinition; both time types parse as Time, both timestamp types as Timestamp, and
     * Date uses the timestamp parser with Types.DATE. Other inputs, other column types, or any
     * exception while parsing return val unchanged.
     */
    private Object parseValue(ColumnMetadata meta,  Object val)
    {
        if ( val instanceof String )
        {
            String format = ((FormattedDefinition) meta.getColumnDefinition()).getFormatting();
            Value converted = null;
            try {
                switch ( meta.getPxSqlType() )
                {
                    case Time:
                    case TimeWithTimeZone:
                        converted = ValueFactory.INSTANCE.ofTyped( null, ValueType2.Time, TimeConverter.parseWithFormat( val.toString(), format, false ) );
                        break;
                    case Date:
                        converted = ValueFactory.INSTANCE.ofTyped( null, ValueType2.Date, TimestampConverter.parseTimestampString( val.toString(), Types.DATE, format, false ) );
                        break;
                    case Timestamp:
                    case TimestampWithTimeZone:
                        converted = ValueFactory.INSTANCE.ofTyped( null, ValueType2.Timestamp, TimestampConverter.parseTimestampString( val.toString(), Types.TIMESTAMP, format, false ) );
                        break;
                }
            } catch ( Exception e )
            {
            }
            if (converted != null)
            {
                val = ((TypedValue<?>) converted).getData();
            }
        }
        return val;
    }

    /**
     * Names the leaf after the column definition, or after the column metadata when that name is
     * artificial. Raw-data columns need a RawData value and jsonified columns a String, or the
     * cast throws ClassCastException; other columns wrap val with the column's SQL type.
     */
    private Value buildField( Object val, ColumnMetadata cMeta )
    {
        String name = cMeta.getColumnDefinition().getName();
        if ( MetadataElement2.isArtificialName( name ) )
        {
            name = cMeta.getName();
        }
        Value f = null;
        if ( cMeta.isRawData() )
        {
            f = ValueFactory.INSTANCE.ofBinary( name, (RawData) val );
        }
        else if ( cMeta.isJsonified() )
        {
            f = ValueFactory.INSTANCE.ofText( name, (String) val );
        }
        else
        {
            f = ValueFactory.INSTANCE.ofTyped( name, cMeta.getPxSqlType(), val );
        }
        return f;
    }

    /**
     * Looks up the child named by fa[colIdx] in a UDT or Map parent. For a List the last
     * primary-key cell gives the position (null points at items.size()), and a position equal to
     * size() yields null, e.g. cell 2 on a 2-item list; other parent types also yield null.
     */
    private Value findChild( Value parent, MetaPath.ColumnDefinition[] fa, RowBatch data, int rowIdx, int colIdx )
    {
        Value v=null;
        switch ( parent.getValueType() )
        {
        case UDT:
            UdtValue so = (UdtValue) parent;
            v = so.getChild( fa[ colIdx ].name );
            break;
        case Map:
            MapField so1 = (MapField) parent;
            v = so1.getEntry( fa[ colIdx ].name );
            break;
        case List:
            ListField lf = (ListField) parent;
            Integer effIndex = (Integer) data.rows[ rowIdx ][ data.pkColumns.length - 1 ];
            int index = effIndex == null ? lf.items.size() : effIndex;
            v = lf.size() == index ? null : lf.getItem( index );
            break;
        }
        return v;
    }

    @Override
    public boolean readFields( MetaPath.ColumnDefinition[] fa, int colIdx, RowBatch data, int rowIdx )
    {
        boolean res = false;
        Row dw = this;
        MetaPath.ColumnDefinition fa1 = fa[ colIdx ];
        Value v = dw.getChild( fa1.name );
        colIdx++;
        if ( colIdx != fa.length )
        {
            if ( v != null )
            {
                if ( v.getValueType() == ValueType2.UDT && fa1.valueType == ValueType2.Map )
                {
                    v = ((UdtValue) v).toStruct();
                    dw.setOrRemove( v );
                }
                res = v.readFields( fa, colIdx, data, rowIdx );
                // After the removal below, a List child left with no items is dropped from the
                // row.
                if ( v.getValueType() == ValueType2.List )
                {
                    ListField lf = (ListField) v;
                    if ( lf.items.isEmpty() )
                    {
                        dw.entries.remove( v._name );
                    }
                }
            }
        }
        else
        {
            // At a Map leaf the key to remove is the batch cell at index colIdx, which here equals
            // the path length; other leaves remove this row's entry named after the existing
            // child.
            if ( fa1.valueType == ValueType2.Map )
            {
                MapField so = (MapField) v;
                res = so != null && so.removeEntry( data.rows[ rowIdx ][ colIdx ] );
            }
            else
            {
                res = v != null && dw.entries.remove( v._name ) != null;
            }
        }
        return res;
    }

}
