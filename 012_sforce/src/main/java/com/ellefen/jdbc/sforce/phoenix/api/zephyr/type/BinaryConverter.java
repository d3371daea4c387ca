/*
 * Converts binary field values between BinaryValue objects and Base64 text, query literals and
 * display strings. The Object-typed overrides cast their arguments and hand off to typed helpers:
 * toJava to parseBytes, toNative and toNativeValue to bytesToString, toQuery and formatQuery to
 * formatLiteral, and toString to toDisplayString. The class keeps no state beyond INSTANCE, and
 * the field's native type decides which literal shape formatLiteral produces.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.FieldInfo;
import com.ellefen.jdbc.sforce.phoenix.api.Session;
import com.ellefen.jdbc.sforce.phoenix.api.type.Base64Codec;
import com.ellefen.jdbc.sforce.phoenix.api.type.BinaryValue;
import com.ellefen.jdbc.sforce.phoenix.api.type.CharSequences;
import com.ellefen.jdbc.sforce.phoenix.api.type.DisplayFormatter;
import com.ellefen.jdbc.sforce.phoenix.api.type.Formatting;
import com.ellefen.jdbc.sforce.phoenix.api.type.HexCodec;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueFactory;

public class BinaryConverter
	extends AbstractTypeConverter
{
	public static final BinaryConverter INSTANCE = new BinaryConverter();

	// parse base64 text to BinaryValue
	public BinaryValue parseBytes(Object value,FieldInfo field,Session session)
		throws ApiException
	{
		// The value must be a CharSequence; copying it into a char array lets the whole range from
		// 0 to its length be handed to the decoder.
		char[] buffer = CharSequences.toCharArray((CharSequence)value);
        return ValueFactory.bytesToBinary(Base64Codec.decode(buffer, 0, null, 0,buffer.length));
	}

	// convert BinaryValue to base64 text
	public Object bytesToString(BinaryValue binary, FieldInfo field, Session session) 
		throws ApiException
	{
		byte[] buffer = binary.getBytes();
        // The encoded characters are wrapped in a String, so the native form of a binary value is
        // its Base64 text.
        return new String(Base64Codec.encode(buffer, 0, null, 0,buffer.length));
	}

	// convert BinaryValue to a query literal:
	// hex as X'..', base64 as binary'..', otherwise plain base64
	public String formatLiteral(BinaryValue arg, FieldInfo field, Session session)
		throws ApiException
	{
        if (arg == null)
            return "null";

		byte[] binary = arg.getBytes();
        if(field.getNativeType().getFormatting() == Formatting.HEX_LITERAL)
        {
            // Two hex digits per byte plus X, the opening quote and the closing quote; for 2 bytes
            // that is 7 chars, shaped X'hhhh', with the digits written from index 2.
            char[] hexBuff = new char[binary.length*2+3];
            hexBuff[0] = 'X';
            hexBuff[1] = '\'';
            hexBuff[hexBuff.length-1] = '\'';
            HexCodec.encode(binary,0,hexBuff,2,binary.length);
            return new String(hexBuff);
        }
        else if(field.getNativeType().getFormatting() == Formatting.BASE64_LITERAL)
        {
            // Padded Base64 length: the byte count is rounded up to a multiple of 3, then every 3
            // bytes become 4 chars; 4 bytes round up to 6 and give 8 chars, 3 bytes give 4.
            int len = (binary.length+(binary.length%3==1?2:0)+(binary.length%3==2?1:0))/3*4;
            // The 8 extra slots hold the 7-char prefix binary' and the closing quote.
            char[] base64Buff = new char[len+8];
            base64Buff[0] = 'b';
            base64Buff[1] = 'i';
            base64Buff[2] = 'n';
            base64Buff[3] = 'a';
            base64Buff[4] = 'r';
            base64Buff[5] = 'y';
            base64Buff[6] = '\'';
            base64Buff[base64Buff.length-1] = '\'';
            // Encoding starts at index 7 so the Base64 text fills the gap between the prefix and
            // the closing quote.
            Base64Codec.encode(binary,0,base64Buff,7,binary.length);
            return new String(base64Buff);
        }
        else
		{
        	return new String(Base64Codec.encode(binary, 0, null, 0,binary.length));
		}
	}

	// convert BinaryValue to a display string
	public String toDisplayString(BinaryValue binary,FieldInfo field,Session session)
		throws ApiException  
	{
		return DisplayFormatter.formatBinary(binary,64);
	}

	@Override
	public Object formatQuery(Object obj,FieldInfo field,Session session)
		throws ApiException
	{
        return formatLiteral((BinaryValue)obj,field,session);
	}

	// convert BinaryValue to base64 text
	@Override
	public Object toNativeValue(Object obj,FieldInfo field,Session session)
		throws ApiException
	{
        return bytesToString((BinaryValue)obj,field,session);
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
		return bytesToString((BinaryValue)value,(FieldInfo)field,(Session)session);
	}

	// parse base64 text to BinaryValue
	@Override
	public Object toJava(Object value,Object field,Object session)
		throws ApiException
	{
		return parseBytes(value,(FieldInfo)field,(Session)session);
	}

}
