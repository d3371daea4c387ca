/*
 * Exposes a JDBC Connection, held in the connection field, through the driver's native-SQL session
 * operations. Each catalog method calls the matching DatabaseMetaData method and passes its
 * ResultSet to toMetadataResult. toMetadataResult copies every row into an in-memory ListCursor,
 * using the column layout that describeMetadataColumns builds for the given number. For queries,
 * prepareNativeDQML stores a PreparedStatement on the JdbcNativeStatement. executeNativeDQML and
 * executeNativeParameterBatch then run that stored statement, and executeNativeDQML falls back to
 * a one-off Statement on the raw sql when nothing was prepared. Apart from close, the methods that
 * use connection never check it for null, so it must be assigned before they are called.
 */
package com.ellefen.jdbc.sforce.phoenix.api;

import com.ellefen.jdbc.sforce.base.BaseDatabaseMetaData;
import com.ellefen.jdbc.sforce.phoenix.api.io.JdbcNativeStatement;
import com.ellefen.jdbc.sforce.phoenix.api.io.NativeStatement;
import com.ellefen.jdbc.sforce.phoenix.api.io.SessionContext;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaDatabase;
import com.ellefen.jdbc.sforce.phoenix.api.query.Query;
import com.ellefen.jdbc.sforce.phoenix.api.type.JdbcTypes;
import com.ellefen.jdbc.sforce.phoenix.sql.ColumnInfo;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlException;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlSession;
import com.ellefen.jdbc.sforce.phoenix.sql.navigator.Cursor;
import com.ellefen.jdbc.sforce.phoenix.sql.navigator.ListCursor;
import com.ellefen.jdbc.sforce.phoenix.sql.result.Result;
import com.ellefen.jdbc.sforce.phoenix.sql.result.ResultFormat;
import com.ellefen.jdbc.sforce.phoenix.sql.types.DataType;
import com.ellefen.jdbc.sforce.portal.impl.props.PropertyMap;
import com.ellefen.jdbc.sforce.util.annotation.ChangeLog;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base class for drivers based on native SQL.
 */
public abstract class NativeSqlStatement extends AbstractRestSession {

    /**
     * Shared by every metadata, execution and transaction method; close releases it and sets it
     * back to null.
     */
    protected Connection connection;
    /**
     * When false, the layout for number 5 (the one getProceduresNative passes) gets three
     * placeholder columns that are not read from the driver; see describeMetadataColumns and
     * toMetadataResult.
     */
    protected boolean sanitizeNames = true;

    protected NativeSqlStatement(DriverFactoryBase driverFactory, SessionContext context, PropertyMap statementProperties, PropertyMap connectionProperties, MetaDatabase metaDatabase) {
        super(driverFactory, context, statementProperties, connectionProperties, metaDatabase);
    }

    @Override
    public void close() {
        if ( connection != null ) {
            try {
                connection.close();
                // Cleared only after a successful close, so a second close call does nothing; if
                // close throws, the field keeps the connection.
                connection = null;
            } catch ( SQLException e ) {
                // The SQLException is rethrown unchecked because close is declared without a
                // throws clause.
                throw DriverErrors.wrap(e);
            }
        }
    }

    @Override
    public String getNativeCommandText(Query query) throws ApiException {
        return null;
    }

    @Override
    public NativeStatement getPassthruStatement(String sql) {
        // Only the SQL text is carried at this point; prepareNativeDQML later fills its
        // preparedStatement, and without that executeNativeDQML runs the sql through a temporary
        // Statement.
        return new JdbcNativeStatement(sql);
    }

    @Override
    public Result getCatalogsNative() throws SQLException {
        // The number passed with each metadata ResultSet selects the expected column layout from
        // BaseDatabaseMetaData.columnsFor.
        return toMetadataResult(
                connection.getMetaData().getCatalogs(),
                8);
    }

    @Override
    public Result getSchemasNative(String catalog, String schemaPattern) throws SQLException {
        return toMetadataResult(
                connection.getMetaData().getSchemas(catalog, schemaPattern),
                15);
    }

    @Override
    public Result getTabletypesNative() throws SQLException {
        return toMetadataResult(
                connection.getMetaData().getTableTypes(),
                4);
    }

    @Override
    public Result getTypeInfoNative() throws SQLException {
        return toMetadataResult(
                connection.getMetaData().getTypeInfo(),
                3);
    }

    @Override
    public Result getTablesNative(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        return toMetadataResult(
                connection.getMetaData().getTables(catalog, schemaPattern, tableNamePattern, types),
                1);
    }

    @Override
    public Result getColumnsNative(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return toMetadataResult(
                connection.getMetaData().getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern),
                2);
    }

    @Override
    public Result getColumnPrivilegesNative(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        return toMetadataResult(
                connection.getMetaData().getColumnPrivileges(catalog, schema, table, columnNamePattern),
                9);
    }

    @Override
    public Result getTablePrivilegesNative(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return toMetadataResult(
                connection.getMetaData().getTablePrivileges(catalog, schemaPattern, tableNamePattern),
                16);
    }

    @Override
    public Result getPrimaryKeysNative(String catalog, String schema, String table) throws SQLException {
        return toMetadataResult(
                connection.getMetaData().getPrimaryKeys(catalog, schema, table),
                14);
    }

    @Override
    public Result getIndexInfoNative(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        return toMetadataResult(
                connection.getMetaData().getIndexInfo(catalog, schema, table, unique, approximate),
                13);
    }

    @Override
    public Result getImportedKeysNative(String catalog, String schema, String table) throws SQLException {
        return toMetadataResult(
                connection.getMetaData().getImportedKeys(catalog, schema, table),
                12);
    }

    @Override
    public Result getExportedKeysNative(String catalog, String schema, String table) throws SQLException {
        return toMetadataResult(
                connection.getMetaData().getExportedKeys(catalog, schema, table),
                11);
    }

    @Override
    public Result getCrossReferenceNative(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        return toMetadataResult(
                connection.getMetaData().getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable),
                10);
    }

    @Override
    public Result getFunctionsNative(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        return toMetadataResult(
                connection.getMetaData().getFunctions(catalog, schemaPattern, functionNamePattern),
                23);
    }

    @Override
    public Result getFunctionColumnsNative(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        return toMetadataResult(
                connection.getMetaData().getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern),
                24);
    }

    @Override
    public Result getProceduresNative(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        return toMetadataResult(
                connection.getMetaData().getProcedures(catalog, schemaPattern, procedureNamePattern),
                5);
    }

    @Override
    public Result getProcedureColumnsNative(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        return toMetadataResult(
                connection.getMetaData().getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern),
                6);
    }

    @Override
    public Result getBestRowIdentifierNative(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        ResultSet result;
        try {
            // Only this call is guarded: a failure from getMetaData or from copying the rows still
            // propagates as SQLException.
            result = metaData.getBestRowIdentifier(catalog, schema, table, scope, nullable);
        } catch ( SQLException e ) {
            // a driver error here yields an empty result
            return Result.EMPTY;
        }
        return toMetadataResult(result, 7);
    }

    @Override
    public Result getVersionColumnsNative(String catalog, String schema, String table) throws SQLException {
        return toMetadataResult(
                connection.getMetaData().getVersionColumns(catalog, schema, table),
                18);
    }

    /**
     * Reads every row eagerly, so the returned Result no longer depends on the driver's ResultSet,
     * which is closed before returning.
     */
    private Result toMetadataResult(ResultSet resultSet, int databaseMetadataOpcode) throws SQLException {
        Cursor cursor = new ListCursor();
        // Rows added to this cursor below are the rows of the returned result.
        Result result = Result.fromCursor(cursor);

        ResultSetMetaData metadata = resultSet.getMetaData();
        result.resultFormat = describeMetadataColumns(metadata, databaseMetadataOpcode);
        int fromIndex = metadata.getColumnCount();
        int toIndex = result.resultFormat.getColumnCount();
        // The expected layout decides how many output columns are filled. For example, a driver
        // returning 20 columns against an 18-column layout has only its first 18 columns read.
        if ( fromIndex != toIndex ) {
            // only the columns of the expected format are read
            fromIndex = toIndex;
        }
        try {
            while ( resultSet.next() ) {
                Object[] out = new Object[toIndex];
                int j = 0;
                // i indexes the output row and j the driver's columns. With number 5 and
                // sanitizeNames false, slots 3 to 5 are filled with placeholders and j does not
                // advance. Slot 6 therefore reads driver column 4, and later slots read three
                // columns behind their own index.
                for ( int i = 0; i < fromIndex; i++ ) {
                    //special process for ResultSet.getProcedures, because of sanitizeNames
                    if ( databaseMetadataOpcode == 5 && !sanitizeNames && i > 2 && i < 6 ) {
                        // The placeholder is the converted value -1 with an UNKNOWN type, which
                        // matches the UNKNOWN type describeMetadataColumns gives these slots.
                        out[i] = JdbcNativeStatement.convertValue(Integer.valueOf(-1), DataType.UNKNOWN);
                    } else {
                        Object obj = resultSet.getObject(j + 1);
                        out[i] = JdbcNativeStatement.convertValue(obj, result.resultFormat.types[i]);
                        j++;
                    }
                }
                cursor.addRow(out);
            }
        } finally {
            // Closed even when reading or conversion fails, so callers never need to close the
            // metadata ResultSet.
            resultSet.close();
        }
        return result;
    }

    /**
     * Builds the format from the fixed layout's length rather than the driver's column count, so
     * labels and types always line up with the expected columns.
     */
    protected ResultFormat describeMetadataColumns(ResultSetMetaData metadata, int databaseMetadataOpcode) throws SQLException {
        BaseDatabaseMetaData.ColumnDef[] columns = BaseDatabaseMetaData.columnsFor(databaseMetadataOpcode);
        int toIndex = columns.length;
        ResultFormat resultFormat = ResultFormat.withColumns(toIndex);
        for ( int i = 1, j = 1; i <= toIndex; i++, j++ ) {
            //special process for ResultSet.getProcedures, because of sanitizeNames
            if ( databaseMetadataOpcode == 5 && !sanitizeNames && i > 3 && i < 7 ) {
                resultFormat.columnInfos[i - 1] = new ColumnInfo(metadata.getCatalogName(i - 1), metadata.getSchemaName(i - 1), metadata.getTableName(i - 1), columns[i - 1].getName());
                resultFormat.labels[i - 1] = columns[i - 1].getName();
                resultFormat.types[i - 1] = DataType.UNKNOWN;
                j--;
            } else {
                resultFormat.columnInfos[i - 1] = new ColumnInfo(metadata.getCatalogName(j), metadata.getSchemaName(j), metadata.getTableName(j), metadata.getColumnName(j));
                resultFormat.labels[i - 1] = metadata.getColumnLabel(j);
                // The type comes from mapJdbcType, so subclasses that override it change the types
                // of metadata results as well.
                resultFormat.types[i - 1] = DataType.of(mapJdbcType(metadata.getColumnType(j), metadata.getPrecision(j)), metadata.getPrecision(j), metadata.getScale(j));
            }
        }
        return resultFormat;
    }

    @Override
    @ChangeLog(assignedTo = "devuser", updates = "89:passthru-sql", lastUpdated = "2021-04-05")
    public Result executeNativeDQML(SqlSession session, NativeStatement nativeStatement, String sql) {
        // Any other NativeStatement implementation fails here with ClassCastException.
        JdbcNativeStatement statement = (JdbcNativeStatement) nativeStatement;
        Result result = new Result(34);

        ResultSet resultSet;
        try {
            if ( statement.preparedStatement != null ) {
                // Parameters are bound only when the prepared statement declares some. With no
                // session or no parameter array, nothing is bound and execute runs with whatever
                // values were set before.
                if ( statement.preparedStatement.getParameterMetaData().getParameterCount() != 0 ) {
                    Object[] parameters = session == null ? null : session.state.getParameters();
                    for ( int i = 0; parameters != null && i < parameters.length; ++i ) {
                        statement.preparedStatement.setObject(i + 1, parameters[i]);
                    }
                }
                statement.preparedStatement.execute();
                resultSet = statement.preparedStatement.getResultSet();
                // Without a result set the statement was DML, and its update count is returned.
                if ( resultSet == null ) {
                    // result was data update, but not SELECT result set
                    return updateCountResult(statement.preparedStatement.getUpdateCount());
                }
            } else {
                // Used only when prepareNativeDQML never ran for this statement.
                Statement tmpStatement = connection.createStatement();
                boolean isResultSet;
                try {
                    isResultSet = tmpStatement.execute(sql);
                } catch ( SQLException e ) {
                    // Closed here and on the update-count path. On the result-set path it stays
                    // open, because under JDBC, closing a Statement also closes its ResultSet,
                    // which is kept in statement.resultSet.
                    tmpStatement.close();
                    throw e;
                }
                if ( !isResultSet ) {
                    // result was data update, but not SELECT result set
                    int updates = tmpStatement.getUpdateCount();
                    tmpStatement.close();
                    return updateCountResult(updates);
                }
                resultSet = tmpStatement.getResultSet();
            }

            // Rows are not copied. The open ResultSet is stored on the statement for later
            // reading, and the Result carries only its column format.
            result.kind = 3;
            result.resultFormat = describeColumns(resultSet.getMetaData());
            statement.resultSet = resultSet;
        } catch ( SQLException e ) {
            // In this class wrapSqlException always throws, so this return never completes
            // normally; an override could return a Result instead.
            return wrapSqlException(e);
        }

        return result;
    }

    /**
     * The Result return type lets callers write return wrapSqlException(e), and subclasses may
     * override it to return a value rather than throw.
     */
    protected Result wrapSqlException(SQLException e) {
        throw DriverErrors.sqlError(e.getMessage(), e.getSQLState(), e.getErrorCode());
    }

    /**
     * Zero or negative counts (JDBC uses -1 when no count is available) add the no-data warning
     * and give the empty result. A count of 1 gives the single-row result. Larger counts are
     * capped at Integer.MAX_VALUE, so 5,000,000,000 becomes 2,147,483,647.
     */
    private Result updateCountResult(long updates) {
        Result result = null;
        if ( updates <= 0 ) {
            addWarning(SqlException.NO_DATA_WARNING);
            result = Result.EMPTY;
        } else if ( updates == 1 ) {
            result = Result.SINGLE;
        } else {
            result = new Result(1, (int) Math.min(updates, Integer.MAX_VALUE));
        }
        // Update results always carry a format with no columns.
        result.resultFormat = ResultFormat.withColumns(0);
        return result;
    }

    private ResultFormat describeColumns(ResultSetMetaData metadata) throws SQLException {
        int toIndex = metadata.getColumnCount();
        ResultFormat resultFormat = ResultFormat.withColumns(toIndex);
        for ( int i = 1; i <= toIndex; i++ ) {
            resultFormat.columnInfos[i - 1] = new ColumnInfo(metadata.getCatalogName(i), metadata.getSchemaName(i), metadata.getTableName(i), metadata.getColumnName(i));
            resultFormat.labels[i - 1] = metadata.getColumnLabel(i);
            resultFormat.types[i - 1] = DataType.of(mapJdbcType(metadata.getColumnType(i), metadata.getPrecision(i)), metadata.getPrecision(i), metadata.getScale(i));
            // Only columnNullable marks a column nullable; columnNullableUnknown is treated as not
            // nullable.
            resultFormat.columnInfos[i - 1].setNullable(metadata.isNullable(i) == ResultSetMetaData.columnNullable);
            resultFormat.columnInfos[i - 1].setSearchable(metadata.isSearchable(i));
        }
        return resultFormat;
    }

    @Override
    public Result prepareNativeDQML(SqlSession session, NativeStatement nativeStatement, String sql) {
        JdbcNativeStatement statement = (JdbcNativeStatement) nativeStatement;

        Result result = Result.fromCursor(new ListCursor());
        try {
            // Stored on the statement so that executeNativeDQML and executeNativeParameterBatch
            // reuse this compiled statement.
            statement.preparedStatement = connection.prepareStatement(sql);
            result.kind = 3;
            //metadata may be null for some PreparedStatements.
            if ( statement.preparedStatement.getMetaData() == null ) {
                // Without this check, describeColumns would fail on a null metadata object.
                result.resultFormat = ResultFormat.EMPTY;
            } else {
                result.resultFormat = describeColumns(statement.preparedStatement.getMetaData());
            }
            result.paramFormat = describeParameters(statement.preparedStatement.getParameterMetaData());
        } catch ( SQLException e ) {
            return wrapSqlException(e);
        }

        return result;
    }

    /**
     * Only parameter types are recorded, each as mapJdbcType's result wrapped by DataType.ofParam;
     * precision goes only to mapJdbcType.
     */
    private ResultFormat describeParameters(ParameterMetaData metaData) throws SQLException {
        int toIndex = metaData.getParameterCount();
        ResultFormat parameters = ResultFormat.withParams(toIndex);
        for ( int i = 1; i <= toIndex; i++ ) {
            parameters.types[i - 1] = DataType.ofParam(mapJdbcType(metaData.getParameterType(i), metaData.getPrecision(i)));
        }
        return parameters;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) {
        try {
            // Transaction calls go straight to the connection, with checked SQLExceptions rethrown
            // unchecked through DriverErrors.wrap.
            connection.setAutoCommit(autoCommit);
        } catch ( SQLException e ) {
            throw DriverErrors.wrap(e);
        }
    }

    @Override
    public void rollback() {
        try {
            connection.rollback();
        } catch ( SQLException e ) {
            throw DriverErrors.wrap(e);
        }
    }

    @Override
    public void commit() {
        try {
            connection.commit();
        } catch ( SQLException e ) {
            throw DriverErrors.wrap(e);
        }
    }

    @Override
    public boolean canExecuteParameterBatch() {
        // Always reports support, since executeNativeParameterBatch uses JDBC batching on the
        // prepared statement.
        return true;
    }

    @Override
    @ChangeLog(assignedTo = "devuser", updates = "89:passthru-sql", lastUpdated = "2021-05-05")
    public Result executeNativeParameterBatch(SqlSession session, NativeStatement nativeStatement, Cursor parameterCursor) {
        JdbcNativeStatement statement = (JdbcNativeStatement) nativeStatement;
        try {
            // Returns null when prepareNativeDQML has not run, because there is no statement to
            // batch.
            if ( statement.preparedStatement == null ) {
                return null;
            }
            if ( statement.preparedStatement.getParameterMetaData().getParameterCount() > 0 ) {
                while ( parameterCursor.hasNext() ) {
                    Object[] row = parameterCursor.nextRow();
                    // Row values are bound by position, so value 0 goes to parameter 1.
                    for ( int i = 0; i < row.length; ++i ) {
                        statement.preparedStatement.setObject(i + 1, row[i]);
                    }
                    statement.preparedStatement.addBatch();
                }
            } else {
                while ( parameterCursor.hasNext() ) {
                    parameterCursor.nextRow();
                    statement.preparedStatement.addBatch();
                }
            }
            // With no parameters, one batch entry is added per cursor row.
            int[] result = statement.preparedStatement.executeBatch();
            // The per-statement counts are returned.
            return Result.ofBatch(result, null, null);
        } catch ( SQLException e ) {
            // Converted through DriverErrors.sqlError directly, so an override of wrapSqlException
            // has no effect on batch failures.
            throw DriverErrors.sqlError(e.getMessage(), e.getSQLState(), e.getErrorCode());
        }
    }

    /**
     * Size is ignored here; it is passed so that subclasses can take precision into account when
     * they override this method.
     */
    public int mapJdbcType(int jdbcType, int size) {
        return JdbcTypes.toSqlType(jdbcType);
    }

    @Override
    public Result initializeNonResultSetDBMetaDataForPassthru() {
        Result result;
        try {
            MetaDataSnapshot wrapper = new MetaDataSnapshot();
            wrapper.load(connection.getMetaData());
            Object[] row = new Object[] { wrapper };
            Cursor cursor = new ListCursor();
            cursor.addRow(row);
            result = Result.fromCursor(cursor);
            result.resultFormat = ResultFormat.EMPTY;
        } catch ( SQLException e ) {
            // Failures come back as an error result rather than being thrown.
            result = Result.ofError(e);
        }
        return result;
    }
}
