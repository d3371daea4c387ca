package com.ellefen.jdbc.sforce.phoenix.api.schematool;

import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.Catalog;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.NativeMetaData;

import java.io.IOException;
import java.util.ArrayList;

/**
 * TableCatalog builds on this: each Catalog returned by listTables becomes one SchemaToolSchema,
 * named with useUpperCaseIdentifiers applied.
 */
public interface SchemaTool
{
    /**
     * Implicitly public, static and final because it is declared in an interface.
     */
    static String	footprint = "$Revision$";

    /**
     * The returned TableCatalog calls back into this tool when it loads its schemas.
     */
    public TableCatalog     getCatalog() throws ApiException;

    /**
     * Returns list of catalogs available from the database being inspected.
     * @return list of catalogs
     * @throws ApiException
     */
    public ArrayList<Catalog> listTables() throws ApiException;

    /**
     * Returns list of column groups (tables or equivalent) that exist in particular schema
     * @param schema - input parameter denoting which schema's tables we are interested in
     * @return list of column groups
     * @throws ApiException
     */
    public ArrayList<ColumnGroup> 	getColumnGroups(SchemaToolSchema schema) throws ApiException;

    /**
     * Returns column definition for a particular column in a particular table
     * @param sourceTable
     * @param columnName
     * @return column definition
     * @throws ApiException
     */
    public ColumnDef 		  		findColumn(String sourceTable, String columnName) throws ApiException;

    /**
     * Returns list of ColumnDef objects contained within a particular column group
     * @param column group
     * @return list of sub columns
     * @throws ApiException
     */
	public ArrayList<ColumnDef>		getSubColumns(ColumnGroup column) throws ApiException;

    /**
     * Writes schema definitions into given xml file
     * @param defaults - global settings for table, column names'
     * @param filename - output file
     * @param catalogs - list of input catalogs
     * @throws ApiException, IOException
     */
    public void writeXml(NativeMetaData defaults, String filename, ArrayList<SchemaToolSchema> catalogs) throws ApiException, IOException;

    /**
     * Return list of schemas from the database.
     * @return list of schemas
     * @throws ApiException
     */
    public ArrayList<SchemaToolSchema> getSchemas() throws ApiException;

	public boolean resolveFlag(boolean flag) throws ApiException;

	/**
	 * Returns whether upper case identifiers are used for normalized names
	 * @return
	 */
	public boolean useUpperCaseIdentifiers();

}
