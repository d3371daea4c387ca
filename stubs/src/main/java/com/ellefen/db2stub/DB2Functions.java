// Stand-in for DB2 built-in functions that the embedded database (H2) lacks: DATE, TIME,
// TIMESTAMP and POSSTR, which the driver's escapes produce. DB2Server registers them as aliases.
package com.ellefen.db2stub;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class DB2Functions
{
    public static Date date(Object v)
    {
        if (v == null)
            return null;
        if (v instanceof java.util.Date)
            return new Date(((java.util.Date) v).getTime());
        String s = v.toString().trim();
        return Date.valueOf(s.length() > 10 ? s.substring(0, 10) : s);
    }

    public static Time time(Object v)
    {
        if (v == null)
            return null;
        if (v instanceof java.util.Date)
            return new Time(((java.util.Date) v).getTime());
        String s = v.toString().trim();
        if (s.length() > 8)
            s = s.substring(s.length() >= 19 ? 11 : 0, (s.length() >= 19 ? 11 : 0) + 8);
        return Time.valueOf(s.replace('.', ':'));
    }

    public static Timestamp timestamp(Object v)
    {
        if (v == null)
            return null;
        if (v instanceof Timestamp)
            return (Timestamp) v;
        if (v instanceof java.util.Date)
            return new Timestamp(((java.util.Date) v).getTime());
        return DB2Server.parseTimestamp(v.toString().trim());
    }

    public static Integer posstr(String source, String search)
    {
        if (source == null || search == null)
            return null;
        return Integer.valueOf(source.indexOf(search) + 1);
    }
}
