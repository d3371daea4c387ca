/*
 * Represents a named boolean false. The class holds no value field, so getValue, getData, the text
 * form and the binary form all yield false. ValueFactory keeps one instance per name and hands it
 * out for false inputs.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;

public class BooleanValue2 extends Value implements TypedValue {
    BooleanValue2(String name) {
        super(name);
    }

    public ValueType2 getValueType() { return ValueType2.Boolean; }

    public Boolean getValue() { return false; }

    @Override
    public StringBuilder appendTo(StringBuilder builder, boolean includeName) {
        if(includeName) appendName(builder);
        builder.append("false");
        return builder;
    }

    @Override
    public String toString() {
        return _name + ":Boolean:false";
    }

    public final static void writeFalse(BinaryWriter os) {
        // Writes only one fixed type byte with no payload after it.
        os.writeByte((byte) 48);
    }

    @Override
    public void writeTo(BinaryWriter os) {
        writeFalse(os);
    }

    @Override
    public Object getData() { return false; }
}
