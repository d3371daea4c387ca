/*
 * Supplies the driver's DatabaseMetaData answers in two ways: the constructor fills the fixed
 * capability fields inherited from ImplDatabaseMetaData, and each metadata call becomes a one-line
 * "DDMETADATA JDBC 4.0" command string. The base class passes a query number to
 * checkSearchPatterns, which may reject the call, and to buildMetaDataQuery. That method switches
 * on the number to pick a private builder, which reads its arguments by slot index, and then
 * releases both argument holders. Only the transaction fields depend on the connection, through
 * its zephyr mode read once at construction. The remaining overrides tell the base class which
 * argument indexes are patterns and which type ids they accept.
 */
package com.ellefen.jdbc.sforce.phoenix.jdbc;

import com.ellefen.jdbc.sforce.base.ImplConnection;
import com.ellefen.jdbc.sforce.base.ImplDatabaseMetaData;
import com.ellefen.jdbc.sforce.base.ImplResultSet;
import com.ellefen.jdbc.sforce.base.MetaDataArguments;
import com.ellefen.jdbc.sforce.base.MetaDataParameters;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.BytesFormat;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.StringLists;

import java.sql.SQLException;

/**
 * Capability values are boxed Boolean and Integer objects. The inherited fields are set once in
 * the constructor and no method shown here changes them afterwards.
 */
public class MetaDataQuery extends ImplDatabaseMetaData {

    static String footprint =
        "$Revision$";
    /**
     * Set false in the constructor before the three schema-support lines test it, so those fields
     * always come out TRUE at construction.
     */
    private boolean closed;
    /**
     * Shared boxed zero, reused for the minor version and for every max-limit field that is zero;
     * JDBC reads a zero maximum as no limit or unknown.
     */
    private final static Integer ZERO = new Integer(0);
    /**
     * Kept only so the constructor can read the zephyr mode; no other method in this class reads
     * it.
     */
    private ConnectionContext connection;
    
    /** Create instance */
    public MetaDataQuery(ConnectionContext connection) throws SQLException {
        this.connection = connection;
        closed = false;
        // Product version "2.0.0", major version 2 and minor version 0 are separate fixed values
        // that agree with one another, so changing one means matching the others.
        databaseProductVersion = "2.0.0";
        databaseMajorVersion = new Integer(2);
        databaseMinorVersion = ZERO;
        supportsFullOuterJoins = Boolean.FALSE;
        // Schemas are the only naming level offered. The catalog and procedure terms are empty,
        // and below, the catalog separator is empty and every catalog-support flag is FALSE.
        schemaTerm = "SCHEMA";
        procedureTerm = "";
        catalogTerm = "";

        databaseProductName = "ElleFen CloudDB";
        readOnly = Boolean.FALSE;
        nullsAreSortedHigh = Boolean.FALSE;
        // Of the four null-ordering flags only nullsAreSortedLow is TRUE; JDBC expects at most one
        // of them to describe the sort, so turning another on means turning this one off.
        nullsAreSortedLow = Boolean.TRUE;
        nullsAreSortedAtStart = Boolean.FALSE;
        nullsAreSortedAtEnd = Boolean.FALSE;
        nullPlusNonNullIsNull = Boolean.TRUE;
        // Unquoted identifiers are reported as stored upper case. All three quoted-identifier
        // storage flags are FALSE, while supportsMixedCaseQuotedIdentifiers is set TRUE further
        // down.
        storesUpperCaseIdentifiers = Boolean.TRUE;
        storesLowerCaseIdentifiers = Boolean.FALSE;
        storesMixedCaseIdentifiers = Boolean.FALSE;
        storesUpperCaseQuotedIdentifiers = Boolean.FALSE;
        storesLowerCaseQuotedIdentifiers = Boolean.FALSE;
        storesMixedCaseQuotedIdentifiers = Boolean.FALSE;
        // The keyword list comes from the parser's SQL2003 keyword set rather than from a fixed
        // string here.
        sqlKeywords = com.ellefen.jdbc.sforce.phoenix.api.parser.Keywords.list(com.ellefen.jdbc.sforce.phoenix.api.parser.Standards.Standard.SQL2003);
        // Each function list is the matching SqlFunctions array joined through StringLists.join
        // with a comma separator, the form JDBC expects from getNumericFunctions and its siblings.
        numericFunctions =
            StringLists.join(com.ellefen.jdbc.sforce.phoenix.sql.SqlFunctions.NUMERIC_FUNCTIONS,
                                           ",",
                                           "");
        stringFunctions =
            StringLists.join(com.ellefen.jdbc.sforce.phoenix.sql.SqlFunctions.STRING_FUNCTIONS,
                                           ",",
                                           "");
        systemFunctions =
            StringLists.join(com.ellefen.jdbc.sforce.phoenix.sql.SqlFunctions.SYSTEM_FUNCTIONS,
                                           ",",
                                           "");
        timeDateFunctions =
            StringLists.join(com.ellefen.jdbc.sforce.phoenix.sql.SqlFunctions.TIME_DATE_FUNCTIONS,
                                           ",",
                                           "");
        supportsAlterTableWithAddColumn = Boolean.TRUE;
        supportsAlterTableWithDropColumn = Boolean.TRUE;
        supportsColumnAliasing = Boolean.TRUE;
        supportsTableCorrelationNames = Boolean.TRUE;
        supportsDifferentTableCorrelationNames = Boolean.TRUE;
        supportsExpressionsInOrderBy = Boolean.TRUE;
        supportsOrderByUnrelated = Boolean.TRUE;
        supportsGroupBy = Boolean.TRUE;
        supportsGroupByUnrelated = Boolean.TRUE;
        supportsGroupByBeyondSelect = Boolean.TRUE;
        supportsLikeEscapeClause = Boolean.TRUE;
        supportsNonNullableColumns = Boolean.TRUE;
        supportsMinimumSqlGrammar = Boolean.TRUE;
        supportsCoreSqlGrammar = Boolean.TRUE;
        supportsExtendedSqlGrammar = Boolean.FALSE;
        supportsAnsi92EntryLevelSql = Boolean.FALSE;
        supportsAnsi92IntermediateSql = Boolean.FALSE;
        supportsAnsi92FullSql = Boolean.FALSE;
        supportsOuterJoins = Boolean.TRUE;
        supportsLimitedOuterJoins = Boolean.TRUE;
        supportsSchemasInDataManipulation = Boolean.FALSE;
        supportsSchemasInProcedureCalls = Boolean.FALSE;
        supportsSchemasInTableDefinitions = (closed) ? Boolean.FALSE : Boolean.TRUE;
        supportsSchemasInIndexDefinitions = (closed) ? Boolean.FALSE : Boolean.TRUE;
        supportsSchemasInPrivilegeDefinitions = (closed) ? Boolean.FALSE : Boolean.TRUE;
        catalogAtStart = Boolean.FALSE;
        supportsCatalogsInDataManipulation = Boolean.FALSE;
        supportsCatalogsInProcedureCalls = Boolean.FALSE;
        supportsCatalogsInTableDefinitions = Boolean.FALSE;
        supportsCatalogsInIndexDefinitions = Boolean.FALSE;
        supportsCatalogsInPrivilegeDefinitions = Boolean.FALSE;
        supportsPositionedDelete = Boolean.FALSE;
        supportsPositionedUpdate = Boolean.FALSE;
        supportsSelectForUpdate = Boolean.FALSE;
        supportsStoredProcedures = Boolean.TRUE;
        supportsSubqueriesInComparisons = Boolean.TRUE;
        supportsSubqueriesInExists = Boolean.TRUE;
        supportsSubqueriesInIns = Boolean.TRUE;
        supportsSubqueriesInQuantifieds = Boolean.TRUE;
        supportsCorrelatedSubqueries = Boolean.TRUE;
        supportsUnion = Boolean.TRUE;
        supportsUnionAll = Boolean.TRUE;
        supportsOpenCursorsAcrossCommit = Boolean.FALSE;
        supportsOpenCursorsAcrossRollback = Boolean.TRUE;
        supportsOpenStatementsAcrossCommit = Boolean.TRUE;
        supportsOpenStatementsAcrossRollback = Boolean.TRUE;
        dataDefinitionCausesTransactionCommit = Boolean.TRUE;
        dataDefinitionIgnoredInTransactions = Boolean.FALSE;
        // Every max-limit field here is ZERO except the procedure, column, schema, table and index
        // name lengths, which are 128.
        maxConnections = ZERO;
        maxStatements = ZERO;
        maxColumnsInGroupBy = ZERO;
        maxColumnsInOrderBy = ZERO;
        maxColumnsInSelect = ZERO;
        maxColumnsInTable = ZERO;
        maxTablesInSelect = ZERO;
        maxColumnsInIndex = ZERO;
        maxRowSize = ZERO;
        maxBinaryLiteralLength = ZERO;
        maxCharLiteralLength = ZERO;
        maxProcedureNameLength = new Integer(128);
        maxCursorNameLength = ZERO;
        maxColumnNameLength = new Integer(128);
        maxSchemaNameLength = new Integer(128);
        maxCatalogNameLength = ZERO;
        maxTableNameLength = new Integer(128);
        maxUserNameLength = ZERO;
        maxStatementLength = ZERO;
        maxIndexLength = new Integer(128);

        // A double quote marks quoted identifiers, and a backslash escapes the % and _ wildcards
        // in search patterns; the Java literal "\\" is a single backslash character.
        identifierQuoteString = "\"";
        procedureTerm = "";
        catalogSeparator = "";
        searchStringEscape = "\\";
        extraNameCharacters = "";

        // The mode is read only here, so later mode changes on the connection are not reflected in
        // this object.
        int zephyrMode = ((ConnectionContext)this.connection).getZephyrMode();
        
        // Mode 0 turns all three transaction flags off; any other mode value turns all three on.
        if (zephyrMode == 0) {
	        supportsTransactions = Boolean.FALSE;
	        supportsMultipleTransactions = Boolean.FALSE;
	        supportsDataManipulationTransactionsOnly = Boolean.FALSE;
        } else {
	        supportsTransactions = Boolean.TRUE;
	        supportsMultipleTransactions = Boolean.TRUE;
	        supportsDataManipulationTransactionsOnly = Boolean.TRUE;
        }
        ownUpdatesVisibleForwardOnly = Boolean.FALSE;
        ownDeletesVisibleForwardOnly = Boolean.FALSE;
        ownInsertsVisibleForwardOnly = Boolean.FALSE;
        othersUpdatesVisibleForwardOnly = Boolean.FALSE;
        othersDeletesVisibleForwardOnly = Boolean.FALSE;
        othersInsertsVisibleForwardOnly = Boolean.FALSE;
        updatesDetectedForwardOnly = Boolean.FALSE;
        deletesDetectedForwardOnly = Boolean.FALSE;
        insertsDetectedForwardOnly = Boolean.FALSE;
        supportsBatchUpdates = Boolean.FALSE;
        ownUpdatesVisibleScrollInsensitive = Boolean.FALSE;
        ownDeletesVisibleScrollInsensitive = Boolean.FALSE;
        ownInsertsVisibleScrollInsensitive = Boolean.FALSE;
        othersUpdatesVisibleScrollInsensitive = Boolean.FALSE;
        othersDeletesVisibleScrollInsensitive = Boolean.FALSE;
        othersInsertsVisibleScrollInsensitive = Boolean.FALSE;
        updatesDetectedScrollInsensitive = Boolean.FALSE;
        deletesDetectedScrollInsensitive = Boolean.FALSE;
        insertsDetectedScrollInsensitive = Boolean.FALSE;
        supportsSavepoints = Boolean.FALSE;
        ownUpdatesVisibleScrollSensitive = Boolean.FALSE;
        ownDeletesVisibleScrollSensitive = Boolean.FALSE;
        ownInsertsVisibleScrollSensitive = Boolean.FALSE;
        othersUpdatesVisibleScrollSensitive = Boolean.FALSE;
        othersDeletesVisibleScrollSensitive = Boolean.FALSE;
        othersInsertsVisibleScrollSensitive = Boolean.FALSE;
        updatesDetectedScrollSensitive = Boolean.FALSE;
        deletesDetectedScrollSensitive = Boolean.FALSE;
        insertsDetectedScrollSensitive = Boolean.FALSE;
        supportsNamedParameters = Boolean.TRUE;
        usesLocalFiles = Boolean.TRUE;
        usesLocalFilePerTable = Boolean.FALSE;
        supportsIntegrityEnhancementFacility = Boolean.TRUE;
        maxRowSizeIncludesBlobs = Boolean.TRUE;
        supportsConvert = Boolean.TRUE;
        supportsReadCommitted = Boolean.FALSE;
        supportsReadUncommitted = Boolean.FALSE;
        supportsRepeatableRead = Boolean.FALSE;
        supportsSerializable = Boolean.FALSE;
		// Maps the mode to a java.sql.Connection isolation level. Mode 0 gives 0
		// (TRANSACTION_NONE) and sets no isolation flag. Mode 2 gives 2 (READ_COMMITTED) and sets
		// supportsReadCommitted. Any other mode, 1 or 3 alike, gives 1 (READ_UNCOMMITTED) and sets
		// supportsReadUncommitted. The four support flags are reset to FALSE just above, so at
		// most one ends up TRUE.
		if (zephyrMode == 0) {
			defaultTransactionIsolation = new Integer(0);
		} else if (zephyrMode == 2) {
			supportsReadCommitted = Boolean.TRUE;
			defaultTransactionIsolation = new Integer(2);
        } else {
			supportsReadUncommitted = Boolean.TRUE;
            defaultTransactionIsolation = new Integer(1);
        }

        allProceduresAreCallable = Boolean.TRUE;
        allTablesAreSelectable = Boolean.TRUE;
        supportsMixedCaseIdentifiers = Boolean.FALSE;
        supportsMixedCaseQuotedIdentifiers = Boolean.TRUE;
        supportsMultipleResultSets = Boolean.FALSE;
        supportsDataDefinitionAndDataManipulationTransactions = Boolean.FALSE;
        supportsGetGeneratedKeys = Boolean.FALSE;
        supportsMultipleOpenResults = Boolean.TRUE;
        supportsHoldCursorsOverCommit = Boolean.TRUE;
        supportsCloseCursorsAtCommit = Boolean.TRUE;
        defaultHoldCursorsOverCommit = Boolean.TRUE;
    }

    /**
     * Returns null for null; otherwise it narrows with shortValue, which wraps values outside the
     * short range, so 40000 becomes -25536.
     */
    private static Short integerToShort(Integer i) {
        if (i == null)
            return null;
        return new Short(i.shortValue());
    }

    /*
     * For query 6, rejects a missing table name pattern and wildcards in the
     * table name or catalog. Returns null so that the query proceeds.
     */
    @Override
    protected ImplResultSet checkSearchPatterns(int queryNumber,
                                                    MetaDataArguments params,
                                                    MetaDataParameters pMetaData,
                                                    ImplConnection conn)
        throws SQLException {
        String catalog;
        String tableNamePattern;
        // Query 6 is the procedure-columns call in buildMetaDataQuery. Index 3 is the argument
        // procedureColumnsQuery sends as the procedure name, and index 1 is the one it sends as
        // the catalog.
        if (queryNumber == 6) {
            // Slot 1 is the catalog slot in the other builders as well, so the same slot is tested
            // for wildcards here.
            catalog = (String)params.get(1);
            tableNamePattern =
                    (String)params.get(3);

            // A null procedure name pattern fails with ERROR_7003 and SQL state HYC00 before the
            // wildcard test runs, so that test never sees a null name.
            if (tableNamePattern == null)
            {
                throw exceptions.createException(ErrorMessages.ERROR_7003,
                    "HYC00");
            }

            else if (tableNamePattern.indexOf('%') != -1 ||
                    catalog != null && catalog.indexOf('%') != -1)
            {
                // Any % in the procedure name, or in a non-null catalog, fails with ERROR_7004.
                // For example, "GET%" is rejected, while "GETDATA" with a null catalog passes. The
                // _ wildcard is not tested.
                throw exceptions.createException(ErrorMessages.ERROR_7004,
                    "HYC00");
            }
        }
        
        //  All is OK, so proceed
        return null;
    }

    /**
     * Returns a String that represents a MetaData query based on the input param.
     */
    @Override
    protected String buildMetaDataQuery(int queryNum,
                                          MetaDataArguments params,
                                          MetaDataParameters pmd) {
        String query = null;
 
        // Numbers 17, 19 to 22 and anything above 24 fall to default and yield null. Cases 3, 4
        // and 8 ignore the arguments and case 15 checks them for null; every other builder calls
        // args.get directly and needs non-null params.
        switch (queryNum) {
        case 1:
            query = tablesQuery(params);
            break;
        case 2:
            query = columnsQuery(params);
            break;
        case 3:
            query = typeInfoQuery();
            break;
        case 4:
            query = tableTypesQuery();
            break;
        case 5:
            query = proceduresQuery(params);
            break;
        case 6:
            query = procedureColumnsQuery(params);
            break;
        case 7:
            query = bestRowIdentifierQuery(params);
            break;
        case 8:
            query = catalogsQuery();
            break;
        case 9:
            query = columnPrivilegesQuery(params);
            break;
        case 10:
            query = crossReferenceQuery(params);
            break;
        case 11:
            query = exportedKeysQuery(params);
            break;
        case 12:
            query = importedKeysQuery(params);
            break;
        case 13:
            query = indexInfoQuery(params);
            break;
        case 14:
            query = primaryKeysQuery(params);
            break;
        case 15:
            query = schemasQuery(params);
            break;
        case 16:
            query = tablePrivilegesQuery(params);
            break;
        case 18:
            query = versionColumnsQuery(params);
            break;
        case 23:
        	query = functionsQuery(params);
        	break;
        case 24:
        	query = functionColumnsQuery(params);
        	break;
        default:
            query = null;
        }

        // Both holders are released only after the chosen builder has read its values, so neither
        // may be used once this method returns.
        if (params != null)
            params.release();
        if (pmd != null)
            pmd.release();
        
        return query;
    }

	/**
	 * Catalog, schema and table come from slots 9 to 11, and scope and nullable from slots 1 and
	 * 12, not from the slots 1 to 3 that the other builders use.
	 */
	private String bestRowIdentifierQuery(MetaDataArguments args) {
	    String catalog = (String)args.get(9);
	    String schema = (String)args.get(10);
	    String table = (String)args.get(11);
	    Integer scope = (Integer)args.get(1);
	    Boolean nullable = (Boolean)args.get(12);
	    StringBuilder buf = new StringBuilder(
	            "DDMETADATA JDBC 4.0 BESTROWIDENTIFIER");
	    // Scope and nullable are appended unquoted through StringBuilder.append(Object). For
	    // example, Integer 2 and Boolean.TRUE give "... 2 true", and a null value gives the text
	    // "null".
	    buf.append(' ').
	        append(BytesFormat.quote(catalog)).
	                append(' ').
	                append(BytesFormat.quote(schema)).
	                append(' ').
	                append(BytesFormat.quote(table)).
	                append(' ').
	                append(scope).
	                append(' ').
	                append(nullable);
	    return buf.toString();
	}

	/**
	 * Catalog, table-type and type-info queries take no arguments and return a fixed command.
	 */
	private String catalogsQuery() {
	    return "DDMETADATA JDBC 4.0 CATALOGS";
	}

	/**
	 * Catalog, schema, table and column are read from slots 1 to 4; each is passed through
	 * BytesFormat.quote and separated from the next by a single space.
	 */
	private String columnPrivilegesQuery(MetaDataArguments args) {
	    String catalog = (String)args.get(1);
	    String schema = (String)args.get(2);
	    String table = (String)args.get(3);
	    String column = (String)args.get(4);
	    
	    StringBuilder buf = new StringBuilder(
	            "DDMETADATA JDBC 4.0 COLUMNPRIVILEGES");
	    buf.append(' ').
	        append(BytesFormat.quote(catalog)).
	                append(' ').
	                append(BytesFormat.quote(schema)).
	                append(' ').
	                append(BytesFormat.quote(table)).
	                append(' ').
	                append(BytesFormat.quote(column));
	    return buf.toString();
	}

	/**
	 * Uses the same four-slot layout and output shape as columnPrivilegesQuery, with only the
	 * keyword differing.
	 */
	private String columnsQuery(MetaDataArguments args) {
	    String catalog = (String)args.get(1);
	    String schema = (String)args.get(2);
	    String table = (String)args.get(3);
	    String column = (String)args.get(4);
	    StringBuilder buf = new StringBuilder(
	            "DDMETADATA JDBC 4.0 COLUMNS");
	    buf.append(' ').
	        append(BytesFormat.quote(catalog)).
	                append(' ').
	                append(BytesFormat.quote(schema)).
	                append(' ').
	                append(BytesFormat.quote(table)).
	                append(' ').
	                append(BytesFormat.quote(column));
	    return buf.toString();
	}

	/**
	 * Primary-side names come from slots 1 to 3 and foreign-side names from slots 5 to 7, with
	 * slot 4 skipped. The six quoted values follow the keyword in that order.
	 */
	private String crossReferenceQuery(MetaDataArguments args) {
	    String pCatalog = (String)args.get(1);
	    String pSchema = (String)args.get(2);
	    String pTable = (String)args.get(3);
	    String fCatalog = (String)args.get(5);
	    String fSchema = (String)args.get(6);
	    String fTable = (String)args.get(7);
	    
	    StringBuilder buf = new StringBuilder(
	            "DDMETADATA JDBC 4.0 CROSSREFERENCE");
	    buf.append(' ').
	        append(BytesFormat.quote(pCatalog)).
	                append(' ').
	                append(BytesFormat.quote(pSchema)).
	                append(' ').
	                append(BytesFormat.quote(pTable)).
	                append(' ').
	                append(BytesFormat.quote(fCatalog)).
	                append(' ').
	                append(BytesFormat.quote(fSchema)).
	                append(' ').
	                append(BytesFormat.quote(fTable));
	    return buf.toString();
	}

	/**
	 * Reads the table from slots 1 to 3, the slots that crossReferenceQuery treats as the primary
	 * side.
	 */
	private String exportedKeysQuery(MetaDataArguments args) {
	    String catalog = (String)args.get(1);
	    String schema = (String)args.get(2);
	    String table = (String)args.get(3);
	    
	    StringBuilder buf = new StringBuilder(
	            "DDMETADATA JDBC 4.0 EXPORTEDKEYS");
	    buf.append(' ').
	        append(BytesFormat.quote(catalog)).
	                append(' ').
	                append(BytesFormat.quote(schema)).
	                append(' ').
	                append(BytesFormat.quote(table));
	    return buf.toString();
	}

	/**
	 * Catalog, schema, function name and column come from slots 1 to 4 and are quoted in that
	 * order after the keyword.
	 */
	private String functionColumnsQuery(MetaDataArguments args) {
	    String catalog = (String)args.get(1);
	    String schema = (String)args.get(2);
	    String function = (String)args.get(3);
	    String column = (String)args.get(4);
	    
	    StringBuilder buf = new StringBuilder(
	            "DDMETADATA JDBC 4.0 FUNCTIONCOLUMNS");
	    buf.append(' ').
	        append(BytesFormat.quote(catalog)).
	                append(' ').
	                append(BytesFormat.quote(schema)).
	                append(' ').
	                append(BytesFormat.quote(function)).
	                append(' ').
	                append(BytesFormat.quote(column));
	    return buf.toString();
	}

	/**
	 * The result ends with a space after the quoted function name, because the last append is a
	 * separator with nothing following it.
	 */
	private String functionsQuery(MetaDataArguments args) {
	    String catalog = (String)args.get(1);
	    String schema = (String)args.get(2);
	    String function = (String)args.get(3);
	    
	    StringBuilder buf = new StringBuilder(
	            "DDMETADATA JDBC 4.0 FUNCTIONS");
	    buf.append(' ').
	        append(BytesFormat.quote(catalog)).
	                append(' ').
	                append(BytesFormat.quote(schema)).
	                append(' ').
	                append(BytesFormat.quote(function)).
	                append(' ');
	    return buf.toString();
	}

	/**
	 * Unique and approximate are read as Booleans from slots 4 and 5, after the three name slots.
	 */
	private String indexInfoQuery(MetaDataArguments args) {
	    String catalog = (String)args.get(1);
	    String schema = (String)args.get(2);
	    String table = (String)args.get(3);
	    Boolean unique = (Boolean)args.get(4);
	    Boolean approximate = (Boolean)args.get(5);
	    StringBuilder buf = new StringBuilder(
	            "DDMETADATA JDBC 4.0 INDEXINFO");
	    // A TRUE unique flag is passed on as true, while FALSE becomes null, so that position
	    // carries "true" or "null". Approximate is appended unchanged, as "true", "false" or
	    // "null".
	    Boolean uniq = (unique.booleanValue()) ? Boolean.TRUE : null;
	    buf.append(' ').
            append(BytesFormat.quote(catalog)).
            append(' ').
            append(BytesFormat.quote(schema)).
            append(' ').
            append(BytesFormat.quote(table)).
            append(' ').
            append(uniq).
            append(' ').
            append(approximate);
	    return buf.toString();
	}

	/**
	 * Reads the table from slots 5 to 7, the slots that crossReferenceQuery treats as the foreign
	 * side, whereas exportedKeysQuery reads slots 1 to 3.
	 */
	private String importedKeysQuery(MetaDataArguments args) {
	    String catalog = (String)args.get(5);
	    String schema = (String)args.get(6);
	    String table = (String)args.get(7);
	    
	    StringBuilder buf = new StringBuilder(
	            "DDMETADATA JDBC 4.0 IMPORTEDKEYS");
	    buf.append(' ').
	        append(BytesFormat.quote(catalog)).
	                append(' ').
	                append(BytesFormat.quote(schema)).
	                append(' ').
	                append(BytesFormat.quote(table));
	    return buf.toString();
	}

	/**
	 * Catalog, schema and table from slots 1 to 3 are quoted after the keyword.
	 */
	private String primaryKeysQuery(MetaDataArguments args) {
	    String catalog = (String)args.get(1);
	    String schema = (String)args.get(2);
	    String table = (String)args.get(3);
	    
	    StringBuilder buf = new StringBuilder(
	            "DDMETADATA JDBC 4.0 PRIMARYKEYS");
	    buf.append(' ').
	        append(BytesFormat.quote(catalog)).
	                append(' ').
	                append(BytesFormat.quote(schema)).
	                append(' ').
	                append(BytesFormat.quote(table));
	    return buf.toString();
	}

	/**
	 * The procedure name in slot 3 is the value that checkSearchPatterns has already tested for
	 * null and % before this builder runs.
	 */
	private String procedureColumnsQuery(MetaDataArguments args) {
	    String catalog = (String)args.get(1);
	    String schema = (String)args.get(2);
	    String proc = (String)args.get(3);
	    String param = (String)args.get(4);
	    
	    StringBuilder buf = new StringBuilder(
	            "DDMETADATA JDBC 4.0 PROCEDURECOLUMNS");
	    buf.append(' ').
	        append(BytesFormat.quote(catalog)).
	                append(' ').
	                append(BytesFormat.quote(schema)).
	                append(' ').
	                append(BytesFormat.quote(proc)).
	                append(' ').
	                append(BytesFormat.quote(param));
	    return buf.toString();
	}

	/**
	 * Catalog, schema and procedure pattern from slots 1 to 3 are quoted after the keyword.
	 */
	private String proceduresQuery(MetaDataArguments args) {
	    String catalog = (String)args.get(1);
	    String schema = (String)args.get(2);
	    String proc = (String)args.get(3);
	    
	    StringBuilder buf = new StringBuilder(
	            "DDMETADATA JDBC 4.0 PROCEDURES");
	    buf.append(' ').
	        append(BytesFormat.quote(catalog)).
	        append(' ').
	        append(BytesFormat.quote(schema)).
	        append(' ').
	        append(BytesFormat.quote(proc));
	    return buf.toString();
	}

	private String schemasQuery(MetaDataArguments args) {
	    StringBuilder buf = new StringBuilder(
	            "DDMETADATA JDBC 4.0 SCHEMAS");
	    // With null args only the bare keyword is returned. Otherwise the schema from slot 2 is
	    // written before the catalog from slot 1, the reverse of the order used by the other
	    // builders.
	    if (args != null) {
	        String schema = (String)args.get(2);
	        String catalog = (String)args.get(1);
    	    buf.append(' ').
		        append(BytesFormat.quote(schema)).
		        append(' ').
		        append(BytesFormat.quote(catalog));
	    }
	    return buf.toString();
	}

	/**
	 * Catalog, schema and table from slots 1 to 3 are quoted after the keyword.
	 */
	private String tablePrivilegesQuery(MetaDataArguments args) {
	    String catalog = (String)args.get(1);
	    String schema = (String)args.get(2);
	    String table = (String)args.get(3);
	    
	    StringBuilder buf = new StringBuilder(
	            "DDMETADATA JDBC 4.0 TABLEPRIVILEGES");
	    buf.append(' ').
	        append(BytesFormat.quote(catalog)).
	                append(' ').
	                append(BytesFormat.quote(schema)).
	                append(' ').
	                append(BytesFormat.quote(table));
	    return buf.toString();
	}

	private String tableTypesQuery() {
	    return "DDMETADATA JDBC 4.0 TABLETYPES";
	}

	private String typeInfoQuery() {
	    return "DDMETADATA JDBC 4.0 TYPEINFO";
	}

	/**
	 * The types array in slot 4 becomes one bracketed list that is quoted once as a whole, rather
	 * than each type being quoted on its own.
	 */
	private String tablesQuery(MetaDataArguments args) {
	    String catalog = (String)args.get(1);
	    String schema = (String)args.get(2);
	    String table = (String)args.get(3);
	    String[] types = (String[])args.get(4);
	    
	    StringBuilder queryBuf = new StringBuilder("DDMETADATA JDBC 4.0 TABLES");
	    queryBuf.append(' ').
		        append(BytesFormat.quote(catalog)).
		        append(' ').
		        append(
                    BytesFormat.quote(schema)).
		        append(' ').
		        append(BytesFormat.quote(table)).append(' ');
	    
	    // A null types array appends the text "null" directly, unquoted and without brackets.
	    if (types == null)
	        queryBuf.append(types);
	    else {
	        StringBuilder typesBuf = new StringBuilder();
	        // Strip surrounding single quotes from each table type
	        for (int i = 0; i < types.length; i++) {
	            // Strips one pair of single quotes only when the element has at least two
	            // characters and both starts and ends with a quote. For example, "'TABLE'" becomes
	            // TABLE, "''" becomes empty, and a lone "'" stays as it is. The element is
	            // replaced inside the caller's own array.
	            if (types[i].length() > 1 && 
	                    types[i].charAt(0) == '\'' &&
	                    types[i].charAt(types[i].length() - 1) == '\'')
	            {
	                types[i] = types[i].substring(1, types[i].length() - 1);
	            }
	        }
	        // The elements are joined with the comma separator inside square brackets, so
	        // {"'TABLE'", "VIEW"} gives [TABLE,VIEW] before the whole text is quoted.
	        typesBuf.append('[').
	                    append(StringLists.join(types,
                        ",",
                        "")).
                append(']');
	        queryBuf.append(BytesFormat.quote(typesBuf.toString()));
	    }
	    return queryBuf.toString();
	}

	/**
	 * Catalog, schema and table from slots 1 to 3 are quoted after the keyword.
	 */
	private String versionColumnsQuery(MetaDataArguments args) {
	    String catalog = (String)args.get(1);
	    String schema = (String)args.get(2);
	    String table = (String)args.get(3);
	    
	    StringBuilder buf = new StringBuilder(
	            "DDMETADATA JDBC 4.0 VERSIONCOLUMNS");
	    buf.append(' ').
	        append(BytesFormat.quote(catalog)).
	                append(' ').
	                append(BytesFormat.quote(schema)).
	                append(' ').
	                append(BytesFormat.quote(table));
	    return buf.toString();
	}

    /**
     * Determines whether the argument at the given index is a pattern parameter.
     *  
     * @param  argIndex argument index
     */
    @Override
    protected boolean isPatternParameter(int argIndex) {
        // Only indexes 1 and 2 are treated as patterns; every other index returns false.
        boolean isPattern = false;
        
        switch (argIndex) {
        case 1:
        case 2:
            isPattern = true;
            break;
        }
        
        return isPattern;
    }

    /**
     * Return the allowable data type ids for the given metadata argument index.
     * 
     * @param argIdx index
     * @return metadata argument type ids
     * @throws SQLException on error
     */
    @Override
    protected short[] getParameterTypes(int argIdx) throws SQLException {
        short[] typeIds = null;
        
        switch (argIdx) {
        case 1:
            // Index 1 accepts id 11 and index 2 accepts ids 24 and 25; every other index gets
            // null.
            typeIds = new short[] { 11 };
            break;
        case 2:
            typeIds = new short[] { 24, 25 };
            break;
        }
        
        return typeIds;
    }

    /**
     * Return the 'preferred' type id for the given metadata argument index.
     * 
     * @param argIdx index
     * @return metadata argument type id
     */
    @Override
    protected short getParameterType(int argIdx) throws SQLException {
        // Index 1 prefers id 1 and index 2 prefers id 2, which differ from the ids that
        // getParameterTypes lists for the same indexes; every other index returns 0.
        short typeId = 0;
        
        switch (argIdx) {
        case 1:
            typeId = 1;
            break;
        case 2:
            typeId = 2;
            break;
        }
        
        return typeId;
    }
}
