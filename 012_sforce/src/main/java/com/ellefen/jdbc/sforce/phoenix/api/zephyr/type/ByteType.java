/*
 * Converts values of a signed one-byte column between the service's text, Java Integer objects,
 * and the strings written into queries and native requests. Incoming text reaches parseByte
 * through toJava: it trims an all-zero fraction, parses the text as a long, checks the range
 * -128..127 and boxes the result to an Integer. Outgoing values enter through the generic
 * overrides, which cast their Object arguments and delegate to the typed toQueryString,
 * toNativeString or toDisplayString. The query and native paths repeat the same range check, so an
 * out-of-range number is reported rather than written.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaField;
import com.ellefen.jdbc.sforce.phoenix.api.type.FormattingStyle;
import com.ellefen.jdbc.sforce.phoenix.api.type.StringFormatter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueConverter;

public class ByteType extends AbstractTypeConverter {

    /**
     * A shared instance; the class declares no instance fields of its own, so callers can reuse
     * it.
     */
    public static final ByteType INSTANCE = new ByteType();

    private static final long MIN_VALUE = -128L;

    private static final long MAX_VALUE = 127L;

    /**
     * Parses a whole number in byte range, returned as an Integer; a fraction
     * made only of zeros, as in "12.00", is dropped first.
     */
    public Integer parseByte(Object value, NativeMetaField field, AbstractRestSession rs) throws ApiException {
        String val = (String)value;
        // Because a '.' is present, the scan below stops at that dot at the latest, so i stays at
        // zero or above when charAt(i) reads it. For example, "12.00" scans back past both zeros
        // to the dot at index 2 and becomes "12"; "1.50" stops at '5', is left unchanged and then
        // fails to parse.
        if (val.indexOf('.') > -1) {
            int i = val.length() - 1;
            for (;;) {
                if (i < 0) {
                    break;
                }
                if (val.charAt(i) != '0') {
                    break;
                }
                --i;
            }
            if (val.charAt(i) == '.') {
                val = val.substring(0, i);
            }
        }
        long v;
        try {
            // Parsing as a long lets text such as "300" parse, so it is reported as out of range
            // rather than as a syntax error.
            v = Long.valueOf(val);
        } catch (NumberFormatException e) {
            // Unparseable text yields null when the field or its native type allows errors to be
            // ignored; otherwise a syntax error is thrown.
            if (field.canIgnoreError() || field.getNativeType().isErrorIgnorable()) {
                return null;
            }
            throw ErrorFactory.fieldSyntaxError(rs, field, e, null);
        }
        if (v < MIN_VALUE) {
            throw rs.getError().fieldValueOutOfRange(value, MIN_VALUE);
        }
        if (v > MAX_VALUE) {
            throw rs.getError().fieldValueOutOfRange(value, MAX_VALUE);
        }
        return ValueConverter.longToInteger(v);
    }

    public Object toNativeString(Integer value, NativeMetaField field, AbstractRestSession rs) throws ApiException {
        // This check runs before asInteger, which narrows with byteValue; without it, 200 would
        // wrap to -56 instead of being rejected.
        if (((int) value) < MIN_VALUE) {
            throw rs.getError().fieldValueOutOfRange(value, MIN_VALUE);
        }
        if (((int) value) > MAX_VALUE) {
            throw rs.getError().fieldValueOutOfRange(value, MAX_VALUE);
        }
        return Integer.toString(asInteger(value, field, rs));
    }

    public Object toQueryString(Integer value, NativeMetaField field, AbstractRestSession rs) throws ApiException {
        // A null value becomes the word null under either literal-style formatting, and an empty
        // string under EMPTY_NULL.
        if (value == null) {
            if (field.getNativeType().getFormatting() == FormattingStyle.TYPED_LITERAL || field.getNativeType().getFormatting() == FormattingStyle.NULL_LITERAL) {
                return "null";
            }
            if (field.getNativeType().getFormatting() == FormattingStyle.EMPTY_NULL) {
                return "";
            }
        }
        if (value < MIN_VALUE) {
            throw rs.getError().fieldValueOutOfRange(value, MIN_VALUE);
        }

        if (value > MAX_VALUE) {
            throw rs.getError().fieldValueOutOfRange(value, MAX_VALUE);
        }
        return Integer.toString(value);
    }

    public String toDisplayString(Integer value, NativeMetaField field, AbstractRestSession rs) throws ApiException {
        return StringFormatter.format(value);
    }

    @Override
    public int asInteger(Object value, NativeMetaField field, AbstractRestSession rs) throws ApiException {
        // byteValue keeps only the low eight bits, so callers rely on a range check done first.
        return ((Number) value).byteValue();
    }

    @Override
    public Object toQueryLiteral(Object value, NativeMetaField field, AbstractRestSession rs) throws ApiException {
        return toQueryString((Integer)value, field, rs);
    }

    @Override
    public Object toNativeValue(Object value, NativeMetaField field, AbstractRestSession rs) throws ApiException {
        return toNativeString((Integer)value, field, rs);
    }

    @Override
    public String toString(Object p_value, Object p_field, Object p_rs) throws ApiException {
        return toDisplayString((Integer)p_value, (NativeMetaField)p_field, (AbstractRestSession)p_rs);
    }

    @Override
    public Object toQuery(Object p_value, Object p_field, Object p_rs) throws ApiException {
        return toQueryString((Integer)p_value, (NativeMetaField)p_field, (AbstractRestSession)p_rs);
    }

    @Override
    public Object toNative(Object p_value, Object p_field, Object p_rs) throws ApiException {
        return toNativeString((Integer)p_value, (NativeMetaField)p_field, (AbstractRestSession)p_rs);
    }

    @Override
    public Object toJava(Object p_value, Object p_field, Object p_rs) throws ApiException {
        // parseByte casts the value to String, so toJava expects the raw text.
        return parseByte(p_value, (NativeMetaField)p_field, (AbstractRestSession)p_rs);
    }
}
