/*
 * Stores a Boolean as tag 16 and one byte, 1 for true and 0 for false, with a lone tag of 0 for
 * null. Reading rejects any other tag with error 452. It maps a zero byte to false and any other
 * byte to true. Comparison uses Boolean ordering, where false sorts before true.
 */
package com.ellefen.jdbc.sforce.phoenix.sql.typesUtil;

import com.ellefen.jdbc.sforce.phoenix.sql.error.ErrorFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 *  The Boolean serializer.
 *  
 */
public class BooleanSerializer extends AbstractSerializer {
        
    /** {@inheritDoc} */
    @Override
    public void write(BufferedOutputStream out, Object v) throws IOException {
        if (null == v) {
            writeShort(out, (short)0);
        } else {
            boolean b = (Boolean)v;
            writeShort(out, (short)16);
            writeByte(out, b ? (byte)1 : (byte)0);         
        }  
    }

    /** {@inheritDoc} */
    @Override
    public Object read(BufferedInputStream in) throws IOException {
        int tag = readShort(in);
        if (0 == tag) {
            return null;
        } else if (16 != tag) {
            throw ErrorFactory.error(452, "Persistence file corruption");
        }
        byte b =  readByte(in);        
        return 0 == b ? Boolean.FALSE : Boolean.TRUE;
    }

    /** {@inheritDoc} */
    @Override
    public int compare(Object v1, Object v2) {
        return ((Boolean)v1).compareTo((Boolean) v2);
    }
   
}
