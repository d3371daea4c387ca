/*
 * Stores a GUID as a string, which getData returns and appendTo prints in quotes. Only writeTo
 * parses it, first into a UUID and then into bytes through UuidUtil. A string UUID.fromString
 * cannot parse therefore throws only when written.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.type.UuidUtil;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;

import java.util.UUID;

public class GuidValue extends Value implements TypedValue<String> {
    private String guid;

    GuidValue(String name, String guid) {
        super(name);
        this.guid = guid;
    }

    public ValueType2 getValueType() { return ValueType2.Guid; }

    public String getData() { return guid; }

    @Override
    public StringBuilder appendTo(StringBuilder builder, boolean includeName) {
        if(includeName) appendName(builder);
        builder.append('\"').append(guid).append('\"');
        return builder;
    }

    @Override
    public String toString() {
        return _name + ":GUID:" + guid;
    }

    public final static void writeGuid(BinaryWriter os, byte[] guid) {
        os.writeByte((byte) 103);
        // Copies exactly 16 bytes starting at offset 0.
        os.writeBytes(guid, 0, 16);
    }

    @Override
    public void writeTo(BinaryWriter os) {
        writeGuid(os, UuidUtil.uuidToBytes(UUID.fromString(guid)));
    }

}
