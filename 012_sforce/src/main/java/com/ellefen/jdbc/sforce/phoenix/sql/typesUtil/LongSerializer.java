/*
 * Stores a Long as tag -5 and eight big-endian bytes, with a lone tag of 0 for null. Reading
 * rebuilds the value from two 4-byte words and raises error 452 for any other tag. Comparison uses
 * Long ordering.
 */
package com.ellefen.jdbc.sforce.phoenix.sql.typesUtil;

import com.ellefen.jdbc.sforce.phoenix.sql.error.ErrorFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 *  The Long serializer.
 *  
 */
public class LongSerializer extends AbstractSerializer {
        
    /** {@inheritDoc} */
    @Override
    public void write(BufferedOutputStream out, Object v) throws IOException {
        if (null == v) {
            writeShort(out, (short)0);
        } else {
            Long l = (Long)v;
            // Written as bytes FF FB; readShort sign-extends them back to -5, the value read
            // checks against.
            writeShort(out, (short)-5);
            writeLong(out, l); 
        }
    }

    /** {@inheritDoc} */
    @Override
    public Object read(BufferedInputStream in) throws IOException {
        int tag = readShort(in);
        if (0 == tag) {
            return null;
        } else if (-5 != tag) {
            throw ErrorFactory.error(452, "Persistence file corruption");
        }
        return readLong(in);
    }

    /** {@inheritDoc} */ 
    @Override
    public int compare(Object v1, Object v2) {
        return ((Long)v1).compareTo((Long) v2);
    }

}
