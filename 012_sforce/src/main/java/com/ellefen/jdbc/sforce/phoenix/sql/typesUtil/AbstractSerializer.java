/*
 * Base class for the column serializers, supplying big-endian write and read helpers for bytes,
 * shorts, ints and longs over buffered streams. All helpers share one 8-byte scratch buffer. An
 * instance must therefore not run two reads or writes at once, and bytes read into the buffer stay
 * valid only until the next call. Fixed-size reads fail with EOFException when the stream ends
 * early, while readUpTo returns a short count and leaves the error to the caller.
 */
package com.ellefen.jdbc.sforce.phoenix.sql.typesUtil;

import com.ellefen.jdbc.sforce.phoenix.sql.types.ColumnType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * The abstract data serializer.
 *  
 */
public abstract class AbstractSerializer implements Serializer {
   
    /**
     * Eight bytes holds the largest fixed-size value, a long; subclasses also reuse it for short
     * variable-length payloads.
     */
    final byte[] buffer = new byte[8];
    
    /**
     * Null when the no-argument constructor is used; StringSerializer checks it in compare.
     */
    final ColumnType type; 
    
    /**
     * Creates new <code>AbstractSerializer</code> object.
     * @param type the column type used for comparisons
     */
    public AbstractSerializer(ColumnType type) {
        this.type = type;
    }
   
    /**
     * Creates new <code>AbstractSerializer</code> object.
     */
    public AbstractSerializer() {
        this.type = null;
    }
   
    void writeByte(BufferedOutputStream dos, byte b) throws IOException {
        dos.write(b);
    }
    
    byte readByte(BufferedInputStream dis) throws IOException {
        readFully(dis, 1);
        return buffer[0];
    }
   
    void writeShort(BufferedOutputStream dos, short s) throws IOException {
        buffer[0] = (byte)((s >> 8) & 0xFF);
        buffer[1] = (byte)(s & 0xFF);
        dos.write(buffer, 0, 2);
    }
    
    short readShort(BufferedInputStream dis) throws IOException {
        readFully(dis, 2);
        // Masking each byte stops sign extension: bytes FF FD rebuild 65533, which the cast turns
        // into -3.
        return (short)(((buffer[0] & 0xFF) << 8) + (buffer[1] & 0xFF));
    }
    
    void writeInt(BufferedOutputStream dos, int i) throws IOException {
        buffer[0] = (byte)((i >> 24) & 0xFF);
        buffer[1] = (byte)((i >> 16) & 0xFF);
        buffer[2] = (byte)((i >> 8) & 0xFF);
        buffer[3] = (byte)(i & 0xFF);
        dos.write(buffer, 0, 4);
    }
    
    int readInt(BufferedInputStream dis) throws IOException {
        readFully(dis, 4);
        return ((buffer[0] & 0xFF) << 24) 
                + ((buffer[1] & 0xFF) << 16)
                + ((buffer[2] & 0xFF) << 8)
                + (buffer[3] & 0xFF);
    }
    
    void writeLong(BufferedOutputStream dos, long l) throws IOException {
        buffer[0] = (byte)((l >> 56) & 0xFF);
        buffer[1] = (byte)((l >> 48) & 0xFF);
        buffer[2] = (byte)((l >> 40) & 0xFF);
        buffer[3] = (byte)((l >> 32) & 0xFF);
        buffer[4] = (byte)((l >> 24) & 0xFF);
        buffer[5] = (byte)((l >> 16) & 0xFF);
        buffer[6] = (byte)((l >> 8) & 0xFF);
        buffer[7] = (byte)(l & 0xFF);
        dos.write(buffer, 0, 8);
    }
    
    long readLong(BufferedInputStream dis) throws IOException {
        // Reads the high word and then the low word. Java evaluates the left operand first, so the
        // shared buffer is refilled only after the high word has been used. Masking the low word
        // keeps a negative int from filling the high 32 bits.
        return (((long)readInt(dis)) << 32) | (((long)readInt(dis)) & 0xFFFFFFFFL);
    }

    private void readFully(BufferedInputStream dis, int len) throws IOException {
        if (readUpTo(dis, buffer, len) < len) {
            throw new EOFException();
        }
    }

    /** Reads into bytes until len bytes are there or the stream ends; returns the count read. */
    int readUpTo(BufferedInputStream dis, byte[] bytes, int len) throws IOException {
        int n = 0;
        while (n < len) {
            // A single read may return fewer bytes than asked, so the loop resumes at offset n
            // until len bytes arrive or read returns -1.
            int r = dis.read(bytes, n, len - n);
            if (r < 0) {
                break;
            }
            n += r;
        }
        return n;
    }
    
    
}
