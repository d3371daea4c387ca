/*
 * Wraps a BigDecimal as a named value. The text form, toString and the binary form all use
 * toPlainString, so exponent notation never appears. writeTo delegates to the static writeDecimal,
 * which writes a type byte, then the character count, then the digits as a string.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;

import java.math.BigDecimal;

public class DecimalValue extends Value implements TypedValue {
    private BigDecimal decimal;

    DecimalValue(String name, BigDecimal decimal) {
        super(name);
        this.decimal = decimal;
    }

    public ValueType2 getValueType() { return ValueType2.Decimal; }

    public BigDecimal getDecimal() { return decimal; }

    @Override
    public StringBuilder appendTo(StringBuilder builder, boolean includeName) {
        if(includeName) appendName(builder);
        builder.append(decimal.toPlainString());
        return builder;
    }

    @Override
    public String toString() {
        return _name + ":Decimal:" + decimal.toPlainString();
    }

    public final static void writeDecimal(BinaryWriter os, BigDecimal decimal) {
        os.writeByte((byte) 110);
        String s = decimal.toPlainString();
        // The length is the char count of the plain string. "12.5" gives 4, "-0.05" gives 5, and a
        // value created from 1E+3 is written as "1000", also 4.
        os.writeInt(s.length());
        os.writeString(s);
    }

    @Override
    public void writeTo(BinaryWriter os) {
        writeDecimal(os, decimal);
    }
    @Override public Object getData() { return getDecimal(); }
}
