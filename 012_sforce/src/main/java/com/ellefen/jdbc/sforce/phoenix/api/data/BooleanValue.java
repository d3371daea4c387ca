/*
 * A named value whose content is always true: getBoolean, the text form and the single tag byte
 * written to the binary writer carry no stored flag.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;

public class BooleanValue extends Value implements TypedValue
{
    BooleanValue(final String s)
    {
        super(s);
    }
    
    @Override
    public ValueType2 getValueType()
    {
        return ValueType2.Boolean;
    }
    
    public Boolean getBoolean()
    {
        return true;
    }
    
    @Override
    public StringBuilder appendTo(final StringBuilder sb, final boolean b)
    {
        if (b)
        {
            this.appendName(sb);
        }
        sb.append("true");
        return sb;
    }
    
    @Override
    public String toString()
    {
        return this._name + ':' + "Boolean" + ':' + "true";
    }
    
    /**
     * Only the tag byte is written, with no payload, because the value never varies.
     */
    public static final void writeBoolean(final BinaryWriter binaryWriter)
    {
        binaryWriter.writeByte((byte)49); // "1"
    }
    
    @Override
    public final void writeTo(final BinaryWriter binaryWriter)
    {
        writeBoolean(binaryWriter);
    }
    
    @Override
    public Object getData()
    {
        return this.getBoolean();
    }
}
