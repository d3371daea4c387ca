package com.ellefen.jdbc.sforce.phoenix.sql.types;

import com.ellefen.jdbc.sforce.phoenix.sql.SqlSession;
import com.ellefen.jdbc.sforce.phoenix.sql.Session;
import com.ellefen.jdbc.sforce.phoenix.sql.error.ErrorFactory;

import java.sql.Types;

/**
 * The type for a column that only contains NULL values.
 */
public final class NullType extends ColumnType {

    /**
     * The constructor is private, so this is the only instance.
     */
    static final NullType INSTANCE = new NullType();

    private NullType() {
        super(Types.NULL, Types.NULL, 0, 0);
    }

    public int getPrecision() {
        // Fixed at 4, independent of the 0 passed to the superclass.
        return 4;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public Class getJavaClass() {
        return Void.class;
    }

    public String getJavaClassName() {
        return "java.lang.Void";
    }

    public String getSqlName() {
        return "NULL";
    }

    public String getTypeName() {
        return "NULL";
    }

    public ColumnType unify(ColumnType type) {
        // NULL takes on whatever type it is combined with.
        return type; // NULL converts to everything
    }

    public ColumnType convert(SqlSession session, ColumnType type, int column) {
        return type; // NULL converts to everything
    }

    public int compareValues(SqlSession session, Object v1, Object v2) {
        // Columns of this type hold only null, so comparing or printing a value is an error rather
        // than a result.
        throw ErrorFactory.runtimeError(201, "NullType");
    }

    public Object toStorage(Session session, Object v) {
        // Every conversion yields null, whatever the input.
        return null; // NULL can be converted to everything
    }

    public Object convertValue(Session session, Object v, ColumnType type) {
        return null; // NULL can be converted to everything
    }

    public Object toSerializable(Session session, Object v) {
        return null; // NULL can be converted to everything
    }

    public String toStringValue(Object v) {
        throw ErrorFactory.runtimeError(201, "NullType");
    }

    public String toDisplayString(Object v) {
        throw ErrorFactory.runtimeError(201, "NullType");
    }

    public boolean isCompatibleWith(ColumnType type) {
        // Accepts every type, in line with unify and convert.
        return true;
    }

    /**
     * Get the single instance.
     * 
     * @return the only instance (this is a singleton class)
     */
    public static ColumnType getInstance() {
        return INSTANCE;
    }

    public int hashValue(Object v) {
        // Only null is held, so all values hash alike.
        return 0;
    }
}
