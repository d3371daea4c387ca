/*
 * Maps a field's text to an Integer in 0..255 and back. Parsing accepts a whole number with an
 * optional all-zero fraction, rejects out-of-range values with range errors and turns unparseable
 * text into null or a syntax error depending on the field. The query path returns a String with
 * null handled per formatting style, while the native path range-checks and returns the masked
 * Integer. The Object-typed overrides cast and delegate to the typed methods.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaField;
import com.ellefen.jdbc.sforce.phoenix.api.type.FormattingStyle;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueConverter;

public class UnsignedByteType extends AbstractTypeConverter {
    static public final UnsignedByteType UNSIGNED_BYTE = new UnsignedByteType();
    private static final long MIN_VALUE = 0;
    /**
     * 255, the largest value one unsigned byte can hold.
     */
    private static final long MAX_VALUE = (1L << 8) - 1;

    @Override
    public Object toJava(Object value, Object field, Object restSession) throws ApiException {
        return parseUnsignedByte(value, (NativeMetaField) field, (AbstractRestSession) restSession);
    }

    public Integer parseUnsignedByte(Object value, NativeMetaField field, AbstractRestSession restSession) throws ApiException {
        String scale = (String) value;

        // drop trailing fractional zeros and a bare decimal point
        if (scale.indexOf('.') > -1) {
            // Trimming only runs when a '.' exists, which also stops the walk before sdx goes
            // negative: "200.00" becomes "200" and "0.0" becomes "0", while "200.5" is left as is
            // and fails in Long.valueOf.
            int sdx = scale.length() - 1;
            while (sdx >= 0 && scale.charAt(sdx) == 48)
                --sdx;

            char c = scale.charAt(sdx);
            if (c == 46)
                scale = scale.substring(0, sdx);
        }

        long lValue;
        try {
            // Text beyond the long range also fails here, so it takes the syntax path rather than
            // the range check.
            lValue = Long.valueOf(scale);
        } catch (NumberFormatException e) {
            if (field.canIgnoreError() || field.getNativeType().isErrorIgnorable())
                return null;

            throw ErrorFactory.fieldSyntaxError(restSession, field, e, null);
        }

        // The error reports the trimmed text together with the violated bound.
        if (lValue < 0L)
            throw restSession.getError().fieldValueOutOfRange(scale, Long.valueOf(MIN_VALUE));
        if (lValue > 255L)
            throw restSession.getError().fieldValueOutOfRange(scale, Long.valueOf(MAX_VALUE));
        return ValueConverter.longToInteger(lValue);
    }

    @Override
    public int asInteger(Object value, NativeMetaField field, AbstractRestSession restSession) throws ApiException {
        // Works for any Number by keeping the low 8 bits: 300 gives 44 and -1 gives 255.
        return ((Number) value).intValue() & 255;
    }

    @Override
    public String toString(Object value, Object field, Object restSession) throws ApiException {
        return formatString((Integer) value, (NativeMetaField) field, (AbstractRestSession) restSession);
    }

    public String formatString(Integer value, NativeMetaField field, AbstractRestSession restSession) throws ApiException {
        return Integer.toString(asInteger(value, field, restSession));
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
     * A null value maps to "null" for typed or null literal styles and to "" for empty-for-null;
     * after the range checks the mask leaves the value unchanged.
     */
    public Object formatForQuery(Integer value, NativeMetaField field, AbstractRestSession restSession) throws ApiException
    {
        if (value == null) {
            if (field.getNativeType().getFormatting() == FormattingStyle.TYPED_LITERAL ||
                    field.getNativeType().getFormatting() == FormattingStyle.NULL_LITERAL)
                return "null";
            else if (field.getNativeType().getFormatting() == FormattingStyle.EMPTY_FOR_NULL)
                return "";
        }

        if (value < 0L)
            throw restSession.getError().fieldValueOutOfRange(value, Long.valueOf(MIN_VALUE));
        if (value > 255L)
            throw restSession.getError().fieldValueOutOfRange(value, Long.valueOf(MAX_VALUE));
        return Integer.toString(value & 255);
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
     * Unlike formatForQuery this returns an Integer rather than a String, and a value passing both
     * checks comes back from asInteger unchanged.
     */
    public Object formatChecked(Integer value, NativeMetaField field, AbstractRestSession restSession) throws ApiException {
        if (value < 0L)
            throw restSession.getError().fieldValueOutOfRange(value, Long.valueOf(MIN_VALUE));
        if (value > 255L)
            throw restSession.getError().fieldValueOutOfRange(value, Long.valueOf(MAX_VALUE));
        return asInteger(value, field, restSession);
    }
}
