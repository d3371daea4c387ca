/*
 * Maps text to the enum values defined by a field's TypeDefinition, both when reading values and
 * when writing them. lookupNative is the shared step: it normalizes the text, finds its enum
 * index, and returns the stored enum value or reports a miss. Parsing, wire output and native
 * output all pass through it, while formatQuery also quotes the result for literal formatting
 * styles. The Object-typed overrides cast their arguments and delegate.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaField;
import com.ellefen.jdbc.sforce.phoenix.api.type.FormattingStyle;
import com.ellefen.jdbc.sforce.phoenix.api.type.StringFormatter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueConverter;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.TypeDefinition;

public class StringType extends AbstractTypeConverter
{
	public static final StringType INSTANCE = new StringType();
	
	/**
	 * The private constructor leaves INSTANCE as the only object of this class.
	 */
	private StringType() {}
	
	public String parseString(Object from, NativeMetaField meta, AbstractRestSession session) throws ApiException
	{
		// The parse result is the stored enum value, not the text as given, so its spelling can
		// differ from the input.
		return ValueConverter.stringValue((String)lookupNative((String)from, meta, session));
	}
	
	public Object lookupNative(String from, NativeMetaField meta, AbstractRestSession session) throws ApiException
	{
		// Matching ignores surrounding whitespace and letter case, because the text is trimmed and
		// upper-cased first.
		final String trim = from.trim().toUpperCase();
		
		final int index = ((TypeDefinition)meta.getNativeType()).findEnumIndex(trim);
		// Index 0 means no enum entry matched.
		if(index == 0)
		{
			if(meta.canIgnoreError() || meta.getNativeType().isErrorIgnorable())
				return null;
			
			// The error reports the original, untrimmed text.
			throw ErrorFactory.fieldSyntaxError(session, meta, null, from.toString());
		}
		
		return ((TypeDefinition)meta.getNativeType()).getEnumValue(index);
	}
	
	public Object formatQuery(String in, NativeMetaField meta, AbstractRestSession session) throws ApiException
	{
		// A null input returns the SQL null keyword before the lookup, so trim is never called on
		// null.
		if(in == null)
			return "null";
		
		final String lookup = (String)lookupNative(in, meta, session);
		// A null lookup only happens for ignorable fields; queries still refuse such a value with
		// a syntax error.
		if(lookup == null)
			throw ErrorFactory.fieldSyntaxError(session, meta, null, in.toString());
		
		if(meta.getNativeType().getFormatting() == FormattingStyle.TYPED_LITERAL || meta.getNativeType().getFormatting() == FormattingStyle.LITERAL)
			return '\'' + lookup.replace("'","''") + '\'';
		
		return lookup;
	}

	public String formatString(String in, NativeMetaField meta, AbstractRestSession session) throws ApiException
	{
		return StringFormatter.toString(in);
	}
	
	@Override
	public Object toSqlValue(Object from, NativeMetaField meta, AbstractRestSession session) throws ApiException
	{
		return formatQuery((String)from, meta, session);
	}

	@Override
	public Object toWireValue(Object from, NativeMetaField meta, AbstractRestSession session) throws ApiException
	{
		// Wire output is the looked-up enum value, not the caller's text.
		return lookupNative((String)from, meta, session);
	}

	@Override
	public String toString(Object from, Object _meta, Object _session) throws ApiException
	{
		return formatString((String)from, (NativeMetaField)_meta, (AbstractRestSession)_session);
	}

	@Override
	public Object toQuery(Object from, Object _meta, Object _session) throws ApiException
	{
		return formatQuery((String)from, (NativeMetaField)_meta, (AbstractRestSession)_session);
	}

	@Override
	public Object toNative(Object from, Object _meta, Object _session) throws ApiException
	{
		return lookupNative((String)from, (NativeMetaField)_meta, (AbstractRestSession)_session);
	}

	@Override
	public Object toJava(Object from, Object _meta, Object _session) throws ApiException
	{
		return parseString(from, (NativeMetaField)_meta, (AbstractRestSession)_session);
	}
}
