/*
 * Named string value. It is quoted via appendQuoted for text, shown between guillemets by
 * toString, and written to the binary writer as a tag, a length and the characters.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.type.PxSqlType;

public class VarCharValue extends Value implements TypedValue<String>
{
    private String stringValue;
    
    VarCharValue(final String s, final String stringValue)
    {
        super(s);
        this.stringValue = stringValue;
    }
    
    @Override
    public PxSqlType getValueType()
    {
        return PxSqlType.VarChar;
    }
    
    @Override
    public String getData()
    {
        return this.stringValue;
    }
    
    @Override
    public StringBuilder appendTo(final StringBuilder sb, final boolean b)
    {
        if (b)
        {
            this.appendName(sb);
        }
        appendQuoted(sb, this.stringValue);
        return sb;
    }
    
    @Override
    public String toString()
    {
        return this._name + ':' + "VarChar" + ':' + "«" + this.stringValue + "»";
    }
    
    /**
     * The length is the count of UTF-16 chars, matching writeChars; for example "abc" writes 3 and
     * then its three chars.
     */
    public static final void writeString(final BinaryWriter binaryWriter, final String s)
    {
        binaryWriter.writeByte((byte)115); // "s"
        binaryWriter.writeInt(s.length());
        binaryWriter.writeChars(s);
    }
    
    @Override
    public void writeTo(final BinaryWriter binaryWriter)
    {
        writeString(binaryWriter, this.stringValue);
    }
    
}
