/*
 * Exposes a query result as a JDBC result set by pulling rows from a row cursor and copying each
 * row's values into the column bindings. The constructor only stores the connection context, so
 * init must follow before any fetch; it stores the result, format and bindings and picks the
 * cursor. fetchNext and getColumn share the bindings array by position. close hands the cursor or
 * stored result back and then clears the state.
 */
package com.ellefen.jdbc.sforce.phoenix.jdbc;

import com.ellefen.jdbc.sforce.base.BaseConnection;
import com.ellefen.jdbc.sforce.base.ImplColumn;
import com.ellefen.jdbc.sforce.base.ImplResultSet;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlException;
import com.ellefen.jdbc.sforce.phoenix.sql.navigator.LateInsertNavigator;

import java.sql.SQLException;

/**
 * Phoenix ResultSet.
 */
public class PhoenixResultSet extends ImplResultSet {

    private com.ellefen.jdbc.sforce.phoenix.sql.result.QueryResult sqlResult;
    private com.ellefen.jdbc.sforce.phoenix.sql.result.ResultFormat resultDescriptor;
    private com.ellefen.jdbc.sforce.phoenix.sql.navigator.RowCursor2 navigator;
    private int resultType;
    private int rowsRead;
    private boolean exhausted;
    private ColumnBinding[] columns;
    ConnectionContext connection;

    static String footprint =
            "$Revision$";

    /**
     * The cast requires the base connection's implConnection to be a ConnectionContext.
     */
    PhoenixResultSet(BaseConnection connection) {
        this.connection = (ConnectionContext)connection.implConnection;
    }

    void init(com.ellefen.jdbc.sforce.phoenix.sql.result.QueryResult sqlResult,
            com.ellefen.jdbc.sforce.phoenix.sql.result.ResultFormat resultDescriptor,
            ColumnBinding[] allColumns) {
        this.sqlResult = sqlResult;
        this.resultDescriptor = resultDescriptor;
        this.columns = allColumns;
        
        this.navigator = sqlResult.getNavigator();
        // Only results with statement type 3 and insert mode 1 get the wrapping cursor, which
        // reads through the connection's result store.
        if (sqlResult.statementType == 3 &&
                sqlResult.insertMode == 1)
        {
            // Late insert results are read through a wrapping navigator.
            navigator =
                new LateInsertNavigator(connection.resultStore,
                    navigator);
        }
        
        resultType = sqlResult.resultType;
    }
    
    @Override
    public void close() throws SQLException {
        super.close();

        // Results of a stored type go back to the connection's result store, while all others
        // release the cursor directly; a failure in either path surfaces as an SQLException.
        try {
            if (com.ellefen.jdbc.sforce.phoenix.sql.result.ResultTypes.isStored(resultType)) {
                connection.resultStore.release(navigator.getResult());
            } else {
                navigator.release();
            }
        } catch (SqlException sqle) {
            throw connection.toSQLException(sqle);
        }
        
        // With sqlResult null, a later fetchNext returns false instead of touching the released
        // cursor.
        sqlResult = null;
        navigator = null;
        columns = null;
        exhausted = false;
        rowsRead = 0;
    }

    @Override
    public int getConcurrency() {
        return 2;
    }

    @Override
    public boolean fetchNext(int type) throws SQLException {
        try {
            if (sqlResult == null)
                return false;
            // The format is reapplied before every advance. Values are copied by position, so
            // value i must belong to columns[i], and each row must hold at least columns.length
            // values.
            navigator.setFormat(resultDescriptor);
            boolean ret = navigator.next();
            if (ret) {
                Object[] values = navigator.getValues();
                int size = columns.length;
                for (int i = 0; i < size; i++) {
                    columns[i].valueHolder.setValue(values[i]);
                }
                rowsRead++;
            }
            return ret;
        } catch (SqlException sqle) {
            throw connection.toSQLException(sqle);
        }
    }

    @Override
    public ImplColumn getColumn(int column, int calledFrom)
            throws SQLException {
        // Column numbers are 1-based, so column 1 reads columns[0].
        return columns[column - 1].column;
    }
}
