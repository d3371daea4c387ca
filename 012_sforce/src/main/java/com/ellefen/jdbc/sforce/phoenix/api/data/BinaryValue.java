/*
 * Holds a named binary column value typed by a PxSqlType. It renders the bytes as a quoted Base64
 * string for text output and as a tagged, length-prefixed byte run for the binary writer.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.type.Base64Codec;
import com.ellefen.jdbc.sforce.phoenix.api.type.BinaryData;
import com.ellefen.jdbc.sforce.phoenix.api.type.PxSqlType;
import com.ellefen.jdbc.sforce.phoenix.sql.types.SqlBinary;

public class BinaryValue extends Value implements TypedValue
{
    private PxSqlType dataType;
    private BinaryData binaryValue;

    BinaryValue(String name, PxSqlType dataType, BinaryData binaryValue)
    {
        super(name);
        this.binaryValue = binaryValue;
        this.dataType = dataType;
    }

    @Override
    public PxSqlType getValueType()
    {
        return dataType;
    }

    public BinaryData getBinaryValue()
    {
        return binaryValue;
    }

    @Override
    public StringBuilder appendTo(StringBuilder builder, boolean group)
    {
        if (group) appendName(builder);
        // The bytes are taken by casting to SqlBinary, so appendTo and toString require that
        // implementation; group adds the name prefix first.
        final byte[] data = ((SqlBinary)binaryValue).getBytes();
        builder.append('"').append(Base64Codec.encode(data)).append('"');
        return builder;
    }

    @Override
    public String toString() {
        return _name+ ':' +dataType.name()+ ':' +Base64Codec.encode(((SqlBinary)binaryValue).getBytes());
    }

    public static final void writeBinary(BinaryWriter writer, BinaryData value)
    {
        writeBinaryData(writer, (int)value.length(), value.getBytes());
    }

    /**
     * Writes a tag byte, the length, then exactly length bytes from the start of buffer;
     * writeBinary passes the value's length narrowed to int.
     */
    public static final void writeBinaryData(BinaryWriter writer, int length, byte[] buffer)
    {
        writer.writeByte((byte)0x78); // "x"
        writer.writeInt(length);
        writer.writeBytes(buffer, 0, length);
    }

    @Override
    public void writeTo(BinaryWriter writer)
    {
        writeBinary(writer, binaryValue);
    }

    @Override 
    public Object getData() {
        return getBinaryValue();
    }
}
