/*
 * Implements java.sql.Blob over a BaseImplBlob: each call checks its 1-based position and
 * non-negative length, then hands the work to the impl blob. Streams are built by reading the
 * requested bytes into one array and wrapping it in a ByteArrayInputStream, so the whole range is
 * held in memory. Errors come from the impl blob's own BaseExceptions when it has one, else from
 * the one passed in.
 */
package com.ellefen.jdbc.base;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * The java.sql.Blob of the base, over a driver's BaseImplBlob.
 */
public class BaseBlob implements Blob
{
    private static String footprint = "$Revision$";

    private BaseImplBlob implBlob;
    private BaseExceptions exceptions;

    BaseBlob(BaseImplBlob implBlob, BaseExceptions exceptions)
    {
        this.implBlob = implBlob;
        // The impl blob's exceptions take precedence; the constructor argument is only the
        // fallback when that field is null.
        this.exceptions = (implBlob.exceptions != null) ? implBlob.exceptions : exceptions;
    }

    private void checkPosition(long pos, long length) throws SQLException
    {
        // Positions are 1-based: getBytes(0, 5) throws error 6018 with "position 0, length 5", and
        // a negative length is rejected the same way.
        if (pos < 1 || length < 0) {
            throw exceptions.getException(6018, new String[] { "position " + pos + ", length " + length });
        }
    }

    public long length() throws SQLException
    {
        return implBlob.getLength();
    }

    public byte[] getBytes(long pos, int length) throws SQLException
    {
        checkPosition(pos, length);
        return implBlob.getBytes(pos, length);
    }

    public InputStream getBinaryStream() throws SQLException
    {
        // Reads from position 1 for the full length, so the stream covers the whole blob.
        return new ByteArrayInputStream(implBlob.getBytes(1, (int) implBlob.getLength()));
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException
    {
        checkPosition(pos, length);
        return new ByteArrayInputStream(implBlob.getBytes(pos, (int) length));
    }

    public long position(byte[] pattern, long start) throws SQLException
    {
        // Length 0 is passed so that only start >= 1 is checked.
        checkPosition(start, 0);
        return implBlob.find(pattern, start);
    }

    public long position(Blob pattern, long start) throws SQLException
    {
        // The pattern blob is read in full into bytes and searched through the byte[] overload, so
        // it gets the same start check.
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException
    {
        // Writes the whole array, offset 0 through bytes.length.
        return setBytes(pos, bytes, 0, bytes.length);
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
    {
        checkPosition(pos, len);
        return implBlob.writeData(pos, bytes, offset, len);
    }

    public OutputStream setBinaryStream(long pos) throws SQLException
    {
        throw exceptions.notSupported("Blob.setBinaryStream");
    }

    public void truncate(long len) throws SQLException
    {
        // Position is fixed at 1 so only len >= 0 is checked; truncate(0) passes.
        checkPosition(1, len);
        implBlob.truncate(len);
    }

    public void free() throws SQLException
    {
        // free closes the impl blob; other calls after it go to the closed impl.
        implBlob.close();
    }
}
