/*
 * Implements java.sql.Clob over a BaseImplClob in the same manner as BaseBlob: each call checks
 * 1-based positions and non-negative lengths, then calls the impl clob. Readers and the ASCII
 * stream are built from one substring read into memory. truncate turns its character count into
 * bytes with the impl clob's bytes-per-character before passing it on. Errors come from the impl
 * clob's own exceptions when set.
 */
package com.ellefen.jdbc.base;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * The java.sql.Clob of the base, over a driver's BaseImplClob.
 */
public class BaseClob implements Clob
{
    private static String footprint = "$Revision$";

    private BaseImplClob implClob;
    private BaseExceptions exceptions;

    BaseClob(BaseImplClob implClob, BaseExceptions exceptions)
    {
        this.implClob = implClob;
        // The impl clob's exceptions win; the argument is only used when that field is null.
        this.exceptions = (implClob.exceptions != null) ? implClob.exceptions : exceptions;
    }

    private void checkPosition(long pos, long length) throws SQLException
    {
        // Positions are 1-based: getSubString(0, 3) throws error 6018 with "position 0, length 3".
        if (pos < 1 || length < 0) {
            throw exceptions.getException(6018, new String[] { "position " + pos + ", length " + length });
        }
    }

    public long length() throws SQLException
    {
        return implClob.getLength();
    }

    public String getSubString(long pos, int length) throws SQLException
    {
        checkPosition(pos, length);
        return implClob.getSubString(pos, length);
    }

    public Reader getCharacterStream() throws SQLException
    {
        // Reads from character 1 for the full length and serves it from a StringReader.
        return new StringReader(implClob.getSubString(1, (int) implClob.getLength()));
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException
    {
        checkPosition(pos, length);
        return new StringReader(implClob.getSubString(pos, (int) length));
    }

    public InputStream getAsciiStream() throws SQLException
    {
        String s = implClob.getSubString(1, (int) implClob.getLength());
        // Characters outside ISO-8859-1 cannot be encoded and String.getBytes replaces each with
        // '?'.
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    public long position(String pattern, long start) throws SQLException
    {
        // Length 0 is passed so only start >= 1 is checked.
        checkPosition(start, 0);
        return implClob.find(pattern, start);
    }

    public long position(Clob pattern, long start) throws SQLException
    {
        // The pattern clob is read in full and searched as a String.
        return position(pattern.getSubString(1, (int) pattern.length()), start);
    }

    public int setString(long pos, String str) throws SQLException
    {
        // Only the position is checked; the string's length is not.
        checkPosition(pos, 0);
        return implClob.setString(pos, str);
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException
    {
        // Cuts the requested part before writing: offset 2, len 3 of "abcdefg" writes "cde". A
        // range outside str throws StringIndexOutOfBoundsException before the position check runs.
        return setString(pos, str.substring(offset, offset + len));
    }

    public OutputStream setAsciiStream(long pos) throws SQLException
    {
        throw exceptions.notSupported("Clob.setAsciiStream");
    }

    public Writer setCharacterStream(long pos) throws SQLException
    {
        throw exceptions.notSupported("Clob.setCharacterStream");
    }

    public void truncate(long len) throws SQLException
    {
        // Position is fixed at 1 so only len >= 0 is checked.
        checkPosition(1, len);
        // The impl clob truncates in bytes: 10 characters at 2 bytes per character becomes
        // truncate(20).
        implClob.truncate(len * implClob.getBytesPerChar());
    }

    public void free() throws SQLException
    {
        // free closes the impl clob.
        implClob.close();
    }
}
