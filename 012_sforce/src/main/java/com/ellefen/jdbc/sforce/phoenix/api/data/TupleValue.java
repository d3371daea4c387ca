package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.type.PxSqlType;

/**
 * Ordered list of values; printed as [a,b] and written with a count prefix.
 */
public class TupleValue extends CollectionValue
{
    public TupleValue(final String s)
    {
        super(s);
    }
    
    public TupleValue(final String s, final int n)
    {
        super(s, n);
    }
    
    @Override
    public PxSqlType getValueType()
    {
        return PxSqlType.Tuple;
    }
    
    @Override
    public StringBuilder appendTo(final StringBuilder sb, final boolean b)
    {
        if (b)
        {
            this.appendName(sb);
        }
        sb.append('[');
        // Requires at least one item, as get(0) throws on an empty tuple, and unlike toString and
        // writeTo it does not handle null items.
        StringBuilder sb2 = this.items.get(0).appendTo(sb, false);
        for (int i = 1; i < this.items.size(); ++i)
        {
            sb2.append(',');
            this.items.get(i).appendTo(sb2, false);
        }
        sb2.append(']');
        return sb2;
    }
    
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append(this._name).append(':').append("Tuple").append(":(");
        boolean b = true;
        for (final Value value : this.items)
        {
            if (b)
            {
                b = false;
            }
            else
            {
                sb.append(',');
            }
            sb.append((value == null) ? "null" : value.toString());
        }
        sb.append(')');
        return sb.toString();
    }
    
    @Override
    public void writeTo(final BinaryWriter binaryWriter)
    {
        // Tag 'T', item count, then each item; a null item is written as a null value so the count
        // still matches.
        binaryWriter.writeByte((byte)84); // "T"
        binaryWriter.writeInt(this.items.size());
        for (final Value value : this.items)
        {
            if (value == null)
            {
                NullValue.writeNull(binaryWriter);
            }
            else
            {
                value.writeTo(binaryWriter);
            }
        }
    }
}
