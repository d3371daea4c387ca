/*
 * LongValue wraps a long reported as BigInt. appendTo prints the bare number, adding the name only
 * at top level, and toString gives name:BigInt:value. The static writeLong writes a tag byte and
 * then the long, so callers can encode a long without an instance.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;

public class LongValue extends Value implements TypedValue {

	private long value;
	
	LongValue(String _name, long value) {
		super(_name);
		this.value = value;
	}

	@Override
	public ValueType2 getValueType() {
		return ValueType2.BigInt;
	}

	public Long getValue() {
		return value;
	}

	@Override
	public StringBuilder appendTo(StringBuilder buff, boolean isTop) {
		if(isTop){
			appendName(buff);
		}
		buff.append(value);
		return buff;
	}

	@Override
	public String toString() {
		return _name + ":BigInt:" + value; 
	}

	public static final void writeLong(BinaryWriter writer, long value){
		writer.writeByte((byte)108);
		writer.writeLong(value);
	}

	@Override
	public void writeTo(BinaryWriter writer) {
		writeLong(writer, value);
	}

	@Override
	public Object getData() {
		return getValue();
	}
}
