/*
 * Converts string field values, cutting text to the field's precision in both directions and
 * quoting it for queries. parseString applies the length limit to incoming text and truncate to
 * outgoing native values; formatLiteral quotes only under hex or Base64 literal formatting. The
 * Object-typed overrides cast and delegate: toJava to parseString, toNative and toNativeValue to
 * truncate, toQuery and formatQuery to formatLiteral, toString to toDisplayString.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.FieldInfo;
import com.ellefen.jdbc.sforce.phoenix.api.Session;
import com.ellefen.jdbc.sforce.phoenix.api.type.DisplayFormatter;
import com.ellefen.jdbc.sforce.phoenix.api.type.Formatting;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueFactory;

public class StringConverter2
	extends AbstractTypeConverter
{
	public static final StringConverter2 INSTANCE = new StringConverter2();

	// parse external text, truncated to the field precision
	public String parseString(Object value,FieldInfo field,Session session) 
		throws ApiException
	{
		String s = (String) value;
   		// Precision counts characters: with precision 5, "abcdefg" becomes "abcde", and shorter
   		// text passes through unchanged.
   		if (s.length() > field.getPrecision())
			s = s.substring(0,field.getPrecision());
		return ValueFactory.stringValue(s);
	}

	public Object truncate(String value,FieldInfo field,Session session) 
		throws ApiException
	{
   		// Same cut as parseString, done through a StringBuilder; setLength runs only when the text
   		// is longer, so it can only shorten.
   		StringBuilder sb = new StringBuilder(value);
   		if (sb.length() > field.getPrecision())
       		sb.setLength(field.getPrecision());
   		return sb.toString();
	}
	
	// convert String to a quoted query literal
	public String formatLiteral(String s,FieldInfo field,Session session)
		throws ApiException
	{
   	    if(field.getNativeType().getFormatting() == Formatting.HEX_LITERAL
				|| field.getNativeType().getFormatting() == Formatting.BASE64_LITERAL)
        {
            // A null value becomes the unquoted word null; otherwise embedded single quotes are
            // doubled, so it's becomes 'it''s', and text without quotes is just wrapped.
            if(s==null)
                return  "null"; 
            else if(s.indexOf('\'')==-1)
                return  "\'" + s + "\'"; 
            else
                return  "\'" + s.replace("'","''") + "\'"; 
        }
        else
        {
            // Other formattings emit the text raw, with no quoting or escaping, and null as an
            // empty string.
            return s == null ? "" : s;
        }
	}

	// convert String to a display string
	public String toDisplayString(String s,FieldInfo field,Session session)
		throws ApiException
	{
		// Display formatting is delegated with 128 as the extra argument, twice the figure the
		// binary converter passes.
		return DisplayFormatter.formatString(s,128);
	}

	@Override
	public Object formatQuery(Object obj,FieldInfo field,Session session)
		throws ApiException
	{
		return formatLiteral((String) obj,field,session);
	}
	
	// truncate String to the field precision
	@Override
	public Object toNativeValue(Object obj,FieldInfo field,Session session)
		throws ApiException
	{
		return truncate((String) obj,field,session);
	}

	// convert String to a display string
	@Override
	public String toString(Object obj,Object field,Object session)
		throws ApiException
	{
		return toDisplayString((String)obj,(FieldInfo)field,(Session)session);
	}

	@Override
	public Object toQuery(Object val,Object field,Object session)
		throws ApiException
	{
		return formatLiteral((String)val,(FieldInfo)field,(Session)session);
	}

	@Override
	public Object toNative(Object value,Object field,Object session)
		throws ApiException
	{
		return truncate((String)value,(FieldInfo)field,(Session)session);
	}

	@Override
	public Object toJava(Object value,Object field,Object session)
		throws ApiException
	{
		 return parseString(value,(FieldInfo)field,(Session)session);
	}
}
