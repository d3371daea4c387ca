/*
 * Converts between DateTime values and date-only strings for fields whose formatting style comes
 * from NativeMetaField. On input, parseDate either reads the string as epoch milliseconds or
 * parses it with a UTC SimpleDateFormat taken from TimestampConverter's shared cache, then moves
 * the result to the start of that day in the session calendar's zone. On output, query strings use
 * yyyy-MM-dd, wrapped as date'…' for the SQL literal style, while native strings are full
 * timestamps written by TemporalCodec with the session calendar. The untyped
 * toJava/toQuery/toNative/toString overrides only cast their arguments and delegate to these
 * methods.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaField;
import com.ellefen.jdbc.sforce.phoenix.api.type.DateTime;
import com.ellefen.jdbc.sforce.phoenix.api.type.FormattingStyle;
import com.ellefen.jdbc.sforce.phoenix.api.type.StringFormatter;
import com.ellefen.jdbc.sforce.phoenix.api.type.TimeFormatter;
import com.ellefen.jdbc.sforce.phoenix.api.type.TemporalCodec;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueConverter;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlSession;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateConverter extends AbstractTypeConverter
{
  /**
   * Shared instance; the class keeps no per-call state apart from the static formatter below.
   */
  public static final DateConverter INSTANCE = new DateConverter();

  /**
   * One formatter is shared by every thread, so formatDate locks on it. No time zone is set here,
   * so it formats in the JVM default zone.
   */
  private static final SimpleDateFormat dateFormat =
    new SimpleDateFormat("yyyy-MM-dd");

  public DateTime parseDate (Object fromValue, NativeMetaField nativeMeta,
                             AbstractRestSession session) throws ApiException
  {
    long millis;
    String fmt = nativeMeta.getFormatting();
    if (fmt == FormattingStyle.MILLIS)
    {
      // The string is taken as epoch milliseconds and skips the start-of-day adjustment below.
      millis = Long.valueOf((String)fromValue);
    }
    else
    {
      // Default, ISO and SQL-literal styles all parse plain yyyy-MM-dd, unless the SQL-literal
      // value carries the "date" prefix handled next. Any other style string is used as a
      // SimpleDateFormat pattern as it is.
      if (fmt == null || fmt.isEmpty() ||
          fmt == FormattingStyle.ISO_WITH_ZONE ||
          (fmt == FormattingStyle.SQL_LITERAL &&
           !((String)fromValue != null && ((String)fromValue).startsWith("date"))) ||
          fmt == FormattingStyle.ISO_NO_ZONE)
      {
        fmt = "yyyy-MM-dd";
      }
      else if (fmt == FormattingStyle.SQL_LITERAL &&
               (String)fromValue != null && ((String)fromValue).startsWith("date"))
      {
        // The quoting parses text shaped like date'yyyy-MM-dd': 'date' is literal text and each ''
        // is one single quote.
        fmt = "'date'''yyyy-MM-dd''";
      }

      // The cache map and its formatters are not thread-safe, so this lock is the same one that
      // TimestampConverter uses for every cache access. The cached formatters run in UTC, so the
      // parsed value is UTC midnight.
      synchronized (TimestampConverter.formatCache)
      {
        SimpleDateFormat format = TimestampConverter.getCachedFormat(fmt);
        try
        {
          millis = format.parse((String)fromValue).getTime();
        }
        catch (ParseException e)
        {
          // Fields that allow errors yield null instead of a syntax error.
          if (nativeMeta.canIgnoreError())
          {
            return null;
          }
          throw ErrorFactory.fieldSyntaxError(session, nativeMeta, e, null);
        }
      }

      // Move back to start of day in the local timezone
      GregorianCalendar localCal = SqlSession.current().getGregorianCalendar();
      // The session calendar is shared, so any fields set by an earlier use are cleared first.
      localCal.clear();
      // The parsed UTC midnight is moved by the zone's offset, so the local day is the parsed
      // date also in a zone behind UTC; hour, minute and second are then reset in that zone.
      localCal.setTimeInMillis(millis - localCal.getTimeZone().getOffset(millis));
      localCal.set(Calendar.HOUR_OF_DAY, 0);
      localCal.set(Calendar.MINUTE, 0);
      localCal.set(Calendar.SECOND, 0);
      localCal.set(Calendar.MILLISECOND, 0);
      millis = localCal.getTimeInMillis();
    }

    // Both branches end here, so the result is always a DateTime built from epoch milliseconds.
    return ValueConverter.millisToTimestamp(millis);
  }

  public String toNativeString (DateTime value, NativeMetaField nativeMeta,
                                AbstractRestSession session) throws ApiException
  {
    return formatDateTime (value);
  }

  public String toQueryString (DateTime value, NativeMetaField nativeMeta,
                               AbstractRestSession session) throws ApiException
  {
    // The style is read from the native type here, while parseDate reads it from the field itself.
    String formatting = nativeMeta.getNativeType().getFormatting();
    if (value == null)
    {
      // A null value becomes the bare word null for the SQL-literal and zone-less ISO styles, and
      // an empty string for every other style.
      if (formatting == FormattingStyle.SQL_LITERAL ||
          formatting == FormattingStyle.ISO_NO_ZONE)
      {
        return "null";
      }
      else
      {
        return "";
      }
    }
    else if (formatting == FormattingStyle.SQL_LITERAL)
    {
      // This produces, for example, date'yyyy-MM-dd' with the digits of the value's day.
      StringBuilder buffer = new StringBuilder("date'");
      buffer.append (formatDate (value));
      buffer.append ('\'');
      return buffer.toString();
    }
    else
    {
      return formatDate (value);
    }
  }

  public String formatAsString (DateTime value, NativeMetaField nMeta,
                                AbstractRestSession session) throws ApiException
  {
    return StringFormatter.format (value);
  }

  private static String formatDate (DateTime value)
  {
    // Only the whole seconds of the value are used, and the day is taken in the formatter's
    // default zone.
    final Date date = new Date (value.getSeconds() * 1000L);
    synchronized (dateFormat)
    {
      return dateFormat.format (date);
    }
  }

  private static String formatDateTime (Object value)
  {
    // The value is written as a full timestamp in the session calendar's zone, using a
    // 30-character buffer owned by the session.
    long millis = TimeFormatter.timestampToEpochMillis ((DateTime)value);
    SqlSession sqlSession = SqlSession.current();
    GregorianCalendar localCal = sqlSession.getGregorianCalendar();
    char [] buffer = sqlSession.getCharBuffer (30);
    // The buffer is reused by the session, so it is locked while TemporalCodec fills it and builds
    // the string.
    synchronized (buffer) {
      return TemporalCodec.formatTimestamp (millis, localCal, buffer);
    }
  }

	@Override
	public Object toQueryValue (Object value, NativeMetaField nMeta, AbstractRestSession session) throws ApiException {
		return toQueryString ((DateTime)value, nMeta, session);
	}

	@Override
	public Object toNativeValue (Object value, NativeMetaField nMeta, AbstractRestSession session) throws ApiException {
		return toNativeString ((DateTime)value, nMeta, session);
	}

  @Override
  public String toString (Object value, Object nMeta, Object session)
    throws ApiException
  {
    return formatAsString ((DateTime) value, (NativeMetaField) nMeta,
                           (AbstractRestSession) session);
  }

  @Override
  public Object toQuery (Object value, Object nMeta, Object session)
    throws ApiException
  {
    return toQueryString ((DateTime) value, (NativeMetaField) nMeta,
                          (AbstractRestSession) session);
  }

  @Override
  public Object toNative (Object value, Object nMeta, Object session)
    throws ApiException
  {
    return toNativeString ((DateTime) value, (NativeMetaField) nMeta,
                           (AbstractRestSession) session);
  }

  /**
   * This is the input path: it is the only override that parses, and all the others format.
   */
  @Override
  public Object toJava (Object inputValue, Object nMeta, Object session)
    throws ApiException
  {
    return parseDate (inputValue, (NativeMetaField) nMeta,
                      (AbstractRestSession) session);
  }
}
