/*
 * Runs an update once for each row of a parameter batch and sends every resulting row change to
 * the table store as one RowBatch. newStatement picks this class only when the target table
 * reports usesParamBatch, and builds a plain BaseStatement otherwise. executeParamBatch puts each
 * parameter row into the session context. It then either builds one keyed row straight from the
 * parameters, when isSingleKeyUpdate holds, or scans the target range and collects one keyed row
 * per match. The keys and rows lists stay index-aligned, and the per-parameter-row counts let
 * buildResult map each batch result offset back to the parameter row that produced it.
 */
package com.ellefen.jdbc.sforce.phoenix.sql;

import java.util.ArrayList;
import java.util.Arrays;

import com.ellefen.jdbc.sforce.phoenix.api.io.RowBatch;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaTable;
import com.ellefen.jdbc.sforce.phoenix.sql.navigator.IndexSpec;
import com.ellefen.jdbc.sforce.phoenix.sql.navigator.ParamNavigator;
import com.ellefen.jdbc.sforce.phoenix.sql.navigator.RowCursor;
import com.ellefen.jdbc.sforce.phoenix.sql.result.QueryResult;
import com.ellefen.jdbc.sforce.phoenix.sql.types.ColumnType;

public class ParamBatchStatement extends BaseStatement {

    /**
     * The same object as targetTable, cast to QueryContext; the constructor throws
     * ClassCastException if the target is not one.
     */
    private final QueryContext               tableStore;
    private final MetaTable                  tableMeta;
    /**
     * Key column metadata; each getIndex value is used as a position in a scanned row array by
     * collectBatchRows.
     */
    private final ColumnMetadata[] keyColumns;
    private final boolean                    supportsBatch;
    /**
     * Assigned as a side effect of isSingleKeyUpdate, even on some false returns, and read by
     * collectParamRow for its dataType, so isSingleKeyUpdate must run before any collectParamRow
     * call.
     */
    private ColumnRef                        keyColumn;

   

    static BaseStatement newStatement(final SqlSession session,
            final ColumnRef[] offerColumns, final ColumnInfoList targetTable,
            final BindingSet targetRange, final BindingSet[] rangeVariables,
            final int[] columnMap, final ColumnRef[] columnExpressions,
            final boolean[] columnCheckList, final Bindings.BindingSession sessionHandle) {

        BaseStatement aQuery;

        if (targetTable.usesParamBatch()) {
            aQuery = new ParamBatchStatement(session, offerColumns,
                    targetTable, targetRange, rangeVariables, columnMap, columnExpressions,
                    columnCheckList, sessionHandle);
        } else {
            aQuery = new BaseStatement(session, offerColumns, targetTable,
                    targetRange, rangeVariables, columnMap, columnExpressions,
                    columnCheckList, sessionHandle);
        }

        return aQuery;
    }

   

    ParamBatchStatement(final SqlSession session,
            final ColumnRef[] offerColumns, final ColumnInfoList targetTable,
            final BindingSet targetRange, final BindingSet[] rangeVariables,
            final int[] columnMap, final ColumnRef[] columnExpressions,
            final boolean[] columnCheckList, final Bindings.BindingSession sessionHandle) {

        super(session, offerColumns, targetTable, targetRange, rangeVariables,
                columnMap, columnExpressions, columnCheckList, sessionHandle);

        tableStore = (QueryContext) targetTable;
        tableMeta = tableStore.getMetaTable();
        keyColumns = tableMeta.getKeyColumns();
        // The batch capability is looked up once here and is fixed for the statement's lifetime.
        supportsBatch = session.getCapabilities(tableMeta)
                .supportsParamBatchUpdate();
    }

   

    @Override
    int executeUpdate(final SqlSession session, final ColumnInfoList targetTable,
            final IndexSpec demo, final ParamNavigator paramsCursor) {

        // Single-row updates go straight to the table store with the statement's updateColumnMap.
        return tableStore.updateRows(session, demo, paramsCursor,
                updateColumnMap);
    }

    @Override
    public boolean canExecuteParameterBatch() {
        return supportsBatch;
    }

    /**
     * Checks whether the statement updates a single table through its single
     * primary key column compared for equality with a parameter, so that each parameter row
     * can be turned into one keyed row without reading the table.
     */
    private boolean isSingleKeyUpdate() {

        if (keyColumns.length != 1) {
            return false;
        }

        if (targetRangeVariables.length != 1) {
            return false;
        }

        // Assumes the only range variable is a SelectTableCursor; any other type throws
        // ClassCastException here.
        SelectTableCursor keyScanCursor = (SelectTableCursor) targetRangeVariables[0];

        if (keyScanCursor.condition == null) {
            return false;
        }

        ColumnRef condition = keyScanCursor.condition;

        if (!condition.isEquality) {
            return false;
        }

        ColumnRef temp;

        // Whichever side has opType 2 becomes the key column; if the left side does not, the right
        // side is taken without checking its opType. For example, with opType 2 on the left,
        // keyColumn is the left node and temp is the right node.
        if (condition.getLeftNode().opType == 2) {
            keyColumn = condition.getLeftNode();
            temp = condition.getRightNode();
        } else {
            keyColumn = condition.getRightNode();
            temp = condition.getLeftNode();
        }

        // The side opposite the key column must have opType 8.
        if (temp.opType != 8) {
            return false;
        }

        if (!keyColumn.getColumn().isPrimaryKey()) {
            return false;
        }

        // Every update expression must have opType 8 or 1, because collectParamRow evaluates each
        // one through ColumnRef.getValue with only the session and no scanned row.
        for (int i = 0; i < updateColumnMap.length; i++) {
            ColumnRef column = updateExpressions[i];

            if (column.opType != 8 && column.opType != 1) {
                return false;
            }
        }

        return true;
    }

    @Override
    public QueryResult executeParamBatch(final SqlSession session,
            final ParamNavigator paramsCursor) {

        // Evaluated once for the whole batch, before the loop, which also fixes keyColumn for
        // every collectParamRow call.
        boolean singleKey = isSingleKeyUpdate();
        ArrayList<Object[]> keys = new ArrayList<Object[]>();
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        // One count slot per parameter row, indexed by rowIndex in the loop below.
        int[] counts = new int[paramsCursor.getSize()];
        int rowIndex = 0;
        ColumnMetadata[] columns = tableStore.getColumns(
                updateColumnMap);
        RowBatch batch;

        while (paramsCursor.hasNext()) {
            Object[] data = paramsCursor.getNext();

            // Must happen before either collect path, so that evaluation in that path sees this
            // parameter row's values.
            session.sessionContext.setParameterValues(data);

            if (singleKey) {
                collectParamRow(session, data, keys, rows);

                // The single-key path always counts one row per parameter row; buildResult later
                // lowers or overrides the count from the batch results.
                counts[rowIndex] = 1;
            } else {
                counts[rowIndex] = collectBatchRows(session, keys, rows);
            }

            rowIndex++;
        }

        // When nothing was collected, the batch is still built and passed to buildResult, but
        // executeBatch is skipped.
        int size = keys.size();

        batch = new RowBatch(3, tableMeta, columns,
                null, null, size);

        if (size > 0) {
            for (int n = 0; n < size; n++) {
                // keys and rows were filled in step, so entry n of each describes the same row
                // change.
                batch.addKeyedRow(keys.get(n), rows.get(n));
            }

            tableStore.executeBatch(session, batch);
        }

        return buildResult(counts, batch);
    }

    private int collectBatchRows(final SqlSession session,
            final ArrayList<Object[]> keys, final ArrayList<Object[]> rows) {

        ColumnType[] types = targetTable.getColumnTypes();
        int n = 0;
        RowCursor cursor = BindingSet
                .openCursor(session, targetRangeVariables);

        // rownum starts at 1 for each parameter row's scan and rises by one per matched row.
        session.sessionContext.rownum = 1;

        try {
        while (cursor.next()) {
            session.sessionData.beforeRow();

            Object[] values = cursor.getCurrent().getData();
            Object[] data = getUpdatedData(session,
                    baseColumnMap, targetTable, updateColumnMap, updateExpressions, types,
                    values);
            // The key comes from the row as read, not from the updated data, so an update that
            // changes a key column still addresses the row by its old key.
            Object[] key = new Object[keyColumns.length];

            for (int i = 0; i < keyColumns.length; i++) {
                key[i] = values[keyColumns[i].getIndex()];
            }

            keys.add(key);
            rows.add(data);

            session.sessionContext.rownum++;
            n++;
        }
        } finally {
        // Releasing in finally frees the cursor even when getUpdatedData or beforeRow throws.
        cursor.release();
        }

        return n;
    }

    void collectParamRow(SqlSession session,
            Object[] values, final ArrayList<Object[]> keys,
            final ArrayList<Object[]> rows) {

        ColumnType[] types = targetTable.getColumnTypes();
        // Columns outside the key and update list keep whatever newRowData put in them.
        Object[] data = targetTable.newRowData(session);
        Object[] key = new Object[1];
        // Only the first primary key column is used; isSingleKeyUpdate has checked that the key
        // has exactly one column.
        int keyIndex = tableStore.primaryKeyColumns[0];
        // the key value is the last parameter of the row
        Object temp = values[values.length - 1];
        Object value;

        // Converts from keyColumn's data type to the table column's type before storing.
        temp = types[keyIndex].convertToType(session, temp,
                keyColumn.dataType);

        // The converted key is stored both as the row's key and in its key column slot.
        data[keyIndex] = key[0] = temp;

        for (int i = 0; i < updateColumnMap.length; i++) {
            ColumnRef column = updateExpressions[i];
            int keyIndex1 = updateColumnMap[i];

            value = ColumnRef.getValue(column, session);
            data[keyIndex1] = types[keyIndex1].convertToType(session,
                    value, column.dataType);
        }

        keys.add(key);
        rows.add(data);
    }

    static QueryResult buildResult(final int[] counts,
            final RowBatch batch) {

        QueryResult rx = null;
        // Works on a copy because findRowGroup needs the unchanged counts; decrementing the
        // original would shift later offsets onto the wrong parameter rows.
        int[] updateCounts = Arrays.copyOf(counts, counts.length);
        int resultCount = batch.getResultCount();

        for (int i = 0; i < resultCount; i++) {
            com.ellefen.jdbc.sforce.phoenix.api.io.Position result = batch.getResult(i);
            int rowIndex = findRowGroup(counts, result.getOffset());

            // A result with index 9564 lowers that row's count by one; any other result sets the
            // count to -3 and adds an error chained after earlier errors.
            if (result.getIndex() == 9564) {
                updateCounts[rowIndex]--;
            } else {
                updateCounts[rowIndex] = -3;

                // The error carries the parameter row index so the caller can tell which batch
                // entry failed.
                SqlException e = new SqlException(null, result.getMessage(), result.getDetail(),
                        rowIndex);

                if (rx == null) {
                    rx = QueryResult.newErrorResult(e);
                } else {
                    rx.addChainedResult(QueryResult.newErrorResult(e));
                }
            }
        }

        return QueryResult.newBatchedResult(updateCounts, null, rx);
    }

    /**
     * Returns the index of the parameter row whose batch rows contain the
     * given offset.
     */
    static int findRowGroup(final int[] counts,
            final int offset) {

        // Walks a running sum of counts. For example, counts {1,0,3} and offset 2 give endRow 1,
        // 1, then 4, returning 2; rows with a count of 0 are never returned, and an offset past
        // the total throws.
        int endRow = 0;

        for (int i = 0; i < counts.length; i++) {
            endRow += counts[i];

            if (offset < endRow) {
                return i;
            }
        }

        throw new IndexOutOfBoundsException();
    }
}
