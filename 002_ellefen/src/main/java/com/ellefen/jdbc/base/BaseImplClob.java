package com.ellefen.jdbc.base;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * The driver-specific half of a Clob. Its data are bytes in the encoding getCharacterEncoding
 * names: 1, one byte per character (ISO-8859-1); 2, two bytes per character (UTF-16BE).
 * Positions and lengths given to readData and writeData are in bytes (1-based); getLength is in
 * characters.
 */
public abstract class BaseImplClob
{
    private static String footprint = "$Revision$";

    public static final int ENCODING_ONE_BYTE = 1;
    public static final int ENCODING_UTF16 = 2;

    public BaseExceptions exceptions;

    public BaseImplClob(BaseExceptions exceptions)
    {
        this.exceptions = exceptions;
    }

    public int getCharacterEncoding()
    {
        return ENCODING_ONE_BYTE;
    }

    /** Bytes per character of the encoding. */
    public final int getBytesPerChar()
    {
        return (getCharacterEncoding() == ENCODING_UTF16) ? 2 : 1;
    }

    public final Charset getCharset()
    {
        return (getCharacterEncoding() == ENCODING_UTF16) ? StandardCharsets.UTF_16BE
            : StandardCharsets.ISO_8859_1;
    }

    public abstract long getLength() throws SQLException;

    public abstract int readData(byte[] buffer, int offset, long pos, int length)
        throws SQLException;

    public abstract int writeData(long pos, byte[] buffer, int offset, int length)
        throws SQLException;

    public abstract void truncate(long length) throws SQLException;

    public abstract void close() throws SQLException;

    public boolean supportsSearch()
    {
        return false;
    }

    /** 1-based position of pattern at or after start, or -1. */
    public long find(String pattern, long start) throws SQLException
    {
        String all = getSubString(1, (int) getLength());
        int i = all.indexOf(pattern, (int) Math.max(start, 1) - 1);
        return (i < 0) ? -1 : i + 1;
    }

    /** length characters (fewer at the end) from the 1-based character position pos. */
    public String getSubString(long pos, int length) throws SQLException
    {
        int size = getBytesPerChar();
        long chars = Math.max(0, Math.min(length, getLength() - (pos - 1)));
        byte[] b = new byte[(int) chars * size];
        int done = 0;
        while (done < b.length) {
            int r = readData(b, done, (pos - 1) * size + 1 + done, b.length - done);
            if (r <= 0) {
                break;
            }
            done += r;
        }
        return new String(b, 0, done, getCharset());
    }

    /** Writes s at the 1-based character position pos; gives the number of characters written. */
    public int setString(long pos, String s) throws SQLException
    {
        int size = getBytesPerChar();
        byte[] b = s.getBytes(getCharset());
        return writeData((pos - 1) * size + 1, b, 0, b.length) / size;
    }
}
