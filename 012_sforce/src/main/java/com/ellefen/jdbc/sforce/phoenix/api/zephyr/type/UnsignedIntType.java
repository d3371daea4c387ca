/*
 * Maps a field's text to a Long in 0..4294967295 and back, since the unsigned 32-bit range does
 * not fit in an int. Parsing strips an all-zero fraction, reads the text as a long and rejects
 * values outside the range; parsed values come from ValueConverter.cachedLong. Outbound, the query
 * path handles null by formatting style and the native path range-checks and returns a decimal
 * String. The Object-typed overrides cast and delegate to the typed methods.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaField;
import com.ellefen.jdbc.sforce.phoenix.api.type.FormattingStyle;
import com.ellefen.jdbc.sforce.phoenix.api.type.StringFormatter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueConverter;

public class UnsignedIntType extends AbstractTypeConverter {
    static public final UnsignedIntType UNSIGNED_INT = new UnsignedIntType();
    private static final long MIN_VALUE = 0;
    /**
     * 2^32 - 1 = 4294967295, the bound the range checks below spell out as a literal.
     */
    private static final long MAX_VALUE = (1L << 32) - 1;

    @Override
    public Object toJava(Object value, Object field, Object restSession) throws ApiException {
        return parseUnsignedInt(value, (NativeMetaField) field, (AbstractRestSession) restSession);
    }

    public Long parseUnsignedInt(Object value, NativeMetaField field, AbstractRestSession restSession) throws ApiException {
        String scale = (String) value;

        // drop trailing fractional zeros and a bare decimal point
        if (scale.indexOf('.') > -1) {
            // Runs only when the text has a '.', so the walk stops at the point at worst:
            // "70000.000" becomes "70000", while "1.50" keeps its non-zero fraction and is
            // rejected by Long.valueOf.
            int sdx = scale.length() - 1;
            while (sdx >= 0 && scale.charAt(sdx) == 48)
                --sdx;

            char c = scale.charAt(sdx);
            if (c == 46)
                scale = scale.substring(0, sdx);
        }

        long lValue;
        try {
            // Long.valueOf accepts values up to 2^63 - 1, so "5000000000" parses and reaches the
            // range error, while longer digit strings fail here and become null or a syntax error.
            lValue = Long.valueOf(scale);
        } catch (NumberFormatException e) {
            if (field.canIgnoreError() || field.getNativeType().isErrorIgnorable())
                return null;

            throw ErrorFactory.fieldSyntaxError(restSession, field, e, null);
        }

        // Both bounds report the trimmed text, not the original input.
        if (lValue < 0L)
            throw restSession.getError().fieldValueOutOfRange(scale, Long.valueOf(MIN_VALUE));
        if (lValue > 4294967295L)
            throw restSession.getError().fieldValueOutOfRange(scale, Long.valueOf(MAX_VALUE));
        return ValueConverter.cachedLong(lValue);
    }

    @Override
    public long asLong(Object value, NativeMetaField field, AbstractRestSession restSession) throws ApiException {
        // Keeps the low 32 bits as a non-negative long: -1L gives 4294967295 and 4294967296L gives
        // 0.
        return (Long) value & 0xFFFFFFFFL;
    }

    @Override
    public String toString(Object value, Object field, Object restSession) throws ApiException {
        return formatString((Long) value, (NativeMetaField) field, (AbstractRestSession) restSession);
    }

    public String formatString(Long value, NativeMetaField field, AbstractRestSession restSession) throws ApiException {
        return StringFormatter.format(value);
    }

    @Override
    public Object toQueryValue(Object value, NativeMetaField field, AbstractRestSession restSession) throws ApiException {
        return formatForQuery((Long) value, field, restSession);
    }

    @Override
    public Object toQuery(Object value, Object field, Object restSession) throws ApiException {
        return formatForQuery((Long) value, (NativeMetaField) field, (AbstractRestSession) restSession);
    }

    /**
     * Null becomes "null" for typed or null literal styles and "" for empty-for-null; non-null
     * values are range-checked and printed in decimal.
     */
    public Object formatForQuery(Long value, NativeMetaField field, AbstractRestSession restSession) throws ApiException
    {
        if (value == null) {
            if (field.getNativeType().getFormatting() == FormattingStyle.TYPED_LITERAL ||
                    field.getNativeType().getFormatting() == FormattingStyle.NULL_LITERAL)
                return "null";
            else if (field.getNativeType().getFormatting() == FormattingStyle.EMPTY_FOR_NULL) {
                return "";
            }
        }

        if (value < 0L)
            throw restSession.getError().fieldValueOutOfRange(value, Long.valueOf(MIN_VALUE));
        if (value > 4294967295L)
            throw restSession.getError().fieldValueOutOfRange(value, Long.valueOf(MAX_VALUE));
        return Long.toString(value);
    }

    @Override
    public Object toNativeValue(Object value, NativeMetaField field, AbstractRestSession restSession) throws ApiException {
        return checkedToString((Long) value, field, restSession);
    }

    @Override
    public Object toNative(Object value, Object field, Object restSession) throws ApiException {
        return checkedToString((Long) value, (NativeMetaField) field, (AbstractRestSession) restSession);
    }

    /**
     * Returns a String, unlike the byte and short converters' native path; after both checks
     * asLong returns the value unchanged.
     */
    public String checkedToString(Long value, NativeMetaField field, AbstractRestSession restSession) throws ApiException {
        if (value < 0L)
            throw restSession.getError().fieldValueOutOfRange(value, Long.valueOf(MIN_VALUE));
        if (value > 4294967295L)
            throw restSession.getError().fieldValueOutOfRange(value, MAX_VALUE);
        return Long.toString(asLong(value, field, restSession));
    }
}
