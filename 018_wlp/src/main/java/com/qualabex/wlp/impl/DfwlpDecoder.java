/*
 * Decodes the framed wire protocol into request and response packets inside a Netty 3 replaying
 * decoder. decodeHeader checks a fixed 24-byte header, builds the packet, attaches it to the
 * channel context and picks the first state. decode then runs a state loop in which ParameterType
 * reads one typed value and hands control back to a state popped from the packet's decode-state
 * stack. When the buffer runs short, the replaying decoder rewinds to the last checkpoint and
 * calls decode again, so the packet lives in the context attachment while locals restart empty.
 * Each finished packet is answered here, queued on the client, or handed to the client as a
 * response.
 */
package com.qualabex.wlp.impl;

import com.qualabex.wlp.Octet;
import com.qualabex.wlp.Version;

import java.math.BigDecimal;
import java.net.ProtocolException;
import java.util.Date;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.handler.codec.replay.ReplayingDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DfwlpDecoder extends ReplayingDecoder<DfwlpDecoderState>
{
	/**
	 * Cached enum array that turns the integer ordinals popped from a packet's decode-state stack
	 * back into states.
	 */
	private static final DfwlpDecoderState[] mDecoderValues = DfwlpDecoderState.values();
	private static final Logger mLogger = LoggerFactory.getLogger("DF.WireLevelProtocol.Java.Decoder");
	private final WLPImpl mWLP;
	/**
	 * Body length from the most recent header; ParameterLength rejects any value length above it.
	 */
	private int mPacketLength;

	public DfwlpDecoder(DfwlpDecoderState pInitialState, WLPImpl pWLP)
	{
		super(pInitialState);
		mWLP = pWLP;
	}

	@Override
	protected Object decode(ChannelHandlerContext pContext,
							Channel pChannel,
							ChannelBuffer pBuffer,
							DfwlpDecoderState pState) throws Error, Exception
	{
		AbstractPacket packet = null;

		DfwlpObject dfPayload = null;
		byte[] byteData = null;
		FixedRowSet rowSet = null;

		try
		{
			mLogger.debug("Decoder for channel {} entered with state {}",
						  pChannel.getId(),
						  pState);

			// On a replayed call this recovers the packet built by an earlier call, while
			// dfPayload, byteData and rowSet start null again.
			packet = (AbstractPacket) pContext.getAttachment();

			// Each state either reads from the buffer or consumes the dfPayload that ParameterType
			// left; checkpoint marks where a replay resumes, so bytes consumed before it are not
			// read again.
			while (DfwlpDecoderState.Finished != pState)
			{
				switch (pState)
				{
				case Start:
					pState = decodeHeader(pContext, pChannel, pBuffer);
					packet = (AbstractPacket) pContext.getAttachment();
					break;
				case ReturnCode:
					((DfwlpResponse)packet).setErrorCode(decodeInteger(pBuffer));
					// A zero code means the response carries parameters; any other code is
					// followed by one typed value, the error message, which ErrorMessage picks up
					// once ParameterType pops it.
					if (((DfwlpResponse)packet).getErrorCode() == 0)
					{
						pState = DfwlpDecoderState.ParameterCount;
						checkpoint(pState);
					}
					else
					{
						packet.pushDecodeState(DfwlpDecoderState.ErrorMessage.ordinal());
						pState = DfwlpDecoderState.ParameterType;
						checkpoint(pState);
					}
					break;
				case ErrorMessage:
					if (null == dfPayload)
					{
						throw new ProtocolException("Expected error string, found null.");
					}
					if (DfwlpType.STRING != dfPayload.getType())
					{
						throw new ProtocolException("Expected error string, found 0x" + Integer.toHexString(dfPayload.getType().getValue()));
					}
					((DfwlpResponse)packet).setErrorMessage((String) dfPayload.getValue());

					pState = DfwlpDecoderState.Finished;
					checkpoint(pState);
					break;
				case ClassName:
					if (null == dfPayload)
					{
						throw new ProtocolException("Expected name, found null.");
					}
					if (DfwlpType.STRING != dfPayload.getType())
					{
						throw new ProtocolException("Expected name, found 0x" + Integer.toHexString(dfPayload.getType().getValue()));
					}
					((DfwlpRequest)packet).setClassName((String) dfPayload.getValue());

					// The method name is read by the same ParameterType step, which then returns
					// here through the pushed MethodName state.
					packet.pushDecodeState(DfwlpDecoderState.MethodName.ordinal());
					pState = DfwlpDecoderState.ParameterType;
					checkpoint(pState);
					break;
				case MethodName:
					if (null == dfPayload)
					{
						throw new ProtocolException("Expected name, found null.");
					}
					if (DfwlpType.STRING != dfPayload.getType())
					{
						throw new ProtocolException("Expected name, found 0x" + Integer.toHexString(dfPayload.getType().getValue()));
					}
					((DfwlpRequest)packet).setMethodName((String) dfPayload.getValue());

					dfPayload = null;

					// There is no break, so control falls straight into ParameterCount and then
					// Parameters in the same pass.
					pState = DfwlpDecoderState.ParameterCount;
					checkpoint(pState);
				// Reached from a successful ReturnCode or by fall-through from MethodName; the
				// count arrives as a typed integer.
				case ParameterCount:
					packet.setParameterExpected(decodeInteger(pBuffer));
					pState = DfwlpDecoderState.Parameters;
					checkpoint(pState);
				case Parameters:
					// Stores the value just read by ParameterType. Row sets are added in
					// ProcessingRowSetRows and arrive here with dfPayload null, so they are not
					// added twice. Example: with 2 expected, Parameters runs three times and
					// pushes itself twice before the count matches.
					if (null != dfPayload)
					{
						packet.addParameter(dfPayload);
						dfPayload = null;
					}
					if (packet.getParameterCount() == packet.getParameterExpected())
					{
						pState = DfwlpDecoderState.Finished;
						// setState rather than checkpoint; the loop exits at once and reads
						// nothing more.
						setState(pState);
						break;
					}
					else
					{
						packet.pushDecodeState(pState.ordinal());
						pState = DfwlpDecoderState.ParameterType;
						checkpoint(pState);
					}
					break;
				case ParameterType:
					// The type byte may carry the NULL flag, which is masked off so the remaining
					// bits select the type; a null value reads no payload bytes.
					int dfType = pBuffer.readUnsignedByte();
					boolean isNull = false;

					if (0 != (dfType & DfwlpType.NULL.getValue()))
					{
						isNull = true;
						dfType &= ~DfwlpType.NULL.getValue();
					}

					if (isNull)
					{
						dfPayload = new DfwlpObject(null, DfwlpType.wireToType(dfType));
						pState = mDecoderValues[packet.popDecodeState()];
						checkpoint(pState);
					}
					else if (DfwlpType.BOOLEAN.getValue() == dfType)
					{
						// Any nonzero byte decodes as true.
						if (0 == pBuffer.readByte())
						{
							dfPayload = new DfwlpObject(false, DfwlpType.BOOLEAN);
						}
						else
						{
							dfPayload = new DfwlpObject(true, DfwlpType.BOOLEAN);
						}
						pState = mDecoderValues[packet.popDecodeState()];
						checkpoint(pState);
					}
					else if (DfwlpType.DATE.getValue() == dfType)
					{
						// The eight bytes are passed to Date as milliseconds since the epoch.
						long value = pBuffer.readLong();
						dfPayload = new DfwlpObject(new Date(value), DfwlpType.DATE);
						pState = mDecoderValues[packet.popDecodeState()];
						checkpoint(pState);
					}
					else if (DfwlpType.DOUBLE.getValue() == dfType)
					{
						long value = pBuffer.readLong();
						dfPayload = new DfwlpObject(Double.longBitsToDouble(value), DfwlpType.DOUBLE);
						pState = mDecoderValues[packet.popDecodeState()];
						checkpoint(pState);
					}
					else if (DfwlpType.INT16.getValue() == dfType)
					{
						// readShort sign-extends, so the wire value is a signed 16-bit integer.
						int value = pBuffer.readShort();
						dfPayload = new DfwlpObject((short) value, DfwlpType.INT16);
						pState = mDecoderValues[packet.popDecodeState()];
						checkpoint(pState);
					}
					else if (DfwlpType.INT32.getValue() == dfType)
					{
						int value = pBuffer.readInt();
						dfPayload = new DfwlpObject(value, DfwlpType.INT32);
						pState = mDecoderValues[packet.popDecodeState()];
						checkpoint(pState);
					}
					else if (DfwlpType.INT64.getValue() == dfType)
					{
						long value = pBuffer.readLong();
						dfPayload = new DfwlpObject(value, DfwlpType.INT64);
						pState = mDecoderValues[packet.popDecodeState()];
						checkpoint(pState);
					}
					else if (DfwlpType.OCTET.getValue() == dfType)
					{
						int value = pBuffer.readUnsignedByte();
						dfPayload = new DfwlpObject(new Octet(value), DfwlpType.OCTET);
						pState = mDecoderValues[packet.popDecodeState()];
						checkpoint(pState);
					}
					else if (DfwlpType.BLOB.getValue() == dfType)
					{
						// Blobs and strings share ParameterLength, which fills byteData and then
						// pops the processing state pushed here to wrap it.
						packet.pushDecodeState(DfwlpDecoderState.ProcessingBlob.ordinal());
						pState = DfwlpDecoderState.ParameterLength;
						checkpoint(pState);
					}
					else if (DfwlpType.REAL.getValue() == dfType)
					{
						// The value follows as a further typed object, converted once it has been read
						packet.pushDecodeState(DfwlpDecoderState.ProcessingReal.ordinal());
						// pState is left as ParameterType, so the next pass reads another type
						// byte; ProcessingReal then parses that value as a BigDecimal.
						checkpoint(pState);
					}
					else if (DfwlpType.ROWSET.getValue() == dfType)
					{
						// Leading integer is read and skipped
						decodeInteger(pBuffer);

						// Nothing is pushed here, so once the row set is complete, control returns
						// to the state pushed before its type byte, such as Parameters.
						pState = DfwlpDecoderState.ProcessingRowSetRows;
						checkpoint(pState);
					}
					else if (DfwlpType.STRING.getValue() == dfType)
					{
						packet.pushDecodeState(DfwlpDecoderState.ProcessingString.ordinal());
						pState = DfwlpDecoderState.ParameterLength;
						checkpoint(pState);
					}
					else
					{
						throw new ProtocolException("Invalid type specifier: 0x" + Integer.toHexString(dfType));
					}
					break;
				case ParameterLength:
					int length = decodeInteger(pBuffer);
					// A negative length, or one larger than the header's body length, is rejected
					// before anything is sliced.
					if (0 > length || mPacketLength < length)
					{
						throw new ProtocolException("Invalid parameter length: " + length);
					}

					// Wait for the whole value to arrive before allocating storage for it
					ChannelBuffer valueBuffer = pBuffer.readSlice(length);
					byteData = new byte[length];
					valueBuffer.getBytes(valueBuffer.readerIndex(), byteData);

					// The popped state is ProcessingBlob or ProcessingString, which wrap byteData
					// in the next pass without reading the buffer.
					pState = mDecoderValues[packet.popDecodeState()];
					checkpoint(pState);
					break;
				case ProcessingBlob:
					// No checkpoint is needed because the popped state runs in this same pass.
					dfPayload = new DfwlpObject(byteData, DfwlpType.BLOB);
					pState = mDecoderValues[packet.popDecodeState()];
					break;
				case ProcessingReal:
					// The cast requires that the value read after the REAL type byte was a string.
					BigDecimal bigDecimal = new BigDecimal((String)dfPayload.getValue());
					dfPayload.setObjectAndType(bigDecimal, DfwlpType.REAL);
					pState = mDecoderValues[packet.popDecodeState()];
					break;
				case ProcessingRowSetRows:
					// The row count is a typed integer read right after the skipped leading
					// integer.
					length = decodeInteger(pBuffer);			
					if (0 > length)
					{
						throw new ProtocolException("Invalid row count: " + length);
					}
				
					// The row set is added to the packet before its columns and cells are read, so
					// a replayed call can find it again through getInPlayRowSet.
					rowSet = new FixedRowSet(length);
					dfPayload = new DfwlpObject(rowSet, DfwlpType.ROWSET);
					packet.addParameter(dfPayload);
					dfPayload = null;
					
					packet.pushDecodeState(DfwlpDecoderState.ProcessingRowSetColumns.ordinal());
					pState = DfwlpDecoderState.ParameterType;
					checkpoint(pState);
					break;
				case ProcessingRowSetColumns:
					// Column types arrive as one blob value read through ParameterType and
					// ParameterLength.
					if (DfwlpType.BLOB != dfPayload.getType())
					{
						throw new ProtocolException("Expected column types, found 0x" + Integer.toHexString(dfPayload.getType().getValue()));
					}
					if (null == rowSet)
					{
						rowSet = getInPlayRowSet(packet);
					}
					rowSet.setColumnTypes((byte[])dfPayload.getValue());
					dfPayload = null;
					
					// With zero rows no cells are read, and decoding goes straight to Parameters.
					if (0 < rowSet.getRowCount())
					{
						packet.pushDecodeState(DfwlpDecoderState.ProcessingRowSet.ordinal());
						pState = DfwlpDecoderState.ParameterType;
						checkpoint(pState);
					}
					else
					{
						pState = DfwlpDecoderState.Parameters;
						checkpoint(pState);
					}
					break;
				case ProcessingRowSet:
					if (null == rowSet)
					{
						rowSet = getInPlayRowSet(packet);
					}
					if (null != dfPayload)
					{
						// Each typed value read by ParameterType becomes the next cell; this state
						// pushes itself until isFull reports that every cell is set.
						rowSet.setNextObject(dfPayload.getValue());
						dfPayload = null;
					}
					if (rowSet.isFull())
					{
						rowSet = null;
						pState = mDecoderValues[packet.popDecodeState()];
					}
					else
					{
						packet.pushDecodeState(pState.ordinal());
						pState = DfwlpDecoderState.ParameterType;
						checkpoint(pState);
					}
					break;
				case ProcessingString:
					// The last byte of the value is dropped, so a length of 6 yields a 5-byte
					// UTF-8 string.
					dfPayload = new DfwlpObject(new String(byteData, 0, byteData.length - 1, "UTF-8"), DfwlpType.STRING);
					pState = mDecoderValues[packet.popDecodeState()];
					break;
				default:
					break;
				}
			}

			// Resetting to Start and clearing the attachment lets the next packet on this channel
			// begin with a fresh header.
			setState(DfwlpDecoderState.Start);
			pContext.setAttachment(null);

			if (packet instanceof DfwlpRequest)
			{
				DfwlpRequest request = (DfwlpRequest)packet;

				// Requests to the connection class are answered inside the decoder and, with
				// packet set to null, never passed up the pipeline.
				if (packet.getClassName().equals(DfwlpProtocolConstants.CLASS_CONNECTION))
				{
					if (packet.getMethodName().equals(DfwlpProtocolConstants.METHOD_CONNECTION_CANCEL_REQUEST))
					{
						DfwlpClient client = packet.getClient();

						// Parameter 0 holds the id of the request to cancel; a plain response
						// follows if the client cancelled it, otherwise error code 10.
						if (client.cancel((Long)packet.getParameter(0)))
						{
							request.respond(request.createResponse());
						}
						else
						{
							request.respondWithError(10, "The request to cancel was not found.");
						}
					}
					else if (packet.getMethodName().equals(DfwlpProtocolConstants.METHOD_CONNECTION_CLOSE))
					{
						mLogger.debug("Decoder for channel {} handling close request", pChannel.getId());
						pChannel.close();
					}
					else if (packet.getMethodName().equals(DfwlpProtocolConstants.METHOD_CONNECTION_HANDSHAKE) ||
							 packet.getMethodName().equals(DfwlpProtocolConstants.METHOD_CONNECTION_AUTHENTICATE))
					{
						request.respondWithError(2, "The '" + packet.getMethodName() + "' is not supported.");
					}
					else
					{
						request.respondWithError(4, "Unable to locate '" + packet.getMethodName() + "'.");
					}

					packet = null;
				}
				else
				{
					mLogger.debug("Decoder for channel {} exiting with Request.", pChannel.getId());
					// Other requests are queued on the client and also returned up the pipeline.
					request.getClient().addRequest(request);
				}
			}
			else
			{
				mLogger.debug("Decoder for channel {} exiting with Response.", pChannel.getId());
				// Responses go to the client and are not returned, so nothing further in the
				// pipeline sees them.
				DfwlpClient client = packet.getClient();
				client.handleResponse((DfwlpResponse) packet);
				packet = null;
			}
		}
		catch (Error e)
		{
			// Errors include the replaying decoder's signal that more bytes are needed; they are
			// rethrown without closing the channel so decoding resumes from the checkpoint.
			mLogger.debug("Decoder for channel {} exiting with state {}.", pChannel.getId(), getState());
			throw e;
		}
		catch (Exception e)
		{
			// Any other failure is logged, closes the channel and is then rethrown.
			try
			{
				LogException.dumpException(mLogger, e);
			}
			catch (Throwable t)
			{
				//Ignore any logging errors
			}
			pChannel.close();
			throw e;
		}

		return packet;
	}
	
	/**
	 * Reads the header as a 2-byte signature, major and minor bytes, the body length twice, a
	 * packet-type byte, 3 zero bytes and an 8-byte response id: 2+1+1+4+4+1+3+8 = 24 bytes, all
	 * sliced before any check.
	 */
	protected DfwlpDecoderState decodeHeader(ChannelHandlerContext pContext,
							  				 Channel pChannel,
							  				 ChannelBuffer pBuffer) throws Error, Exception
	{
		AbstractPacket packet;
		DfwlpDecoderState newState;
		int sig;
		int major;
		int minor;
		int lengthCheck;
		int length;
		int packetType;
		long responseId;
		ChannelBuffer headerBuffer;

		headerBuffer = pBuffer.readSlice(24);

		sig = headerBuffer.readUnsignedShort();
		if (DfwlpProtocolConstants.DFWLP_SIGNATURE_EYE != sig)
		{
			throw new ProtocolException("Unsupported protocol signature: 0x" + Integer.toHexString(sig) + ".");
		}
		major = headerBuffer.readUnsignedByte();
		if (Version.VERSION_BASE.getMajor() != major)
		{
			throw new ProtocolException("Unsupported major protocol level: 0x" + Integer.toHexString(major) + ".");
		}
		minor = headerBuffer.readUnsignedByte();
		if (Version.VERSION_BASE.getMinor() != minor)
		{
			throw new ProtocolException("Unsupported minor protocol level: 0x" + Integer.toHexString(minor) + ".");
		}
		length = headerBuffer.readInt();
		lengthCheck = headerBuffer.readInt();
		if (length != lengthCheck)
		{
			throw new ProtocolException("Corrupt protocol header.");
		}
		mPacketLength = length;
		packetType = headerBuffer.readUnsignedByte();
		if (DfwlpProtocolConstants.DFWLP_REQUEST_PACKET != packetType && DfwlpProtocolConstants.DFWLP_RESPONSE_PACKET != packetType)
		{
			throw new ProtocolException("Unsupported protocol packet: 0x" + Integer.toHexString(packetType) + ".");
		}
		if (0 != headerBuffer.readMedium())
		{
			throw new ProtocolException("Corrupt protocol header.");
		}
		responseId = headerBuffer.readLong();

		// Requests start with ClassName queued behind a type read, while responses start at the
		// return code.
		if (DfwlpProtocolConstants.DFWLP_REQUEST_PACKET == packetType)
		{
			// Requests begin with the class name
			packet = new DfwlpRequest(responseId);
			packet.setClient(mWLP.getClient(pChannel, packet));
			packet.pushDecodeState(DfwlpDecoderState.ClassName.ordinal());

			newState = DfwlpDecoderState.ParameterType;
			checkpoint(newState);
		}
		else
		{
			packet = new DfwlpResponse(responseId);
			packet.setClient(mWLP.getClient(pChannel, packet));

			newState = DfwlpDecoderState.ReturnCode;
			checkpoint(newState);
		}

		// The attachment keeps the packet across replayed and later decode calls until the packet
		// is finished.
		pContext.setAttachment(packet);
		
		return newState;
	}

	/**
	 * Reads a type byte, then 1, 4 or 2 bytes for OCTET, INT32 or INT16. A NULL-flagged integer
	 * consumes only its type byte and returns 0, and any other type throws.
	 */
	protected int decodeInteger(ChannelBuffer pBuffer) throws Error, Exception
	{
		int dfType = pBuffer.readUnsignedByte();
		int answer = 0;
		boolean isNull = false;

		if (0 != (dfType & DfwlpType.NULL.getValue()))
		{
			isNull = true;
			dfType &= ~DfwlpType.NULL.getValue();
		}

		if (DfwlpType.OCTET.getValue() == dfType)
		{
			if (!isNull) answer = pBuffer.readUnsignedByte();
		}
		else if (DfwlpType.INT32.getValue() == dfType)
		{
			if (!isNull) answer = pBuffer.readInt();
		}
		else if (DfwlpType.INT16.getValue() == dfType)
		{
			if (!isNull) answer = pBuffer.readShort();
		}
		else
		{
			throw new ProtocolException("Expected integer, found: 0x" + Integer.toHexString(dfType));
		}

		return answer;
	}

	/**
	 * Any exception raised elsewhere in the pipeline is logged at info level, and the channel is
	 * closed.
	 */
	public void exceptionCaught(ChannelHandlerContext pContext, ExceptionEvent pException)
	{
		Channel channel = pException.getChannel();

		try
		{
			mLogger.info("Unexpected exception from downstream (" + pException.getCause() + ")");
		}
		catch (Throwable t)
		{
			//Ignore any logging failures
		}

		channel.close();
	}

	/**
	 * Recovers the row set being filled after a replay; ProcessingRowSetRows added it as the
	 * packet's last parameter, so anything else in that position is an error.
	 */
	public FixedRowSet getInPlayRowSet(AbstractPacket pRequest) throws Exception
	{
		Object testObject = pRequest.getParameter(pRequest.getParameterCount() - 1);

		if (null == testObject)
		{
			throw new IllegalStateException("Expected an inplay RowSet, found: null");
		}
		if (false == testObject instanceof FixedRowSet)
		{
			throw new IllegalStateException("Expected an inplay RowSet, found: " + testObject.getClass().getCanonicalName());
		}

		return (FixedRowSet) testObject;
	}
}
