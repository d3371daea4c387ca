package com.ellefen.jdbc.sforce.phoenix.api.metadata;

import com.ellefen.jdbc.sforce.phoenix.api.schematool.ColumnDef;

import java.util.ArrayList;

/**
 * Catalog.loadTables and Table.loadColumns cache what these methods return. Each is called once
 * per catalog or table unless it returned null.
 */
public interface MetadataProvider
    {
    /**
     * Gets a list of catalogs from the data store.
     * @return an array list of catalogs
     */
    public ArrayList<Catalog> getCatalogs() ;

    /**
     * Gets a list of tables in the data store for the specified Catalog
     * @param pack The catalog.
     * @return an array list of tables
     */
    public ArrayList<Table> getTables(Catalog pack);

    /**
     * Gets a list of columns in the data store for a specified Table.
     * @param template The Table element representing the table in the data store.
     * @return an array list of columns
     */
    public ArrayList<ColumnDef> getColumns(Table template) ;
}
