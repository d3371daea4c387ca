/*
 * TextValue holds text reported as JSON. appendTo copies the text verbatim, so it must already be
 * valid output. Serialization writes a tag byte, the char count and the chars.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;

public class TextValue extends Value implements TypedValue<String> {
	
	private String text;

	TextValue(String name, String text) {
		super(name);
		this.text = text;
	}

	@Override
	public ValueType2 getValueType() {
		return ValueType2.JSON;
	}

	@Override
	public String getData() {
		return text;
	}

	@Override
	public StringBuilder appendTo(StringBuilder buff, boolean isTop) {
		// List items are created with an empty name, so the name is added only at top level and
		// when non-empty.
		if(isTop && !StringUtils.isEmpty(_name)) {
			appendName(buff);
		}
		buff.append(text);
		return buff;
	}

	@Override
	public String toString() {
		return _name + ":Raw:«" + text + '»';
	}

	public static final void writeString(BinaryWriter writer, String value) {
		writer.writeByte((byte)115);
		writer.writeInt(value.length());
		writer.writeChars(value);
	}
	
	@Override
	public void writeTo(BinaryWriter writer) {
		writeString(writer, text);
	}

}
