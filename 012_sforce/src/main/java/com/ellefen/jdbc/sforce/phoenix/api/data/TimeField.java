/*
 * Wraps a TimeOfDay as a named Time value, exposing it through getData for typed access and
 * rendering it as quoted text or a fixed binary form.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.type.TimeOfDay;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;

/**
 * Representation of time values
 *
 */
public class TimeField extends Value implements TypedValue
{

    private TimeOfDay timeValue;

    TimeField( String name, TimeOfDay time )
    {
        super( name );
        this.timeValue = time;
    }

    @Override
    public ValueType2 getValueType()
    {
        return ValueType2.Time;
    }

    public TimeOfDay getTime()
    {
        return timeValue;
    }

    @Override
    public StringBuilder appendTo( StringBuilder out, boolean appendFieldName )
    {
        if ( appendFieldName )
        {
            appendName( out );
        }
        // Always quoted, using the TimeOfDay's own format.
        out.append( '"' ).append( timeValue.format() ).append( '"' );
        return out;
    }

    @Override
    public String toString()
    {
        return _name + ":Time:" + timeValue;
    }

    /**
     * Binary form: marker 't', the second of the day, then the nanosecond within that second, each
     * as an int; it is static and takes the TimeOfDay directly, so no TimeField instance is
     * needed.
     */
    public static final void writeTime( final BinaryWriter os, TimeOfDay value )
    {
        os.writeByte( (byte) 't' );
        os.writeInt( value.getSecondOfDay() );
        os.writeInt( value.getNanoOfSecond() );
    }

    @Override
    public void writeTo( BinaryWriter os )
    {
        writeTime( os, timeValue );
    }

    @Override
    public Object getData()
    {
        return getTime();
    }

}
