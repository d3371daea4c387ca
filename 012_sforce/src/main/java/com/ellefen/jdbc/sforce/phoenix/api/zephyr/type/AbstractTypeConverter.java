/*
 * Base for typed value converters: the Accessor entry points toQuery and toNative cast their
 * untyped arguments and hand off to formatForQuery and toStringValue. Subclasses override those
 * two hooks to quote query literals and to build stored values, and both defaults simply return
 * value.toString(). The asBoolean to asBigDecimal methods unbox by plain casting, and appendValue
 * writes values into a text buffer.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaField;
import com.ellefen.jdbc.sforce.phoenix.api.type.Accessor;

import java.math.BigDecimal;

public abstract class AbstractTypeConverter<T>
    implements Accessor
{
    static String footprint = "$Revision$";

    // Accessor interface
    @Override
    @SuppressWarnings("unchecked")
    public Object toQuery(Object     value, // instance of T
                          Object     nativeField,
                          Object     connection)
        throws ApiException
    {
        // The cast to T is unchecked because of erasure, so a value of the wrong type fails only
        // inside the overriding method; the field and connection casts fail here with
        // ClassCastException if given other types.
        return (formatForQuery((T) value, (NativeMetaField) nativeField, (AbstractRestSession) connection));
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public Object toNative(Object     value, // instance of T
                           Object     nativeField,
                           Object     connection)
        throws ApiException
    {
        return (toStringValue((T) value, (NativeMetaField) nativeField, (AbstractRestSession) connection));
    }
    
    public boolean asBoolean(Object     value,
                             Object     nativeField,
                             Object     connection)
        throws ApiException
    {
        // Plain unboxing casts, here and in the next four methods: null throws
        // NullPointerException and no numeric widening happens, so an Integer passed to asLong
        // throws ClassCastException.
        return ((Boolean) value);
    }
    
    public int asInteger(Object     value,
                         Object     nativeField,
                         Object     connection)
        throws ApiException
    {
        return ((Integer) value);
    }
    
    public long asLong(Object     value,
                       Object     nativeField,
                       Object     connection)
        throws ApiException
    {
        return ((Long) value);
    }

    public double asDouble(Object     value,
                           Object     nativeField,
                           Object     connection)
        throws ApiException 
    {
        return ((Double) value);
    }
    
    public BigDecimal asBigDecimal(Object     value,
                                   Object     nativeField,
                                   Object     connection)
        throws ApiException {
        return ((BigDecimal) value);
    }
    
    public void appendValue(StringBuilder buf, String value, NativeMetaField field)
    {
        if (value == null)
        {
            // Null becomes the marker text <NULL>, keeping it distinct from an empty string in the
            // output.
            buf.append("<NULL>");
        }
        else
        {
            buf.append(value);
        }
    }
    
    public Object unsupportedLongValue(String columnName, long value, NativeMetaField field, AbstractRestSession connection) throws ApiException
    {
        // Throws an unchecked RuntimeException, not ApiException, so callers catching only
        // ApiException do not catch it.
        throw new RuntimeException("getLongValue() not supported");
    }

    /**
     * Default for both hooks; a null value throws NullPointerException here unless a subclass
     * overrides the hook.
     */
    public Object toStringValue(T value, NativeMetaField field, AbstractRestSession session) throws ApiException
    {
        return value.toString();
    }
    
    public Object formatForQuery(T value, NativeMetaField nativeField, AbstractRestSession connection)
        throws ApiException
    {
        return (value.toString());
    }
}
