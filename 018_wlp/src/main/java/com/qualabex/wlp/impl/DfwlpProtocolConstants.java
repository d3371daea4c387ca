package com.qualabex.wlp.impl;

/**
 * Constants that are part of the QualaBex Wire Level Protocol.
 * 
 *
 */
public class DfwlpProtocolConstants {

	private DfwlpProtocolConstants() {
		// do nothing
	}
	
	/**
	 * 16 bit constant at the start of each packet.
	 */
	public static final int DFWLP_SIGNATURE_EYE = 'D'<<8 | 'F';

	/**
	 * The encoder writes DFWLP_SIGNATURE_EYE with writeShort. This is the same 16 bits with the
	 * bytes swapped, 0x4446 becoming 0x4644, as seen when the two bytes are read in the other
	 * order.
	 */
	public static final int DFWLP_SIGNATURE_EYE_LE = ((DFWLP_SIGNATURE_EYE>>8) | (DFWLP_SIGNATURE_EYE<<8)) & 0xFFFF;
	
	public static final int DFWLP_REQUEST_PACKET = 1;

	public static final int DFWLP_RESPONSE_PACKET = 2;

	/**
	 * Class name for connection-control requests, used with the method names below.
	 */
	public static final String CLASS_CONNECTION = "..Connection..";
	
	public static final String METHOD_CONNECTION_HANDSHAKE = "handshake";
	
	public static final String METHOD_CONNECTION_AUTHENTICATE = "authenticate";
	
	public static final String METHOD_CONNECTION_CLOSE = "close";

	public static final String METHOD_CONNECTION_CANCEL_REQUEST = "cancelRequest";

	/* Constants used by the ENCRYPT Handshake option. */
	/** No encryption of credentials. */
	public static final String ENCRYPTION_LEVEL_NONE = "NONE";

	/** Credentials encrypted; everything else unencrypted. */
	public static final String ENCRYPTION_LEVEL_CREDENTIALS = "CREDENTIALS";

	/** Everything encrypted on the wire. */
	public static final String ENCRYPTION_LEVEL_EVERYTHING = "EVERYTHING";
	
	public static final int DATE_ON_WIRE_UNIX = 2;
}
