/*
 * A named Set collection that prints its items between angle brackets and writes them after an 'S'
 * marker byte.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;

public class SetField extends CollectionValue
{

    public SetField(String name )
    {
        super( name );
    }

    @Override
    public ValueType2 getValueType()
    {
        return ValueType2.Set;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(  );
        sb.append( _name ).append( ":Set:<" );

        boolean first = true;
        for (Value v : getItems())
        {
            if ( first )
            {
                first = false;
            }
            else
            {
                sb.append( ',' );
            }
            sb.append( v.toString() );
        }
        sb.append( '>' );
        return sb.toString();
    }

    @Override
    public void writeTo( BinaryWriter os )
    {
        // Layout: 'S', the item count from size(), then each item's own encoding; a null item goes
        // through NullValue.writeNull, so the count still matches the encoded items.
        os.writeByte( (byte) 'S' );
        int size = size();
        os.writeInt( size );
        for ( Value sv : getItems() )
        {
            if ( sv == null )
                NullValue.writeNull( os );
            else
            {
                sv.writeTo( os );
            }
        }
    }

}
