/*
 * Holds one candidate join between two table cursors: left columns paired by position with right
 * columns, plus the right node's key row those columns belong to. JoinPlanner creates and merges
 * groups and forwards column notifications to onRowChanged, which fills extraRightColumns and
 * matchedLeftColumns for isSatisfied. execute first copies the distinct left tuples into a
 * temporary table. For each tuple it filters the right cursor with one term per pair and replays
 * the matching rows.
 */
package com.ellefen.jdbc.sforce.phoenix.sql;

import com.ellefen.jdbc.sforce.phoenix.api.io.RecordReader;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnAlias;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.ellefen.jdbc.sforce.phoenix.api.query.ColumnExpression;
import com.ellefen.jdbc.sforce.phoenix.api.query.Expression;
import com.ellefen.jdbc.sforce.phoenix.api.query.OrderByNode;
import com.ellefen.jdbc.sforce.phoenix.api.query.UnaryNode;
import com.ellefen.jdbc.sforce.phoenix.api.query.ValueExpression;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.ArrayUtil;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.ColumnMap;
import com.ellefen.jdbc.sforce.phoenix.sql.navigator.IndexCursor;
import com.ellefen.jdbc.sforce.phoenix.sql.types.ColumnType;
import java.util.ArrayList;
import java.util.List;

public class JoinGroup 
{
    final SelectTableCursor leftNode;
    final SelectTableCursor rightNode;
    /**
     * leftColumns.get(i) pairs with rightColumns.get(i); both lists grow together, so
     * getColumnCount uses the left size for both.
     */
    final List<ColumnMetadata> leftColumns;
    final List<ColumnMetadata> rightColumns;
    /**
     * The right node's key row, shared with the caller rather than copied; sameGroup and
     * isCompatible compare it by identity.
     */
    final List<ColumnAlias> joinKeys;
    /**
     * Right-node key columns reported through onRowChanged that are not already paired;
     * isSatisfied counts them with rightColumns against the key size.
     */
    final List<ColumnMetadata> extraRightColumns;
    /**
     * Left-node columns reported through onRowChanged; added unconditionally, so duplicates can
     * occur, which contains checks tolerate.
     */
    final List<ColumnMetadata> matchedLeftColumns;

    JoinGroup(SelectTableCursor newNode, SelectTableCursor oldNode, ColumnMetadata newInfo, 
        ColumnMetadata oldInfo, List<ColumnAlias> keyRow)
    {
        leftNode = newNode;
        rightNode = oldNode;
        leftColumns = new ArrayList<ColumnMetadata>();
        leftColumns.add(newInfo);
        rightColumns = new ArrayList<ColumnMetadata>();
        rightColumns.add(oldInfo);
        joinKeys = keyRow;
        extraRightColumns = new ArrayList<ColumnMetadata>();
        matchedLeftColumns = new ArrayList<ColumnMetadata>();
    }

    /**
     * Appends the other group's pairs in order, keeping both lists aligned; addGroup calls this
     * after isCompatible succeeds.
     */
    void mergeFrom(JoinGroup newGroup)
    {
        leftColumns.addAll(newGroup.leftColumns);
        rightColumns.addAll(newGroup.rightColumns);
    }

    public int getColumnCount()
    {
        return leftColumns.size();
    }

    /**
     * True when cursors and key row are identical and every column is already present; addGroup
     * then drops the new group instead of merging it.
     */
    boolean sameGroup(JoinGroup newGroup)
    {
        if ( (this.leftNode == newGroup.leftNode)
             && (this.rightNode == newGroup.rightNode)
             && (this.leftColumns.containsAll(newGroup.leftColumns))
             && (this.rightColumns.containsAll(newGroup.rightColumns))
             && (this.joinKeys == newGroup.joinKeys))
        {
            return true;
        }
        return false;
    }

    boolean isCompatible(JoinGroup newGroup)
    {
        if ( (this.leftNode == newGroup.leftNode)
             && (this.rightNode == newGroup.rightNode)
             && (this.joinKeys == newGroup.joinKeys) )
        {
            return true;
        }
        return false;
    }

    void onRowChanged(SqlSession session, ColumnNode row)
    {
        SelectTableCursor cursor = row.getTableCursor();
        ColumnMetadata column = cursor.tableDef.metaTable.findColumn(row.columnName);
        if (column != null)
        {
            if (cursor == rightNode)
            {
                // A right column is recorded at most once, and only when it is in the key row and
                // not already paired.
                if (isJoinKey(column) && (!rightColumns.contains(column)) && (!extraRightColumns.contains(column)))
                {
                    extraRightColumns.add(column);
                }
            }
            else if (cursor == leftNode)
            {
                matchedLeftColumns.add(column);
            }
        }
    }

    boolean isJoinKey(ColumnMetadata column)
    {
        for (ColumnAlias key : joinKeys)
        {
            if (key.getColumn() == column)
            {
                return true;
            }
        }
        return false;
    }
    
    boolean isSatisfied(SqlSession session)
    {
        // The right key must be exactly covered. For a three-column key with two paired columns,
        // exactly one extra column passes; any other total rejects the group.
        if (joinKeys.size() != rightColumns.size() + extraRightColumns.size())
        {
            return false;
        }
        // A left node with no key rows passes outright. Otherwise at least one of its key rows
        // must have every column in matchedLeftColumns.
        List<List<ColumnAlias>> keyRows = leftNode.getKeyRows(session);
        if (keyRows.isEmpty())
        {
            return true;
        }
        for (List<ColumnAlias> keyRow : keyRows)
        {
            boolean missing = false;
            for (ColumnAlias key : keyRow)
            {
                ColumnMetadata column = key.getColumn();
                if (!matchedLeftColumns.contains(column))
                {
                    missing = true;
                }
            }
            if (!missing)
            {
                return true;
            }
        }
        return false;
    }
    
    void execute(SqlSession session)
    {
        // open left node 
        leftNode.skipIndex = false;
        leftNode.prepareIndex(session);
        leftNode.prepareQuery(session);

        // open right node
        rightNode.skipIndex = false;
        rightNode.prepareIndex(session);

        // create result table
        TempTable joinTable = createJoinTable(session);
        int columnCount = getColumnCount();

        // store join rows from left in result table
        RecordReader reader = leftNode.openReader(session);
        // The reader is closed in finally, so a failure in loadRow or joinRow does not leave it
        // open.
        try
        {
            while (reader.read())
            {
                leftNode.loadRow(session, reader);
                joinRow(session, joinTable, reader);
            }
        }
        finally
        {
            reader.close();
        }
        leftNode.markIndexed(session);

        // for each row in result table add matching rows from right
        IndexCursor cursor = joinTable.getIndexCursor(session);
        while (cursor.hasNext())
        {
            Object[] row = cursor.nextEntry().getData();

            // build condition
            Expression condition = null;
            // Builds one conjunction per stored tuple over the paired right columns. For the tuple
            // (5, null), a ValueExpression with code 21 against literal 5 on the first right
            // column is conjoined with an OrderByNode on the second.
            for (int i = 0; i < columnCount; i++)
            {
                // get column info
                ColumnMetadata column = leftColumns.get(i);
                Object value = row[i];

                // create expression from value
                ColumnType type = leftNode.tableDef.columnTypes[column.getIndex()];
                LiteralValue cvx = new LiteralValue(value, type);
                ColumnExpression pred = new ColumnExpression(rightColumns.get(i));
                UnaryNode term;
                if (value == null) {
                    term = new OrderByNode(pred);
                } else {
                    term = new ValueExpression(21, pred, cvx);
                }
                if (condition == null) {
                    condition = term;
                } else {
                    condition = Expression.conjoin(condition, term);
                }
            }

            // filter right node and add records to query stream
            rightNode.skipFilter = false;
            rightNode.setFilter(session, condition);
            rightNode.replayRows(session);
        }
        // The right node is marked indexed only after every tuple has been replayed.
        rightNode.markIndexed(session);
    }

    private TempTable createJoinTable(SqlSession session)
    {
        // create result table
        ColumnBinding.Collation collation = session.database.collations.getDefault();
        int tableType = 2;

        ColumnMap columnMap = new ColumnMap();
        int columnCount = getColumnCount();
        ColumnType[] columnTypes = new ColumnType[columnCount];
        for (int i = 0; i < columnCount; i++)
        {
            // Temp table columns copy the types and column nodes of the left columns in pair
            // order, so row[i] in execute lines up with leftColumns.get(i).
            int offset = leftColumns.get(i).getIndex();
            columnTypes[i] = leftNode.tableDef.columnTypes[offset];
            ExpressionNode col = leftNode.tableDef.getColumn(offset);
            columnMap.add(col.getAlias(), col);
        }
        int[] indexes = new int[columnCount];
        ArrayUtil.fillSequence(indexes);
        TempTable resultTable = new TempTable(session.database, collation, tableType, columnTypes, columnMap, indexes);
        resultTable.store = session.resultManager.createStore(resultTable, true);
        return resultTable;
    }

    private void joinRow(SqlSession session, TempTable table, RecordReader reader)
    {
        // init values array
        int columnCount = getColumnCount();
        Object[] values = new Object[columnCount];

        // set values from left cursor for all keys from collection
        for (int i = 0; i < columnCount; i++)
        {
            ColumnMetadata column =	leftColumns.get(i);
            values[i] = leftNode.getColumnValue(session, reader, column);
        }

        // if index doesn't contain values, add row to table
        if (!table.getPrimaryIndex().findRows(session, table.store, values).hasNext())
        {
            CachedRow newRow = (CachedRow)table.store.createRow(session, values, false);
            table.store.addRow(session, newRow);
        }
    }
}
