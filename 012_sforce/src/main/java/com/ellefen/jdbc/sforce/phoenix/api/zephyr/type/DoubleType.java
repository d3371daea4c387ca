/*
 * Converts floating-point text into Double values and formats Double or Float values for queries,
 * the wire and display. parseDouble reads the text with float precision and widens the result.
 * formatQuery chooses special tokens, plain decimal digits or float text from the field's
 * formatting style. The Object-typed overrides cast their arguments and delegate to the typed
 * methods.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

import java.math.BigDecimal;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaField;
import com.ellefen.jdbc.sforce.phoenix.api.type.FormattingStyle;
import com.ellefen.jdbc.sforce.phoenix.api.type.StringFormatter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueConverter;

public class DoubleType extends AbstractTypeConverter
{
	public static final DoubleType INSTANCE = new DoubleType();
	
	public Double parseDouble(Object in, NativeMetaField meta, AbstractRestSession session) throws ApiException
	{
		try
		{
			// Parsing goes through float, so the result keeps only float precision: "0.1" widens
			// to 0.10000000149011612.
			final float result = Float.parseFloat((String)in);
			
			// Both 0.0 and -0.0 compare equal to 0, so each zero becomes the shared DOUBLE_ZERO
			// constant.
			if(result == 0)
				return ValueConverter.DOUBLE_ZERO;
			
			return new Double(result);
		}
		catch(NumberFormatException nfe)
		{
			// Ignorable fields yield null; all others get a syntax error without the input text.
			if(meta.canIgnoreError() || meta.getNativeType().isErrorIgnorable())
				return null;
			
			throw ErrorFactory.fieldSyntaxError(session, meta, nfe, null);
		}
	}
	
	public String formatDouble(Double in, NativeMetaField meta, AbstractRestSession session) throws ApiException
	{
		// This goes through the asDouble override below, which accepts both Float and Double
		// values.
		final double norm = asDouble(in, meta, session);
		return Double.toString(norm);
	}
	
	public String formatQuery(Double in, NativeMetaField meta, AbstractRestSession session) throws ApiException
	{
		// Literal styles spell out null, NaN and the infinities as tokens, since BigDecimal cannot
		// represent them.
		if(meta.getNativeType().getFormatting() == FormattingStyle.TYPED_LITERAL || meta.getNativeType().getFormatting() == FormattingStyle.LITERAL)
		{
			if(in == null)
				return "null";
			
			if(Double.isNaN(in.doubleValue()))
				return "NaN";
			
			if(in.doubleValue() == Double.NEGATIVE_INFINITY)
				return "-INF";
			
			if(in.doubleValue() == Double.POSITIVE_INFINITY)
				return "INF";
			
			// The round trip through BigDecimal removes exponent notation: 1.0E10 becomes
			// "10000000000".
			String result = new BigDecimal(in.toString()).toPlainString();
			if(meta.getNativeType().getFormatting() == FormattingStyle.TYPED_LITERAL)
				result += 'f';
			return result;
		}

		// Non-literal styles narrow the value to float text, so 1.0E10 is written as "1.0E10".
		return Float.toString(in.floatValue());
	}

	public String formatString(Double in, NativeMetaField meta, AbstractRestSession session) throws ApiException
	{
		return StringFormatter.doubleToString(in);
	}

	@Override
	public double asDouble(Object from, NativeMetaField meta, AbstractRestSession session) throws ApiException
	{
		if(from instanceof Float)
			return ((Float)from).floatValue();
		else
			return (Double)from;
	}

	@Override
	public Object toSqlValue(Object from, NativeMetaField meta, AbstractRestSession session) throws ApiException
	{
		return formatQuery((Double)from, meta, session);
	}

	@Override
	public Object toWireValue(Object from, NativeMetaField meta, AbstractRestSession session) throws ApiException
	{
		return formatDouble((Double)from, meta, session);
	}

	@Override
	public String toString(Object from, Object _meta, Object _session) throws ApiException
	{
		return formatString((Double)from, (NativeMetaField)_meta, (AbstractRestSession)_session);
	}

	@Override
	public Object toQuery(Object from, Object _meta, Object _session) throws ApiException
	{
		return formatQuery((Double)from, (NativeMetaField)_meta, (AbstractRestSession)_session);
	}

	@Override
	public Object toNative(Object from, Object _meta, Object _session) throws ApiException
	{
		return formatDouble((Double)from, (NativeMetaField)_meta, (AbstractRestSession)_session);
	}

	@Override
	public Object toJava(Object from, Object _meta, Object _session) throws ApiException
	{
		return parseDouble(from, (NativeMetaField)_meta, (AbstractRestSession)_session);
	}
}
