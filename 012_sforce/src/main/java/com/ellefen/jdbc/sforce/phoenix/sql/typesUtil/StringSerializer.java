/*
 * Stores a String as tag 12, a byte length and the string's UTF-16 bytes, with a lone tag of 0 for
 * null. Read decodes the same layout and raises error 452 for a wrong tag or a short payload.
 * Comparison uses the column type given at construction when there is one, and otherwise String
 * ordering.
 */
package com.ellefen.jdbc.sforce.phoenix.sql.typesUtil;

import com.ellefen.jdbc.sforce.phoenix.sql.error.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.sql.types.ColumnType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * The string serializer.
 * 
 */
public class StringSerializer extends AbstractSerializer {
        
    public StringSerializer(ColumnType type) {
        super(type);
    }
    /** {@inheritDoc} */
    @Override
    public void write(BufferedOutputStream out, Object v) throws IOException {
        if (null == v) {
            writeShort(out, (short)0);
        } else {
            String s = (String)v;
            writeShort(out, (short)12);
            // Java's UTF-16 encoder prepends a 2-byte byte-order mark, so "ab" takes 6 bytes; the
            // UTF-16 decoder in read consumes that mark.
            byte[] bytes = s.getBytes("UTF16");
            writeInt(out, bytes.length);
            out.write(bytes);
        }        
    }
    /** {@inheritDoc} */
    @Override
    public Object read(BufferedInputStream in) throws IOException {
        int tag = readShort(in);
        if (0 == tag) {
            return null;
        } else if (12 != tag) {
            throw ErrorFactory.error(452, "Persistence file corruption");
        }
        int len = readInt(in);
        byte[] bytes = (len <= buffer.length) ? buffer : new byte[len];
        if (readUpTo(in, bytes, len) < len) {
            throw ErrorFactory.error(452, "Persistence file corruption");
        }
        return new String(bytes, 0, len, "UTF16");
    }
   
    /** {@inheritDoc} */
    @Override
    public int compare(Object v1, Object v2) {
        if (type != null) {
            return type.compareValues(null, v1, v2);
        }
        return ((String)v1).compareTo((String) v2);
    }
    
}
