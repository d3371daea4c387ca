package com.ellefen.jdbc.sforce.phoenix.api.metadata;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.data.ColumnDescriptor;
import com.ellefen.jdbc.sforce.phoenix.api.data.RowSchema;
import com.ellefen.jdbc.sforce.phoenix.api.data.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Table instance representing the top-level data for a columnar representation of an object.
 */
public class MetaTable extends MetaTableBase implements Table
{

    static String footprint = "$Revision$";

    //-----------------------------------------------------------------------
    // Instance Data
    //-----------------------------------------------------------------------

    /** The metaObject. */
    final MetaObject metaObject;

    /** The meta source. */
    ComplexField complexField;

    /** The catalog. */
    final MetaCatalog catalog;

    /** The columns. */
    private ColumnMetadata[] columns;

    /** The columns by name. */
    private Map<String, ColumnMetadata> columnsByName;

    /** The columns by key. */
    private Map<ColumnDef, ColumnMetadata> columnsByKey;

    /** The primary key columns. */
    private ColumnMetadata[] primaryKeyColumns;

    /** Information about the options used to map this catalog. */
    final MappingMode options;

    /** The base path to this Table. */
    final MetaPath basePath;

    /**
     *  An optional override path for the table.
     */
    MetaPath overridePath;

    //-----------------------------------------------------------------------
    // Constructors:
    //-----------------------------------------------------------------------
    /**
     * Instantiates a new table.
     *
     * @param tableName the table name
     * @param mCatalog the catalog
     * @param metaObject the meta object
     * @param options the mapping options
     */
    public MetaTable(final String tableName, final MetaCatalog mCatalog, final MetaObject metaObject, final MappingMode options)
    {
        // Without a complex field the base path is null and isQueryable returns false.
        super();
        this.name = tableName;
        this.catalog = mCatalog;
        this.metaObject = metaObject;
        this.complexField = null;
        this.basePath = null;
        this.overridePath = null;
        this.options = options;
    }

    /**
     * Instantiates a new table.
     *
     * @param tableName the table name
     * @param mCatalog the catalog
     * @param metaObject the meta object
     * @param complexField the complex field
     * @param options the mapping options
     */
    public MetaTable(final String tableName, final MetaCatalog mCatalog, final MetaObject metaObject, final ComplexField complexField, final MappingMode options)
    {
        super();
        this.name = tableName;
        this.catalog = mCatalog;
        this.metaObject = metaObject;
        this.complexField = complexField;
        // complexField must not be null here, because the base path is taken from it.
        this.basePath = this.complexField.getMetaPath();
        this.overridePath = null;
        this.options = options;
    }

    //-----------------------------------------------------------------------
    // Method used to complete the construction of the class
    //-----------------------------------------------------------------------
    /**
     * Inits the columns.
     *
     * @param list the list
     */
    public void initColumns(final ArrayList<ColumnMetadata> list)
    {
        // Must run before any column lookup, and columns keep the list order. Primary key ordinals
        // are -1 for non-key columns; otherwise they are used directly as array indexes, so they
        // must run from 0 to n-1 without gaps or duplicates. For ordinals -1, 1, 0 the key array
        // holds the third column, then the second.
        int pkCount = 0;
        columns = new ColumnMetadata[list.size()];
        list.toArray(columns);

        // Create the columns and calculate Primary Key Count
        columnsByName = new HashMap<>(columns.length + 10);
        // When columns share a name or a definition, the lookup maps keep only the last one.
        columnsByKey = new HashMap<>(columns.length + 10);

        for (int i = 0; i < columns.length; i++)
        {
            final ColumnMetadata column = columns[i];

            if (column.getPrimaryKeyOrdinal() != -1)
                pkCount++;

            columnsByName.put(column.getName(), column);
            columnsByKey.put(column.getColumnDefinition(), column);
        }

        primaryKeyColumns = new ColumnMetadata[pkCount];

        // Populate the Primary Key Columns
        for (int i = 0; i < columns.length; i++)
        {
            final ColumnMetadata column = columns[i];
            final int keySeq = column.getPrimaryKeyOrdinal();

            if (keySeq != -1)
            {
                primaryKeyColumns[keySeq] = column;

                // If we find the only primary key, we are done. Otherwise, keep scanning.
                if (primaryKeyColumns.length == 1)
                    break;
            }
        }
    }

    /**
     * Gets the meta map.
     *
     * @return the meta map
     */
    public MetaMap getMetaMap()
    {
        return catalog.metaMap;
    }

    /**
     * Gets the catalog.
     *
     * @return The parent catalog.
     */
    public MetaCatalog getCatalog()
    {
        return catalog;
    }

    /**
     * Gets the column count.
     *
     * @return The number of data columns in this table.
     */
    public int getColumnCount()
    {
        return columns.length;
    }

    /**
     * Gets the column.
     *
     * @param columnIndex 0-based index of the column.
     * @return The requested column.
     */
    public ColumnMetadata getColumn(final int columnIndex)
    {
        return columns[columnIndex];
    }

    /**
     * Gets the columns 2.
     * @return the columns 2
     */
    public ColumnMetadata[] getColumns2()
    {
        return columns;
    }

    /**
     * Find column.
     *
     * @param columnName the column name
     * @return the column
     */
    public ColumnMetadata findColumn(final String columnName)
    {
        return columnsByName.get(columnName);
    }

    /**
     * Find column by key.
     *
     * @param key the key
     * @return the column
     */
    public ColumnMetadata findColumnByKey(final ColumnDef key)
    {
        return columnsByKey.get(key);
    }

    /**
     * Rename column.
     *
     * @param oldName the old name
     * @param newName the new name
     */
    public void renameColumn(final String oldName, final String newName)
    {
        // oldName must name an existing column. Only the name map changes, so the lookup by
        // ColumnDef still finds the column.
        final ColumnMetadata column = columnsByName.remove(oldName);
        column.name = newName;
        columnsByName.put(newName, column);
    }

    /**
     * Gets the column number.
     *
     * @param columnName the column name
     * @return The column's index in the table. If not found an exception is thrown.
     */
    @Override
    public int getColumnNumber(final String columnName)
    {
        // Lookup is by exact name. Returns the column's own index, not its position in the array.
        // An unknown name raises error 421.
        final ColumnMetadata column = findColumn(columnName);

        if (column == null)
            throw ErrorFactory.error(421, columnName);

        return column.getIndex();
    }

    /**
     * Gets the primary key columns.
     *
     * @return An array of the columns that make up the primary key.
     */
    public ColumnMetadata[] getPrimaryKeyColumns()
    {
        return primaryKeyColumns;
    }

    /**
     * Gets the column access.
     *
     * @param columnIndex 0-based index of the column.
     * @return the column access (1 query, 4 insert, 8 update)
     */
    public int getColumnAccess(final int columnIndex)
    {
        // Bit flags are 1 query, 4 insert and 8 update; delete exists only at table level. A
        // queryable, updatable object with an updateable but not createable field gives 1 | 8 = 9.
        ColumnDef field = columns[columnIndex].getColumnDefinition();

        int access = 0;

        if (metaObject.canQuery())
            access = 1;

        if (field.isUpdateable() && metaObject.canUpdate())
            access |= 8;

        if (field.isCreateable() && metaObject.canInsert())
            access |= 4;

        return access;
    }

    /**
     * Gets the table access.
     *
     * @return the table access (1 query, 2 delete, 4 insert, 8 update)
     */
    public int getTableAccess()
    {
        // Same bits plus 2 for delete, so an object allowing everything gives 15.
        int access = 0;

        if (metaObject.canQuery())
            access = 1;

        if (metaObject.canDelete())
            access |= 2;

        if (metaObject.canUpdate())
            access |= 8;

        if (metaObject.canInsert())
            access |= 4;

        return access;
    }

    /**
     * Gets the metaObject.
     *
     * @return the metaObject
     */
    public MetaObject getMetaObject()
    {
        return metaObject;
    }

    /**
     * Compares this table with another one.
     *
     * @param aOtherTable The other Table against which to compare this version.
     * @return True if the names, object names and all columns are the same.
     */
    public boolean isEquivalentTo(final MetaTable aOtherTable)
    {
        // Columns are compared by position, so the same columns in a different order are not
        // equivalent.
        boolean same = this.name.equals(aOtherTable.name) && this.metaObject.name.equals(aOtherTable.metaObject.name)
                && (this.columns.length == aOtherTable.columns.length);

        if (!same)
            return false;

        for (int col = 0; col < this.columns.length; col++)
        {
            if (!this.columns[col].isSameColumn(aOtherTable.columns[col]))
                return false;
        }

        return true;
    }

    @Override
    public String getNativeName()
    {
        return metaObject.getName();
    }

    @Override
    public NativeMetaData getMetaNative()
    {
        return catalog.metaMap.getNativeMetaData();
    }

    /**
     * Checks if is queryable.
     *
     * @return True if this table is backed by a complex field
     */
    @Override
    public boolean isQueryable()
    {
        // Only tables built with a complex field are queryable.
        return complexField != null;
    }

    /**
     * Gets the meta source.
     *
     * @return the complexField
     */
    public ComplexField getMetaSource()
    {
        return complexField;
    }

    /**
     * Gets the primary table name.
     *
     * @return the primary table name
     */
    public String getPrimaryTableName()
    {
        return metaObject.primaryTableName;
    }

    /**
     * Determines whether an update must replace the entire row.
     *
     * @return true, if successful
     */
    public boolean mustReplaceEntireRowForUpdate()
    {
        return metaObject.mustReplaceEntireRowForUpdate();
    }

    /**
     * Gets the options.
     *
     * @return the options
     */
    public MappingMode getOptions()
    {
        return options;
    }

    /**
     * Gets the base path.
     *
     * @return the base path
     */
    public MetaPath getBasePath()
    {
        return basePath;
    }

    @Override
    public MetaPath getMetaPath()
    {
        // The override path, when set, replaces the base path.
        return (overridePath == null) ? basePath : overridePath;
    }

    /**
     * Gets the override path.
     *
     * @return the override path
     */
    public MetaPath getOverridePath()
    {
        return overridePath;
    }

    /**
     * To string.
     *
     * @return the string
     */
    @Override
    public String toString()
    {
        final StringBuilder buf = new StringBuilder();
        buf.append(catalog.name).append('.').append(this.name).append(" [");
        buf.append(metaObject.name);

        // Path and mapping options are shown only for tables backed by a complex field.
        if (complexField != null)
        {
            if (getMetaPath() != null)
                buf.append(' ').append(getMetaPath().getPathString());

            if (options != null)
                buf.append(' ').append(options.toString());
        }

        buf.append(']');

        return buf.toString();
    }

    /**
     * This returns a list of LISTS of ColumnAlias. A filter with all of the columns in any one of the list
     * must be present in a query in order for the results to have valid data.
     *
     * @return A list of filter groups...or an empty list (never null)
     */
    public List<List<ColumnAlias>> getRequiredFilterGroups(final AbstractRestSession session)
    {
        // Column default values are added to the session's default query options under the
        // column's path, replacing any option with the same path. Fields that are not ColumnDefs
        // or have no column in this table are dropped, and a group left empty is skipped. Each
        // alias carries the matching option value, or null.
        final List<List<MetaField>> filterGroups = metaObject.collectRequiredFilterFields(session.getFactory());

        if (filterGroups.isEmpty())
            return Collections.emptyList();

        final Map<String, String> queryOptionsMap = session.getDefaultQueryOptions();

        // Add the default values of the columns.
        for (final ColumnMetadata column : getColumns2())
        {
            if (column.getDefaultValue() != null)
                queryOptionsMap.put(column.getMetaPath().getPathString(), column.getDefaultValue());
        }

        // Now let's create a list of all the column that we can populate.
        final List<List<ColumnAlias>> requirements = new ArrayList<>();

        for (final List<MetaField> group : filterGroups)
        {
            final List<ColumnAlias> columnFilters = new ArrayList<>();

            for (final MetaField metaField : group)
            {
                if (metaField instanceof ColumnDef)
                {
                    final ColumnMetadata c = findColumnByKey((ColumnDef)metaField);

                    if (c != null)
                    {
                        final String value = findQueryOption(queryOptionsMap, c);
                        columnFilters.add(new ColumnAlias(c, value));
                    }
                }
            }

            // If there are no group columns, skip instead of adding a group with no options
            if (!columnFilters.isEmpty())
                requirements.add(columnFilters);
        }

        return requirements;
    }

    /**
     * Find query option.
     *
     * @param queryOptions the query options
     * @param column the column
     * @return the string
     */
    private static String findQueryOption(final Map<String, String> queryOptions, final ColumnMetadata column)
    {
        // Matches on the column's full path string. An empty map or no match gives null.
        if (!queryOptions.isEmpty())
        {
            final String path = column.getMetaPath().getPathString();

            for (final Map.Entry<String, String> entry : queryOptions.entrySet())
            {
                if (entry.getKey().equals(path))
                    return entry.getValue();
            }
        }

        return null;
    }

    @Override
    public MetadataElement2 getProperties()
    {
        return getCatalog();
    }

    @Override
    public ColumnDescriptor[] getColumns()
    {
        // Reports only the primary key columns, not all columns; getColumns2 returns the full set.
        return getPrimaryKeyColumns();
    }

    @Override
    public RowSchema getSchema()
    {
        return getMetaObject();
    }
}
