/*
 * Column type for arbitrary Java objects, exposed as one shared instance. Values pass through
 * storage and conversion unchanged, with two exceptions: a BinaryObject read back from storage is
 * deserialized, and serialization requires a Serializable value. Every non-null value compares
 * equal and hashes to 0, so only nullness orders values. unify accepts null, UNTYPED or the same
 * type code. isCompatibleWith accepts the same type code or the NULL type.
 */
package com.ellefen.jdbc.sforce.phoenix.sql.types;

import com.ellefen.jdbc.sforce.phoenix.sql.SqlSession;
import com.ellefen.jdbc.sforce.phoenix.sql.Session;
import com.ellefen.jdbc.sforce.phoenix.sql.error.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.BytesFormat;

import java.io.Serializable;
import java.sql.Types;

/**
 * The type for a column that contains an object.
 */
public final class OtherType extends ColumnType {

    static final OtherType INSTANCE = new OtherType();

    private OtherType() {
        super(Types.OTHER, Types.OTHER, 0, 0);
    }

    @Override
    public int getPrecision() {
        // Clamps the long precision to the int range, so anything above Integer.MAX_VALUE is
        // reported as Integer.MAX_VALUE.
        return (precision > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) precision;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public Class getJavaClass() {
        return Object.class;
    }

    public String getJavaClassName() {
        return "java.lang.Object";
    }

    public int getSqlType() {
        return typeCode;
    }

    public int getTypeCodeCopy() {
        return typeCode;
    }

    public String getSqlName() {
        return "OTHER";
    }

    public String getTypeName() {
        return "OTHER";
    }

    public ColumnType unify(ColumnType type) {
        if (type == null) {
            return this;
        }
        if (type == UNTYPED) {
            return this;
        }
        if (typeCode == type.typeCode) {
            return this;
        }
        // Any other type cannot be unified with an object column and raises error 5562.
        throw ErrorFactory.error(5562);
    }

    public ColumnType convert(SqlSession session, ColumnType type, int column) {
        // Ignores the requested type and keeps the object type.
        return this;
    }

    public int compareValues(SqlSession session, Object v1, Object v2) {
        // Null sorts before a value and two non-null objects always compare equal; two nulls give
        // 0.
        if (v1 == null) {
            return v2 == null ? 0 : -1;
        } else if (v2 == null) {
            return 1;
        }
        return 0;
    }

    public Object toStorage(Session session, Object v) {
        return v;
    }

    public Object convertValue(Session session, Object v, ColumnType type) {
        return v;
    }

    public Object toSerializable(Session session, Object v) {
        if (v instanceof Serializable) {
            return v;
        }
        // Values that cannot be serialized raise error 5561 instead of being passed on.
        throw ErrorFactory.error(5561);
    }

    public String toStringValue(Object v) {
        // A BinaryObject is encoded from its bytes; any other class uses its own string form.
        if (v != null && !(v instanceof BinaryObject)) {
            return v.toString();
        }
        return v == null ? null : BytesFormat.encode(((BinaryObject) v).getBytes());
    }

    public String toDisplayString(Object v) {
        if (v != null && !(v instanceof BinaryObject)) {
            return v.toString();
        }
        // Null is shown as the word NULL here, while toStringValue returns null for it.
        return v == null ? "NULL" : BytesFormat.encodeLiteral(((BinaryObject) v).getBytes());
    }

    public Object fromStorage(Session session, Object v) {
        if (v == null) {
            return null;
        } else if (v instanceof BinaryObject) {
            // Bytes held in a BinaryObject are turned back into the object they were serialized
            // from; any other value is already in object form.
            return ((BinaryObject) v).deserialize();
        }
        return v;
    }

    public boolean isCompatibleWith(ColumnType type) {
        if (type.typeCode == typeCode) {
            return true;
        } else if (type.typeCode == Types.NULL) {
            return true;
        }
        return false;
    }

    public boolean isAssignable(ColumnType type) {
        // Type code 61 is accepted here even where the shared rule would refuse it; every other
        // type falls back to the superclass check.
        if (type.typeCode == 61)
            return true;
        return super.isAssignable(type);
    }

    public boolean isObjectType() {
        return true;
    }

    /**
     * Get the single instance.
     * 
     * @return the only instance (this is a singleton class)
     */
    public static OtherType getInstance() {
        return INSTANCE;
    }

    public int hashValue(Object v) {
        // Matches compareValues, which treats every non-null pair as equal, so values that compare
        // equal get the same hash.
        return 0;
    }
}
