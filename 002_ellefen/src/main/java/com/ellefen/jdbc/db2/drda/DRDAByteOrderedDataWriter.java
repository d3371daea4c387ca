package com.ellefen.jdbc.db2.drda;

import com.ellefen.util.UtilException;
import com.ellefen.util.UtilTransliterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Builds DRDA request bytes in a growing buffer and sends them on the connection's socket.
 * writePacketHeader/writeCodePoint leave room for a length that writePacketLength and
 * writeCodePointLength fill in once the contents are written; a DSS longer than 32767 bytes is
 * split into continuation segments, a code point longer than 32767 bytes gets an extended length.
 */
public class DRDAByteOrderedDataWriter
{
    private static String footprint = "$Revision:   3.0.0.0  $"; //nonrlsstrip

    private DRDACommunication comm;
    private UtilTransliterator transliterator;
    private byte[] buf = new byte[32768];
    private int count;
    private boolean bigEndian = true;

    public DRDAByteOrderedDataWriter(DRDACommunication comm, UtilTransliterator transliterator)
    {
        this.comm = comm;
        this.transliterator = transliterator;
    }

    public void setToBigEndian() { bigEndian = true; }

    public void setToLittleEndian() { bigEndian = false; }

    public void setTransliterator(UtilTransliterator t) { transliterator = t; }

    public int getPosition() { return count; }

    public void setPosition(int position) { count = position; }

    private void ensure(int n)
    {
        if (count + n > buf.length) {
            byte[] larger = new byte[Math.max(buf.length * 2, count + n)];
            System.arraycopy(buf, 0, larger, 0, count);
            buf = larger;
        }
    }

    /** Opens room for n bytes at position at, moving the bytes after it. */
    private void insert(int at, int n)
    {
        ensure(n);
        System.arraycopy(buf, at, buf, at + n, count - at);
        count += n;
    }

    private void put16(int at, int v)
    {
        buf[at] = (byte) (v >>> 8);
        buf[at + 1] = (byte) v;
    }

    public void writeInt8(int v)
    {
        ensure(1);
        buf[count++] = (byte) v;
    }

    public void writeInt16(int v)
    {
        ensure(2);
        if (bigEndian) {
            buf[count++] = (byte) (v >>> 8);
            buf[count++] = (byte) v;
        } else {
            buf[count++] = (byte) v;
            buf[count++] = (byte) (v >>> 8);
        }
    }

    public void writeInt32(int v)
    {
        if (bigEndian) {
            writeInt16(v >>> 16);
            writeInt16(v);
        } else {
            writeInt16(v);
            writeInt16(v >>> 16);
        }
    }

    public void writeInt64(long v)
    {
        if (bigEndian) {
            writeInt32((int) (v >>> 32));
            writeInt32((int) v);
        } else {
            writeInt32((int) v);
            writeInt32((int) (v >>> 32));
        }
    }

    public void writeIEEE32BitFloat(float f) { writeInt32(Float.floatToIntBits(f)); }

    public void writeIEEE64BitDouble(double d) { writeInt64(Double.doubleToLongBits(d)); }

    public void writeBytes(byte[] b) { writeBytes(b, 0, b.length); }

    public void writeBytes(byte[] b, int off, int len)
    {
        ensure(len);
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    public void writeFillerBytes(byte b, int n)
    {
        ensure(n);
        for (int i = 0; i < n; i++)
            buf[count++] = b;
    }

    public void writeString(String s) throws UtilException { writeEncodedString(s, transliterator); }

    public void writeEncodedString(String s, UtilTransliterator t) throws UtilException
    {
        writeBytes(t.encode(s));
    }

    public void writeEncodedStringWithLength16(String s, UtilTransliterator t) throws UtilException
    {
        byte[] b = t.encode(s);
        writeInt16(b.length);
        writeBytes(b);
    }

    public void writeEncodedStringWithLength32(String s, UtilTransliterator t) throws UtilException
    {
        byte[] b = t.encode(s);
        writeInt32(b.length);
        writeBytes(b);
    }

    /** Writes s in len bytes: cut, or padded with pad. */
    public void writeFixedLengthEncodedString(String s, UtilTransliterator t, int len, byte pad)
        throws UtilException
    {
        byte[] b = t.encode(s == null ? "" : s);
        int n = Math.min(len, b.length);
        writeBytes(b, 0, n);
        writeFillerBytes(pad, len - n);
    }

    /** Copies len bytes of the stream. */
    public void writeStream(InputStream in, int len) throws UtilException
    {
        try {
            ensure(len);
            while (len > 0) {
                int n = in.read(buf, count, len);
                if (n < 0)
                    throw new UtilException(1001);
                count += n;
                len -= n;
            }
        } catch (IOException e) {
            throw new UtilException(1000, String.valueOf(e.getMessage()));
        }
    }

    /** Starts a DSS: length (filled in later), 0xD0, format (flags | type), correlator. */
    public int writePacketHeader(short type, short flags, int correlator)
    {
        int start = count;
        ensure(6);
        put16(count, 0);
        buf[count + 2] = (byte) 0xD0;
        buf[count + 3] = (byte) (flags | type);
        put16(count + 4, correlator);
        count += 6;
        return start;
    }

    /** Rewrites the DSS header at start with its length and a new format and correlator. */
    public void writeNewPacketHeaderWithLen(int start, short type, short flags, int correlator)
    {
        buf[start + 3] = (byte) (flags | type);
        put16(start + 4, correlator);
        writePacketLength(start);
    }

    /**
     * Fills in the DSS length. Past 32767 bytes the header says 0xFFFF and each further segment
     * gets a 2-byte header: 0xFFFF when another follows, else its own length.
     */
    public void writePacketLength(int start)
    {
        int len = count - start;
        if (len <= DRDAConstants.MAX_DSS_LENGTH) {
            put16(start, len);
            return;
        }
        put16(start, 0xFFFF);
        int at = start + DRDAConstants.MAX_DSS_LENGTH;
        int left = count - at;
        while (left > 0) {
            int seg = Math.min(left, DRDAConstants.MAX_DSS_LENGTH - 2);
            insert(at, 2);
            left -= seg;
            put16(at, left > 0 ? 0xFFFF : seg + 2);
            at += seg + 2;
        }
    }

    /** Starts a DDM object: length (filled in later) and code point. */
    public int writeCodePoint(short codePoint)
    {
        int start = count;
        writeInt16(0);
        writeInt16(codePoint);
        return start;
    }

    /** Fills in the object length; past 32767 bytes as 0x8008 and a 4-byte length of the data. */
    public void writeCodePointLength(int start)
    {
        int len = count - start;
        if (len <= DRDAConstants.MAX_DSS_LENGTH) {
            put16(start, len);
            return;
        }
        insert(start + 4, 4);
        put16(start, 0x8008);
        int data = len - 4;
        put16(start + 4, data >>> 16);
        put16(start + 6, data);
    }

    /** PKGNAMCSN: database, collection and package names in 18 bytes each, token, section. */
    public void writePKGNAMCSN(DRDAPkgNamCsn pkg) throws UtilException
    {
        int start = writeCodePoint((short) 0x2113);
        writeFixedLengthEncodedString(pkg.databaseName, comm.defaultCCSIDTransliterator, 18, (byte) 0x40);
        writeFixedLengthEncodedString(pkg.collectionId, comm.defaultCCSIDTransliterator, 18, (byte) 0x40);
        writeFixedLengthEncodedString(pkg.packageName, comm.defaultCCSIDTransliterator, 18, (byte) 0x40);
        writeFixedLengthEncodedString(pkg.consistencyToken,
                comm.transliteratorPool.getTransliteratorForCodePage("1252"), 8, (byte) 0x20);
        writeInt16(pkg.sectionNumber);
        writeCodePointLength(start);
    }

    /** Sends the buffered bytes and empties the buffer. */
    public void send() throws UtilException
    {
        try {
            OutputStream out = comm.getOutputStream();
            out.write(buf, 0, count);
            out.flush();
            count = 0;
        } catch (IOException e) {
            count = 0;
            throw new UtilException(1000, String.valueOf(e.getMessage()));
        }
    }

    public void empty() throws UtilException { count = 0; }
}
