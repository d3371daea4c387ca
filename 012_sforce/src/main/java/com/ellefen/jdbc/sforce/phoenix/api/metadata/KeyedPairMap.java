package com.ellefen.jdbc.sforce.phoenix.api.metadata;

import java.util.HashMap;
import java.util.Set;

/**
 * @exclude
 *
 * Maps ColumnMetadata keys to their source-target pairs.
 */
public class KeyedPairMap {

    /**
     * Constructs a new map instance. The table resolves column
     * indexes to column definitions.
     */
    public KeyedPairMap(MetaTable table) {
        this.idResolver = table;
    }

    /**
     * Map another key-value pair.
     */
    public void register(ColumnMetadata key, SourceTargetPair pair) {
        // Any registration drops the cached key IDs, including one that replaces the pair of an
        // existing key.
        keyIdCache = null;
        entries.put(key, pair);
    }

    /**
     * Returns the entry for the given key.
     */
    public SourceTargetPair lookup(ColumnMetadata key) {
        return entries.get(key);
    }

    /**
     * Returns the entry for the column whose ordinal matches the given value.
     */
    public SourceTargetPair lookupByIndex(int ordinal) {
        // The column is resolved through the table. The result is null when no pair is registered
        // for that column.
        ColumnMetadata column = idResolver.getColumn(ordinal);
        return entries.get(column);
    }

    /**
     * Returns an array of integers for the key column IDs. The
     * result is cached until the next registration.
     */
    public int[] getKeyIds() {
        if (keyIdCache == null) {
            Set<ColumnMetadata> keys = entries.keySet();
            int ordinal = 0;

            // Entries follow HashMap iteration order, not column order.
            keyIdCache = new int[keys.size()];

            for(ColumnMetadata key : keys) {
                keyIdCache[ordinal++] = key.getIndex();
            }
        }

        // Callers receive the cached array itself, so any change they make to it persists until
        // the next register call.
        return keyIdCache;
    }

    /**
     * Fetches the number of source-target entries in this map.
     */
    public int getCount() {
        return entries.size();
    }

    private final HashMap<ColumnMetadata, SourceTargetPair> entries = new HashMap<ColumnMetadata, SourceTargetPair>();
    private final MetaTable idResolver;
    private int [] keyIdCache;
    // ---
    static String footprint = "$Revision$";
}
