package com.ellefen.jdbc.sforce.phoenix.sql.types;

import com.ellefen.jdbc.sforce.phoenix.sql.error.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.Serialization;

import java.io.Serializable;
import java.util.Arrays;

/**
 * BinaryObject.
 */
public class BinaryObject {

    private byte[] data;

    /**
     * Internal constructor.
     */
    BinaryObject() {
    }

    /**
     * Constructs a new binary value from a byte array.
     * 
     * @param data
     *            the data
     */
    public BinaryObject(byte[] data) {
        // The array is kept, not copied, so later changes to it show through getBytes.
        this.data = data;
    }

    /**
     * Constructs a new object from a Serializable.
     * 
     * @param data
     *            the data
     */
    public BinaryObject(Serializable data) {
        try {
            // Any failure, checked or unchecked, is reported as error 3473 with the cause's text.
            this.data = Serialization.serialize(data);
        } catch (Exception e) {
            throw ErrorFactory.error(3473, e.toString());
        }
    }

    /**
     * Get the data as a byte array.
     * 
     * @return the byte array
     */
    public byte[] getBytes() {
        // Returns the stored array itself, not a copy.
        return data;
    }

    /**
     * Get the number of bytes.
     * 
     * @return the length
     */
    public int getLength() {
        // An object made by the internal constructor has null data, so this throws
        // NullPointerException until data is set.
        return data.length;
    }

    /**
     * Deserialize the bytes.
     * 
     * @return the deserialized object
     */
    public Serializable deserialize() {
        try {
            return Serialization.deserialize(data);
        } catch (Exception e) {
            throw ErrorFactory.error(3473, e.toString());
        }
    }

    public String toString() {
        return super.toString();
    }

    public boolean equals(Object obj) {
        if (obj instanceof BinaryObject) {
            return Arrays.equals(data, ((BinaryObject) obj).data);
        }
        return false;
    }

    public int hashCode() {
        return 1;
    }

}
