package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

import java.math.BigDecimal;
import com.ellefen.jdbc.sforce.phoenix.api.ConversionContext;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.FieldDescriptor;
import com.ellefen.jdbc.sforce.phoenix.api.type.StringFormatter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueConverter;
import com.ellefen.jdbc.sforce.phoenix.api.type.FormattingStyle;

public class DoubleConverter extends AbstractTypeConverter
{
	public static final DoubleConverter instance = new DoubleConverter();

	@Override
	public Object formatForQuery(final Object value, final FieldDescriptor field, final ConversionContext cfg) throws ApiException
	{
		return formatQuery((java.lang.Double) value, field, cfg);
	}
	
	@Override
	public Object toStringValue(final Object value, final FieldDescriptor field, final ConversionContext cfg) throws ApiException
	{
		return formatDouble((java.lang.Double) value, field, cfg);
	}

	@Override
	public String toString(final Object value, final Object field, final Object cfg) throws ApiException
	{
		return formatString((java.lang.Double) value, (FieldDescriptor) field, (ConversionContext) cfg);
	}

	@Override
	public Object toQuery(final Object value, final Object field, final Object cfg) throws ApiException
	{
		return formatQuery((java.lang.Double) value, (FieldDescriptor) field, (ConversionContext) cfg);
	}

	@Override
	public Object toNative(final Object value, final Object field, final Object cfg) throws ApiException
	{
		return formatDouble((java.lang.Double) value, (FieldDescriptor) field, (ConversionContext) cfg);
	}

	@Override
	public Object toJava(final Object value, final Object field, final Object cfg) throws ApiException
	{
		return toDouble(value, (FieldDescriptor) field, (ConversionContext) cfg);
	}

	public java.lang.Double toDouble(final Object value, final FieldDescriptor field, final ConversionContext cfg) throws ApiException
	{
		try {
			double ret = java.lang.Double.parseDouble((String) value);
			// Zero comes back as the shared ValueConverter.DOUBLE_ZERO. Because -0.0 == 0.0 is
			// true, negative zero maps to that same instance.
			return ret == 0.0 ? ValueConverter.DOUBLE_ZERO : java.lang.Double.valueOf(ret);
		} catch (NumberFormatException e) {
			// Malformed text such as "1,5" throws a field syntax error, unless the field or its
			// native type allows ignoring it, in which case the method returns null.
			if (!field.canIgnoreError() && !field.getNativeType().isErrorIgnorable()) {
				throw ErrorFactory.fieldSyntaxError(cfg, field, e, null);
			}
		}
		return null;
	}

	public java.lang.String formatDouble(final java.lang.Double v, final FieldDescriptor field, final ConversionContext cfg) throws ApiException
	{
		return java.lang.Double.toString(asDouble(v, field, cfg));
	}

	public java.lang.String formatQuery(final java.lang.Double v, final FieldDescriptor field, final ConversionContext cfg) throws ApiException
	{
		// Under either literal style, null and non-finite values become fixed tokens. Any other
		// style uses Double.toString directly, which gives exponent forms such as 1.0E10.
		if (field.getNativeType().getFormatting() == FormattingStyle.TYPED_LITERAL || field.getNativeType().getFormatting() == FormattingStyle.PLAIN_LITERAL) {
			if (v == null) {
				return "null";
			} else if (Double.isNaN(v)) {
				return "NaN";
			} else if (v == Double.NEGATIVE_INFINITY) {
				return "-INF";
			} else if (v == Double.POSITIVE_INFINITY) {
				return "INF";
			} else {
				// Going through v.toString() keeps the shortest decimal form, so 0.1 stays 0.1.
				// toPlainString then drops the exponent: 1.0E10 becomes 10000000000, and
				// TYPED_LITERAL appends d to give 10000000000d.
				BigDecimal bd = new BigDecimal(v.toString());
				String s = bd.toPlainString();
				if (field.getNativeType().getFormatting() == FormattingStyle.TYPED_LITERAL) {
					return s + 'd';
				} else {
					return s;
				}
			}
		} else {
			return java.lang.Double.toString(v);
		}
	}

	public java.lang.String formatString(final java.lang.Double v, final FieldDescriptor field, final ConversionContext cfg) throws ApiException
	{
		return StringFormatter.formatValue(v);
	}
}
