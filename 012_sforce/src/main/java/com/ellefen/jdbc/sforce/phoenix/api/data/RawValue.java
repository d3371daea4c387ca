/*
 * A named value that holds binary data, reports the Raw type, and prints and serializes that data.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.type.BinaryData;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;
import com.ellefen.jdbc.sforce.portal.impl.show.ByteFormatter;

public class RawValue extends Value implements TypedValue {

    private BinaryData rawBytes; // the data

    RawValue(String name, BinaryData rawBytes) {
        super(name);
        this.rawBytes = rawBytes;
    }

    @Override
    public ValueType2 getValueType() {
        return ValueType2.Raw;
    }

    public BinaryData getRawBytes() {
        return rawBytes;
    }

    @Override
    public StringBuilder appendTo(StringBuilder sb, boolean quoted) {
        // The name is written only for quoted output, and only when it is not a plain name. The
        // data follows through its own string form.
        if (quoted && !StringUtils.isPlainName(_name)) {
            appendName(sb);
        }
        sb.append(rawBytes);
        return sb;
    }

    @Override
    public String toString() {
        return _name + ":Raw:" + ByteFormatter.format(rawBytes.getBytes());
    }

    /**
     * Writes the `TAG_X` tag byte, then the data length as an int, then the bytes. `writeKeyValue`
     * uses the same encoding for Raw key values.
     */
    public static final void writeRaw(BinaryWriter writer, BinaryData data) {
        writer.writeByte(TypedValue.TAG_X);
        writer.writeInt(data.length());
        writer.writeBytes(data.getBytes());
    }

    @Override
    public void writeTo(BinaryWriter writer) {
        writeRaw(writer, rawBytes);
    }

    /**
     * Returns the held `BinaryData` object itself.
     */
    @Override
    public Object getData() {
        return getRawBytes();
    }
}
