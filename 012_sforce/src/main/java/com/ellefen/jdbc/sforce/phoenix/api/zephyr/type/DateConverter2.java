/*
 * Parses native date strings into DateTime values, choosing a path from the field's formatting.
 * toJava casts its arguments and hands off to parseDate. With no format, a string that fully
 * matches a year-month-day pattern goes to TemporalCodec.parseIsoDate, and anything else falls
 * back to the parent's parseDate. With a format, DateParser turns the string into milliseconds,
 * which become a timestamp. A ParseException gives null unless the field and its native type both
 * forbid ignoring errors.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

import java.text.ParseException;
import java.util.regex.Pattern;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaField;
import com.ellefen.jdbc.sforce.phoenix.api.type.DateTime;
import com.ellefen.jdbc.sforce.phoenix.api.type.TemporalCodec;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueConverter;

public class DateConverter2 extends DateConverter
{
	public static final DateConverter2 instance = new DateConverter2();

	/**
	 * Requires a four-digit year and a month from 1 to 12 with an optional leading zero; matches()
	 * needs the whole string to fit, so a trailing time part fails.
	 */
	private static final Pattern datePattern = Pattern.compile("[0-9][0-9][0-9][0-9]-(0?[1-9]|1[012])-(0[1-9]?|[12][0-9]|3[01])");

	@Override
	public Object toJava(final Object value, final Object field, final Object cfg) throws ApiException
	{
		return parseDate(value, (NativeMetaField) field, (AbstractRestSession) cfg);
	}

	@Override
	public DateTime parseDate(Object v, NativeMetaField field, AbstractRestSession cfg) throws ApiException
	{
		final String format = field.getFormatting();
		try {
			if (format == null) {
				if (isDateString((String) v)) {
					return TemporalCodec.parseIsoDate((String) v);
				}
				return super.parseDate(v, field, cfg);
			} else {
				return ValueConverter.millisToTimestamp(DateParser.parse((String) v, cfg, format));
			}
		} catch (ParseException e) {
			// The error is thrown only when neither the field nor its native type allows ignoring
			// it; otherwise control falls through to return null.
			if (!field.canIgnoreError() && !field.getNativeType().isErrorIgnorable()) {
				throw ErrorFactory.fieldSyntaxError(cfg, field, e, null);
			}
		}
		return null;
	}

	private static boolean isDateString(String s)
	{
		return s != null && datePattern.matcher(s).matches();
	}
}
