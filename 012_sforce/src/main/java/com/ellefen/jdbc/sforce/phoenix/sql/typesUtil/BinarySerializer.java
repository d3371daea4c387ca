/*
 * Writes a binary value as a 2-byte tag, a 4-byte length and its raw bytes, with a lone tag of 0
 * standing for null, and reads the same layout back. A wrong tag or a payload shorter than its
 * length raises error 452. Comparison is unsigned and lexicographic.
 */
package com.ellefen.jdbc.sforce.phoenix.sql.typesUtil;

import com.ellefen.jdbc.sforce.phoenix.sql.error.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.sql.types.BinaryValue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * The BinaryValue serializer.
 * 
 */
public class BinarySerializer extends AbstractSerializer {
        
    /** {@inheritDoc} */
    @Override
    public void write(BufferedOutputStream out, Object v) throws IOException {
        if (null == v) {
            writeShort(out, (short)0);
        } else {
            BinaryValue value = (BinaryValue)v;            
            writeShort(out, (short)-3);
            writeInt(out, value.getBytes().length);
            out.write(value.getBytes()); 
        }
    }

    /** {@inheritDoc} */
    @Override
    public Object read(BufferedInputStream in) throws IOException {
        // readShort gives a signed value, so the tag -3 written by write reads back as -3.
        int tag = readShort(in);
        if (0 == tag) {
            return null;
        } else if (-3 != tag) {
            throw ErrorFactory.error(452, "Persistence file corruption");
        }
        int len = readInt(in);
        // the value keeps the array, so it needs one of its own of the exact length
        byte[] bytes = new byte[len];
        if (readUpTo(in, bytes, len) < len) {
            throw ErrorFactory.error(452, "Persistence file corruption");
        }
        return new BinaryValue(bytes, true);
    }

    /** {@inheritDoc} */
    @Override
    public int compare(Object v1, Object v2) {
        byte[] bytes1 = ((BinaryValue)v1).getBytes();
        byte[] bytes2 = ((BinaryValue)v2).getBytes();
        int len = (bytes1.length > bytes2.length) ? bytes2.length : bytes1.length;
        for (int i = 0; i < len; i++) {
            // Masking treats bytes as 0 to 255, so 0xFF sorts after 0x01 and the result is their
            // difference, here 254.
            int b1 = bytes1[i] & 0xFF;
            int b2 = bytes2[i] & 0xFF;
            int d = b1 - b2;
            if (d != 0) {
                return d;
            }
        }
        // When one array is a prefix of the other, the shorter sorts first: {1} against {1, 0}
        // gives -1.
        return bytes1.length - bytes2.length;
    }
    

}
