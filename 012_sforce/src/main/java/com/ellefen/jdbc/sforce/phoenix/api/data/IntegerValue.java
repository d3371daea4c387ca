/*
 * Holds a 32-bit int as a named value, printed as decimal text and encoded as a type byte followed
 * by the int.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;

public class IntegerValue extends Value implements TypedValue {
    private int value;

    IntegerValue(String name, Number value) {
        super(name);
        // The input Number is narrowed with intValue. A Long 4294967297 stores 1, a Double 2.9
        // stores 2, and a null Number throws here.
        this.value = value.intValue();
    }

    @Override
    public ValueType2 getValueType() { return ValueType2.Integer; }

    public Integer getValue() { return value; }

    @Override
    public StringBuilder appendTo(StringBuilder builder, boolean includeName) {
        if(includeName) appendName(builder);
        builder.append(value);
        return builder;
    }

    @Override
    public String toString() {
        return _name + ":Integer:" + value;
    }

    public final static void writeInt(BinaryWriter os, int value) {
        os.writeByte((byte) 105);
        os.writeInt(value);
    }

    @Override
    public void writeTo(BinaryWriter os) {
        writeInt(os, value);
    }

    @Override public Object getData() { return getValue(); }
}
