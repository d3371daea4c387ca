/*
 * Builds outgoing packets in one buffer sized to the connection's packet size and writes them to
 * the connection socket. Bytes 0 and 1 of each packet get its big-endian length at send time,
 * bytes 2 to 7 are header with the protocol version in byte 4, and data starts at position 8, or
 * at 10 in a protocol-6 continuation packet. Every write method appends at position; when the
 * buffer fills, writeTrailer(false), flushPacket and resetHeader(false) send the full packet and
 * open the next one, and flush ends the message. For protocol 6, flushPacket first checksums and
 * encrypts the body and appends a trailer, using the room that subtractOverhead holds back from
 * bufferSize.
 */
package com.ellefen.jdbc.oracle.net8;

import com.ellefen.jdbc.oracle.OutputSink;
import com.ellefen.oracleutil.CharacterConverter;
import com.ellefen.oracleutil.UtilException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public class PacketWriter {
    private static String footprint = "$Revision: #4 $";
    /**
     * Supplies the socket, the packet size and the checksum and encryption modes, keys and ciphers
     * read by subtractOverhead and applySecurity.
     */
    private ConnectionSettings connection;
    public OutputStream output;
    private byte[] buffer;
    /**
     * Usable packet length, which can drop below buffer.length after subtractOverhead so the
     * security trailer still fits in the array.
     */
    private int bufferSize;
    /**
     * Index of the next byte to write; when a packet is sent it is also that packet's length.
     */
    private int position;
    /**
     * Copied into header byte 4; the value 6 turns on the two reserved bytes in continuation
     * packets and the security step in flushPacket.
     */
    private int protocolVersion;
    /**
     * Scratch arrays indexed by value size n: entry n holds the length byte n followed by n value
     * bytes, refilled before each numeric write; entry 0 is never created.
     */
    private byte[][] headerTemplates;

    private final int maxChunkSize = 250;
    /**
     * Holds encoded text in writeChars and writeReader, grown there to 250 times the converter's
     * maximum bytes per char.
     */
    private byte[] chunkBuffer = new byte[250];
    private char[] charBuffer = new char[250];

    public PacketWriter(ConnectionSettings connection) {
        this.connection = connection;
        try {
            this.output = this.connection.socket.getOutputStream();
        } catch (IOException exception) {
        }
        this.bufferSize = this.connection.packetSize;
        buffer = new byte[this.bufferSize];
        this.position = 0;
        // The buffer must exist before this call because resetHeader writes header bytes into it.
        resetHeader(true);
        headerTemplates = new byte[9][];
        headerTemplates[1] = new byte[2];
        headerTemplates[1][0] = 0x01;
        headerTemplates[2] = new byte[3];
        headerTemplates[2][0] = 0x02;
        headerTemplates[3] = new byte[4];
        headerTemplates[3][0] = 0x03;
        headerTemplates[4] = new byte[5];
        headerTemplates[4][0] = 0x04;
        headerTemplates[5] = new byte[6];
        headerTemplates[5][0] = 0x05;
        headerTemplates[6] = new byte[7];
        headerTemplates[6][0] = 0x06;
        headerTemplates[7] = new byte[8];
        headerTemplates[7][0] = 0x07;
        headerTemplates[8] = new byte[9];
        headerTemplates[8][0] = 0x08;
    }

    public void setBufferSize(int size) {
        // Replacing the array drops its contents, including the header bytes, while position keeps
        // its value.
        if (size != bufferSize) {
            bufferSize = size;
            buffer = new byte[bufferSize];
        }
    }

    /**
     * Clears header bytes 2 to 7, puts the protocol version in byte 4, and moves position to the
     * first data byte: 10 for a protocol-6 continuation (simple false), which keeps bytes 8 and 9
     * free, and 8 in every other case.
     */
    protected void resetHeader(boolean simple) {
        buffer[2] = 0;
        buffer[3] = 0;
        buffer[4] = (byte) protocolVersion;
        buffer[5] = 0;
        buffer[6] = 0;
        buffer[7] = 0;
        if (protocolVersion == 6 && !simple) {
            buffer[8] = 0;
            buffer[9] = 0;
            position = 10;
        } else {
            position = 8;
        }
    }

    public final void writeTrailer(boolean last) {
        // Only a packet sent because it filled gets bytes 8 and 9 set to 0x00 0x20; the last
        // packet of a message keeps whatever those bytes hold.
        if (!last) {
            buffer[8] = 0;
            buffer[9] = 0x20;
        }
    }

    public void setProtocolVersion(int value) {
        protocolVersion = value;
        buffer[4] = (byte) protocolVersion;
    }

    public void writeBoolean(boolean value) throws UtilException {
        if (value) {
            writeByte((byte) 1);
        } else {
            writeByte((byte) 0);
        }
    }

    public void writeShort(short value) throws UtilException {
        // Zero goes out as one zero byte, and other values as a length byte then big-endian value
        // bytes, e.g. 300 gives 02 01 2C; a negative short passes the below-256 test and is sent
        // as 01 plus its low byte.
        if (value == 0) {
            writeNull();
        } else if (value < 256) {
            headerTemplates[1][1] = (byte) value;
            writeRawBytes(headerTemplates[1], 0, 2);
        } else {
            headerTemplates[2][1] = (byte) (value >> 8);
            headerTemplates[2][2] = (byte) value;
            writeRawBytes(headerTemplates[2], 0, 3);
        }
    }

    public void writeInt(int value) throws UtilException {
        // Picks the fewest value bytes: 70000 is below 16777216, so it is sent as 03 01 11 70.
        if (value == 0) {
            writeNull();
        } else if (value < 256) {
            headerTemplates[1][1] = (byte) value;
            writeRawBytes(headerTemplates[1], 0, 2);
        } else if (value < 65536) {
            headerTemplates[2][1] = (byte) (value >> 8);
            headerTemplates[2][2] = (byte) value;
            writeRawBytes(headerTemplates[2], 0, 3);
        } else if (value < 16777216) {
            headerTemplates[3][1] = (byte) (value >> 16);
            headerTemplates[3][2] = (byte) (value >> 8);
            headerTemplates[3][3] = (byte) value;
            writeRawBytes(headerTemplates[3], 0, 4);
        } else {
            headerTemplates[4][1] = (byte) (value >> 24);
            headerTemplates[4][2] = (byte) (value >> 16);
            headerTemplates[4][3] = (byte) (value >> 8);
            headerTemplates[4][4] = (byte) value;
            writeRawBytes(headerTemplates[4], 0, 5);
        }
    }

    public void writeLong(long value) throws UtilException {
        // Same form as writeInt for up to four value bytes; from 2^32 up, writeWideLong handles
        // the value and tests the small ranges again before its five- to eight-byte cases.
        if (value == 0) {
            writeNull();
        } else if (value < 256L) {
            headerTemplates[1][1] = (byte) value;
            writeRawBytes(headerTemplates[1], 0, 2);
        } else if (value < 65536L) {
            headerTemplates[2][1] = (byte) (value >> 8);
            headerTemplates[2][2] = (byte) value;
            writeRawBytes(headerTemplates[2], 0, 3);
        } else if (value < 16777216L) {
            headerTemplates[3][1] = (byte) (value >> 16);
            headerTemplates[3][2] = (byte) (value >> 8);
            headerTemplates[3][3] = (byte) value;
            writeRawBytes(headerTemplates[3], 0, 4);
        } else if (value < 4294967296L) {
            headerTemplates[4][1] = (byte) (value >> 24);
            headerTemplates[4][2] = (byte) (value >> 16);
            headerTemplates[4][3] = (byte) (value >> 8);
            headerTemplates[4][4] = (byte) value;
            writeRawBytes(headerTemplates[4], 0, 5);
        } else {
            writeWideLong(value);
        }
    }

    public void writeWideLong(long value) throws UtilException {
        if (value == 0) {
            writeNull();
        } else if (value < 256L) {
            headerTemplates[1][1] = (byte) value;
            writeRawBytes(headerTemplates[1], 0, 2);
        } else if (value < 65536L) {
            headerTemplates[2][1] = (byte) (value >> 8);
            headerTemplates[2][2] = (byte) value;
            writeRawBytes(headerTemplates[2], 0, 3);
        } else if (value < 16777216L) {
            headerTemplates[3][1] = (byte) (value >> 16);
            headerTemplates[3][2] = (byte) (value >> 8);
            headerTemplates[3][3] = (byte) value;
            writeRawBytes(headerTemplates[3], 0, 4);
        } else if (value < 4294967296L) {
            headerTemplates[4][1] = (byte) (value >> 24);
            headerTemplates[4][2] = (byte) (value >> 16);
            headerTemplates[4][3] = (byte) (value >> 8);
            headerTemplates[4][4] = (byte) value;
            writeRawBytes(headerTemplates[4], 0, 5);
        } else if (value < 1099511627776L) {
            headerTemplates[5][1] = (byte) (value >> 32);
            headerTemplates[5][2] = (byte) (value >> 24);
            headerTemplates[5][3] = (byte) (value >> 16);
            headerTemplates[5][4] = (byte) (value >> 8);
            headerTemplates[5][5] = (byte) value;
            writeRawBytes(headerTemplates[5], 0, 6);
        } else if (value < 281474976710656L) {
            headerTemplates[6][1] = (byte) (value >> 40);
            headerTemplates[6][2] = (byte) (value >> 32);
            headerTemplates[6][3] = (byte) (value >> 24);
            headerTemplates[6][4] = (byte) (value >> 16);
            headerTemplates[6][5] = (byte) (value >> 8);
            headerTemplates[6][6] = (byte) value;
            writeRawBytes(headerTemplates[6], 0, 7);
        } else if (value < 72057594037927936L) {
            headerTemplates[7][1] = (byte) (value >> 48);
            headerTemplates[7][2] = (byte) (value >> 40);
            headerTemplates[7][3] = (byte) (value >> 32);
            headerTemplates[7][4] = (byte) (value >> 24);
            headerTemplates[7][5] = (byte) (value >> 16);
            headerTemplates[7][6] = (byte) (value >> 8);
            headerTemplates[7][7] = (byte) value;
            writeRawBytes(headerTemplates[7], 0, 8);
        } else {
            // Values from 2^56 to Long.MAX_VALUE use all eight bytes; negative values never reach
            // this branch because they pass the first below-256 test.
            headerTemplates[8][1] = (byte) (value >> 56);
            headerTemplates[8][2] = (byte) (value >> 48);
            headerTemplates[8][3] = (byte) (value >> 40);
            headerTemplates[8][4] = (byte) (value >> 32);
            headerTemplates[8][5] = (byte) (value >> 24);
            headerTemplates[8][6] = (byte) (value >> 16);
            headerTemplates[8][7] = (byte) (value >> 8);
            headerTemplates[8][8] = (byte) value;
            writeRawBytes(headerTemplates[8], 0, 9);
        }
    }

    /**
     * Data of fewer than 64 bytes is sent as one length byte plus the data. Exactly 64
     * bytes with nothing after is sent as 0x40 plus those bytes. Anything longer uses 0xFE, then
     * chunks that each carry a length byte, then a closing 0. Chunks may be shorter than 64 when
     * read returns fewer bytes.
     */
    public int writeStream(InputStream stream) throws UtilException {
        int result = 0;
        try {
            byte[] bytes = new byte[64];
            // An empty stream leaves length at -1, which is written as the byte 0xFF with no data
            // and returned as the result.
            int length = stream.read(bytes);
            if (length > 0) {
                int more;
                // One read may return fewer than 64 bytes, so reading goes on until 64 are held or
                // the stream ends; e.g. reads of 40 and then 24 fill the array.
                while (length < 64 && (more = stream.read(bytes, length, 64 - length)) > 0) {
                    length += more;
                }
            }
            if (length < 64) {
                writeByte((byte) length);
                writeRawBytes(bytes, 0, length);
                result = length;
            } else {
                byte[] bytes2 = new byte[64];
                // A second read decides between the plain 64-byte form and the chunked form.
                int length2 = stream.read(bytes2);
                if (length2 > 0) {
                    // more than one chunk: chunked form, terminated by a zero length
                    writeByte((byte) 0xFE);
                    writeByte((byte) 64);
                    writeRawBytes(bytes, 0, 64);
                    result = 64;
                    writeByte((byte) length2);
                    writeRawBytes(bytes2, 0, length2);
                    result += length2;
                    while ((length2 = stream.read(bytes2)) > 0) {
                        writeByte((byte) length2);
                        writeRawBytes(bytes2, 0, length2);
                        result += length2;
                    }
                    writeByte((byte) 0);
                } else {
                    writeByte((byte) 64);
                    writeRawBytes(bytes, 0, 64);
                    result = 64;
                }
            }
        } catch (IOException exception) {
            // A closed source is told apart from other I/O failures only by its message text, and
            // gives error 1017 instead of 1030.
            if (exception.getMessage() != null && exception.getMessage().indexOf("Object has been closed") != -1) {
                throw new UtilException(1017);
            } else {
                throw new UtilException(1030);
            }
        }
        return result;
    }

    /**
     * Sends 0xFE, then each group of up to 250 chars as encoded bytes in pieces of at most 250,
     * each behind a length byte, then a closing 0; e.g. 600 chars are encoded as groups of 250,
     * 250 and 100. With length 0 only the closing 0 is written.
     */
    public void writeChars(char[] buffer, int offset, int length, CharacterConverter converter) throws UtilException {
        byte[] cBytes = chunkBuffer;
        // Grows the shared chunkBuffer so the encoded form of 250 chars always fits, e.g. 750
        // bytes for a converter with 3 bytes per char.
        int maxLength = 250 * converter.getMaxBytesPerChar();
        if (chunkBuffer.length < maxLength) {
            cBytes = chunkBuffer = new byte[maxLength];
        }
        boolean finished = false;
        if (length > 0) {
            writeByte((byte) 0xFE);
        }
        int remain;
        while (!finished) {
            remain = length < 250 ? length : 250;
            if (remain > 0) {
                int blen = converter.encode(buffer, offset, remain, cBytes, 0);
                if (blen <= 250) {
                    writeByte((byte) blen);
                    writeRawBytes(cBytes, 0, blen);
                } else {
                    for (int counter = 0; counter < blen;) {
                        int packetChunk;
                        if ((blen - counter) > 250) {
                            packetChunk = 250;
                        } else {
                            packetChunk = blen - counter;
                        }
                        writeByte((byte) packetChunk);
                        writeRawBytes(cBytes, counter, packetChunk);
                        counter += packetChunk;
                    }
                }
                // Both move by 250 even after a shorter last group, which takes length to zero or
                // below and ends the loop.
                offset += 250;
                length -= 250;
            } else {
                finished = true;
            }
        }
        writeByte((byte) 0);
    }

    /**
     * Same chunked form as writeChars, but it reads up to 250 chars at a time until read returns 0
     * or -1. The 0xFE is written only once chars arrive, so an empty reader yields just the
     * closing 0.
     */
    public void writeReader(Reader reader, CharacterConverter converter) throws UtilException {
        try {
            char[] cBuffer = charBuffer;
            byte[] cBytes  = chunkBuffer;
            int maxLength = 250 * converter.getMaxBytesPerChar();
            if (chunkBuffer.length < maxLength) {
                cBytes = chunkBuffer = new byte[maxLength];
            }
            boolean finished = false;
            boolean first = true;
            int length;
            while (!finished) {
                length = reader.read(charBuffer);
                if (length > 0) {
                    int blen = converter.encode(cBuffer, 0, length, cBytes, 0);
                    if (first) {
                        writeByte((byte) 0xFE);
                        first = false;
                    }
                    if (blen <= 250) {
                        writeByte((byte) blen);
                        writeRawBytes(cBytes, 0, blen);
                    } else {
                        for (int counter = 0; counter < blen;) {
                            int packetChunk;
                            if ((blen - counter) > 250) {
                                packetChunk = 250;
                            } else {
                                packetChunk = blen - counter;
                            }
                            writeByte((byte) packetChunk);
                            writeRawBytes(cBytes, counter, packetChunk);
                            counter += packetChunk;
                        }
                    }
                } else {
                    finished = true;
                }
            }
            writeByte((byte) 0);
        } catch (IOException exception) {
            throw new UtilException(1030);
        }
    }

    /**
     * Up to 64 bytes go as a length byte plus data, copied directly when all of it fits and
     * otherwise through writeByte and writeRawBytes, which split across packets. Longer data uses
     * 0xFE, 64-byte chunks and a closing 0; e.g. 150 bytes become chunks of 64, 64 and 22. The
     * return value is always the given length.
     */
    public int writeBytes(byte[] bytes, int offset, int length) throws UtilException {
        if (length <= 64) {
            if ((position + length + 1) <= bufferSize) {
                buffer[position++] = (byte) length;
                System.arraycopy(bytes, offset, buffer, position, length);
                position += length;
            } else {
                writeByte((byte) length);
                writeRawBytes(bytes, offset, length);
            }
        } else {
            int remain = length;
            int counter = 0;
            writeByte((byte) 0xFE);
            do {
                int packetChunk;
                if (remain > 64) {
                    packetChunk = 64;
                } else {
                    packetChunk = remain;
                }
                writeByte((byte) packetChunk);
                writeRawBytes(bytes, offset + counter, packetChunk);
                counter += packetChunk;
                remain -= packetChunk;
            } while (counter < length);
            writeByte((byte) 0);
        }
        return length;
    }

    public final void writeBigEndianShort(int value) throws UtilException {
        // The direct path needs both bytes to fit; otherwise writeByte may start a new packet
        // between them.
        if ((position + 2) <= bufferSize) {
            buffer[position++] = (byte) (value >> 8);
            buffer[position++] = (byte) value;
        } else {
            writeByte((byte) (value >> 8));
            writeByte((byte) value);
        }
    }

    public final void writeLittleEndianShort(int value) throws UtilException {
        // Has no room check, so both bytes must fit in the current packet.
        buffer[position++] = (byte) value;
        buffer[position++] = (byte) (value >> 8);
    }

    public final void writeString(String result) throws UtilException {
        byte[] bytes;
        try {
            // Encodes with the Cp1252 charset, or with the platform default where that charset is
            // missing, and writes no length prefix.
            bytes = result.getBytes("Cp1252");
        } catch (UnsupportedEncodingException exception) {
            bytes = result.getBytes();
        }
        writeRawBytes(bytes, 0, bytes.length);
    }

    public final void writeByte(byte value) throws UtilException {
        // The overflow step shared by the writers: a full buffer gets the non-last trailer, is
        // sent, and restarts with a continuation header before the byte is stored.
        if (position < bufferSize) {
            buffer[position++] = value;
        } else {
            writeTrailer(false);
            flushPacket();
            resetHeader(false);
            buffer[position++] = value;
        }
    }

    public final void writeRawBytes(byte[] bytes, int offset, int length) throws UtilException {
        // Fewer than 15 bytes are copied in a loop, longer runs with System.arraycopy. Data that
        // does not fit fills the rest of the packet, the packet is sent, and the method recurses
        // with the remainder, so data spanning several packets is split across all of them.
        if ((position + length) <= bufferSize) {
            if (length < 15) {
                for (; length > 0; length--, position++, offset++) {
                    buffer[position] = bytes[offset];
                }
            } else {
                System.arraycopy(bytes, offset, buffer, position, length);
                position += length;
            }
        } else {
            // Holds the room left in the packet; the short-copy loop also lowers length as it
            // goes.
            int bytesRead = bufferSize - position;
            if (bytesRead < 15) {
                for (; bytesRead > 0; length--, bytesRead--, position++, offset++) {
                    buffer[position] = bytes[offset];
                }
            } else {
                System.arraycopy(bytes, offset, buffer, position, bytesRead);
                length -= bytesRead;
                position += bytesRead;
                offset += bytesRead;
            }
            writeTrailer(false);
            flushPacket();
            resetHeader(false);
            writeRawBytes(bytes, offset, length);
        }
    }

    public void writeFromSink(OutputSink sink, int offset, int length) throws UtilException {
        // Same splitting as writeRawBytes but copying from a sink range, in a loop instead of by
        // recursion; e.g. with 100 bytes free and length 250, it copies 100, sends, then continues
        // at offset plus 100 with 150 left.
        while ((position + length) > bufferSize) {
            int chunk = bufferSize - position;
            sink.copyTo(offset, buffer, position, chunk);
            position += chunk;
            writeTrailer(false);
            flushPacket();
            resetHeader(false);
            offset += chunk;
            length -= chunk;
        }
        if (length != 0) {
            sink.copyTo(offset, buffer, position, length);
            position += length;
        }
    }

    public final void writeNull() throws UtilException {
        if (position < bufferSize) {
            buffer[position++] = 0;
        } else {
            writeTrailer(false);
            flushPacket();
            resetHeader(false);
            buffer[position++] = 0;
        }
    }

    public final void writePadding(int paddingSize) throws UtilException {
        if ((position + paddingSize) <= bufferSize) {
            for (; paddingSize > 0;) {
                buffer[position++] = 0;
                paddingSize--;
            }
        } else {
            // spaceUsed counts the free bytes left; that many zeros finish the packet and the rest
            // of the padding goes into the next one by recursion.
            int spaceUsed = bufferSize - position;
            for (int counter = spaceUsed; counter > 0;) {
                buffer[position++] = 0;
                counter--;
            }
            writeTrailer(false);
            flushPacket();
            resetHeader(false);
            writePadding(paddingSize - spaceUsed);
        }
    }

    // Reserves room in each packet for the checksum and encryption trailer.
    public void subtractOverhead() {
        // Lowers bufferSize by the trailer size applySecurity will add, chosen by checksumMode and
        // encryptionMode; e.g. checksum mode 1 with no encryption takes 16, and encryption modes
        // 1, 6, 8 or 10 without a checksum take 2. Each call subtracts again from the current
        // value.
        byte checksumMode;
        if ((checksumMode = connection.checksumMode) != 0) {
            if (checksumMode == 1) {
                byte encryptionMode;
                if ((encryptionMode = connection.encryptionMode) == 0) {
                    bufferSize -= 16;
                } else if (encryptionMode == 6 || encryptionMode == 10 || encryptionMode == 8 || encryptionMode == 1) {
                    bufferSize -= 18;
                } else {
                    bufferSize -= 22;
                }
            } else {
                byte encryptionMode;
                if ((encryptionMode = connection.encryptionMode) == 0) {
                    bufferSize -= 20;
                } else {
                    bufferSize -= 22;
                }
            }
        } else {
            byte encryptionMode;
            if ((encryptionMode = connection.encryptionMode) != 0) {
                if (encryptionMode == 6 || encryptionMode == 10 || encryptionMode == 8 || encryptionMode == 1) {
                    bufferSize -= 2;
                } else {
                    bufferSize -= 6;
                }
            }
        }
    }

    // Appends the checksum and encrypts the packet body when security is enabled.
    final void applySecurity() throws UtilException {
        // Works on the filled packet before its length is set; the body is taken from byte 10,
        // checksummed, then padded and encrypted in place, and position grows over every byte
        // added.
        byte checksumMode;
        if ((checksumMode = connection.checksumMode) != 0) {
            try {
                connection.macCipher.update(ConnectionSettings.CHECKSUM_SEED, 0, connection.checksumLength, buffer, position);
                // The digest covers the body from byte 10 through checksumLength bytes past
                // position, the region given as output to the update call above, and its first
                // checksumLength bytes then overwrite that region.
                connection.macDigest.update(buffer, 10, (position - 10 + connection.checksumLength));
                System.arraycopy(connection.macDigest.digest(), 0, buffer, position, connection.checksumLength);
            } catch (Exception exception) {
                String[] temp = {exception.getMessage()};
                throw new UtilException(7087, temp);
            }
            position += connection.checksumLength;
        }
        if (connection.encryptionMode != 0) {
            final int dataEnd = position;
            final int blockSize = connection.cipher.getBlockSize();
            byte paddingSize;
            if (blockSize > 0) {
                final int len = position - 10;
                if (blockSize == 8) {
                    // Padding makes the body from byte 10 a multiple of the block size; e.g. a
                    // 21-byte body with 8-byte blocks gets 3 zero bytes, and an aligned body gets
                    // none.
                    paddingSize = (byte) (8 - (len & 7) & 7);
                } else {
                    paddingSize = (byte) (16 - (len & 15) & 15);
                }
                int limit = dataEnd + paddingSize;
                for (int index = dataEnd; index < limit; buffer[index++] = 0) {
                    ;
                }
                // cipherIv is rewritten after each block and lives on the connection, so the chain
                // continues into the next packet; the loop steps 8 bytes at a time from byte 10.
                if (connection.encryptionMode == 12 || connection.encryptionMode == 11 || connection.encryptionMode == 2) {
                    // block-by-block chaining with the stored IV
                    for (int counter = 10; counter < limit; counter += 8) {
                        for (int index = 0; index < 8; index++) {
                            buffer[counter + index] ^= connection.cipherIv[index];
                        }
                        try {
                            connection.cipher.doFinal(buffer, counter, 8, buffer, counter);
                        } catch (Exception exception) {
                            String[] temp = {exception.getMessage()};
                            throw new UtilException(7089, temp);
                        }
                        for (int index = 0; index < 8; index++) {
                            connection.cipherIv[index] = buffer[counter + index];
                        }
                    }
                } else {
                    try {
                        connection.cipher.doFinal(buffer, 10, limit - 10, buffer, 10);
                    } catch (Exception exception) {
                        String[] temp = {exception.getMessage()};
                        throw new UtilException(7089, temp);
                    }
                }
                position = limit;
                // The trailer after the encrypted body is the padding count plus one, then a 0; a
                // cipher reporting block size 0 instead encrypts without padding and appends two
                // zeros.
                buffer[position++] = (byte) (paddingSize + 1);
                buffer[position++] = 0;
            } else {
                try {
                    connection.cipher.update(buffer, 10, dataEnd - 10, buffer, 10);
                } catch (Exception exception) {
                    String[] temp = {exception.getMessage()};
                    throw new UtilException(7089, temp);
                }
                buffer[position++] = 0;
                buffer[position++] = 0;
            }
        } else {
            // With a checksum but no encryption, one 0 byte ends the trailer.
            if (connection.checksumMode != 0) {
                buffer[position++] = 0;
            }
        }
    }

    /**
     * Runs the security step for protocol 6, stores the final position big-endian in bytes 0 and 1
     * as the packet length (300 gives 01 2C), writes the packet and sets position to 0, so callers
     * follow with resetHeader.
     */
    private final void flushPacket() throws UtilException {
        try {
            connection.flushSecurity();
        } catch (Exception exception) {
        }
        if (protocolVersion == 6) {
            applySecurity();
        }
        buffer[0] = (byte) (position >> 8);
        buffer[1] = (byte) position;
        try {
            output.write(buffer, 0, position);
            output.flush();
        } catch (InterruptedIOException exception) {
            // A timed-out write reports error 1018 with the text of error 1033; other I/O failures
            // carry the stream's own message.
            String temp = UtilException.formatMessage(1033, (String) null);
            throw new UtilException(1018, temp);
        } catch (IOException exception) {
            throw new UtilException(1018, exception.getMessage());
        }
        position = 0;
    }

    /**
     * Same framing and write as flushPacket, without flushSecurity or applySecurity;
     * flushWithoutState uses it.
     */
    private final void sendPacket() throws UtilException {
        buffer[0] = (byte) (position >> 8);
        buffer[1] = (byte) position;
        try {
            output.write(buffer, 0, position);
            output.flush();
        } catch (InterruptedIOException exception) {
            String temp = UtilException.formatMessage(1033, (String) null);
            throw new UtilException(1018, temp);
        } catch (IOException exception) {
            throw new UtilException(1018, exception.getMessage());
        }
        position = 0;
    }

    public final void flush() throws UtilException {
        // Ends a message: the last packet keeps bytes 8 and 9 as they are, and the next message
        // starts with a simple header at position 8.
        writeTrailer(true);
        flushPacket();
        resetHeader(true);
    }

    public final void flushWithoutState() throws UtilException {
        writeTrailer(true);
        sendPacket();
        resetHeader(true);
    }

    public CharacterConverter getConverter() {
        return connection.converter;
    }
}
