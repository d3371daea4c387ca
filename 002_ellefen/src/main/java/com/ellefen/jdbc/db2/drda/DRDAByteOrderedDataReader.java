package com.ellefen.jdbc.db2.drda;

import com.ellefen.util.UtilException;
import com.ellefen.util.UtilTransliterator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

/**
 * Reads a DRDA reply: receive() takes the chained DSSs of one reply off the socket, joins their
 * continuation segments and drops their headers, so the reply is read as one run of DDM objects.
 * Bytes kept with cacheRemainingBytes are read before the reply that follows them, so one value
 * can span two replies. Running out of bytes throws UtilException 1001.
 */
public class DRDAByteOrderedDataReader
{
    private static String footprint = "$Revision:   3.0.0.0  $"; //nonrlsstrip

    private DRDACommunication comm;
    private InputStream in;
    private UtilTransliterator transliterator;
    private boolean bigEndian = true;
    private int timeout;

    // the reply being read
    private byte[] data = new byte[0];
    private int length;
    private int position;

    // bytes kept from an earlier reply, read first while readFromCache is set
    private byte[] cache = new byte[0];
    private int cacheLength;
    private int cachePosition;
    private boolean readFromCache;

    public DRDAByteOrderedDataReader(DRDACommunication comm, InputStream in, UtilTransliterator transliterator)
    {
        this.comm = comm;
        this.in = in;
        this.transliterator = transliterator;
    }

    /** A reader over bytes already received, as a cached result set keeps them. */
    public DRDAByteOrderedDataReader(DRDACommunication comm, byte[] bytes, int len, UtilTransliterator transliterator)
    {
        this(comm, (InputStream) null, transliterator);
        data = bytes;
        length = len;
    }

    public void setToBigEndian() { bigEndian = true; }

    public void setToLittleEndian() { bigEndian = false; }

    public boolean isInBigEndian() { return bigEndian; }

    public UtilTransliterator getTransliterator() { return transliterator; }

    public void setTransliterator(UtilTransliterator t) { transliterator = t; }

    public int getTimeOutValue() { return timeout; }

    public void setTimeOutValue(int seconds)
    {
        timeout = seconds;
        comm.setSocketTimeout(seconds);
    }

    /** Reads the DSSs of one reply, up to the first one that is not chained to the next. */
    public void receive() throws UtilException
    {
        if (in == null)
            return;
        try {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            boolean chained = true;
            while (chained) {
                byte[] header = new byte[6];
                readFully(header, 6);
                int dssLength = ((header[0] & 0xff) << 8) | (header[1] & 0xff);
                chained = (header[3] & DRDAConstants.DSS_CHAINED) != 0;
                boolean continued = (dssLength & 0x8000) != 0;
                copy(reply, (continued ? DRDAConstants.MAX_DSS_LENGTH : dssLength) - 6);
                while (continued) {
                    readFully(header, 2);
                    int segment = ((header[0] & 0xff) << 8) | (header[1] & 0xff);
                    continued = (segment & 0x8000) != 0;
                    copy(reply, (continued ? DRDAConstants.MAX_DSS_LENGTH : segment) - 2);
                }
            }
            data = reply.toByteArray();
            length = data.length;
            position = 0;
        } catch (SocketTimeoutException e) {
            throw new UtilException(1000, String.valueOf(e.getMessage()));
        } catch (IOException e) {
            throw new UtilException(1000, String.valueOf(e.getMessage()));
        }
    }

    private void readFully(byte[] b, int n) throws IOException, UtilException
    {
        int done = 0;
        while (done < n) {
            int r = in.read(b, done, n - done);
            if (r < 0)
                throw new UtilException(1000, "the server closed the connection");
            done += r;
        }
    }

    private void copy(ByteArrayOutputStream out, int n) throws IOException, UtilException
    {
        byte[] b = new byte[n];
        readFully(b, n);
        out.write(b, 0, n);
    }

    /** Drops the unread bytes of the reply (not those kept by cacheRemainingBytes). */
    public void empty() throws UtilException
    {
        data = new byte[0];
        length = 0;
        position = 0;
    }

    public long getRemainingBytes()
    {
        return (readFromCache ? cacheLength - cachePosition : 0) + (length - position);
    }

    public long getCurrentReadPosition() { return position; }

    public boolean atEndOfReply() throws UtilException { return getRemainingBytes() == 0; }

    /** Keeps the unread bytes so they are read before those of the next reply. */
    public void cacheRemainingBytes()
    {
        int fromCache = readFromCache ? cacheLength - cachePosition : 0;
        byte[] kept = new byte[fromCache + length - position];
        if (fromCache > 0)
            System.arraycopy(cache, cachePosition, kept, 0, fromCache);
        System.arraycopy(data, position, kept, fromCache, length - position);
        cache = kept;
        cacheLength = kept.length;
        cachePosition = 0;
        position = length;
        readFromCache = false;
    }

    /** Moves n bytes of the current reply behind the kept bytes. */
    public void addBytesToCache(int n) throws UtilException
    {
        n = Math.min(n, length - position);
        byte[] larger = new byte[cacheLength + n];
        System.arraycopy(cache, 0, larger, 0, cacheLength);
        System.arraycopy(data, position, larger, cacheLength, n);
        position += n;
        cache = larger;
        cacheLength += n;
    }

    public void setToReadFromByteArray() { readFromCache = cachePosition < cacheLength; }

    /** Reads from the reply again once the kept bytes are used up. */
    public void setToOriginal()
    {
        if (cachePosition >= cacheLength)
            readFromCache = false;
    }

    private int next() throws UtilException
    {
        if (readFromCache) {
            if (cachePosition < cacheLength) {
                int b = cache[cachePosition++] & 0xff;
                if (cachePosition >= cacheLength)
                    readFromCache = false;
                return b;
            }
            readFromCache = false;
        }
        if (position >= length)
            throw new UtilException(1001);
        return data[position++] & 0xff;
    }

    public byte readInt8() throws UtilException { return (byte) next(); }

    public short readUnsignedInt8() throws UtilException { return (short) next(); }

    public int readUnsignedInt16() throws UtilException { return readInt16() & 0xffff; }

    public short readInt16() throws UtilException
    {
        int a = next();
        int b = next();
        return (short) (bigEndian ? (a << 8) | b : (b << 8) | a);
    }

    public int readInt32() throws UtilException
    {
        int a = readInt16() & 0xffff;
        int b = readInt16() & 0xffff;
        return bigEndian ? (a << 16) | b : (b << 16) | a;
    }

    public long readInt64() throws UtilException
    {
        long a = readInt32() & 0xffffffffL;
        long b = readInt32() & 0xffffffffL;
        return bigEndian ? (a << 32) | b : (b << 32) | a;
    }

    public float readIEEE32BitFloat() throws UtilException { return Float.intBitsToFloat(readInt32()); }

    public double readIEEE64BitDouble() throws UtilException { return Double.longBitsToDouble(readInt64()); }

    public int readBytes(byte[] b, int off, int len) throws UtilException
    {
        if (len > getRemainingBytes())
            throw new UtilException(1001);
        for (int i = 0; i < len; i++)
            b[off + i] = (byte) next();
        return len;
    }

    public void readAndDiscardBytes(int len) throws UtilException
    {
        if (len > getRemainingBytes())
            throw new UtilException(1001);
        for (int i = 0; i < len; i++)
            next();
    }

    public String readString(int len) throws UtilException { return readEncodedString(len, transliterator); }

    public String readEncodedString(int len, UtilTransliterator t) throws UtilException
    {
        byte[] b = new byte[len];
        readBytes(b, 0, len);
        return t.decode(b, 0, len);
    }

    /** Reads len bytes as at most maxTokens strings separated by the delimiter byte. */
    public String[] readDelimitedString(int maxTokens, int len, short delimiter, UtilTransliterator t)
        throws UtilException
    {
        byte[] b = new byte[len];
        readBytes(b, 0, len);
        java.util.ArrayList tokens = new java.util.ArrayList();
        int start = 0;
        for (int i = 0; i <= len && tokens.size() < maxTokens; i++) {
            if (i == len || (b[i] & 0xff) == (delimiter & 0xff)) {
                tokens.add(t.decode(b, start, i - start));
                start = i + 1;
            }
        }
        return (String[]) tokens.toArray(new String[tokens.size()]);
    }
}
