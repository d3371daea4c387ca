/*
 * NullValue is a named value standing for null. getData returns null, appendTo prints null, and
 * serialization is a single tag byte with no payload. List and map writers call the static
 * writeNull for empty slots.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;

public class NullValue extends Value implements TypedValue<Object> {
	
	NullValue(String name) {
		super(name);
	}

	@Override
	public ValueType2 getValueType() {
		return ValueType2.Null;
	}

	@Override
	public Object getData() {
		return null;
	}

	@Override
	public StringBuilder appendTo(StringBuilder buff, boolean isTop) {
		if(isTop){
			appendName(buff);
		}
		buff.append("null");
		return buff;
	}

	@Override
	public String toString() {
		return _name + ":Null:null";
	}

	public static final void writeNull(BinaryWriter writer){
		writer.writeByte((byte)63);
	}	

	@Override
	public final void writeTo(BinaryWriter writer) {
		writeNull(writer);
	}

}
