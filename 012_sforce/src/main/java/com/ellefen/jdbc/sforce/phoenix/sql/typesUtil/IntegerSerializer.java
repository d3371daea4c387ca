/*
 * Stores an Integer as tag 4 and four big-endian bytes, with a lone tag of 0 for null. Reading
 * returns an autoboxed Integer and raises error 452 for any other tag. Comparison uses Integer
 * ordering.
 */
package com.ellefen.jdbc.sforce.phoenix.sql.typesUtil;

import com.ellefen.jdbc.sforce.phoenix.sql.error.ErrorFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * The Integer serializer.
 * 
 */
public class IntegerSerializer 
        extends AbstractSerializer {
        
    /** {@inheritDoc} */ 
    @Override
    public void write(BufferedOutputStream out, Object v) throws IOException {
        if (null == v) {
            writeShort(out, (short)0);
        } else {
            // A value that is not an Integer makes this cast throw ClassCastException before
            // anything is written, so no partial record reaches the stream.
            Integer i = (Integer)v;
            writeShort(out, (short)4);
            writeInt(out, i); 
        }
    }

    /** {@inheritDoc} */
    @Override
    public Object read(BufferedInputStream in) throws IOException {
        int tag = readShort(in);
        if (0 == tag) {
            return null;
        } else if (4 != tag) {
            throw ErrorFactory.error(452, "Persistence file corruption");
        }
        return readInt(in);
    }

    /** {@inheritDoc} */
    @Override
    public int compare(Object v1, Object v2) {
        return ((Integer)v1).compareTo((Integer) v2);
    }
    

}
