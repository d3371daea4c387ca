/*
 * Converts single-bit field values held in BinaryValue objects to and from text. parseBit turns
 * true or false words into a BinaryValue, while toBitString, formatLiteral and asInteger read only
 * the first byte, treating zero as 0 and anything else as 1. The Object-typed overrides cast and
 * delegate: toJava to parseBit, toNative and toNativeValue to toBitString, toQuery and formatQuery
 * to formatLiteral, toString to toDisplayString.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.ExceptionFactory;
import com.ellefen.jdbc.sforce.phoenix.api.FieldInfo;
import com.ellefen.jdbc.sforce.phoenix.api.Session;
import com.ellefen.jdbc.sforce.phoenix.api.type.BinaryValue;
import com.ellefen.jdbc.sforce.phoenix.api.type.DisplayFormatter;
import com.ellefen.jdbc.sforce.phoenix.api.type.Formatting;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueFactory;
import com.ellefen.jdbc.sforce.util.BooleanStrings;

public class BitConverter
	extends AbstractTypeConverter
{
	public static final BitConverter INSTANCE = new BitConverter();

	public BinaryValue parseBit(Object value,FieldInfo field,Session session)
		throws ApiException
	{
        // Input is lowercased first, so the BooleanStrings checks only ever see lower-case text.
        String valueStr = ((String)value).toLowerCase();
        if (BooleanStrings.isTrue(valueStr))
            return ValueFactory.booleanToBinary(Boolean.valueOf(true));
        else if (BooleanStrings.isFalse(valueStr))
            return ValueFactory.booleanToBinary(Boolean.valueOf(false));
        else if (field.canIgnoreError() || field.getNativeType().isErrorIgnorable())
			return null;
		else
			throw ExceptionFactory.fieldSyntaxError(session,field,null,(String)value);
	}

	/**
	 * Only the first byte is read: a first byte of 0 gives "0", any other value, such as 0x01 or
	 * 0xFF, gives "1".
	 */
	public String toBitString(BinaryValue binary,FieldInfo field,Session session)
		throws ApiException
	{
		// convert binary to 0 or 1
		return binary.getBytes()[0] == (byte) 0 ? "0" : "1";
	}

	// convert BinaryValue to a query literal
	public String formatLiteral(BinaryValue binary,FieldInfo field,Session session)
		throws ApiException
	{
        if (binary == null)
        {
            // A null bit becomes the word null only for hex or Base64 literal formatting; every
            // other formatting gets an empty string.
            if(field.getNativeType().getFormatting() == Formatting.HEX_LITERAL 
					|| field.getNativeType().getFormatting() == Formatting.BASE64_LITERAL)
                return "null";
            else
                return "";
        }

        // convert binary to 0 or 1
        return binary.getBytes()[0] == (byte) 0 ? "0" : "1";
	}

	// convert BinaryValue to a display string
	public String toDisplayString(BinaryValue binary,FieldInfo field,Session session)
		throws ApiException  
	{
		return DisplayFormatter.formatBit(binary);
	}

	@Override
	public int asInteger(Object value,FieldInfo field,Session session
		) throws ApiException
	{
		// Same first-byte rule as toBitString, returned as an int.
		return ((BinaryValue)value).getBytes()[0] == (byte) 0 ? 0 : 1;
	}


	@Override
	public Object formatQuery(Object obj,FieldInfo field,Session session)
		throws ApiException
	{
		return formatLiteral((BinaryValue)obj, field, session);
	}

	// convert BinaryValue to "0" or "1"
	@Override
	public Object toNativeValue(Object obj,FieldInfo field,Session session)
		throws ApiException
	{
		return toBitString((BinaryValue)obj, field, session);
	}

	// convert BinaryValue to a display string
	@Override
	public String toString(Object binary,Object field,Object session)
		throws ApiException
	{
		return toDisplayString((BinaryValue)binary,(FieldInfo)field,(Session)session);
	}

	@Override
	public Object toQuery(Object val,Object field,Object session)
		throws ApiException
	{
		return formatLiteral((BinaryValue)val,(FieldInfo)field,(Session)session);
	}

	@Override
	public Object toNative(Object value,Object field,Object session)
		throws ApiException
	{
		return toBitString((BinaryValue)value,(FieldInfo)field,(Session)session);
	}

	// parse external text to BinaryValue
	@Override
	public Object toJava(Object value,Object field,Object session)
		throws ApiException
	{
		return parseBit(value, (FieldInfo)field, (Session)session);
	}
}
