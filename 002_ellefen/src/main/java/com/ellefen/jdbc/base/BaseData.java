/*
 * Holds one value as a raw Java object with a type code and converts it on demand for each JDBC
 * getter. Stream and reader values are first read into memory by materialize, which replaces data
 * and type, so later getters see a String or byte[] and can read it again. The numeric getters go
 * through toBigDecimal and toLong, which check ranges. The date and time getters parse text and
 * can move the result into a Calendar's zone through inCalendar. A failed conversion becomes an
 * SQLException made by the given BaseExceptions, or a plain one with SQLState 22018 when none is
 * given. Null data is SQL NULL: primitive getters return 0 or false, object getters null.
 */
package com.ellefen.jdbc.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * One value with its type code, and its conversions to the Java types of the JDBC getters.
 * Type codes: 1 Boolean, 2 byte[], 3 Short, 4 Integer, 5 Long, 6 Float, 7 Double, 8 BigDecimal,
 * 9 Byte, 10 String, 11 Date, 12 Time, 13 Timestamp, 14 binary InputStream, 15 ASCII
 * InputStream, 16 Unicode (UTF-16) InputStream, 17 Object, 18 Reader, 19 BaseImplBlob, 20
 * BaseImplClob. A null data is SQL NULL.
 */
public class BaseData
{
    private static String footprint = "$Revision$";

    public static final int BOOLEAN = 1;
    public static final int BYTES = 2;
    public static final int SHORT = 3;
    public static final int INTEGER = 4;
    public static final int LONG = 5;
    public static final int FLOAT = 6;
    public static final int DOUBLE = 7;
    public static final int BIGDECIMAL = 8;
    public static final int BYTE = 9;
    public static final int STRING = 10;
    public static final int DATE = 11;
    public static final int TIME = 12;
    public static final int TIMESTAMP = 13;
    public static final int BINARY_STREAM = 14;
    public static final int ASCII_STREAM = 15;
    public static final int UNICODE_STREAM = 16;
    public static final int OBJECT = 17;
    public static final int CHARACTER_STREAM = 18;
    public static final int BLOB = 19;
    public static final int CLOB = 20;

    /**
     * setData always sets data and type together; the type code matters for an InputStream, where
     * it picks between binary, ASCII and UTF-16 handling.
     */
    public Object data;
    public int type;
    public BaseConnection connection;

    public BaseData()
    {
    }

    public BaseData(BaseConnection connection)
    {
        this.connection = connection;
    }

    public BaseData(int type, Object data)
    {
        this.type = type;
        this.data = data;
    }

    public void setData(int type, Object data)
    {
        this.type = type;
        this.data = data;
    }

    public boolean isNull()
    {
        return data == null;
    }

    /** The type code that holds values of a java.sql.Types type. */
    public static int typeForSqlType(int sqlType)
    {
        // TINYINT and SMALLINT both map to SHORT, FLOAT and DOUBLE both to DOUBLE, and REAL to
        // FLOAT; the long character and binary types map to stream codes; any type not listed,
        // such as ARRAY, maps to OBJECT.
        switch (sqlType) {
        case Types.BIT:
        case Types.BOOLEAN:
            return BOOLEAN;
        case Types.TINYINT:
        case Types.SMALLINT:
            return SHORT;
        case Types.INTEGER:
            return INTEGER;
        case Types.BIGINT:
            return LONG;
        case Types.REAL:
            return FLOAT;
        case Types.FLOAT:
        case Types.DOUBLE:
            return DOUBLE;
        case Types.DECIMAL:
        case Types.NUMERIC:
            return BIGDECIMAL;
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
            return STRING;
        case Types.LONGVARCHAR:
        case Types.LONGNVARCHAR:
            return CHARACTER_STREAM;
        case Types.DATE:
            return DATE;
        case Types.TIME:
            return TIME;
        case Types.TIMESTAMP:
            return TIMESTAMP;
        case Types.BINARY:
        case Types.VARBINARY:
            return BYTES;
        case Types.LONGVARBINARY:
            return BINARY_STREAM;
        case Types.BLOB:
            return BLOB;
        case Types.CLOB:
        case Types.NCLOB:
            return CLOB;
        default:
            return OBJECT;
        }
    }

    private SQLException conversion(String to, BaseExceptions exceptions)
    {
        // Names the Java class of the held value, such as "Integer", or "null" when there is none.
        String from = (data == null) ? "null" : data.getClass().getSimpleName();
        if (exceptions == null) {
            // Without an exceptions object, a plain SQLException is made with SQLState 22018, the
            // standard state for an invalid character value for cast.
            return new SQLException("Value " + from + " cannot be converted to " + to, "22018");
        }
        return exceptions.getException(6010, new String[] { from, to });
    }

    private SQLException failure(Exception e, BaseExceptions exceptions)
    {
        if (exceptions == null) {
            // An SQLException passes through unchanged; any other exception is wrapped.
            return (e instanceof SQLException) ? (SQLException) e : new SQLException(e.toString(), e);
        }
        return exceptions.getException(e);
    }

    /**
     * Reads a stream, reader or large object into a String or byte[] kept as the value, so it
     * can be read again.
     */
    private void materialize(BaseExceptions exceptions) throws SQLException
    {
        try {
            if (data instanceof Reader) {
                CharArrayWriter w = new CharArrayWriter();
                char[] buf = new char[4096];
                int n;
                Reader r = (Reader) data;
                // Reads 4096 characters at a time and stops when read returns 0 or -1; the reader
                // is not closed here.
                while ((n = r.read(buf)) > 0) {
                    w.write(buf, 0, n);
                }
                // The consumed reader is replaced by its text and the type becomes STRING, so a
                // second getter reads the String and not an empty reader.
                setData(STRING, w.toString());
            } else if (data instanceof InputStream) {
                byte[] bytes = readAll((InputStream) data);
                // ASCII streams are decoded as ISO-8859-1, one character per byte; UTF-16 streams
                // are decoded big-endian, so bytes 00 41 give "A".
                if (type == ASCII_STREAM) {
                    setData(STRING, new String(bytes, StandardCharsets.ISO_8859_1));
                } else if (type == UNICODE_STREAM) {
                    setData(STRING, new String(bytes, StandardCharsets.UTF_16BE));
                } else {
                    // Any other stream type, including BINARY_STREAM and OBJECT, is kept as raw
                    // bytes.
                    setData(BYTES, bytes);
                }
            }
        } catch (IOException e) {
            throw failure(e, exceptions);
        }
    }

    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Reads 8192 bytes at a time until read returns 0 or less; the stream is not closed here.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String hex(byte[] b)
    {
        StringBuffer s = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Two hex digits per byte, high nibble first; the 0xF masks handle negative bytes, so
            // (byte) 0xAB gives "ab" before upper-casing.
            s.append(Character.forDigit((b[i] >> 4) & 0xF, 16)).append(Character.forDigit(b[i] & 0xF, 16));
        }
        // Character.forDigit gives lower-case letters, hence the upper-casing: 0xAB becomes "AB".
        return s.toString().toUpperCase();
    }

    /** The value as text; maxLength cuts it when it is positive (-1: no limit). */
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        // Materializing first turns stream values into a String or byte[], so the branches below
        // cover them.
        materialize(exceptions);
        if (data == null) {
            return null;
        }
        String s;
        if (data instanceof String) {
            s = (String) data;
        } else if (data instanceof byte[]) {
            s = hex((byte[]) data);
        } else if (data instanceof BigDecimal) {
            s = ((BigDecimal) data).toPlainString();
        } else if (data instanceof Boolean) {
            // Booleans become "1" or "0", not "true" or "false".
            s = ((Boolean) data).booleanValue() ? "1" : "0";
        } else if (data instanceof BaseImplClob) {
            BaseImplClob clob = (BaseImplClob) data;
            // Reads the whole CLOB, with positions starting at 1 and its length cast to int; the
            // BLOB branch below does the same and returns hex.
            s = clob.getSubString(1, (int) clob.getLength());
        } else if (data instanceof BaseImplBlob) {
            BaseImplBlob blob = (BaseImplBlob) data;
            s = hex(blob.getBytes(1, (int) blob.getLength()));
        } else {
            s = data.toString();
        }
        // maxLength 3 on "abcdef" gives "abc"; 0 or -1 leaves the text whole.
        if (maxLength > 0 && s.length() > maxLength) {
            s = s.substring(0, maxLength);
        }
        return s;
    }

    private BigDecimal toBigDecimal(String to, BaseExceptions exceptions) throws SQLException
    {
        materialize(exceptions);
        if (data instanceof BigDecimal) {
            return (BigDecimal) data;
        }
        // Float and Double go through their decimal text, so 0.1f becomes 0.1 and not the long
        // binary expansion new BigDecimal(float) would give.
        if (data instanceof Double || data instanceof Float) {
            return new BigDecimal(data.toString());
        }
        if (data instanceof Number) {
            // The other Number types are taken through longValue.
            return BigDecimal.valueOf(((Number) data).longValue());
        }
        if (data instanceof Boolean) {
            return ((Boolean) data).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (data instanceof String) {
            try {
                // The text is trimmed, so " 12.5 " parses; text such as "abc" throws the
                // conversion error that names the target type.
                return new BigDecimal(((String) data).trim());
            } catch (NumberFormatException e) {
                throw conversion(to, exceptions);
            }
        }
        throw conversion(to, exceptions);
    }

    private long toLong(String to, long min, long max, BaseExceptions exceptions)
        throws SQLException
    {
        if (data == null) {
            // Null gives 0 before anything is materialized.
            return 0;
        }
        long v;
        // Boxed integral types are taken as they are; everything else goes through BigDecimal and
        // is range-checked before longValue, so "300" as a byte fails, while "12.7" as an int
        // passes and is cut to 12.
        if (data instanceof Long || data instanceof Integer || data instanceof Short
            || data instanceof Byte) {
            v = ((Number) data).longValue();
        } else {
            BigDecimal d = toBigDecimal(to, exceptions);
            if (d.compareTo(BigDecimal.valueOf(min)) < 0 || d.compareTo(BigDecimal.valueOf(max)) > 0) {
                throw conversion(to, exceptions);
            }
            v = d.longValue();
        }
        // This check catches integral values that are too big, such as Integer 200 read as a byte,
        // which is above 127.
        if (v < min || v > max) {
            throw conversion(to, exceptions);
        }
        return v;
    }

    public boolean getBoolean(BaseExceptions exceptions) throws SQLException
    {
        materialize(exceptions);
        if (data == null) {
            return false;
        }
        if (data instanceof Boolean) {
            return ((Boolean) data).booleanValue();
        }
        if (data instanceof String) {
            // The words are matched after trimming and without regard to case; any other text
            // falls through to the numeric parse, so "2" is true, "0" is false and "maybe" throws.
            String s = ((String) data).trim();
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("Y") || s.equalsIgnoreCase("yes")) {
                return true;
            }
            if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("N") || s.equalsIgnoreCase("no")) {
                return false;
            }
        }
        // Any non-zero number is true.
        return toBigDecimal("boolean", exceptions).signum() != 0;
    }

    public byte getByte(BaseExceptions exceptions) throws SQLException
    {
        return (byte) toLong("byte", Byte.MIN_VALUE, Byte.MAX_VALUE, exceptions);
    }

    public short getShort(BaseExceptions exceptions) throws SQLException
    {
        return (short) toLong("short", Short.MIN_VALUE, Short.MAX_VALUE, exceptions);
    }

    public int getInt(BaseExceptions exceptions) throws SQLException
    {
        return (int) toLong("int", Integer.MIN_VALUE, Integer.MAX_VALUE, exceptions);
    }

    public long getLong(BaseExceptions exceptions) throws SQLException
    {
        return toLong("long", Long.MIN_VALUE, Long.MAX_VALUE, exceptions);
    }

    public float getFloat(BaseExceptions exceptions) throws SQLException
    {
        if (data == null) {
            return 0;
        }
        // A Number other than BigDecimal converts directly; BigDecimal, Boolean and text go
        // through toBigDecimal, which also materializes streams.
        if (data instanceof Number && !(data instanceof BigDecimal)) {
            return ((Number) data).floatValue();
        }
        return toBigDecimal("float", exceptions).floatValue();
    }

    public double getDouble(BaseExceptions exceptions) throws SQLException
    {
        if (data == null) {
            return 0;
        }
        if (data instanceof Number && !(data instanceof BigDecimal)) {
            return ((Number) data).doubleValue();
        }
        return toBigDecimal("double", exceptions).doubleValue();
    }

    /** The value as a BigDecimal; a scale of 0 or more sets the scale (rounding half up). */
    public BigDecimal getBigDecimal(int scale, BaseExceptions exceptions) throws SQLException
    {
        if (data == null) {
            return null;
        }
        BigDecimal d = toBigDecimal("BigDecimal", exceptions);
        // With scale 2, 2.345 becomes 2.35 (half up); a negative scale returns the value
        // unchanged.
        return (scale >= 0) ? d.setScale(scale, java.math.RoundingMode.HALF_UP) : d;
    }

    public byte[] getBytes(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        materialize(exceptions);
        byte[] b;
        if (data == null) {
            return null;
        } else if (data instanceof byte[]) {
            b = (byte[]) data;
        } else if (data instanceof BaseImplBlob) {
            BaseImplBlob blob = (BaseImplBlob) data;
            b = blob.getBytes(1, (int) blob.getLength());
        } else if (data instanceof String) {
            // Text is encoded as UTF-8 bytes; it is not decoded from hex.
            b = ((String) data).getBytes(StandardCharsets.UTF_8);
        } else {
            throw conversion("byte[]", exceptions);
        }
        // Cut the same way as getString: only a positive maxLength shorter than the value trims
        // it.
        if (maxLength > 0 && b.length > maxLength) {
            byte[] cut = new byte[maxLength];
            System.arraycopy(b, 0, cut, 0, maxLength);
            b = cut;
        }
        return b;
    }

    /** Moves a local date-time to the calendar's time zone (no change when cal is null). */
    private static long inCalendar(long millis, Calendar cal)
    {
        if (cal == null) {
            return millis;
        }
        // Reads the wall-clock fields of millis in the JVM's default zone and rebuilds the same
        // fields in cal's zone; 10:00 local with a UTC calendar gives the instant of 10:00 UTC.
        // Cloning keeps the caller's calendar unchanged, and clear drops its other fields.
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(millis);
        Calendar target = (Calendar) cal.clone();
        target.clear();
        target.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH),
                   local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE), local.get(Calendar.SECOND));
        target.set(Calendar.MILLISECOND, local.get(Calendar.MILLISECOND));
        return target.getTimeInMillis();
    }

    public Date getDate(Calendar cal, BaseExceptions exceptions) throws SQLException
    {
        materialize(exceptions);
        if (data == null) {
            return null;
        }
        try {
            if (data instanceof Date) {
                return new Date(inCalendar(((Date) data).getTime(), cal));
            }
            if (data instanceof Timestamp) {
                Timestamp t = (Timestamp) data;
                // Only the date part of the timestamp's local date-time is kept; the time of day
                // is dropped.
                return new Date(inCalendar(Date.valueOf(t.toLocalDateTime().toLocalDate()).getTime(), cal));
            }
            if (data instanceof String) {
                String s = ((String) data).trim();
                // Text longer than 10 characters keeps only the leading yyyy-mm-dd part, so a
                // timestamp string reads as its date.
                if (s.length() > 10) {
                    s = s.substring(0, 10);
                }
                return new Date(inCalendar(Date.valueOf(s).getTime(), cal));
            }
        } catch (IllegalArgumentException e) {
            // Text that Date.valueOf cannot parse becomes the conversion error for Date.
            throw conversion("Date", exceptions);
        }
        throw conversion("Date", exceptions);
    }

    public Time getTime(Calendar cal, BaseExceptions exceptions) throws SQLException
    {
        materialize(exceptions);
        if (data == null) {
            return null;
        }
        try {
            if (data instanceof Time) {
                return new Time(inCalendar(((Time) data).getTime(), cal));
            }
            if (data instanceof Timestamp) {
                // The nanoseconds are dropped, since Time holds whole seconds here.
                Time t = Time.valueOf(((Timestamp) data).toLocalDateTime().toLocalTime().withNano(0));
                return new Time(inCalendar(t.getTime(), cal));
            }
            if (data instanceof String) {
                String s = ((String) data).trim();
                // A space at index 10 marks a date-time text, so only the part after it is used;
                // the result is then cut to eight characters as hh:mm:ss, and dots are turned into
                // colons so that hh.mm.ss also parses.
                if (s.length() > 10 && s.charAt(10) == ' ') {
                    s = s.substring(11);
                }
                if (s.length() > 8) {
                    s = s.substring(0, 8);
                }
                return new Time(inCalendar(Time.valueOf(s.replace('.', ':')).getTime(), cal));
            }
        } catch (IllegalArgumentException e) {
            throw conversion("Time", exceptions);
        }
        throw conversion("Time", exceptions);
    }

    public Timestamp getTimestamp(Calendar cal, BaseExceptions exceptions) throws SQLException
    {
        materialize(exceptions);
        if (data == null) {
            return null;
        }
        try {
            Timestamp t = null;
            if (data instanceof Timestamp) {
                t = (Timestamp) data;
            } else if (data instanceof Date) {
                t = new Timestamp(((Date) data).getTime());
            } else if (data instanceof Time) {
                t = new Timestamp(((Time) data).getTime());
            } else if (data instanceof String) {
                String s = ((String) data).trim();
                // A 10-character date-only text gets midnight added.
                if (s.length() == 10) {
                    s = s + " 00:00:00";
                } else if (s.length() > 19 && s.charAt(10) == '-') {
                    // yyyy-mm-dd-hh.mm.ss.ffffff
                    s = s.substring(0, 10) + " " + s.substring(11, 13) + ":" + s.substring(14, 16)
                        + ":" + s.substring(17);
                }
                // Timestamp.valueOf accepts yyyy-mm-dd hh:mm:ss with optional fractional seconds;
                // any other form throws and is turned into the conversion error.
                t = Timestamp.valueOf(s);
            }
            if (t != null) {
                if (cal == null) {
                    // Without a calendar the held Timestamp itself is returned, not a copy.
                    return t;
                }
                Timestamp r = new Timestamp(inCalendar(t.getTime(), cal));
                // The full fraction is copied back, since the Timestamp made from millis keeps
                // only millisecond precision.
                r.setNanos(t.getNanos());
                return r;
            }
        } catch (IllegalArgumentException e) {
            throw conversion("Timestamp", exceptions);
        }
        throw conversion("Timestamp", exceptions);
    }

    public InputStream getBinaryStream(BaseExceptions exceptions) throws SQLException
    {
        if (data == null) {
            return null;
        }
        // The stream is handed back as is only while it is still unread and typed BINARY_STREAM;
        // otherwise getBytes materializes the value and a new stream is made over the bytes.
        if (data instanceof InputStream && type == BINARY_STREAM) {
            return (InputStream) data;
        }
        return new ByteArrayInputStream(getBytes(-1, exceptions));
    }

    public InputStream getAsciiStream(BaseExceptions exceptions) throws SQLException
    {
        if (data == null) {
            return null;
        }
        if (data instanceof InputStream && type == ASCII_STREAM) {
            return (InputStream) data;
        }
        // The text is encoded as ISO-8859-1; characters outside that set are replaced by '?'.
        return new ByteArrayInputStream(getString(-1, exceptions).getBytes(StandardCharsets.ISO_8859_1));
    }

    public Reader getCharacterStream(BaseExceptions exceptions) throws SQLException
    {
        if (data == null) {
            return null;
        }
        // A reader is handed back as is; if an earlier getter has materialized it, data is a
        // String and the StringReader below is used.
        if (data instanceof Reader) {
            return (Reader) data;
        }
        return new StringReader(getString(-1, exceptions));
    }

    public BaseImplBlob getImplBlob(BaseExceptions exceptions) throws SQLException
    {
        if (data == null) {
            return null;
        }
        if (data instanceof BaseImplBlob) {
            return (BaseImplBlob) data;
        }
        // Only a held large object converts; bytes or text are refused.
        throw conversion("Blob", exceptions);
    }

    public BaseImplClob getImplClob(BaseExceptions exceptions) throws SQLException
    {
        if (data == null) {
            return null;
        }
        if (data instanceof BaseImplClob) {
            return (BaseImplClob) data;
        }
        throw conversion("Clob", exceptions);
    }

    /**
     * The value as the object JDBC's getObject gives for a column of sqlType: Integer for
     * TINYINT and SMALLINT, text for character streams, bytes for binary streams.
     */
    public Object getObject(int sqlType, BaseExceptions exceptions) throws SQLException
    {
        materialize(exceptions);
        if (data == null) {
            return null;
        }
        switch (sqlType) {
        case Types.TINYINT:
        case Types.SMALLINT:
            // TINYINT and SMALLINT are widened to Integer, with getInt doing the range check.
            return Integer.valueOf(getInt(exceptions));
        case Types.BIT:
        case Types.BOOLEAN:
            return Boolean.valueOf(getBoolean(exceptions));
        default:
            // Short and Byte values are also widened to Integer under any other SQL type.
            if (data instanceof Short || data instanceof Byte) {
                return Integer.valueOf(((Number) data).intValue());
            }
            // Any other value is returned as held, after materialize, so a stream comes back as a
            // String or byte[].
            return data;
        }
    }

    public String toString()
    {
        return String.valueOf(data);
    }
}
