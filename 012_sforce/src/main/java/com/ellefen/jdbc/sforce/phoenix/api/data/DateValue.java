/*
 * Wraps a DateTime as a named date value. Its text form is the quoted output of DateTime.format,
 * and its binary form is a type byte plus a whole day count. The static writeDate lets callers
 * encode a DateTime without building a DateValue, and writeTo delegates to it.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.type.DateTime;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;

public class DateValue extends Value implements TypedValue {
    private DateTime date;

    DateValue(String name, DateTime date) {
        super(name);
        this.date = date;
    }

    public ValueType2 getValueType() { return ValueType2.Date; }

    public DateTime getDate() { return date; }

    @Override
    public StringBuilder appendTo(StringBuilder builder, boolean includeName) {
        if(includeName) appendName(builder);
        builder.append('\"').append(date.format()).append('\"');
        return builder;
    }

    @Override
    public String toString() {
        return _name + ":Date:" + date;
    }

    // Written as marker byte followed by days since epoch
    public final static void writeDate(BinaryWriter os, DateTime date) {
        os.writeByte((byte) 100);
        // Integer division drops the time of day: 259205 seconds (3 days and 5 seconds) writes 3.
        // Division truncates toward zero, so -1 second writes 0.
        os.writeInt((int)(date.toEpochSeconds() / 86400L));
    }

    @Override
    public void writeTo(BinaryWriter os) {
        writeDate(os, date);
    }
    @Override public Object getData() { return getDate(); }
}
