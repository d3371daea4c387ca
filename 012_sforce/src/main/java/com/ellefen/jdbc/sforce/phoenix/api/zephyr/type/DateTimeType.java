/*
 * Converts date-time text into DateTime values and back into epoch-millisecond and text forms.
 * parseDateTime picks a parser from the characters present: a dash past the first character means
 * ISO form, a slash means one of two US patterns, and anything else goes to
 * DateTimeParser.parseScaled with a factor of 1000. The parsed instant is shifted by the JVM
 * default zone's offset before it becomes a timestamp. The Object-typed overrides cast their
 * arguments and delegate to the typed methods, so both override families give the same results.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaField;
import com.ellefen.jdbc.sforce.phoenix.api.type.DateTime;
import com.ellefen.jdbc.sforce.phoenix.api.type.StringFormatter;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.TimestampConverter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueConverter;
import com.ellefen.jdbc.sforce.phoenix.convert.DateTimeParser;

public class DateTimeType extends AbstractTypeConverter
{
	/**
	 * Shared instance; the constructor is protected, so subclasses can still be created.
	 */
	public static final DateTimeType INSTANCE = new DateTimeType();
	
	protected DateTimeType() {}
	
	/**************************************************************************
	 **************************************************************************
	 **************************************************************************
	 ******
	 ******   Parsing
	 ******   
	 **************************************************************************
	 **************************************************************************
	 **************************************************************************/

	public static final TimeZone ESTZone = TimeZone.getTimeZone("EST");
	public static final int ESTRawOffset = ESTZone.getRawOffset();
	public static final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * SimpleDateFormat keeps mutable parse state, so these shared static instances are only used
	 * inside synchronized blocks on the instance itself.
	 */
	public static final SimpleDateFormat usDateFormat = new SimpleDateFormat("M/d/yyyy HH:mm:ss");
	public static final SimpleDateFormat usDateTimeAmPmFormat = new SimpleDateFormat("M/d/yyyy h:mm:ss a");
	/**
	 * Both US patterns read their text as New York local time, which follows daylight saving,
	 * unlike the fixed EST zone above.
	 */
	static
	{
		usDateFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));
		usDateTimeAmPmFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));
	}

	public DateTime parseDateTime(Object _in, NativeMetaField meta, AbstractRestSession session) throws ApiException
	{
		// A null input gives a null result instead of an error.
		if(_in == null)
			return null;
		
		// A non-String input throws ClassCastException here, which is not wrapped as a field
		// error.
		final String in = (String)_in;
		
		long result = 0;
		
		try
		{
		    // The test needs the dash past position 0, so a leading minus sign does not select ISO
		    // parsing: "-1.5" falls through to parseScaled.
		    if(in.indexOf('-') > 0)
		    	result = DateTimeParser.parseIsoDateTime(in);
		    else if(in.indexOf('/') > 0)
		    {
			    // Text ending in "M", as in a trailing AM or PM, needs the 12-hour pattern with
			    // the a marker; all other slash text uses the 24-hour pattern.
			    if(in.endsWith("M"))
			    	synchronized(usDateTimeAmPmFormat) { result = usDateTimeAmPmFormat.parse(in).getTime(); }
		    	else
				    synchronized(usDateFormat) { result = usDateFormat.parse(in).getTime(); }
		    }
			else
		    	result = DateTimeParser.parseScaled(in, 1000);
		}
		catch(ParseException x)
		{
		    // Both failure kinds become the same field syntax error and carry the raw input text.
		    throw ErrorFactory.fieldSyntaxError(session, meta, x, in);
		}
		catch(NumberFormatException x)
		{
		    throw ErrorFactory.fieldSyntaxError(session, meta, x, in);
		}
		
		// The default zone's offset at that instant is added to the epoch millis: with a default
		// zone of UTC+1, a parsed 0 becomes 3,600,000 before conversion.
		return ValueConverter.millisToTimestamp(result + TimeZone.getDefault().getOffset(result));
	}

	/**************************************************************************
	 **************************************************************************
	 **************************************************************************
	 ******
	 ******   Generating
	 ******   
	 **************************************************************************
	 **************************************************************************
	 **************************************************************************/

	public Object toMillis(DateTime in, NativeMetaField meta, AbstractRestSession session) throws ApiException
	{
		// The epoch millis are returned boxed, for wire and native use.
		return TimestampConverter.timestampToEpochMillis(in);
	}

	public Object toQueryString(DateTime in, NativeMetaField meta, AbstractRestSession session) throws ApiException
	{
		// For queries, the same epoch millis are written as decimal text, not as a date literal.
		return Long.toString(TimestampConverter.timestampToEpochMillis(in));
	}

	public String formatString(DateTime in, NativeMetaField meta, AbstractRestSession session) throws ApiException
	{
		return StringFormatter.dateTimeToString(in);
	}

	/**
	 * SQL values use the query text form, while wire values use the numeric millis below.
	 */
	@Override
	public Object toSqlValue(Object from, NativeMetaField meta, AbstractRestSession session) throws ApiException
	{
		return toQueryString((DateTime)from, meta, session);
	}

	@Override
	public Object toWireValue(Object from, NativeMetaField meta, AbstractRestSession session) throws ApiException
	{
		return toMillis((DateTime)from, meta, session);
	}

	@Override
	public String toString(Object from, Object _meta, Object _session) throws ApiException
	{
		return formatString((DateTime)from, (NativeMetaField)_meta, (AbstractRestSession)_session);
	}

	@Override
	public Object toQuery(Object from, Object _meta, Object _session) throws ApiException
	{
		return toQueryString((DateTime)from, (NativeMetaField)_meta, (AbstractRestSession)_session);
	}

	@Override
	public Object toNative(Object from, Object _meta, Object _session) throws ApiException
	{
		return toMillis((DateTime)from, (NativeMetaField)_meta, (AbstractRestSession)_session);
	}

	@Override
	public Object toJava(Object from, Object _meta, Object _session) throws ApiException
	{
		return parseDateTime(from, (NativeMetaField)_meta, (AbstractRestSession)_session);
	}
}
