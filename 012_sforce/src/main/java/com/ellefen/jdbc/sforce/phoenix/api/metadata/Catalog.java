package com.ellefen.jdbc.sforce.phoenix.api.metadata;

import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaObjectMap;
import com.ellefen.jdbc.sforce.phoenix.api.ZephyrMetadataApi;

import java.util.ArrayList;

/**
 * A class represents a "catalog", which is a container element used in
 * providing a hierarchical representation of the metadata.
 *
 */
public class Catalog
    {
    private final String name;
    /**
     * This stays null until loadTables runs. It then holds the provider's list itself, so changes
     * made through the returned list change the cache.
     */
    private ArrayList<Table> tables;
    private final boolean managed;

	/**
	 * Creates a catalog whose tables are loaded on demand.
	 *
	 * @param name The name.
	 * @param managed true if the catalog is managed.
	 */
    public Catalog( String name, boolean managed)
        {
        this.name = name;
        this.tables = null;
        this.managed = managed;
        }

    /**
     * Returns the name of the catalog.
     * @return the name
     */
    public String getName()
        {
        return this.name;
        }
    
    /**
     * Creates a new <code>NativeMetaObjectMap</code> object named after this catalog.
     * 
	 * @param api The API object to perform operations.
	 * @return a new <code>NativeMetaObjectMap</code> corresponding to this object.
     */
    public NativeMetaObjectMap createNode( ZephyrMetadataApi api)
        {
        // A new map is built on every call and is not kept here.
        NativeMetaObjectMap obj = new NativeMetaObjectMap( api);
        obj.setName( this.name);
        return obj;
        }
    
    /**
     * Loads the tables of this catalog from the provider once and caches them.
	 * @param provider The Metadata provider.
     * @return the list of tables
     */
    public ArrayList<Table> loadTables( MetadataProvider provider) {
        // A null result from the provider is not cached, so the next call asks again. After a
        // non-null load, the provider argument is ignored.
        if (this.tables != null)
            return this.tables;
        this.tables = provider.getTables(this);
        return this.tables;
    }

    public boolean isManaged() {
        return this.managed;
    }

    /**
     * Returns the name of the Catalog
     */
    @Override
    public String toString()
        {
        return this.name;
        }
    }
