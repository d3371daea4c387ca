/*
 * Maps 16-byte BinaryValue GUIDs to and from their UUID text form. The Object-typed overrides cast
 * their arguments and hand off to typed helpers. toJava parses with parseGuid, toNative and
 * toStringValue render through toGuidString, the query methods use formatQueryGuid, and toString
 * gives a binary dump from StringFormatter. The private helpers guidToBytes and bytesToGuid put
 * the UUID's high 64 bits in bytes 0 to 7 and its low bits in bytes 8 to 15, most significant byte
 * first, so bytes survive a round trip. Conversion failures come out as field syntax errors.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

import java.util.UUID;
import com.ellefen.jdbc.sforce.phoenix.api.ConversionContext;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.FieldDescriptor;
import com.ellefen.jdbc.sforce.phoenix.api.type.BinaryValue;
import com.ellefen.jdbc.sforce.phoenix.api.type.StringFormatter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueConverter;
import com.ellefen.jdbc.sforce.phoenix.api.type.FormattingStyle;

/**
 * Converts between GUID strings and their 16-byte binary form.
 */
public class UuidConverter extends AbstractTypeConverter
{
	public static final UuidConverter instance = new UuidConverter();

	@Override
	public Object formatForQuery(final Object value, final FieldDescriptor field, final ConversionContext cfg) throws ApiException
	{
		return formatQueryGuid((BinaryValue) value, field, cfg);
	}
	
	@Override
	public Object toStringValue(final Object value, final FieldDescriptor field, final ConversionContext cfg) throws ApiException
	{
		return toGuidString((BinaryValue) value, field, cfg);
	}

	@Override
	public String toString(final Object value, final Object field, final Object cfg) throws ApiException
	{
		return formatStringGuid((BinaryValue) value, (FieldDescriptor) field, (ConversionContext) cfg);
	}

	@Override
	public Object toQuery(final Object value, final Object field, final Object cfg) throws ApiException
	{
		return formatQueryGuid((BinaryValue) value, (FieldDescriptor) field, (ConversionContext) cfg);
	}

	@Override
	public Object toNative(final Object value, final Object field, final Object cfg) throws ApiException
	{
		return toGuidString((BinaryValue) value, (FieldDescriptor) field, (ConversionContext) cfg);
	}

	@Override
	public Object toJava(final Object value, final Object field, final Object cfg) throws ApiException
	{
		return parseGuid(value, (FieldDescriptor) field, (ConversionContext) cfg);
	}

	/**
	 * Parses a GUID string, plain or in guid'...' form, into its binary value.
	 */
	public BinaryValue parseGuid(final Object v, final FieldDescriptor field, final ConversionContext cfg) throws ApiException
	{
		String s = (String) v;
		// A Java null and the text "null" both decode to null, which matches the "null" token that
		// formatQueryGuid emits.
		if (s == null || s.equals("null")) {
			return null;
		}
		// The length check above 5 keeps the prefix and the closing quote from overlapping. The
		// bare string guid' starts and ends as required, but substring(5, 4) would throw on it.
		if (s.length() > 5 && s.startsWith("guid'") && s.endsWith("'")) {
			s = s.substring(5, s.length() - 1);
		}
		byte [] bytes;

		try {
			// Malformed text is rethrown as a field syntax error that carries the string after the
			// prefix was stripped.
			bytes = guidToBytes(s);
		} catch (IllegalArgumentException e) {
			throw ErrorFactory.fieldSyntaxError(cfg, field, e, s);
		}

		return ValueConverter.wrapBytes(bytes);
	}

	public Object toGuidString(final BinaryValue bin, final FieldDescriptor field, final ConversionContext cfg) throws ApiException
	{
		if (bin == null) {
			return null;
		}
		try {
			return bytesToGuid(bin.getBytes());
		} catch (IllegalArgumentException e) {
			// A buffer of the wrong length is reported together with the bytes as
			// StringFormatter.formatBinary renders them.
			throw ErrorFactory.fieldSyntaxError(cfg, field, e, StringFormatter.formatBinary(bin, 64));
		}
	}

	public Object formatQueryGuid(final BinaryValue bin, final FieldDescriptor field, final ConversionContext cfg) throws ApiException
	{
		String s;
		if (bin == null) {
			// Null gives the bare token "null" whatever the formatting style.
			return "null";
		} else {
			try {
				s = bytesToGuid(bin.getBytes());
			} catch (IllegalArgumentException e) {
				throw ErrorFactory.fieldSyntaxError(cfg, field, e, StringFormatter.formatBinary(bin, 64));
			}
		}
		// TYPED_LITERAL wraps the text as guid'...', the same form that parseGuid strips. Other
		// styles return the bare UUID text.
		if (field.getNativeType().getFormatting() == FormattingStyle.TYPED_LITERAL) {
			return "guid'" + s + "'";
		} else {
			return s;
		}
	}

	public String formatStringGuid(final BinaryValue s, final FieldDescriptor field, final ConversionContext cfg) throws ApiException
	{
		// The display form is the raw binary rendering, not the GUID text that toGuidString
		// produces.
		return StringFormatter.formatBinary(s, 64);
	}

	/*
	 * Bytes <-> Guid functions
	 */

	private static byte[] guidToBytes(String guid) throws IllegalArgumentException
	{
		final UUID uuid;
		
		try {
			uuid = UUID.fromString(guid);
		} catch (IllegalArgumentException e) {
			throw e;
		}

		// UUID stores 128-bit value into two long values.
		final long msb = uuid.getMostSignificantBits();
		final long lsb = uuid.getLeastSignificantBits();

		// Bytes are written big-endian, msb first and then lsb. For example,
		// 00112233-4455-6677-8899-aabbccddeeff gives the bytes 00, 11, and so on up to ff, in that
		// order.
		byte[] buffer = new byte[16];

		buffer[0] = (byte) (msb >> 56);
		buffer[1] = (byte) (msb >> 48);
		buffer[2] = (byte) (msb >> 40);
		buffer[3] = (byte) (msb >> 32);
		buffer[4] = (byte) (msb >> 24);
		buffer[5] = (byte) (msb >> 16);
		buffer[6] = (byte) (msb >> 8);
		buffer[7] = (byte) (msb);
		buffer[8] = (byte) (lsb >> 56);
		buffer[9] = (byte) (lsb >> 48);
		buffer[10] = (byte) (lsb >> 40);
		buffer[11] = (byte) (lsb >> 32);
		buffer[12] = (byte) (lsb >> 24);
		buffer[13] = (byte) (lsb >> 16);
		buffer[14] = (byte) (lsb >> 8);
		buffer[15] = (byte) (lsb);

		return buffer;
	}

	private static String bytesToGuid(byte[] buffer) throws IllegalArgumentException
	{
		// Only exactly 16 bytes make a UUID. Any other length throws, and the callers turn that
		// into a field syntax error.
		if (buffer.length != 16) {
			throw new IllegalArgumentException();
		}
		// Masking each byte with 0xFFL stops sign extension; without it, byte 0x80 would widen to
		// a negative long and set all the upper bits.
		long msb = (buffer[0] & 0xFFL) << 56 | (buffer[1] & 0xFFL) << 48 | (buffer[2] & 0xFFL) << 40 | (buffer[3] & 0xFFL) << 32
			| (buffer[4] & 0xFFL) << 24 | (buffer[5] & 0xFFL) << 16 | (buffer[6] & 0xFFL) << 8 | (buffer[7] & 0xFFL);
		long lsb = (buffer[8] & 0xFFL) << 56 | (buffer[9] & 0xFFL) << 48 | (buffer[10] & 0xFFL) << 40 | (buffer[11] & 0xFFL) << 32
			| (buffer[12] & 0xFFL) << 24 | (buffer[13] & 0xFFL) << 16 | (buffer[14] & 0xFFL) << 8 | (buffer[15] & 0xFFL);
		UUID uuid = new UUID(msb, lsb);
		return uuid.toString();
	}
}
