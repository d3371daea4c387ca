/*
 * Stores a BigDecimal as tag 3, its scale, then the length and bytes of its plain decimal text in
 * UTF-16, with a lone tag of 0 for null. Reading rebuilds the number from that text and reapplies
 * the stored scale. A wrong tag or a short payload raises error 452. Comparison uses compareTo, so
 * 1.0 and 1.00 compare equal.
 */
package com.ellefen.jdbc.sforce.phoenix.sql.typesUtil;

import com.ellefen.jdbc.sforce.phoenix.sql.error.ErrorFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

/**
 *
 * The BigDecimal serializer.
 * 
 */
public class DecimalSerializer extends AbstractSerializer {
   
        
    /** {@inheritDoc} */
    @Override
    public void write(BufferedOutputStream out, Object v) throws IOException {
        if (null == v) {
            writeShort(out, (short)0);
        } else {
            BigDecimal bd = (BigDecimal)v;
            writeShort(out, (short)3);
            writeInt(out, bd.scale());
            byte[] bytes = bd.toPlainString().getBytes("UTF16");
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
        } else if (3 != tag) {
            throw ErrorFactory.error(452, "Persistence file corruption");
        }
        int scale = readInt(in);
        int len = readInt(in);
        // Payloads of at most 8 bytes reuse the shared scratch buffer and need no allocation; the
        // text is decoded before any later read can overwrite that buffer.
        byte[] bytes = (len <= buffer.length) ? buffer : new byte[len];
        if (readUpTo(in, bytes, len) < len) {
            throw ErrorFactory.error(452, "Persistence file corruption");
        }
        BigDecimal bd = new BigDecimal(new String(bytes, 0, len, "UTF16"));
        return bd.setScale(scale);
    }

    /** {@inheritDoc} */
    @Override
    public int compare(Object v1, Object v2) {
        return ((BigDecimal)v1).compareTo((BigDecimal) v2);
    }
    
}
