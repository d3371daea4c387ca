/*
 * Converts Boolean field values to and from text using the true and false spellings defined by the
 * field's native type. parseBoolean matches input against those spellings, formatLiteral and
 * toDisplayString write them back, while toNativeString emits Java's own "true" or "false". The
 * Object-typed overrides cast and delegate: toJava to parseBoolean, toNative and toNativeValue to
 * toNativeString, toQuery and formatQuery to formatLiteral, toString to toDisplayString.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.ExceptionFactory;
import com.ellefen.jdbc.sforce.phoenix.api.FieldInfo;
import com.ellefen.jdbc.sforce.phoenix.api.Session;
import com.ellefen.jdbc.sforce.phoenix.api.type.Formatting;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueFactory;

public class BooleanConverter
	extends AbstractTypeConverter
{
	public static final BooleanConverter INSTANCE = new BooleanConverter();

	public Boolean parseBoolean(Object value,FieldInfo field,Session session) 
		throws ApiException
	{
		String s = (String) value;
    	// Matching ignores case, so if the native type spells true as "Y", both "y" and "Y" parse
    	// to true.
    	if (field.getNativeType().getTrue().equalsIgnoreCase(s))
			return ValueFactory.canonicalBoolean( Boolean.valueOf(true));
    	else if (field.getNativeType().getFalse().equalsIgnoreCase(s))
			return ValueFactory.canonicalBoolean( Boolean.valueOf(false));
    	else if (field.canIgnoreError() || field.getNativeType().isErrorIgnorable())
			return null;
		else
			throw ExceptionFactory.fieldSyntaxError(session, field, null, s);
	}

	public Object toNativeString(Boolean bool,FieldInfo field,Session session) 
		throws ApiException
	{
        // The Boolean is first reduced by the inherited asBoolean, then rendered as Java's "true"
        // or "false" regardless of the native spellings.
        return Boolean.toString(asBoolean(bool,field,session));
    }

	public String formatLiteral(Boolean arg,FieldInfo field,Session session)
		throws ApiException
	{ 
        // Hex or Base64 literal formatting uses the Java spelling and writes null as the word
        // null; other formattings use the native type's spellings and turn null into an empty
        // string.
        if(field.getNativeType().getFormatting() == Formatting.HEX_LITERAL 
				|| field.getNativeType().getFormatting() == Formatting.BASE64_LITERAL)
            return arg == null ? "null" : arg.toString();
        else if(arg == null) 
			return "";
        else 
			return arg.booleanValue() ? field.getNativeType().getTrue() : field.getNativeType().getFalse();
	}
	
	public String toDisplayString(Boolean arg,FieldInfo field,Session session)
		throws ApiException
	{
        // Unlike formatLiteral, display always shows null as the word null.
        if(arg == null) 
			return "null";
        return arg.booleanValue() ? field.getNativeType().getTrue() : field.getNativeType().getFalse();
	}

	@Override
	public Object formatQuery(Object obj,FieldInfo field,Session session)
		throws ApiException
	{
		return formatLiteral((Boolean)obj,field,session); 
	}

	// convert Boolean to "true" or "false"
	@Override
	public Object toNativeValue(Object obj,FieldInfo field,Session session)
		throws ApiException
	{
		return toNativeString((Boolean)obj,field,session);
	}

	// convert Boolean to a display string
	@Override
	public String toString(Object bool,Object field,Object session)
		throws ApiException
	{
		return toDisplayString((Boolean)bool,(FieldInfo)field,(Session)session);
	}

	@Override
	public Object toQuery(Object val,Object field,Object session)
		throws ApiException
	{
		return formatLiteral((Boolean)val,(FieldInfo)field,(Session)session);
	}

	@Override
	public Object toNative(Object value,Object field,Object session)
		throws ApiException
	{
		return toNativeString((Boolean)value,(FieldInfo)field,(Session)session);
	}

	// parse external text to Boolean
	@Override
	public Object toJava(Object value,Object field,Object session)
		throws ApiException
	{
		return parseBoolean(value, (FieldInfo)field, (Session)session);
	}
}
