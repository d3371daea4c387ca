package com.ellefen.jdbc.base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * A stream parameter value with the length it was given. When no length was given (-1),
 * determineLength reads the stream into memory to count it; reading then goes on from that copy.
 */
public class BaseInputStreamWrapper extends InputStream
{
    private static String footprint = "$Revision$";

    private InputStream in;
    private long length;
    private long read;

    public BaseInputStreamWrapper(InputStream in, long length)
    {
        this.in = in;
        this.length = length;
    }

    /** The number of bytes the stream holds (from where reading stands). */
    public long determineLength() throws SQLException
    {
        if (length < 0) {
            try {
                byte[] all = BaseData.readAll(in);
                in = new ByteArrayInputStream(all);
                length = read + all.length;
            } catch (IOException e) {
                throw new SQLException("Cannot read the stream parameter: " + e.getMessage(), "HY000", e);
            }
        }
        return length - read;
    }

    public int read() throws IOException
    {
        if (length >= 0 && read >= length) {
            return -1;
        }
        int b = in.read();
        if (b >= 0) {
            read++;
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (length >= 0) {
            if (read >= length) {
                return -1;
            }
            len = (int) Math.min(len, length - read);
        }
        int n = in.read(b, off, len);
        if (n > 0) {
            read += n;
        }
        return n;
    }

    public int available() throws IOException
    {
        return in.available();
    }

    public void close() throws IOException
    {
        in.close();
    }
}
