/*
 * Carries one statement's state from preparation through execution: the query text, a numeric type
 * code, the source dialect, table and column metadata, a reader with its position, parameter names
 * and count, result-set metadata and cursor options. getKind and getAction each read the type code
 * on its own, one giving a statement kind and the other an operation type. Callers fill the fields
 * through setters. getResult then needs the result-set metadata already set. It scans rows through
 * a SelectTableCursor into a RowBuffer and, when the session has an async cursor, hands them off
 * in blocks.
 */
package com.ellefen.jdbc.sforce.phoenix.api.io;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.core.OperationType;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaTable;
import com.ellefen.jdbc.sforce.phoenix.sql.AsyncContext;
import com.ellefen.jdbc.sforce.phoenix.sql.ColumnBinding;
import com.ellefen.jdbc.sforce.phoenix.sql.BindingContext;
import com.ellefen.jdbc.sforce.phoenix.sql.SelectTableCursor;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlSession;
import com.ellefen.jdbc.sforce.phoenix.sql.ColumnInfoList;
import com.ellefen.jdbc.sforce.phoenix.sql.navigator.RowBuffer;
import com.ellefen.jdbc.sforce.phoenix.sql.navigator.RowCursor;
import com.ellefen.jdbc.sforce.phoenix.sql.result.QueryResult;
import com.ellefen.jdbc.sforce.phoenix.sql.result.ResultFormat;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.logging.Level;

public class BaseStatement {
    protected String query;
    protected DataSourceType sourceType = null;
    /**
     * Stays null until setTypeCode is called. getTypeCode, getKind and getAction all unbox it, so
     * calling any of them first throws NullPointerException.
     */
    private Integer typeCode =  null;
    private MetaTable tableMetadata = null;
    private ColumnMetadata[] columnMetadata = null;
    private BufferedReader reader;
    private long readerPosition = -1;
    private ColumnInfoList resultSetMetadata;
    private LinkedHashSet<String> parameterNames;
    private int parameterCount = 0;
    private boolean forwardOnly = false;
    private String tableName = null;
    private List<String> columnNames = null;
    private String cursorName = null;

    protected ResultFormat resultFormat;

    public BaseStatement(String query) {
        this.query = query;
        columnNames = new ArrayList<>();
    }

    public String getQuery() {
        return(query);
    }

    public void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }

    public int getTypeCode() {
        return(typeCode);
    }

    // Classifies the statement type code
    public StatementKind getKind() {
        // A code missing from these lists returns null rather than a kind, so callers must check
        // for null. The two switches differ: 25 is DQL here, yet getAction sends it to API.
        switch(typeCode) {
            case 4:
            case 55:
            case 88:
            case 623: return(StatementKind.DDL);
            case 25:
            case 251:
            case 319:
            case 898: return(StatementKind.DQL);
            case 79:
            case 135:
            case 166:
            case 303:
            case 903: return(StatementKind.DML);
            default: return(null);
        }
    }

    // Maps the statement type code to the operation performed
    public OperationType getAction() {
        // Any code missing from these lists maps to API and never to null. So 25, which getKind
        // treats as DQL, and a code neither switch knows both yield API.
        switch (typeCode) {
            case 4:
            case 166:
            case 303:
            case 623:
            case 903: return (OperationType.UPDATE);
            case 55:
            case 135: return (OperationType.INSERT);
            case 79:
            case 88: return(OperationType.DELETE);
            case 251:
            case 319:
            case 898: return (OperationType.SELECT);
            default: return (OperationType.API);
        }
    }

    public void setSourceType(DataSourceType sourceType) {
        this.sourceType = sourceType;
    }

    public void initSourceType(DataSourceType sourceType) {
        // Sets the type only while none is set. A dialect already chosen with setSourceType is
        // kept, and a later default passed here is ignored.
        if (this.sourceType == null) this.sourceType = sourceType;
    }

    public DataSourceType getSourceType() {
        return(sourceType);
    }

    public void setMetadata(MetaTable tableMetadata, ColumnMetadata[] columnMetadata) {
        this.tableMetadata = tableMetadata;
        this.columnMetadata = columnMetadata;
    }

    public MetaTable getTableMetadata() {
        return(tableMetadata);
    }

    public ColumnMetadata[] getColumnMetadata() {
        return(columnMetadata);
    }

    /**
     * The position starts at -1 and is stored beside the reader as given; nothing here checks that
     * the two agree.
     */
    public void setReader(BufferedReader reader, long readerPosition) {
        this.reader = reader;
        this.readerPosition = readerPosition;
    }

    public BufferedReader getReader() {
        return(reader);
    }

    public long getReaderPosition() {
        return(readerPosition);
    }

    public void setResultSetMetadata(ColumnInfoList resultSetMetadata) {
        this.resultSetMetadata = resultSetMetadata;
    }

    public ColumnInfoList getResultSetMetadata() {
        return(resultSetMetadata);
    }

    /**
     * Every call counts, but only non-null names are kept, and the LinkedHashSet drops repeats in
     * first-seen order. For example, adding "a", null, "a" gives a count of 3 and the single name
     * "a".
     */
    public void addParameter(String name) {
        if (name != null) {
            if (parameterNames == null) parameterNames = new LinkedHashSet<>();
            parameterNames.add(name);
        }
        ++parameterCount;
    }

    public int getParameterCount() {
        return(parameterCount);
    }

    public boolean hasParameterNames() {
        return(parameterNames != null);
    }

    public Iterator<String> getParameterNames() {
        // Returns null rather than an empty iterator when no name was ever added, matching
        // hasParameterNames returning false.
        if (parameterNames == null) return(null);
            else
        return(parameterNames.iterator());
    }

    /**
     * resultFormat stays null until this runs. It is always set from code 0, whatever session is
     * passed.
     */
    public void initResultFormat(AbstractRestSession restSession) {
        resultFormat = ResultFormat.fromCode(0);
    }

    public ResultFormat getResultFormat() {
        return(resultFormat);
    }

    public boolean isForwardOnly() {
        return forwardOnly;
    }

    public void setForwardOnly(boolean forwardOnly) {
        this.forwardOnly = forwardOnly;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * The constructor starts this as an empty list, so it is null only after setColumnNames(null).
     */
    public List<String> getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(List<String> columnNames) {
        this.columnNames = columnNames;
    }

    public String getCursorName() {
        return cursorName;
    }

    public void setCursorName(String cursorName) {
        this.cursorName = cursorName;
    }

    /**
     * Requires setResultSetMetadata beforehand: the selection array is sized from that metadata,
     * while the bindings come from queryResult.columnInfo. Rows are read through the cursor that
     * openScan returns for this statement and the given adapter.
     */
    public QueryResult getResult(SqlSession sqlSession, AbstractDataAdapter oDataAdapter, QueryResult queryResult) {
        int nrow = 0;
        int nqrows = 0;
        RowBuffer rowBuffer = (RowBuffer)new RowBuffer(sqlSession, queryResult.columnInfo);
        BindingContext.BindingSession bs = new BindingContext.BindingSession(sqlSession);
        int ncol = queryResult.columnInfo.getColumnCount();
        ColumnBinding.Binding[] bindings = new ColumnBinding.Binding[ncol];
        // Builds one binding per result column, in column order, so bindings[i] matches
        // columnInfo.columns[i].
        for (int i = 0; i < queryResult.columnInfo.getColumnCount(); ++i) {
            bindings[i] = ColumnBinding.forColumn(queryResult.columnInfo.columns[i], true);
        }
        ColumnInfoList resultSetMetadata = this.getResultSetMetadata();
        SelectTableCursor scan = new SelectTableCursor(resultSetMetadata, null, null, bindings, bs);
        // Marks every metadata column as selected, so the scan returns all of them and none is
        // projected away.
        boolean[] selected = new boolean[resultSetMetadata.getColumnCount()];
        Arrays.fill(selected, true);
        scan.setSelectedColumns(selected);
        // The buffer is attached before scanning starts and attached again at the end, because
        // block handoff may replace rowBuffer with a new instance.
        queryResult.rows = rowBuffer;
        RowCursor rs = scan.openScan(oDataAdapter, this);
        // With an async cursor, the column info is queued before any row block, so a consumer sees
        // the layout before the data.
        AsyncContext asyncCursor = sqlSession.state.asyncCursor;
        if (asyncCursor != null) {
            asyncCursor.setTimestamp(sqlSession.getTxnId());
            asyncCursor.enqueue(queryResult.columnInfo);
        }
        while (rs.next()) {
            rowBuffer.appendRow(rs.currentRow());
            sqlSession.state.rowsRead++;
            // When a block fills, the current buffer is reset and queued and a new empty one
            // replaces it. nqrows keeps the running number of rows handed off, for the log.
            if (asyncCursor != null && nrow == asyncCursor.getBlockSize()) {
                nqrows += nrow;
                rowBuffer.reset();
                asyncCursor.enqueue(rowBuffer);
                rowBuffer = new RowBuffer(sqlSession, queryResult.columnInfo);
                nrow = 0;
                // Once the consumer reports it is drained, reading stops at once. The new, empty
                // buffer becomes the returned rows.
                if (asyncCursor.isDrained()) {
                    if (sqlSession.logger.isLoggable(Level.FINE)) {
                        sqlSession.logBuilder.startLogMessage("worker canceled").addLogPair("rowsQueued", nqrows);
                        sqlSession.logBuilder.log(Level.FINE, "StatementNativeDMQL.getResult");
                    }
                    break;
                }
            }
            ++nrow;
        }
        // Rows after the last queued block stay in this final buffer. They are returned through
        // queryResult, not queued.
        rowBuffer.reset();
        rs.reset();
        queryResult.rows = rowBuffer;
        return queryResult;
    }
}
