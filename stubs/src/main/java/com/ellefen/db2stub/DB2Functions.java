// Stand-in for DB2 built-in functions that the embedded database (H2) lacks: DATE, TIME,
// TIMESTAMP and POSSTR, which the driver's escapes produce. DB2Server registers them as aliases.
package com.ellefen.db2stub;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class DB2Functions
{
    public static Date date(String v)
    {
        if (v == null)
            return null;
        String s = v.trim();
        return Date.valueOf(s.length() > 10 ? s.substring(0, 10) : s);
    }

    public static Time time(String v)
    {
        if (v == null)
            return null;
        String s = v.trim();
        if (s.length() > 8)
            s = s.substring(s.length() >= 19 ? 11 : 0, (s.length() >= 19 ? 11 : 0) + 8);
        return Time.valueOf(s.replace('.', ':'));
    }

    public static Timestamp timestamp(String v)
    {
        if (v == null)
            return null;
        return DB2Server.parseTimestamp(v.trim());
    }

    public static Integer posstr(String source, String search)
    {
        if (source == null || search == null)
            return null;
        return Integer.valueOf(source.indexOf(search) + 1);
    }
}
