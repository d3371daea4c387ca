package com.qualabex.wlp.impl;

import com.qualabex.wlp.RowSet;

import java.util.Iterator;

/**
 * Manages the datastore for a row set, but not any on-wire concerns.
 * <p>
 * This class implements a complete data set, with no support for streaming or for any 
 * data encoding or decoding operations.
 * </p>
 * @see	RowSet
 */
public abstract class AbstractRowSet implements RowSet
{
	protected Class<?>[]							mColumnClassTypes = null;	// Generic class for this column
	protected DfwlpType[]						mColumnTypes = null;		// Column types in wire type format
	protected int									mCell = 0;					// Next cell to receive addition
	protected int									mCells = 0;					// Number of data cells (== rows*columns)
	protected int									mColumns = 0;				// Column count
	protected boolean								mIsFull = false;			// Indicates whether we're full
	protected int									mRows = 0;					// Row count
	
	public AbstractRowSet(
			int 			rows)
	{
		mRows = rows;
	}
	
	public AbstractRowSet(
			DfwlpType		columnTypes[]) 
	{
		mColumnTypes = copyTypeArray(columnTypes);
		mColumns = mColumnTypes.length;
		
		mColumnClassTypes = new Class<?>[mColumns];
		int 		i = 0;
		for (DfwlpType type : mColumnTypes) {
			mColumnClassTypes[i++] = DfwlpType.onWireTypeToClass(type);
		}
	}

	public AbstractRowSet(
			Class<?>		columnTypes[])
	{
		mColumnClassTypes = copyClassArray(columnTypes);
		mColumns = mColumnClassTypes.length;

		mColumnTypes = new DfwlpType[mColumns];
		int 		i = 0;
		for (Class<?> classType : mColumnClassTypes) {
			mColumnTypes[i++] = DfwlpType.classToOnWireType(classType);
		}
	}
	
	protected static DfwlpType[] copyTypeArray(
			DfwlpType[] 		typeArray)
	{
		DfwlpType[]		retval = new DfwlpType[typeArray.length];
		
		System.arraycopy(typeArray, 0, retval, 0, typeArray.length);
		
		return retval;
	}
	
	protected static Class<?>[] copyClassArray(
			Class<?>[]			classArray) 
	{
		Class<?>[]		retval = new Class<?>[classArray.length];
		
		System.arraycopy(classArray, 0, retval, 0, classArray.length);
		
		return retval;
	}
	
	@Override
	public final int getColumnCount() 
	{
		return mColumns;
	}

	@Override
	public final Class<?> getColumnType(
			int 			position) throws IndexOutOfBoundsException 
	{
		return mColumnClassTypes[position];
	}

	@Override
	public final Class<?>[] getColumnTypes() 
	{
		return copyClassArray(mColumnClassTypes);
	}

	@Override
	public abstract Object getObject(
			int 			row,
			int 			col) throws IndexOutOfBoundsException;

	@Override
	public abstract Object[] getRow(
			int 			row) throws IndexOutOfBoundsException;

	@Override
	public abstract int getRowCount();

	public final DfwlpType[] getWLPColumnTypes() 
	{
		return copyTypeArray(mColumnTypes);
	}
	
	public final boolean isFull() 
	{
		return mIsFull;
	}
	
	@Override
	public abstract Iterator<Object[]> iterator();

	public void setNextObject(
			Object 			obj)
	{
		int 		row = mCell / getColumnCount();
		int 		col = mCell % getColumnCount();
		mCell++;
		
		setObject(row, col, obj);
		if (mCell == mCells) {
			mIsFull = true;
		}
	}

	@Override
	public abstract void setObject(
			int 			row,
			int 			col,
			Object 			obj);

}
