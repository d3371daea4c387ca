/*
 * Serializes date, time, timestamp and decimal values into the binary row format by overriding the
 * write hooks of BinaryRowOutput. Date and timestamp values are split into calendar fields through
 * the supplied Calendar, which each call clears and refills, so it holds only the last value
 * written. Years are written as two bytes (century, then year within the century) and months are
 * one-based. Time and timestamp values end with a four-byte nanosecond int, and decimals with
 * their scale.
 */
package com.ellefen.jdbc.sforce.phoenix.api.core;

import com.ellefen.jdbc.sforce.phoenix.api.Assertions;
import com.ellefen.jdbc.sforce.phoenix.sql.rowio.BinaryRowOutput;
import com.ellefen.jdbc.sforce.phoenix.sql.types.DataType;
import com.ellefen.jdbc.sforce.phoenix.sql.types.TimeValue;
import com.ellefen.jdbc.sforce.phoenix.sql.types.TimestampValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.TimeZone;

public class BinaryRowWriter extends BinaryRowOutput {

    static String footprint = "$Revision$";
    public Calendar calendar;

    public BinaryRowWriter(byte data[], Calendar calendar) {
        super(data);
        this.calendar = calendar;
    }

    public BinaryRowWriter(int mode, Calendar calendar) {
        super(mode, 8);
        this.calendar = calendar;
    }

    @Override
    protected void writeDate(TimestampValue d, DataType type) {
        // Seconds become epoch milliseconds. The default zone's offset at that instant is
        // subtracted before setTimeInMillis, so the calendar fields are read from the shifted
        // instant.
        long ts = d.getSeconds() * 1000L;
        // shift by the default zone offset before splitting into fields
        int offset = TimeZone.getDefault().getOffset(ts);
        calendar.clear();
        calendar.setTimeInMillis(ts - offset);
        int year = calendar.get(1);
        int month = calendar.get(2);
        int day = calendar.get(5);
        // Example: year 2024, month index 0 (January) and day 5 are written as the bytes 20, 24,
        // 1, 5.
        writeByte(year / 100);
        writeByte(year % 100);
        writeByte(month + 1);
        writeByte(day);
    }

    @Override
    protected void writeTime(TimeValue t, DataType type) {
        Assertions.check(type.typeCode == 92, "unexpected type");
        int seconds = t.getSeconds();
        // Example: 45296 seconds gives hour 12, minute 34 (2096 / 60) and second 56 (2096 % 60).
        int hour = seconds / 3600;
        int minute = (seconds % 3600) / 60;
        seconds = (seconds % 3600) % 60;
        writeByte(hour);
        writeByte(minute);
        writeByte(seconds);
        writeInt(t.getNanos());
    }

    @Override
    protected void writeTimestamp(TimestampValue ts, DataType type) {
        Assertions.check(type.typeCode == 93, "unexpected type");
        long seconds = ts.getSeconds() * 1000L;
        // The value's offset seconds are added as milliseconds. The default-zone offset, however,
        // is looked up at the instant without them.
        long millis = ts.getOffsetSeconds() * 1000;
        int offset = TimeZone.getDefault().getOffset(seconds);
        calendar.clear();
        calendar.setTimeInMillis(seconds + millis - offset);
        int year = calendar.get(1);
        int month = calendar.get(2);
        int day = calendar.get(5);
        int hour = calendar.get(11);
        int minute = calendar.get(12);
        int second = calendar.get(13);
        int nanos = ts.getNanos();
        writeByte(year / 100);
        writeByte(year % 100);
        writeByte(month + 1);
        writeByte(day);
        writeByte(hour);
        writeByte(minute);
        writeByte(second);
        writeInt(nanos);
    }

    @Override
    protected void writeDecimal(BigDecimal d, DataType type) {
        BigInteger value = d.unscaledValue();
        // small unscaled values go as raw bytes, larger ones as text
        if (value.bitLength() <= 127) {
            writeByte(0);
            writeByteArray(value.toByteArray());
        } else {
            writeByte(1);
            writeString(value.toString());
        }
        writeInt(d.scale());
    }
}
