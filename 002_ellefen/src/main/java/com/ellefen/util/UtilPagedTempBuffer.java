/*
 * Stores bytes in a list of 8192-byte pages; size is one past the highest position written.
 * Position p lives in page p / 8192 at index p % 8192. page() appends zero-filled pages up to the
 * one it needs, which is why a write past the end leaves zeros in the gap. The write methods all
 * go through write(pos, data, offset, length), and the range reads through read(pos, buffer,
 * offset, length). The streams read from position 0 and append at size. sync and setAutoFlush do
 * nothing.
 */
package com.ellefen.util;

import com.ellefen.jdbc.sforce.util.UtilDataConsumer;
import com.ellefen.jdbc.sforce.util.UtilDataProvider;
import com.ellefen.jdbc.sforce.util.UtilTempBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Growable byte buffer held in fixed-size pages, addressed by 0-based long positions. Writing
 * past the end grows the buffer (a gap is filled with zeros); reads stop at the end.
 */
public class UtilPagedTempBuffer implements UtilTempBuffer
{
    private static String footprint = "$Revision$";

    static final int PAGE_SIZE = 8192;

    private ArrayList pages = new ArrayList();
    /**
     * The logical length: only write raises it and only truncate lowers it; pages may reach beyond
     * it.
     */
    private long size;

    public UtilPagedTempBuffer()
    {
    }

    public long getSize()
    {
        return size;
    }

    private byte[] page(long pos)
    {
        // For position 20000, index is 2 and the byte sits at 20000 - 16384 = 3616 in that page.
        int index = (int) (pos / PAGE_SIZE);
        while (pages.size() <= index) {
            pages.add(new byte[PAGE_SIZE]);
        }
        return (byte[]) pages.get(index);
    }

    // ------------------------------------------------------------ writing

    public int write(long pos, byte[] data) throws UtilException
    {
        return write(pos, data, 0, data.length);
    }

    public int write(long pos, byte[] data, int offset, int length) throws UtilException
    {
        // Negative values, or a range that runs past the end of data, are rejected with reason
        // 1005 before anything is copied.
        if (pos < 0 || offset < 0 || length < 0 || offset + length > data.length) {
            throw new UtilException(1005, String.valueOf(pos));
        }
        int done = 0;
        while (done < length) {
            long p = pos + done;
            // The copy is split at page boundaries: pos 8190 with length 5 puts 2 bytes at the end
            // of page 0 and 3 at the start of page 1.
            int inPage = (int) (p % PAGE_SIZE);
            int n = Math.min(PAGE_SIZE - inPage, length - done);
            System.arraycopy(data, offset + done, page(p), inPage, n);
            done += n;
        }
        // Writing inside the current length leaves size unchanged.
        if (pos + length > size) {
            size = pos + length;
        }
        return length;
    }

    public int writeByte(long pos, byte value) throws UtilException
    {
        return write(pos, new byte[] { value }, 0, 1);
    }

    public int writeBytes(long pos, byte[] data) throws UtilException
    {
        return write(pos, data, 0, data.length);
    }

    public int writeBytesRange(long pos, byte[] data, int offset, int length) throws UtilException
    {
        return write(pos, data, offset, length);
    }

    public int writeFrom(long pos, UtilDataProvider reader, int length) throws UtilException
    {
        // The chunk is at most one page; a length of 0 or less gives an empty chunk, skips the
        // loop and returns 0.
        byte[] chunk = new byte[Math.min(Math.max(length, 0), PAGE_SIZE)];
        int done = 0;
        // Stops when length is reached, when the provider has no more data, or when it returns 0
        // or less. The return value is the count actually copied and may be below length.
        while (done < length && reader.hasMore()) {
            int n = reader.readBytes(chunk, 0, Math.min(chunk.length, length - done));
            if (n <= 0) {
                break;
            }
            write(pos + done, chunk, 0, n);
            done += n;
        }
        return done;
    }

    public int append(UtilDataProvider reader) throws UtilException
    {
        byte[] chunk = new byte[PAGE_SIZE];
        int done = 0;
        while (reader.hasMore()) {
            int n = reader.readBytes(chunk, 0, chunk.length);
            if (n <= 0) {
                break;
            }
            // Each chunk is written at the current size, which the previous write has moved, so
            // chunks land one after another.
            write(size, chunk, 0, n);
            done += n;
        }
        return done;
    }

    // ------------------------------------------------------------ reading

    /** The byte at pos; reason 1001 past the end. */
    public byte read(long pos) throws UtilException
    {
        if (pos < 0 || pos >= size) {
            throw new UtilException(1001);
        }
        return page(pos)[(int) (pos % PAGE_SIZE)];
    }

    /**
     * Copies up to length bytes from pos into buffer; returns the number copied, -1 when pos is
     * at or past the end.
     */
    public int read(long pos, byte[] buffer, int offset, int length) throws UtilException
    {
        if (pos < 0) {
            throw new UtilException(1003, new String[] { String.valueOf(pos), String.valueOf(size) });
        }
        // The length-0 check comes before the end check, so a zero-length read returns 0 even at
        // or past the end.
        if (length == 0) {
            return 0;
        }
        if (pos >= size) {
            return -1;
        }
        // n is clamped to the bytes left: with size 10, pos 7 and length 5, 3 bytes are copied.
        int n = (int) Math.min(length, size - pos);
        int done = 0;
        while (done < n) {
            long p = pos + done;
            int inPage = (int) (p % PAGE_SIZE);
            int c = Math.min(PAGE_SIZE - inPage, n - done);
            System.arraycopy(page(p), inPage, buffer, offset + done, c);
            done += c;
        }
        return n;
    }

    public byte readByte(long pos) throws UtilException
    {
        return read(pos);
    }

    public byte[] readBytes(long pos, int length) throws UtilException
    {
        // A pos at or past the end gives an empty array rather than an exception.
        int n = (int) Math.max(0, Math.min(length, size - pos));
        byte[] b = new byte[n];
        if (n > 0) {
            read(pos, b, 0, n);
        }
        return b;
    }

    public int readBytesInto(long pos, byte[] buffer, int offset, int length) throws UtilException
    {
        return read(pos, buffer, offset, length);
    }

    public int readTo(long pos, UtilDataConsumer writer, int length) throws UtilException
    {
        // Reads the whole range into a new array first, then hands it to the consumer in one call.
        byte[] b = readBytes(pos, length);
        writer.writeBytes(b, 0, b.length);
        return b.length;
    }

    // ------------------------------------------------------------ other

    public void truncate(long length) throws UtilException
    {
        if (length < 0) {
            throw new UtilException(1005, String.valueOf(length));
        }
        if (length < size) {
            // clear the cut-off bytes of the last kept page so a later growth reads zeros
            long p = length;
            while (p < size && p % PAGE_SIZE != 0) {
                page(p)[(int) (p % PAGE_SIZE)] = 0;
                p++;
            }
            // keep is length / PAGE_SIZE rounded up: truncating to 8200 keeps 2 pages, to 8192
            // keeps 1, and to 0 keeps none.
            int keep = (int) ((length + PAGE_SIZE - 1) / PAGE_SIZE);
            while (pages.size() > keep) {
                pages.remove(pages.size() - 1);
            }
            size = length;
        }
    }

    public void ensureCapacity(int capacity) throws UtilException
    {
        if (capacity > 0) {
            // Allocates pages up to position capacity - 1 without changing size, so reads still
            // stop at size.
            page(capacity - 1);
        }
    }

    public void sync() throws UtilException
    {
    }

    public void setAutoFlush(boolean autoFlush) throws UtilException
    {
    }

    /** A stream over the buffer's bytes from position 0. */
    public InputStream getInputStream()
    {
        return new InputStream() {
            // Each stream has its own position starting at 0; mark also starts at 0, so reset
            // without a mark goes back to the start, and the mark limit is not used.
            long pos = 0;
            long mark = 0;

            public int read() throws IOException
            {
                if (pos >= size) {
                    return -1;
                }
                // pos has already been increased, so pos - 1 is the byte just read; & 0xFF gives 0
                // to 255 and keeps -1 free for the end.
                return page(pos++)[(int) ((pos - 1) % PAGE_SIZE)] & 0xFF;
            }

            public int read(byte[] b, int off, int len) throws IOException
            {
                try {
                    // At the end this returns -1, and for len 0 it returns 0; pos moves only when
                    // bytes were copied.
                    int n = UtilPagedTempBuffer.this.read(pos, b, off, len);
                    if (n > 0) {
                        pos += n;
                    }
                    return n;
                } catch (UtilException e) {
                    throw new IOException(e.getMessage());
                }
            }

            public long skip(long n)
            {
                // Clamped to the bytes left, so a negative n skips nothing.
                long s = Math.max(0, Math.min(n, size - pos));
                pos += s;
                return s;
            }

            public int available()
            {
                return (int) Math.min(Integer.MAX_VALUE, size - pos);
            }

            public boolean markSupported()
            {
                return true;
            }

            public void mark(int limit)
            {
                mark = pos;
            }

            public void reset()
            {
                pos = mark;
            }
        };
    }

    /** A stream appending to the end of the buffer. */
    public OutputStream getOutputStream()
    {
        return new OutputStream() {
            public void write(int b) throws IOException
            {
                // Goes through the array form, so a single byte is appended at size too.
                write(new byte[] { (byte) b }, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException
            {
                try {
                    // Each call appends at the current size, so output also follows bytes written
                    // through the buffer's own methods.
                    UtilPagedTempBuffer.this.write(size, b, off, len);
                } catch (UtilException e) {
                    throw new IOException(e.getMessage());
                }
            }
        };
    }
}
