/*
 * Holds the list of schemas that a SchemaTool reports. It loads the list lazily, loading each
 * schema as it goes and dropping any that fail. It also answers lookups, counts and sorting over
 * the schemas and their column groups. Count and sort expect loading to have happened already.
 */
package com.ellefen.jdbc.sforce.phoenix.api.schematool;

import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.Catalog;

import java.util.ArrayList;
import java.util.Collections;

public class TableCatalog
{
    static String           footprint = "$Revision$";

    ArrayList< SchemaToolSchema > tables;
    SchemaTool                 metadataSource;

    /**
     * Shared across all instances; the getter turns an unset value into an empty string.
     */
    public static String keywordConflictSuffix = null;
    
    public TableCatalog(SchemaTool source)
    {
        this.metadataSource = source;
    }
    
    public TableCatalog(SchemaTool source, ArrayList< SchemaToolSchema > tables)
    {
        this.metadataSource = source;
        this.tables = tables;
    }
    
    public ArrayList< SchemaToolSchema > getTables()
    {
        return tables;
    }
    
    public boolean isEmpty()
    {
        return ( null == tables ) || tables.isEmpty();
    }
    
    /**
     * Replaces any earlier list with a new one on every call. An empty or null listing still
     * leaves a non-null empty list, so getOrLoadTables will not retry.
     */
    public void loadTables()
       throws ApiException
    {
        ArrayList< Catalog > metaTables = this.metadataSource.listTables();
        tables = new ArrayList< SchemaToolSchema >();
        
        if ( null == metaTables || metaTables.isEmpty() )
            return;

        boolean useUpperCase = this.metadataSource.useUpperCaseIdentifiers();
        for ( int i = 0; i < metaTables.size(); i++ )
        {
            // A schema that throws while being built or loaded is skipped, and the rest are still
            // added.
            try
            {
                SchemaToolSchema rt = new SchemaToolSchema(metaTables.get( i ).getName(), this.metadataSource, useUpperCase);
                rt.load();
                tables.add( rt );
            }
            catch ( Exception ex )
            {
                // skip schemas that fail to load
            }
        }
    }

    public ArrayList< SchemaToolSchema > getOrLoadTables()
    throws ApiException
    {
        if ( null == tables )
            loadTables();

        return tables;
    }

    /**
     * Returns count of all column groups within all schemas in this catalog
     * @return count of column groups
     */
    public int countAllItems()
    {
        int count = 0;
        // Requires tables to be loaded, since a null list cannot be iterated.
        for (SchemaToolSchema table : tables)
            count += table.getColumnGroups().size();
        return count;
    }

    /**
     * Sorts the schemas by their natural order, then the column groups inside each one; tables
     * must already be loaded.
     */
    public void sortAll()
    {
        Collections.sort(this.tables);
        
        for ( SchemaToolSchema t : this.tables )
            Collections.sort( t.getColumnGroups() );
    }

    public ArrayList< ColumnGroup > getColumnGroups(SchemaToolSchema s)
    throws ApiException
    {
        return s.getColumnGroups();
    }

    public ArrayList< ColumnDef > getSubColumns(ColumnGroup t)
    throws ApiException
    {
        return t.getSubColumns();
    }

    /**
     * Returns table matching nativeName
     * @param nativeName
     * @return matching table
     * @throws ApiException
     */
    public SchemaToolSchema  findTable(String nativeName)
    throws ApiException
    {
        // Loads on first use. The match is an exact, case-sensitive comparison, the first match
        // wins, and nativeName must be non-null.
        getOrLoadTables();

        for ( SchemaToolSchema cand : this.tables )
            if ( nativeName.equals( cand.getNativeName() ) )
                return cand;

        return null;
    }
    
    public void setAllVisible(boolean visible)
    {
	   if (null!=tables)
		   for (SchemaToolSchema s:tables)   s.setVisible(visible);
    }

    public void setAllInternal(boolean internal)
    {
	   if (null!=tables)
		   for (SchemaToolSchema s:tables)   s.setInternal(internal);
    }


	public static String getKeywordConflictSuffix() {
		return (keywordConflictSuffix != null) ? keywordConflictSuffix : "";
	}
}
