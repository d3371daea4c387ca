/*
 * Row set backed by a rows-by-columns array allocated up front; writes are type-checked per
 * column, reads return copies, and the iterator walks rows in order through getRow. A set with
 * zero cells is marked full. With the rows-only constructor, the array is not allocated until
 * setColumnTypes supplies the column types as wire-type bytes.
 */
package com.qualabex.wlp.impl;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A <code>RowSet</code> implementation with a fixed set.
 * 
 * <p>
 * Values are held in a fixed two-dimensional array. The intended use for wire level protocol is for RowSets that are relatively fixed in their row count.
 * </p>
 */
public class FixedRowSet extends AbstractRowSet {

    public class FixedRowSetIterator implements Iterator<Object[]> {

        private int mCurrentRow = -1;

        @Override
        public boolean hasNext() {
            // Reads the array length on each call, so the iterator follows a reallocation by
            // setColumnTypes.
            return this.mCurrentRow < (FixedRowSet.this.mData.length - 1);
        }

        @Override
        public Object[] next() {
            if (this.mCurrentRow == (FixedRowSet.this.mData.length - 1)) {
                throw new NoSuchElementException("Beyond the number of rows in the FixedRowSet.");
            }
            return FixedRowSet.this.getRow(++this.mCurrentRow);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Cannot remove rows from a FixedRowSet.");
        }

    }

    private Object[][] mData = null;

    public FixedRowSet(int rows) {
        // No array is created here; setColumnTypes must run before rows are read or written.
        super(rows);
        if (0 == rows) {
            this.mIsFull = true;
        }
    }

    public FixedRowSet(int rows, DfwlpType[] columnTypes) {
        super(columnTypes);
        this.mData = new Object[rows][this.mColumns];
        this.mRows = rows;
        // mCells records rows times columns; if either is 0 the set is full from the start.
        if (0 == (this.mCells = (rows * this.mColumns))) {
            this.mIsFull = true;
        }
    }

    public FixedRowSet(int rows, Class<?>[] columnTypes) {
        super(columnTypes);
        this.mData = new Object[rows][this.mColumns];
        this.mRows = rows;
        if (0 == (this.mCells = (rows * this.mColumns))) {
            this.mIsFull = true;
        }
    }

    @Override
    public Object getObject(int row, int column) throws IndexOutOfBoundsException {
        return this.mData[row][column];
    }

    @Override
    public Object[] getRow(int row) throws IndexOutOfBoundsException {
        Object[] result = new Object[this.mColumns];
        System.arraycopy(this.mData[row], 0, result, 0, this.mColumns);
        return result;
    }

    @Override
    public int getRowCount() {
        return this.mData.length;
    }

    @Override
    public Iterator<Object[]> iterator() {
        return new FixedRowSetIterator();
    }

    public void setColumnTypes(byte[] columnTypes) {
        this.mColumns = columnTypes.length;
        this.mColumnTypes = new DfwlpType[this.mColumns];
        this.mColumnClassTypes = new Class[this.mColumns];
        for (int i = 0; i < this.mColumns; ++i) {
            int type = columnTypes[i];
            // Each byte is mapped with wireToType, which throws IllegalArgumentException for a
            // value outside the known types, and the matching Java class is recorded for the
            // column.
            this.mColumnTypes[i] = DfwlpType.wireToType(type);
            this.mColumnClassTypes[i] = DfwlpType.onWireTypeToClass(this.mColumnTypes[i]);
        }

        // Reallocates the array, dropping any values already set, sized from the row count held in
        // mRows.
        this.mData = new Object[this.mRows][this.mColumns];
        if (0 == (this.mCells = (this.mRows * this.mColumns))) {
            this.mIsFull = true;
        }
    }

    @Override
    public void setObject(int row, int column, Object object) {
        // Indices are not checked here; one outside the arrays throws
        // ArrayIndexOutOfBoundsException.
        if ((null != object) && (this.mColumnTypes[column] != DfwlpType.objectToOnWireType(object))) {
            throw new IllegalArgumentException("Object is of wrong type for column.");
        }
        this.mData[row][column] = object;
    }

}
