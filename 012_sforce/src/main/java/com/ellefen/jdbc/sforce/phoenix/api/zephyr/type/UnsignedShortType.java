/*
 * Maps a field's text to an Integer in 0..65535 and back. Parsing strips an all-zero fraction,
 * reads the text as a long, then rejects negatives and values above 65535 with range errors;
 * unparseable text becomes null when the field allows ignoring errors, otherwise a syntax error.
 * The query path returns a String with null handled by formatting style, and the native path
 * returns the range-checked Integer. The Object-typed overrides only cast and delegate.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaField;
import com.ellefen.jdbc.sforce.phoenix.api.type.FormattingStyle;
import com.ellefen.jdbc.sforce.phoenix.api.type.StringFormatter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueConverter;

public class UnsignedShortType extends AbstractTypeConverter {
    static public final UnsignedShortType UNSIGNED_SHORT = new UnsignedShortType();
    private static final long MIN_VALUE = 0;
    /**
     * 65535, the largest unsigned 16-bit value.
     */
    private static final long MAX_VALUE = (1L << 16) - 1;

    @Override
    public Object toJava(Object value, Object field, Object restSession) throws ApiException {
        return parseUnsignedShort(value, (NativeMetaField) field, (AbstractRestSession) restSession);
    }

    public Integer parseUnsignedShort(Object value, NativeMetaField field, AbstractRestSession restSession) throws ApiException {
        String scale = (String) value;

        // drop trailing fractional zeros and a bare decimal point
        if (scale.indexOf('.') > -1) {
            // A '.' is present, so the backward walk over '0' characters stops there at the
            // latest: "12.000" and "12." both become "12", while "12.30" stays and fails to parse.
            int sdx = scale.length() - 1;
            while (sdx >= 0 && scale.charAt(sdx) == 48)
                --sdx;

            char c = scale.charAt(sdx);
            if (c == 46)
                scale = scale.substring(0, sdx);
        }

        long lValue;
        try {
            // Only text that is not a valid long, such as "" or "abc", takes the
            // ignore-or-syntax-error path; numbers that fit a long but exceed 65535 go to the
            // range checks.
            lValue = Long.valueOf(scale);
        } catch (NumberFormatException e) {
            if (field.canIgnoreError() || field.getNativeType().isErrorIgnorable())
                return null;

            throw ErrorFactory.fieldSyntaxError(restSession, field, e, null);
        }

        // The range error reports the trimmed text, such as "-3" once a ".0" suffix is removed.
        if (lValue < 0L)
            throw restSession.getError().fieldValueOutOfRange(scale, Long.valueOf(MIN_VALUE));
        if (lValue > 65535L)
            throw restSession.getError().fieldValueOutOfRange(scale, Long.valueOf(MAX_VALUE));
        return ValueConverter.longToInteger(lValue);
    }

    @Override
    public int asInteger(Object value, NativeMetaField field, AbstractRestSession restSession) throws ApiException {
        // Casts to Integer, so a value of another Number type throws ClassCastException; the low
        // 16 bits are kept, so 70000 gives 4464 and -1 gives 65535.
        return (Integer) value & 0xFFFF;
    }

    @Override
    public String toString(Object value, Object field, Object restSession) throws ApiException {
        return formatString((Integer) value, (NativeMetaField) field, (AbstractRestSession) restSession);
    }

    public String formatString(Integer value, NativeMetaField field, AbstractRestSession restSession) throws ApiException {
        return StringFormatter.format(value);
    }

    @Override
    public Object toQueryValue(Object value, NativeMetaField field, AbstractRestSession restSession) throws ApiException {
        return formatForQuery((Integer) value, field, restSession);
    }

    @Override
    public Object toQuery(Object value, Object field, Object restSession) throws ApiException {
        return formatForQuery((Integer) value, (NativeMetaField) field, (AbstractRestSession) restSession);
    }

    /**
     * For typed or null literal styles a null value prints as "null", and empty-for-null prints
     * ""; otherwise 65535 prints as "65535" while 65536 raises the range error with bound 65535.
     */
    public Object formatForQuery(Integer value, NativeMetaField field, AbstractRestSession restSession) throws ApiException
    {
        if (value == null) {
            if (field.getNativeType().getFormatting() == FormattingStyle.TYPED_LITERAL ||
                    field.getNativeType().getFormatting() == FormattingStyle.NULL_LITERAL) {
                return "null";
            } else if (field.getNativeType().getFormatting() == FormattingStyle.EMPTY_FOR_NULL)
                return "";
        }

        if (value < 0L)
            throw restSession.getError().fieldValueOutOfRange(value, Long.valueOf(MIN_VALUE));
        if (value > 65535L)
            throw restSession.getError().fieldValueOutOfRange(value, Long.valueOf(MAX_VALUE));
        return Integer.toString(value);
    }

    @Override
    public Object toNativeValue(Object value, NativeMetaField field, AbstractRestSession restSession) throws ApiException {
        return formatChecked((Integer) value, field, restSession);
    }

    @Override
    public Object toNative(Object value, Object field, Object restSession) throws ApiException {
        return formatChecked((Integer) value, (NativeMetaField) field, (AbstractRestSession) restSession);
    }

    /**
     * Returns the value as an Integer, not a String; asInteger's mask changes nothing once both
     * checks pass.
     */
    public Object formatChecked(Integer value, NativeMetaField field, AbstractRestSession restSession) throws ApiException {
        if (value < 0L)
            throw restSession.getError().fieldValueOutOfRange(value, Long.valueOf(MIN_VALUE));
        if (value > 65535L)
            throw restSession.getError().fieldValueOutOfRange(value, Long.valueOf(MAX_VALUE));
        return asInteger(value, field, restSession);
    }
}
