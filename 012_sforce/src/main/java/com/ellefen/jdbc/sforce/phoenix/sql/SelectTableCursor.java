package com.ellefen.jdbc.sforce.phoenix.sql;

import com.ellefen.jdbc.sforce.phoenix.api.IoConnection;
import com.ellefen.jdbc.sforce.phoenix.api.StatefulReader;
import com.ellefen.jdbc.sforce.phoenix.api.io.ReaderState;
import com.ellefen.jdbc.sforce.phoenix.api.io.RowReader;
import com.ellefen.jdbc.sforce.phoenix.api.io.TableIo;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.IoTable;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.RequiredFilter;
import com.ellefen.jdbc.sforce.phoenix.api.query.Condition;
import com.ellefen.jdbc.sforce.phoenix.api.query.IoQuery;
import com.ellefen.jdbc.sforce.phoenix.api.query.QueryNode;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueConverter;
import com.ellefen.jdbc.sforce.phoenix.sql.index.Index;
import com.ellefen.jdbc.sforce.phoenix.sql.index.RowIndex;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.ExecutionContext;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.ExpressionList;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.HashSet;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.KeyedList;
import com.ellefen.jdbc.sforce.phoenix.sql.navigator.IndexCursor;
import com.ellefen.jdbc.sforce.phoenix.sql.navigator.RowCursor;
import com.ellefen.jdbc.sforce.phoenix.sql.persist.PersistentStore2;
import com.ellefen.jdbc.sforce.phoenix.sql.types.ColumnType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *  A cursor that covers a base table. Via openNavigator and the related
 *  methods, it reads the base table through the IO layer and may cache
 *  the results in a temporary table for later use.
 */
public class SelectTableCursor extends BindingSet {

    final IoTable table;           // Base table
    public final QueryContext tableDef;
    public IoQuery query;  // IO query for the base table
    private int[] columnMap;         // Maps table column indexes to query columns
    static final int NO_COLUMN = -1;

    /**
     * Passed to the reader when scanning directly. A non-zero value also
     * makes a scan keep the values read from the reader.
     */
    public long limit;

    /**
     * Passed to the reader when scanning directly.
     */
    public boolean forUpdate;

    float selectivity;          // Estimated selectivity of the IO query

    private boolean indexed;      // If true, we have materialized the rows

    public boolean prepared;      // If true, the IO query and column map are set up

    public boolean useIndexScan;

    int[] keyColumns;           // Column ids in the data of the key columns

    /** Names of the aggregated columns */
    String[] selectedNames = null;

    /** Types of the aggregated columns */

    com.ellefen.jdbc.sforce.phoenix.sql.types.ColumnType[] aggregateTypes = null;

    boolean active = true;

    /** Query parts added through addPending */

    private ArrayList<QueryNode> pending;

    private List<List<RequiredFilter>> keyRows;

    ColumnRef[] columnRefs;


    public SelectTableCursor(ColumnInfoList tableDef, Catalog.ColumnBinding parent, ExecutionContext ctx, Catalog.ColumnBinding[] others, BindingContext.TableIndex tabIndex) {
        super(tableDef, parent, ctx, others, tabIndex);
        this.tableDef = (QueryContext) current;
        this.table = this.tableDef.table;
    }

    @Override
	void resetSorted () {
        // Will now have to rebuild on next call, if the rows are exposed sorted
        if (isSorted()) {
            indexed = false;
        }
    }

    //// === FOR OUR CHILDREN ===

    public Condition getQueryDescriptor() {
        return query.getLeftSide();
    } // getQueryDescriptor

    /**
     * No values are bound for this cursor.
     */
    public Object findColumnValue(String tableName, String columnName) {
        return null;
    }

    public boolean hasFilter() {
        return hasLowerKey || hasUpperKey;
    }

    @Override
	boolean supportsBookmarks() {
        return true;
    } // supportsBookmarks

    //// === INTERNALS ===

    @Override
	boolean isCacheable() {
        return true;
    }

    // === BindingSet BEHAVIOR ===

	@Override
	public void clearState() {
		super.clearState();
	}

	@Override
	public void finishTransaction(boolean commit, boolean transactional) {
		super.finishTransaction(commit, transactional);
	}

    @Override
	public void attachContext(ExecutionContext ctx) {
        super.attachContext(ctx);
    }

	@Override
	public void setFetchSize(int fetchSize) {
		super.setFetchSize(fetchSize);
	}

    @Override
	public void finish() {
        super.finish();
    } // finish

    // === FINDERS ===

	@Override
	public void setParameter(String colName, ColumnRef value) {
		super.setParameter(colName, value);
	}

	@Override
	public ColumnExpression findColumn(String colName) {
		return super.findColumn(colName);
	}

    // === TABLE METADATA ===

    @Override
	public ColumnInfoList getResultSetMetadata() {
        return tableDef;
    } // getResultSetMetadata

    // === CONVERTOR BEHAVIOR ===

    @Override
	public void setConvertors(ExpressionList types) {
        super.setConvertors(types);
    }

    /**
     * Tell our parent what columns are available in this cursor.
     *
     * @param exposed
     * @param tableIndex
     * @param others
     * @return The index after the last column added
     */

    @Override
	public int addColumns(ExpressionList exposed, int tableIndex, HashSet others) {
        // Columns whose name is in others are skipped. The rest are inserted consecutively from
        // tableIndex. For example, tableIndex 5 with 3 columns, one of them skipped, inserts at 5
        // and 6 and returns 7.
        int added = 0;
        ColumnInfoList def = getResultSetMetadata();
        int count = def.getColumnCount();
        for (int i = 0; i < count; ++i) {
            com.ellefen.jdbc.sforce.phoenix.sql.ExpressionNode ce = def.getColumnInfo(i);
            // Names come from columnNames when it is set, otherwise from the column metadata.
            String name = columnNames == null
                    ? ce.getMetadata().name
                    : (String) columnNames.get(i);
            if (null == others || !others.contains(name)) {
                ColumnExpression binding = new ColumnExpression(this, i);
                exposed.add(tableIndex + added++, binding);
            }
        }
        return tableIndex + added;
    } // addColumns

	@Override
	public void addColumnsTo(BindingSet join, ColumnRef term, HashSet matched) {
		super.addColumnsTo(join, term, matched);
	}

    // === RULE PROCESSING ===

	@Override
	public void reset() {
		super.reset();
	}

	@Override
	public ColumnRef getDefaultValue() {
		return super.getDefaultValue();
	}

    @Override
	public void setPredicate(ColumnRef term) {
        super.setPredicate(term);
    }

	@Override
	public void clearFilter() {
		super.clearFilter();
	} // clearFilter

    /**
     * @param joinSets  The set of cursors we can use in our join pipeline
     * @param assumed   The set of values that were assumed in determining that
     * we could use joinSets as our pipeline.
     */
    @Override
	public void setJoins(BindingSet[] joinSets, BindingSet[] assumed) {
        super.setJoins(joinSets, assumed);
    }

    // === EXECUTION ENGINE BEHAVIOR ===

    @Override
	public void init(SqlSession session, OrderSpec collation, OrderSpec[] orderBy) {
        super.init(session, collation, orderBy);
    } // init

    @Override
	public String describeColumn(SqlSession session, int col) {
        return super.describeColumn(session, col);
    }

    public boolean isColumnFilterable(int col) {
        return query.isColumnFilterable(col);
    } // isColumnFilterable

    /**
     * From our parent, add a filter to the IO query
     * @param term
     */
    public void setFilter(Condition term) {
        // The new term is ANDed with the existing left side. The query must already exist.
        Condition oldFilter = query.getLeftSide();
        query.setLeftSide(Condition.conjoin(oldFilter, term));
    } // setFilter

    void addPending(QueryNode count) {
        if (pending == null) {
            pending = new ArrayList<QueryNode>();
        }
        pending.add(count);
    } // addPending


    /**
     * Opens a navigator over this table. Unless the rows are already
     * materialized, this either scans the base table directly or first
     * materializes it into a temporary table.
     */
    @Override
	public RowCursor openNavigator(SqlSession session) {
        // Rows already materialized are served from the current store.
        if (!indexed) {
            // An index scan reads the base table on every open and never sets indexed, so each
            // call runs the IO query again.
            if (useIndexScan) {
                prepareQuery(session);
                RowReader reader = session.getIoFor(table).executeReader(query, limit, forUpdate);
                ScanNavigator navigator = new ScanNavigator(session, this, reader);
                // The navigator is registered with the session state.
                session.state.register(navigator);
                return navigator;
            }
            // After materialize, the super call navigates the temporary store that is now current.
            materialize(session);
       }
        return super.openNavigator(session);
    }

    /**
     * A request to open a raw scan navigator
     *
     * @param io
     *            The IO to read from
     * @param aggregate
     *            The initial reader state, if any
     * @return A cursor over the rows
     */
    public RowCursor openScan(TableIo io, ReaderState aggregate) {
        if (!indexed) {
            prepareQuery(io.getOwnerSession());
            RowReader curs = io
                    .executeReader(query, limit, forUpdate);
            // aggregate must not be null. When it carries a reader, the reader returned by
            // executeReader must be a StatefulReader, or the cast throws.
            if (aggregate.getReader() != null) {
                ((StatefulReader) curs)
                        .setReaderInitialState(aggregate);
            }
            ScanNavigator navigator = new ScanNavigator(io.getOwnerSession(), this, curs);
            io.getOwnerSession().state.register(navigator);
            return navigator;
        }
        return super.openNavigator(io.getOwnerSession());
    } // openScan


    /**
     * A request to open this select as an aggregating cursor
     *
     * @param session
     *            The session to use
     * @param primaryKey
     *            If not null, the columns to read
     * @param names
     *            The names of the aggregated columns
     * @param types
     *            The types of the aggregated columns
     * @return A cursor over the rows
     */

    public RowCursor openAggregateNavigator(SqlSession session,
            boolean[] primaryKey, String[] names,
            com.ellefen.jdbc.sforce.phoenix.sql.types.ColumnType[] types) {
        int sums = null == names ? 0 : names.length;
        if (!prepared) {
            int stdCount = table.getColumnCount();

            // Map from target columns (including aggregated columns) to Query columns
            columnMap = new int[stdCount + sums];
            Arrays.fill(columnMap, NO_COLUMN);
            if (null != primaryKey) {
                // When no aggregates are requested and the caller flagged no column, all
                // primary-key columns are flagged. This writes into the caller's array.
                if (sums == 0) {
                    // With no column selected, read the primary key columns
                    boolean hasNotNull = false;
                    for (boolean element : primaryKey) {
                        if (element) {
                            hasNotNull = true;
                            break;
                        } // if
                    }
                    if (!hasNotNull) {
                        for (int i = 0; i < primaryKey.length; ++i) {
                            if (table.getColumn(i).getPrimaryKeyOrdinal() >= 0) {
                                primaryKey[i] = true;
                            } // if
                        } //for
                    } // if
                } // if

                // primaryKey must have at least as many entries as the table has columns.
                for (int i = 0; i < stdCount; ++i) {
                    if (primaryKey[i]) {
                        ColumnMetadata col = table.getColumn(i);
                        // The map entry records the query column index before addColumn appends
                        // the column. Flagged table columns therefore map to consecutive query
                        // columns in table order.
                        columnMap[i] = query.getColumnCount();
                        query.addColumn(col);
                    } // if
                } // for
            } //if
            for (int i = 0; i < sums; ++i) {
                columnMap[i + stdCount] = NO_COLUMN;
            } //for
        } // if
        selectedNames = names;
        aggregateTypes = types;
        // prepared is set even when preparation was skipped. A later prepareQuery will then keep
        // this query and column map.
        prepared = true;
        // Always reads with no limit and not for update, whatever the limit and forUpdate fields
        // say.
        RowReader reader = session.getIoFor(table).executeReader(query, 0L, false);
        ScanNavigator navigator = new ScanNavigator(session, this, reader,
                sums);
        session.state.register(navigator);
        return navigator;
    } // openAggregateNavigator


    /**
     * Reads all rows of the base table into a temporary store and makes that
     * store the current one.
     */
	public void materialize(SqlSession session) {
        final int INITIAL_ROWS = 2;
        // Phase 1: determine the definition of the rows in the temporary store
        KeyedList targetDef =
                new KeyedList();
        com.ellefen.jdbc.sforce.phoenix.sql.types.ColumnType[] columnTypes = tableDef.columnTypes;
        int sz = tableDef.columnCount;
        for (int i = 0; i < sz; ++i) {
            com.ellefen.jdbc.sforce.phoenix.sql.ExpressionNode def = tableDef.getColumnInfo(i);
            targetDef.put(def.getKey(), def);
        }
        Catalog.Collation defaultCollation = session.database.storage.getCollation();
        int[] colIndexes = tableDef.columnIndexes;
        ScanContext dep = new ScanContext(session.database,
                defaultCollation, INITIAL_ROWS, columnTypes, targetDef, colIndexes);
        // Key columns are set only when they were given.
        if (null != keyColumns)
            dep.setKeyColumns(session, keyColumns);
        // The store is created before the query is prepared and is linked back to the scan
        // context.
        PersistentStore2 persist = session.resultManager.createStore(dep, true);
        dep.store = persist;
        // prepareQuery must run before the read loop, because the loop relies on columnMap.
        prepareQuery(session);
        // Phase 2: read in all data from the IO channel into the
        // temporary store.
        RowReader reader = session.getIoFor(table).executeReader(query, 0L, false);
        try {
        while (reader.read()) {
            Object[] rowData = new Object[sz];
            for (int i = 0; i < sz; ++i) {
                // columnMap is indexed by tableDef column, so it must have at least
                // tableDef.columnCount entries. Columns left out of the query stay null.
                int src = columnMap[i];
                if (src != NO_COLUMN) {
                    rowData[i] = reader.getData(src);
                }
            }
            CachedRow row = (CachedRow) persist.create(session, rowData, false);
            persist.insert(session, row);
        } // while
        } finally {
            reader.close();
        }

        // The temporary store becomes current only after all rows are loaded.
        current = dep;

        // Phase 3: mark that we've successfully indexed the rows.
        indexed = true;
    } // materialize

    // === HOOKS FOR SUBCLASSES ===

    public void openReader(SqlSession session) {
        // query must already be prepared. Each row is loaded through loadRow, which drops rows
        // matching ones already stored.
        RowReader reader = session.getIoFor(table).executeReader(query, 0L, false);
        while (reader.read()) {
            loadRow(session, reader);
        } // while
        reader.close();
    } // openReader


    /**
     * Open a reader only, bypassing the temporary store.
     *
     * @param session
     *            The session to use to get the reader from.
     * @return A reader.
     */
    public RowReader openReaderOnly(SqlSession session) {
        // query must already be prepared. The caller owns the reader and must close it.
        return session.getIoFor(table).executeReader(query, 0L, false);
    } // openReaderOnly


    /**
     * Given a reader and a column def, get the column value.
     *
     * @param session
     *            the current session
     * @param reader
     *            The reader
     * @param column
     *            The column def
     * @return The actual column
     */
    public Object getColumnValue(SqlSession session,
            RowReader reader, ColumnMetadata column) {
        // Columns outside the query map to NO_COLUMN, which is then passed to getData as an index.
        int index = columnMap[column.getIndex()];
        return reader.getData(index);
    } // getColumnValue


    /**
     * Load the current row of the reader into the current store.
     *
     * @param session
     *            The session to use
     * @param reader
     *            The reader to use
     */
    public void loadRow(SqlSession session,
            RowReader reader) {
        // Uses the column count of the current store, so prepareIndex or materialize must have
        // made the temporary store current first.
        int sz = current.columnCount;
        Object[] rowData = new Object[sz];
        for (int i = 0; i < sz; ++i) {
            int src = columnMap[i];
            if (src != NO_COLUMN) {
                rowData[i] = reader.getData(src);
            } // if
        } // for
        // reuse is true here, so rows matching one already stored are not inserted twice.
        storeRow(session, rowData, true);
    } // loadRow


    /**
     * Creates an empty temporary store and makes it the current one.
     *
     * @param session
     *            The session to use
     */
    public void prepareIndex(SqlSession session) {
        final int INITIAL_ROWS = 2;
        // Build the store all of our rows will be stored into
        KeyedList targetDef =
                new KeyedList();
        com.ellefen.jdbc.sforce.phoenix.sql.types.ColumnType[] columnTypes = tableDef.columnTypes;
        int sz = tableDef.columnCount;
        for (int i = 0; i < sz; ++i) {
            com.ellefen.jdbc.sforce.phoenix.sql.ExpressionNode def = tableDef.getColumnInfo(i);
            targetDef.put(def.getKey(), def);
        }
        Catalog.Collation defaultCollation = session.database.storage.getCollation();
        int[] colIndexes = tableDef.columnIndexes;
        ScanContext dep = new ScanContext(session.database,
                defaultCollation, INITIAL_ROWS, columnTypes, targetDef, colIndexes);
        // The new store is empty. Rows are added later through storeRow or loadRow.
        dep.store = session.resultManager.createStore(dep, true);
        current = dep;
    } // prepareIndex


    /**
     * Actually store the row in the cached table.
     *
     * @param session
     *            The session to get the row
     * @param rowData
     *            The data to store
     * @param reuse
     *            If true, the row is not stored when the primary index
     *            already holds a matching row
     */
    public void storeRow(SqlSession session, Object[] rowData, boolean reuse) {
        // With reuse set, a row whose primary-index lookup finds a match is dropped without
        // notice.
        if (reuse && current.getPrimaryIndex().lookup(session, current.store, rowData).hasNext()) {
            return;
        } // if
        CachedRow row = (CachedRow) current.store.create(session, rowData, false);
        current.store.insert(session, row);
    } // storeRow


    /**
     * Marks the rows as materialized.
     *
     * @param session
     */
    public void markIndexed(SqlSession session) {
        // Sets only the flag. The caller must already have loaded the rows into the current store.
        indexed = true;
    } // markIndexed

    // === INTERNALS ===

    /**
     * Prepare the IO query and the column map, unless already done.
     */
    void prepareQuery(SqlSession session) {
        // Only primary-key columns and referenced columns are added to the query. For example,
        // with four columns, the key at 0 and column 2 referenced, columnMap becomes {0, -1, 1,
        // -1}.
        if (!prepared) {
            // Construct IO query
            query = new IoQuery(this);
            int sz = table.getColumnCount();
            columnMap = new int[sz];
            for (int i = 0; i < sz; ++i) {
                ColumnMetadata col = table.getColumn(i);
                if (col.getPrimaryKeyOrdinal() >= 0 || referenced[i]) {
                    columnMap[i] = query.getColumnCount();
                    query.addColumn(col);
                } else {
                    columnMap[i] = NO_COLUMN;
                } // if
            }
            buildConditions(session);
        } // if
        // Once set, later calls reuse the query and map. resetQuery clears the flag so the next
        // call rebuilds both.
        prepared = true;
    }

    private void buildConditions(SqlSession session) {
        // Set up conditions to build IO query
        Condition indexExpr = indexConditions[0].buildFilter(session);
        if (indexConditions.length > 1) {
            for (int i = 1; i < indexConditions.length; ++i) {
                indexExpr = Condition.disjoin(indexExpr, indexConditions[i]
                        .buildFilter(session));
            }
        }
        Condition keyExpr = null;
        if (!hasLowerKey && !hasUpperKey) {
            keyExpr = keyConditions[0].buildFilter(session);
            for (int i = 1; i < keyConditions.length; ++i) {
                keyExpr = Condition.disjoin(keyExpr, keyConditions[i]
                        .buildFilter(session));
            } // for
        }
        // The index filter and the key filter are ANDed. If both are null, the query sides are
        // left as they were.
        Condition both = Condition.conjoin(indexExpr, keyExpr);
        if (both != null) {
            // Both sides get the same condition. mergeFilter later builds the left side from the
            // right one, so the right side keeps these base conditions.
            query.setLeftSide(both);
            query.setRightSide(both);
        }
    }
    /**
     * Starts a new IO query with the current conditions.
     * @param session
     */
    void resetQuery(SqlSession session) {
        // Clearing prepared makes the next prepareQuery build a fresh query and column map. The
        // column map is left as it was until then.
        prepared = false;
        query = new IoQuery(this);
        buildConditions(session);
    } // resetQuery

    /**
     * Calls {@link IoQuery#buildChildren(java.util.List)}
     * and then
     * {@link IoQuery#parseChildren(java.util.List)} on the
     * current query. It then sets the selectivity according to what the query
     * reports and the number of conditions that were passed.
     *
     * @param conditions
     *            The conditions to convert into IO conditions. This list may
     *            be modified by the query
     */
    void replaceKeys(List<RelationLink> conditions) {
        // conditions may be shortened by the query, and the selectivity is the fraction it
        // consumed.
        int original = 0;
        if (conditions != null) {
            original = conditions.size();
            query.buildChildren(conditions);
            query.parseChildren(conditions);
        }
        query.prepareColumns();
        // With null or empty conditions the selectivity is 1.
        if (original == 0) {
            selectivity = 1F;
        } else {
            // For example, 4 conditions with 1 left over give 0.75. If the query has children,
            // that becomes 0.15 at width 0, 0.525 below width 100, and 0.675 otherwise.
            selectivity = (float) (original - conditions.size()) / original;
            // Narrower queries get a better selectivity
            int width = query.getWidth();
            if (query.getChildCount() > 0)	{
                if (width == 0)
                    selectivity *= 0.2F;
                else if (width < 100)	{
                    selectivity *= 0.7F;
                } else
                    selectivity *= 0.9F;
            } // if
        } // if
    } // replaceKeys


    /**
     * Prepares the IO query and combines the given filter with its
     * right side.
     *
     * @param session
     *            The session to prepare
     * @param filter
     *            The filter to add
     */
    public void mergeFilter(SqlSession session, Condition filter) {
        prepareQuery(session);
        // A null filter leaves the left side unchanged.
        if (filter != null) {
            // The filter is ANDed with the right side, which holds the base conditions, not with
            // the current left side. Each call therefore replaces an earlier merged filter instead
            // of adding to it.
            filter = Condition.conjoin(query.getRightSide(), filter);
            if (filter != null)
                query.setLeftSide(filter);
        } // if
    } // mergeFilter

    void prepareColumns(SqlSession session, boolean batching) {
        // Order is visitor, then read, then final visitor. batching chooses readNext over
        // readRows.
        query.acceptVisitor(session);
        if (batching) {
            query.readNext(session, null, null);
        } else {
            query.readRows(session, null, null);
        } // if
        query.acceptVisitorFinal(session);
        prepared = true;
    } // prepareColumns

    // === RowNavigator Implementation ===

    /**
     * Loads all rows from the reader into a temporary index on the row
     * number and navigates that index.
     */
    static class IndexNavigator implements RowCursor {

        // We delegate to the following parts of the SelectTableCursor
        SqlSession session;
        int rowId;
        IndexCursor cursor;

        PersistentStore2 store;
        Object[] rowValues;
        CachedRow currentRow;
        boolean beforeFirst;

        SelectTableCursor owner;
        RowReader reader;
        final Object[] sourceValues;
        final int sourceCount;

        IndexRangeCondition[] conditions;

        RowIndex tempIndex;

        /**
         * Loads every row from the reader during construction, numbering them from 0 in read
         * order.
         */
        IndexNavigator(SqlSession session, SelectTableCursor owner, RowReader reader) {
            this.rowId = owner.rowId;

            this.session = session;
            this.owner = owner;
            this.rowValues = owner.defaultRow;
            this.beforeFirst = true;
            this.reader = reader;
            this.sourceCount = owner.query.getColumnCount();
            this.sourceValues = new Object[sourceCount];
            this.conditions = owner.indexConditions;

            QueryContext tableDef = owner.tableDef;
            Catalog.Collation coll = tableDef.getCollation();

            // Open the internal store to make a temporary index
            store = tableDef.newStore(session);

            int[] cols = {
                3
            };
            boolean[] desc = new boolean[cols.length];
            ColumnType[] types = new ColumnType[cols.length];
            types[0] = ColumnType.ROW_ID;
            Catalog.Collation tempCollation = session.database.storage.createCollation("IDX", coll,
                    tableDef.indexColumns, 20);
            long tempIndexId = session.database.idSequence.nextId();

            tempIndex = new RowIndex(tempCollation, tempIndexId,
                    tableDef, cols, desc, desc, types, false, false, false, false);

            // Load the entire temporary table using the reader
            int rowIndex = 0;
            while (reader.read()) {
                for (int i = 0; i < sourceCount; ++i) {
                    sourceValues[i] = reader.getData(i);
                }
                // Each row array is sized to the base table's column count and filled through the
                // owner's column map.
                rowValues = new Object[owner.table.getColumnCount()];
                for (int i = 0; i < owner.columnMap.length; ++i) {
                    int map = owner.columnMap[i];
                    if (map != SelectTableCursor.NO_COLUMN)
                        rowValues[i] = sourceValues[map];
                }
                IndexedRow row = new IndexedRow(owner.tableDef, rowValues, rowIndex++, store);
                tempIndex.insertRow(session, store, row);
            } // while
        } // IndexNavigator

        @Override
        public CachedRow nextEntry() {
            return null;
        } // nextEntry

        @Override
        public Object[] currentValues() {
            return null;
        } // currentValues

        @Override
        public boolean hasNext() {
            return false;
        } // hasNext

        @Override
        public void rewind() {

        } // rewind

        @Override
        public boolean advanceTo(boolean[] continued) {
            return false;
        }

        @Override
        public void release() {
            if (reader != null)
                reader.close();
        } // release

        @Override
        public long getPosition() {
            return 0L;
        } // getPosition

        @Override
        public boolean isBeforeFirst() {
            return false;
        } // isBeforeFirst

        @Override
        public boolean next() {
            if (beforeFirst) {
                beforeFirst = false;
                // The index cursor is opened lazily on the first next.
                openIndexCursor();
            } // if

            while (true) {
                currentRow = cursor.nextEntry();
                if (currentRow == null) {
                    // The cursor is released once it runs out of rows.
                    cursor.release();
                    return false;
                }
                rowValues = currentRow.values;

                // Check other condition?
                ColumnRef other = conditions[0].otherCondition;
                if (other != null && !other.matches(session))
                    continue;
                return true;
            } // while
        } // next

        @Override
        public CachedRow getCurrentRow() {
            return currentRow;
        } // getCurrentRow

        @Override
        public Object[] getRowValues() {
            return rowValues;
        } // getRowValues

        @Override
        public Object getValue(int col) {
            return rowValues == null ? null : rowValues[col];
        } // getValue

        @Override
        public void setValues(Object[] values) {
            // Silently ignored
        }

        @Override
        public Object getSortKey() {
            return null;
        }

        /**
         * Releases the cursor and sets beforeFirst, so the next call to next reopens over the same
         * loaded rows without reading the reader again.
         */
        @Override
        public void reset() {
            if (cursor != null) {
                cursor.release();
            }
            cursor = null;
            rowValues = owner.defaultRow;
            currentRow = null;
            beforeFirst = true;
        }

        @Override
        public int getRowId() {
            return rowId;
        }

        /**
         * Opens a cursor on the temporary index
         */
        protected void openIndexCursor() {
            // The scan is limited to the owner's current bounds.
            cursor = tempIndex.openCursor(session, store, owner.bounds);
        } // openIndexCursor

        @Override
        public void stopAfterFilter() {
            // Ignore
        }

    } // IndexNavigator

    /**
     * Loads all rows from the reader into a temporary store and navigates
     * that store through its primary index.
     */
    static class SnapshotNavigator implements RowCursor {

        // We delegate to the following parts of the SelectTableCursor
        SqlSession session;
        int rowId;
        IndexCursor cursor;

        PersistentStore2 store;
        Object[] rowValues;
        CachedRow currentRow;
        boolean beforeFirst;

        SelectTableCursor owner;
        RowReader reader;
        final Object[] sourceValues;
        final int sourceCount;

        IndexRangeCondition[] conditions;

        ScanContext tempState;
        QueryContext tableDef;

        Index index;

        /**
         * Loads every row into a fresh temporary store during construction. Duplicate rows are all
         * inserted.
         */
        SnapshotNavigator(SqlSession session, SelectTableCursor owner, RowReader reader) {
            this.rowId = owner.rowId;

            this.session = session;
            this.owner = owner;
            this.rowValues = owner.defaultRow;
            this.beforeFirst = true;

            this.reader = reader;
            this.sourceCount = owner.query.getColumnCount();
            this.sourceValues = new Object[sourceCount];
            this.conditions = owner.indexConditions;

            this.tableDef = owner.tableDef;
            final int INITIAL_ROWS = 2;
            // Initialize the scan context
            KeyedList targetDef =
                    new KeyedList();
            com.ellefen.jdbc.sforce.phoenix.sql.types.ColumnType[] columnTypes = tableDef.columnTypes;
            int sz = tableDef.columnCount;
            for (int i = 0; i < sz; ++i) {
                com.ellefen.jdbc.sforce.phoenix.sql.ExpressionNode def = tableDef.getColumnInfo(i);
                targetDef.put(def.getKey(), def);
            }
            Catalog.Collation defaultCollation = session.database.storage.getCollation();
            int[] colIndexes = tableDef.columnIndexes;
            tempState = new ScanContext(session.database,
                    defaultCollation, INITIAL_ROWS, columnTypes, targetDef, colIndexes);
            store = session.resultManager.createStore(tempState, true);
            tempState.store = store;

            // Read in all of the data from the reader and set it into the temp
            // structure
            while (reader.read()) {
                Object[] rowData = new Object[sz];
                for (int i = 0; i < sz; ++i) {
                    int src = owner.columnMap[i];
                    if (src != SelectTableCursor.NO_COLUMN) {
                        rowData[i] = reader.getData(src);
                    }
                }
                CachedRow lookup = (CachedRow) store.create(session, rowData, false);
                store.insert(session, lookup);
            }

            // The primary index is taken after loading so that it covers every inserted row.
            index = tempState.getPrimaryIndex();
        }

        @Override
        public CachedRow nextEntry() {
            return null;
        } // nextEntry

        @Override
        public Object[] currentValues() {
            return null;
        } // currentValues

        @Override
        public boolean hasNext() {
            return false;
        } // hasNext

        @Override
        public void rewind() {

        } // rewind

        @Override
        public boolean advanceTo(boolean[] continued) {
            return false;
        }

        @Override
        public void release() {
            if (reader != null)
                reader.close();
        } // release

        @Override
        public long getPosition() {
            return 0L;
        } // getPosition

        @Override
        public boolean isBeforeFirst() {
            return beforeFirst;
        } // isBeforeFirst

        @Override
        public boolean next() {
            if (beforeFirst) {
                beforeFirst = false;
                openIndexCursor();
            } // if

            while (true) {
                currentRow = cursor.nextEntry();
                if (currentRow == null) {
                    cursor.release();
                    return false;
                }
                rowValues = currentRow.values;

                // Check other condition?
                ColumnRef other = conditions[0].otherCondition;
                if (other != null && !other.matches(session))
                    continue;
                return true;
            } // while
        } // next

        @Override
        public CachedRow getCurrentRow() {
            return currentRow;
        } // getCurrentRow

        @Override
        public Object[] getRowValues() {
            return rowValues;
        } // getRowValues

        @Override
        public Object getValue(int col) {
            return rowValues == null ? null : rowValues[col];
        } // getValue

        @Override
        public void setValues(Object[] values) {
            // Silently ignored
        }

        @Override
        public Object getSortKey() {
            return null;
        }

        /**
         * Releases the cursor and sets beforeFirst, so the next call to next reopens the primary
         * index over the stored rows.
         */
        @Override
        public void reset() {
            if (cursor != null) {
                cursor.release();
            }
            cursor = null;
            rowValues = owner.defaultRow;
            currentRow = null;
            beforeFirst = true;
        }

        @Override
        public int getRowId() {
            return rowId;
        }

        /**
         * Opens a cursor on the primary index of the temporary store
         */
        protected void openIndexCursor() {
            cursor = index.openCursor(session, store, owner.bounds);
        } // openIndexCursor

        @Override
        public void stopAfterFilter() {
            // Ignore
        }

    } // SnapshotNavigator

    /**
     * Navigates the rows of a reader directly, applying the conditions
     * while scanning.
     */
    class ScanNavigator implements RowCursor {

        // We delegate to the following parts of the SelectTableCursor
        SqlSession session;
        int rowId;
        Object[] rowValues;
        CachedRow currentRow;
        long rowNumber;
        boolean beforeFirst;

        SelectTableCursor owner;
        RowReader reader;
        Object[] sourceValues;
        final int sourceCount;
        IndexRangeCondition[] conditions;

        int aggregateCount;

        public boolean streaming;

        private ScanNavigator(SqlSession session, SelectTableCursor owner, RowReader reader) {
            this(session, owner, reader, 0);
        }

        /**
         * sourceValues is allocated lazily in next, and only when values must be kept.
         */
        private ScanNavigator(SqlSession session, SelectTableCursor owner, RowReader reader, int aggregates) {
            this.rowId = owner.rowId;
            this.session = session;
            this.owner = owner;
            // getValue returns default-row values until the first row is read.
            this.rowValues = owner.defaultRow;
            this.beforeFirst = true;

            this.reader = reader;
            this.sourceCount = owner.query.getColumnCount();
            this.conditions = owner.indexConditions;
            this.aggregateCount = aggregates;
            this.streaming = true;
        } // ScanNavigator

        // === RowCursor methods ===

        public Object getAggregate(int i) {
            // Valid only after next has read a row with aggregates, because sourceValues stays
            // null until then.
            return sourceValues[i + sourceCount];
        } // getAggregate

        @Override
        public CachedRow nextEntry() {
            return null;
        } // nextEntry

        @Override
        public Object[] currentValues() {
            return null;
        } // currentValues

        @Override
        public boolean hasNext() {
            return false;
        } // hasNext

        @Override
        public void rewind() {
        } // rewind

        @Override
        public boolean advanceTo(boolean[] continued) {
            return false;
        }

        @Override
        public void release() {
            if (reader != null) {
                reader.close();
            }
        }

        @Override
        public boolean isBeforeFirst() {
            return false;
        } // isBeforeFirst

        @Override
        public boolean next() {
            // Returns false once the reader is exhausted. The reader is closed only by release.
            while (reader.read()) {
                // Values are copied into sourceValues only when aggregates are read or a limit is
                // set. Otherwise each mapped column is read straight from the reader further down.
                // The copy is needed because fireTriggers and getAggregate read sourceValues.
                boolean writeableReader = aggregateCount > 0 || owner.limit != 0L; // Store values that might be needed
                if (writeableReader) {
                    // The array is allocated once and reused for every row. It has sourceCount
                    // slots for query columns followed by aggregateCount slots for aggregates.
                    if (sourceValues == null)
                        sourceValues = new Object[sourceCount + aggregateCount];
                    for (int i = 0; i < sourceCount; ++i) {
                        sourceValues[i] = reader.getData(i);
                    }
                } // if
                // Snapshot most recent update
                if (owner.query.isGrouped)	{
                    tableDef.setLastModified(reader.getLastModifiedTime());
                }
                // A non-zero limit also makes writeableReader true, so sourceValues is already
                // filled for this row when the triggers see it.
                if (owner.limit != 0L) {
                    tableDef.fireTriggers(session, sourceValues);
                }
                // The deleted-row skip comes after the last-modified snapshot and the triggers, so
                // both of those still see rows the distinct query then drops.
                if (owner.query.isDistinct && reader.isRowDeleted()) {
                    continue;
                }
                if (aggregateCount > 0) {
                    // The loop runs over selectedNames, so aggregateTypes must be at least as
                    // long. openAggregateNavigator passes names.length as the aggregate count,
                    // which keeps this loop within the array.
                    for (int i = 0; i < owner.selectedNames.length; ++i) {
                        ColumnType type = owner.aggregateTypes[i];
                        // Aggregates go after the query columns, at sourceCount + i. For example,
                        // with 3 query columns the first aggregate lands at index 3, which is
                        // where getAggregate(0) reads it.
                        sourceValues[sourceCount + i] = reader.getDataForAggregatedColumn(
                                sourceCount + i, type);
                    } // for
                } // if
                // A fresh array is built per row, so values a caller kept from an earlier row are
                // not overwritten.
                rowValues = new Object[owner.table.getColumnCount()];
                for (int i = 0; i < owner.columnMap.length; ++i) {
                    int map = owner.columnMap[i];
                    if (map != SelectTableCursor.NO_COLUMN)
                        if (writeableReader) {
                            rowValues[i] = sourceValues[map];
                        } else {
                            rowValues[i] = reader.getData(map);
                        } // writeableReader
                } // for

                currentRow = new CachedRow(owner.tableDef, rowValues);
                // rowNumber advances before the conditions below are checked. Rows rejected later
                // still use up a number, so the ids of returned rows can have gaps.
                currentRow.setRowId(rowNumber++);

                // After stopAfterFilter, every row the reader yields is returned without checking
                // the other or start conditions.
                if (!streaming) {
                    return true;
                }

                // Check other condition?
                ColumnRef other = conditions[0].otherCondition;
                if (other != null && !other.matches(session))
                    continue;

                boolean noClipping = true;
                if (conditions[0].startConditions != null) {
                    // Null entries are ignored. A single failing start condition rejects the row.
                    for (ColumnRef cmp : conditions[0].startConditions) {
                        if (cmp != null && !cmp.matches(session)) {
                            noClipping = false;
                            break;
                        } // if
                    } // for
                } // if

                if (noClipping) {
                    return true;
                } // if
            }// while
            return false;
        } // next

        @Override
        public CachedRow getCurrentRow() {
            return currentRow;
        } // getCurrentRow

        @Override
        public Object[] getRowValues() {
            return rowValues;
        } // getRowValues

        @Override
        public Object getValue(int col) {
            return rowValues == null ? null : rowValues[col];
        } // getValue

        @Override
        public void setValues(Object[] values) {
            // Silently ignored
        }

        @Override
        public long getPosition() {
            // Packs the page index of the current store into the high 32 bits and the row id into
            // the low 32 bits. For example, page 2 and row 5 give (2 << 32) + 5 = 8589934597.
            // Positions from different pages stay distinct only while row ids stay below 2^32.
            return currentRow == null ? 0L : (((long) owner.current.getPageIndex()) << 32)
                    + currentRow.getRowId();
        }

        @Override
        public Object getSortKey() {
            // The sort key is the packed position, so rows sort by page first and then by scan
            // order.
            return currentRow == null ? null : ValueConverter.cachedLong(getPosition());
        }

        @Override
        public void reset() {
        }

        @Override
        public int getRowId() {
            return rowId;
        }

        @Override
        public void stopAfterFilter() {
            // Switches next to returning raw rows, leaving filtering to the caller.
            streaming = false;
        }
    } // ScanNavigator

    @Override
    public void addConditions(SqlSession session, List<RelationLink> conditions) {
        if (null != this.indexConditions) {
            // Each index condition adds its own relations to the list.
            for (IndexRangeCondition cond : indexConditions) {
                cond.addConditions(session, conditions, this);
            } // for
        } // if
    } // addConditions

    public void closeCursor() {
        // Releases the store of whatever context is current, which is the temporary store after
        // materialize or prepareIndex.
        current.releaseStore(current.store);
    }

    /**
     * Set the given predicate into the IO query representing this table.
     *
     * @param session
     *            The session to execute for
     * @param predicate
     *            The predicate to set
     */
    public void applyPredicate(SqlSession session, ColumnRef predicate) {
        // Replaces the left side instead of ANDing with it, unlike setFilter.
        Condition filter = predicate.toExpression(session, this);
        query.setLeftSide(filter);
    } // applyPredicate

    /**
     * Set up the column map so that query columns match the column indexes
     * of the table
     *
     * @param session
     *            The session to use
     */
    public void useRawColumns(SqlSession session) {
        assert query != null;
        int sz = table.getColumnCount();
        columnMap = new int[sz];
        for (int i = 0; i < sz; ++i) {
            if (table.getColumn(i).getPrimaryKeyOrdinal() >= 0 || referenced[i]) {
                // This is an identity map, so query columns must sit at the same positions as the
                // table columns.
                columnMap[i] = i;
            } else {
                columnMap[i] = NO_COLUMN;
            } // if
        } // for
        // Setting prepared stops prepareQuery from replacing this map.
        prepared = true;
    } // useRawColumns

    @Override
	public String getPrimaryTableName() {
        return table.getPrimaryTableName();
    } // getPrimaryTableName

    List<List<RequiredFilter>> getKeyRows(SqlSession session) {
        if (keyRows == null) {
            IoConnection io = (IoConnection) session
                    .getIoFor(table);
            // Fetched on the first call and cached. getIoFor must return an IoConnection here.
            keyRows = table
                    .getRequiredFilterGroups(io);
        } // if
        return keyRows;
    } // getKeyRows

    /**
     * Called before the planning phase
     */
    void beforePlanning(SqlSession session, JoinPlanner planner) {
        // Each index condition is visited before planning.
        for (IndexRangeCondition cond : indexConditions)
            cond.visitPre(session, planner);
    } // beforePlanning

    /**
     * Called after the planning phase
     */
    void afterPlanning(SqlSession session, JoinPlanner planner) {
        // Each index condition is visited after planning.
        for (IndexRangeCondition cond : indexConditions)
            cond.visitPost(session, planner);
    } // afterPlanning

} // SelectTableCursor
