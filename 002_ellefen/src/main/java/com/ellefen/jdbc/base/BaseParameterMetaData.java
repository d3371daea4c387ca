/*
 * Answers ParameterMetaData calls for a prepared statement from the BaseParameters object it
 * shares with that statement, so it sees values set after it was created. Every method that takes
 * an index goes through parameter(i), which rejects indexes outside 1..count and reads the newest
 * set, the one the setters fill. A slot that was never set or registered reads as VARCHAR with
 * unknown mode.
 */
package com.ellefen.jdbc.base;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * ParameterMetaData of a prepared statement: the number of parameters, and for each the type it
 * was set or registered as (VARCHAR while unset) and its mode.
 */
public class BaseParameterMetaData implements ParameterMetaData
{
    private static String footprint = "$Revision$";

    private BaseParameters parameters;
    private BaseExceptions exceptions;

    BaseParameterMetaData(BaseParameters parameters, BaseExceptions exceptions)
    {
        this.parameters = parameters;
        this.exceptions = exceptions;
    }

    /**
     * The newest set is number parameters.getSetCount(); after two addBatch calls that is set 3,
     * whose values start as copies of set 2.
     */
    private BaseParameter parameter(int i) throws SQLException
    {
        if (i < 1 || i > parameters.count()) {
            throw exceptions.getException(6006, new String[] { String.valueOf(i) });
        }
        return parameters.get(i, parameters.getSetCount());
    }

    public int getParameterCount() throws SQLException
    {
        return parameters.count();
    }

    public int isNullable(int i) throws SQLException
    {
        // Only validates i; nullability is not tracked, so every valid index answers unknown.
        parameter(i);
        return parameterNullableUnknown;
    }

    public boolean isSigned(int i) throws SQLException
    {
        // Decided by the reported type alone, so an unset slot, reported as VARCHAR, is unsigned.
        return BaseResultSetMetaData.isNumber(getParameterType(i));
    }

    public int getPrecision(int i) throws SQLException
    {
        parameter(i);
        return 0;
    }

    public int getScale(int i) throws SQLException
    {
        BaseParameter p = parameter(i);
        // A negative stored scale, like an unset slot, is reported as 0.
        return (p == null || p.scale < 0) ? 0 : p.scale;
    }

    public int getParameterType(int i) throws SQLException
    {
        BaseParameter p = parameter(i);
        if (p == null) {
            return Types.VARCHAR;
        }
        // An output-only slot reports the type registered for output; a slot with an input value
        // reports the sqlType stored with that value.
        return (p.isOutput && !p.isInput) ? p.outSqlType : p.sqlType;
    }

    public String getParameterTypeName(int i) throws SQLException
    {
        return BaseDatabaseMetaData.typeName(getParameterType(i));
    }

    public String getParameterClassName(int i) throws SQLException
    {
        return BaseResultSetMetaData.className(getParameterType(i));
    }

    public int getParameterMode(int i) throws SQLException
    {
        BaseParameter p = parameter(i);
        if (p == null) {
            return parameterModeUnknown;
        }
        if (p.isOutput) {
            return p.isInput ? parameterModeInOut : parameterModeOut;
        }
        return parameterModeIn;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return exceptions.unwrap(this, iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }
}
