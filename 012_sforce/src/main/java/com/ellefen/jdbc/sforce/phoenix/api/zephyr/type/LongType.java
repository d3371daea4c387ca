/*
 * Converts values of a 64-bit integer column between the service's text, Java Long objects, and
 * the strings used in queries and native requests. toJava leads to parseLong, which drops an
 * all-zero fraction and parses the rest; there is no separate range check, because parsing itself
 * fails beyond the long range. Query text depends on the native type's formatting style, native
 * text goes through asLong, and display text goes through StringFormatter. The Object overrides
 * cast their arguments and delegate to these typed methods.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaField;
import com.ellefen.jdbc.sforce.phoenix.api.type.FormattingStyle;
import com.ellefen.jdbc.sforce.phoenix.api.type.StringFormatter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueConverter;

public class LongType extends AbstractTypeConverter {

    /**
     * A shared instance; the class declares no instance fields of its own.
     */
    public static final LongType INSTANCE = new LongType();

    /**
     * Parses a whole number; a fraction made only of zeros, as in "12.00",
     * is dropped first.
     */
    public Long parseLong(Object value, NativeMetaField field, AbstractRestSession rs) throws ApiException {
        String val = (String) value;
        // The fraction trim turns "-5.0" into "-5"; the dot ensures that the backward scan never
        // goes below index zero.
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
            // Text past the long range, such as "9223372036854775808", throws
            // NumberFormatException here and so yields null or a syntax error.
            v = Long.valueOf(val);
        } catch (NumberFormatException e) {
            // Null is returned only when the field or its native type allows errors to be ignored.
            if (field.canIgnoreError() || field.getNativeType().isErrorIgnorable()) {
                return null;
            }
            throw ErrorFactory.fieldSyntaxError(rs, field, e, null);
        }
        return ValueConverter.cachedLong(v);
    }

    public Object toNativeString(Long value, NativeMetaField field, AbstractRestSession rs) throws ApiException {
        return Long.toString(asLong(value, field, rs));
    }

    public String toQueryString(Long value, NativeMetaField field, AbstractRestSession rs) throws ApiException {
        // Typed-literal formatting gives e.g. 1L
        if (field.getNativeType().getFormatting() == FormattingStyle.TYPED_LITERAL) {
            return value == null ? "null" : Long.toString(value) + 'L';
        }
        if (value == null) {
            // For the remaining styles, a null value gives the word null under NULL_LITERAL and an
            // empty string under EMPTY_NULL.
            if (field.getNativeType().getFormatting() == FormattingStyle.NULL_LITERAL) {
                return "null";
            }
            if (field.getNativeType().getFormatting() == FormattingStyle.EMPTY_NULL) {
                return "";
            }
        }
        // Outside TYPED_LITERAL there is no suffix, so 42 is written as "42".
        return Long.toString(value);
    }

    public String toDisplayString(Long value, NativeMetaField field, AbstractRestSession rs) throws ApiException {
        return StringFormatter.format(value);
    }

    @Override
    public Object toQueryLiteral(Object value, NativeMetaField field, AbstractRestSession rs) throws ApiException {
        return toQueryString((Long)value, field, rs);
    }

    @Override
    public Object toNativeValue(Object value, NativeMetaField field, AbstractRestSession rs) throws ApiException {
        return toNativeString((Long)value, field, rs);
    }

    @Override
    public String toString(Object p_value, Object p_field, Object p_rs) throws ApiException {
        return toDisplayString((Long)p_value, (NativeMetaField)p_field, (AbstractRestSession)p_rs);
    }

    @Override
    public Object toQuery(Object p_value, Object p_field, Object p_rs) throws ApiException {
        return toQueryString((Long)p_value, (NativeMetaField)p_field, (AbstractRestSession)p_rs);
    }

    @Override
    public Object toNative(Object p_value, Object p_field, Object p_rs) throws ApiException {
        return toNativeString((Long)p_value, (NativeMetaField)p_field, (AbstractRestSession)p_rs);
    }

    @Override
    public Object toJava(Object p_value, Object p_field, Object p_rs) throws ApiException {
        // parseLong casts the value to String, so toJava expects the raw text.
        return parseLong(p_value, (NativeMetaField)p_field, (AbstractRestSession)p_rs);
    }
}
