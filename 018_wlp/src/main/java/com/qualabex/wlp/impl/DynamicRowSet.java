/*
 * Row set whose row list grows as setObject writes past the last row, each new row an Object array
 * of the column count. Values are type-checked per column on write, rows are read back as copies,
 * and iteration walks rows in order through getRow.
 */
package com.qualabex.wlp.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A <code>RowSet</code> implementation with a dynamically sized set.
 * 
 * <p>
 * Rows are added on demand when a value is set beyond the current row count. The intended use of this wire level protocol class is for RowSets that are intended to expand.
 * </p>
 */
public class DynamicRowSet extends AbstractRowSet {

    public class DynamicRowSetIterator implements Iterator<Object[]> {

        private int mCurrentRow = -1;

        private int mRows = 0;

        public DynamicRowSetIterator(int rows) {
            this.mRows = rows;
        }

        @Override
        public boolean hasNext() {
            return this.mCurrentRow < (this.mRows - 1);
        }

        @Override
        public Object[] next() {
            // The row count is fixed when the iterator is made, so rows added afterwards are not
            // visited.
            if (this.mCurrentRow == (this.mRows - 1)) {
                throw new NoSuchElementException("Beyond the number of rows in the DynamicRowSet.");
            }
            return DynamicRowSet.this.getRow(++this.mCurrentRow);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Cannot remove rows from a DynamicRowSet.");
        }

    }

    private List<Object[]> mData = null;

    public DynamicRowSet(DfwlpType[] columnTypes) {
        super(columnTypes);
        this.mData = new ArrayList<Object[]>(0);
    }

    public DynamicRowSet(Class<?>[] columnTypes) {
        this(0, columnTypes);
    }

    public DynamicRowSet(int rows, Class<?>[] columnTypes) {
        super(columnTypes);
        this.mData = new ArrayList<Object[]>(rows);
    }

    @Override
    public Object getObject(int row, int column) throws IndexOutOfBoundsException {
        return this.mData.get(row)[column];
    }

    @Override
    public Object[] getRow(int row) throws IndexOutOfBoundsException {
        // Returns a copy, so changing the returned array does not change the stored row.
        Object[] result = new Object[this.mColumnTypes.length];
        System.arraycopy(this.mData.get(row), 0, result, 0, this.mColumnTypes.length);
        return result;
    }

    @Override
    public int getRowCount() {
        return this.mRows;
    }

    @Override
    public Iterator<Object[]> iterator() {
        return new DynamicRowSetIterator(this.mRows);
    }

    @Override
    public void setObject(int row, int column, Object object) {
        // Null is accepted in any column; other values must map to the column's wire type, and a
        // class with no wire type makes objectToOnWireType throw IllegalArgumentException.
        if ((null != object) && (this.mColumnTypes[column] != DfwlpType.objectToOnWireType(object))) {
            throw new IllegalArgumentException("Object is of wrong type for column.");
        } else if (this.mRows <= row) {
            // grow with empty rows up to the requested one, which receives the value
            Object[] newRow;
            // Appends rows until the requested index exists; only the last new row gets the value.
            // Example: with 2 rows and row 4, rows 2, 3 and 4 are added and the value lands in row
            // 4.
            do {
                newRow = new Object[this.mColumns];
                this.mData.add(newRow);
                if (++this.mRows > row) {
                    newRow[column] = object;
                }
            } while (this.mRows <= row);
        } else {
            this.mData.get(row)[column] = object;
        }
    }

}
