/*
 * Row page position and count; parallelism defaults to -1.
 */
package com.ellefen.jdbc.sforce.phoenix.api;

public interface RowCursor
	{
	int getStartIndex();
	int getCount();
	int getEndIndex();
	boolean first();
	
	default int getParallelism()
  	{
  	return -1;
  	}
	}
