/*
 * Groups an optional primary ColumnValue with an array of further ones and renders them as
 * semicolon-joined name=value text. It can also carry an SqlException recorded against the set
 * without throwing it.
 */
package com.ellefen.jdbc.sforce.phoenix.api.io;

import com.ellefen.jdbc.sforce.phoenix.sql.SqlException;

/** Contains an optional primary value and any number of additional values. */
public class ValueSet
{
    private ColumnValue primaryValue;
    private ColumnValue[] additionalValues;
    private SqlException failure;

    /**
     * Leaves the primary value null, so appendTo output then starts with a semicolon, e.g. ";b=2".
     */
    public ValueSet( ColumnValue additionalValues[] )
    {
        this.additionalValues = additionalValues;
    }

    public ValueSet( ColumnValue primaryValue, ColumnValue[] additionalValues )
    {
        setPrimaryValue( primaryValue );
        this.additionalValues = additionalValues;
    }

    /**
     * Leaves the array null, which appendTo skips.
     */
    public ValueSet( ColumnValue primaryValue )
    {
        setPrimaryValue( primaryValue );
    }

    public ColumnValue[] getAdditionalValues()
    {
        return additionalValues;
    }

    public void setPrimaryValue( ColumnValue primaryValue )
    {
        this.primaryValue = primaryValue;
    }

    public ColumnValue getPrimaryValue()
    {
        return primaryValue;
    }

    /** Append a semicolon-delimited list of the values. */
    public void appendTo( StringBuilder sb )
    {
        if( primaryValue != null )
            primaryValue.appendTo( sb );
        if( additionalValues != null )
            for( int i=0; i<additionalValues.length; i++ ) {
                ColumnValue value = additionalValues[i];
                // The separator goes before each additional value, so primary a=1 with additional
                // b=2, c=3 yields "a=1;b=2;c=3".
                sb.append( ";" );
                value.appendTo( sb );
            }
    }

	public void setFailure(SqlException sqlException) {
		failure = sqlException;
	}

	public SqlException getFailure() {
		return failure;
	}
}
