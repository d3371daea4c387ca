/*
 * Turns outgoing request and response packets into framed Netty buffers; other messages pass
 * through unchanged. encode picks encodeRequest or encodeResponse, which build a preamble and a
 * body, then encodeHeader writes a fixed 24-byte header sized from their writer indexes, and the
 * three are wrapped into one buffer. Each value goes out as a type byte, with the NULL bit or'ed
 * in when the value is null, followed by its data. The size helpers (encodeLengthLength,
 * encodeInt32Length, encodeStringLength) must match the writers byte for byte, because
 * fixed-capacity buffers are allocated from their results.
 */
package com.qualabex.wlp.impl;

import com.qualabex.wlp.Octet;
import com.qualabex.wlp.Version;

import java.math.BigDecimal;
import java.util.Date;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sharable is possible because the only instance state is the final reference set in the
 * constructor, so one encoder can sit in every pipeline.
 */
@ChannelHandler.Sharable
public class DfwlpEncoder extends OneToOneEncoder {

	private static final Logger mLogger = LoggerFactory.getLogger("DF.WireLevelProtocol.Java.Encoder");

	private final WLPImpl mWLP;
	
	public DfwlpEncoder(WLPImpl a_wlp) {
		mWLP = a_wlp;
	}
	
	@Override
	protected Object encode(ChannelHandlerContext a_ctx, Channel a_channel,
			Object a_msg) throws Exception {
		try {
			mLogger.debug("Encoder for channel {} entered.", a_channel.getId());
			// Anything that is not a packet is returned as is, leaving it for handlers further
			// down the pipeline.
			if (false == a_msg instanceof AbstractPacket) {
				mLogger.debug("Encoder for channel {} exiting early.", a_channel.getId());
				return a_msg;
			}
			
			AbstractPacket pkt = (AbstractPacket)a_msg;
			ChannelBuffer transmission;
			// Any packet that is not a DfwlpRequest is cast to DfwlpResponse; any other subclass
			// gives a ClassCastException, which the catch below logs and rethrows.
			if (pkt instanceof DfwlpRequest)
				transmission = encodeRequest((DfwlpRequest)pkt);
			else
				transmission = encodeResponse((DfwlpResponse)pkt);
			
			mLogger.debug("Encoder for channel {} exiting.", a_channel.getId());
			return transmission;
		} catch(Exception e) {
			// The dump is guarded so that a failure while logging cannot replace the original
			// exception, which is always rethrown to Netty.
			try {
				LogException.dumpException(mLogger, e);
			} catch (Throwable t) {
				// do nothing
			}
			throw e;
		}
	}

	protected void encodeBlob(byte[] a_blob, ChannelBuffer a_buffer) {
		// A null blob is the single byte BLOB|NULL with no length; a 3-byte blob takes 6 bytes:
		// type, OCTET marker, 3, then the data.
		if (null == a_blob)
			a_buffer.writeByte(DfwlpType.BLOB.getValue()|DfwlpType.NULL.getValue());
		else {
			a_buffer.writeByte(DfwlpType.BLOB.getValue());
			encodeLength(a_blob.length, a_buffer);
			a_buffer.writeBytes(a_blob);
		}
	}
	
	protected void encodeBoolean(Boolean a_bool, ChannelBuffer a_buffer) {
		if (null == a_bool)
			a_buffer.writeByte(DfwlpType.BOOLEAN.getValue()|DfwlpType.NULL.getValue());
		else {
			a_buffer.writeByte(DfwlpType.BOOLEAN.getValue());
			a_buffer.writeByte(a_bool ? 1 : 0);
		}
	}
	
	protected void encodeDate(Date a_date, ChannelBuffer a_buffer) {
		if (null == a_date)
			a_buffer.writeByte(DfwlpType.DATE.getValue()|DfwlpType.NULL.getValue());
		else {
			a_buffer.writeByte(DfwlpType.DATE.getValue());
			// Dates go out as 8 bytes of milliseconds since the epoch, taken from getTime.
			a_buffer.writeLong(a_date.getTime());
		}
	}
	
	protected void encodeDfwlpObject(DfwlpObject a_obj, ChannelBuffer a_buffer) throws Exception {
		// The value is cast to the Java class that matches the declared wire type, so a mismatched
		// value throws ClassCastException; null values are handled inside each writer.
		switch(a_obj.getType()) {
		case BLOB:			encodeBlob((byte[])a_obj.getValue(), a_buffer); break;
		case BOOLEAN:		encodeBoolean((Boolean)a_obj.getValue(), a_buffer); break;
		case DATE:			encodeDate((Date)a_obj.getValue(), a_buffer); break;
		case DOUBLE:		encodeDouble((Double)a_obj.getValue(), a_buffer); break;
		case INT16:			encodeInt16((Short)a_obj.getValue(), a_buffer); break;
		case INT32:			encodeInt32((Integer)a_obj.getValue(), a_buffer); break;
		case INT64:			encodeInt64((Long)a_obj.getValue(), a_buffer); break;
		case OCTET:			encodeOctet((Octet)a_obj.getValue(), a_buffer); break;
		case REAL:			encodeReal((BigDecimal)a_obj.getValue(), a_buffer); break;
		case ROWSET:		encodeRowSet((AbstractRowSet)a_obj.getValue(), a_buffer); break;
		case STRING:		encodeString((String)a_obj.getValue(), a_buffer); break;
		default:			throw new IllegalArgumentException("Invalid type specifier: 0x"+Integer.toHexString(a_obj.getType().getValue()));
		}
	}
	
	protected void encodeDouble(Double a_double, ChannelBuffer a_buffer) {
		if (null == a_double)
			a_buffer.writeByte(DfwlpType.DOUBLE.getValue()|DfwlpType.NULL.getValue());
		else {
			a_buffer.writeByte(DfwlpType.DOUBLE.getValue());
			// The double's raw IEEE 754 bits are written as an 8-byte long.
			a_buffer.writeLong(Double.doubleToLongBits(a_double));
		}
	}

	protected ChannelBuffer encodeHeader(AbstractPacket a_pkt, int a_preambleL, int a_bodyL) {
		// The 24 bytes are 2 signature, 1 major, 1 minor, 4 and 4 for the lengths, 1 packet kind,
		// 3 zero bytes and 8 for the response id.
		ChannelBuffer buffer = ChannelBuffers.buffer(24);

		buffer.writeShort(DfwlpProtocolConstants.DFWLP_SIGNATURE_EYE);
		buffer.writeByte(Version.VERSION_BASE.getMajor());
		buffer.writeByte(Version.VERSION_BASE.getMinor());
		// Both int fields carry preamble plus body; for a 20-byte preamble and a 2-byte body each
		// holds 22.
		buffer.writeInt(a_preambleL+a_bodyL);
		buffer.writeInt(a_preambleL+a_bodyL);
		if (a_pkt instanceof DfwlpRequest)
			buffer.writeByte(DfwlpProtocolConstants.DFWLP_REQUEST_PACKET);
		else
			buffer.writeByte(DfwlpProtocolConstants.DFWLP_RESPONSE_PACKET);

		// Three zero bytes bring the header to 16 bytes before the 8-byte response id.
		buffer.writeByte(0);
		buffer.writeByte(0);
		buffer.writeByte(0);
		buffer.writeLong(a_pkt.getResponseId());
		
		return buffer;
	}
	
	protected void encodeInt16(Short a_int16, ChannelBuffer a_buffer) {
		if (null == a_int16)
			a_buffer.writeByte(DfwlpType.INT16.getValue()|DfwlpType.NULL.getValue());
		else {
			a_buffer.writeByte(DfwlpType.INT16.getValue());
			a_buffer.writeShort(a_int16.intValue());
		}
	}
	
	protected void encodeInt32(Integer a_int32, ChannelBuffer a_buffer) {
		if (null == a_int32)
			a_buffer.writeByte(DfwlpType.INT32.getValue()|DfwlpType.NULL.getValue());
		else {
			a_buffer.writeByte(DfwlpType.INT32.getValue());
			a_buffer.writeInt(a_int32);
		}		
	}
	
	/**
	 * Must agree with encodeInt32: a null is only the type byte, while a value adds 4 bytes.
	 */
	protected int encodeInt32Length(Integer a_int32) {
		if (null == a_int32)
			return 1;
		return 5;
	}
	
	protected void encodeInt64(Long a_int64, ChannelBuffer a_buffer) {
		if (null == a_int64)
			a_buffer.writeByte(DfwlpType.INT64.getValue()|DfwlpType.NULL.getValue());
		else {
			a_buffer.writeByte(DfwlpType.INT64.getValue());
			a_buffer.writeLong(a_int64.longValue());
		}
	}

	protected void encodeLength(int a_length, ChannelBuffer a_buffer) {
		// Lengths up to 255 take 2 bytes (OCTET marker plus one byte); larger ones take 5 (INT32
		// marker plus an int), so 255 gives 2 bytes and 256 gives 5.
		if (255 < a_length) {
			a_buffer.writeByte(DfwlpType.INT32.getValue());
			a_buffer.writeInt(a_length);
		} else {
			a_buffer.writeByte(DfwlpType.OCTET.getValue());
			a_buffer.writeByte(a_length);
		}
	}

	/**
	 * Repeats encodeLength's branch so callers can size fixed buffers in advance.
	 */
	protected int encodeLengthLength(int a_length) {
		if (255 < a_length)
			return 5;
		return 2;
	}

	protected void encodeOctet(Octet a_octet, ChannelBuffer a_buffer) {
		if (null == a_octet)
			a_buffer.writeByte(DfwlpType.OCTET.getValue()|DfwlpType.NULL.getValue());
		else {
			a_buffer.writeByte(DfwlpType.OCTET.getValue());
			a_buffer.writeByte(a_octet.intValue());
		}
	}
	
	protected ChannelBuffer encodePayload(AbstractPacket a_pkt) throws Exception {
		int l;
		ChannelBuffer buffer;
		// With no parameters the buffer is sized exactly for the count, 2 bytes (OCTET marker and
		// 0); otherwise a dynamic buffer starting at 32 KiB grows as objects are written.
		if (0 == (l = a_pkt.getParameterCount())) {
			buffer = ChannelBuffers.buffer(encodeLengthLength(l));
		} else
			buffer = ChannelBuffers.dynamicBuffer(32*1024);
		
		// The parameter count comes first, then each parameter in index order.
		encodeLength(l, buffer);
		
		for(int i=0; i<l; ++i)
			encodeDfwlpObject(a_pkt.getDfwlpObject(i), buffer);
        
		return buffer;
	}
		
	protected void encodeReal(BigDecimal a_real, ChannelBuffer a_buffer) throws Exception {
		if (null == a_real)
			a_buffer.writeByte(DfwlpType.REAL.getValue()|DfwlpType.NULL.getValue());
		else {
			a_buffer.writeByte(DfwlpType.REAL.getValue());
			// A real carries its own REAL byte and then a full STRING encoding of its decimal
			// text, so 1.5 becomes REAL, STRING, OCTET, 4, '1', '.', '5', 0.
			encodeString(a_real.toString(), a_buffer);
		}
	}

	protected ChannelBuffer encodeRequest(DfwlpRequest a_req) throws Exception {
		// The preamble buffer is allocated at exactly the size encodeStringLength predicts for the
		// two names, so the writes fill it completely.
		ChannelBuffer body = encodePayload(a_req);

		int preambleL = encodeStringLength(a_req.getClassName());
		preambleL += encodeStringLength(a_req.getMethodName());
        ChannelBuffer preamble = ChannelBuffers.buffer(preambleL);
        encodeString(a_req.getClassName(), preamble);
        encodeString(a_req.getMethodName(), preamble);

        // The buffers start at index 0, so each writer index equals the number of bytes written.
        ChannelBuffer header = encodeHeader(a_req, preamble.writerIndex(), body.writerIndex());
		
		return ChannelBuffers.wrappedBuffer(header, preamble, body);
	}
	
	protected ChannelBuffer encodeResponse(DfwlpResponse a_rsp) throws Exception {
		// The error code is always sent in the preamble as a 5-byte INT32, even for successful
		// responses.
		Integer errorCode = new Integer(a_rsp.getErrorCode());
		int bufferL = encodeInt32Length(errorCode);

	    ChannelBuffer preamble = ChannelBuffers.buffer(bufferL);
	    encodeInt32(errorCode, preamble);
	    
	    ChannelBuffer body;
	    if (a_rsp.isError()) {
	    	// bufferL still includes the 5 preamble bytes, so the body buffer has that much spare
	    	// room; the header and the wrapping use only the bytes actually written.
	    	bufferL += encodeStringLength(a_rsp.getErrorMessage());
	        body = ChannelBuffers.buffer(bufferL);
	        encodeString(a_rsp.getErrorMessage(), body);
	    } else
	        body = encodePayload(a_rsp);
	    
	    ChannelBuffer header = encodeHeader(a_rsp, preamble.writerIndex(), body.writerIndex());
	    
	    return ChannelBuffers.wrappedBuffer(header, preamble, body);
	}

	protected void encodeRowSet(AbstractRowSet a_rowSet, ChannelBuffer a_buffer) throws Exception {
		if (null == a_rowSet)
			a_buffer.writeByte(DfwlpType.ROWSET.getValue()|DfwlpType.NULL.getValue());
		else {
			a_buffer.writeByte(DfwlpType.ROWSET.getValue());
			
			// One object is reused for every cell and reset with setObjectAndType, avoiding an
			// allocation per cell.
			DfwlpObject obj = new DfwlpObject(null, DfwlpType.STRING);

			int rows = a_rowSet.getRowCount();

			// Record the location of the buffer prior to writing the rowset dataset length.
			int ndxBeforeLength = a_buffer.writerIndex();
			// The zero placeholder is an INT32 (5 bytes), the same size as the final value, so the
			// later rewrite overwrites it exactly; the stored length excludes these 5 bytes.
			encodeInt32(0, a_buffer); // fill in later
			int ndxAfterLength = a_buffer.writerIndex();

			// Encode the number of rows:
			encodeLength(rows, a_buffer);

			// Encode the datatypes:
			DfwlpType[] wireTypes = a_rowSet.getWLPColumnTypes();
			int columns = a_rowSet.getColumnCount();
			byte[] bytes = new byte[columns];
			int i;
			// The column wire types are sent once as a blob, one byte per column.
			for(i=0; i<columns; ++i)
				bytes[i] = (byte)wireTypes[i].getValue();
			encodeBlob(bytes, a_buffer);

			// Encode individual fields:
			for(i=0; i<rows; ++i) {
				// Cells are written row by row, each with its column's wire type, so a null cell
				// becomes that type's NULL byte.
				for(int j=0; j<a_rowSet.getColumnCount(); ++j) {
					obj.setObjectAndType(a_rowSet.getObject(i,j), wireTypes[j]);
					encodeDfwlpObject(obj, a_buffer);
				}
			}
			
			int endOfRowSet = a_buffer.writerIndex();
			
			// Back up to where we wrote an empty length and fill it in.
			a_buffer.writerIndex(ndxBeforeLength);
			// If 40 bytes were written after the length field, INT32 40 goes into the saved slot,
			// and the writer index is then restored to the end of the rowset.
			encodeInt32(endOfRowSet-ndxAfterLength, a_buffer);

			// Move the writerIndex back to the end of the rowset:
			a_buffer.writerIndex(endOfRowSet);
		}
	}

	protected void encodeString(String a_string, ChannelBuffer a_buffer) throws Exception {
		if (null == a_string)
			a_buffer.writeByte(DfwlpType.STRING.getValue()|DfwlpType.NULL.getValue());
		else {
			a_buffer.writeByte(DfwlpType.STRING.getValue());
			
			// The length counts the UTF-8 bytes plus the trailing zero, so "ab" takes 6 bytes:
			// STRING, OCTET, 3, 'a', 'b', 0.
			byte[] bytes = a_string.getBytes("UTF-8");
			encodeLength(bytes.length+1, a_buffer);
			a_buffer.writeBytes(bytes);
			a_buffer.writeByte(0);   // null terminator
		}
	}
	
	protected int encodeStringLength(String a_string) throws Exception {
		if (null == a_string)
			return 1;

		int n = a_string.getBytes("UTF-8").length+1;
		// Type byte plus data plus length prefix; for "ab" that is 1 + 3 + 2 = 6, matching
		// encodeString.
		return 1 + n + encodeLengthLength(n);
	}
}
