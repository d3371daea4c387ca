/*
 * Parses the quoted body of a date, time or timestamp escape into digit strings for each part. Any
 * malformed literal is refused with one exception that carries the escape text. The constructor
 * does all the work: it strips the quotes, splits the value by escape kind, splits the date on '-'
 * and the time on ':', takes off any fraction, then checks each part. The getters only return
 * those parts, and a part that the escape kind lacks stays null.
 */
package com.ellefen.jdbc.base;

import java.sql.SQLException;

/**
 * A date, time or timestamp escape: {d 'yyyy-mm-dd'}, {t 'hh:mm:ss'}, {ts 'yyyy-mm-dd
 * hh:mm:ss[.f...]'}; the parts are given as written.
 */
public class BaseTimestampEscape extends BaseEscape
{
    private static String footprint = "$Revision$";

    private String value;
    private String year, month, day, hour, minutes, seconds, fraction;

    BaseTimestampEscape(int escapeType, String text, String body, BaseExceptions exceptions)
        throws SQLException
    {
        super(escapeType, text, body);
        String v = body.trim();
        // The trimmed body must begin and end with a single quote, so '' (two characters) passes
        // here and fails later.
        if (v.length() < 2 || v.charAt(0) != '\'' || v.charAt(v.length() - 1) != '\'') {
            throw exceptions.getException(6013, new String[] { "{" + text + "}" });
        }
        // The value is trimmed inside the quotes, so ' 12:30:45 ' parses as 12:30:45.
        value = v.substring(1, v.length() - 1).trim();
        try {
            String datePart = null;
            String timePart = null;
            if (escapeType == DATE) {
                datePart = value;
            } else if (escapeType == TIME) {
                timePart = value;
            } else {
                // Without a space indexOf gives -1, and substring(0, -1) throws; the catch below
                // turns that into the same exception. The time part is trimmed, so extra spaces
                // after the date are allowed.
                int space = value.indexOf(' ');
                datePart = value.substring(0, space);
                timePart = value.substring(space + 1).trim();
            }
            if (datePart != null) {
                // split drops trailing empty strings, so y-m- gives two parts and fails here,
                // while y--d keeps an empty middle part that check rejects.
                String[] d = datePart.split("-");
                if (d.length != 3) {
                    throw new IllegalArgumentException(datePart);
                }
                year = d[0];
                month = d[1];
                day = d[2];
            }
            if (timePart != null) {
                // The fraction is taken off before the ':' split: 12:30:45.25 gives fraction .25,
                // then hour 12, minutes 30, seconds 45.
                int dot = timePart.indexOf('.');
                if (dot >= 0) {
                    fraction = timePart.substring(dot);
                    timePart = timePart.substring(0, dot);
                }
                String[] t = timePart.split(":");
                if (t.length != 3) {
                    throw new IllegalArgumentException(timePart);
                }
                hour = t[0];
                minutes = t[1];
                seconds = t[2];
            }
            // Parts that this escape kind lacks are null and skipped. Only digits are checked, not
            // ranges, so 99:99:99 passes.
            check(year);
            check(month);
            check(day);
            check(hour);
            check(minutes);
            check(seconds);
            if (fraction != null) {
                // The dot is left out of the check; a bare trailing dot leaves an empty string,
                // which check rejects.
                check(fraction.substring(1));
            }
        } catch (RuntimeException e) {
            // This also catches the IllegalArgumentExceptions thrown above and any index errors
            // from substring.
            throw exceptions.getException(6013, new String[] { "{" + text + "}" });
        }
    }

    private static void check(String part)
    {
        // Null means the part does not apply; an empty part or any non-digit character is an
        // error.
        if (part == null) {
            return;
        }
        if (part.length() == 0) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < part.length(); i++) {
            if (!Character.isDigit(part.charAt(i))) {
                throw new IllegalArgumentException(part);
            }
        }
    }

    /** The literal's text, without its quotes. */
    public String getValue()
    {
        return value;
    }

    public String getYear()
    {
        return year;
    }

    public String getMonth()
    {
        return month;
    }

    public String getDay()
    {
        return day;
    }

    public String getHour()
    {
        return hour;
    }

    public String getMinutes()
    {
        return minutes;
    }

    public String getSeconds()
    {
        return seconds;
    }

    /** The fraction of the seconds with its leading dot (".25"), or null. */
    public String getSecondsFraction()
    {
        return fraction;
    }
}
