package com.ellefen.jdbc.sforce.phoenix.api.metadata;

import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.schematool.ColumnDef;

import java.util.ArrayList;
import java.util.List;

public class Table
    {
	private final Catalog catalog;
	private final String name;
	private final TableType tableType;
	private ArrayList<ColumnDef> columns;
	/**
	 * This is built lazily by getFlattenedColumns. setColumns does not clear it.
	 */
	private ArrayList<ColumnDef> flattenedColumns;
	private boolean readOnly;
	private final boolean managed;

	public Table (Catalog catalog, String name, boolean managed)
	    {
	    // The table type defaults to TABLE.
	    this (catalog, name, managed, TableType.TABLE);
	    }
	
	public Table (Catalog catalog, String name, boolean managed, TableType tableType)
	{
		this.catalog = catalog;
		this.name = name;
		this.tableType = tableType;
		this.columns = null;
		this.flattenedColumns = null;
		this.readOnly = false;
		this.managed = managed;
	}

	/**
	 * Returns the name of the table.
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Set this table to be read only
	 *
	 */
	public void markReadOnly() {
		this.readOnly = true;
	}

	public boolean isReadOnly() {
		return this.readOnly;
	}

	/**
	 * Returns the type of the table defined by the table type enum
	 * @return the table type
	 */
	public TableType getTableType() {
		return this.tableType;
	}
	
	/**
	 * Returns the catalog containing this table.
	 * @return The catalog
	 */
	public Catalog getCatalog() {
		return this.catalog;
	}
	
	/**
	 * Calls the provider's getColumns method to retrieve the columns for a particular Table in an array list
	 * It loads the columns only when called and uses the cache if the table was previously loaded.
	 * @param provider The provider of the table metadata
	 * @return the array list of columns
	 */
	public List<ColumnDef> loadColumns(MetadataProvider provider) {
	    if (this.columns != null)
	        return this.columns;
	    this.columns = provider.getColumns(this);
	    return this.columns;
	}

    public boolean isManaged() {
        return this.managed;
    }

	/**
	 * Returns the name of the table followed by its type in parentheses.
	 */
	@Override
	public String toString() {
		// For example, a view named ORDERS prints as "ORDERS (VIEW)".
		return this.name + " (" + this.tableType.toString() + ')';
	}

    public void setFlattenedColumns( ArrayList<ColumnDef> mappedColumns) {
        this.flattenedColumns = mappedColumns;
    }
    
    public void setColumns( ArrayList<ColumnDef> columns) {
        this.columns = columns;
    }
    
    /**
     * Columns with sub-columns are kept and followed by their descendants, depth-first. For
     * example, A(B, C(D)), E flattens to A, B, C, D, E. The result is cached after the first call,
     * even if setColumns later replaces the columns.
     */
    public ArrayList<ColumnDef> getFlattenedColumns( MetadataProvider provider) throws ApiException
        {
        if (this.flattenedColumns != null)
            return this.flattenedColumns;
        // loadColumns fills this.columns, which the loop below reads. It must not come back null.
        if (null == this.columns)
            loadColumns(provider);
        this.flattenedColumns = new ArrayList<ColumnDef>();
        for (final ColumnDef column: this.columns) {
            if (column.getSubColumns().isEmpty())
                this.flattenedColumns.add( column);
            else
                flattenChildren( column);
            }
        return this.flattenedColumns;
        }
    
    private void flattenChildren( ColumnDef parent) {
        this.flattenedColumns.add( parent);
        for (final ColumnDef child: parent.getSubColumns()) {
            if (child.getSubColumns().isEmpty())
                this.flattenedColumns.add( child);
            else
                flattenChildren( child);
            }
        }
    
    }
