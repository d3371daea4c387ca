/*
 * Answers JDBC metadata queries for one connection by combining fixed answers in this class, the
 * connection's own state and driver object, and a per-driver implementation object given at
 * construction. Server facts, naming terms and every catalog query are forwarded to that
 * implementation, and each catalog answer it returns is wrapped by one private helper into a
 * result set bound to the same connection. Driver identity falls back to built-in values when the
 * connection carries no driver object. Queries this class cannot serve throw the exception built
 * by the connection's exception helper, named after the method. Neither field is reassigned after
 * construction, so the methods may be called in any order.
 */
package com.ellefen.jdbc.base;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The java.sql.DatabaseMetaData of the base. The driver's name and version and the JDBC
 * capabilities of the base are answered here; the server's name and version, the user, the
 * terms and the catalog results come from the driver's BaseImplDatabaseMetaData. What neither
 * knows answers false, 0 or "" (limits unknown), and catalog results the driver has not are an
 * unsupported feature.
 */
public class BaseDatabaseMetaData implements DatabaseMetaData
{
    private static String footprint = "$Revision$";

    /**
     * The connection that created this object: getConnection returns it, catalog result sets are
     * bound to it, and it supplies the connect properties, driver, holdability, read-only state
     * and exception helper read below.
     */
    private BaseConnection connection;
    /**
     * Per-driver source of server facts, terms and catalog rows; each catalog method passes its
     * arguments to it unchanged and only wraps what comes back.
     */
    private BaseImplDatabaseMetaData impl;

    /**
     * Package-private, so only code in this package builds the object; neither argument is checked
     * here, so a null impl would surface only when a delegating method runs.
     */
    BaseDatabaseMetaData(BaseConnection connection, BaseImplDatabaseMetaData impl)
    {
        this.connection = connection;
        this.impl = impl;
    }

    /**
     * Every catalog method funnels through here so that each driver row source becomes a
     * java.sql.ResultSet owned by this metadata's connection.
     */
    private ResultSet result(BaseImplResultSet rs) throws SQLException
    {
        return new BaseResultSet(connection, rs);
    }

    /** The name of a java.sql.Types type. */
    static String typeName(int sqlType)
    {
        // Scans the public static fields of java.sql.Types by reflection and returns the name of
        // the first whose int value equals sqlType, for example 4 gives "INTEGER".
        try {
            java.lang.reflect.Field[] fields = Types.class.getFields();
            for (int i = 0; i < fields.length; i++) {
                // The null target works because the fields are static; if two constants shared a
                // value, the one listed first by getFields would win.
                if (fields[i].getInt(null) == sqlType) {
                    return fields[i].getName();
                }
            }
        } catch (IllegalAccessException e) {
            // public constants
        }
        // Reached when no constant matches, for example 9999, or when reflection failed; a value
        // of 1111 also yields "OTHER", but through the real Types.OTHER field.
        return "OTHER";
    }

    /**
     * Picks the index-th run of digits from a version string, with 0 standing for every case that
     * cannot be read.
     */
    private static int versionPart(String version, int index)
    {
        if (version == null) {
            return 0;
        }
        // Leading non-digits are stripped first so the split does not yield an empty first part:
        // "Release 10.2.0" becomes "10.2.0" and splits into 10, 2 and 0, so index 0 gives 10 and
        // index 1 gives 2.
        String[] parts = version.replaceAll("^[^0-9]*", "").split("[^0-9]+");
        try {
            // An index past the parts gives 0; a string with no digits leaves one empty part, and
            // parseInt on it throws, which also ends in 0.
            return (index < parts.length) ? Integer.parseInt(parts[index]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ driver and server

    public Connection getConnection() throws SQLException
    {
        return connection;
    }

    public String getURL() throws SQLException
    {
        // Rebuilt from the connect properties on each call rather than stored, so it shows
        // whatever serverName and portNumber hold now.
        BaseConnectionProperties p = connection.connectProps;
        // Without a driver object the sub-protocol is the last segment of the connection class's
        // package, because the greedy pattern removes everything up to the final dot, e.g.
        // com.ellefen.jdbc.foo gives foo.
        String sub = (connection.driver != null) ? connection.driver.getSubProtocol()
            : connection.getClass().getPackage().getName().replaceAll(".*\\.", "");
        return "jdbc:datadirect:" + sub + "://" + p.getProperty("serverName", "") + ":"
            + p.getProperty("portNumber", "");
    }

    public String getUserName() throws SQLException
    {
        return impl.getUserName();
    }

    public String getDatabaseProductName() throws SQLException
    {
        return impl.getDatabaseProductName();
    }

    public String getDatabaseProductVersion() throws SQLException
    {
        return impl.getDatabaseProductVersion();
    }

    /**
     * Goes through the public getDatabaseProductVersion, so a subclass overriding that method
     * changes the major and minor numbers as well.
     */
    public int getDatabaseMajorVersion() throws SQLException
    {
        return versionPart(getDatabaseProductVersion(), 0);
    }

    public int getDatabaseMinorVersion() throws SQLException
    {
        return versionPart(getDatabaseProductVersion(), 1);
    }

    public String getDriverName() throws SQLException
    {
        // Without a driver object the name comes from the connection's message set, so it still
        // has a value when the connection was built directly.
        return (connection.driver != null) ? connection.driver.getDriverName()
            : connection.exceptions.getMessages().getDriverName();
    }

    public String getDriverVersion() throws SQLException
    {
        // The fallback "1.0" matches the fallback major 1 and minor 0 returned by the next two
        // methods.
        return (connection.driver != null) ? connection.driver.getDriverVersion() : "1.0";
    }

    public int getDriverMajorVersion()
    {
        return (connection.driver != null) ? connection.driver.getMajorVersion() : 1;
    }

    public int getDriverMinorVersion()
    {
        return (connection.driver != null) ? connection.driver.getMinorVersion() : 0;
    }

    /**
     * Fixed at 4.1 whatever the driver object reports, since this class implements the 4.1
     * interface methods itself.
     */
    public int getJDBCMajorVersion() throws SQLException
    {
        return 4;
    }

    public int getJDBCMinorVersion() throws SQLException
    {
        return 1;
    }

    public String getIdentifierQuoteString() throws SQLException
    {
        return impl.getIdentifierQuoteString();
    }

    public String getSchemaTerm() throws SQLException
    {
        return impl.getSchemaTerm();
    }

    public String getProcedureTerm() throws SQLException
    {
        return impl.getProcedureTerm();
    }

    public String getCatalogTerm() throws SQLException
    {
        return impl.getCatalogTerm();
    }

    public String getCatalogSeparator() throws SQLException
    {
        // With the separator "." and catalogs at the start, a qualified name reads
        // catalog.schema.table.
        return ".";
    }

    public boolean isCatalogAtStart() throws SQLException
    {
        return true;
    }

    public boolean supportsCatalogsInDataManipulation() throws SQLException
    {
        // Catalogs in data manipulation follow the driver, while every other
        // catalogs-in-definitions or calls answer below is false.
        return impl.supportsCatalogs();
    }

    public boolean supportsSchemasInDataManipulation() throws SQLException
    {
        return true;
    }

    public boolean supportsSchemasInTableDefinitions() throws SQLException
    {
        return true;
    }

    public String getSearchStringEscape() throws SQLException
    {
        // A single backslash character; callers put it before % or _ in the pattern arguments of
        // the catalog methods to match them literally.
        return "\\";
    }

    public String getExtraNameCharacters() throws SQLException
    {
        return "";
    }

    /**
     * Read from the connection on each call, so it follows later read-only changes on that
     * connection.
     */
    public boolean isReadOnly() throws SQLException
    {
        return connection.isReadOnly();
    }

    public boolean usesLocalFiles() throws SQLException
    {
        return false;
    }

    /**
     * Of the four null-sorting questions only this one answers true; the low, start and end
     * variants further down answer false, so the set stays consistent.
     */
    public boolean nullsAreSortedHigh() throws SQLException
    {
        return true;
    }

    public boolean storesUpperCaseIdentifiers() throws SQLException
    {
        // Unquoted identifiers are reported as stored in upper case, while quoted ones keep mixed
        // case, per the two answers that follow.
        return true;
    }

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException
    {
        return true;
    }

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException
    {
        return true;
    }

    // ------------------------------------------------------------------ capabilities of the base

    public boolean supportsTransactions() throws SQLException
    {
        return true;
    }

    public int getDefaultTransactionIsolation() throws SQLException
    {
        // READ_COMMITTED is also one of the levels accepted below, so the default always passes
        // supportsTransactionIsolationLevel.
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    public boolean supportsTransactionIsolationLevel(int level) throws SQLException
    {
        // Accepts the four standard levels; TRANSACTION_NONE or any other int, e.g. 0, answers
        // false.
        return level == Connection.TRANSACTION_READ_UNCOMMITTED
            || level == Connection.TRANSACTION_READ_COMMITTED
            || level == Connection.TRANSACTION_REPEATABLE_READ
            || level == Connection.TRANSACTION_SERIALIZABLE;
    }

    public boolean supportsDataManipulationTransactionsOnly() throws SQLException
    {
        return false;
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException
    {
        return true;
    }

    public boolean supportsSavepoints() throws SQLException
    {
        return true;
    }

    public boolean supportsBatchUpdates() throws SQLException
    {
        return true;
    }

    public boolean supportsStoredProcedures() throws SQLException
    {
        return true;
    }

    public boolean supportsMultipleResultSets() throws SQLException
    {
        return true;
    }

    public boolean supportsOuterJoins() throws SQLException
    {
        return true;
    }

    public boolean supportsLimitedOuterJoins() throws SQLException
    {
        return true;
    }

    public boolean supportsConvert() throws SQLException
    {
        return false;
    }

    public boolean supportsResultSetType(int type) throws SQLException
    {
        // Only forward-only and scroll-insensitive; TYPE_SCROLL_SENSITIVE answers false.
        return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException
    {
        // Read-only cursors only: (TYPE_FORWARD_ONLY, CONCUR_READ_ONLY) is true, while
        // (TYPE_SCROLL_SENSITIVE, CONCUR_READ_ONLY) fails on the type and (TYPE_FORWARD_ONLY,
        // CONCUR_UPDATABLE) on the concurrency.
        return supportsResultSetType(type) && concurrency == ResultSet.CONCUR_READ_ONLY;
    }

    public boolean supportsResultSetHoldability(int holdability) throws SQLException
    {
        // Both JDBC holdability values are accepted; any other int answers false.
        return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT
            || holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public int getResultSetHoldability() throws SQLException
    {
        // Reports the connection's current holdability at call time rather than a fixed default.
        return connection.getHoldability();
    }

    public int getSQLStateType() throws SQLException
    {
        // The inherited DatabaseMetaData constant sqlStateSQL, telling callers that SQLSTATE codes
        // follow the SQL standard form.
        return sqlStateSQL;
    }

    public boolean supportsMinimumSQLGrammar() throws SQLException
    {
        return true;
    }

    public boolean supportsANSI92EntryLevelSQL() throws SQLException
    {
        return true;
    }

    public boolean supportsColumnAliasing() throws SQLException
    {
        return true;
    }

    public boolean supportsGroupBy() throws SQLException
    {
        return true;
    }

    public boolean supportsOrderByUnrelated() throws SQLException
    {
        return true;
    }

    public boolean supportsLikeEscapeClause() throws SQLException
    {
        return true;
    }

    public boolean supportsUnion() throws SQLException
    {
        return true;
    }

    public boolean supportsUnionAll() throws SQLException
    {
        return true;
    }

    public boolean supportsSubqueriesInComparisons() throws SQLException
    {
        return true;
    }

    public boolean supportsSubqueriesInExists() throws SQLException
    {
        return true;
    }

    public boolean supportsSubqueriesInIns() throws SQLException
    {
        return true;
    }

    public boolean supportsCorrelatedSubqueries() throws SQLException
    {
        return true;
    }

    public boolean supportsNonNullableColumns() throws SQLException
    {
        return true;
    }

    public boolean supportsTableCorrelationNames() throws SQLException
    {
        return true;
    }

    public boolean supportsExpressionsInOrderBy() throws SQLException
    {
        return true;
    }

    public boolean nullPlusNonNullIsNull() throws SQLException
    {
        return true;
    }

    public boolean allTablesAreSelectable() throws SQLException
    {
        return false;
    }

    public boolean allProceduresAreCallable() throws SQLException
    {
        return false;
    }

    public RowIdLifetime getRowIdLifetime() throws SQLException
    {
        // RowId values are reported as not available, whatever the server may offer.
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    // ------------------------------------------------------------------ catalog results

    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern,
                               String[] types) throws SQLException
    {
        // The pattern arguments and the types filter, including null, reach the driver untouched;
        // how nulls and patterns match is decided there.
        return result(impl.getTables(catalog, schemaPattern, tableNamePattern, types));
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
                                String columnNamePattern) throws SQLException
    {
        return result(impl.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern));
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
    {
        return result(impl.getPrimaryKeys(catalog, schema, table));
    }

    public ResultSet getProcedures(String catalog, String schemaPattern,
                                   String procedureNamePattern) throws SQLException
    {
        return result(impl.getProcedures(catalog, schemaPattern, procedureNamePattern));
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern,
                                         String procedureNamePattern, String columnNamePattern)
        throws SQLException
    {
        return result(impl.getProcedureColumns(catalog, schemaPattern, procedureNamePattern,
                                               columnNamePattern));
    }

    /**
     * The no-argument form is served by the driver, but the two-argument getSchemas further down
     * throws instead.
     */
    public ResultSet getSchemas() throws SQLException
    {
        return result(impl.getSchemas());
    }

    public ResultSet getCatalogs() throws SQLException
    {
        return result(impl.getCatalogs());
    }

    public ResultSet getTableTypes() throws SQLException
    {
        return result(impl.getTableTypes());
    }

    public ResultSet getTypeInfo() throws SQLException
    {
        return result(impl.getTypeInfo());
    }

    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique,
                                  boolean approximate) throws SQLException
    {
        return result(impl.getIndexInfo(catalog, schema, table, unique, approximate));
    }

    public ResultSet getImportedKeys(String catalog, String schema, String table)
        throws SQLException
    {
        return result(impl.getImportedKeys(catalog, schema, table));
    }

    public ResultSet getExportedKeys(String catalog, String schema, String table)
        throws SQLException
    {
        return result(impl.getExportedKeys(catalog, schema, table));
    }

    public ResultSet getCrossReference(String parentCatalog, String parentSchema,
                                       String parentTable, String foreignCatalog,
                                       String foreignSchema, String foreignTable)
        throws SQLException
    {
        return result(impl.getCrossReference(parentCatalog, parentSchema, parentTable,
                                             foreignCatalog, foreignSchema, foreignTable));
    }

    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope,
                                          boolean nullable) throws SQLException
    {
        return result(impl.getBestRowIdentifier(catalog, schema, table, scope, nullable));
    }

    public ResultSet getVersionColumns(String catalog, String schema, String table)
        throws SQLException
    {
        return result(impl.getVersionColumns(catalog, schema, table));
    }

    public ResultSet getTablePrivileges(String catalog, String schemaPattern,
                                        String tableNamePattern) throws SQLException
    {
        return result(impl.getTablePrivileges(catalog, schemaPattern, tableNamePattern));
    }

    public ResultSet getColumnPrivileges(String catalog, String schema, String table,
                                         String columnNamePattern) throws SQLException
    {
        return result(impl.getColumnPrivileges(catalog, schema, table, columnNamePattern));
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Unwrapping is left to the connection's exception helper with this object as the source.
        return connection.exceptions.unwrap(this, iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // Only interfaces or classes this object itself is an instance of answer true; the
        // connection or impl are not consulted.
        return iface.isInstance(this);
    }

    // ------------------------------------------------------------------ not known: false, 0, ""
    public boolean nullsAreSortedLow() throws SQLException
    {
        // Answers false to stay consistent with nullsAreSortedHigh, which is the one sort order
        // reported as true.
        return false;
    }

    public boolean nullsAreSortedAtStart() throws SQLException
    {
        return false;
    }

    public boolean nullsAreSortedAtEnd() throws SQLException
    {
        return false;
    }

    public boolean usesLocalFilePerTable() throws SQLException
    {
        return false;
    }

    public boolean supportsMixedCaseIdentifiers() throws SQLException
    {
        return false;
    }

    /**
     * With storesUpperCaseIdentifiers true, the lower and mixed case storage answers must be
     * false.
     */
    public boolean storesLowerCaseIdentifiers() throws SQLException
    {
        return false;
    }

    public boolean storesMixedCaseIdentifiers() throws SQLException
    {
        return false;
    }

    /**
     * Quoted identifiers keep mixed case, so upper and lower case storage of quoted names both
     * answer false.
     */
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException
    {
        return false;
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException
    {
        return false;
    }

    /**
     * Empty lists mean no keywords or functions beyond the standard ones are advertised to
     * callers.
     */
    public String getSQLKeywords() throws SQLException
    {
        return "";
    }

    public String getNumericFunctions() throws SQLException
    {
        return "";
    }

    public String getStringFunctions() throws SQLException
    {
        return "";
    }

    public String getSystemFunctions() throws SQLException
    {
        return "";
    }

    public String getTimeDateFunctions() throws SQLException
    {
        return "";
    }

    public boolean supportsAlterTableWithAddColumn() throws SQLException
    {
        return false;
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException
    {
        return false;
    }

    /**
     * False for every pair of types, matching the no-argument supportsConvert that also answers
     * false.
     */
    public boolean supportsConvert(int arg0, int arg1) throws SQLException
    {
        return false;
    }

    public boolean supportsDifferentTableCorrelationNames() throws SQLException
    {
        return false;
    }

    public boolean supportsGroupByUnrelated() throws SQLException
    {
        return false;
    }

    public boolean supportsGroupByBeyondSelect() throws SQLException
    {
        return false;
    }

    public boolean supportsMultipleTransactions() throws SQLException
    {
        return false;
    }

    public boolean supportsCoreSQLGrammar() throws SQLException
    {
        return false;
    }

    public boolean supportsExtendedSQLGrammar() throws SQLException
    {
        return false;
    }

    public boolean supportsANSI92IntermediateSQL() throws SQLException
    {
        return false;
    }

    public boolean supportsANSI92FullSQL() throws SQLException
    {
        return false;
    }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException
    {
        return false;
    }

    public boolean supportsFullOuterJoins() throws SQLException
    {
        return false;
    }

    public boolean supportsSchemasInProcedureCalls() throws SQLException
    {
        return false;
    }

    public boolean supportsSchemasInIndexDefinitions() throws SQLException
    {
        return false;
    }

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException
    {
        return false;
    }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException
    {
        return false;
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException
    {
        return false;
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException
    {
        return false;
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException
    {
        return false;
    }

    public boolean supportsPositionedDelete() throws SQLException
    {
        return false;
    }

    public boolean supportsPositionedUpdate() throws SQLException
    {
        return false;
    }

    public boolean supportsSelectForUpdate() throws SQLException
    {
        return false;
    }

    public boolean supportsSubqueriesInQuantifieds() throws SQLException
    {
        return false;
    }

    /**
     * No cursors or statements are reported to survive a commit or rollback, although both
     * holdability values are accepted by supportsResultSetHoldability.
     */
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException
    {
        return false;
    }

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException
    {
        return false;
    }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException
    {
        return false;
    }

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException
    {
        return false;
    }

    /**
     * Zero here and in each limit below is the JDBC value for a limit that is unknown or absent;
     * callers must not read it as a maximum of zero.
     */
    public int getMaxBinaryLiteralLength() throws SQLException
    {
        return 0;
    }

    public int getMaxCharLiteralLength() throws SQLException
    {
        return 0;
    }

    public int getMaxColumnNameLength() throws SQLException
    {
        return 0;
    }

    public int getMaxColumnsInGroupBy() throws SQLException
    {
        return 0;
    }

    public int getMaxColumnsInIndex() throws SQLException
    {
        return 0;
    }

    public int getMaxColumnsInOrderBy() throws SQLException
    {
        return 0;
    }

    public int getMaxColumnsInSelect() throws SQLException
    {
        return 0;
    }

    public int getMaxColumnsInTable() throws SQLException
    {
        return 0;
    }

    public int getMaxConnections() throws SQLException
    {
        return 0;
    }

    public int getMaxCursorNameLength() throws SQLException
    {
        return 0;
    }

    public int getMaxIndexLength() throws SQLException
    {
        return 0;
    }

    public int getMaxSchemaNameLength() throws SQLException
    {
        return 0;
    }

    public int getMaxProcedureNameLength() throws SQLException
    {
        return 0;
    }

    public int getMaxCatalogNameLength() throws SQLException
    {
        return 0;
    }

    public int getMaxRowSize() throws SQLException
    {
        return 0;
    }

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException
    {
        return false;
    }

    public int getMaxStatementLength() throws SQLException
    {
        return 0;
    }

    public int getMaxStatements() throws SQLException
    {
        return 0;
    }

    public int getMaxTableNameLength() throws SQLException
    {
        return 0;
    }

    public int getMaxTablesInSelect() throws SQLException
    {
        return 0;
    }

    public int getMaxUserNameLength() throws SQLException
    {
        return 0;
    }

    public boolean dataDefinitionCausesTransactionCommit() throws SQLException
    {
        return false;
    }

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException
    {
        return false;
    }

    /**
     * The result-set type argument is ignored by this and the other visibility and detection
     * questions, so every type answers false.
     */
    public boolean ownUpdatesAreVisible(int arg0) throws SQLException
    {
        return false;
    }

    public boolean ownDeletesAreVisible(int arg0) throws SQLException
    {
        return false;
    }

    public boolean ownInsertsAreVisible(int arg0) throws SQLException
    {
        return false;
    }

    public boolean othersUpdatesAreVisible(int arg0) throws SQLException
    {
        return false;
    }

    public boolean othersDeletesAreVisible(int arg0) throws SQLException
    {
        return false;
    }

    public boolean othersInsertsAreVisible(int arg0) throws SQLException
    {
        return false;
    }

    public boolean updatesAreDetected(int arg0) throws SQLException
    {
        return false;
    }

    public boolean deletesAreDetected(int arg0) throws SQLException
    {
        return false;
    }

    public boolean insertsAreDetected(int arg0) throws SQLException
    {
        return false;
    }

    public ResultSet getUDTs(String arg0, String arg1, String arg2, int[] arg3) throws SQLException
    {
        // Unlike the delegated catalog methods, these throw at once without touching the driver
        // object; the exception comes from the connection's helper, named after the method.
        throw connection.exceptions.notSupported("getUDTs");
    }

    public boolean supportsNamedParameters() throws SQLException
    {
        return false;
    }

    public boolean supportsMultipleOpenResults() throws SQLException
    {
        return false;
    }

    /**
     * Generated keys are reported as unavailable, so callers should not ask statements for them.
     */
    public boolean supportsGetGeneratedKeys() throws SQLException
    {
        return false;
    }

    public ResultSet getSuperTypes(String arg0, String arg1, String arg2) throws SQLException
    {
        throw connection.exceptions.notSupported("getSuperTypes");
    }

    public ResultSet getSuperTables(String arg0, String arg1, String arg2) throws SQLException
    {
        throw connection.exceptions.notSupported("getSuperTables");
    }

    public ResultSet getAttributes(String arg0, String arg1, String arg2, String arg3) throws SQLException
    {
        throw connection.exceptions.notSupported("getAttributes");
    }

    public boolean locatorsUpdateCopy() throws SQLException
    {
        return false;
    }

    public boolean supportsStatementPooling() throws SQLException
    {
        return false;
    }

    public ResultSet getSchemas(String arg0, String arg1) throws SQLException
    {
        // Throws even though the no-argument getSchemas is served, so callers needing schema
        // filtering must filter that result themselves.
        throw connection.exceptions.notSupported("getSchemas");
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
    {
        return false;
    }

    public boolean autoCommitFailureClosesAllResultSets() throws SQLException
    {
        return false;
    }

    public ResultSet getClientInfoProperties() throws SQLException
    {
        // Client info properties are not listed; this throws before any driver call.
        throw connection.exceptions.notSupported("getClientInfoProperties");
    }

    public ResultSet getFunctions(String arg0, String arg1, String arg2) throws SQLException
    {
        throw connection.exceptions.notSupported("getFunctions");
    }

    public ResultSet getFunctionColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException
    {
        throw connection.exceptions.notSupported("getFunctionColumns");
    }

    public ResultSet getPseudoColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException
    {
        throw connection.exceptions.notSupported("getPseudoColumns");
    }

    public boolean generatedKeyAlwaysReturned() throws SQLException
    {
        // False, consistent with supportsGetGeneratedKeys, which also reports generated keys as
        // unavailable.
        return false;
    }
}
