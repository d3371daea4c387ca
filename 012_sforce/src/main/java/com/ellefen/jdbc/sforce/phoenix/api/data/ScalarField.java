/*
 * Holds one named value with the ValueType2 it was created with and renders it as text by the
 * type's code; binary serialization is not supported.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.type.Base64Codec;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;
import com.ellefen.jdbc.sforce.phoenix.sql.types.BinaryValue;

/**
 * Representation of scalar field values
 *
 */
public class ScalarField<T> extends Value implements TypedValue<T>
{

    private ValueType2 valueType;
    private T value;

    /**
     * Package-private; the type is stored as given and never checked against the value.
     */
    ScalarField( String name, ValueType2 type, T value )
    {
        super( name );
        this.value = value;
        this.valueType = type;
    }

    public ValueType2 getValueType()
    {
        return valueType;
    }

    public T getData()
    {
        return value;
    }

    @Override
    public StringBuilder appendTo( StringBuilder out, boolean appendFieldName )
    {
        if ( appendFieldName )
        {
            appendName( out );
        }
        if ( value == null )
        {
            out.append( "null" );
            return out;
        }
        // Code 'c' is quoted via appendQuoted, 'x' requires a BinaryValue and is written as quoted
        // Base64, and any other code appends value.toString(); a null value prints null for every
        // type.
        switch ( valueType.typeCode() )
        {

        case 'c':
            appendQuoted( out, value.toString() );
            break;

        case 'x':
            byte[]  bytes = ((BinaryValue)value).getBytes();
            out.append( '"' ).append( Base64Codec.encode( bytes ) ).append( '"' );
            break;
        default:
            out.append( value.toString() );
        }
        return out;
    }

    @Override
    public String toString()
    {
        return _name + ":" + valueType.name() + ":\u00ab" + value + '\u00bb';
    }

    @Override
    public void writeTo( BinaryWriter os )
    {
        throw new UnsupportedOperationException( "serialize" );
    }

}
