package com.qualabex.wlp.impl;

import com.qualabex.wlp.Octet;
import com.qualabex.wlp.RowSet;
import com.qualabex.wlp.Version;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Wire-level protocol data types.
 */
public enum DfwlpType {

    /**
     * Each constant holds its on-wire value and the version it is supported since. All of them use
     * Version.VERSION_BASE through the one-argument constructor.
     */
    BLOB(0x01), // a byte[] is represented as a blob
    BOOLEAN(0x02), // a Boolean value is represented as a boolean
    DATE(0x03), // a java.util.Date is represented as a date
    DOUBLE(0x04), // a Double value is represented as a double
    INT16(0x05), // a Short value is represented as an int16
    INT32(0x06), // an Integer value is represented as an int32
    INT64(0x07), // a Long value is represented as an int64
    OCTET(0x08), // an Octet value is represented as an octet
    REAL(0x09), // a BigDecimal value is represented as a real
    ROWSET(0x0A), // a RowSet value is represented as a rowSet
    STRING(0x0B), // a String value is represented as a string
    /**
     * No mapping method here returns NULL or NONDISPLAY, and wireToType rejects their values.
     */
    NULL(0x80), // the value is NULL
    NONDISPLAY(0x40);

    /**
     * Matches by exact class identity, so subclasses such as those of Date do not map. A null
     * class throws IllegalArgumentException naming "null".
     */
    public static DfwlpType classToOnWireType(Class<?> clazz) throws IllegalArgumentException {
        if (byte[].class == clazz) {
            return BLOB;
        }
        if (Boolean.class == clazz) {
            return BOOLEAN;
        }
        if (Date.class == clazz) {
            return DATE;
        }
        if (Double.class == clazz) {
            return DOUBLE;
        }
        if (Short.class == clazz) {
            return INT16;
        }
        if (Integer.class == clazz) {
            return INT32;
        }
        if (Long.class == clazz) {
            return INT64;
        }
        if (Octet.class == clazz) {
            return OCTET;
        }
        if (BigDecimal.class == clazz) {
            return REAL;
        }
        if (String.class == clazz) {
            return STRING;
        }
        // Only interfaces the class itself declares are checked. RowSet reached through a
        // superclass or a sub-interface is not found.
        if (null != clazz) {
            for (Class<?> c : clazz.getInterfaces()) {
                if (c == RowSet.class) {
                    return ROWSET;
                }
            }
        }
        throw new IllegalArgumentException("The class '" + ((null == clazz) ? "null" : clazz.getName()) + "' does not map to a known wire level protocol type.");
    }

    /*
     * An internal representation of a DfwlpType on-wire value.
     */
    private final int mOnWireValue;

    /*
     * An internal representation of the Version supported since.
     */
    private final Version mSupportedSince;

    /**
     * Assign version base to internal version.
     * 
     * @param value
     *            an <code>int</code> of the wire type
     */
    DfwlpType(int value) {
        this(value, Version.VERSION_BASE);
    }

    /**
     * Assign version to internal version.
     * 
     * @param value
     *            an <code>int</code> of the wire type
     * 
     * @param version
     *            a <code>Version</code> that the DfwlpType is supported since
     */
    DfwlpType(int value, Version version) {
        this.mOnWireValue = value;
        this.mSupportedSince = version;
    }

    /**
     * Return the minimum version associated with this type.
     * 
     * @return a <code>Version</code> that the DfwlpType is supported since
     */
    public Version getSupportedSince() {
        return this.mSupportedSince;
    }

    /**
     * Return the 'on-wire' value for this type.
     * 
     * @return an <code>int</code> of the wire type
     */
    public int getValue() {
        return this.mOnWireValue;
    }

    /**
     * Uses instanceof, unlike classToOnWireType. Subclasses and any RowSet implementation
     * therefore match here.
     */
    public static DfwlpType objectToOnWireType(Object object) throws IllegalArgumentException {
        if (object instanceof byte[]) {
            return BLOB;
        } else if (object instanceof Boolean) {
            return BOOLEAN;
        } else if (object instanceof Date) {
            return DATE;
        } else if (object instanceof Double) {
            return DOUBLE;
        } else if (object instanceof Short) {
            return INT16;
        } else if (object instanceof Integer) {
            return INT32;
        } else if (object instanceof Long) {
            return INT64;
        } else if (object instanceof Octet) {
            return OCTET;
        } else if (object instanceof BigDecimal) {
            return REAL;
        } else if (object instanceof String) {
            return STRING;
        } else if (object instanceof RowSet) {
            return ROWSET;
        }
        throw new IllegalArgumentException("The object class '" + object.getClass().getName() + "' does not map to a known wire level protocol type.");
    }

    /**
     * Every type without its own case, including NULL and NONDISPLAY, maps to String. A null type
     * throws NullPointerException from the switch.
     */
    public static Class<?> onWireTypeToClass(DfwlpType type) {
        Class<?> clazz;
        switch (type) {
        case BLOB:
            clazz = byte[].class;
            break;
        case BOOLEAN:
            clazz = Boolean.class;
            break;
        case DATE:
            clazz = Date.class;
            break;
        case DOUBLE:
            clazz = Double.class;
            break;
        case INT16:
            clazz = Short.class;
            break;
        case INT32:
            clazz = Integer.class;
            break;
        case INT64:
            clazz = Long.class;
            break;
        case OCTET:
            clazz = Octet.class;
            break;
        case REAL:
            clazz = BigDecimal.class;
            break;
        case ROWSET:
            clazz = RowSet.class;
            break;
        default:
            clazz = String.class;
            break;
        }
        return clazz;
    }

    /**
     * Only the eleven data types are recognised; any other value throws IllegalArgumentException.
     */
    public static DfwlpType wireToType(int type) throws IllegalArgumentException {
        if (BLOB.getValue() == type) {
            return BLOB;
        }
        if (BOOLEAN.getValue() == type) {
            return BOOLEAN;
        }
        if (DATE.getValue() == type) {
            return DATE;
        }
        if (DOUBLE.getValue() == type) {
            return DOUBLE;
        }
        if (INT16.getValue() == type) {
            return INT16;
        }
        if (INT32.getValue() == type) {
            return INT32;
        }
        if (INT64.getValue() == type) {
            return INT64;
        }
        if (OCTET.getValue() == type) {
            return OCTET;
        }
        if (REAL.getValue() == type) {
            return REAL;
        }
        if (ROWSET.getValue() == type) {
            return ROWSET;
        }
        if (STRING.getValue() == type) {
            return STRING;
        }
        throw new IllegalArgumentException("The type '" + type + "' does not map to a known wire level protocol type.");
    }
}
