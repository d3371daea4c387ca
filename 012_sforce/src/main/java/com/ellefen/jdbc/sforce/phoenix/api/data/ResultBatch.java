/*
 * Bundles one batch of results: the schema, a row count, and index, row and cell arrays copied out
 * of the caller's lists.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import java.util.List;

public class ResultBatch {
    public final RowSchema schema;
    public final int  rowCount;
    public final int[] indices;
    public final Object[][] rows;
    public final Row[] cells;

    public ResultBatch(RowSchema schema, int rowCount, List<Integer> indices, List<Object[]> rows, List<Row> cells) {
        this.schema = schema;
        this.rowCount = rowCount;
        // Each Integer is unboxed into the array, so a null element throws.
        this.indices = new int[indices.size()];
        for(int i = 0; i < this.indices.length; ++i)
            this.indices[i] = indices.get(i);
        this.rows = rows.toArray(new Object[rows.size()][]);
        this.cells = cells.toArray(new Row[cells.size()]);
    }
}
