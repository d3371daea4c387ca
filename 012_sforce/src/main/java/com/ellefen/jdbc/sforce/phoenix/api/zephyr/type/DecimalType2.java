/*
 * Turns formatted number text into BigDecimal values sized to a field's scale, and formats
 * BigDecimal values for queries, the wire and display. parseDecimal reduces the text to sign,
 * digits and one decimal point, applies any magnitude suffix, and trims the scale. formatQuery
 * picks its output from the field's native formatting style. The Object-typed overrides cast their
 * arguments and delegate to these typed methods.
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

public class DecimalType2 extends AbstractTypeConverter
{
	public static final DecimalType2 INSTANCE = new DecimalType2();
	
	/*
	 * Keeps only the sign, the digits and the first decimal point in a buffer and builds the
	 * BigDecimal from it; an M, B or T suffix scales the value by 10^6, 10^9 or 10^12.
	 */
	public BigDecimal parseDecimal(Object in, NativeMetaField meta, AbstractRestSession session) throws ApiException
	{
		// Each flag is set only while none of the three is set, so only the first suffix letter
		// counts: "2MB" scales by 10^6 only.
		boolean M = false;
		boolean B = false;
		boolean T = false;
		// Held as an int so it can be set to -1, a value no char equals; after the first point,
		// later points are dropped, so "1.2.3" reads as 1.23.
		int DECIMAL = '.';
		final String str = (String)in;
		// The buffer never overflows: a '-' in the input is never copied as a character, so the
		// leading sign takes that char's place.
		char[] buff = new char[str.length()];
		int count = 0;
		
		// A minus anywhere makes the value negative, so "5-" and "(-5)" both give -5.
		if(str.indexOf('-') > -1)
			buff[count++] = '-';

		for(int i=0; i < str.length(); i++)
		{
			final char c = str.charAt(i);
			if(c == DECIMAL)
			{
				buff[count++] = '.';
				DECIMAL = -1;
			}
			else if(c >= '0' && c<='9')
			{
				buff[count++] = c;
			}
			else if(c == 'M' && !M && !B && !T)
			{
				M = true;
			}
			else if(c == 'B' && !M && !B && !T)
			{
				B = true;
			}
			else if(c == 'T' && !M && !B && !T)
			{
				T = true;
			}
		}
		
		BigDecimal result;
		try
		{
			// A buffer holding no digits, as from "", "abc", "-" or ".", makes the constructor
			// throw NumberFormatException.
			result = new BigDecimal(buff,0,count);
			if(M)
				result = result.movePointRight(6);
			if(B)
				result = result.movePointRight(9);
			if(T)
				result = result.movePointRight(12);
		}
		catch(NumberFormatException nfx)
		{
			// Ignorable fields yield null; all others get a syntax error without the input text.
			if(meta.canIgnoreError() || meta.getNativeType().isErrorIgnorable())
				return null;
			throw ErrorFactory.fieldSyntaxError(session, meta, nfx, null);
		}
		
		final int scale = meta.getScale();
		// Scale is only ever reduced, never padded; with scale 2, HALF_DOWN turns 1.005 into 1.00
		// and 1.006 into 1.01.
		if(result.scale() > scale)
			result = result.setScale(scale, RoundingMode.HALF_DOWN);
		
		return ValueConverter.normalizeDecimal(result);
	}
	
	public String formatPlain(BigDecimal in, NativeMetaField meta, AbstractRestSession session) throws ApiException
	{
		return asDecimal(in,meta,session).toPlainString();
	}
	
	public String formatQuery(BigDecimal in, NativeMetaField meta, AbstractRestSession session) throws ApiException
	{
		// Literal styles write the SQL null keyword for a missing value.
		if(in == null && (meta.getNativeType().getFormatting() == FormattingStyle.TYPED_LITERAL || meta.getNativeType().getFormatting() == FormattingStyle.LITERAL))
			return "null";
		
		if(meta.getNativeType().getFormatting() == FormattingStyle.TYPED_LITERAL)
			return in.toPlainString() + 'm';
			
		// toPlainString avoids exponent notation: a value of 1E+3 is written as "1000".
		return in.toPlainString();
	}
	
	public String formatString(BigDecimal in, NativeMetaField meta, AbstractRestSession session) throws ApiException
	{
		return StringFormatter.decimalToString(in);
	}

	@Override
	public Object toSqlValue(Object from, NativeMetaField meta, AbstractRestSession session) throws ApiException
	{
		return formatQuery((BigDecimal)from, meta, session);
	}

	@Override
	public Object toWireValue(Object from, NativeMetaField meta, AbstractRestSession session) throws ApiException
	{
		return formatPlain((BigDecimal)from, meta, session);
	}

	@Override
	public String toString(Object from, Object _meta, Object _session) throws ApiException
	{
		return formatString((BigDecimal)from, (NativeMetaField)_meta, (AbstractRestSession)_session);
	}

	@Override
	public Object toQuery(Object from, Object _meta, Object _session) throws ApiException
	{
		return formatQuery((BigDecimal)from, (NativeMetaField)_meta, (AbstractRestSession)_session);
	}

	@Override
	public Object toNative(Object from, Object _meta, Object _session) throws ApiException
	{
		return formatPlain((BigDecimal)from, (NativeMetaField)_meta, (AbstractRestSession)_session);
	}

	@Override
	public Object toJava(Object from, Object _meta, Object _session) throws ApiException
	{
		return parseDecimal(from, (NativeMetaField)_meta, (AbstractRestSession)_session);
	}
}
