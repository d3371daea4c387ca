package com.qualabex.wlp;

import java.util.Iterator;

/**
 * A generic Row Set that can be used to transfer
 * Java Objects or Strings.
 *
 */
public interface RowSet extends Iterable<Object[]> {
  
  /**
   * Returns the number of rows this RowSet contains.
   * @return the number of rows in this RowSet
   */
  public int getRowCount();
  
  /**
   * Returns the number of columns this RowSet contains.
   * @return the number of columns in this RowSet
   */
  public int getColumnCount();
  
  /**
   * Returns the Class type stored in a column of this RowSet.
   * @param column The column desired (zero-based)
   * @return Class The type of the Objects stored in that column
   * @throws IndexOutOfBoundsException if the column is out of range
   */
  public Class<?> getColumnType(int column) throws IndexOutOfBoundsException;
  
  /**
   *  Returns the column type list of this RowSet.
   * @return a Class[] of the types that exist in the
   *         columns.
   */
  public Class<?>[] getColumnTypes();
  
  /**
   * Returns the object stored at (row, column).
   * @param row The zero-based RowSet row index
   * @param column The zero-based RowSet column index
   * @return Object The Object that is stored at (row, column) of
   *                this RowSet
   * @throws IndexOutOfBoundsException if the row or column is out of range
   */
  public Object getObject(int row, int column) throws IndexOutOfBoundsException;
  
  /**
   * Returns the row contents of the desired row in this RowSet.
   * @param row The desired row in the range [0, rowCount-1]
   * @return Object[] The objects contained in row
   * @throws IndexOutOfBoundsException if the row is out-of-range
   */
  public Object[] getRow(int row) throws IndexOutOfBoundsException;
  
  /**
   * Stores the Object into the RowSet at (row, column).
   * @param row The zero-based RowSet row
   * @param column The zero-based RowSet column
   * @param obj The Object to store in the RowSet
   */
  public void setObject(int row, int column, Object obj);
  
  /**
   * Returns an iterator over the rows of this RowSet.
   * @return an iterator over the rows in this RowSet
   */
  @Override
  public Iterator<Object[]> iterator();

}
