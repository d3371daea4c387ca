/*
 * Converts field values between text and BigDecimal. Parsing keeps the digits, the first decimal
 * point and a minus sign, rounds to at most the field's scale and normalizes the result. The
 * outbound paths render plain notation for queries and native values. Each override casts its
 * arguments and delegates to a typed method, so the paired entry points give the same output.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

import java.math.BigDecimal;
import java.math.RoundingMode;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaField;
import com.ellefen.jdbc.sforce.phoenix.api.type.FormattingStyle;
import com.ellefen.jdbc.sforce.phoenix.api.type.StringFormatter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueConverter;

public class DecimalType extends AbstractTypeConverter {
    static public final DecimalType DECIMAL = new DecimalType();

    @Override
    public Object toJava(Object value, Object field, Object restSession) throws ApiException {
        return parseDecimal(value, (NativeMetaField) field, (AbstractRestSession) restSession);
    }

    /**
     * Expects value to be a String; stray characters are dropped rather than rejected, so only
     * text with no usable digits fails.
     */
    public BigDecimal parseDecimal(Object value, NativeMetaField field, AbstractRestSession restSession) throws ApiException {
        String valueStr = (String) value;
        // keep only a sign, the first decimal point and the digits
        char[] cArr = new char[valueStr.length()];
        int idx = 0;
        // A '-' anywhere in the text makes the result negative, so "5-" parses as -5.
        if (valueStr.indexOf('-') > -1)
            cArr[idx++] = '-';

        int decimalChar = 46;
        // Example: "$-1,234.5.6" keeps the leading '-', digits 1234, the first '.', then 5 and 6,
        // giving "-1234.56"; the second point is dropped because decimalChar is then -1 and '.'
        // sorts below '0'.
        for (int sdx = 0; sdx < valueStr.length(); ++sdx) {
            char c = valueStr.charAt(sdx);
            if (c == decimalChar) {
                cArr[idx++] = 46;
                decimalChar = -1;
            } else {
                if (c < '0' || c > '9')
                    continue;

                cArr[idx++] = c;
            }
        }

        BigDecimal bValue;
        try {
            // Text with no digits, such as "", "-" or ".", leaves an invalid character range and
            // BigDecimal throws NumberFormatException.
            bValue = new BigDecimal(cArr, 0, idx);
        } catch (NumberFormatException e) {
            // Fields or native types that allow ignoring errors turn unparseable text into null
            // instead of an error.
            if (field.canIgnoreError() || field.getNativeType().isErrorIgnorable())
                return null;

            throw ErrorFactory.fieldSyntaxError(restSession, field, e, null);
        }

        int scale = field.getScale();
        // Scale is only reduced, never padded: with field scale 2, "1.235" becomes 1.23 under
        // HALF_DOWN (a tie goes toward zero), "1.236" becomes 1.24 and "1.2" keeps scale 1.
        if (bValue.scale() > scale)
            bValue = bValue.setScale(scale, RoundingMode.HALF_DOWN);
        return ValueConverter.normalizeDecimal(bValue);
    }

    @Override
    public String toString(Object value, Object field, Object restSession) throws ApiException {
        return formatString((BigDecimal) value, (NativeMetaField) field, (AbstractRestSession) restSession);
    }

    public String formatString(BigDecimal value, NativeMetaField field, AbstractRestSession restSession) throws ApiException {
        return StringFormatter.formatDecimal(value);
    }

    @Override
    public Object toQueryValue(Object value, NativeMetaField field, AbstractRestSession restSession) throws ApiException {
        return formatForQuery((BigDecimal) value, field, restSession);
    }

    @Override
    public Object toQuery(Object value, Object field, Object restSession) throws ApiException {
        return formatForQuery((BigDecimal) value, (NativeMetaField) field, (AbstractRestSession) restSession);
    }

    public String formatForQuery(BigDecimal value, NativeMetaField field, AbstractRestSession restSession) throws ApiException
    {
        String formatting = field.getNativeType().getFormatting();
        // Typed literals append 'm' to plain notation, so 12.5 becomes "12.5m", and print a null
        // value as "null".
        if (formatting == FormattingStyle.TYPED_LITERAL)
            return value == null ? "null" : (value.toPlainString() + 'm');
        if (value == null && formatting == FormattingStyle.NULL_LITERAL) {
            return "null";
        }

        // toPlainString avoids exponent notation: a value of 1E+3 prints as "1000".
        return value.toPlainString();
    }

    @Override
    public Object toNativeValue(Object value, NativeMetaField field, AbstractRestSession restSession) throws ApiException {
        return formatPlain((BigDecimal) value, field, restSession);
    }

    @Override
    public Object toNative(Object value, Object field, Object restSession) throws ApiException {
        return formatPlain((BigDecimal) value, (NativeMetaField) field, (AbstractRestSession) restSession);
    }

    public String formatPlain(BigDecimal value, NativeMetaField field, AbstractRestSession restSession) throws ApiException {
        // Conversion to BigDecimal is left to the inherited asBigDecimal; the result is rendered
        // in plain notation.
        return asBigDecimal(value, field, restSession).toPlainString();
    }
}
