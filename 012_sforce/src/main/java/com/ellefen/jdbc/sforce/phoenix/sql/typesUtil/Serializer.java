package com.ellefen.jdbc.sforce.phoenix.sql.typesUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 *  The data serializer.
 *  
 */
public interface Serializer {
   
    /**
     * Writes value to stream.
     * @param out stream
     * @param v value
     * @throws IOException if I/O error has occured
     */
    void write(BufferedOutputStream out, Object v) throws IOException;
    
    /**
     * Reads value from stream.
     * @param in stream
     * @return value
     * @throws IOException if I/O error has occured
     */
    Object read(BufferedInputStream in) throws IOException;
    
    /**
     * Compares two values. Values should be both non-null.
     * @param v1 value
     * @param v2 value
     * @return &lt; 0 if v1 < v2, &gt; 0 if v1 > v2 and == 0 if v1 == v2
     */
    int compare(Object v1, Object v2);
 

}
