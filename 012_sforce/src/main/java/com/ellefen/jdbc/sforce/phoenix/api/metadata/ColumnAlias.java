/*
 * Pairs a column's metadata with an alias string, both set by the constructor and exposed through
 * two getters.
 */
package com.ellefen.jdbc.sforce.phoenix.api.metadata;

public class ColumnAlias 
{
	ColumnMetadata column;
	String alias;

	public ColumnAlias(ColumnMetadata column, String alias) 
	{
		this.column = column;
		this.alias = alias;
	}
	
	public ColumnMetadata getColumn ()
	{
		return column;
	}
	
	public String getAlias ()
	{
		return alias;
	}
}
