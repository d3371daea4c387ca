/*
 * Holds a table's column types, its primary key column positions and an array of indexes sorted by
 * order value, and finds the persistent store holding its rows. Each insertIndex or removeIndex
 * renumbers every index to its slot, tells an attached store through resetIndexes, and reruns
 * chooseKeyIndex. chooseKeyIndex rebuilds columnIndexMap, bestIndexColumns, uniqueIndex and
 * primaryIndexUsable from keyColumnFlags. The constructor adds an index over the empty primary key
 * list through createIndex. Row access goes through getPersistenceStore, which prefers the
 * persistence field and otherwise asks the session's store collection.
 */
package com.ellefen.jdbc.sforce.phoenix.sql;

import com.ellefen.jdbc.sforce.phoenix.sql.error.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.sql.index.Index;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.ArrayUtil;
import com.ellefen.jdbc.sforce.phoenix.sql.navigator.IndexCursor;
import com.ellefen.jdbc.sforce.phoenix.sql.persist.PersistentStore2;
import com.ellefen.jdbc.sforce.phoenix.sql.types.ColumnType;

public class TableStore {

    /**
     * Within this class only TYPE_DEFAULT, returned by getDefaultKind, and TYPE_23, tested by
     * isSpecialType, are read.
     */
    public static final int    TYPE_DEFAULT       = 0;
    public static final int    TYPE_1 = 1;
    public static final int    TYPE_2           = 2;
    public static final int    TYPE_3  = 3;
    public static final int    TYPE_4    = 4;
    public static final int    TYPE_5      = 5;
    public static final int    TYPE_6      = 6;
    public static final int    TYPE_7     = 7;
    public static final int    TYPE_8     = 8;
    public static final int    TYPE_9     = 9;
    public static final int    TYPE_10  = 10;
    public static final int    TYPE_11        = 11;
    public static final int    TYPE_12           = 12;
    public static final int    TYPE_13     = 13;
    public static final int    TYPE_14       = 14;
    public static final int    TYPE_20   = 20;
    public static final int    TYPE_21  = 21;
    public static final int    TYPE_22     = 22;
    public static final int    TYPE_23      = 23;
    public static final int    TYPE_24        = 24;
    /**
     * When non-null, getPersistenceStore returns this store for every session, and index changes
     * are reported to it.
     */
    public PersistentStore2 persistence;
    public int                 tableType;
    public long                timestamp;
    int                        state              = 7;
    /**
     * Column positions of the primary key; an empty array means hasPrimaryKey is false, while null
     * makes buildIndex throw.
     */
    int[]                      primaryKeyColumns;
    ColumnType[]       defaultTypes;
    int[]                      columnIndexes;
    /**
     * Kept in ascending getOrderValue order by insertIndex, with each index's position equal to
     * its array slot.
     */
    Index[]                    indexes;
    public Database            database;
    /**
     * Set by chooseKeyIndex and null when no unique index qualified.
     */
    int[]                      bestIndexColumns;
    boolean                    primaryIndexUsable;
    /**
     * For each column, the slot of the index with the most columns among those that lead with it,
     * or -1 when none does.
     */
    int[]                      columnIndexMap;
    Index                      uniqueIndex;
    Index                      primaryIndex;
    /**
     * While null, chooseKeyIndex returns at once and leaves earlier results unchanged.
     */
    boolean[]                  keyColumnFlags;
    ColumnType[]               columnTypes;
    protected int              columnCount;
    int                        tableId;
    protected boolean          isIndexed;
    protected boolean          isTemp;
    protected boolean          isCached;
    protected boolean          isSystem;
    boolean                    isNew;
    protected boolean          isLocked;
    public boolean             initialized;
    protected boolean          isDirty;
    protected boolean          isAutoIndex;
    private boolean            enabled            = true;
    boolean                    isDefault;

   

    /**
     * Leaves every field at its default; copyTable fills in the ones it needs.
     */
    TableStore() {}

    public TableStore(final SqlSession session, Database database,
            final int type, final int tableId, ColumnType[] columnTypes) {
		this.tableId = tableId;
		this.tableType = type;

		this.initialized = true;
		this.timestamp = database.changeCounter.getTimestamp();
		this.database = database;
		this.columnTypes = columnTypes;
		this.columnCount = columnTypes.length;

		primaryKeyColumns = new int[0];
		defaultTypes = ColumnType.EMPTY_ARRAY;
		indexes = Index.EMPTY_ARRAY;

		// Must come after database is set, because createIndex reads its change counter and index
		// factory.
		this.createIndex(primaryKeyColumns, defaultTypes, null);
    }

    

    /**
     * The column type, key and index arrays are shared by reference with the source, while the
     * timestamp is taken fresh; fields not copied here, such as persistence, stay at their
     * defaults and state starts at 7.
     */
    public TableStore copyTable() {
		TableStore copy = new TableStore();

		copy.tableId = this.tableId;
		copy.tableType = this.tableType;
		copy.initialized = this.initialized;
		copy.timestamp = this.database.changeCounter.getTimestamp();
		copy.database = this.database;
		copy.columnTypes = this.columnTypes;
		copy.columnCount = this.columnCount;
		copy.primaryKeyColumns = this.primaryKeyColumns;
		copy.defaultTypes = this.defaultTypes;
		copy.indexes = this.indexes;

		return copy;
    }

    

    public final int getTableId() {
        return tableId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    int getDefaultKind() {
        return TYPE_DEFAULT;
    }

    public final boolean isSpecialType() {
        return tableType == TYPE_23;
    }

    public final IndexCursor openNavigator(
            final SqlSession session) {

        PersistentStore2 store = getPersistenceStore(session);
        Index firstIndex = firstIndex();

        // Uses the first index, so the table needs at least one index before a navigator is
        // opened.
        return firstIndex.openCursor(session, store, 0);
    }

    public final IndexCursor openNavigatorFor(
            final PersistentStore2 store) {

        Index firstIndex = firstIndex();

        return firstIndex.openStoreCursor(store);
    }

    

    public final int getIndexCount() {
        return indexes.length;
    }

    public final Index firstIndex() {
        return indexes.length > 0 ? indexes[0] : null;
    }

    public final ColumnType[] getDefaultTypes() {
        return defaultTypes;
    }

    public final boolean hasPrimaryKey() {
        return (primaryKeyColumns.length != 0);
    }

    public final int[] getPrimaryKeyColumns() {
        return primaryKeyColumns;
    }

    public final ColumnType[] getColumnTypes() {
        return columnTypes;
    }

    public Index getPrimaryIndex() {
        return primaryIndex;
    }

    public final Index getIndex(final int i) {
        return indexes[i];
    }

    public final Index[] getIndexes() {
        return indexes;
    }

    

    public final boolean[] createColumnFlags() {
        return new boolean[getColumnCount()];
    }

    public int getColumnCount() {
        return columnCount;
    }

    public final int getTypeCount() {
        return columnTypes.length;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    

    /**
     * Picks the index columns that best identify a row, based on the key
     * column flags, and maps each leading index column to its index.
     */
    public final void chooseKeyIndex() {
        int[] tempKeyIndex = null;
        int fullCount = 0;
        boolean primaryIndexDepends = false;
        int bestMatchLength = 0;

        // Returning early here leaves columnIndexMap, uniqueIndex and bestIndexColumns as the last
        // call left them.
        if (keyColumnFlags == null) {
            return;
        }

        uniqueIndex = null;
        columnIndexMap = new int[columnTypes.length];

        // The map is rebuilt from scratch on every call, starting with -1 for each column.
        ArrayUtil.fill(columnIndexMap, -1);

        for (int i = 0; i < indexes.length; i++) {
            Index index = indexes[i];
            int[] indexColumns = index.getColumns();
            int indexColumnCount = index.getColumnCount();

            // Zero-column indexes, such as the one built over an empty key, take no part in any of
            // the bookkeeping below.
            if (indexColumnCount == 0) {
                continue;
            }

            // An index with columns in slot 0 sets primaryIndexDepends, which later blocks partial
            // matches from being chosen.
            if (i == 0) {
                primaryIndexDepends = true;
            }

            if (columnIndexMap[indexColumns[0]] == -1) {
                columnIndexMap[indexColumns[0]] = i;
            } else {
                // A later index with the same leading column replaces the earlier one only if it
                // has more columns. For example, indexes (A) then (A,B) leave the map entry for A
                // pointing at (A,B).
                if (indexColumnCount
                        > indexes[columnIndexMap[indexColumns[0]]].getColumns().length) {
                    columnIndexMap[indexColumns[0]] = i;
                }
            }

            // Non-unique indexes are never candidates for bestIndexColumns.
            if (!index.isUnique()) {
                if (uniqueIndex == null) {
                    uniqueIndex = index;
                }

                continue;
            }

            int matchcount = 0;

            // Counts how many of this index's columns are flagged in keyColumnFlags.
            for (int j = 0; j < indexColumnCount; j++) {
                if (keyColumnFlags[indexColumns[j]]) {
                    matchcount++;
                }
            }

            if (uniqueIndex != null) {
                uniqueIndex = index;
            }

            // A fully flagged unique index is taken when nothing is chosen yet, when the current
            // choice was a partial match, or when it has fewer columns than the current choice.
            if (matchcount == indexColumnCount) {
                if ((tempKeyIndex == null)
                        || (fullCount != bestMatchLength
                        || indexColumnCount
                        < fullCount)) {
                    tempKeyIndex = indexColumns;
                    fullCount = indexColumnCount;
                    bestMatchLength = indexColumnCount;
                    primaryIndexDepends = true;
                }
            } else if (!primaryIndexDepends
                    && (tempKeyIndex == null
                    || indexColumnCount
                    < fullCount
                    || matchcount > bestMatchLength)) {
                // A partial match is taken only while primaryIndexDepends is false, and only if
                // nothing is chosen yet, it has fewer columns, or more of its columns match.
                tempKeyIndex = indexColumns;
                fullCount = indexColumnCount;
                bestMatchLength = matchcount;
            }
        }

        // fullCount comes from getColumnCount, which can be smaller than getColumns().length, so
        // only that many leading columns are kept.
        if (tempKeyIndex != null && fullCount != tempKeyIndex.length) {
            bestIndexColumns = ArrayUtil.copyRange(tempKeyIndex, 0, fullCount);
        } else {
            bestIndexColumns = tempKeyIndex;
        }

        primaryIndexUsable = primaryIndexDepends;

        // Reads indexes[0] without a length check, so the array must not be empty; an indexes[0]
        // with columns always ends up as uniqueIndex.
        if (indexes[0].getColumnCount() > 0) {
            uniqueIndex = indexes[0];
        }
    }

    public boolean[] getKeyColumnFlags() {
        return keyColumnFlags;
    }

    public final void createIndex(final int[] columns,
            final ColumnType[] columnTypes,
            final CollationSupport.Collation collationSequence) {

        long filePointer = database.changeCounter.getTimestamp();
        Index newIndex = database.indexFactory.makeIndex(collationSequence,
                filePointer, this, columns, null, null, columnTypes, true, columns
                        .length > 0, columns.length > 0, false);

        try {
            insertIndex(null, newIndex);
        } catch (SqlException ex) {}
    }

    public final Index addIndex(final SqlSession session,
            final CollationSupport.Collation collationSequence,
            final int[] col, final boolean[] colCheck,
            final boolean[] colDesc, final boolean isUnique,
            final boolean isConstraint, final boolean forward) {

        Index newIndex = buildIndex(collationSequence, col, colCheck,
                colDesc, isUnique, isConstraint, forward);

        insertIndex(session, newIndex);

        return newIndex;
    }

    final Index buildIndex(final CollationSupport.Collation collationSequence,
            int[] col, final boolean[] colCheck,
            final boolean[] colDesc, final boolean isUnique,
            final boolean isConstraint, final boolean forward) {

        if (primaryKeyColumns == null) {
            throw ErrorFactory.runtimeError(
                    201, "createIndex");
        }

        // Each entry of col must be a valid position in columnTypes; the column positions are
        // copied into a new array and their types looked up in the same order.
        int[] indexcols = new int[col.length];
        ColumnType[] indxTypes =
                new ColumnType[col.length];

        for (int i = 0; i < col.length; i++) {
            indexcols[i] = col[i];
            indxTypes[i] = columnTypes[indexcols[i]];
        }

        long filePointer = database.changeCounter.getTimestamp();
        Index newIndex = database.indexFactory.makeIndex(collationSequence,
                filePointer, this, indexcols, colCheck, colDesc, indxTypes, false, isUnique,
                isConstraint, forward);

        return newIndex;
    }

    public void removeIndex(final SqlSession session,
            final int idx) {

        // Removes slot idx and renumbers the rest; here chooseKeyIndex runs before the store is
        // told, unlike in insertIndex.
        indexes = (Index[]) ArrayUtil.resizeArray(indexes, null, idx, -1);

        for (int i = 0; i < indexes.length; i++) {
            indexes[i].setPosition(i);
        }

        chooseKeyIndex();

        if (persistence != null) {
            persistence.resetIndexes(session, indexes);
        }
    }

    final void insertIndex(final SqlSession session,
            final Index newIndex) {

        int position;

        for (position = 0; position < indexes.length; position++) {
            Index currentIndex = indexes[position];

            // Stops at the first index with a larger order value, so the new index goes after any
            // with an equal value. For example, orders 1, 3, 3, 5 and a new 3 give position 3.
            if ((newIndex.getOrderValue() - currentIndex.getOrderValue()) < 0) {
                break;
            }
        }

        indexes = (Index[]) ArrayUtil.resizeArray(indexes, newIndex,
                position, 1);

        for (int i = 0; i < indexes.length; i++) {
            indexes[i].setPosition(i);
        }

        if (persistence != null) {
            try {
                persistence.resetIndexes(session, indexes);
            } catch (SqlException ex) {
                // If the store rejects the new list, the new index is taken out again by its
                // position and the rest are renumbered. The exception is then rethrown without
                // rerunning chooseKeyIndex.
                indexes = (Index[]) ArrayUtil.resizeArray(indexes, null,
                        newIndex.getPosition(), -1);

                for (int i = 0; i < indexes.length; i++) {
                    indexes[i].setPosition(i);
                }

                throw ex;
            }
        }

        chooseKeyIndex();
    }

    final void onKeyColumnsChanged(final int index) {
        // The index argument is not used; all key data is recomputed.
        chooseKeyIndex();

    }

   

    public final void setIndexes(final Index[] indexes) {
        // Replaces the array without renumbering positions, telling the store or rerunning
        // chooseKeyIndex, so the caller must keep those consistent.
        this.indexes = indexes;
    }

   

    public final Object[] newRowArray() {
        return new Object[getTypeCount()];
    }

   

    public final Index newIndex(final SqlSession session,
            final CollationSupport.Collation collationSequence,
            final int[] columnIdx, final boolean[] columnCheckList,
            final boolean[] decl, final boolean boo3, final boolean boo4,
            final boolean boo5) {

        // boo3, boo4 and boo5 are passed as isUnique, isConstraint and forward, in that order.
        return addIndex(session, collationSequence, columnIdx,
                columnCheckList, decl, boo3, boo4, boo5);
    }

   

    public void clearRows(final SqlSession session) {

        PersistentStore2 store = getPersistenceStore(session);

        // Empties the store this session sees for the table, which is the shared persistence store
        // when one is attached.
        store.removeAll();
    }

   

    public void clearStore(PersistentStore2 store) {
        store.removeAll();
    }

   

    public final boolean hasRows(final SqlSession session) {

        if (getIndexCount() == 0) {
            // With no indexes there is nothing to ask, so the table is reported as having rows.
            return true;
        }

        PersistentStore2 store = getPersistenceStore(session);
        Index index = getIndex(0);

        return index.hasRows(store);
    }

    public PersistentStore2 getPersistenceStore(final SqlSession session) {
        // The attached store is used for every session when present; otherwise each session gets
        // its own store for this table from its store collection.
        return persistence == null ? session.sessionData.storeCollection.getStore(this) : persistence;
    }
}
