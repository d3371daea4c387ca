/*
 * Pairs a column's metadata with one value and renders the pair as name=value text, which ValueSet
 * joins with semicolons.
 */
package com.ellefen.jdbc.sforce.phoenix.api.io;

import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;

/** A column paired with its value. */
public class ColumnValue
{
    private ColumnMetadata column;
    private Object value;

    public ColumnValue( ColumnMetadata column, Object value )
    {
        this.column = column;
        this.value = value;
    }

    public ColumnMetadata getColumn() { return column; }
    public Object getValue() { return value; }

    public void appendTo( StringBuilder sb )
    {
        sb.append( column.getColumnDefinition().getName() );
        sb.append( "=" );
        // A null value comes out as the text null, since StringBuilder.append(Object) writes that
        // for null.
        sb.append( value );
    }
}
