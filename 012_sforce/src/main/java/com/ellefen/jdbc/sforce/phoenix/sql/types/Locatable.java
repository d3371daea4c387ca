package com.ellefen.jdbc.sforce.phoenix.sql.types;

import com.ellefen.jdbc.sforce.phoenix.sql.Session;

/**
 * A locatable is a large binary or character string type.
 */
public interface Locatable {

    /**
     * Get the current length.
     * 
     * @return the length
     */
    public long getLength();

    /**
     * Set the length.
     * 
     * @param length
     *            the length
     */
    public void setLength(long length);

    /**
     * Get the current length of the transmitted value.
     * 
     * @param session
     *            the session
     * @return the length of the transmitted value
     */
    public long computeLength(Session session);

    /**
     * Write the transmitted value.
     * 
     * @param session
     *            the session
     */
    public void writeTo(Session session);

    /**
     * Is the locatable a binary type?
     *            
     * @return true if this is a binary type
     */
    public boolean isBinary();
}
