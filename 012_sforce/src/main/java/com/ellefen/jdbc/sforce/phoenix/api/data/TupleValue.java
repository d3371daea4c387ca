/*
 * Ordered collection value that delegates each item to the item's own rendering. appendTo gives a
 * bracketed list, toString a parenthesised list, and the binary writer a tagged sequence preceded
 * by its count.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;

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
    public ValueType2 getValueType()
    {
        return ValueType2.Tuple;
    }
    
    /**
     * Items are written without their names, since appendTo is called with false for each.
     */
    @Override
    public StringBuilder appendTo(final StringBuilder sb, final boolean b)
    {
        if (b)
        {
            this.appendName(sb);
        }
        sb.append('[');
        // An empty tuple prints as [], and a null item prints as null, as in toString.
        StringBuilder sb2 = sb;
        for (int i = 0; i < this.items.size(); ++i)
        {
            if (i > 0)
            {
                sb2.append(',');
            }
            final Value value = this.items.get(i);
            if (value == null)
            {
                sb2.append("null");
            }
            else
            {
                value.appendTo(sb2, false);
            }
        }
        sb2.append(']');
        return sb2;
    }
    
    /**
     * Unlike appendTo, this form uses parentheses and each item's own toString, which includes the
     * item's name and type.
     */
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
    
    /**
     * The count written is items.size() including null items. Each null is written as a null
     * value, so the number of encoded items always matches the count.
     */
    @Override
    public void writeTo(final BinaryWriter binaryWriter)
    {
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
