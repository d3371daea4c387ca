/*
 * Holds a primitive double as a named value. It prints with StringBuilder's double formatting and
 * is encoded as a type byte followed by the 64-bit IEEE bit pattern.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;

public class DoubleValue extends Value implements TypedValue {
    private double value;

    DoubleValue(String name, double value) {
        super(name);
        this.value = value;
    }

    public ValueType2 getValueType() { return ValueType2.Double; }

    public Double getValue() { return value; }

    @Override
    public StringBuilder appendTo(StringBuilder builder, boolean includeName) {
        if(includeName) appendName(builder);
        builder.append(value);
        return builder;
    }

    @Override
    public String toString() {
        return _name + ":Double:" + value;
    }

    public final static void writeDouble(BinaryWriter os, double value) {
        os.writeByte((byte) 102);
        // Raw bits keep NaN payloads and the sign of zero exactly, so -0.0 and 0.0 are encoded
        // differently.
        os.writeLong(Double.doubleToRawLongBits(value));
    }

    @Override
    public void writeTo(BinaryWriter os) {
        writeDouble(os, value);
    }

    @Override
    public Object getData() {
        return getValue();
    }

}
