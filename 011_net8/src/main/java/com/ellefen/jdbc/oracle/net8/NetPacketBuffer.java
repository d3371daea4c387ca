/*
 * Reads the receive side of a network session from a byte buffer that holds the current packet. A
 * cursor (position) and a count of unread data bytes (remaining) are shared by the read methods.
 * Subclasses supply readPacket to load the next packet, and fillBuffer calls it whenever a read
 * runs out of data, skipping each packet's two leading flag bytes and turning break packets into
 * an error. On top of this sit decoders for compact integers, whose first byte gives the sign and
 * the count of magnitude bytes, and for length-prefixed byte values that may be split into chunks.
 * decryptPacket and readFromSocket pull raw packets off the socket and check them, and two inner
 * classes expose one value as an InputStream or a Reader that reads straight from the shared
 * buffer.
 */
package com.ellefen.jdbc.oracle.net8;

import com.ellefen.jdbc.oraclebase.BaseConnection;
import com.ellefen.jdbc.oraclebase.CharacterStreamReceiver;
import com.ellefen.oracleutil.ByteStreamReceiver;
import com.ellefen.oracleutil.CharConverter;
import com.ellefen.oracleutil.CharsetHandler;
import com.ellefen.oracleutil.Diagnostics;
import com.ellefen.oracleutil.NetException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * All cursor state lives here and is changed both by the outer methods and by the inner stream
 * objects, so a stream handed out by bindInputStream or bindReader consumes the same bytes as the
 * outer reader; interleaving the two would split a value between them.
 */
public abstract class NetPacketBuffer {
   private static String footprint = "$Revision: #6 $";
   /**
    * Supplies the socket, the exception factory, the character-set handlers and the encryption and
    * checksum state used by decryptPacket.
    */
   protected NetConnection connection;
   /**
    * Index in buffer of the next byte to read; every read and skip advances it.
    */
   protected int position;
   /**
    * End of valid data in buffer; in this class only readFully reads it and prepare clears it,
    * while the other readers go by remaining.
    */
   protected int limit;
   /**
    * Unread data bytes of the current packet, kept in step with position: each consuming step
    * moves both by the same amount. When it reaches zero, readByte, skipByte and the multi-byte
    * readers call fillBuffer.
    */
   public int remaining;
   /**
    * Holds the current packet; setBufferSize replaces it with a fresh array whenever the size
    * changes.
    */
   protected byte[] buffer;
   protected int bufferSize;
   /**
    * Type byte of the last packet; decryptPacket sets it from the header, and fillBuffer treats
    * type 12 as a break.
    */
   protected int packetType;
   /**
    * When true, a 254 length byte seen after the first chunk of a chunked value is skipped and the
    * byte after it is used as the chunk length; when false, 254 is used as a plain chunk length.
    */
   protected boolean chunked;
   /**
    * Shared zero-length array that readLengthPrefixedBytes returns when the prefix is zero.
    */
   protected static byte[] EMPTY_BYTES = new byte[0];
   protected final int WORD_SIZE = 8;

   protected int counter = 0;
   /**
    * Stream that readFromSocket reads raw bytes from.
    */
   protected InputStream socketInput;

   /**
    * Created by bindInputStream on first use and reset for each later use.
    */
   ByteChunkStream byteStream;
   /**
    * Created by bindReader on first use and reset for each later use.
    */
   CharChunkReader charReader;

   /**
    * A new array is allocated only when the size changes, which drops the old contents; position,
    * limit and remaining are left as they are, so the cursor must be reset afterwards, for example
    * through prepare.
    */
   public void setBufferSize(int size) {
      if (size != this.bufferSize) {
         this.bufferSize = size;
         this.buffer = new byte[this.bufferSize];
      }
   }

   public void resetCounter() {
      this.counter = 0;
   }

   public int getCounter() {
      return this.counter;
   }

   public CharsetHandler getEncodingHandler() {
      return this.connection.encodingHandler;
   }

   public CharsetHandler getDefaultEncoding() {
      return this.connection.defaultEncoding;
   }

   /**
    * Must load the next packet into buffer and leave position at its data and remaining at the
    * data size, because fillBuffer loops on remaining after each call.
    */
   protected abstract void readPacket() throws NetException, SQLException;

   public int getPacketType() {
      return this.packetType;
   }

   /**
    * The next packet is loaded only when the current one is used up, so a value may span packets;
    * fillBuffer returns only with remaining above zero, which makes the read below valid.
    */
   public byte readByte() throws NetException, SQLException {
      if (this.remaining == 0) {
         this.fillBuffer();
      }

      byte value = this.buffer[this.position];
      ++this.position;
      --this.remaining;
      return value;
   }

   /**
    * Uses the same refill rule as readByte but discards the byte.
    */
   public void skipByte() throws NetException, SQLException {
      if (this.remaining == 0) {
         this.fillBuffer();
      }

      ++this.position;
      --this.remaining;
   }

   /**
    * Decodes a compact signed 16-bit value. The first byte gives how many big-endian magnitude
    * bytes follow (0, 1 or 2), and the 0x80 bit (-127 is 0x81, -126 is 0x82) marks a negative
    * value. Example: 0x02 0x01 0x2C gives 256 + 44 = 300, and 0x81 0x05 gives -5.
    */
   public final short readShort() throws NetException, SQLException {
      // Three bytes is the longest form, so with at least that many buffered the bytes are taken
      // from the array without refill checks; otherwise each byte goes through readByte so the
      // value can cross a packet boundary.
      if (this.remaining >= 3) {
         switch(this.buffer[this.position++]) {
         case -127:
            this.remaining -= 2;
            return (short)(-(this.buffer[this.position++] & 255));
         case -126:
            this.remaining -= 3;
            return (short)(-((this.buffer[this.position++] << 8) + (this.buffer[this.position++] & 255)));
         case 0:
            --this.remaining;
            return 0;
         case 1:
            this.remaining -= 2;
            return (short)(this.buffer[this.position++] & 255);
         case 2:
            this.remaining -= 3;
            return (short)((this.buffer[this.position++] << 8) + (this.buffer[this.position++] & 255));
         default:
            // The indicator byte is already consumed; any other indicator is reported through
            // Diagnostics.assertTrue, and the method returns 0 if that call returns.
            Diagnostics.assertTrue("Unexpected length indicator for readB2", false);
            return 0;
         }
      } else {
         switch(this.readByte()) {
         case -127:
            return (short)(-(this.readByte() & 255));
         case -126:
            return (short)(-((this.readByte() << 8) + (this.readByte() & 255)));
         case 0:
            return 0;
         case 1:
            return (short)(this.readByte() & 255);
         case 2:
            return (short)((this.readByte() << 8) + (this.readByte() & 255));
         default:
            Diagnostics.assertTrue("Unexpected length indicator for readB2", false);
            return 0;
         }
      }
   }

   /**
    * Consumes a value in the readShort format without building it. The sign flag does not change
    * the byte count, so 0x81 and 0x01 both skip one more byte.
    */
   public final void skipShort() throws NetException, SQLException {
      if (this.remaining >= 3) {
         switch(this.buffer[this.position++]) {
         case -127:
            this.remaining -= 2;
            ++this.position;
            return;
         case -126:
            this.remaining -= 3;
            this.position += 2;
            return;
         case 0:
            --this.remaining;
            return;
         case 1:
            this.remaining -= 2;
            ++this.position;
            return;
         case 2:
            this.remaining -= 3;
            this.position += 2;
            return;
         default:
            Diagnostics.assertTrue("Unexpected length indicator for readB2", false);
            return;
         }
      } else {
         switch(this.readByte()) {
         case -127:
         case 1:
            this.skipByte();
            return;
         case -126:
         case 2:
            this.skipByte();
            this.skipByte();
            return;
         case 0:
            return;
         default:
            Diagnostics.assertTrue("Unexpected length indicator for readB2", false);
            return;
         }
      }
   }

   /**
    * Uses the readShort layout, always reads through readByte, then masks the result to 16 bits,
    * so a negative form wraps. Example: 0x81 0x05 gives -5 & 0xFFFF = 65531, and 0x02 0xFF 0xFF
    * gives 65535.
    */
   public final int readUnsignedShort() throws NetException, SQLException {
      int value;
      switch(this.readByte()) {
      case -127:
         value = -(this.readByte() & 255);
         break;
      case -126:
         value = -(((this.readByte() & 255) << 8) + (this.readByte() & 255));
         break;
      case 0:
         value = 0;
         break;
      case 1:
         value = this.readByte() & 255;
         break;
      case 2:
         value = ((this.readByte() & 255) << 8) + (this.readByte() & 255);
         break;
      default:
         Diagnostics.assertTrue("Unexpected length indicator for readUB2", false);
         value = 0;
      }

      return value & '\uffff';
   }

   /**
    * Skips the readUnsignedShort format through readByte, skipByte and skipBytes, so it works
    * across packet boundaries.
    */
   public final void skipUnsignedShort() throws NetException, SQLException {
      switch(this.readByte()) {
      case -127:
      case 1:
         this.skipByte();
         break;
      case -126:
      case 2:
         this.skipBytes(2);
         break;
      case 0:
         break;
      default:
         Diagnostics.assertTrue("Unexpected length indicator for readUB2", false);
      }

   }

   /**
    * Consumes a readShort-format value the same way as skipShort, with its own diagnostic text.
    */
   public void skipShortLength() throws NetException, SQLException {
      if (this.remaining >= 3) {
         switch(this.buffer[this.position++]) {
         case -127:
         case 1:
            this.remaining -= 2;
            ++this.position;
            return;
         case -126:
         case 2:
            this.remaining -= 3;
            this.position += 2;
            return;
         case 0:
            --this.remaining;
            return;
         default:
            Diagnostics.assertTrue("Unexpected length indicator for skipB2", false);
            return;
         }
      } else {
         switch(this.readByte()) {
         case -127:
         case 1:
            this.readByte();
            return;
         case -126:
         case 2:
            this.readByte();
            this.readByte();
            return;
         case 0:
            return;
         default:
            Diagnostics.assertTrue("Unexpected length indicator for readB4", false);
            return;
         }
      }
   }

   /**
    * Decodes an unsigned value with 0 to 4 big-endian magnitude bytes and has no sign forms.
    * Example: 0x03 0x01 0x00 0x00 gives 65536. Because the result is an int, a 4-byte value with
    * its top bit set comes back negative, so 0x04 0xFF 0xFF 0xFF 0xFF gives -1.
    */
   public final int readInt() throws NetException, SQLException {
      // Five bytes is the longest form, which is what makes the direct array path possible.
      if (this.remaining >= 5) {
         switch(this.buffer[this.position++]) {
         case 0:
            --this.remaining;
            return 0;
         case 1:
            this.remaining -= 2;
            return this.buffer[this.position++] & 255;
         case 2:
            this.remaining -= 3;
            return ((this.buffer[this.position++] & 255) << 8) + (this.buffer[this.position++] & 255);
         case 3:
            this.remaining -= 4;
            return (this.buffer[this.position++] & 255) << 16 | (this.buffer[this.position++] & 255) << 8 | this.buffer[this.position++] & 255;
         case 4:
            this.remaining -= 5;
            return (this.buffer[this.position++] & 255) << 24 | (this.buffer[this.position++] & 255) << 16 | (this.buffer[this.position++] & 255) << 8 | this.buffer[this.position++] & 255;
         default:
            Diagnostics.assertTrue("Unexpected length indicator for readB4", false);
            return 0;
         }
      } else {
         switch(this.readByte()) {
         case 0:
            return 0;
         case 1:
            return this.readByte() & 255;
         case 2:
            return ((this.readByte() & 255) << 8) + (this.readByte() & 255);
         case 3:
            return (this.readByte() & 255) << 16 | (this.readByte() & 255) << 8 | this.readByte() & 255;
         case 4:
            return (this.readByte() & 255) << 24 | (this.readByte() & 255) << 16 | (this.readByte() & 255) << 8 | this.readByte() & 255;
         default:
            Diagnostics.assertTrue("Unexpected length indicator for readB4", false);
            return 0;
         }
      }
   }

   /**
    * Consumes a readInt-format value, moving position past the magnitude bytes without decoding
    * them.
    */
   public final void skipInt() throws NetException, SQLException {
      if (this.remaining >= 5) {
         switch(this.buffer[this.position++]) {
         case 0:
            --this.remaining;
            return;
         case 1:
            this.remaining -= 2;
            ++this.position;
            return;
         case 2:
            this.remaining -= 3;
            this.position += 2;
            return;
         case 3:
            this.remaining -= 4;
            this.position += 3;
            return;
         case 4:
            this.remaining -= 5;
            this.position += 4;
            break;
         default:
            break;
         }

         Diagnostics.assertTrue("Unexpected length indicator for skipB4", false);
      } else {
         switch(this.readByte()) {
         case 0:
            return;
         case 1:
            this.readByte();
            return;
         case 2:
            this.readByte();
            this.readByte();
            return;
         case 3:
            this.readByte();
            this.readByte();
            this.readByte();
            return;
         case 4:
            this.readByte();
            this.readByte();
            this.readByte();
            this.readByte();
            return;
         default:
            Diagnostics.assertTrue("Unexpected length indicator for readB4", false);
         }
      }

   }

   /**
    * Decodes a signed value with up to 4 magnitude bytes, with the indicator's 0x80 bit giving the
    * sign, and widens it to long. Example: 0x84 0x00 0x01 0x00 0x00 gives -65536. The four-byte
    * forms build the value in long arithmetic, so 0xFFFFFFFF stays 4294967295 before any negation.
    */
   public final long readLong() throws NetException, SQLException {
      switch(this.readByte()) {
      case -127:
         return (long)(-(this.readByte() & 255));
      case -126:
         return (long)(-(((this.readByte() & 255) << 8) + (this.readByte() & 255)));
      case -125:
         return (long)(-((this.readByte() & 255) << 16 | (this.readByte() & 255) << 8 | this.readByte() & 255));
      case -124:
         return -((long)(this.readByte() & 255) << 24 | (long)(this.readByte() & 255) << 16 | (long)(this.readByte() & 255) << 8 | (long)(this.readByte() & 255));
      case 0:
         return 0L;
      case 1:
         return (long)(this.readByte() & 255);
      case 2:
         return (long)(((this.readByte() & 255) << 8) + (this.readByte() & 255));
      case 3:
         return (long)((this.readByte() & 255) << 16 | (this.readByte() & 255) << 8 | this.readByte() & 255);
      case 4:
         return (long)(this.readByte() & 255) << 24 | (long)(this.readByte() & 255) << 16 | (long)(this.readByte() & 255) << 8 | (long)(this.readByte() & 255);
      default:
         Diagnostics.assertTrue("Unexpected length indicator for readB4", false);
         return 0L;
      }
   }

   /**
    * Consumes a readLong-format value; each negative form skips the same number of bytes as its
    * positive counterpart.
    */
   public final void skipSignedInt() throws NetException, SQLException {
      if (this.remaining >= 5) {
         switch(this.buffer[this.position++]) {
         case -127:
         case 1:
            this.remaining -= 2;
            ++this.position;
            return;
         case -126:
         case 2:
            this.remaining -= 3;
            this.position += 2;
            return;
         case -125:
         case 3:
            this.remaining -= 4;
            this.position += 3;
            return;
         case -124:
         case 4:
            this.remaining -= 5;
            this.position += 4;
            break;
         case 0:
            --this.remaining;
            return;
         default:
            break;
         }

         Diagnostics.assertTrue("Unexpected length indicator for skipSB4", false);
      } else {
         switch(this.readByte()) {
         case -127:
         case 1:
            this.readByte();
            return;
         case -126:
         case 2:
            this.readByte();
            this.readByte();
            return;
         case -125:
         case 3:
            this.readByte();
            this.readByte();
            this.readByte();
            return;
         case -124:
         case 4:
            this.readByte();
            this.readByte();
            this.readByte();
            this.readByte();
            return;
         case 0:
            return;
         default:
            Diagnostics.assertTrue("Unexpected length indicator for readB4", false);
         }
      }

   }

   /**
    * Extends readLong to 8 magnitude bytes (indicators 5 to 8, or -123 to -120 for negatives), all
    * combined in long arithmetic. Example: 0x05 0x01 0x00 0x00 0x00 0x00 gives 4294967296.
    */
   public final long readSignedLong() throws NetException, SQLException {
      switch(this.readByte()) {
      case -127:
         return (long)(-(this.readByte() & 255));
      case -126:
         return (long)(-(((this.readByte() & 255) << 8) + (this.readByte() & 255)));
      case -125:
         return (long)(-((this.readByte() & 255) << 16 | (this.readByte() & 255) << 8 | this.readByte() & 255));
      case -124:
         return -((long)(this.readByte() & 255) << 24 | (long)(this.readByte() & 255) << 16 | (long)(this.readByte() & 255) << 8 | (long)(this.readByte() & 255));
      case -123:
         return -((long)(this.readByte() & 255) << 32 | (long)(this.readByte() & 255) << 24 | (long)(this.readByte() & 255) << 16 | (long)(this.readByte() & 255) << 8 | (long)(this.readByte() & 255));
      case -122:
         return -((long)(this.readByte() & 255) << 40 | (long)(this.readByte() & 255) << 32 | (long)(this.readByte() & 255) << 24 | (long)(this.readByte() & 255) << 16 | (long)(this.readByte() & 255) << 8 | (long)(this.readByte() & 255));
      case -121:
         return -((long)(this.readByte() & 255) << 48 | (long)(this.readByte() & 255) << 40 | (long)(this.readByte() & 255) << 32 | (long)(this.readByte() & 255) << 24 | (long)(this.readByte() & 255) << 16 | (long)(this.readByte() & 255) << 8 | (long)(this.readByte() & 255));
      case -120:
         return -((long)(this.readByte() & 255) << 56 | (long)(this.readByte() & 255) << 48 | (long)(this.readByte() & 255) << 40 | (long)(this.readByte() & 255) << 32 | (long)(this.readByte() & 255) << 24 | (long)(this.readByte() & 255) << 16 | (long)(this.readByte() & 255) << 8 | (long)(this.readByte() & 255));
      case 0:
         return 0L;
      case 1:
         return (long)(this.readByte() & 255);
      case 2:
         return (long)(((this.readByte() & 255) << 8) + (this.readByte() & 255));
      case 3:
         return (long)((this.readByte() & 255) << 16 | (this.readByte() & 255) << 8 | this.readByte() & 255);
      case 4:
         return (long)(this.readByte() & 255) << 24 | (long)(this.readByte() & 255) << 16 | (long)(this.readByte() & 255) << 8 | (long)(this.readByte() & 255);
      case 5:
         return (long)(this.readByte() & 255) << 32 | (long)(this.readByte() & 255) << 24 | (long)(this.readByte() & 255) << 16 | (long)(this.readByte() & 255) << 8 | (long)(this.readByte() & 255);
      case 6:
         return (long)(this.readByte() & 255) << 40 | (long)(this.readByte() & 255) << 32 | (long)(this.readByte() & 255) << 24 | (long)(this.readByte() & 255) << 16 | (long)(this.readByte() & 255) << 8 | (long)(this.readByte() & 255);
      case 7:
         return (long)(this.readByte() & 255) << 48 | (long)(this.readByte() & 255) << 40 | (long)(this.readByte() & 255) << 32 | (long)(this.readByte() & 255) << 24 | (long)(this.readByte() & 255) << 16 | (long)(this.readByte() & 255) << 8 | (long)(this.readByte() & 255);
      case 8:
         return (long)(this.readByte() & 255) << 56 | (long)(this.readByte() & 255) << 48 | (long)(this.readByte() & 255) << 40 | (long)(this.readByte() & 255) << 32 | (long)(this.readByte() & 255) << 24 | (long)(this.readByte() & 255) << 16 | (long)(this.readByte() & 255) << 8 | (long)(this.readByte() & 255);
      default:
         Diagnostics.assertTrue("Unexpected length indicator for readS8", false);
         return 0L;
      }
   }

   /**
    * Copies length bytes using what lies between position and limit, then reads any shortfall
    * straight from the socket into dest, bypassing readPacket and fillBuffer; remaining is left
    * unchanged. Example: with 10 bytes before limit and a length of 30, 10 bytes come from buffer
    * and readFromSocket supplies the other 20.
    */
   public void readFully(byte[] dest, int offset, int length) throws NetException, SQLException {
      int available = this.limit - this.position;
      if (length <= available) {
         // Runs under 15 bytes are copied in a loop and longer runs with System.arraycopy; both
         // give the same bytes.
         if (length < 15) {
            while(length > 0) {
               dest[offset++] = this.buffer[this.position++];
               --length;
            }
         } else {
            System.arraycopy(this.buffer, this.position, dest, offset, length);
            this.position += length;
         }
      } else {
         if (available < 15) {
            for(int count = available; count > 0; --count) {
               dest[offset++] = this.buffer[this.position++];
            }
         } else {
            System.arraycopy(this.buffer, this.position, dest, offset, available);
            this.position += available;
            offset += available;
         }

         this.readFromSocket(dest, offset, length - available);
      }

   }

   /**
    * Copies length bytes of packet data into dest. When the request is larger than the buffered
    * data, it copies what is left, loads the next packet and calls itself for the rest, so a
    * request can span any number of packets.
    */
   public void readBytes(byte[] dest, int offset, int length) throws NetException, SQLException {
      if (length <= this.remaining) {
         if (length < 15) {
            while(length > 0) {
               dest[offset++] = this.buffer[this.position++];
               --length;
               --this.remaining;
            }
         } else {
            System.arraycopy(this.buffer, this.position, dest, offset, length);
            this.position += length;
            this.remaining -= length;
         }
      } else {
         if (this.remaining < 15) {
            // remaining is not decremented in this loop because it is set to zero right after the
            // copy.
            for(int count = this.remaining; count > 0; --count) {
               dest[offset++] = this.buffer[this.position++];
            }
         } else {
            System.arraycopy(this.buffer, this.position, dest, offset, this.remaining);
            this.position += this.remaining;
            offset += this.remaining;
         }

         int rest = length - this.remaining;
         this.remaining = 0;
         this.fillBuffer();
         this.readBytes(dest, offset, rest);
      }

   }

   /**
    * Advances over count data bytes across as many packets as needed; a count of zero or less does
    * nothing.
    */
   public void skipBytes(int count) throws NetException, SQLException {
      while(count > 0) {
         if (count <= this.remaining) {
            this.position += count;
            this.remaining -= count;
            count = 0;
         } else {
            this.position += this.remaining;
            count -= this.remaining;
            this.remaining = 0;
            this.fillBuffer();
         }
      }

   }

   /**
    * Reads two bytes with no refill check, so the caller must know both are buffered; the three
    * fixed-width readers below have the same precondition.
    */
   public short readBigEndianShort() {
      this.remaining -= 2;
      return (short)(((this.buffer[this.position++] & 255) << 8) + (this.buffer[this.position++] & 255));
   }

   public short readLittleEndianShort() {
      this.remaining -= 2;
      return (short)((this.buffer[this.position++] & 255) + ((this.buffer[this.position++] & 255) << 8));
   }

   /**
    * Example: the bytes 0x01 0x02 0x03 0x04 give 0x04030201.
    */
   public int readLittleEndianInt() {
      this.remaining -= 4;
      return (this.buffer[this.position++] & 255) + ((this.buffer[this.position++] & 255) << 8) + ((this.buffer[this.position++] & 255) << 16) + ((this.buffer[this.position++] & 255) << 24);
   }

   /**
    * Example: the bytes 0x01 0x02 0x03 0x04 give 0x01020304.
    */
   public int readBigEndianInt() {
      this.remaining -= 4;
      return ((this.buffer[this.position++] & 255) << 24) + ((this.buffer[this.position++] & 255) << 16) + ((this.buffer[this.position++] & 255) << 8) + (this.buffer[this.position++] & 255);
   }

   /**
    * Reads length bytes through readBytes and decodes them as Cp1252, falling back to the platform
    * default charset only if that charset name is unsupported.
    */
   public String readString(int length) throws NetException, SQLException {
      byte[] bytes = new byte[length];
      String result = null;
      this.readBytes(bytes, 0, length);

      try {
         result = new String(bytes, 0, length, "Cp1252");
      } catch (UnsupportedEncodingException e) {
         result = new String(bytes, 0, length);
      }

      return result;
   }

   /**
    * Reads a length-prefixed value into holder[0], growing or replacing that array as needed so
    * the caller can keep it for reuse, and returns the payload byte count, or -1 for the lead
    * bytes 0, 253 and 255. A lead byte of 254 starts a run of chunks, each with its own length
    * byte and ending at a zero length; any other lead byte is the length of a single run.
    */
   public int readChunkedInto(byte[][] holder) throws NetException, SQLException {
      short length;
      // The lead byte is taken from the array when one is buffered, otherwise through readByte so
      // a refill can happen; the chunk readers below repeat this pattern.
      if (this.remaining >= 1) {
         length = (short)(this.buffer[this.position++] & 255);
         --this.remaining;
      } else {
         length = (short)(this.readByte() & 255);
      }

      // Chunked form: total counts the payload bytes stored so far at the front of holder[0].
      if (length == 254) {
         boolean firstChunk = true;
         int total = 0;
         if (this.remaining >= 1) {
            length = (short)(this.buffer[this.position++] & 255);
            --this.remaining;
         } else {
            length = (short)(this.readByte() & 255);
         }

         // each copy also takes the next chunk's length byte, which is then read back from the target
         for(; length > 0; length = (short)(holder[0][total] & 255)) {
            // With chunked set, a 254 after the first chunk is passed over in favour of the byte
            // that follows it; once a length under 254 has been seen, firstChunk stays false.
            if (this.chunked) {
               if (length == 254 && !firstChunk) {
                  length = (short)(this.readByte() & 255);
               }

               if (length < 254) {
                  firstChunk = false;
               }
            }

            // The array must hold total + length + 1 bytes because the next length byte is copied
            // too. Arrays shorter than 255 grow to exactly that size, and larger ones grow to
            // eight times their length plus one. Example: an array of 100 with total 0 and a
            // 200-byte chunk becomes 201 long; an array of 300 with total 250 and a 100-byte chunk
            // becomes 2401 long.
            if (total + length >= holder[0].length) {
               byte[] grown = new byte[(holder[0].length < 255 ? total + length : holder[0].length << 3) + 1];
               System.arraycopy(holder[0], 0, grown, 0, holder[0].length);
               holder[0] = grown;
            }

            // The test is strictly less than remaining, so the chunk and its trailing length byte
            // are both buffered.
            if (length < this.remaining) {
               System.arraycopy(this.buffer, this.position, holder[0], total, length + 1);
               this.position += length + 1;
               this.remaining -= length + 1;
               total += length;
            } else {
               System.arraycopy(this.buffer, this.position, holder[0], total, this.remaining);
               this.position += this.remaining;
               total += this.remaining;
               length -= this.remaining;
               this.remaining = 0;
               this.fillBuffer();
               System.arraycopy(this.buffer, this.position, holder[0], total, length + 1);
               this.position += length + 1;
               this.remaining -= length + 1;
               total += length;
            }
         }

         return total;
      } else if (length != 0 && length != 253 && length != 255) {
         int start = 0;
         if (length > holder[0].length) {
            holder[0] = new byte[length];
         }

         if (length <= this.remaining) {
            System.arraycopy(this.buffer, this.position, holder[0], start, length);
            this.position += length;
            this.remaining -= length;
         } else {
            System.arraycopy(this.buffer, this.position, holder[0], start, this.remaining);
            this.position += this.remaining;
            int next = start + this.remaining;
            int rest = length - this.remaining;
            this.remaining = 0;
            this.fillBuffer();
            System.arraycopy(this.buffer, this.position, holder[0], next, rest);
            this.position += rest;
            this.remaining -= rest;
         }

         return length;
      } else {
         return -1;
      }
   }

   /**
    * Uses the same layout as readChunkedInto but writes into dest from offset and returns the
    * payload byte count, or -1 for the lead bytes 0, 253 and 255. No bounds are checked here, so
    * dest must have room for the whole value.
    */
   public int readChunkedBytes(byte[] dest, int offset, int capacity) throws NetException, SQLException {
      short length;
      if (this.remaining >= 1) {
         length = (short)(this.buffer[this.position++] & 255);
         --this.remaining;
      } else {
         length = (short)(this.readByte() & 255);
      }

      int total = 0;
      if (length == 254) {
         boolean firstChunk = true;
         if (this.remaining >= 1) {
            length = (short)(this.buffer[this.position++] & 255);
            --this.remaining;
         } else {
            length = (short)(this.readByte() & 255);
         }

         // After each chunk is copied, the next chunk length is read through readByte, so that
         // byte may come from a new packet.
         for(; length > 0; length = (short)(this.readByte() & 255)) {
            if (this.chunked) {
               if (length == 254 && !firstChunk) {
                  length = (short)(this.readByte() & 255);
               }

               if (length < 254) {
                  firstChunk = false;
               }
            }

            // A chunk that crosses a packet boundary is finished from the next packet only, so a
            // chunk may span at most two packets.
            if (length <= this.remaining) {
               System.arraycopy(this.buffer, this.position, dest, total + offset, length);
               this.position += length;
               this.remaining -= length;
               total += length;
            } else {
               System.arraycopy(this.buffer, this.position, dest, total + offset, this.remaining);
               this.position += this.remaining;
               total += this.remaining;
               length -= this.remaining;
               this.remaining = 0;
               this.fillBuffer();
               System.arraycopy(this.buffer, this.position, dest, total + offset, length);
               this.position += length;
               this.remaining -= length;
               total += length;
            }
         }

         return total;
      } else if (length != 0 && length != 253 && length != 255) {
         int count = 0;
         if (length <= this.remaining) {
            System.arraycopy(this.buffer, this.position, dest, count + offset, length);
            this.position += length;
            this.remaining -= length;
            count += length;
         } else {
            System.arraycopy(this.buffer, this.position, dest, count + offset, this.remaining);
            this.position += this.remaining;
            count += this.remaining;
            length -= this.remaining;
            this.remaining = 0;
            this.fillBuffer();
            System.arraycopy(this.buffer, this.position, dest, count + offset, length);
            this.position += length;
            this.remaining -= length;
            count += length;
         }

         return count;
      } else {
         return -1;
      }
   }

   /**
    * Returns the value as a new array sized to its payload, or an empty array for the lead bytes
    * 0, 253 and 255. In the chunked form, capacity is the starting size of the accumulator, which
    * is grown eightfold when a chunk would not fit and trimmed at the end.
    */
   public byte[] readByteArray(int capacity) throws NetException, SQLException {
      byte[] result = null;
      short length;
      if (this.remaining >= 1) {
         length = (short)(this.buffer[this.position++] & 255);
         --this.remaining;
      } else {
         length = (short)(this.readByte() & 255);
      }

      int total = 0;
      if (length == 254) {
         result = new byte[capacity];
         boolean firstChunk = true;
         if (this.remaining >= 1) {
            length = (short)(this.buffer[this.position++] & 255);
            --this.remaining;
         } else {
            length = (short)(this.readByte() & 255);
         }

         while(length > 0) {
            if (this.chunked) {
               if (length == 254 && !firstChunk) {
                  length = (short)(this.readByte() & 255);
               }

               if (length < 254) {
                  firstChunk = false;
               }
            }

            // Example: with capacity 16, total 10 and a 20-byte chunk, 30 exceeds 16, so the array
            // grows to 128 and capacity becomes 128.
            if (total + length > capacity) {
               byte[] grown = new byte[capacity * 8];
               System.arraycopy(result, 0, grown, 0, capacity);
               capacity *= 8;
               result = grown;
            }

            if (length <= this.remaining) {
               System.arraycopy(this.buffer, this.position, result, total, length);
               this.position += length;
               this.remaining -= length;
               total += length;
            } else {
               System.arraycopy(this.buffer, this.position, result, total, this.remaining);
               this.position += this.remaining;
               total += this.remaining;
               length -= this.remaining;
               this.remaining = 0;
               this.fillBuffer();
               System.arraycopy(this.buffer, this.position, result, total, length);
               this.position += length;
               this.remaining -= length;
               total += length;
            }

            // Reading the next length byte ends this chunk, and a zero length ends the loop.
            if (this.remaining >= 1) {
               length = (short)(this.buffer[this.position++] & 255);
               --this.remaining;
            } else {
               length = (short)(this.readByte() & 255);
            }
         }

         // The array is trimmed to the payload size, so the caller gets no unused trailing bytes.
         if (result.length != total) {
            byte[] trimmed = new byte[total];
            System.arraycopy(result, 0, trimmed, 0, total);
            result = trimmed;
         }

         return result;
      } else if (length != 0 && length != 253 && length != 255) {
         byte[] bytes = new byte[length];
         if (length <= this.remaining) {
            System.arraycopy(this.buffer, this.position, bytes, total, length);
            this.position += length;
            this.remaining -= length;
            total += length;
         } else {
            System.arraycopy(this.buffer, this.position, bytes, total, this.remaining);
            this.position += this.remaining;
            total += this.remaining;
            length -= this.remaining;
            this.remaining = 0;
            this.fillBuffer();
            System.arraycopy(this.buffer, this.position, bytes, total, length);
            this.position += length;
            this.remaining -= length;
            total += length;
         }

         return bytes;
      } else {
         return new byte[0];
      }
   }

   /**
    * Consumes a value in the chunked or single-run layout without copying it; the lead bytes 0,
    * 253 and 255 carry no payload and end the skip at once.
    */
   public void skipChunked() throws NetException, SQLException {
      short length = (short)(this.readByte() & 255);
      if (length != 0 && length != 253 && length != 255) {
         if (length == 254) {
            boolean firstChunk = true;
            length = (short)(this.readByte() & 255);

            while(length > 0) {
               if (this.chunked && length == 254 && !firstChunk) {
                  length = (short)(this.readByte() & 255);
               }

               if (length < 254) {
                  firstChunk = false;
               }

               this.skipBytes(length);
               length = (short)(this.readByte() & 255);
            }
         } else {
            this.skipBytes(length);
         }

      }
   }

   /**
    * Reads an integer in readInt format. When it is non-zero, it becomes the starting capacity for
    * readByteArray, which then reads its own length byte or chunks; when it is zero, EMPTY_BYTES
    * is returned and nothing more is consumed.
    */
   public byte[] readLengthPrefixedBytes() throws NetException, SQLException {
      int length = this.readInt();
      return length == 0 ? EMPTY_BYTES : this.readByteArray(length);
   }

   /**
    * Reads the readInt-format prefix and skips the value only when the prefix is non-zero,
    * matching readLengthPrefixedBytes.
    */
   public void skipLengthPrefixed() throws NetException, SQLException {
      if (this.readInt() != 0) {
         this.skipChunked();
      }

   }

   /**
    * Clears the cursor so the next packet is read from the start, then loads it; unlike
    * fillBuffer, it does not skip the flag bytes or check for a break packet.
    */
   public void prepare() throws NetException, SQLException {
      this.limit = 0;
      this.position = this.limit;
      this.remaining = 0;
      this.readPacket();
   }

   /**
    * Loads the next packet without clearing the cursor first.
    */
   public void refill() throws NetException, SQLException {
      this.readPacket();
   }

   /**
    * Loads packets until one has data after its two flag bytes, so readers never see an empty
    * packet. A packet of type 12 makes the connection run handleBreak, and the read then ends with
    * the exception that connection.exceptions creates.
    */
   protected void fillBuffer() throws NetException, SQLException {
      do {
         this.readPacket();
         if (this.packetType == 12) {
            this.connection.handleBreak();
            throw this.connection.exceptions.create(6078, "HY008");
         }

         // skip the data flags that start each data packet
         this.position += 2;
         this.remaining -= 2;
      } while(this.remaining == 0);

   }

   /**
    * Writes a fixed 10-byte message to the socket and flushes it. Any failure is swallowed and
    * returned as false, which readFromSocket uses to stop retrying.
    */
   public boolean sendMarker() {
      byte[] marker = new byte[10];
      marker[1] = 10;
      marker[4] = 6;

      try {
         this.connection.socket.getOutputStream().write(marker);
         this.connection.socket.getOutputStream().flush();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Hands the receiver a stream that reads the next value from this buffer, together with the
    * given id. The same ByteChunkStream is reset and reused, so a stream kept after receive is
    * reset by the next call.
    */
   public void bindInputStream(long id, ByteStreamReceiver receiver) throws Exception {
      if (this.byteStream == null) {
         this.byteStream = new ByteChunkStream();
      } else {
         this.byteStream.reset();
      }

      receiver.receive(id, this.byteStream);
   }

   /**
    * Borrows a converter from handler for the reader's decoding and returns it after receive
    * completes; the id passed to the receiver is always 0.
    */
   public void bindReader(CharacterStreamReceiver receiver, CharsetHandler handler) throws Exception {
      if (this.charReader == null) {
         this.charReader = new CharChunkReader();
      } else {
         this.charReader.reset();
      }

      this.charReader.converter = handler.borrowConverter();
      receiver.receive(0L, this.charReader);
      handler.returnConverter(this.charReader.converter);
   }

   /**
    * Blocks until exactly length bytes have arrived in dest, looping over partial reads and
    * returning length. A read of 0 bytes, end of stream and any other IOException all end with an
    * exception.
    */
   public int readFromSocket(byte[] dest, int offset, int length) throws NetException, SQLException {
      int bytesRead = 0;

      int total;
      for(total = 0; total < length; total += bytesRead) {
         try {
            bytesRead = this.socketInput.read(dest, offset + total, length - total);
         } catch (InterruptedIOException timeout) {
            int soTimeout = -1;

            try {
               soTimeout = this.connection.socket.getSoTimeout();
            } catch (Exception ignored) {
            }

            // only the poll timeout is retried; any other timeout is reported
            if (soTimeout != ((BaseConnection)this.connection.baseConnection).settings.pollTimeout) {
               throw new SQLException("SOCKETTIMEOUT");
            }

            boolean done = false;
            int attempts = 5;

            // Each pass sends the marker first and then checks the attempt budget, which allows up
            // to five more reads. Example: attempts falls from 5 to 0 after five timed-out reads,
            // and on the next pass the marker is sent and NetException 1001 is thrown; a failed
            // marker write throws at once.
            while(!done) {
               if (!this.sendMarker() || attempts <= 0) {
                  throw new NetException(1001);
               }

               try {
                  bytesRead = this.socketInput.read(dest, offset + total, length - total);
                  done = true;
               } catch (InterruptedIOException retryTimeout) {
               } catch (IOException e) {
                  throw new NetException(1001);
               }

               --attempts;
            }
         } catch (IOException e) {
            throw new NetException(1001);
         }

         // A zero-byte read is raised as an error rather than retried, so the loop cannot spin
         // without progress.
         if (bytesRead == 0) {
            throw this.connection.exceptions.create(7004);
         }

         if (bytesRead == -1) {
            throw new NetException(1001);
         }
      }

      return total;
   }

   /**
    * Reads one raw packet into packet at offset. It checks and strips the encryption padding and
    * checksum trailer, decrypts the payload in place, rewrites the two-byte length header to the
    * stripped size and returns that size. The first 10 bytes, the header, are left as received and
    * are counted in the returned length.
    */
   final int decryptPacket(byte[] packet, int offset, int capacity) throws NetException, SQLException {
      this.readFromSocket(packet, offset, 2);
      // The header starts with a big-endian length that covers the whole packet; it must be at
      // least 8 and must fit in the array after offset. Example: header bytes 0x00 0x2C give a
      // length of 44.
      int length = ((packet[offset] & 255) << 8) + (packet[offset + 1] & 255);
      if (length < 8 || length > packet.length - offset) {
         throw this.connection.exceptions.create(7082, "HY008");
      }

      this.readFromSocket(packet, offset + 2, length - 2);
      // The type byte sits 4 bytes into the header.
      this.packetType = packet[offset + 4];
      // Packets with no payload past the 10 header bytes, and an 11-byte packet of type 12, are
      // returned without decryption or checksum checks.
      if (length <= 10 || length == 11 && this.packetType == 12) {
         return length;
      } else {
         int blockSize;
         // With encryption on, the last byte must be zero, and it is dropped.
         if (this.connection.encryptionType != 0) {
            --length;
            if (packet[offset + length] != 0) {
               throw this.connection.exceptions.create(7082, "HY008");
            }

            blockSize = this.connection.cipher.getBlockSize();
            byte padding;
            // For block ciphers, the byte before it holds the pad count plus one, and the payload
            // after the header must be a whole number of 8-byte blocks. Example: a length of 44
            // drops to 43 and then 42, leaving 32 payload bytes; a pad byte of 4 means 3 bytes of
            // padding and a final length of 39.
            if (blockSize > 0) {
               --length;
               padding = (byte)(packet[offset + length] - 1);
               // A pad count as large as a block or larger is rejected.
               if (padding >= blockSize) {
                  throw this.connection.exceptions.create(7082, "HY008");
               }

               int dataLength = length - 10;
               if (blockSize == 8) {
                  if ((dataLength & 7) > 0) {
                     throw this.connection.exceptions.create(7082, "HY008");
                  }
               } else if ((dataLength & 15) > 0 && (dataLength & 7) > 0) {
                  throw this.connection.exceptions.create(7082, "HY008");
               }

               try {
                  // Encryption types 12, 11 and 2 use the hand-chained decryption below; all other
                  // types decrypt the whole payload with one doFinal call.
                  if (this.connection.encryptionType != 12 && this.connection.encryptionType != 11 && this.connection.encryptionType != 2) {
                     this.connection.decryptCipher.doFinal(packet, offset + 10, dataLength, packet, offset + 10);
                  } else {
                     // chain 8-byte blocks with the previous ciphertext block
                     for(int block = offset + 10; block < length; block += 8) {
                        // The ciphertext block is saved before it is decrypted in place, because
                        // it becomes the chaining value for the next block.
                        for(int k = 0; k < 8; ++k) {
                           this.connection.cbcBlock[k] = packet[block + k];
                        }

                        this.connection.decryptCipher.doFinal(packet, block, 8, packet, block);

                        // Each decrypted byte is XORed with cbcVector, and cbcVector then takes
                        // the saved ciphertext. Both arrays are fields of the connection, so the
                        // chain carries on into the next packet.
                        for(int k = 0; k < 8; ++k) {
                           packet[block + k] ^= this.connection.cbcVector[k];
                           this.connection.cbcVector[k] = this.connection.cbcBlock[k];
                        }
                     }
                  }
               } catch (Exception e) {
                  String[] args = new String[]{e.getMessage()};
                  throw this.connection.exceptions.create(7088, args);
               }

               // The padding is cut only after decryption, using the count read from the trailer
               // earlier.
               length -= padding;
            } else {
               // With a zero block size, no pad count is read: only the trailing zero byte is
               // checked and removed before the payload is updated in place.
               --length;
               if (packet[offset + length] != 0) {
                  throw this.connection.exceptions.create(7082, "HY008");
               }

               try {
                  this.connection.decryptCipher.update(packet, offset + 10, length - 10, packet, offset + 10);
               } catch (Exception e) {
                  String[] args = new String[]{e.getMessage()};
                  throw this.connection.exceptions.create(7088, args);
               }
            }
         }

         // The checksum trailer is checked only when a checksum type is set.
         if (this.connection.checksumType != 0) {
            // Without encryption, a type-6 packet of at least 11 bytes whose first payload byte is
            // 222 is returned as it is, without a checksum check.
            if (this.connection.encryptionType == 0 && (packet[10 + offset] & 255) == 222 && this.packetType == 6 && length >= 11) {
               return length;
            }

            // Without encryption, the trailing zero byte has not been removed yet, so it is
            // checked and dropped here.
            if (this.connection.encryptionType == 0) {
               --length;
               if (packet[offset + length] != 0) {
                  throw this.connection.exceptions.create(7082, "HY008");
               }
            }

            // The packet must still hold the header plus a full checksum.
            if (length < 10 + this.connection.checksumLength) {
               throw this.connection.exceptions.create(7082, "HY008");
            }

            // the trailing checksum is compared with one computed over the payload
            length -= this.connection.checksumLength;
            // The received checksum is copied out first; the digest then covers the payload
            // together with the checksumLength bytes that follow it.
            System.arraycopy(packet, offset + length, this.connection.receivedChecksum, 0, this.connection.checksumLength);

            try {
               this.connection.checksumCipher.update(NetConnection.checksumSeed, 0, this.connection.checksumLength, packet, offset + length);
               this.connection.checksumDigest.update(packet, 10 + offset, length - 10 + this.connection.checksumLength);
               this.connection.checksumDigest.digest(this.connection.computedChecksum, 0, this.connection.computedChecksum.length);
            } catch (Exception e) {
               String[] args = new String[] { e.getMessage() };
               throw this.connection.exceptions.create(7087, args);
            }

            // Any difference between the received and computed checksums rejects the packet.
            if (!Arrays.equals(this.connection.receivedChecksum, this.connection.computedChecksum)) {
               throw this.connection.exceptions.create(7082, "HY008");
            }
         }

         // The header length is rewritten to the stripped size so later readers see only the
         // header and the plaintext.
         packet[offset] = (byte)(length >> 8);
         packet[offset + 1] = (byte)length;
         return length;
      }
   }

   /**
    * Reader over one length-prefixed value in the shared buffer, decoding bytes into chars with
    * the converter set by bindReader. pendingCount holds the bytes of a cut-off chunk still to
    * deliver, or -1 once the value is finished. inChunked records that the value uses the 254
    * chunk form, so later calls resume the chunk loop instead of reading a new lead byte.
    */
   private class CharChunkReader extends Reader {
      /**
       * Set by bindReader before each receive call and returned to the handler after it.
       */
      CharConverter converter;

      int pendingCount;
      boolean inChunked;

      @Override
      public int read() {
         return 0;
      }

      @Override
      public long skip(long count) {
         return 0L;
      }

      @Override
      public void mark(int readLimit) {
      }

      @Override
      public boolean markSupported() {
         return false;
      }

      @Override
      public void close() {
      }

      /**
       * Clears pendingCount and inChunked so the reused reader starts on a new value.
       */
      @Override
      public void reset() {
         this.pendingCount = 0;
         this.inChunked = false;
      }

      /**
       * Returns a count for this call or -1 at the end of the value; any failure while reading the
       * buffer is wrapped in an IOException.
       */
      @Override
      public int read(char[] dest, int offset, int length) throws IOException {
         if (this.pendingCount == -1) {
            return -1;
         } else {
            short chunkLength;
            try {
               int pos = offset;
               int end = offset + length;
               int count;
               // A chunk left pending by the previous call is finished first, limited to the
               // request size and to the bytes now buffered.
               if (this.pendingCount > 0) {
                  count = this.pendingCount;
                  if (this.pendingCount > length) {
                     count = length;
                  }

                  if (NetPacketBuffer.this.remaining == 0) {
                     NetPacketBuffer.this.fillBuffer();
                  }

                  if (count > NetPacketBuffer.this.remaining) {
                     count = NetPacketBuffer.this.remaining;
                  }

                  // decode is given a byte count and returns the number of chars it wrote, which
                  // moves pos forward.
                  pos += this.converter.decode(NetPacketBuffer.this.buffer, NetPacketBuffer.this.position, count, dest, pos, length, false);
                  NetPacketBuffer.this.position += count;
                  NetPacketBuffer.this.remaining -= count;
                  // If only part of the pending bytes fit, the rest stays pending and the call
                  // returns early; the buffer is refilled if it ran dry so the next call starts
                  // with data.
                  if (count != this.pendingCount) {
                     this.pendingCount -= count;
                     if (NetPacketBuffer.this.remaining == 0) {
                        NetPacketBuffer.this.fillBuffer();
                     }

                     return count;
                  }

                  // Once the pending bytes are all delivered, a single-run value is finished,
                  // while a chunked value falls through to its next chunk.
                  this.pendingCount = 0;
                  if (!this.inChunked) {
                     this.pendingCount = -1;
                     return count;
                  }
               }

               // Inside a chunked value the lead byte was consumed on an earlier call, so 254 is
               // assumed and the next chunk length is read directly.
               if (this.inChunked) {
                  chunkLength = 254;
               } else if (NetPacketBuffer.this.remaining >= 1) {
                  chunkLength = (short)(NetPacketBuffer.this.buffer[NetPacketBuffer.this.position++] & 255);
                  --NetPacketBuffer.this.remaining;
               } else {
                  chunkLength = (short)(NetPacketBuffer.this.readByte() & 255);
               }

               if (chunkLength == 254) {
                  this.inChunked = true;
                  boolean firstChunk = true;
                  if (NetPacketBuffer.this.remaining >= 1) {
                     chunkLength = (short)(NetPacketBuffer.this.buffer[NetPacketBuffer.this.position++] & 255);
                     --NetPacketBuffer.this.remaining;
                  } else {
                     chunkLength = (short)(NetPacketBuffer.this.readByte() & 255);
                  }

                  while(chunkLength > 0) {
                     if (NetPacketBuffer.this.chunked) {
                        if (chunkLength == 254 && !firstChunk) {
                           chunkLength = (short)(NetPacketBuffer.this.readByte() & 255);
                        }

                        if (chunkLength < 254) {
                           firstChunk = false;
                        }
                     }

                     boolean truncated = false;
                     if (pos + chunkLength > end) {
                        truncated = true;
                     }

                     // keep the part that does not fit for the next call
                     if (truncated) {
                        this.pendingCount = chunkLength - (end - pos);
                        chunkLength = (short)(end - pos);
                     }

                     // A chunk that crosses a packet boundary is decoded in two parts, the second
                     // from the newly loaded packet.
                     if (chunkLength <= NetPacketBuffer.this.remaining) {
                        pos += this.converter.decode(NetPacketBuffer.this.buffer, NetPacketBuffer.this.position, chunkLength, dest, pos, length, false);
                        NetPacketBuffer.this.position += chunkLength;
                        NetPacketBuffer.this.remaining -= chunkLength;
                     } else {
                        pos += this.converter.decode(NetPacketBuffer.this.buffer, NetPacketBuffer.this.position, NetPacketBuffer.this.remaining, dest, pos, length, false);
                        NetPacketBuffer.this.position += NetPacketBuffer.this.remaining;
                        chunkLength -= NetPacketBuffer.this.remaining;
                        NetPacketBuffer.this.remaining = 0;
                        NetPacketBuffer.this.fillBuffer();
                        pos += this.converter.decode(NetPacketBuffer.this.buffer, NetPacketBuffer.this.position, chunkLength, dest, pos, length, false);
                        NetPacketBuffer.this.position += chunkLength;
                        NetPacketBuffer.this.remaining -= chunkLength;
                     }

                     // A cut-off chunk ends the call at once, and the pending path delivers the
                     // remainder next time.
                     if (truncated) {
                        return pos - offset;
                     }

                     if (NetPacketBuffer.this.remaining >= 1) {
                        chunkLength = (short)(NetPacketBuffer.this.buffer[NetPacketBuffer.this.position++] & 255);
                        --NetPacketBuffer.this.remaining;
                     } else {
                        chunkLength = (short)(NetPacketBuffer.this.readByte() & 255);
                     }
                  }

                  // A zero length byte ends the chunk list, so the value is marked finished.
                  this.pendingCount = -1;
                  return pos - offset;
               } else if (chunkLength != 0 && chunkLength != 253 && chunkLength != 255) {
                  // Single run: decoding starts at offset, and any part that does not fit is left
                  // in pendingCount. Example: a 25-byte run with room for 10 decodes 10 bytes and
                  // leaves 15 pending.
                  pos = offset;
                  boolean truncated = false;
                  if (pos + chunkLength > end) {
                     truncated = true;
                  }

                  if (truncated) {
                     this.pendingCount = pos + chunkLength - end;
                     chunkLength = (short)(end - pos);
                  }

                  if (chunkLength <= NetPacketBuffer.this.remaining) {
                     pos += this.converter.decode(NetPacketBuffer.this.buffer, NetPacketBuffer.this.position, chunkLength, dest, pos, length, false);
                     NetPacketBuffer.this.position += chunkLength;
                     NetPacketBuffer.this.remaining -= chunkLength;
                  } else {
                     pos += this.converter.decode(NetPacketBuffer.this.buffer, NetPacketBuffer.this.position, NetPacketBuffer.this.remaining, dest, pos, length, false);
                     NetPacketBuffer.this.position += NetPacketBuffer.this.remaining;
                     chunkLength -= NetPacketBuffer.this.remaining;
                     NetPacketBuffer.this.remaining = 0;
                     NetPacketBuffer.this.fillBuffer();
                     pos += this.converter.decode(NetPacketBuffer.this.buffer, NetPacketBuffer.this.position, chunkLength, dest, pos, length, false);
                     NetPacketBuffer.this.position += chunkLength;
                     NetPacketBuffer.this.remaining -= chunkLength;
                  }

                  return pos - offset;
               } else {
                  // The lead bytes 0, 253 and 255 carry no data and are reported as end of stream.
                  return -1;
               }
            } catch (Exception e) {
               throw new IOException(e);
            }
         }
      }
   }

   /**
    * InputStream over one length-prefixed value that copies raw bytes from the shared buffer,
    * using the same pending count and chunk state as CharChunkReader.
    */
   private class ByteChunkStream extends InputStream {
      boolean inChunked;
      int pendingCount;

      @Override
      public int read() {
         return 0;
      }

      @Override
      public int read(byte[] dest) {
         return 0;
      }

      @Override
      public long skip(long count) {
         return 0L;
      }

      @Override
      public int available() {
         return 0;
      }

      @Override
      public void mark(int readLimit) {
      }

      @Override
      public boolean markSupported() {
         return false;
      }

      @Override
      public void close() {
      }

      /**
       * Clears the chunk state so the reused stream starts on a new value.
       */
      @Override
      public void reset() {
         this.inChunked = false;
         this.pendingCount = 0;
      }

      /**
       * Returns the bytes copied in this call, or -1 at the end of the value, and wraps buffer
       * failures in an IOException. Example for a 25-byte single run read 10 at a time: the first
       * call copies 10 and leaves 15 pending, the second copies 10 and leaves 5, the third copies
       * 5 and marks the value finished, and the fourth returns -1.
       */
      @Override
      public int read(byte[] dest, int offset, int length) throws IOException {
         if (this.pendingCount == -1) {
            return -1;
         } else {
            short chunkLength;
            try {
               int pos = offset;
               int end = offset + length;
               int count;
               // Bytes left over from a cut-off chunk are delivered before anything new is read.
               if (this.pendingCount > 0) {
                  count = this.pendingCount;
                  if (this.pendingCount > length) {
                     count = length;
                  }

                  if (NetPacketBuffer.this.remaining == 0) {
                     NetPacketBuffer.this.fillBuffer();
                  }

                  if (count > NetPacketBuffer.this.remaining) {
                     count = NetPacketBuffer.this.remaining;
                  }

                  System.arraycopy(NetPacketBuffer.this.buffer, NetPacketBuffer.this.position, dest, pos, count);
                  NetPacketBuffer.this.position += count;
                  NetPacketBuffer.this.remaining -= count;
                  pos += count;
                  if (count != this.pendingCount) {
                     this.pendingCount -= count;
                     if (NetPacketBuffer.this.remaining == 0) {
                        NetPacketBuffer.this.fillBuffer();
                     }

                     return count;
                  }

                  this.pendingCount = 0;
                  // A single-run value is finished once its pending bytes are out; a chunked one
                  // continues with its next chunk.
                  if (!this.inChunked) {
                     this.pendingCount = -1;
                     return count;
                  }
               }

               // Inside a chunked value, 254 is assumed so the loop below reads the next chunk
               // length directly.
               if (this.inChunked) {
                  chunkLength = 254;
               } else if (NetPacketBuffer.this.remaining >= 1) {
                  chunkLength = (short)(NetPacketBuffer.this.buffer[NetPacketBuffer.this.position++] & 255);
                  --NetPacketBuffer.this.remaining;
               } else {
                  chunkLength = (short)(NetPacketBuffer.this.readByte() & 255);
               }

               if (chunkLength == 254) {
                  this.inChunked = true;
                  boolean firstChunk = true;
                  if (NetPacketBuffer.this.remaining >= 1) {
                     chunkLength = (short)(NetPacketBuffer.this.buffer[NetPacketBuffer.this.position++] & 255);
                     --NetPacketBuffer.this.remaining;
                  } else {
                     chunkLength = (short)(NetPacketBuffer.this.readByte() & 255);
                  }

                  // Each chunk is copied whole when it fits in dest, and the loop ends at a zero
                  // length byte.
                  while(chunkLength > 0) {
                     if (NetPacketBuffer.this.chunked) {
                        if (chunkLength == 254 && !firstChunk) {
                           chunkLength = (short)(NetPacketBuffer.this.readByte() & 255);
                        }

                        if (chunkLength < 254) {
                           firstChunk = false;
                        }
                     }

                     boolean truncated = false;
                     if (pos + chunkLength > end) {
                        truncated = true;
                     }

                     // keep the part that does not fit for the next call
                     if (truncated) {
                        this.pendingCount = chunkLength - (end - pos);
                        chunkLength = (short)(end - pos);
                     }

                     if (chunkLength <= NetPacketBuffer.this.remaining) {
                        System.arraycopy(NetPacketBuffer.this.buffer, NetPacketBuffer.this.position, dest, pos, chunkLength);
                        NetPacketBuffer.this.position += chunkLength;
                        NetPacketBuffer.this.remaining -= chunkLength;
                        pos += chunkLength;
                     } else {
                        System.arraycopy(NetPacketBuffer.this.buffer, NetPacketBuffer.this.position, dest, pos, NetPacketBuffer.this.remaining);
                        NetPacketBuffer.this.position += NetPacketBuffer.this.remaining;
                        pos += NetPacketBuffer.this.remaining;
                        chunkLength -= NetPacketBuffer.this.remaining;
                        NetPacketBuffer.this.remaining = 0;
                        NetPacketBuffer.this.fillBuffer();
                        System.arraycopy(NetPacketBuffer.this.buffer, NetPacketBuffer.this.position, dest, pos, chunkLength);
                        NetPacketBuffer.this.position += chunkLength;
                        pos += chunkLength;
                        NetPacketBuffer.this.remaining -= chunkLength;
                     }

                     if (truncated) {
                        return pos - offset;
                     }

                     if (NetPacketBuffer.this.remaining >= 1) {
                        chunkLength = (short)(NetPacketBuffer.this.buffer[NetPacketBuffer.this.position++] & 255);
                        --NetPacketBuffer.this.remaining;
                     } else {
                        chunkLength = (short)(NetPacketBuffer.this.readByte() & 255);
                     }
                  }

                  this.pendingCount = -1;
                  return pos - offset;
               } else if (chunkLength != 0 && chunkLength != 253 && chunkLength != 255) {
                  // count is reused here as the write index into dest.
                  count = offset;
                  boolean truncated = false;
                  if (count + chunkLength > end) {
                     truncated = true;
                  }

                  if (truncated) {
                     // Writing starts at offset, so the overflow is the run length minus the
                     // request size.
                     this.pendingCount = chunkLength - length;
                     chunkLength = (short)length;
                  }

                  if (chunkLength <= NetPacketBuffer.this.remaining) {
                     System.arraycopy(NetPacketBuffer.this.buffer, NetPacketBuffer.this.position, dest, count, chunkLength);
                     NetPacketBuffer.this.position += chunkLength;
                     NetPacketBuffer.this.remaining -= chunkLength;
                     count += chunkLength;
                  } else {
                     System.arraycopy(NetPacketBuffer.this.buffer, NetPacketBuffer.this.position, dest, count, NetPacketBuffer.this.remaining);
                     NetPacketBuffer.this.position += NetPacketBuffer.this.remaining;
                     count += NetPacketBuffer.this.remaining;
                     chunkLength -= NetPacketBuffer.this.remaining;
                     NetPacketBuffer.this.remaining = 0;
                     NetPacketBuffer.this.fillBuffer();
                     System.arraycopy(NetPacketBuffer.this.buffer, NetPacketBuffer.this.position, dest, count, chunkLength);
                     NetPacketBuffer.this.position += chunkLength;
                     count += chunkLength;
                     NetPacketBuffer.this.remaining -= chunkLength;
                  }

                  return count - offset;
               } else {
                  // The lead bytes 0, 253 and 255 carry no data and are reported as end of stream.
                  return -1;
               }
            } catch (Exception e) {
               throw new IOException(e);
            }
         }
      }
   }
}
