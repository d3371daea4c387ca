package com.ellefen.jdbc.base;

import java.sql.SQLException;

/**
 * The driver-specific half of a Blob. Positions are 1-based. The base's Blob reads with
 * readData, writes with writeData, and asks getLength, find (when supportsSearch), truncate
 * and close.
 */
public abstract class BaseImplBlob
{
    private static String footprint = "$Revision$";

    public BaseExceptions exceptions;

    public BaseImplBlob(BaseExceptions exceptions)
    {
        this.exceptions = exceptions;
    }

    public abstract long getLength() throws SQLException;

    /**
     * Copies up to length bytes from position pos into buffer at offset; gives the number copied
     * (0 or less at the end).
     */
    public abstract int readData(byte[] buffer, int offset, long pos, int length)
        throws SQLException;

    /** Writes length bytes of buffer from offset at position pos; gives the number written. */
    public abstract int writeData(long pos, byte[] buffer, int offset, int length)
        throws SQLException;

    public abstract void truncate(long length) throws SQLException;

    public abstract void close() throws SQLException;

    public boolean supportsSearch()
    {
        return false;
    }

    /** 1-based position of pattern at or after start, or -1. */
    public long find(byte[] pattern, long start) throws SQLException
    {
        long length = getLength();
        byte[] all = getBytes(1, (int) length);
        for (long i = Math.max(start, 1) - 1; i + pattern.length <= all.length; i++) {
            int j = 0;
            while (j < pattern.length && all[(int) i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i + 1;
            }
        }
        return -1;
    }

    /** length bytes (fewer at the end) from the 1-based position pos. */
    public byte[] getBytes(long pos, int length) throws SQLException
    {
        long available = Math.max(0, getLength() - (pos - 1));
        int n = (int) Math.min(length, available);
        byte[] b = new byte[n];
        int done = 0;
        while (done < n) {
            int r = readData(b, done, pos + done, n - done);
            if (r <= 0) {
                break;
            }
            done += r;
        }
        if (done < n) {
            byte[] cut = new byte[done];
            System.arraycopy(b, 0, cut, 0, done);
            b = cut;
        }
        return b;
    }
}
