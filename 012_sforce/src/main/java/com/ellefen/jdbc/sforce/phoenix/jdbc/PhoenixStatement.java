/*
 * Runs SQL statements for a JDBC driver through the connection's engine and turns the engine's
 * replies into column metadata, result sets, update counts, batch counts and output parameters.
 * executeSql prepares the SQL text and records the cursor id, the result and parameter descriptors
 * and the column handlers. fetchNextRows then executes, either against that prepared cursor with
 * parameter values built by getBatchRow or directly from the SQL text. A reply can link further
 * results, which collectChainedResults sorts into warnings, batch errors, an output result and
 * appended results for executeBatch, getOutputMetaData and getOutputResultSet to read.
 * bindParameters copies output values back into the first parameter row, and close releases the
 * cursor and drops every held reference.
 */
package com.ellefen.jdbc.sforce.phoenix.jdbc;

import com.ellefen.jdbc.sforce.base.ArrayResultSet;
import com.ellefen.jdbc.sforce.base.BaseStatementImpl;
import com.ellefen.jdbc.sforce.base.ColumnDescriptor;
import com.ellefen.jdbc.sforce.base.ColumnList;
import com.ellefen.jdbc.sforce.base.DataKind;
import com.ellefen.jdbc.sforce.base.DataValue;
import com.ellefen.jdbc.sforce.base.ImplResultSet;
import com.ellefen.jdbc.sforce.base.LongStringValue;
import com.ellefen.jdbc.sforce.base.Parameter;
import com.ellefen.jdbc.sforce.base.ParameterInfo;
import com.ellefen.jdbc.sforce.base.ParameterSet;
import com.ellefen.jdbc.sforce.base.ParsedStatement;
import com.ellefen.jdbc.sforce.base.SessionInfo;
import com.ellefen.jdbc.sforce.base.TimestampData;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueConverter;
import com.ellefen.jdbc.sforce.phoenix.sql.ColumnInfo;
import com.ellefen.jdbc.sforce.phoenix.sql.DateParser;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlException;
import com.ellefen.jdbc.sforce.phoenix.sql.map.SqlValueMapper;
import com.ellefen.jdbc.sforce.phoenix.sql.navigator.RowCursor2;
import com.ellefen.jdbc.sforce.phoenix.sql.result.QueryResult;
import com.ellefen.jdbc.sforce.phoenix.sql.result.ResultFormat;
import com.ellefen.jdbc.sforce.phoenix.sql.types.BinaryValue;
import com.ellefen.jdbc.sforce.phoenix.sql.types.ColumnType;
import com.ellefen.jdbc.sforce.phoenix.sql.types.SqlTimeValue;
import com.ellefen.jdbc.sforce.phoenix.sql.types.SqlTimestampValue;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Statement implementation that keeps the last engine reply and its derived metadata in fields, so
 * the order executeQuery, then fetchNextRows or executeBatch, then the result accessors matters:
 * most accessors read fields filled by the earlier calls.
 */
public class PhoenixStatement extends BaseStatementImpl {
    static String footprint = "$Revision$";
    static final int FLAG_ONE = 1;
    static final int FLAG_TWO = 2;
    private ConnectionContext connection;
    private boolean isClosed;
    /**
     * Most recent reply from the engine; the result accessors, getUpdateCount and bindParameters
     * all read it.
     */
    protected QueryResult currentResult;
    /**
     * Execute request reused by every executeBatch call; its rows are cleared before and after
     * each use.
     */
    protected QueryResult batchRequest;
    /**
     * Per-row batch counts. Slots start at -2 (the JDBC no-info value) and are overwritten with
     * the counts the engine reports.
     */
    private int[] batchUpdateCounts;
    /**
     * 0 before any fetch, 2 when the last fetch produced a result set, 3 when it produced an
     * update count, and 1 once consumeState has handed the value out.
     */
    private int resultState = 0;
    /**
     * Server cursor of the prepared statement; 0 means none is open, and close and closeCursor
     * test it before sending a close request.
     */
    protected long cursorId;
    int resultCount;
    ResultFormat resultMetaData;
    ResultFormat resultSetMeta;
    /**
     * Parameter column types taken from the parameter descriptor; getBatchRow sizes each value row
     * by this array.
     */
    ColumnType[] columnInfos;
    byte[] columnNullability;
    long[] columnSizes;
    boolean hasSpecialColumns;
    int timeout;
    int prefetchFlag;
    protected boolean pendingFlag;
    protected QueryResult lastResult;
    protected QueryResult previousResult;
    /**
     * Last parameter names, compared by paramNamesChanged.
     */
    private String[] paramNames;
    private int resultSetType;
    private QueryResult outputResult;
    private ColumnList outputMeta;
    /**
     * Output rows copied by getOutputResultSet, cached until collectChainedResults or close clears
     * them.
     */
    private DataValue[][] outputRows = null;
    /**
     * Column descriptions with value handlers, rebuilt each time a result descriptor arrives.
     */
    ColumnMeta[] columns;
    /**
     * Upper-case lookup table for named parameters, filled only when the prepared command has type
     * 7.
     */
    private String[] columnNames;
    /**
     * First error result of a batch reply, with any later error results appended to it.
     */
    QueryResult batchErrors;

    /**
     * Package-private; the connection supplies the engine, exception factory, calendar and warning
     * processing that every other method uses.
     */
    PhoenixStatement(ConnectionContext connection) {
        this.connection = connection;
    }

    @Override
    public void close() throws SQLException {
        // Repeated calls are no-ops, so close is idempotent.
        if (this.isClosed) {
            return;
        }
        SQLException failure = null;
        // A failure while closing the cursor is held back so every reference below is still
        // cleared and the statement is still marked closed; the failure is rethrown only at the
        // end.
        if (this.cursorId != 0) {
            try {
                this.closeCursor();
            } catch (SQLException closeFailure) {
                failure = closeFailure;
            }
        }
        this.batchRequest = null;
        this.currentResult = null;
        this.connection = null;
        this.columnInfos = null;
        this.columnNullability = null;
        this.paramNames = null;
        this.previousResult = null;
        this.lastResult = null;
        this.outputResult = null;
        this.outputMeta = null;
        this.outputRows = null;
        this.isClosed = true;
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Sends a close-cursor request only while the connection is still open; either way the cursor
     * id ends up 0, so a failed close is never retried.
     */
    void closeCursor() throws SQLException {
        if (this.cursorId != 0L) {
            try {
                if (!connection.isClosed) {
                    try {
                        connection.engine.execute(QueryResult.closeCursorRequest(this.cursorId));
                        connection.processWarnings(this.warnings);
                    } catch (SqlException error) {
                        // Reset before converting the error so the id is already cleared when the
                        // exception leaves; the finally block resets it again on every other path.
                        this.cursorId = 0L;
                        throw connection.convertException(error);
                    }
                }
            } finally {
                this.cursorId = 0L;
            }
        }
    }

    @Override
    public String getRowIdColumnName() {
        String rowIdColumnName = null;
        if (connection.supportsRowId()) {
            try {
                rowIdColumnName = connection.engine.getRowIdColumnName();
            } catch (Exception e) {
                // Ignore
            }
        }
        return rowIdColumnName;
    }

    @Override
    public void fillMetaData(ParameterSet metaData) throws SQLException {
        int length = columnInfos.length;
        for (int i = 0; i < length; i++) {
            ParameterInfo fieldMeta = new ParameterInfo();
            ColumnType columnType = columnInfos[i];
            int jdbcType = columnType.getJdbcType();
            fieldMeta.typeName = columnType.getTypeName();
            fieldMeta.setType(jdbcType);
            fieldMeta.nullable = columnNullability[i];
            fieldMeta.mode = resultSetMeta.parameterModes[i];
            fieldMeta.precision = columnType.getJDBCPrecision();
            fieldMeta.scale = columnType.getJDBCScale();
            fieldMeta.className = columnType.getClassName();
            fieldMeta.signed = columnType.isSigned();
            int nativeTypeId = columnType.getNativeTypeId();
            // A native type id other than -1 means the connection's own type name replaces the
            // generic one set above.
            if (nativeTypeId != -1) {
                fieldMeta.typeName = connection.getTypeName(nativeTypeId);
            }
            metaData.setParameterInfo(i, fieldMeta);
        }
    }

    @Override
    public ColumnList describeColumns(ColumnList request) throws SQLException {
        if (this.describeMode == 0 || request == null) {
            ColumnList result = new ColumnList();
            ColumnMeta[] columns = this.columns;
            for (ColumnMeta column : columns) {
                result.add(column);
            }
            return result;
        }
        ResultFormat resultDescriptor = this.getCurrentResult().resultDescriptor;
        int count = request.getColumnCount(1);
        // Request column i + 1 is matched with descriptor type i; only columns of type 12 get
        // their precision and length refreshed.
        for (int i = 0; i < count; i++) {
            ColumnDescriptor column = request.getColumn(i + 1);
            if (column.type == 12) {
                ColumnType columnType = resultDescriptor.columnTypes[i];
                column.precision = columnType.getJDBCPrecision();
                column.length = columnType.getLength();
            }
        }
        return request;
    }

    private QueryResult getCurrentResult() {
        return this.currentResult;
    }

    /**
     * Builds one ColumnMeta per result column, copying names, nullability and numeric attributes
     * from the descriptor and picking a value handler from the column's JDBC type.
     */
    private ColumnMeta[] buildColumnInfos(ResultFormat format) throws SQLException {
        int columnCount = format.getColumnCount();
        ColumnMeta[] result = new ColumnMeta[columnCount];
        // Catalog names are reported only when the database metadata says catalogs may appear in
        // table definitions; otherwise an empty string is stored.
        boolean supportsCatalogsInTableDefinitions = this.implConnection.jdbcConnection.getMetaData().supportsCatalogsInTableDefinitions();
        for (int i = 0; i < columnCount; i++) {
            ColumnType columnType = format.columnTypes[i];
            ColumnMeta meta = new ColumnMeta(columnType.getJdbcType());
            meta.label = format.labels[i];
            meta.name = format.columns[i].getColumnName();
            meta.tableName = format.columns[i].getTableName();
            if (supportsCatalogsInTableDefinitions) {
                meta.catalogName = format.columns[i].getCatalogName();
            } else {
                meta.catalogName = "";
            }
            meta.schemaName = format.columns[i].getSchemaName();
            int nativeTypeId = columnType.getNativeTypeId();
            if (nativeTypeId != -1) {
                meta.typeName = connection.getTypeName(nativeTypeId);
            } else {
                meta.typeName = columnType.getTypeName();
            }
            meta.readOnly = format.columns[i].isReadOnly();
            meta.writable = !meta.readOnly;
            meta.nullable = format.columns[i].getNullability();
            meta.autoIncrement = format.columns[i].isAutoIncrement();
            meta.length = columnType.getLength();
            meta.precision = columnType.getJDBCPrecision();
            meta.scale = columnType.getJDBCScale();
            meta.signed = columnType.isSigned();
            // Case sensitivity comes from the collation; a column with no collation counts as
            // case-insensitive.
            meta.caseSensitive = columnType.hasCollation() ? columnType.getCollation().isCaseSensitive() : false;
            meta.searchability = format.columns[i].isSearchable() ? 4 : 1;
            // Each group of type codes maps to one handler class and a matching handlerType tag;
            // the time and timestamp handlers also receive the column scale.
            switch (meta.type) {
                case -15:
                case -9:
                case -1:
                case 1:
                case 12:
                    meta.handlerType = 51;
                    meta.handler = new StringHandler(connection.jdbcConnection);
                    break;
                case -11:
                case -4:
                case -3:
                case -2:
                    meta.handlerType = 57;
                    meta.handler = new BinaryHandler(connection.jdbcConnection);
                    break;
                case -7:
                    meta.handlerType = 61;
                    meta.handler = new BitHandler(connection.jdbcConnection);
                    break;
                case -6:
                case 4:
                case 5:
                    meta.handlerType = 52;
                    meta.handler = new IntegerHandler(connection.jdbcConnection);
                    break;
                case -5:
                    meta.handlerType = 56;
                    meta.handler = new LongHandler(connection.jdbcConnection);
                    break;
                case 2:
                case 3:
                    meta.handlerType = 55;
                    meta.handler = new DecimalHandler(connection.jdbcConnection);
                    break;
                case 6:
                case 7:
                case 8:
                    meta.handlerType = 53;
                    meta.handler = new DoubleHandler(connection.jdbcConnection, meta.type);
                    break;
                case 16:
                    meta.handlerType = 54;
                    meta.handler = new BooleanHandler(connection.jdbcConnection);
                    break;
                case 91:
                    meta.handlerType = 58;
                    meta.handler = new DateHandler(connection.jdbcConnection);
                    break;
                case 92:
                case 94:
                case 2013:
                    meta.handlerType = 59;
                    meta.handler = new TimeHandler(connection.jdbcConnection, meta.scale);
                    break;
                case 93:
                case 95:
                case 2014:
                    meta.handlerType = 60;
                    meta.handler = new TimestampHandler(connection.jdbcConnection, meta.scale);
                    break;
                default:
                    // Any type code not listed above fails the whole build with error 6033, so no
                    // partly built array is returned.
                    throw this.connection.exceptions.createException(6033);
            }
            // The handler is stored again under its ColumnHandler view for callers that need that
            // interface.
            meta.columnHandler = (ColumnHandler) meta.handler;
            result[i] = meta;
        }
        return result;
    }

    @Override
    public void executeQuery() throws SQLException {
        this.executeSql(this.statementText.getSql());
    }

    /**
     * Sends a prepare request for the SQL text and stores what later calls need: cursor id, result
     * count, column metas, parameter types, nullability and timeout.
     */
    private void executeSql(String sql) throws SQLException {
        this.currentResult = null;
        int startRow = 0;
        int rowLimit = 0;
        int flags = 0;
        QueryResult query = QueryResult.newPrepareRequest();
        // The callable flag selects mode 1 for callable statements and mode 2 for all others.
        query.setQuery(sql, this.maxRows, startRow, 0, rowLimit, flags, this.callable ? 1 : 2, null, null);
        try {
            this.currentResult = connection.engine.execute(query);
            connection.processWarnings(this.warnings);
            // A reply of type 2 is an error and is turned into an SQLException here; engine-level
            // SqlException failures are converted in the catch below.
            if (currentResult.getType() == 2) {
                throw connection.createException(currentResult);
            }
        } catch (SqlException error) {
            throw connection.convertException(error);
        }
        this.cursorId = this.currentResult.getCursorId();
        this.resultCount = this.currentResult.getResultCount();
        this.resultMetaData = this.currentResult.resultDescriptor;
        // Statements without a result descriptor keep the columns from any earlier execution.
        if (this.resultMetaData != null) {
            this.columns = this.buildColumnInfos(this.resultMetaData);
        }
        this.resultSetMeta = this.currentResult.parameterDescriptor;
        // Column names are stored only for command type 7; getBatchRow and bindParameters use them
        // to resolve parameters given by name.
        if (this.currentResult.getCommand() != null && this.currentResult.getCommand().getType()== 7) {
            this.storeColumnNames(this.resultSetMeta.columns);
        }
        // The parameter descriptor is read without a null check, so every prepare reply must carry
        // one.
        this.columnInfos = this.resultSetMeta.getColumnTypes();
        this.columnNullability = this.resultSetMeta.nullability;
        this.timeout = this.currentResult.timeout;
        int columnCount = this.resultSetMeta.getColumnCount();
        this.columnSizes = new long[columnCount];
        // Stops at the first special column; hasSpecialColumns is only ever set to true here.
        for (int i = 0; i < columnCount; i++) {
            if (this.columnInfos[i].isSpecial()) {
                this.hasSpecialColumns = true;
                return;
            }
        }
    }

    private void storeColumnNames(ColumnInfo[] infos) {
        if (infos != null) {
            int length = infos.length;
            this.columnNames = new String[length];
            for (int i = 0; i < length; i++) {
                this.columnNames[i] = infos[i].getColumnName();
            }
        }
    }

    @Override
    public boolean supportsBatch() {
        return true;
    }

    /**
     * Sends all queued parameter rows in one execute request against the prepared cursor and turns
     * per-row counts and chained error results into return values or a BatchUpdateException.
     */
    @Override
    public void executeBatch() throws SQLException, BatchUpdateException {
        // Result set type 1 is refused with error 6053 before anything is sent.
        if (this.resultSetType == 1) {
            throw this.connection.exceptions.createException(6053);
        }
        int rowCount = this.batchParameters == null ? 0 : this.batchParameters.size();
        this.batchUpdateCounts = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            // Every row starts as no-info so rows the reply does not mention still have a defined
            // count.
            this.batchUpdateCounts[i] = -2;
        }
        if (this.batchRequest == null) {
            this.batchRequest = QueryResult.newExecutePreparedRequest(this.columnInfos, this.cursorId);
        }
        this.batchRequest.clearRows();
        for (int i = 0; i < rowCount; i++) {
            Object[] row = this.getBatchRow(i);
            this.batchRequest.addRow(row);
        }
        this.batchRequest.getRowCursor().size();
        try {
            this.currentResult = connection.engine.execute(this.batchRequest);
        } catch (SqlException error) {
            throw connection.convertException(error);
        } finally {
            // Runs even when execution fails so warnings and error results are always gathered,
            // and the shared request's cursor is emptied for the next batch.
            this.collectChainedResults();
            this.batchRequest.getRowCursor().clear();
        }
        if (this.currentResult.isError()) {
            throw connection.createException(currentResult);
        }
        RowCursor2 cursor = this.currentResult.getRowCursor();
        int[] results = new int[cursor.size()];
        int errorTotal = 0;
        for (int i = 0; i < results.length; i++) {
            // The first column of each reply row holds that row's update count; -3 (the JDBC
            // execute-failed value) marks a failed row.
            results[i] = (Integer) cursor.nextRow()[0];
            // The reply can hold more counts than queued rows; extra counts stay in results and
            // are not copied.
            if (i < this.batchUpdateCounts.length) {
                this.batchUpdateCounts[i] = results[i];
            }
            if (results[i] == -3) {
                errorTotal++;
            }
        }
        if (errorTotal > 0) {
            // Failed rows without any error result give a BatchUpdateException that carries only
            // the raw counts.
            if (this.batchErrors == null) {
                throw new BatchUpdateException(results);
            }
            // The error results are collected into a list, then linked from the last to the first,
            // so the exceptions keep their reply order.
            ArrayList chain = new ArrayList();
            chain.add(this.batchErrors);
            QueryResult current = this.batchErrors;
            while (current.getNext() != null) {
                current = current.takeNext();
                chain.add(current);
            }
            int size = chain.size();
            SQLException previous = null;
            while (true) {
                size--;
                QueryResult batch = (QueryResult)chain.get(size);
                // Index 0 becomes the thrown BatchUpdateException with the batch counts; every
                // later entry is a plain SQLException hung behind it. For errors A, B, C: C is
                // made first, B gets C as next, and A is thrown with B as next.
                if (size == 0) {
                    String message = batch.getMessage();
                    String text = this.connection.exceptions.getMessages().format(6001, new String[]{message}, true);
                    String sqlState = batch.getSqlState();
                    int errorCode = batch.getErrorCode();
                    BatchUpdateException e2 = new BatchUpdateException(text, sqlState, errorCode, this.batchUpdateCounts);
                    if (previous != null) {
                        e2.setNextException(previous);
                    }
                    throw e2;
                }
                SQLException e2 = this.connection.createException(batch);
                if (previous != null) {
                    e2.setNextException(previous);
                }
                previous = e2;
            }
        }
    }

    /**
     * Walks the results linked behind currentResult and sorts them by type, so each execution
     * starts with no output result, output rows or batch errors from a previous one.
     */
    void collectChainedResults() throws SQLException {
        this.outputResult = null;
        this.outputRows = null;
        this.batchErrors = null;
        if (this.currentResult == null) {
            return;
        }
        QueryResult chain = this.currentResult;
        while (chain.getNext() != null) {
            chain = chain.takeNext();
            // Type 19 results become warnings on this statement under message 6001 with their SQL
            // state and error code.
            if (chain.getType() == 19) {
                String[] args = {chain.getMessage()};
                String sqlState = chain.getSqlState();
                int errorCode = chain.getErrorCode();
                this.warnings.add(6001, args, sqlState, errorCode);
            } else {
                // Error results are kept in one chain: the first becomes batchErrors and later
                // ones are appended to it.
                if (chain.getType() == 2) {
                    if (this.batchErrors != null) {
                        this.batchErrors.append(chain);
                        continue;
                    }
                    this.batchErrors = chain;
                    continue;
                }
                // Type 20 is the output result; when several arrive, the last one wins.
                if (chain.getType() == 20) {
                    this.outputResult = chain;
                    continue;
                }
                // Type 3 results are appended to the current result; types not listed here are
                // dropped.
                if (chain.getType() == 3) {
                    this.currentResult.append(chain);
                }
            }
        }
    }

    /**
     * Returns the array filled by the last executeBatch, or null before any batch has run.
     */
    @Override
    public int[] getUpdateCounts() {
        return this.batchUpdateCounts;
    }

    @Override
    public void applyResultOptions(ParsedStatement options) throws SQLException {
        super.applyResultOptions(options);
        this.resultSetType = options.getType();
        if (this.resultSetType == 1 && connection.getFetchSize() != 0) {
            String schema = options.getTargetTable(connection.jdbcConnection);
            this.prefetchFlag = 1;
            if (schema != null && schema.startsWith("INFORMATION_SCHEMA")) {
                this.prefetchFlag = 0;
            }
        } else {
            this.prefetchFlag = 0;
        }
    }

    @Override
    public void fetchNextRows() throws SQLException {
        this.currentResult = null;
        int fetchSize = connection.getFetchSize();
        int startRow = 0;
        int flags = 0;
        QueryResult query;
        // With an open cursor the prepared statement runs with the values of the first parameter
        // row, so batchParameters must hold at least one row; without a cursor the SQL text is
        // sent again.
        if (this.cursorId != 0) {
            query = QueryResult.newExecutePreparedRequest(this.columnInfos, this.cursorId);
            query.setParameters(this.getBatchRow(0), this.maxRows, fetchSize, this.timeout, startRow);
        } else {
            query = QueryResult.newExecuteRequest();
            query.setQuery(this.statementText.getSql(), this.maxRows, fetchSize, 0, startRow, flags, this.callable ? 1 : 2, null, null);
        }
        query.prefetchFlag = this.prefetchFlag;
        try {
            this.currentResult = connection.engine.execute(query);
        } catch (SqlException error) {
            throw connection.convertException(error);
        } finally {
            this.collectChainedResults();
        }
        // Status 2 is an error reply and is raised after chained results have been collected.
        if (this.currentResult.status == 2) {
            throw connection.createException(currentResult);
        }
        // Status 43 means output values came back: they are copied into the parameters first, then
        // the next linked result, if any, becomes the current one.
        if (this.currentResult.status == 43) {
            this.bindParameters();
            QueryResult next = this.currentResult.getNext();
            if (next != null) {
                this.currentResult = next;
                this.resultMetaData = this.currentResult.resultDescriptor;
                // Columns for the new result are rebuilt here only for prepared executions; direct
                // executions rebuild them just below.
                if (this.currentResult.hasResultSet() && this.resultMetaData != null && this.cursorId != 0) {
                    this.columns = this.buildColumnInfos(this.resultMetaData);
                }
            }
        }
        if (this.currentResult.hasResultSet()) {
            this.resultState = 2;
            if (this.cursorId == 0) {
                this.columns = this.buildColumnInfos(this.currentResult.resultDescriptor);
            }
        } else {
            this.resultState = 3;
        }
    }

    /**
     * Converts one queued parameter row into engine values indexed by column, one slot per
     * parameter type; null or absent parameters leave their slot null.
     */
    private Object[] getBatchRow(int row) throws SQLException {
        int length = this.columnInfos.length;
        Object[] values = new Object[length];
        ParameterSet rowData = (ParameterSet)this.batchParameters.elementAt(row);
        for (int col = 0; col < length; col++) {
            Parameter value = rowData.getInputParameter(col + 1);
            if (value != null && !value.isNull()) {
                int target = col;
                String name = value.name;
                // A named parameter is found by upper-casing its name and comparing it with the
                // stored column names, so "id" matches a stored "ID". An unknown name fails with
                // error 9992.
                if (name != null && name.length() > 0 && this.columnNames != null && this.columnNames.length > 0) {
                    target = -1;
                    for (int j = 0; j < this.columnNames.length; j++) {
                        if (name.toUpperCase().equals(this.columnNames[j])) {
                            target = j;
                            break;
                        }
                    }
                    if (target == -1) {
                        throw this.connection.convertException((SqlException)ErrorFactory.newException(9992, new Object[]{name}));
                    }
                }
                Object o;
                switch (this.columnInfos[target].typeCode) {
                    case -7:
                    case 14:
                    case 15: {
                        // A Boolean object is passed as a boolean; any other value is sent as its
                        // full byte content.
                        if (value.getObject() instanceof Boolean) {
                            o = value.getBoolean(connection.exceptions);
                            break;
                        }
                        byte[] bytes = value.getBytes(Integer.MAX_VALUE, connection.exceptions);
                        o = new BinaryValue(bytes, true);
                        break;
                    }
                    case -6:
                    case 4:
                    case 5:
                        o = ValueConverter.cachedInteger(value.getInt(connection.exceptions));
                        break;
                    case -4:
                    case 60:
                    case 61: {
                        byte[] bytes = value.getBytes(Integer.MAX_VALUE, connection.exceptions);
                        o = new BinaryValue(bytes, true);
                        break;
                    }
                    // A type 18 parameter holds a long string, which is read in full from its
                    // LongStringValue rather than through getString.
                    case -1:
                    case 1:
                    case 12: {
                        String s;
                        if (value.getType() == 18) {
                            s = ((LongStringValue) value.getData()).getString(Integer.MAX_VALUE, connection.exceptions, Boolean.FALSE);
                        } else {
                            s = value.getString(Integer.MAX_VALUE, connection.exceptions);
                        }
                        o = SqlValueMapper.getString(s);
                        break;
                    }
                    case 2:
                    case 3:
                        o = SqlValueMapper.fromBigDecimal(value.getBigDecimal(connection.exceptions));
                        break;
                    case 6:
                    case 7:
                    case 8:
                        // The double travels as its raw IEEE bit pattern, so NaN and negative zero
                        // keep their exact bits.
                        o = SqlValueMapper.fromDoubleBits(Double.doubleToLongBits(value.getDouble(connection.exceptions)));
                        break;
                    case 16:
                        o = SqlValueMapper.fromBoolean(value.getBoolean(connection.exceptions));
                        break;
                    case 25:
                        o = ValueConverter.cachedLong(value.getLong(connection.exceptions));
                        break;
                    case 91: {
                        DataValue data = value.getData();
                        int type = data.getType();
                        long time;
                        int nanos;
                        long timeInMillis;
                        // Date parameters are encoded differently depending on how the value was
                        // supplied: as a date, as a timestamp, as a string to parse, or through
                        // the connection calendar.
                        if (type == 11) {
                            time = data.getDate().getTime();
                            Calendar calendar = connection.getCalendar();
                            // The calendar returns the same instant it was given, so timeInMillis
                            // is the date shifted by the zone offset: with a +3600000 ms offset,
                            // time 0 becomes 3600000.
                            calendar.setTimeInMillis(time + calendar.getTimeZone().getOffset(time));
                            timeInMillis = calendar.getTimeInMillis();
                            // Milliseconds past the second become nanoseconds, lifted into range
                            // for negative instants: 1234 gives 234000000, and -1234 gives
                            // -234000000 + 1000000000 = 766000000.
                            nanos = (int)(timeInMillis % 1000L) * 1000000;
                            if (nanos < 0) {
                                nanos += 1000000000;
                            }
                            o = new SqlTimestampValue(timeInMillis / 1000L, nanos, 0);
                        } else if (type == 13) {
                            time = value.getTimestamp(connection.exceptions).getMillis();
                            Calendar calendar = connection.getCalendar();
                            calendar.setTimeInMillis(time);
                            timeInMillis = calendar.getTimeInMillis();
                            // Zone offset for that instant, converted to seconds for the timestamp
                            // value.
                            int offset = calendar.getTimeZone().getOffset(timeInMillis) / 1000;
                            o = new SqlTimestampValue(timeInMillis / 1000L, 0, offset);
                        } else if (type == 10) {
                            try {
                                // A date supplied as text is parsed by DateParser; a parse failure
                                // is converted into a driver SQLException.
                                long parsed = DateParser.parse(data.getString(-1, connection.exceptions));
                                o = new SqlTimestampValue(parsed);
                            } catch (SqlException error) {
                                throw connection.convertException(error);
                            }
                        } else {
                            time = value.getDate(connection.getCalendar(), connection.exceptions).getTime();
                            o = new SqlTimestampValue(time / 1000L, 0, 0);
                        }
                        break;
                    }
                    case 92: {
                        DataValue data = value.getData();
                        int type;
                        int nanos;
                        long time;
                        if ((type = data.getType()) == 12) {
                            time = data.getTime().getTime();
                            nanos = (int)(time % 1000L * 1000000L);
                        } else if (!value.isNull() && type == 13) {
                            TimestampData timestampData = data.getTimestamp();
                            Calendar calendar = connection.getCalendar();
                            calendar.setTimeInMillis(timestampData.getMillis());
                            // Only hour, minute and second of the timestamp are kept;
                            // Calendar.clear() resets the date fields, so the result is that time
                            // of day on the calendar's default date.
                            int hour = calendar.get(11);
                            int minute = calendar.get(12);
                            int second = calendar.get(13);
                            calendar.clear();
                            calendar.set(11, hour);
                            calendar.set(12, minute);
                            calendar.set(13, second);
                            time = calendar.getTimeInMillis();
                            nanos = timestampData.getNanos();
                        } else {
                            time = value.getTime(connection.exceptions).getTime();
                            nanos = (int)(time % 1000L * 1000000L);
                        }
                        Calendar calendar = connection.getCalendar();
                        calendar.setTimeInMillis(time);
                        // Seconds since midnight from the calendar's HOUR_OF_DAY, MINUTE and
                        // SECOND fields: 13:05:30 gives 13*3600 + 5*60 + 30 = 47130.
                        int seconds = calendar.get(11) * 3600 + calendar.get(12) * 60 + calendar.get(13);
                        o = new SqlTimeValue(seconds, nanos, 0);
                        break;
                    }
                    case 93: {
                        DataValue data = value.getData();
                        if (data.getType() == 12) {
                            long time = data.getTime().getTime();
                            // A time value becomes a timestamp at the same instant, carrying the
                            // calendar zone's offset in seconds.
                            int offset = connection.getCalendar().getTimeZone().getOffset(time);
                            o = new SqlTimestampValue(time / 1000L, 0, offset / 1000);
                        } else if (data.getType() == 11) {
                            long time = data.getDate().getTime();
                            Calendar calendar = connection.getCalendar();
                            int offset = calendar.getTimeZone().getOffset(time);
                            calendar.setTimeInMillis(time);
                            long timeInMillis = calendar.getTimeInMillis();
                            o = new SqlTimestampValue(timeInMillis / 1000L, 0, offset / 1000);
                        } else {
                            TimestampData timestampData = value.getTimestamp(connection.exceptions);
                            long millis = timestampData.getMillis();
                            int nanos = timestampData.getNanos();
                            // The offset is taken at the timestamp's own instant, so
                            // daylight-saving changes are reflected.
                            int offset = connection.getCalendar().getTimeZone().getOffset(millis) / 1000;
                            long seconds = millis / 1000L;
                            // Seconds are rounded down instead of toward zero for negative
                            // instants: -1500 ms gives -1, then -2.
                            if (millis < 0L && millis % 1000L != 0L) {
                                --seconds;
                            }
                            o = new SqlTimestampValue(seconds, nanos, offset);
                        }
                        break;
                    }
                    default:
                        // Types not listed pass the parameter's object through unchanged.
                        o = value.getObject();
                        break;
                }
                // The value goes to the slot resolved by name when a name was given, so named
                // parameters can fill slots out of order.
                values[target] = o;
            }
        }
        return values;
    }

    @Override
    public void fillResultSet(ImplResultSet resultSet) throws SQLException {
        ((PhoenixResultSet)resultSet).init(this.currentResult, this.currentResult.resultDescriptor, this.columns);
    }

    @Override
    public ImplResultSet createRowSet() throws SQLException {
        PhoenixResultSet resultSet = new PhoenixResultSet(this.connection.jdbcConnection);
        resultSet.init(this.currentResult, this.currentResult.resultDescriptor, this.columns);
        return resultSet;
    }

    @Override
    public int consumeState() throws SQLException {
        int state = this.resultState;
        this.resultState = 1;
        return state;
    }

    @Override
    public int getUpdateCount() throws SQLException {
        // Returns -1 when nothing has run or when the current result is a result set.
        return (this.currentResult != null && !this.currentResult.hasResultSet()) ? this.currentResult.getUpdateCount() : -1;
    }

    @Override
    public ColumnList getOutputMetaData() throws SQLException {
        // Column metas are built once from the output result and kept in outputMeta; close is the
        // only place that clears them.
        if (this.outputMeta == null && this.outputResult != null) {
            ColumnMeta[] metas = this.buildColumnInfos(this.outputResult.resultDescriptor);
            ColumnList result = new ColumnList();
            ColumnMeta[] metas1 = metas;
            for (ColumnMeta meta : metas1) {
                result.add(meta);
            }
            this.outputMeta = result;
        }
        return this.outputMeta;
    }

    /**
     * Only callable statements with an output result give a result set. The navigator rows are
     * copied once per execution and reused on later calls.
     */
    @Override
    public ImplResultSet getOutputResultSet() throws SQLException {
        if (this.callable && this.outputResult != null) {
            int columnCount = this.outputResult.resultDescriptor.getColumnCount();
            RowCursor2 navigator = this.outputResult.navigator;
            if (this.outputRows == null) {
                // Rows are sized from the navigator's row count and filled in the navigator's
                // order.
                this.outputRows = new DataValue[navigator.size()][columnCount];
                int row = 0;
                while (navigator.next()) {
                    Object[] values = navigator.getRow();
                    for (int col = 0; col < columnCount; col++) {
                        Object o = values[col];
                        // Each raw value is wrapped as an OBJECT-kind DataValue by the connection.
                        this.outputRows[row][col] = this.connection.toDataValue(o, DataKind.OBJECT);
                    }
                    ++row;
                }
            }
            return new ArrayResultSet(this.outputRows);
        }
        return null;
    }

    /**
     * Null-safe comparison: two nulls are equal, one null differs, then lengths and each name are
     * compared in order; ["A","B"] against ["A","C"] returns true.
     */
    private boolean paramNamesChanged(String[] names) {
        if (this.paramNames == null && names == null) {
            return false;
        }
        if (this.paramNames == null && names != null) {
            return true;
        }
        if (this.paramNames != null && names == null) {
            return true;
        }
        if (this.paramNames.length != names.length) {
            return true;
        }
        int length = this.paramNames.length;
        for (int i = 0; i < length; i++) {
            if (!this.paramNames[i].equals(names[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void bindParameters() throws SQLException {
        if (this.currentResult != null && this.currentResult.status == 43) {
            Object[] values = this.currentResult.getOutputValues();
            int count = values == null ? 0 : values.length;
            if (count > 0 && batchParameters != null) {
                ParameterSet rowData = (ParameterSet)batchParameters.elementAt(0);
                for (int i = 0; i < count; i++) {
                    int target = i;
                    // Parameters are read through getParameter rather than getInputParameter, and
                    // slots with no parameter are skipped.
                    Parameter param = rowData.getParameter(i + 1);
                    if (param != null) {
                        String name = param.name;
                        if (name != null && name.length() > 0 && this.columnNames != null && this.columnNames.length > 0) {
                            target = -1;
                            for (int j = 0; j < this.columnNames.length; j++) {
                                if (name.toUpperCase().equals(this.columnNames[j])) {
                                    target = j;
                                    break;
                                }
                            }
                            if (target == -1) {
                                throw this.connection.convertException((SqlException)ErrorFactory.newException(9992, new Object[]{name}));
                            }
                        }
                        // A null output value is stored as a typed null for the parameter's SQL
                        // type.
                        if (values[target] == null) {
                            param.setValue(param.sqlType, (Object) null);
                        } else {
                            switch (param.sqlType) {
                                case -9:
                                case -8:
                                case -1:
                                case 1:
                                case 12:
                                    param.setString((String)values[target]);
                                    break;
                                case -7:
                                case -4:
                                case 14:
                                case 15:
                                case 60:
                                case 61:
                                    Object o = values[target];
                                    // Binary output may come back wrapped in BinaryValue or as a
                                    // plain byte array; both end up as bytes.
                                    if (o instanceof BinaryValue) {
                                        param.setBytes(((BinaryValue)o).getBytes());
                                    } else {
                                        param.setBytes((byte[])o);
                                    }
                                    break;
                                case -6:
                                    // Narrowing casts: the engine returns Integer for tiny and
                                    // small integers and Double for float, so values beyond the
                                    // target range wrap or lose precision.
                                    param.setByte((byte)(int)((Integer)values[target]));
                                    break;
                                case -5:
                                case 25:
                                    param.setLong((long)((Long)values[target]));
                                    break;
                                case 2:
                                case 3:
                                    param.setBigDecimal((BigDecimal)values[target]);
                                    break;
                                case 5:
                                    param.setShort((short)(int)((Integer)values[target]));
                                    break;
                                case 6:
                                    param.setFloat((float)(double)((Double)values[target]));
                                    break;
                                case 7:
                                case 8:
                                    param.setDouble((double)((Double)values[target]));
                                    break;
                                case 16:
                                    param.setBoolean((boolean)((Boolean)values[target]));
                                    break;
                                case 91:
                                    SqlTimestampValue stamp = (SqlTimestampValue) values[target];
                                    // Milliseconds are rebuilt from whole seconds plus the
                                    // millisecond part of the nanos, then shifted by the JVM
                                    // default zone offset before a java.sql.Date is made.
                                    long millis = stamp.getSeconds() * 1000L;
                                    int nanos = stamp.getNanos() / 1000000;
                                    if (millis >= 0L) {
                                        millis += nanos;
                                    } else if (nanos > 0) {
                                        millis += (nanos - 1000);
                                    }
                                    int offset = TimeZone.getDefault().getOffset(millis);
                                    millis -= offset;
                                    param.setValue(11, new Date(millis));
                                    break;
                                case 92:
                                case 94:
                                    SqlTimeValue time = (SqlTimeValue) values[target];
                                    // Time values use the same seconds-plus-millis rebuild and
                                    // default zone shift as dates, producing a java.sql.Time.
                                    millis = time.getSeconds() * 1000L;
                                    nanos = time.getNanos() / 1000000;
                                    if (millis >= 0L) {
                                        millis += nanos;
                                    } else if (nanos > 0) {
                                        millis += (nanos - 1000);
                                    }
                                    offset = TimeZone.getDefault().getOffset(millis);
                                    millis -= offset;
                                    param.setValue(12, new Time(millis));
                                    break;
                                case 93:
                                case 95:
                                    stamp = (SqlTimestampValue) values[target];
                                    // Timestamps keep their full nanosecond part by setting it
                                    // after construction, and no zone shift is applied.
                                    millis = stamp.getSeconds() * 1000L;
                                    Timestamp timestamp = new Timestamp(millis);
                                    timestamp.setNanos(stamp.getNanos());
                                    param.setValue(13, timestamp);
                                    break;
                                default:
                                    // Any other SQL type receives the engine value unchanged.
                                    param.setValue(param.sqlType, values[target]);
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public SessionInfo getSessionInfo() {
        return connection.getSessionInfo();
    }
}
