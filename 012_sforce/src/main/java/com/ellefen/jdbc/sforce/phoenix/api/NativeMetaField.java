package com.ellefen.jdbc.sforce.phoenix.api;

import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnDef;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaPath;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaStruct;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetadataElement2;
import com.ellefen.jdbc.sforce.phoenix.api.type.FormattingStyle;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;

import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A field of a native REST object: its native type, formatting, extraction
 * pattern and flags.
 */
public class NativeMetaField extends ColumnDef
	{
	/**
	 * Native types are resolved through this factory, so it must be assigned before alterType or
	 * any type lookup runs.
	 */
	protected final DriverFactoryBase factory;

	protected FormattingStyle nativeType;
	
	private String formatting=null;
	
	/**
	 * Construct from an external type string e.g. "timestamp"
	 * 
	 * // FIX ME - we might have "date~YYYY-MM-DD"
	 * 
	 * @param owner (parent)
	 * @param name (native type)
	 */
	public NativeMetaField(MetaStruct owner, String name) 
		{
		super(owner, name);
		factory = ((NativeMetaObject)owner.getObject()).getFactory();
		// The external name passed as the field name is also used as the native type name.
		nativeType=factory.getTypeFactory().getTypeByExternalNativeName(name);
		if (nativeType==null)
			{
			throw ErrorFactory.newException(9991, new Object[] { ((NativeMetaObject)owner.getObject()).getName(), "<init>", name });
			}
			
		typeTemplate=nativeType.getTypeTemplate();
		precision=typeTemplate.getJDBCPrecision();
		// Length always starts equal to precision.
		length=precision;
		scale=typeTemplate.getJDBCScale();
		}

	/**
	 * Construct from an external type string e.g. "timestamp"
	 *
	 * @param owner (parent)
	 * @param name
	 * @param hostType (native type)
	 * @param size - zero or the actual declared size value (e.g. precision or length or size)
	 * @param scale - zero or the actual decimla point value
	 */
	public NativeMetaField(MetaStruct owner, String name, String hostType, long size, int scale)
		{
		// The base class gets the host type as its name; setName then replaces it with the real
		// field name.
		super(owner, hostType);
		factory = ((NativeMetaObject)owner.getObject()).getFactory();
		setName(name);
		alterType(hostType, size, scale);
		}
	
	/**
	 * Copy constructor
	 * 
	 * @param o - target object
	 * @param from - source field
	 */
	protected NativeMetaField(NativeMetaObject o, NativeMetaField from)
		{
		super(o, from);
		factory = o.getFactory();
		nativeType=from.nativeType;
		this.formatting=from.formatting;
		// FIX ME - any other properties?
		this.owner=from.owner;
		// Copying the resolved flag with the pattern keeps an explicitly set pattern from being
		// re-derived from formatting on the copy.
		regexResolved=from.regexResolved;
		regex=from.regex;
		}
	
	@Override
	protected NativeMetaField copyOf(Map<MetadataElement2,String> attrs, boolean includeAttrs, int index)
		{
		// Index 0 reuses the default path; any other index gets an INDEX path under the owner's
		// path.
		return copyOf(attrs, includeAttrs, (index==0 ? defaultPath : new MetaPath(owner.getMetaPath(), index, ValueType2.INDEX)));
		}
	
	@Override
	protected NativeMetaField copyOf(Map<MetadataElement2,String> attrs, boolean includeAttrs, MetaPath alt)
		{
		return (NativeMetaField)copyOfImpl(new NativeMetaField((NativeMetaObject)metaObject, this), attrs, includeAttrs, alt);
		}
	
	/**
	 * Precision sources 1 and 2 take the declared size and scale; any other source uses the type's
	 * JDBC defaults. The size is narrowed to int.
	 */
	public void alterType(String hostType, long size, int scale)
		{
		nativeType=factory.getTypeFactory().getTypeByExternalNativeName(hostType);
		
		switch (nativeType.getPrecisionSource())
			{
			case 1:
			case 2:
			precision=(int)size;
			this.scale=scale;
			length=precision;
			break;
			
			default:
			precision=nativeType.getJDBCPrecision();
			this.scale=nativeType.getJDBCScale();
			length=precision;
			break;
			}
		
		// FIX ME - shouldn't we also incorporate into the native type?
		// FIX ME - and what about copies - e.g. have we downcast the host type??
		if (typeTemplate==null
		|| nativeType.getJDBCPrecision()!=precision || nativeType.getJDBCScale()!=this.scale)
			{			
			nativeType=factory.getTypeFactory().copyType(
							nativeType.getNativeTypeId(), 
							nativeType.getNativeTypeId(),
							precision, 
							this.scale, 
							nativeType.getProfileString());
			}
		
		// This is set last so the template matches whichever type was finally chosen.
		typeTemplate=nativeType.getTypeTemplate();
		}
	
	@Override
	public boolean isSame(ColumnDef other)
		{
		if (!super.isSame(other))
			return false;
		if (!(other instanceof NativeMetaField)) // includes null case
			return false;
		
		// FIX ME - nativeType??
			
		NativeMetaField f = (NativeMetaField)other;
		// Beyond the base comparison, only formatting is compared; the native type is not.
		return 	areObjectsEquivalent(formatting, f.formatting);
		}
	
	@Override
	public int getNativeTypeId()
		{
		return nativeType.getNativeTypeId();
		}
	
	public FormattingStyle getNativeType()
		{
		return nativeType;
		}
	
	public final DriverFactoryBase getFactory()
		{
		return factory;
		}

	@Override
	protected void persistNativeAttributes(XMLStreamWriter xsw)
			throws XMLStreamException
		{
		super.persistNativeAttributes(xsw);
		
		// These attribute names differ from the accessors ("timestamp" is last-updated, "notKey"
		// is bad key candidate), and parseNativeAttributes must read the same names.
		writeAttribute(xsw, "deleteFlag", isDeleteFlag(), false);		
		writeAttribute(xsw, "timestamp", isLastUpdated(), false);
		writeAttribute(xsw, "notKey", isBadKeyCandidate(), false);
		writeAttribute(xsw, "formatting", formatting);
		if (regex!=null)
			writeAttribute(xsw, "regex", regex.pattern());
		}
	
	@Override
	protected void persistDimensions(XMLStreamWriter xsw, ColumnDef effective)
			throws XMLStreamException
		{
		// Source 1 persists precision and scale, source 2 persists length and scale, and other
		// sources persist no dimensions.
		switch (nativeType.getPrecisionSource())
			{
			case 1:
			writeAttribute(xsw, "precision", precision, effective.getPrecision());
			writeAttribute(xsw, "scale", scale, effective.getScale());
			break;
			
			case 2:
			// FIX ME - in delimited fields - we save the length
			// - and we decide to discard the precision
			writeAttribute(xsw, "length", length, effective.getLength());
			writeAttribute(xsw, "scale", scale, effective.getScale());
			break;
			
			default:
			// leave it up to the native profile to define this based on the
			// final format
			break;
			}
		}
	
	
	@Override
	protected void parseNativeAttributes(XMLStreamReader xsr)
			throws XMLStreamException
		{
		super.parseNativeAttributes(xsr);
		
		setLastUpdated(getAttributeValue(xsr, null, "timestamp", false));		
		setDeleteFlag(getAttributeValue(xsr, null, "deleteFlag", false));
		setBadKeyCandidate(getAttributeValue(xsr, null, "notKey", false));
		this.setFormatting(xsr.getAttributeValue(null, "formatting"));		
		String tmp=xsr.getAttributeValue(null, "regex");
		// A persisted pattern marks the regex as resolved, so it wins over one derived from
		// formatting.
		if (tmp!=null)
			{
			regexResolved=true;
			regex=Pattern.compile(tmp);
			}
		}
	

	public boolean isDeleteFlag()
		{
		// Each flag owns one bit of the shared _flags word, and the bits must not overlap.
		return (_flags&0x200000)!=0;
		}
	
	public void setDeleteFlag(boolean set)
		{
		// The bit is cleared first, then set only when requested, leaving other bits untouched.
		_flags=(_flags&~0x200000) | (set ? 0x200000 : 0);
		}

	public boolean isLastUpdated()
		{
		return (_flags&0x2000)!=0;
		}
	
	public void setLastUpdated(boolean set)
		{
		_flags=(_flags&~0x2000) | (set ? 0x2000 : 0);
		}
		
	/**
	 * The resolved state is not reset here, so a pattern already resolved is kept after formatting
	 * changes.
	 */
	public void setFormatting(String f)
		{
		formatting=FormattingStyle.internFormat(f);
		}
	
	public String getFormatting()
		{
		return formatting;
		}

	/**
	 * @return null - no native expression is provided
	 */
	public String getExpression()
		{
		// FIX ME - hook this to a source mapping...
		return(null);
		}
	
	public void setExtractPattern(String s)
		{
		// Marking the pattern resolved stops getRegex from deriving it again from formatting. An
		// invalid pattern throws PatternSyntaxException.
		this.regexResolved=true;
		this.regex=Pattern.compile(s);
		}
	
	public String getExtractPattern()
		{
		Pattern pattern = getRegex();
		return(pattern==null ? null : pattern.pattern());
		}
	
	private boolean regexResolved=false;
	private Pattern regex=null;
	
	/**
	 * Lazily derives the pattern from a formatting value starting with "~"
	 * unless a pattern was set explicitly.
	 */
	public Pattern getRegex()
		{
		if (!regexResolved)
			{
			// For example, formatting "~(\d+)" gives the pattern "(\d+)". Any other formatting
			// gives null, and that null is cached too.
			if (formatting!= null && formatting.startsWith("~"))
				regex=Pattern.compile(formatting.substring(1));
			else
				regex=null;
			
			regexResolved=true;
			}
		
		return(regex);
		}

	public void setFromHttpContent(boolean set)
		{
		_flags=(_flags&~0x2000000) | (set ? 0x2000000 : 0);
		}
	
	public boolean fromHttpContent()
		{
		return(((_flags&0x2000000)!=0));
		}
	
	public void setFromHttpHeader(boolean set)
		{
		_flags=(_flags&~0x4000000) | (set ? 0x4000000 : 0);
		}
	
	public boolean fromHttpHeader()
		{
		return(((_flags&0x4000000)!=0));
		}
	
	public void setErrorIgnorable(boolean set)
		{
		_flags=(_flags&~0x8000000) | (set ? 0x8000000 : 0);
		}
	
	public boolean canIgnoreError()
		{
		return(((_flags&0x8000000)!=0));
		}
	
	public void setBadKeyCandidate(boolean set)
		{
		_flags=(_flags&~0x400000) | (set ? 0x400000 : 0);
		}
	
	public boolean isBadKeyCandidate()
		{
		return(((_flags&0x400000)!=0));
		}
	}
