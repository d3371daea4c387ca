/*
 * Declares the catalog side of a driver: the server facts the driver must supply, plus terms, the
 * user, the quote string and catalog results that a driver may override. Unless overridden, every
 * catalog query except getCatalogs throws a feature-not-supported exception, and getCatalogs gives
 * an empty result. The connection passed in is used for two things: to build those exceptions in
 * the driver's own way, and to read the connect properties for the user name.
 */
package com.ellefen.jdbc.base;

import java.sql.SQLException;
import java.sql.Types;

/**
 * The driver-specific half of DatabaseMetaData, made by BaseConnection.createImplDatabaseMetaData
 * when getMetaData is first called. The base answers the driver's name and version and the JDBC
 * capabilities itself and asks this for the server's product name and version, the user, the
 * quote string and the catalog results (each an impl result set whose columns carry the JDBC
 * names: TABLE_CAT, TABLE_SCHEM...). A catalog method the driver does not override is an
 * unsupported feature. executeQuery runs a catalog query with string parameters.
 */
public abstract class BaseImplDatabaseMetaData
{
    private static String footprint = "$Revision$";

    /**
     * Stays null when the no-argument constructor is used; getUserName and notSupported check for
     * that and fall back instead of failing.
     */
    public BaseImplConnection implConnection;

    public BaseImplDatabaseMetaData()
    {
    }

    public BaseImplDatabaseMetaData(BaseImplConnection implConnection)
    {
        this.implConnection = implConnection;
    }

    /**
     * Builds the exception for a catalog method the driver has not overridden, using the
     * connection's exceptions factory when there is one.
     */
    private SQLException notSupported(String what)
    {
        if (implConnection != null && implConnection.exceptions != null) {
            return implConnection.exceptions.notSupported(what);
        }
        // Fallback when there is no connection or no exceptions factory: a plain
        // feature-not-supported exception with SQLState 0A000, so callers still get the standard
        // class and state.
        return new java.sql.SQLFeatureNotSupportedException(what, "0A000");
    }

    public abstract String getDatabaseProductName() throws SQLException;

    public abstract String getDatabaseProductVersion() throws SQLException;

    public String getUserName() throws SQLException
    {
        // Answers the "user" connect property, or null without a connection; a connection that is
        // present must already have connectProps set (BaseConnection.open does this before
        // open()), or this throws.
        return (implConnection != null) ? implConnection.connectProps.getProperty("user") : null;
    }

    public String getIdentifierQuoteString() throws SQLException
    {
        // A double quote is the default identifier quote; a driver whose server quotes identifiers
        // differently overrides this.
        return "\"";
    }

    public String getSchemaTerm() throws SQLException
    {
        return "schema";
    }

    public String getProcedureTerm() throws SQLException
    {
        return "procedure";
    }

    public String getCatalogTerm() throws SQLException
    {
        return "catalog";
    }

    /**
     * False by default; this matches getCatalogs below, which lists no catalogs.
     */
    public boolean supportsCatalogs() throws SQLException
    {
        return false;
    }

    /**
     * From here on each catalog method throws notSupported with its own name unless the driver
     * overrides it; getCatalogs is the only exception.
     */
    public BaseImplResultSet getTables(String catalog, String schemaPattern, String tableNamePattern,
                                       String[] types) throws SQLException
    {
        throw notSupported("getTables");
    }

    public BaseImplResultSet getColumns(String catalog, String schemaPattern,
                                        String tableNamePattern, String columnNamePattern)
        throws SQLException
    {
        throw notSupported("getColumns");
    }

    public BaseImplResultSet getPrimaryKeys(String catalog, String schema, String table)
        throws SQLException
    {
        throw notSupported("getPrimaryKeys");
    }

    public BaseImplResultSet getProcedures(String catalog, String schemaPattern,
                                           String procedureNamePattern) throws SQLException
    {
        throw notSupported("getProcedures");
    }

    public BaseImplResultSet getProcedureColumns(String catalog, String schemaPattern,
                                                 String procedureNamePattern,
                                                 String columnNamePattern) throws SQLException
    {
        throw notSupported("getProcedureColumns");
    }

    public BaseImplResultSet getSchemas() throws SQLException
    {
        throw notSupported("getSchemas");
    }

    /**
     * Instead of throwing, this answers a result with no rows and one nullable VARCHAR column
     * TABLE_CAT, so a client that lists catalogs sees an empty list.
     */
    public BaseImplResultSet getCatalogs() throws SQLException
    {
        BaseColumns columns = new BaseColumns();
        columns.add(BaseImplStaticResultSet.column("TABLE_CAT", Types.VARCHAR));
        return new BaseImplStaticResultSet(columns, new java.util.ArrayList());
    }

    public BaseImplResultSet getTableTypes() throws SQLException
    {
        throw notSupported("getTableTypes");
    }

    public BaseImplResultSet getTypeInfo() throws SQLException
    {
        throw notSupported("getTypeInfo");
    }

    public BaseImplResultSet getIndexInfo(String catalog, String schema, String table,
                                          boolean unique, boolean approximate) throws SQLException
    {
        throw notSupported("getIndexInfo");
    }

    public BaseImplResultSet getImportedKeys(String catalog, String schema, String table)
        throws SQLException
    {
        throw notSupported("getImportedKeys");
    }

    public BaseImplResultSet getExportedKeys(String catalog, String schema, String table)
        throws SQLException
    {
        throw notSupported("getExportedKeys");
    }

    public BaseImplResultSet getCrossReference(String parentCatalog, String parentSchema,
                                               String parentTable, String foreignCatalog,
                                               String foreignSchema, String foreignTable)
        throws SQLException
    {
        throw notSupported("getCrossReference");
    }

    public BaseImplResultSet getBestRowIdentifier(String catalog, String schema, String table,
                                                  int scope, boolean nullable) throws SQLException
    {
        throw notSupported("getBestRowIdentifier");
    }

    public BaseImplResultSet getVersionColumns(String catalog, String schema, String table)
        throws SQLException
    {
        throw notSupported("getVersionColumns");
    }

    public BaseImplResultSet getTablePrivileges(String catalog, String schemaPattern,
                                                String tableNamePattern) throws SQLException
    {
        throw notSupported("getTablePrivileges");
    }

    public BaseImplResultSet getColumnPrivileges(String catalog, String schema, String table,
                                                 String columnNamePattern) throws SQLException
    {
        throw notSupported("getColumnPrivileges");
    }
}
