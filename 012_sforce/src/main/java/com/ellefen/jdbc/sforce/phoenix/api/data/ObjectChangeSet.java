/*
 * Tracks pending changes to cached rows, one cache per row schema, and turns them into insert,
 * delete and update tasks. `registerObject` must run for a schema before `cacheRow` or
 * `buildBatch` use it, because both call `map.get` without a null check. `buildBatch` matches each
 * batch row to a cached row through a `RowKey`, the encoded primary-key values. When no row is
 * cached it can run `fetchRow` and then look in the cache again. It changes the row and its new,
 * updated and deleted flags through the apply and merge helpers. It ends with `collectChanges`,
 * which walks every registered cache, emits tasks for flagged rows and resets their flags.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.io.RecordReader;
import com.ellefen.jdbc.sforce.phoenix.api.io.RowBatch;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ComplexField;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MappingMode;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaObject;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaPath;
import com.ellefen.jdbc.sforce.phoenix.api.query.AndExpression;
import com.ellefen.jdbc.sforce.phoenix.api.query.ColumnExpression;
import com.ellefen.jdbc.sforce.phoenix.api.query.Expression;
import com.ellefen.jdbc.sforce.phoenix.api.query.QueryTree;
import com.ellefen.jdbc.sforce.phoenix.api.query.ValueExpression;
import com.ellefen.jdbc.sforce.phoenix.api.type.BinaryData;
import com.ellefen.jdbc.sforce.phoenix.api.type.DateTime;
import com.ellefen.jdbc.sforce.phoenix.api.type.FormattingStyle;
import com.ellefen.jdbc.sforce.phoenix.api.type.TimeOfDay;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;
import com.ellefen.jdbc.sforce.phoenix.sql.BindingContext;
import com.ellefen.jdbc.sforce.phoenix.sql.BoundValue;
import com.ellefen.jdbc.sforce.phoenix.sql.QueryContext;
import com.ellefen.jdbc.sforce.phoenix.sql.SelectTableCursor;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlSession;
import com.ellefen.jdbc.sforce.phoenix.sql.types.ColumnType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ObjectChangeSet {

    /**
     * Per-schema state: the table meta object, its primary-key columns placed by key ordinal, a
     * lazily resolved query context, and the cached rows keyed by encoded key.
     */
    static class ObjectCache {
        final Table metaObject;
        final ColumnDescriptor[] keyColumns;
        /**
         * Null until the first `getTable` call resolves it through the session's database cache.
         */
        QueryContext table;
        /**
         * Keyed by `RowKey`, whose equality uses only its encoded bytes, so rows with the same key
         * values map to one entry.
         */
        final Map<RowKey, Row>              rowsByKey;

        ObjectCache(Table metaObject) {
            table = null;
            this.rowsByKey = new HashMap<>();
            this.metaObject = metaObject;
            // Starts at one slot and grows to the highest ordinal plus one. Ordinals 0 and 2 give
            // length 3 with slot 1 left null. With no key columns, one null slot remains.
            ColumnDescriptor[] keyColumns = new ColumnDescriptor[1];
            for (ColumnDescriptor column : metaObject.getColumns()) {
                int ordinal = column.getOptions().getPrimaryKeyOrdinal();
                // A column is skipped when its ordinal is negative or when it is indexed.
                if (ordinal <= -1 || column.isIndexed())
                    continue;
                if (ordinal >= keyColumns.length)
                    keyColumns = Arrays.copyOf(keyColumns, ordinal+1);
                keyColumns[ordinal] = column;
            }
            this.keyColumns = keyColumns;
        }

        /**
         * Resolves the query context once and reuses it. The assert requires that the context
         * wraps this same meta object.
         */
        QueryContext getTable(AbstractRestSession restSession) {
            if (table == null) {
                SqlSession session = restSession.getOwnerSession();
                String tableName = metaObject.getName();
                String topLevel = metaObject.getProperties().getName();
                table = (QueryContext)(
                        session.database.cache.lookup(session, tableName,topLevel));
                assert table.table == metaObject;
            }
            return table;
        }
    }

    public void registerObject(Table metaObject) {
        // Registering a schema again does nothing, so the first meta object registered for a
        // schema stays in use.
        Map<RowSchema, ObjectCache> map = this.map;
        if (map.containsKey(metaObject.getSchema()))
            return;
        ObjectCache cache = new ObjectCache(metaObject);
        map.put(metaObject.getSchema(), cache);
    }

    public void commit()
    {
    }

    /**
     * Builds the key from the row's own values. A later row with equal key bytes replaces the
     * earlier one in the cache.
     */
    public void cacheRow(AbstractRestSession restSession, Table metaObject, Row row) {

        ObjectCache cache = map.get(metaObject.getSchema());
        RowKey key = new RowKey(restSession, cache, row);

        cache.rowsByKey.put(key, row);
    }

    /**
     * Holds one `ObjectCache` per row schema. `collectChanges` iterates all of them, so changes
     * from every registered schema end up in each result.
     */
    Map<RowSchema, ObjectCache> map = new HashMap<>();

    /**
     * `hashCode` and `equals` use only `values`, the byte encoding of the key. `keys` keeps the
     * raw values, indexed by key ordinal, for the tasks that `collectChanges` builds.
     */
    static class RowKey {
        final BinaryWriter values;
        final Object[] keys;

        RowKey(AbstractRestSession restSession, ObjectCache cache, Row row) {
            values = new BinaryWriter();
            this.keys = new Object[cache.keyColumns.length];
            Table metaObject = cache.metaObject;

            for (ColumnDescriptor column : cache.keyColumns) {

                // Follows the key column's meta path into the row. A missing leaf gives a null
                // value, and a null writes no bytes.
                Value[] out = resolvePath(row,column.getOptions().getMetaPath().iterator());
                Object value = out[0] == null ? null : column.readValue(restSession, out[0]);

                PxColumn columnKey = column.getOptions();
                // Writes the value only when the column's options object is one of the table's
                // columns, compared by identity. Otherwise both the bytes and the `keys` slot stay
                // empty.
                for (int i = 0 ; i < metaObject.getColumns().length; i++) {
                    if (metaObject.getColumns()[i].getOptions() == columnKey) {
                        keys[column.getPrimaryKeyOrdinal()] = value;
                        writeKeyValue(values,column, value);
                        break;
                    }
                }
            }
            // `finish` runs after every key column is written, so the bytes follow the order of
            // `keyColumns`, which is key-ordinal order.
            values.finish();
        }

        /**
         * Builds the key from a batch row. `keyRow` takes precedence over the row values when
         * present. A key column with no identity match in `inputRows.columns` adds nothing, so the
         * key can end up empty.
         */
        RowKey(ObjectCache cache, RowBatch inputRows, int rowIndex) {
            values = new BinaryWriter();

            Object[] keyRow = inputRows.keyRows[rowIndex];
            Object[] row = inputRows.rows[rowIndex];

            this.keys = new Object[cache.keyColumns.length];

            for (int i = 0 ; i < cache.keyColumns.length; i++) {
                PxColumn cKey = cache.keyColumns[i].getOptions();
                for (int k = 0 ; k < inputRows.columnOrdinals.length; k++) {
                    if (inputRows.columns[k].getColumnDefinition() == cKey) {
                        Object value = keyRow == null ? row[k] : keyRow[k];
                        writeKeyValue(values, inputRows.columns[k], value);
                        keys[inputRows.columns[k].getPrimaryKeyOrdinal()] = value;
                        break;
                    }
                 }
            }
            values.finish();
        }

        /**
         * True when no bytes were written, for example when every key value was null or no key
         * column matched.
         */
        public boolean isEmpty() {
            return values.isEmpty();
        }

        @Override
        public int hashCode() {
            return values.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof RowKey))
                return false;
            return values.equals(((RowKey)obj).values);
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }

    /**
     * Runs a query filtered on the batch row's key values and reads the reader to its end without
     * keeping the rows. `buildBatch` then looks in `rowsByKey` again, so this only helps if
     * reading the rows caches them. Each key column must appear in `columns` by identity, or
     * `rowIndex` ends past the end of `row`.
     */
    private void fetchRow(AbstractRestSession restSession, ObjectCache cache, ColumnMetadata[] columns, Object[] row) {

        QueryContext query = cache.getTable(restSession);
        SelectTableCursor cursor = new SelectTableCursor(query, null, null, null, new BindingContext.BindingSession(restSession.getOwnerSession()));
        QueryTree tree = new QueryTree(cursor);

        Expression pred = null;
        for (int k = 0 ; k < cache.keyColumns.length ; k++) {
           ColumnMetadata column =(ColumnMetadata)cache.keyColumns[k];
           int rowIndex = 0;
           for(ColumnMetadata desc : columns) {
               if (desc == column)
                   break;
               rowIndex++;
           }
           Object value = row[rowIndex];
           FormattingStyle type = restSession.getFactory().getTypeFactory().getType(column.getNativeTypeId());
           ColumnType columnType = (ColumnType) type.getTypeTemplate();
           // match each key column against the value of the batch row
           Expression expr =
               new ValueExpression(
                   21,
                   new ColumnExpression(column),
                   new BoundValue(value, columnType));

           // Key conditions are joined with AND. Key columns (a, b) give (a = ?) AND (b = ?). A
           // table with no key columns gets no filter.
           if (pred != null)
                pred = new AndExpression(pred,expr);
           else
                pred = expr;
        }
        if (pred != null)
            tree.setFilter(pred);
        RecordReader rs = restSession.executeReader(tree,0L,false);
        while (rs.read()) {}
    }

    /**
     * Walks the path segments from `root`. Tuple and List segments step in by index, UDT and Row
     * segments step in by name. The walk stops at the first Simple segment without stepping into
     * it. Returns `{leaf, parent}`. For the path Row "a" then Simple, the result is
     * `{root.getChild("a"), root}`, and an empty path returns `{root, root}`.
     */
    static Value[] resolvePath(Value root, Iterator<MetaPath.ColumnDefinition> it) {
        Value[] values = new Value[2];
        Value value = root;
        Value parent = root;
        boolean more = it.hasNext();
        while (more) {
            MetaPath.ColumnDefinition path = it.next();
            switch (path.kind) {
                case Tuple: {
                    parent = value;
                    value = ((TupleValue) value).getItem(path.index);
                    break;
                }
                case UDT: {
                    parent = value;
                    value = ((UdtValue) value).getChild(path.name);
                    break;
                }
                case List: {
                    parent = value;
                    value = ((ListField)value).getItem(path.index);
                    break;
                }
                case Row: {
                    parent = value;
                    value = ((Row) value).getChild(path.name);
                    break;
                }
                case Simple: {
                    more = false; /* is simple */
                    break;
                }
                default:
                    // Any other segment kind throws error 9981 with the kind's name.
                    throw ErrorFactory.newException(9981, new Object[]{path.kind.toString()});
            }
            // The loop also ends when the segments run out, even if the last one was not Simple.
            more = more & it.hasNext();
        }
        values[0] = value;
        values[1] = parent;
        return values;
    }

    public ResultBatch buildBatch(AbstractRestSession session, RowBatch rowBatch) {

        MetaObject table = rowBatch.table.getMetaObject();
        // Looks the cache up by the batch's meta object, then requires that the cached schema is
        // that same object, by reference, or throws 9982.
        ObjectCache cache = map.get(table);

        int count = 0;

        RowSchema schema = cache.metaObject.getSchema();
        if (schema != table) {
            throw ErrorFactory.newException(9982, new Object[]{
            table.getName(),
            cache.metaObject.getSchema().getName()});
        }
        switch (rowBatch.jobId) {
            case 1: { // insert
                for (int i = 0 ; i < rowBatch.rows.length; i++) {
                    RowKey key  = new RowKey(cache, rowBatch, i);
                    // An empty key skips the lookup, so the row counts as not cached.
                    Row row = key.isEmpty() ? null : cache.rowsByKey.get(key);

                    if (rowBatch.table.getMetaPath() != null) {
                        // not cached yet: read the row so that it gets cached
                        if (row == null) {
                            fetchRow(session, cache, rowBatch.columns, rowBatch.rows[i]);
                            row = cache.rowsByKey.get(key);
                        }

                        // A nested target (the table has a meta path) whose row is still missing
                        // after the fetch fails with 9983, but only when a root path is set.
                        if (row == null && rowBatch.table.getRootPath() != null) {
                            throw ErrorFactory.newException(9983);
                        }
                    }
                    else {
                        // an existing row may only be inserted again after it was deleted
                        if (row != null) {
                            if (!row.isDeleted()) {
                                throw ErrorFactory.newException(9984);
                            }
                            row.setDeleted(false);
                        }
                    }
                    // The row is created if needed and the batch values are applied. `count` grows
                    // by one for each batch row.
                    row = getOrCreateRow(rowBatch, i, cache, row, key);
                    if (row != null) {
                        row.setUpdated(true);
                        ++count;
                    }
                }
                break;
            }

            case 2: { // delete

                // Batch rows are processed from the last index to the first.
                for (int i = rowBatch.rows.length - 1; i >= 0; i--) {
                    RowKey key  = new RowKey(cache, rowBatch, i);
                    Row row = cache.rowsByKey.get(key);

                    // A top-level row that is not cached becomes a placeholder marked deleted.
                    // `collectChanges` then emits a delete from its key alone, without fetching
                    // the row.
                    if (row == null && rowBatch.table.getMetaPath() == null) {
                        row = new Row();
                        row.setDeleted(true);
                        row.setUpdated(true);
                        cache.rowsByKey.put(key, row);
                        ++count;
                    } else {
                        if (row == null) {
                            fetchRow(session, cache, rowBatch.columns, rowBatch.rows[i]);
                            row = cache.rowsByKey.get(key);
                        }

                        // A nested row that is missing after the fetch, or is already deleted,
                        // fails with 9985 naming the operation and the batch index.
                        if (row == null || row.isDeleted()) {
                            throw ErrorFactory.newException(9985, new Object[]{"DELETE", i});
                        }
                        // A queryable target removes fields inside the row through `applyDelete`.
                        // Otherwise the whole row is marked deleted.
                        if (rowBatch.table.isQueryable()) {
                            if (applyDelete(rowBatch, i, row)) {
                                ++count;
                            }
                        } else {
                            row.setDeleted(true);
                            row.setUpdated(true);
                            ++count;
                        }
                    }
                }
                break;
            }
            case 3: { // update

                boolean patchMode = rowBatch.table.getMetaObject().isPatchMode();
                Row patch = null;
                for (int i = 0 ; i < rowBatch.rows.length; i++) {
                    RowKey key  = new RowKey(cache, rowBatch, i);
                    Row row = cache.rowsByKey.get(key);
                    if (row == null) {
                        fetchRow(session, cache, rowBatch.columns, rowBatch.rows[i]);
                        row = cache.rowsByKey.get(key);
                    }

                    if (row == null) {
                        throw ErrorFactory.newException(9985, new Object[]{"UPDATE", i});
                    }
                    // Patch mode gives each batch row a fresh, empty patch row.
                    if (patchMode) {
                        patch = new Row();
                    }
                    if (mergeRow(rowBatch, i, row, patch)) {
                        count++;
                        // A non-empty patch replaces the cached row under the same key, so
                        // `collectChanges` emits the patch as the update instead of the full row.
                        // In patch mode `mergeRow` always returns true, so every patched row is
                        // counted.
                        if (patchMode && patch.size() > 0) {
                            cache.rowsByKey.put(key, patch);
                        }
                    }
                }
                break;
            }

            // Job ids 4 and 5, and any other id, throw 9986 with the operation or id and the
            // schema name.
            case 4:
                throw ErrorFactory.newException(9986, new Object[]{"UPSERT", schema.getName()});

            case 5:
                throw ErrorFactory.newException(9986, new Object[]{"QUERY", schema.getName()});

            default:
                throw ErrorFactory.newException(9986, new Object[]{rowBatch.jobId, schema.getName()});
        }

        return collectChanges(rowBatch, count);
    }

    /**
     * Appends one key value to the key encoding, using the writer of its SQL type. A null maps to
     * `Null` and writes nothing. The value must already have the Java type that the cast expects.
     * An unsupported type throws 9987 with the column and schema names.
     */
    static void writeKeyValue(BinaryWriter writer, ColumnDescriptor column, Object value) {
        ValueType2 sqlType = value == null ? ValueType2.Null : column.getPxSqlType();
        switch (sqlType) {
            case Bit:
            case Boolean: {
                if ((boolean)value)
                    BooleanValue.writeBoolean(writer);
                else
                    BooleanValue2.writeFalse(writer);
                break;
            }
            case Float:
            case Real:
            case Double: {
                DoubleValue.writeDouble(writer, (double)value);
                break;
            }
            case BigInt: {
                LongValue.writeLong(writer, (long)value);
                break;
            }
            case Position:
            case TinyInt:
            case SmallInt:
            case Integer:
                IntegerValue.writeInt(writer, (int)value);
                break;
            case Hierarchy:
            case Other:
            case Char:
            case NVarChar:
            case VarChar:
            case VarCharIgnoreCase:
            case LongVarChar:
            case Clob: {
                VarCharValue.writeVarChar(writer, (String)value);
                break;
            }
            case Decimal:
            case Numeric: {
                DecimalValue.writeDecimal(writer, (BigDecimal)value);
                break;
            }
            case Date: {
                DateValue.writeDate(writer, (DateTime)value);
                break;
            }
            case Timestamp:
            case TimestampWithTimeZone: {
                TimestampValue.writeTimestamp(writer, (DateTime)value);
                break;
            }
            case Time:
            case TimeWithTimeZone: {
                TimeField.writeTime(writer, (TimeOfDay)value);
                break;
            }
            case Raw: {
                RawValue.writeRaw(writer, (BinaryData)value);
                break;
            }
            case VarBinary:
            case LongVarBinary:
            case Blob:
            case Binary: {
                BinaryValue.writeBinary(writer, (BinaryData)value);
                break;
            }
            case JSON: {
                TextValue.writeText(writer, (String) value);
                break;
            }

            case Null:
                break;

            default:
                throw ErrorFactory.newException(9987, new Object[]{column.getName(), column.getBounds().getSchema().getName()});
        }
    }

    /**
     * A new row is marked new and cached under its key before the batch values are applied. The
     * method never returns null.
     */
    public Row getOrCreateRow(RowBatch rowBatch, int rowIndex, ObjectCache cache, Row row, RowKey key) {
        if (row == null) {
            row = new Row();
            row.setNew(true);
            cache.rowsByKey.put(key, row);
        }
        applyRow(rowBatch, rowIndex, row);
        return row;
    }

    /**
     * The first loop looks at columns 1 to `pkColumns.length - 1` whose leaf type is Position in
     * UNWIND tables. `start` moves to the last such column with a non-null value. A null one
     * resets it to 0 and ends the search.
     */
    public boolean applyRow(RowBatch rowBatch, int rowIndex, Row row) {

        boolean result = true;
        int start = 0;
        for (int i = 1; i < rowBatch.pkColumns.length; i++) {
            ColumnMetadata desc = rowBatch.columns[i];
            MetaPath.ColumnDefinition[] tPath = desc.getMetaPath().getSegments();
            if (tPath[tPath.length - 1].sqlType == ValueType2.Position) {
                Object item = rowBatch.rows[rowIndex][i];
                if (desc.getTableDefinition().getMappingMode() == MappingMode.UNWIND) {
                    if (item == null) {
                        start = 0;
                        break;
                    }
                    else {
                        start = i;
                    }
                }
            }
        }

        // Columns `start` to `end - 1` are read into the row, and columns from `end` on are
        // written. With 2 key columns and 5 columns, `end` is 3, so columns 0–2 are read and
        // columns 3–4 written. With only 2 columns, reading stops at index 2.
        final int end = rowBatch.pkColumns.length + 1;

        for (int i = start; i < (end > rowBatch.columns.length ? end - 1 : end); i++) {
            ColumnMetadata desc = rowBatch.columns[i];
            MetaPath.ColumnDefinition[] path = desc.getMetaPath().getSegments();
            // Composite leaves are read only when they sit at `start` itself.
            if ((i > start) && (path[path.length - 1].sqlType == ValueType2.Composite))
                continue;
            result &= row.readRange(path, 0, rowBatch, rowIndex, i);
        }
        for (int i = end; i < rowBatch.columns.length; i++) {
            ColumnMetadata desc = rowBatch.columns[i];
            result &= row.writeRange(desc.getMetaPath().getSegments(), 0, rowBatch, rowIndex, i);
        }
        // The updated flag is set only when every read and write succeeded.
        if (result) {
            row.setUpdated(true);
        }
        return result;
    }

    /**
     * Writes the non-key columns, from the last column down to `start`, either into the row itself
     * or, in patch mode, into `patch`. With 2 key columns and 5 columns, columns 4, 3 and 2 are
     * written. In patch mode `result` stays true.
     */
    public boolean mergeRow(RowBatch rowBatch, int rowIndex, Row row, Row patch) {

        boolean result = true;

        int start = rowBatch.pkColumns.length;

        // When the last key column's parent field is Complex, `start` moves back one so that
        // column is merged too.
        ComplexField complex = rowBatch.pkColumns[start-1].getColumnDefinition().getParentField();
        if (complex != null && complex.metaField.getSqlType() == ValueType2.Complex)
            --start;

        boolean patchMode = patch != null;
        for (int i = rowBatch.columns.length - 1; i >= start; i--) {
            ColumnMetadata desc = rowBatch.columns[i];
            MetaPath.ColumnDefinition[] path = desc.getMetaPath().getSegments();
            if (patchMode) {
                // Resolves the field from the row's and the patch's children named by the first
                // path segment. Only non-null results are added to the patch.
                Value value = patch.resolveField(row.getChild(path[0].name),patch.getChild(path[0].name),path,0, rowBatch, rowIndex, i);
                if (value != null)
                    patch.put(value);
            }
            else {
                result &= row.writeRange(path, 0, rowBatch, rowIndex, i);
            }
        }

        if (patchMode) {
            if (patch.size() > 0) {
                patch.setUpdated(true);
            }
        }
        else {
            if (result) {
                row.setUpdated(true);
            }
        }

        return result;
    }

    public boolean applyDelete(RowBatch rowBatch, int rowIndex, Row row) {

        int start = 0;
        MetaPath.ColumnDefinition[] path = rowBatch.table.getMetaPath().getSegments();
        ValueType2 type = path[path.length - 1].sqlType;

        // for a List or Map target, use the path of the last column instead
        if (type == ValueType2.List || type == ValueType2.Map) {
            path = rowBatch.columns[rowBatch.columns.length -1].getMetaPath().getSegments();
        }

        // Reads the fields from segment 0 of the chosen path. The row is flagged updated only on
        // success.
        boolean result = row.readFields(path, start, rowBatch, rowIndex);
        if (result) {
            row.setUpdated(true);
        }
        return result;
    }

    /**
     * Each cache makes two passes. The first removes deleted rows and emits a delete (task 2, null
     * row) for each one that was not new; a row that is both new and deleted is dropped with no
     * task. The second emits task 1 for new rows and task 3 for updated ones, then clears both
     * flags so a later call does not emit them again. `HashMap` order decides the order of schemas
     * and rows.
     */
    ResultBatch collectChanges(RowBatch rowBatch, int count) {

        List<Integer> tasks = new ArrayList<>();
        List<Object[]> keys = new ArrayList<>();
        List<Value> rows = new ArrayList<>();

        // process deletes
        for (Map.Entry<RowSchema, ObjectCache> entry : map.entrySet()) {

            for (Iterator<Map.Entry<RowKey, Row>> it = entry.getValue().rowsByKey.entrySet().iterator(); it.hasNext();) {
                Map.Entry<RowKey, Row> e2 = it.next();
                if (e2.getValue().isDeleted()) {
                    if (!e2.getValue().isNew()) { // no deletes for new rows
                        tasks.add(2);
                        keys.add(e2.getKey().keys);
                        rows.add(null);
                    }
                    it.remove();
                }
            }

            for (Map.Entry<RowKey, Row> e2 : entry.getValue().rowsByKey.entrySet()) {
                if (!e2.getValue().isUpdated() && !e2.getValue().isNew())
                    continue;

                tasks.add(e2.getValue().isNew() ? 1 : 3);
                keys.add(e2.getKey().keys);
                rows.add(e2.getValue());
                e2.getValue().setUpdated(false);
                e2.getValue().setNew(false);
            }
        }
        // The result carries this batch's meta object and count, even though the tasks can come
        // from every registered schema.
        return new ResultBatch(rowBatch.table.getMetaObject(), count, tasks, keys, rows);
    }
}
