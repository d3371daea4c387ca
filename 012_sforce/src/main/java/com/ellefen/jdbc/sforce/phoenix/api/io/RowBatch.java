/*
 * Fixed-size buffer of rows for one bulk job. The add methods fill slots in order from one shared
 * write index, either picking values into the batch's column order or storing the caller's array
 * as given. Keyed rows also keep their key values in the parallel keyRows array. split cuts the
 * buffer into smaller tagged batches, and per-batch Position results are collected lazily.
 */
package com.ellefen.jdbc.sforce.phoenix.api.io;

import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.KeyedPairMap;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaTable;

import java.util.ArrayList;

public class RowBatch {

    public static final int MODE_QUERY = 1;
    public static final int MODE_UPSERT = 2;
    public static final int MODE_KEYED = 3;
    public static final int MODE_DIRECT = 4;
    public static final int MODE_BULK = 5;
    public final int jobId;
    public final MetaTable table;
    public final ColumnMetadata[] columns;
    public final KeyedPairMap keyInfo;
    public final ColumnMetadata pkColumn;
    public final Object[][] rows;
    public final Object[][] keyRows;
    public final int[] columnOrdinals;
    public final ColumnMetadata[] pkColumns;
    private ArrayList<Position> results;
    private int writeIndex;
    private int batchIndex;
    static String footprint = "$Revision$";


    /**
     * Capacity is fixed at size, and writing past it throws ArrayIndexOutOfBoundsException;
     * columnOrdinals holds each table primary key column's index, in table order.
     */
    public RowBatch(int jobId, MetaTable table, ColumnMetadata[] columns, KeyedPairMap keyInfo, ColumnMetadata pkColumn, int size) {
        this.jobId = jobId;
        this.table = table;
        this.columns = columns;
        this.keyInfo = keyInfo;
        this.pkColumn = pkColumn;
        rows = new Object[size][];
        keyRows = new Object[size][];
        pkColumns = table.getPrimaryKeyColumns();
        columnOrdinals = new int[pkColumns.length];
        for(int i = 0; i < columnOrdinals.length; i++) {
            columnOrdinals[i] = pkColumns[i].getIndex();
        }
    }

    /**
     * Uses ceiling division on capacity, not on rows written: 25 slots with max 10 give batches of
     * 10, 10 and 5 with indexes 0, 1 and 2. Unfilled slots carry over as null. Only row references
     * are copied, and keyRows and results stay behind.
     */
    public RowBatch[] split(int max) {
        int rowCount = rows.length;
        int splitCount = rowCount / max;
        if (rowCount % max > 0) {
            splitCount++;
        }
        RowBatch[] batches = new RowBatch[splitCount];
        if (splitCount == 1) {
            batches[0] = this;
        }
        int remaining = rowCount;
        int rowIdx = 0;
        for (int splitIdx = 0; splitIdx < splitCount; splitIdx++) {
            int rowsThisBatch = remaining > max ? max : remaining;
            RowBatch newBatch  = new RowBatch(jobId, table, columns, keyInfo, pkColumn, rowsThisBatch);
            newBatch.setBatchIndex(splitIdx);
            for (int i = 0; i < rowsThisBatch; i++) {
                newBatch.rows[i] = rows[rowIdx+i];
            }
            batches[splitIdx] = newBatch;
            remaining -= rowsThisBatch;
            rowIdx += rowsThisBatch;
        }
        return batches;
    }

    public void setBatchIndex(int batchIndex) {
        this.batchIndex = batchIndex;
    }

    public int getBatchIndex() {
        return batchIndex;
    }

    public void addResult(Position pos)  {
        if(results == null) results = new ArrayList<Position>();
        results.add(pos);
    }

    /**
     * Returns 0 before any addResult; getResult has no such guard, so check the count first.
     */
    public int getResultCount() {
        if (results == null) return 0;
        return results.size();
    }

    public Position getResult(int index) {
        return results.get(index);
    }

    /**
     * The incoming row is read at each column's getIndex, so the copy follows the batch's column
     * order: columns with indexes 4 and 1 give {row[4], row[1]}.
     */
    public void addRow(Object[] row) {
        int len = columns.length;
        Object[] newRow = new Object[len];
        for (int i = 0; i < len; i++) {
            Object val = row[columns[i].getIndex()];
            newRow[i] = val;
        }
        rows[writeIndex++] = newRow;
    }

    public void addKeyedRow(Object[] keys, Object[] row) {
        Object[] nr = new Object[columns.length];
        // Key values are picked from keys by each primary key column's key ordinal and stored in
        // keyRows at the same slot as the row.
        Object[] nk = new Object[pkColumns.length];
        for(int i = 0; i < pkColumns.length; i++) {
            nk[i] = nr[i] = keys[pkColumns[i].getPrimaryKeyOrdinal()];
        }

        for(int i = 0; i < columns.length; i++) {
            nr[i] = row[columns[i].getIndex()];
        }
        keyRows[writeIndex] = nk;
        rows[writeIndex++] = nr;
    }
    
    /**
     * Stores the caller's array itself, without reordering or copying, so later changes to it show
     * in the batch.
     */
    public void addRowRef(Object[] row) {
        rows[writeIndex++] = row;
    }

    public void addRowUnchecked(Object[] row) {
        rows[writeIndex++] = row;
    }
}
