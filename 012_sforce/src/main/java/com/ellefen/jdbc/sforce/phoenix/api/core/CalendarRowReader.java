/*
 * Decodes date, time, timestamp and decimal column values from row data by overriding the base row
 * reader. Each date or timestamp read clears and refills the one shared Calendar, then converts
 * its epoch millis to seconds. Time values are returned as seconds of the day, and decimals are
 * rebuilt from an unscaled value and a scale.
 */
package com.ellefen.jdbc.sforce.phoenix.api.core;

import com.ellefen.jdbc.sforce.phoenix.api.type.ValueConverter;
import com.ellefen.jdbc.sforce.phoenix.sql.rowio.RowDataInput;
import com.ellefen.jdbc.sforce.phoenix.sql.rowio.RowDataReader;
import com.ellefen.jdbc.sforce.phoenix.sql.types.ColumnType;
import com.ellefen.jdbc.sforce.phoenix.sql.types.SqlTimeValue;
import com.ellefen.jdbc.sforce.phoenix.sql.types.SqlTimestampValue;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.TimeZone;

public class CalendarRowReader extends RowDataReader {
	static String footprint = "$Revision$";
	/**
	 * Every readDate and readTimestamp call clears and reuses this Calendar, so its time zone
	 * decides how the read fields map to epoch millis.
	 */
	public Calendar calendar;

	public CalendarRowReader(byte data[], int i, int j, Calendar calendar) {
		super(data, i, j);
		this.calendar = calendar;
	}

	public CalendarRowReader(RowDataInput input, Calendar calendar) {
		super(input);
		this.calendar = calendar;
	}

	@Override
	protected SqlTimeValue readTime(ColumnType type) throws IOException {
		int hours = super.readUnsignedByte();
		int minutes = super.readUnsignedByte();
		// Folds hour, minute and second bytes into seconds of the day; for example, 1, 2, 3 gives
		// 3600 + 120 + 3 = 3723.
		int seconds = hours * 3600 + minutes * 60 + super.readUnsignedByte();
		int fraction = super.readInt();
		return new SqlTimeValue(seconds, fraction, 0);
	}

	@Override
	protected SqlTimestampValue readDate(ColumnType type) throws IOException {
		// The year comes as two bytes, century then year within century; for example, 20, 24 gives
		// 2024.
		int year = super.readUnsignedByte() * 100 + super.readUnsignedByte();
		// Calendar months are zero-based, so a stored 1 (January) becomes 0.
		int month = super.readUnsignedByte() - 1;
		int day = super.readUnsignedByte();
		calendar.clear();
		calendar.set(year, month, day);
		long millis = calendar.getTimeInMillis();
		// The default zone's offset is added into the value itself here, whereas readTimestamp
		// passes it separately.
		millis += TimeZone.getDefault().getOffset(millis);
		if (millis != 0)
			millis /= 1000L;
		return new SqlTimestampValue(millis, 0, 0);
	}

	@Override
	protected SqlTimestampValue readTimestamp(ColumnType type) throws IOException {
		int year = super.readUnsignedByte() * 100 + super.readUnsignedByte();
		int month = super.readUnsignedByte() - 1;
		int day = super.readUnsignedByte();
		int hour = super.readUnsignedByte();
		int minute = super.readUnsignedByte();
		int second = super.readUnsignedByte();
		int fraction = super.readInt();
		calendar.clear();
		calendar.set(year, month, day, hour, minute, second);
		long millis = calendar.getTimeInMillis();
		// The offset is in seconds and goes to the result as its own field, leaving the seconds
		// value unshifted.
		int offset = TimeZone.getDefault().getOffset(millis) / 1000;
		if (millis != 0L)
			millis /= 1000L;
		return new SqlTimestampValue(millis, fraction, offset);
	}

	@Override
	protected BigDecimal readDecimal(ColumnType type) throws IOException {
		BigInteger unscaled = null;
		// A zero flag byte means the unscaled value follows as two's-complement bytes; any other
		// flag means it follows as a decimal string.
		if (super.readByte() == 0) {
			byte bytes[] = readByteArray();
			unscaled = new BigInteger(bytes);
		} else {
			String s = readString();
			unscaled = new BigInteger(s);
		}
		int scale = super.readInt();
		BigDecimal decimal = new BigDecimal(unscaled, scale);
		return ValueConverter.normalizeDecimal(decimal);
	}
}
