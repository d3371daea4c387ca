/*
 * Stores a Double as tag 8 followed by its 64-bit IEEE bit pattern, with a lone tag of 0 for null.
 * It rebuilds the value from those bits on read and raises error 452 for any other tag.
 */
package com.ellefen.jdbc.sforce.phoenix.sql.typesUtil;

import com.ellefen.jdbc.sforce.phoenix.sql.error.ErrorFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * The Double serializer.
 *  
 */
public class DoubleSerializer extends AbstractSerializer {
        
    /** {@inheritDoc} */
    @Override
    public void write(BufferedOutputStream out, Object v) throws IOException {
        if (null == v) {
            writeShort(out, (short)0);
        } else {
            // The bit pattern keeps the value exact, and doubleToLongBits maps every NaN to one
            // canonical pattern.
            long l = Double.doubleToLongBits((Double)v);
            writeShort(out, (short)8);
            writeLong(out, l);
        }       
    }

    /** {@inheritDoc} */
    @Override
    public Object read(BufferedInputStream in) throws IOException {
        int tag = readShort(in);
        if (0 == tag) {
            return null;
        } else if (8 != tag) {
            throw ErrorFactory.error(452, "Persistence file corruption");
        }
        long l = readLong(in);
        return Double.longBitsToDouble(l);
    }

    /** {@inheritDoc} */
    @Override
    public int compare(Object v1, Object v2) {
        // Double.compareTo puts NaN above all other values and -0.0 below 0.0.
        return ((Double)v1).compareTo((Double) v2);
    }
   

}
