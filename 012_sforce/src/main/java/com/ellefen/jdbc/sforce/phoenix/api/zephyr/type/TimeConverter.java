/*
 * Converts time-of-day values between text and TimeOfDay. Reading goes from toJava to parseTime
 * and parseWithFormat, which splits default-format text into hour, minute and second parts. For a
 * custom pattern it parses instead with a SimpleDateFormat taken from TimestampConverter's cache
 * and keeps the milliseconds within one day. Writing goes from toNative or toStringValue to
 * formatTimeValue, and from toQuery or formatForQuery to formatTimeLiteral, which builds
 * HH:MM:SS[.mmm] text for quoted or typed literals. Custom-pattern work locks
 * TimestampConverter.formatCache, and the default paths read and mutate the calendar of
 * SqlSession.current().
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaField;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.type.FormattingStyle;
import com.ellefen.jdbc.sforce.phoenix.api.type.StringFormatter;
import com.ellefen.jdbc.sforce.phoenix.api.type.TemporalCodec;
import com.ellefen.jdbc.sforce.phoenix.api.type.TimeFormatter;
import com.ellefen.jdbc.sforce.phoenix.api.type.TimeOfDay;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueConverter;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlSession;
import com.ellefen.jdbc.sforce.phoenix.convert.FieldSplitter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeConverter
    extends AbstractTypeConverter
{
    public static final TimeConverter INSTANCE = new TimeConverter();

    // time values of the form:
    // hh:mm:ss.fff followed by any trailing text
    private static final Pattern TIME_PATTERN =
        Pattern.compile("^([0-9]{1,2}):([0-9]{1,2}):([0-9]{1,2})((?:\\.)[0-9]+)(.*)");

    @Override
    public Object toJava(Object     value,
                         Object     nativeField,
                         Object     connection)
        throws ApiException
    {
        return (parseTime(value, (NativeMetaField) nativeField, (AbstractRestSession) connection));
    }

    public TimeOfDay parseTime(Object value, NativeMetaField field, AbstractRestSession session)
        throws ApiException
    {
        TimeOfDay timeValue = null;

        try
        {
            String timeString = (String) value;

            // canIgnoreError is passed down so a custom-pattern failure can return null directly
            // instead of throwing.
            timeValue = parseWithFormat(timeString, field.getFormatting(), field.canIgnoreError());
        }
        catch (ParseException e)
        {
            // The error is raised only if neither the field nor its native type allows ignoring
            // it; otherwise the method returns null.
            if (!field.canIgnoreError() && !field.getNativeType().isErrorIgnorable())
            {
                throw (ErrorFactory.fieldSyntaxError(session, field, e, null));
            }
        }

        return (timeValue);
    }

    public static TimeOfDay parseWithFormat(String timeString, String format, boolean ignoreError)
        throws ParseException
    {
        TimeOfDay timeValue = null;

        // Identity comparisons: only these constant objects, null or an empty string select the
        // splitting path; any other string is treated as a SimpleDateFormat pattern.
        if ((format == null)
        || (format.isEmpty())
        || (format == FormattingStyle.DEFAULT_FORMAT)
        || (format == FormattingStyle.EPOCH_MILLIS)
        || (format == FormattingStyle.TYPED_LITERAL)
        || (format == FormattingStyle.QUOTED_LITERAL))
        {
            //
            // OK, here's how to parse these things
            // Find the time separators, then do ParseInt
            //
            long[] parts = FieldSplitter.split(timeString, 2, 0);

            timeValue = ValueConverter.timeValueFromParts((int) parts[0], (int) parts[1], (int) parts[2]);
        }
        else
        {
            long offset;

            // SimpleDateFormat instances keep mutable parse state, so the cached instance is used
            // only while holding the cache lock shared with TimestampConverter.
            synchronized (TimestampConverter.formatCache)
            {
                SimpleDateFormat sdf = TimestampConverter.getCachedFormat(format);

                try
                {
                    // Reduces to milliseconds within one day (86,400,000): a parsed instant of
                    // 90,000,000 gives 3,600,000, one hour; an instant before the epoch gives a
                    // negative remainder because % keeps the dividend's sign.
                    offset = sdf.parse(timeString).getTime() % (1000 * 60 * 60 * 24);
                }
                catch (ParseException e)
                {
                    // With ignoreError the failure is swallowed and null is returned; otherwise
                    // parseTime turns the exception into a field syntax error.
                    if (ignoreError)
                        return (null);

                    throw (e);
                }
            }

            timeValue = ValueConverter.millisToTimeValue(offset);
        }

        return (timeValue);
    }


    public Object formatTimeValue(TimeOfDay time, NativeMetaField field, AbstractRestSession session)
        throws ApiException
    {
        long offset = TimeFormatter.timeToEpochMillis(time);
        String  formatString = field.getFormatting();

        // EPOCH_MILLIS is tested first and writes the count from timeToEpochMillis as decimal
        // text, while null, empty and the literal styles use the codec with the session calendar.
        if (formatString == FormattingStyle.EPOCH_MILLIS)
        {
            return (Long.toString(offset));
        }
        else if ((formatString == null)
        || (formatString.isEmpty())
        || (formatString == FormattingStyle.DEFAULT_FORMAT)
        || (formatString == FormattingStyle.TYPED_LITERAL)
        || (formatString == FormattingStyle.QUOTED_LITERAL))
        {
            char[] buf   = new char[30];
            GregorianCalendar gc2 = SqlSession.current().getGregorianCalendar();
            return (TemporalCodec.formatTimeMillis(offset, gc2, buf));
        }
        else
        {
            String result;

            synchronized (TimestampConverter.formatCache)
            {
                SimpleDateFormat sdf = TimestampConverter.getCachedFormat(formatString);

                result = sdf.format(time);
            }

            return (result);
        }
    }

    private static String padTwoDigits(int num)
    {
        // Pads to two digits: 7 becomes "07", and 12 stays "12".
        if (num <= 9)
            return ("0" + num);
        else
            return (Integer.toString(num));
    }

    private static String padThreeDigits(int num)
    {
        // Pads to three digits: 5 becomes "005", 42 becomes "042", and 123 stays "123".
        if (num <= 9)
            return ("00" + num);
        else if (num <= 99)
            return ("0" + num);
        else
            return (Integer.toString(num));
    }

    public Object formatTimeLiteral(TimeOfDay time, NativeMetaField field, AbstractRestSession session)
        throws ApiException
    {
        if (time == null)
            return ("null");

        int hour, minute, second, milisecond;

        GregorianCalendar gregCal = SqlSession.current().getGregorianCalendar();

        // We have to handle field-specific formatting
        boolean isFormattable  = (field.getNativeType().getFormatting() == FormattingStyle.TYPED_LITERAL);
        // TYPED_LITERAL implies the escaped form, so it adds the time'...' wrapper on top of the
        // plain HH:MM:SS text that QUOTED_LITERAL alone produces.
        boolean isJdbcEscape   = ((field.getNativeType().getFormatting() == FormattingStyle.QUOTED_LITERAL) || isFormattable);


        if (!isJdbcEscape)
        {
            return (TemporalCodec.formatTimeMillis(TimeFormatter.timeToEpochMillis(time), gregCal, new char[30]));
        }

        StringBuilder sb = new StringBuilder();

        // The shared session calendar is repositioned, so hour, minute and second are read in that
        // calendar's time zone.
        gregCal.setTimeInMillis(TimeFormatter.timeToEpochMillis(time));

        if (isFormattable)
        {
            sb.append("time'");
        }

        // HH:MM:SS.mmm format
        hour        = gregCal.get(Calendar.HOUR_OF_DAY);
        minute      = gregCal.get(Calendar.MINUTE);
        second      = gregCal.get(Calendar.SECOND);
        milisecond  = gregCal.get(Calendar.MILLISECOND);

        sb.append(padTwoDigits(hour)).append(':');
        sb.append(padTwoDigits(minute)).append(':');
        sb.append(padTwoDigits(second));
        // Milliseconds appear only when nonzero: 13:05:09.040 gives time'13:05:09.040' for
        // TYPED_LITERAL or 13:05:09.040 for QUOTED_LITERAL, while 13:05:09.000 gives 13:05:09.
        if (milisecond > 0)
        {
            sb.append('.').append(padThreeDigits(milisecond));
        }
        
        if (isFormattable)
        {
            sb.append('\'');
        }
        return (sb.toString());
    }
    
    public String toDisplayString(TimeOfDay time, NativeMetaField field, AbstractRestSession session) throws ApiException 
    {
        return (StringFormatter.formatTime(time));
    }
    
    static TimeOfDay parseTimeString(String timeString) {
        String tz = null;
        int hour = 0, minute = 0, second = 0, millis = 0;
        Long time;
        Matcher timeMatcher = TIME_PATTERN.matcher(timeString);

        // The fractional group in TIME_PATTERN is not optional, so text such as 12:30:00 without a
        // fraction does not match and is read by Long.valueOf as a millisecond count, which throws
        // NumberFormatException for non-numeric text.
        if (timeMatcher.matches())
        {
            // extract hours, minutes and seconds
            hour = Integer.parseInt(timeMatcher.group(1));
            minute = Integer.parseInt(timeMatcher.group(2));
            second = Integer.parseInt(timeMatcher.group(3));

            // extract milliseconds
            if (timeMatcher.groupCount() > 3) {
                // groupCount reports the pattern's five groups, not which of them matched, so the
                // fraction and zone steps always run once the pattern matches.
                String fsec = timeMatcher.group(4).substring(1);

                // The fraction is right-padded to nine digits and divided by 1,000,000: ".5"
                // becomes 500000000, giving 500 ms; ".123456" becomes 123456000, giving 123.
                int ms = Integer.parseInt(StringUtils.padRight(fsec, 9, '0'));
                millis = ms / 1000000;
            }

            // extract timezone
            if (timeMatcher.groupCount() > 4) {
                // Trailing text after the fraction is used as a time zone ID, as in 10:00:00.0GMT;
                // TimeZone.getTimeZone maps an unknown ID to GMT.
                tz = timeMatcher.group(5).isEmpty() ? null : timeMatcher.group(5);
            }

            // Milliseconds since midnight: 10:15:30.250 gives 36,000,000 + 900,000 + 30,000 + 250
            // = 36,930,250.
            time = (hour * 60 * 60 * 1000L)
            + (minute * 60 * 1000L)
            + (second * 1000L)
            + millis;
        }
        else
        {
            time = Long.valueOf(timeString);
        }

        // calculate Calendar
        Calendar cal;
        
        final SqlSession session = SqlSession.current();
        if (tz == null)
        {
            cal = session.getGregorianCalendar();
        }
        else
        {
            cal = Calendar.getInstance(TimeZone.getTimeZone(tz));
        }
        
        // Clearing first drops any earlier state of the session calendar, so only the epoch day
        // set below plus the offset remains.
        cal.clear();
        cal.set(Calendar.YEAR, 1970); 
        cal.set(Calendar.MONTH, Calendar.JANUARY); 
        cal.set(Calendar.DAY_OF_MONTH, 1); 
        // The whole offset goes into SECOND, relying on the calendar's leniency to carry it into
        // hours and minutes: 36,930,250 sets second 36,930 and millisecond 250, which resolves to
        // 10:15:30.250 in the calendar's zone.
        cal.set(Calendar.SECOND, (int) (time / 1000)); 
        cal.set(Calendar.MILLISECOND, (int) (time % 1000)); 

        return (ValueConverter.millisToTimeValue(cal.getTimeInMillis()));
    }
    
    @Override
    public Object formatForQuery(Object value, NativeMetaField nativeField, AbstractRestSession connection)
        throws ApiException
    {
        return (formatTimeLiteral((TimeOfDay) value, nativeField, connection));
    }

    @Override
    public Object toStringValue(Object value, NativeMetaField field, AbstractRestSession session)
        throws ApiException
    {
        return (formatTimeValue((TimeOfDay) value, field, session));
    }

    @Override
    public String toString(Object     value,
                           Object     nativeField,
                           Object     connection)
        throws ApiException
    {
        return (toDisplayString((TimeOfDay) value, (NativeMetaField) nativeField, (AbstractRestSession) connection));
    }

    @Override
    public Object toQuery(Object     value,
                          Object     nativeField,
                          Object     connection)
        throws ApiException
    {
        return (formatTimeLiteral((TimeOfDay) value, (NativeMetaField) nativeField, (AbstractRestSession) connection));
    }

    @Override
    public Object toNative(Object     value,
                           Object     nativeField,
                           Object     connection)
        throws ApiException
    {
        return (formatTimeValue((TimeOfDay) value, (NativeMetaField) nativeField, (AbstractRestSession) connection));
    }
}
