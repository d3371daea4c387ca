/*
 * Wraps an InputStream as the PacketReader the protocol code reads from, offering single bytes,
 * big-endian four-byte ints, byte ranges, length prefixes and skips. Every method reads straight
 * from the wrapped stream with no buffering of its own. readInt shares a four-byte scratch array
 * with readFully, and checkMarker relies on the stream's mark and reset.
 */
package com.ellefen.jdbc.oracle.net8;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * A read that fails with IOException throws it as UncheckedIOException, so a dropped connection
 * stops the protocol code. End of stream reads as (byte) -1.
 */
public class PacketInputStream implements PacketReader {
    public static String footprint = "$Revision: #1 $";
    InputStream input;
    /**
     * Scratch space reused by every readInt call.
     */
    byte[] intBuffer = new byte[4];

    public PacketInputStream(InputStream input) {
        this.input = input;
    }

    public byte readByte() {
        byte result = 0;
        try {
            result = (byte) input.read();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return result;
    }

    public int readInt() {
        try {
            readFully(this.intBuffer, 0, 4);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        // Big-endian assembly, so bytes 01 02 03 04 give 0x01020304; the first byte is left
        // unmasked because its sign bits are shifted out or end up as the int's sign.
        return (this.intBuffer[0] << 24) | ((this.intBuffer[1] & 0xFF) << 16) | ((this.intBuffer[2] & 0xFF) << 8) | (this.intBuffer[3] & 0xFF);
    }

    public void readBytes(byte[] buffer, int start, int length) {
        try {
            readFully(buffer, start, length);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked; at end of stream it
     * returns quietly and leaves the rest of the range as it was.
     */
    private void readFully(byte[] buffer, int start, int length) throws IOException {
        int done = 0;
        while (done < length) {
            int n = input.read(buffer, start + done, length - done);
            if (n < 0) {
                return;
            }
            done += n;
        }
    }

    // Peeks at the next byte without consuming it.
    public boolean checkMarker() {
        byte result = 0;
        input.mark(0);
        try {
            result = (byte) input.read();
            input.reset();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        // True only when the next byte is 0xFD. The read position is restored afterwards; a stream
        // without mark support throws.
        return result == (byte) 0xFD;
    }

    public int readLengthPrefix() {
        byte c = 0;
        try {
            c = (byte) input.read();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        // Prefix byte 0xFF (-1 as a byte), and also end of stream, gives -1; 0xFE means a
        // four-byte big-endian int follows; any other byte is the length itself, from 0 to 253.
        if (c == -1) {
            return -1;
        } else if (c == -2) {
            return readInt();
        }
        return c & 0xFF;
    }

    public void skipChunk() {
        // A chunk is one unsigned length byte followed by that many bytes; for example a prefix of
        // 0x05 skips five more.
        skipBytes(readByte() & 0xFF);
    }

    public void skipBytes(int count) {
        try {
            long remaining = count;
            while (remaining > 0) {
                long skipped = input.skip(remaining);
                // skip may return 0 before the end, so one read decides: a byte read counts as one
                // skipped, and end of stream ends the loop.
                if (skipped <= 0) {
                    if (input.read() < 0) {
                        break;
                    }
                    skipped = 1;
                }
                remaining -= skipped;
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
