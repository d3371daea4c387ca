/*
 * Converts values of a 32-bit integer column between the service's text, Java Integer objects, and
 * the strings used in queries and native requests. Text arriving through toJava is parsed by
 * parseInteger, which drops an all-zero fraction, parses the rest as a long and checks that it
 * lies between -2147483648 and 2147483647. The generic Object overrides only cast their arguments
 * and delegate to the typed methods, so a value of the wrong class fails there with a
 * ClassCastException.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaField;
import com.ellefen.jdbc.sforce.phoenix.api.type.FormattingStyle;
import com.ellefen.jdbc.sforce.phoenix.api.type.StringFormatter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueConverter;

public class IntType extends AbstractTypeConverter {

    /**
     * A shared instance; the class declares no instance fields of its own.
     */
    public static final IntType INSTANCE = new IntType();

    private static final long MIN_VALUE = -2147483648L;

    private static final long MAX_VALUE = 2147483647L;

    /**
     * Parses a whole number; a fraction made only of zeros, as in "12.00",
     * is dropped first.
     */
    public Integer parseInteger(Object value, NativeMetaField field, AbstractRestSession rs) throws ApiException {
        String val = (String) value;
        // This is the same trailing-zero trim as in the byte converter: "7.000" becomes "7", while
        // "7.5" is left intact and then fails to parse. The dot guarantees that the backward scan
        // stops at index zero or later.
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
            // Parsing as a long lets "3000000000" parse and then be rejected as out of range; text
            // beyond the long range throws NumberFormatException and takes the syntax-error path.
            v = Long.valueOf(val);
        } catch (NumberFormatException e) {
            // Unparseable text gives null when the field or its native type marks errors as
            // ignorable; otherwise a syntax error is raised.
            if (field.canIgnoreError() || field.getNativeType().isErrorIgnorable()) {
                return null;
            }
            throw ErrorFactory.fieldSyntaxError(rs, field, e, null);
        }
        if (v < MIN_VALUE) {
            // The error reports the trimmed text, so "3000000000.0" is reported as "3000000000".
            throw rs.getError().fieldValueOutOfRange(val, MIN_VALUE);
        }
        if (v > MAX_VALUE) {
            throw rs.getError().fieldValueOutOfRange(val, MAX_VALUE);
        }
        return ValueConverter.longToInteger(v);
    }

    public Object toNativeString(Integer value, NativeMetaField field, AbstractRestSession rs) throws ApiException {
        if (((int) value) < MIN_VALUE) {
            throw rs.getError().fieldValueOutOfRange(value, MIN_VALUE);
        }
        if (((int) value) > MAX_VALUE) {
            throw rs.getError().fieldValueOutOfRange(value, MAX_VALUE);
        }
        return Integer.toString(asInteger(value, field, rs));
    }

    public Object toQueryString(Integer value, NativeMetaField field, AbstractRestSession rs) throws ApiException {
        if (value == null) {
            // With a null value, both literal-style formattings produce the word null and
            // EMPTY_NULL produces an empty string.
            if (field.getNativeType().getFormatting() == FormattingStyle.TYPED_LITERAL || field.getNativeType().getFormatting() == FormattingStyle.NULL_LITERAL) {
                return "null";
            }
            if (field.getNativeType().getFormatting() == FormattingStyle.EMPTY_NULL) {
                return "";
            }
        }
        int rawVal = value;
        if (rawVal < MIN_VALUE) {
            throw rs.getError().fieldValueOutOfRange(value, MIN_VALUE);
        }

        if (rawVal > MAX_VALUE) {
            throw rs.getError().fieldValueOutOfRange(value, MAX_VALUE);
        }
        // The value is written in plain decimal, so 42 becomes "42", with no type suffix.
        return Integer.toString(value);
    }

    public String toDisplayString(Integer value, NativeMetaField field, AbstractRestSession rs) throws ApiException {
        return StringFormatter.format(value);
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
        // parseInteger casts the value to String, so toJava expects the raw text.
        return parseInteger(p_value, (NativeMetaField)p_field, (AbstractRestSession)p_rs);
    }
}
