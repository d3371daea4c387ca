package com.qualabex.wlp.impl;

/**
 * Encapsulates a generic QualaBex wire level object.
 */
public class DfwlpObject {

	private Object mValue;
	private DfwlpType mType;
	private Class<?> mClass;
	
	public DfwlpObject(Object a_value, DfwlpType a_type) {
		mValue = a_value;
		mType = a_type;
		// The class is derived from the wire type, not from the value, so getTypeAsClass follows
		// getType.
		mClass = DfwlpType.onWireTypeToClass(a_type);
	}
	
	public Object getValue() { return mValue; }
	public DfwlpType getType() { return mType; }
	public Class<?> getTypeAsClass() { return mClass; }
	
	/**
	 * Sets the object value and type. Recommended for working with existing <code>DfwlpObject</code>'s to prevent continuous
	 * allocations in the high performance scenario.
	 * 
	 * @param a_object The new object value.
	 * @param a_type The new type.
	 */
	public void setObjectAndType(Object a_object, DfwlpType a_type) {
		mValue = a_object;
		mType = a_type;
		// Type and class are always reset together so they cannot disagree.
		mClass = DfwlpType.onWireTypeToClass(a_type);
	}
}
