/*
 * Parses and formats timestamp strings according to a field's formatting style. parseTimestamp
 * hands the string to parseTimestampString, which chooses between DateTimeParser components
 * (default, ISO and SQL-literal styles), an HTTP-date parser, scaled milliseconds or a cached
 * SimpleDateFormat pattern, and then shifts the result by the client calendar's zone offset. The
 * two formatting paths map style constants to patterns and pass them to formatWithPattern.
 * formatCache holds one UTC SimpleDateFormat per pattern and is shared with DateConverter, and
 * every use of it is synchronized on the map itself. The static tables of day and month names
 * support parseRfcDate.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaField;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.type.DateTime;
import com.ellefen.jdbc.sforce.phoenix.api.type.FormattingStyle;
import com.ellefen.jdbc.sforce.phoenix.api.type.StringFormatter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueConverter;
import com.ellefen.jdbc.sforce.phoenix.convert.DateTimeParser;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlSession;

import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class TimestampConverter extends AbstractTypeConverter
{
  public static final TimestampConverter INSTANCE = new TimestampConverter();

  /**
   * Because cached formats run in UTC, Z always prints +0000 with this pattern.
   */
  final static String ISO_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
  final static String HTTP_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";

  /**
   * This map goes from a pattern to its UTC formatter. Neither HashMap nor SimpleDateFormat is
   * thread-safe, so callers must hold this map's monitor around lookup and use.
   */
  final static Map<String, SimpleDateFormat> formatCache
    = new HashMap<String, SimpleDateFormat>();

  public DateTime parseTimestamp (Object fromValue, NativeMetaField nMeta,
                                  AbstractRestSession session) throws ApiException
  {
    try
    {
      return parseTimestampString ((String)fromValue, nMeta.getSqlType(),
                                   nMeta.getFormatting(), nMeta.canIgnoreError());
    }
    catch (ParseException exc)
    {
      // A parse failure becomes null when either the field or its native type allows errors, and a
      // field syntax error otherwise.
      if (nMeta.canIgnoreError() ||
          nMeta.getNativeType().isErrorIgnorable())
      {
        return null;
      }

      throw ErrorFactory.fieldSyntaxError (session, nMeta, exc, null);
    }
  }

  /**
   * Format a timestamp value in the native format of the field.
   */
  public Object formatNativeTimestamp (DateTime value, NativeMetaField nMeta,
                                       AbstractRestSession session) throws ApiException
  {
    String fmt = nMeta.getFormatting();
    // All ISO and SQL-literal styles share the zoned ISO pattern on the native side. MILLIS passes
    // through unchanged and is handled in formatWithPattern, and any other string is treated as a
    // pattern.
    if (fmt == FormattingStyle.ISO_WITH_ZONE ||
        fmt == FormattingStyle.SQL_LITERAL ||
        fmt == FormattingStyle.ISO_NO_ZONE)
    {
      fmt = ISO_DATETIME_FORMAT;
    }
    else if (fmt == FormattingStyle.HTTP_DATE)
    {
      fmt = HTTP_DATE_FORMAT;
    }

    return formatWithPattern (value, fmt);
  }

  public Object formatQueryTimestamp (DateTime value, NativeMetaField nMeta,
                                      AbstractRestSession session) throws ApiException
  {
    String fmt = nMeta.getFormatting();
    if (fmt == FormattingStyle.SQL_LITERAL)
    {
      // This yields datetime'yyyy-MM-ddTHH:mm:ss.SSS' in UTC, with the quotes and the T as literal
      // text.
      fmt = "'datetime'''yyyy-MM-dd'T'HH:mm:ss.SSS''";
    }

    // This is a separate if: once the SQL-literal pattern has replaced fmt, it no longer matches
    // any of the style constants below.
    if (fmt == FormattingStyle.ISO_NO_ZONE)
    {
      fmt = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    }
    else if (fmt == FormattingStyle.ISO_WITH_ZONE)
    {
      fmt = ISO_DATETIME_FORMAT;
    }
    else if (fmt == FormattingStyle.HTTP_DATE)
    {
      fmt = HTTP_DATE_FORMAT;
    }

    return formatWithPattern (value, fmt);
  }

  /**
   * Format a timestamp value as a string.
   */
  public String formatAsString (DateTime value, NativeMetaField nMeta,
                                AbstractRestSession session) throws ApiException
  {
    return StringFormatter.format (value);
  }

  /**
   * Parse a timestamp value and return a timestamp value to set
   * in a JDBC result set.
   *
   * @param val String containing timestamp value
   * @param sqlType SQL type of the target column
   * @return timestamp value, or null if it cannot be parsed
   * @throws ParseException if the value does not match the format
   */
  public static DateTime parseTimestampString (String val, int sqlType,
                                               String fmt, boolean canIgnoreError) throws ParseException {
    // These styles are split into numeric parts by DateTimeParser. A null result means the value
    // could not be split, and null is returned without an exception.
    if (fmt == null || fmt.isEmpty() ||
        fmt == FormattingStyle.ISO_WITH_ZONE ||
        fmt == FormattingStyle.SQL_LITERAL ||
        fmt == FormattingStyle.ISO_NO_ZONE)
    {
      long[] components = DateTimeParser.parseComponents ((String)val,
                                            sqlType == Types.DATE ? 1 : 3, 0);
      if (components == null)
      {
        return null;
      }

      return ValueConverter.timestampFromParts (components [0], (int)components [1],
                                                (int)components [2]);
    }

    long millis;
    if (fmt == FormattingStyle.HTTP_DATE)
    {
      // HTTP dates carry their own zone, which parseRfcDate applies.
      millis = parseRfcDate (val);
    }
    else if (fmt == FormattingStyle.MILLIS)
    {
      millis = DateTimeParser.parseScaledLong (val, 1000);
    }
    else
    {
      // Custom patterns are parsed in UTC while holding the cache lock. A DATE column returns
      // here, so it skips the client zone shift below.
      synchronized (formatCache)
      {
        SimpleDateFormat format = getCachedFormat (fmt);
        try
        {
          millis = format.parse(val).getTime();
          if (sqlType == Types.DATE)
          {
            return ValueConverter.millisToTimestamp (millis);
          }
        }
        catch (ParseException e)
        {
          // Only this branch honours canIgnoreError. The other parsers throw, and parseTimestamp
          // can still turn their failure into null.
          if (canIgnoreError)
          {
            return null;
          }

          throw e;
        }
      }
    }

    // Despite its name, this first holds the millisecond remainder. For example, 1234567 ms gives
    // 567 here and 1234 seconds, and the remainder becomes 567000000 nanoseconds below.
    int nanos = (int)(millis % 1000L);
    long secs = (millis - nanos) / 1000L;
    int tzOffsetSecs = 0;
    SqlSession sqlSession;
    // Without a current SQL session no zone shift is applied.
    if ((sqlSession = SqlSession.current()) != null)
    {
      // This is the client zone's offset at that instant, in seconds. In a zone two hours ahead of
      // UTC it is 7200, which is taken off the seconds and also passed along as the offset.
      tzOffsetSecs =
        sqlSession.clientCalendar.getTimeZone().getOffset (millis) / 1000;
    }

    return ValueConverter.timestampFromParts (secs - tzOffsetSecs, nanos * 1000000,
                                              tzOffsetSecs);
  }

  /**
   * A DateTime is first turned into a java.sql.Timestamp carrying its seconds and nanoseconds, so
   * both the MILLIS branch and the formatter receive a Timestamp.
   */
  static String formatWithPattern (Object value, String fmt)
    throws IllegalArgumentException
  {
    if (value instanceof DateTime)
    {
      DateTime timestamp = (DateTime)value;
      Timestamp ts = new Timestamp (timestamp.getSeconds() * 1000L);
      ts.setNanos (timestamp.getNanos());
      value = ts;
    }

    if (fmt == FormattingStyle.MILLIS)
    {
      // MILLIS output is epoch milliseconds as decimal text, with no pattern.
      return Long.toString (((Timestamp)value).getTime());
    }
    else
    {
      synchronized (formatCache)
      {
        return getCachedFormat (fmt).format (value);
      }
    }
  }

  /**
   * A formatter is created on first use and fixed to UTC. The caller must already hold the
   * formatCache lock.
   */
  static SimpleDateFormat getCachedFormat (String fmt)
  {
    SimpleDateFormat retval = formatCache.get (fmt);
    if (retval == null)
    {
      retval = new SimpleDateFormat (fmt);
      retval.setTimeZone (StringUtils.UTC);
      formatCache.put (fmt, retval);
    }
    return retval;
  }

  private static final Map<String, Integer> dayIndexes =
    new HashMap<String, Integer>();
  private static final Map<String, Integer> monthIndexes =
    new HashMap<String, Integer>();
  private static final Pattern timePattern =
    Pattern.compile ("[012][0-9]:[0-5][0-9]:[0-5][0-9]");

  /**
   * Days are numbered 0 for Sunday to 6 for Saturday. Months are 1-based by adding 1 to Calendar's
   * 0-based constants, so "Mar" maps to 3. May has one entry because its short and long names are
   * the same.
   */
  static
  {
    dayIndexes.put ("Sun", 0);
    dayIndexes.put ("Sunday", 0);
    dayIndexes.put ("Mon", 1);
    dayIndexes.put ("Monday", 1);
    dayIndexes.put ("Tue", 2);
    dayIndexes.put ("Tuesday", 2);
    dayIndexes.put ("Wed", 3);
    dayIndexes.put ("Wednesday", 3);
    dayIndexes.put ("Thu", 4);
    dayIndexes.put ("Thursday", 4);
    dayIndexes.put ("Fri", 5);
    dayIndexes.put ("Friday", 5);
    dayIndexes.put ("Sat", 6);
    dayIndexes.put ("Saturday", 6);

    monthIndexes.put ("Jan", Calendar.JANUARY + 1);
    monthIndexes.put ("January", Calendar.JANUARY + 1);
    monthIndexes.put ("Feb", Calendar.FEBRUARY + 1);
    monthIndexes.put ("February", Calendar.FEBRUARY + 1);
    monthIndexes.put ("Mar", Calendar.MARCH + 1);
    monthIndexes.put ("March", Calendar.MARCH + 1);
    monthIndexes.put ("Apr", Calendar.APRIL + 1);
    monthIndexes.put ("April", Calendar.APRIL + 1);
    monthIndexes.put ("May", Calendar.MAY + 1);
    monthIndexes.put ("Jun", Calendar.JUNE + 1);
    monthIndexes.put ("June", Calendar.JUNE + 1);
    monthIndexes.put ("Jul", Calendar.JULY + 1);
    monthIndexes.put ("July", Calendar.JULY + 1);
    monthIndexes.put ("Aug", Calendar.AUGUST + 1);
    monthIndexes.put ("August", Calendar.AUGUST + 1);
    monthIndexes.put ("Sep", Calendar.SEPTEMBER + 1);
    monthIndexes.put ("September", Calendar.SEPTEMBER + 1);
    monthIndexes.put ("Oct", Calendar.OCTOBER + 1);
    monthIndexes.put ("October", Calendar.OCTOBER + 1);
    monthIndexes.put ("Nov", Calendar.NOVEMBER + 1);
    monthIndexes.put ("November", Calendar.NOVEMBER + 1);
    monthIndexes.put ("Dec", Calendar.DECEMBER + 1);
    monthIndexes.put ("December", Calendar.DECEMBER + 1);
  }

  /**
   * Parse a date that is allowed in an HTTP header according to the
   * rules of RFC-822, RFC-850 and ANSI C's asctime() string.
   *
   * @param value date value to parse
   * @return parsed time value
   * @throws ParseException
   */
  static long parseRfcDate (String value) throws ParseException
  {
    Integer second = null;
    Integer minute = null;
    Integer hour = null;
    Integer day = null;
    Integer month = null;
    Integer year = null;
    String timeZone = null;
    boolean requiresYear = false;

    // The value is split at every hyphen, comma or space, so repeated separators leave empty
    // tokens, which the skip loops below pass over. The ten appended "." tokens act as end
    // markers, so look-ahead past the real tokens finds "." instead of the end of the array.
    String [] units = (value.trim() + " . . . . . . . . . .").split("[-, ]");
    int index = 0;

    // The first token must be a known day name. Its value is only checked and never used.
    if (!dayIndexes.containsKey (units [index++]))
    {
      throw new ParseException ("Cannot find day of week at start of value",
                                0);
    }

    while (units [index].isEmpty()) ++index;
    // A month name right after the weekday marks the asctime-like order, where the time comes
    // before the year.
    if (monthIndexes.containsKey (units [index]))
    {
      month = monthIndexes.get (units [index++]);
      requiresYear = true;
      while (units [index].isEmpty()) ++index;
      day = parseDigits (units [index++]);
    }
    else
    {
      // An unknown month name gives null here, and the range check below rejects it.
      day = parseDigits (units [index++]);
      while (units [index].isEmpty()) ++index;
      month = monthIndexes.get (units [index++]);
    }

    while (units [index].isEmpty()) ++index;
    if (requiresYear)
    {
      // The time must be one HH:MM:SS token, so its fields are cut at fixed offsets 0-2, 3-5 and
      // 6-8.
      if (!timePattern.matcher (units [index]).matches())
      {
        throw new ParseException ("Expected HH:MM:SS at group", index);
      }
      hour = parseDigits (units[index].substring (0, 2));
      minute = parseDigits (units[index].substring (3, 5));
      second = parseDigits (units[index].substring (6, 8));
      ++index;

      while (units [index].isEmpty()) ++index;

      year = parseDigits (units[index++]);
    }
    else
    {
      year = parseDigits (units[index++]);
      // Two-digit years are widened: 68 becomes 2068 and 69 becomes 1969.
      if (year != null && year < 100)
      {
        year = year + (year < 69 ? 2000 : 1900);
      }
      while (units [index].isEmpty()) ++index;
      if (!timePattern.matcher (units [index]).matches())
      {
        throw new ParseException ("Expected HH:MM:SS at group", index);
      }
      hour = parseDigits (units[index].substring (0, 2));
      minute = parseDigits (units[index].substring (3, 5));
      second = parseDigits (units[index].substring (6, 8));
      ++index;
    }

    if (hour == null || minute == null || second == null)
    {
      throw new ParseException ("HH:MM:SS portion of timestamp not formatted " +
                                "properly", 0);
    }

    // Years must lie between 1 and 9999. A non-numeric token gives null here and is rejected.
    if (year == null || year <= 0 || year > 9999)
    {
      throw new ParseException ("Year portion of timestamp not formatted properly", 0);
    }

    // Only the ranges are checked, day 1 to 31 and month 1 to 12, not the real length of each
    // month.
    if (day == null || day < 1 || day > 31 || month == null || month < 1 || month > 12)
    {
      throw new ParseException ("Day/Month portion of timestamp not formatted " +
                                "properly", 0);
    }

    while (units [index].isEmpty()) ++index;
    // If the next token is a padding "." there is no zone, and UTC is used.
    if (!units [index].equals ("."))
    {
      timeZone = units [index];
    }

    if (timeZone == null)
    {
      timeZone = "UTC";
    }

    Calendar cal = Calendar.getInstance();
    // Java's TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
    cal.setTimeZone (TimeZone.getTimeZone (timeZone));
    // Resetting to 0 clears the millisecond field, which the set call below leaves untouched.
    cal.setTimeInMillis (0L);

    // The month is turned back into Calendar's 0-based numbering.
    cal.set (year, month - 1, day, hour, minute, second);
    return cal.getTimeInMillis();
  }

  /**
   * Builds a base-10 value from the digits, so "031" gives 31. Any non-digit gives null, and an
   * empty string gives 0.
   */
  private static Integer parseDigits (String val)
  {
    int retval = 0;
    for (int index = 0; index < val.length(); ++index)
    {
      char digit = val.charAt (index);
      if (digit < '0' || digit > '9')
      {
        return null;
      }

      retval = retval * 10 + (digit - '0');
    }

    return retval;
  }

  @Override
  public Object toQueryValue (Object value, NativeMetaField nMeta,
                              AbstractRestSession session) throws ApiException
  {
    return formatQueryTimestamp ((DateTime)value, nMeta, session);
  }

  @Override
  public Object toNativeValue (Object value, NativeMetaField nMeta,
                               AbstractRestSession session) throws ApiException
  {
    return formatNativeTimestamp ((DateTime)value, nMeta, session);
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
    return formatQueryTimestamp ((DateTime) value, (NativeMetaField) nMeta,
                                 (AbstractRestSession) session);
  }

  @Override
  public Object toNative (Object value, Object nMeta, Object session)
    throws ApiException
  {
    return formatNativeTimestamp ((DateTime) value, (NativeMetaField) nMeta,
                                  (AbstractRestSession) session);
  }

  /**
   * This is the only override on the input path; the others format DateTime values.
   */
  @Override
  public Object toJava (Object value, Object nMeta, Object session)
    throws ApiException
  {
    return parseTimestamp (value, (NativeMetaField) nMeta,
                           (AbstractRestSession) session);
  }

}
