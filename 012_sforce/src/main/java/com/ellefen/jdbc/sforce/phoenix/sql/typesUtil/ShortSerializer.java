/*
 * Stores a Short as tag 5 followed by a second 2-byte big-endian field holding the value, with a
 * lone tag of 0 for null. Reading raises error 452 for any other tag. Comparison uses Short
 * ordering.
 */
package com.ellefen.jdbc.sforce.phoenix.sql.typesUtil;

import com.ellefen.jdbc.sforce.phoenix.sql.error.ErrorFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * The Short serializer.
 *  
 */
public class ShortSerializer 
        extends AbstractSerializer {
       
    /** {@inheritDoc} */
    @Override
    public void write(BufferedOutputStream out, Object v) throws IOException {
        if (null == v) {
            writeShort(out, (short)0);
        } else {
            Short s = (Short)v;
            writeShort(out, (short)5);
            writeShort(out, s);
        }        
    }

    /** {@inheritDoc} */
    @Override
    public Object read(BufferedInputStream in) throws IOException {
        int tag = readShort(in);
        if (0 == tag) {
            return null;
        } else if (5 != tag) {
            throw ErrorFactory.error(452, "Persistence file corruption");
        }
        // The value goes through the same readShort as the tag, so negatives survive: bytes FF FF
        // give -1.
        return readShort(in);
    }
    /** {@inheritDoc} */
    @Override
    public int compare(Object v1, Object v2) {
        return ((Short)v1).compareTo((Short) v2);
    }
   

}
