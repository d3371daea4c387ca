package com.qualabex.wlp.impl;

/**
 * Constants for the handshake OPTIONS field.
 *
 */
public class DfwlpHandshakeOptions {

	private DfwlpHandshakeOptions() {
		// Non-instantiable
	}

	/**
	 * All of the options which have values follow.  When the option
	 * code & 0x80, the option has a corresponding value;
	 */
	public static final int OPTION_HAS_VALUE = 0x80;

	/**
	 * The following are valid option values, already including the
	 * previous constant:
	 */
	public static final int DATE = 0x81;
	/**
	 * Each code here has the OPTION_HAS_VALUE bit set, e.g. 0x83 = 0x80 | 0x03, so (code &
	 * OPTION_HAS_VALUE) != 0 tests for a value.
	 */
	public static final int ENCRYPT = 0x83;
	public static final int ENCRYPT_ALG = 0x84;
	public static final int LOCALE = 0x85;
	public static final int REAL = 0x86;
}
