/*
 * Flattens tree-shaped row values into result rows for a query: for every column, parseValue walks
 * an encoded path from the loaded row down to a value, buildRow stores these values in columnData,
 * and getData converts them on request. A stack of PathLevel entries records, per depth, the
 * container visited there and the child index selected in it. advanceLevels steps these indexes,
 * so one loaded row whose root path reaches into collections can yield several result rows. read
 * applies offset and limit, and readRow chooses between streaming expansion, root-path expansion
 * and one result row per loaded row. Subclasses supply rows through loadNextRow, and child readers
 * receive each new root row through setRootData.
 */
package com.ellefen.jdbc.sforce.phoenix.api;

import com.ellefen.jdbc.sforce.externals.org.apache.http.Header;
import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.core.Encodings;
import com.ellefen.jdbc.sforce.phoenix.api.data.CollectionValue;
import com.ellefen.jdbc.sforce.phoenix.api.data.ListField;
import com.ellefen.jdbc.sforce.phoenix.api.data.MapField;
import com.ellefen.jdbc.sforce.phoenix.api.data.MapValue;
import com.ellefen.jdbc.sforce.phoenix.api.data.Row;
import com.ellefen.jdbc.sforce.phoenix.api.data.SetField;
import com.ellefen.jdbc.sforce.phoenix.api.data.TupleValue;
import com.ellefen.jdbc.sforce.phoenix.api.data.UdtValue;
import com.ellefen.jdbc.sforce.phoenix.api.data.Value;
import com.ellefen.jdbc.sforce.phoenix.api.data.ValueFactory;
import com.ellefen.jdbc.sforce.phoenix.api.io.RecordReader;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnDef;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MappingMode;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaPath;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaTable;
import com.ellefen.jdbc.sforce.phoenix.api.query.QueryTree;
import com.ellefen.jdbc.sforce.phoenix.api.type.TypeInfo;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.TimeConverter;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.TimestampConverter;
import com.ellefen.jdbc.sforce.phoenix.convert.ConversionErrors;
import com.ellefen.jdbc.sforce.phoenix.sql.types.SqlTypeInfo;
import com.ellefen.portal.api.LoggerAPI;

import java.sql.Types;
import java.text.ParseException;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

/**
 * Subclasses provide loadNextRow and may override the path, header, default-value and cache-key
 * hooks; offset and limit handling, path parsing and row building are done here.
 */
public abstract class AbstractRowReader extends AbstractPagedReader {

    /**
     * Placeholders that defaultValueFor returns in UNWIND mode, indexed by the type code taken
     * from the path; slot 0 holds null, and the other slots hold values of the shown kinds named
     * NULL.
     */
    private final static Value[] defaultNullValues = {
            null,
            new UdtValue("NULL"),
            new UdtValue("NULL"),
            new TupleValue("NULL"),
            new SetField("NULL"),
            new ListField("NULL"),
            new MapField("NULL")
    };

    /**
     * Readers that share this reader's root row; setRootData hands every new row down to them
     * recursively, and getChild and getReader index this array directly.
     */
    protected AbstractRowReader[] childReaders = null;
    /**
     * One slot per query field followed by one per query alias; buildRow fills the first
     * getFieldCount slots on each row, and getData and getDataForAggregatedColumn read them by
     * index.
     */
    protected final Value[] columnData;

    /**
     * Selects the streaming parsing mode in readRow().
     */
    protected boolean streaming;

    /**
     * Row most recently loaded; readRow sets it to null once its expansion is finished or skipped,
     * which makes the next call load a fresh row.
     */
    private Row rootData;

    /**
     * Encoded bytes of the table's root path, or null when the table has none, in which case each
     * loaded row becomes one result row.
     */
    private byte[] rootPath;
    protected MetaPath rootMetaPath;

    /**
     * Depth recorded when a value was last resolved in automatic mode.
     */
    private int markDepth;

    /**
     * Fixed at construction from the table's mapping mode; it only decides whether defaultValueFor
     * yields a placeholder or null.
     */
    private final boolean unwind;

    /**
     * True if row data should be skipped, instead of emitted.
     */
    protected boolean skipRootRow;

    /**
     * Current root value of the row being expanded.
     */
    private Value currentRoot;

    /**
     * Per-level value parsing information. Indexed by the level number, where level 0 
     * represents the root value of the data tree that the reader will return.
     *
     * Each row of this table represents the value in that level as a context of the parsing
     * process.
     */
    private PathLevel[] levels = null;

    /**
     * Top level of the stack of parent values accessed by the parser.
     */
    private int depth;

    /**
     * Name of the row field whose text starts every hierarchy value built in parseValue.
     */
    private final String rowIdColumnName;

    /**
     * Reused buffer for hierarchy text; it is emptied before each use.
     */
    private final StringBuilder pathBuilder = new StringBuilder();
    
    /** Value where to resume parsing row data from after optimal skip. */
    private Value resumeData;

    /** Path offset where to resume parsing row data from after optimal skip. */
    private int resumeOffset;

    /** Tree level where to resume parsing row data from after optimal skip. */
    private int resumeDepth;

    /** 
     * Support value for extracting value at position recorded for optimal skip
     * resume.
     */
    private byte[] resumePath;


    /**
     * Object that will provide supporting values for columns that are not
     * represented in the raw row data.
     */
    protected final AbstractResultSet valueProvider;

    protected final LoggerAPI logger;

    /**
     * Query columns copied in field order, so index i here matches columnData[i].
     */
    protected ColumnMetadata[] columnMetas;

    /**
     * Sizes the level stack from the deepest of the root path and all column paths. For example, a
     * root path of depth 2 and a column path of depth 3 give levelCount 3, and the increment below
     * makes four levels: level 0 for the root row plus one per descent.
     */
    public AbstractRowReader(QueryTree query, AbstractRestSession session, AbstractResultSet valueProvider) {
        super(query, session);
        logger = session.logBuilder;
        rowIdColumnName = session.getMetaMap().getSettings().getRowIdColumnName();

        this.valueProvider = valueProvider;
        MetaTable metaTable = query.getTable();
        
        /*
         * Calculate depth of value stack required to parse the row and extract data.
         */
        int levelCount = 0;

        unwind = metaTable.getOptions() == MappingMode.UNWIND;
        
        rootMetaPath = rootPathOf(metaTable);
        if (rootMetaPath != null) {
            rootPath = rootMetaPath.getBytes();
            levelCount = rootMetaPath.getDepth();
                
        } else {
            rootPath = null;
        }

        int fieldCount = getFieldCount();
        for (int col = 0; col < fieldCount; col++) {
            MetaPath path = columnPathOf(this.query.getColumn(col));
            if (levelCount < path.getDepth()) {
                levelCount = path.getDepth();
            }
        }
        // Level 0 holds the root row and each descent in parseValue moves one level deeper, so a
        // deepest depth of d needs d + 1 entries.
        levelCount++;
        levels = new PathLevel[levelCount];
        for (int i = 0; i < levelCount; i++) {
            levels[i] = new PathLevel();
        }

        columnData = new Value[getFieldCount() + 
            (null == query.aliases ? 0 : query.aliases.length)];

        columnMetas = new ColumnMetadata[getFieldCount()];
        for (int i = 0; i < columnMetas.length; i++) {
            columnMetas[i] = this.query.getColumn(i);
        }
    }

    /**
     * Hook invoked by buildRow before any column of a row is filled.
     */
    protected void onRowStart() {
        // does nothing by default.
    }

    /**
     * Hook that supplies the path used to find row roots; returning null makes readRow treat each
     * loaded row as one result row.
     */
    protected MetaPath rootPathOf(MetaTable metaTable) {
        return metaTable.getMetaPath();
    }

    /**
     * Hook that supplies the path parsed for a column in buildRow, also used in the constructor to
     * size the level stack.
     */
    protected MetaPath columnPathOf(ColumnMetadata column) {
        return column.getMetaPath();
    }


    public AbstractRowReader getChild(int index) {
        return childReaders[index];
    }

    @Override
    public int getReaderCount() {
        return childReaders.length;
    }

    /**
     * @return data of the row root: the loaded row when there is no root path,
     * otherwise the current root value.
     */
    protected Value currentRootData() {
        return rootMetaPath == null ? rootData : currentRoot;
    }
    
    /**
     * Expression columns are computed first. A missing or Null-typed value then becomes SQL null,
     * and anything else is converted by the column metadata; API errors pass through unchanged and
     * any other failure is wrapped as error 9925.
     */
    @Override
    public Object getData(int index) {
        Value value = columnData[index];  // current value of the column

        if (columnMetas[index].hasExpression()) {
            value = computeSpecialValue(columnMetas[index], value);
        }
        
        if (value !=  null && value.getValueType() != ValueType2.Null) {
            try {
                return columnMetas[index].getValue(session, value);
            }
            catch (ApiException ex) {
                throw ex;
            }
            catch (Exception e) {
                throw ErrorFactory.newException(null, e, 9925);
            }
        }
        else {
            return null;
        }
    }

    /**
     * <p>Computes value of column with calculation expression, instead of loading it as metafield
     * value.</p>
     * <p>Expressions that are currently supported:</p>
     * <ul>
     * <li><b>rowid():</b> text built from the data in all non-expression columns of the current row.</li>
     * <li><b>rownum():</b> number of rows read so far.</li>
     * <li><b>header(name):</b> value of the named header.</li>
     * </ul>
     * @param column Column metadata.
     * @param value Parsed value from row data.
     * @return Calculated value.
     * @throws IllegalArgumentException If expression is not recognized.
     */
    protected Value computeSpecialValue(ColumnMetadata column, Value value) {
        String expression = ((NativeMetaField)column.getColumnDefinition()).getExpression();
        
        // rowsRead is incremented in read right after a row is built, so a caller reading the
        // first row sees 1.
        if (expression.equals("rownum()")) {
            return ValueFactory.INSTANCE.ofInteger(null, rowsRead);
        }
        else if (expression.equals("rowid()")) {
            // Writes the non-null values of the non-expression columns in column order, so two
            // rows with the same non-null values in the same columns produce the same text.
            BinaryWriter writer = new BinaryWriter();
            for (int col = 0; col < columnMetas.length; col++) {
                if (!columnMetas[col].hasExpression()) {
                    Value colValue = columnData[col];
                    if (colValue != null && colValue.getValueType() != ValueType2.Null) {
                        colValue.writeTo(writer);
                    }
                }
            }
            return ValueFactory.INSTANCE.ofUnnamedString(writer.toText());
        }
        else if (expression.matches("header\\([-a-zA-Z0-9]+\\)")) {
            return headerValue(column, expression.substring(7, expression.length() - 1));
        }
        else {
            throw new IllegalArgumentException(expression);
        }
    }
    
    /**
     * Returns null when the header or its value is missing and an empty string when the value is
     * empty. Otherwise date, time and timestamp columns parse the text with the column's
     * formatting, and other columns get the text unchanged.
     */
    private Value headerValue(ColumnMetadata column, String headerName) {
        Header header = getHeader(headerName);  // Abstract implementation simply returns null
        if (header == null) {
            return null;
        }
        
        String value = header.getValue();
        if (header.getValue() == null) {
            return null;
        }
        if (header.getValue().isEmpty()) {
            return ValueFactory.INSTANCE.ofUnnamedString("");
        }
        
        String formatting = ((NativeMetaField)column.getColumnDefinition()).getFormatting();
        try {
            switch (column.getPxSqlType()) {
                case Date :
                    return ValueFactory.INSTANCE.ofTyped(null, ValueType2.Date, 
                            TimestampConverter.parseTimestampString(value, Types.DATE, formatting, false));
                case Time :
                case TimeWithTimeZone :
                    return ValueFactory.INSTANCE.ofTyped(null, ValueType2.Time, 
                            TimeConverter.parseWithFormat(value, formatting, false));
                case Timestamp :
                case TimestampWithTimeZone :
                    Value timestamp = ValueFactory.INSTANCE.ofTyped(null, ValueType2.Timestamp, 
                            TimestampConverter.parseTimestampString(value, Types.TIMESTAMP, formatting, false));
                    return timestamp;
            }
            // Default behavior (under exception handler):
            return ValueFactory.INSTANCE.ofUnnamedString(value);
        } catch (ParseException e) {
            ConversionErrors.reportConversionFailure(column, ValueType2.VarChar,
                column.getPxSqlType(), value, e.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Converts the stored value straight to the requested type id with the precision and scale of
     * the given type info, bypassing the column metadata that getData uses; an unset slot yields
     * null.
     */
    @Override
    public Object getDataForAggregatedColumn(int index, TypeInfo pxTypeWrapper) {
        Value value = columnData[index];  // freshly built value of the last row read
        if (value == null) {
            return null;
        }
        
        try {
            return ValueType2.forTypeId(pxTypeWrapper.getTypeId())
                .getConvertor().convert(session, null, value, ((SqlTypeInfo)pxTypeWrapper).precision,
                    ((SqlTypeInfo)pxTypeWrapper).scale);
        }
        catch (ApiException ex) {
            throw ex;
        }
        catch (Exception e) {
            throw ErrorFactory.newException(null, e, 9925);
        }
    }
    
    /**
     * Always null here, so header(...) columns read as null unless a subclass returns headers.
     */
    public Header getHeader(String headerName) {
        return null;
    }
    
    /**
     * Reopens the reader and clears every level so iteration restarts at index 0; row counters,
     * rootData and currentRoot are left as they are.
     */
    public void rewind() {
        _closed = false;
        clearLevelsFrom(0);
    }

    private void clearLevelsFrom(int from) {
        for (int i = from; i < levels.length; i++) {
            levels[i].reset();
        }
    }

    /**
     * Value used where a path finds nothing: the UNWIND placeholder for the type code, otherwise
     * null.
     */
    private Value defaultValueFor(int typeId) {
        if (unwind) {
            return defaultNullValues[typeId];
        }
        return null;
    }

    /**
     * Projects value into a prevailing column value.
     *
     * @param current Value to project in column.
     * @param mode Value mode (0 typed, 1 string, 2 raw).
     * @return Value.
     */
    private Value projectCurrent(Value current, int mode) {
        Value result = current;
        switch (mode) {
            case 0 :
                // Typed mode records the depth of the value it resolved; readRow's root parse uses
                // this mode, and streaming buildRow starts column parsing at this mark. An empty
                // collection counts as absent.
                markDepth = depth;
                if (current instanceof CollectionValue && ((CollectionValue)current).size() == 0) {
                    result = null;
                }
                break;
            case 1 :
                StringBuilder builder = current.appendTo(new StringBuilder(), false);
                // When the rendered value is the container held at this depth, its level and all
                // deeper ones are cleared, so advanceLevels does not step through children that
                // were already rendered as a whole.
                if (depth < levels.length && current == levels[depth].value) {
                    clearLevelsFrom(depth);
                }
                result = ValueFactory.INSTANCE.ofText(current.getName(), builder);
                break;
            case 2 :
                BinaryWriter writer = session.createRaw(new BinaryWriter(), current, false);
                if (depth < levels.length && current == levels[depth].value) {
                    clearLevelsFrom(depth);
                }
                result = ValueFactory.INSTANCE.ofBinary(current.getName(), writer.toBinary());
                break;
        }
        return result;
    }

    /**
     * Records the container a column parse stopped in, below the root, together with the path
     * bytes and the offset where that container's part begins. buildRow lets a later column whose
     * path matches at that offset start there instead of at the root. A call for the container
     * already recorded leaves the record unchanged; a different container replaces it.
     */
    private void saveResume(byte[] path, Value data, int offset) {
        if (depth > 0 &&
                depth < levels.length &&
            resumeData != data) {
            resumeOffset = offset;
            resumeDepth = depth;
            resumePath = path;
            resumeData = data;
        }
    }

    /**
     * Called at the start of every buildRow, so a resume point is only used by later columns of
     * the same row.
     */
    private void clearResume() {
        resumeData = null;
        resumeOffset = 0;
        resumeDepth = 0;
        resumePath = null;
    }

    /**
     * Recursive function for searching value data in row tree.
     *
     * @param bytes Encoded value path.
     * @param pos Position of data to resume from.
     * @param current Current row tree value.
     * @param mode Value render mode: 0 automatic, 1 all strings or 2 raw data.
     * @return Value located at specified path.
     */
    protected Value parseValue(byte[] bytes, int pos, Value current, int mode) {
        CollectionValue collection = null;
        Object unusedKey = null;
        Object unusedValue = null;
        Value child = null; // Child of current value corresponding to the path being parsed
        int typeCode = -1;  // Type metacode describing the type of child value
        int lastIndex = -1;
        int startPos = pos;
        ValueType2 type;
        int repeating;
        // A null current starts at the root row at level 0 without incrementing depth; any other
        // value is one level below the caller, and the finally block undoes the increment except
        // for Row values.
        if (current == null) {
            type = ValueType2.Row; // By default the root is the virtual "row" type
            current = rootData;
            levels[0].push(current);
        }
        else {
            type = current.getValueType();
            ++depth;
            
            /* Remember the value visited at this depth. */
            if (mode == 0 || depth < levels.length) {
                levels[depth].push(current);
            }
        }
        try {
            repeating = 0;   // if value is a list, remember if an explicit index is used.
            // For a row or UDT, the next path element is a length-prefixed field name followed by
            // a type code; an exhausted path renders the container itself.
            if (type == ValueType2.UDT || type == ValueType2.Row) {
                MapValue mapValue = (MapValue)current;
                if (bytes == null ||
                    pos == bytes.length) {
                    return projectCurrent(current, mode);
                }

                String name = new String(MetaPath.readBytes(bytes, pos), Encodings.CHARSET);
                pos += MetaPath.bytesPrefixLength(bytes, pos);
                int code = MetaPath.readVarInt(bytes, pos);
                pos += MetaPath.varIntLength(bytes, pos);
                child = mapValue.getChild(name);
                if (child != null) {
                    // The path's type code indexes ValueType2. When it names a complex type other
                    // than Variant or Map that differs from the field's actual type, parsing stops
                    // here unless the remaining path starts with a name whose first byte is 94. In
                    // that case a simple field under an expected UDT, with path left, gives null,
                    // and any other mismatch renders the field itself.
                    ValueType2 udtType = ValueType2.values()[code];
                    // The field holds a value of another type than the path expects.
                    if (udtType.isComplex() &&
                        udtType != ValueType2.Variant &&
                        udtType != ValueType2.Map && 
                        udtType != child.getValueType()) {
                        if (pos >= bytes.length || !isUdtPrefixed(udtType, bytes, pos)) {
                            if (pos < bytes.length && udtType == ValueType2.UDT && child.getValueType().isSimple()) {
                                return null;
                            } else {
                                return projectCurrent(child, mode);
                            }
                        }
                    }
                }
    
                // A missing field named ~ with the SELF code at row level selects the whole row as
                // a struct.
                if (child == null &&
                    type == ValueType2.Row && 
                    code == ValueType2.SELF &&
                    name.equals("~")) {
                    child = mapValue.toStruct();
                    typeCode = ValueType2.SELF;
                } else {
                    typeCode = code;
                }
            } else if (type == ValueType2.Tuple) {
                // An empty tuple gives null. Otherwise the path holds the item index and a second
                // varint that is read only to move past it, and the type code comes from the item
                // itself.
                if (((TupleValue)current).size() == 0) {
                    return null;
                }
                if (pos == bytes.length) {
                    return projectCurrent(current, mode);
                }

                int code = MetaPath.readVarInt(bytes, pos);
                pos += MetaPath.varIntLength(bytes, pos);
                int lengthOfIndex = MetaPath.readVarInt(bytes, pos);
                pos += MetaPath.varIntLength(bytes, pos);

                child = ((CollectionValue)current).getItem(code);
                if (child != null) {
                    typeCode = child.getValueType().ordinal();
                }
            } else if (type == ValueType2.Set) {
                // Sets take their type code from the path and their item from the index kept at
                // this level, which advanceLevels steps between result rows.
                collection = (CollectionValue)current;

                if (pos == bytes.length) {
                    return projectCurrent(current, mode);
                }

                typeCode = MetaPath.readVarInt(bytes, pos);
                pos += MetaPath.varIntLength(bytes, pos);
                child = ((CollectionValue)current).getItem(levels[depth].index);
            } else if (type == ValueType2.Map) {
                MapField mapField = (MapField)current;

                if (pos == bytes.length) {
                    return projectCurrent(current, mode);
                }

                // Two varints follow: 0 selects the entry key and any other value selects the
                // entry value, then the type code.
                int code = MetaPath.readVarInt(bytes, pos);
                pos += MetaPath.varIntLength(bytes, pos);

                typeCode = MetaPath.readVarInt(bytes, pos);
                pos += MetaPath.varIntLength(bytes, pos);

                if (mapField.size() == 0) {
                    return null;
                }

                // Find map entry; code 0 selects its key, anything else its value
                Map.Entry entry = mapField.getEntry(levels[depth].index);
                // The entry at the level's index is chosen and its key is wrapped as a value; a
                // null result clears every deeper level, so nothing left there keeps being
                // iterated.
                child = (code == 0)?
                    ValueFactory.INSTANCE.ofObject(entry.getKey()) : (Value)entry.getValue();
                if (child == null) {
                    clearLevelsFrom(depth + 1);
                }
                else {
                    typeCode = child.getValueType().ordinal();
                }
            }
            else if (type == ValueType2.List) {
                collection = (CollectionValue)current;

                if (pos == bytes.length) {
                    return projectCurrent(current, mode);
                }

                // The first varint is 0 for iteration or an explicit index stored one higher; the
                // second is the type code. POSITION and HIERARCHY are tested before the empty
                // check, so they produce a value even for an empty list.
                int code = MetaPath.readVarInt(bytes, pos);
                pos += MetaPath.varIntLength(bytes, pos);

                typeCode = MetaPath.readVarInt(bytes, pos);
                pos += MetaPath.varIntLength(bytes, pos);
                if (typeCode == ValueType2.POSITION) {
                    saveResume(bytes, current, startPos);
                    // POSITION yields the index currently selected at this level, which is the
                    // element's position in the expanded list.
                    return ValueFactory.INSTANCE.ofTyped(null, 
                        ValueType2.Position, levels[depth].index);
                }
                else if (typeCode == ValueType2.HIERARCHY) {
                    // HIERARCHY yields the row id followed by the index at each level from 1 to
                    // the current depth; with row id 7 and indexes 0 and 3 the text is [7,0,3].
                    pathBuilder.setLength(0);
                    pathBuilder.append('[');
                    rootData.getChild(rowIdColumnName).appendTo(pathBuilder, false);
                    for(int level = 1; level <= depth; level++) {
                        pathBuilder.append(',').append(levels[level].index);
                    }
                    pathBuilder.append(']');
                    return ValueFactory.INSTANCE.ofTyped(null, ValueType2.Hierarchy, pathBuilder.toString());
                }
                else if (collection.size() == 0) {
                    return null;
                }
                else if (code == 0) {
                    // No explicit index: iterate over the list
                    levels[depth].repeating = false;
                    child = collection.getItem(levels[depth].index);
                } else {
                    // Explicit index, stored one higher
                    code--;
                    // An explicit index marks the level repeating, which makes childCount report 1
                    // so advanceLevels never steps through this list. An encoded 3 selects item 2,
                    // and an index past the end gives null.
                    repeating = 1;
                    levels[depth].repeating = true;
                    if (code >= collection.size()) {
                        return null;
                    }
                    child = collection.getItem(code);
                }
            }
            // Under the SELF code, or a LIST_INDEX or SET_ENTRY code without an explicit index, a
            // UDT item is replaced by its struct and an empty complex item is treated as absent.
            if (child != null) {
                // Check special meta types
                if (typeCode == ValueType2.SELF) {
                    if (child.getValueType() == ValueType2.UDT) {
                        child = ((UdtValue)child).toStruct();
                        if (child.size() == 0 && collection == current) {
                            unusedKey = null;
                        }
                    }
                    if (child.getValueType().isComplex() &&
                        (child.size() == 0)) {
                        child = null;
                    }
                }
                else if (!(repeating== 1) &&
                         (typeCode == ValueType2.LIST_INDEX ||
                         typeCode == ValueType2.SET_ENTRY)) {
                    if (child.getValueType() == ValueType2.UDT) {
                        child = ((UdtValue)child).toStruct();
                    }
                    if (child.getValueType().isComplex() &&
                        (child.size() == 0)) {
                        child = null;
                    }
                }
            }

            // A run of up-references in the path selects the value of an enclosing level.
            if (type.getCategory() == 'c' && pos < bytes.length) {
                int code = MetaPath.readVarInt(bytes, pos);

                int refCount;
                for (refCount = 0;
                     refCount < code && bytes[pos + refCount + 1] == 94;
                     refCount++)
                {
                }
                if (refCount > 0 && refCount <= (depth + 1)) {
                    child = levels[depth + 1 - refCount].value;
                    typeCode = child.getValueType().ordinal();
                }
            }

            // With nothing found, typed mode substitutes the default value and marks this depth;
            // in every mode the container is saved as a resume point before returning.
            if (child == null) {
                if (mode == 0) {
                    child = defaultValueFor(typeCode);
                    markDepth = depth;
                }
                saveResume(bytes, current, startPos);
                return child;
            } else if (typeCode >= ValueType2.FIRST_COMPLEX) {
                saveResume(bytes, current, startPos);
                return child;
            }

            // For LIST_ENTRY, the next varint is the type the path expects for the element.
            if (typeCode == ValueType2.LIST_ENTRY) {
                int code = MetaPath.readVarInt(bytes, pos);

                if (child.getValueType().ordinal() >= ValueType2.FIRST_COMPLEX &&
                    code >= ValueType2.FIRST_COMPLEX) {
                    saveResume(bytes, current, startPos);
                    return child;
                }

                // When the table's root path ends in a list index that other columns descend past,
                // the element is wrapped in a one-item list, stored in the loaded row, and that
                // list is returned.
                if (child.getValueType().ordinal() >= ValueType2.FIRST_COMPLEX) {
                    if (hasNestedRows(query.getTable())) {
                        ListField list = new ListField(child.getName());
                        list.add(child);
                        rootData.put(list);
                        saveResume(bytes, current, startPos);
                        return list;
                    } else if (code == ValueType2.LIST_INDEX &&
                               MetaPath.varIntLength(bytes, pos) + pos < bytes.length &&
                               MetaPath.readVarInt(bytes, pos + MetaPath.varIntLength(bytes, pos)) == 1) {
                        saveResume(bytes, current, startPos);
                        return child;
                    }
                }
                // A matching element type continues parsing past the code; a mismatch gives the
                // default for the expected type.
                if (child.getValueType().ordinal() == code) {
                    return parseValue(bytes, pos + MetaPath.varIntLength(bytes, pos), child, mode);
                } else {
                    return defaultValueFor(code);
                }
            }
            else {
                // Items at or above FIRST_COMPLEX are descended into in typed mode, rendered as
                // text in string mode and as binary in raw mode; other items are descended into in
                // every mode.
                if (child.getValueType().ordinal() >= ValueType2.FIRST_COMPLEX) {
                    switch (mode) {
                        case 0 :
                            child = parseValue(bytes, pos, child, mode);
                            break;
                        case 1 :
                            StringBuilder builder = child.appendTo(new StringBuilder(), false);
                            child = ValueFactory.INSTANCE.ofUnnamedString(builder);
                            break;
                        case 2 :
                            BinaryWriter writer = session.createRaw(new BinaryWriter(), child, false);
                            child = ValueFactory.INSTANCE.ofBinary(null, writer.toBinary());
                            break;
                    }
                }
                else {
                    child = parseValue(bytes, pos, child, mode);
                }
            }
            return child;
        } finally {
            if (type != ValueType2.Row) {
                depth--;
            }
        }
    }

    /**
     * True when the table's root path ends with a LIST_INDEX code and some column path has, two
     * bytes after the position of that final code, a type code at or above FIRST_COMPLEX other
     * than POSITION. A table without a root path gives false.
     */
    protected boolean hasNestedRows(MetaTable table) {
        if (table == null || table.getMetaPath() == null) {
            return false;
        }
        byte[] bytes = table.getMetaPath().getBytes();
        int index = bytes.length - 1;
        int code = MetaPath.readVarInt(bytes, index);
        if (code != ValueType2.LIST_INDEX) {
            return false;
        }
        ColumnMetadata[] columns = table.getColumns2();
        for (ColumnMetadata column : columns) {
            final byte[] otherBytes = column.getMetaPath().getBytes();
            if (index + 2 < otherBytes.length) {
                code = MetaPath.readVarInt(otherBytes, index + 2);
                if (code != ValueType2.POSITION && code >= ValueType2.FIRST_COMPLEX) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only for UDT codes whose length-prefixed name at index starts with byte 94.
     */
    private static boolean isUdtPrefixed(ValueType2 type, byte[] bytes, int index) {
        return type == ValueType2.UDT && index < bytes.length && MetaPath.readBytes(bytes, index)[0] == 94;
    }

    /**
     * Advances the deepest level that still has children left to its next child,
     * clearing the levels that are exhausted on the way.
     * @return true if a next child was found.
     */
    private boolean advanceLevels() {
        // Works like an odometer from the deepest level: with two items at level 1 and three at
        // level 2, the indexes go (0,0), (0,1), (0,2), then level 2 is cleared and level 1 moves
        // to 1. Levels with no children are skipped, and an exhausted level also drops currentRoot
        // so readRow parses the root again.
        for (int i = levels.length - 1; i >= 0; i--) {
            int childCount = levels[i].childCount();
            if (childCount > 0) {
                if (childCount > ++levels[i].index) {
                    return true;
                }
                currentRoot = null;
                clearLevelsFrom(i);
            }
        }
        return false;
    }

    /**
     * Returns true if there is currently data for at least one column of the
     * actual query.
     * 
     * @return true if there is currently data for at least one column of the actual query.
     */
    @Override
    public final boolean read() {
        if (_closed) {
            if (logger.isFinestLoggable()) {
                logger.startLogMessage();
                logger.addLogPair("status", "closed");
                logger.log(Level.FINEST, "read");
            }
            return false;
        }
        // Discard rows up to current offset
        while (rowsToSkip > 0) {
            if (readRow()) {
                rowsToSkip--;
            }
            else {
                if (logger.isFinestLoggable()) {
                    logger.startLogMessage();
                    logger.addLogPair("status", "skipped");
                    logger.log(Level.FINEST, "read");
                }
                return false;
            }
        }
        // Within the limit one row is built; reaching the limit closes the reader, so later calls
        // return false at once.
        if (rowsRead < rowsLimit) {
            if (readRow()) {
                rowsRead++;
                if (logger.isFinestLoggable()) {
                    logger.startLogMessage();
                    logger.addLogPair("row", rowsRead);
                    logger.addSection("row");
                    for (int index = 0; index < columnMetas.length; index++) {
                        Value value = columnData[index];
                        // Aggregate columns, recognized by their name prefix, are logged with a
                        // placeholder text instead of being converted.
                        String name = value == null ? "" : value.getName();
                        String text = (name != null && name.startsWith("ELLEFEN_AGGR")) ?
                            "{aggregated result not available for display}" :
                            String.valueOf(getData(index));
                        logger.addLogPair(name, text);
                    }
                    logger.endSection();
                    logger.log(Level.FINEST, "read");
                }
                return true;
            }
        } else {
            _closed = true;
            if (logger.isFinestLoggable()) {
                logger.startLogMessage();
                logger.addLogPair("status", "closing");
                logger.log(Level.FINEST, "read");
            }
            return false;
        }

        // Reached when readRow finds no further row.
        if (logger.isFinestLoggable()) {
            logger.startLogMessage();
            logger.addLogPair("status", "not found");
            logger.log(Level.FINEST, "read");
        }
        return false;
    }

    private boolean readRow() {
        if (_closed) {
            return false;
        }
        else if (streaming) {
            // Streaming mode expands the current root without loading further rows.
            while(currentRoot == null) {
                // The root is parsed in typed mode, which sets markDepth for buildRow. While no
                // root is found the levels advance, and when they are exhausted the reader closes.
                currentRoot = parseValue(rootPath, 0, null, 0);
                if (currentRoot == null && !advanceLevels()) {
                    _closed = true;
                    return false;
                }
            }
            buildRow();
            // Stepping the levels after building prepares the next call; exhaustion closes the
            // reader, because streaming never loads another row.
            if (!advanceLevels()) {
                _closed = true;
            }
            return true;
        }
        else if (rootPath != null) {
            // A new row is loaded only after the previous one was dropped.
            if (rootData == null && !loadNextRow()) {
                _closed = true;
                return false;
            }
            // In skip mode each loaded row counts as one row and is dropped without expanding its
            // root path.
            if (skipRootRow) {
                // buildRow() is not invoked for a skipped row.
                rootData = null;
                return true;
            }           
            // A null or simple root advances the levels, and once they are exhausted the next row
            // is loaded; the loop ends as soon as currentRoot is non-null.
            while(currentRoot == null) {
                currentRoot = parseValue(rootPath, 0, null, 0);
                if (currentRoot == null || currentRoot.getValueType().isSimple()) {
                    if (!advanceLevels()) {
                        rootData = null;
                        if (!loadNextRow()) {
                            _closed = true;
                            return false;
                        }
                    }
                }
            }
            buildRow();
            // currentIndex counts expanded rows; when the levels are exhausted the loaded row is
            // dropped so the next call loads another.
            currentIndex++;
            if (!advanceLevels()) {
                rootData = null;
            }
            return true;
        }
        else {
            // Without a root path, every call loads one row and builds it unless skip mode is on.
            if (!loadNextRow()) {
                _closed = true;
                return false;
            }
            if (skipRootRow) {
                // Skip row metafields, take next one
                rootData = null;
            }
            else if (!buildRow()) {
                return false;
            }
            return true;
        }
    }

    /**
     * The value map comes from the value provider under getCacheKey and is ignored when absent or
     * empty. Columns are parsed in string mode, or in raw mode for raw-data columns, so typed mode
     * is used only by the root parse in readRow.
     */
    private boolean buildRow() {
        onRowStart();
        clearResume();

        int fieldCount = getFieldCount();
        Map valueMap;
        if (valueProvider == null ||
            (valueMap = valueProvider.getValuesForColumn(getCacheKey())) == null ||
            valueMap.isEmpty()) {
            valueMap = null;
        }
        int savedDepth = depth;
        boolean resumed = false;
        for (int i = 0; i < fieldCount; i++) {
            ColumnMetadata column = query.getColumn(i);
            int format = (column.isRawData()) ?
                2 :
                1;
            MetaPath path = columnPathOf(column);
            Value rawValue = null;
            Value resume = null;
            int start = 0;


            // Echoed columns take their value from the provider map or the column default; a
            // column with neither falls through to path parsing from the root.
            if (((NativeMetaField)column.getColumnDefinition()).isEchoed()) {
                rawValue = lookupValue(column, valueMap);
            } else if (resumeDepth > 0 && !streaming && path.matchesAt(resumePath, resumeOffset)) {
                resume = resumeData;
                start = resumeOffset;
                depth = resumeDepth - 1;
                resumed = true;
            } else {
                depth = savedDepth;
            }
            if (rawValue == null) {
                if (streaming) {
                    // Columns with isFlagBit17 set are parsed from the root row. Others are parsed
                    // relative to currentRoot, skipping the root path bytes when the column path
                    // is longer, with depth one below markDepth so that entering currentRoot lands
                    // on the depth where it was found.
                    if (column.isFlagBit17()) {
                        depth = 0;
                        rawValue = parseValue(path.getBytes(), 0, null, format);
                    } else if (currentRoot != null) {
                        depth = markDepth - 1;
                        int start2 = 0;
                        if (rootPath != null && path.getBytes().length > rootPath.length) {
                            start2 = rootPath.length;
                        }
                        rawValue = parseValue(path.getBytes(), start2, currentRoot, format);
                        depth = 0;
                    }
                    // And if root row has not been produced, value in column will not be built.
                } else {
                    rawValue = parseValue(path.getBytes(), start, resume, format);
                }
            }
            try {
                columnData[i] = rawValue;
            } catch (ArrayStoreException ase) {
                throw ErrorFactory.newException(null, ase, 9947, new Object[] {
                    rawValue == null ? "" : rawValue.getValueType().name(),
                    column.getPxSqlType().name(),
                    column.getTableDefinition().getName() + '.' + column.getName()});
            }
        }
        // Restores the depth so that it matches the value it had before buildRow started.
        if (resumed) {
            depth = savedDepth;
        }
        return true;
    }

    /**
     * A provider value takes precedence and is typed with the column's SQL type; otherwise the
     * default text becomes a string value, and with neither the result is null.
     */
    protected Value lookupValue(ColumnMetadata column, Map<ColumnMetadata, Object> map) {
        Object value;
        if (map != null && (value = map.get(column)) != null) {
            return ValueFactory.INSTANCE.ofTyped(
                column.getColumnDefinition().getName(),
                column.getPxSqlType(),
                value);
        }
        String defaultText;
        if ((defaultText = defaultValueOf(column.getColumnDefinition())) != null) {
            return ValueFactory.INSTANCE.ofString(
                column.getColumnDefinition().getName(),
                defaultText);
        }
        return null;
    }

    /**
     * Hook for the default text used by lookupValue for echoed columns.
     */
    protected String defaultValueOf(ColumnDef column) {
        return column.getDefaultValue();
    }

    /**
     * Installs a new empty row as root data for this reader and every child reader, then returns
     * it.
     */
    protected Row newRootData() {
        setRootData(new Row());
        return rootData;
    }

    private void setRootData(Row row) {
        this.rootData = row;
        if (this.childReaders != null) {
            for (AbstractRowReader subReader : childReaders) {
                subReader.setRootData(row);
            }
        }
    }

    /**
     * Key under which the value provider is asked for column values; -1 here.
     */
    protected int getCacheKey() {
        return -1;
    }

    /**
     * Returns false when no row is left. readRow parses from rootData right after a true result,
     * so an implementation installs the row, for which newRootData is provided.
     */
    protected abstract boolean loadNextRow();

    /**
     * Bookkeeping for one depth: the container seen there, the child index selected in it, and
     * whether an explicit index pins it to a single child.
     */
    static class PathLevel {
        Value value;   // Value path for values of this level
        int index;     // index selected for value
        boolean repeating;  // if true, value is expanded repeated in every node

        /**
         * Only types whose ordinal lies strictly between BEFORE_CONTAINERS and FIRST_COMPLEX
         * report their size; other values count as one child, and an empty level as none.
         */
        int childCount() {
            if (repeating) {
                return 1;
            } else if (value == null) {
                return 0;
            } else {
                int ordinal = value.getValueType().ordinal();
                if(ordinal > ValueType2.BEFORE_CONTAINERS && ordinal < ValueType2.FIRST_COMPLEX) {
                    return value.size();
                } else {
                    return 1;
                }
            }
        }

        /**
         * The first push sets the value and restarts at index 0. Later pushes replace the value
         * only when the names match, with two null names counting as a match, and keep the index,
         * so a new row's container of the same name continues at the stored index; a differently
         * named value is ignored.
         */
        void push(Value value) {
            if (this.value == null) {
                index = 0;
                this.value = value;
            }
            else {
                if (Objects.equals(value.getName(), this.value.getName())) {
                    this.value = value;
                }
            }
        }

        void reset() {
            value = null;
            index = 0;
            repeating = false;
        }
    }

    /**
     * Gets reader for batch, similar to getChild().
     * @param index Paged reader index.
     * @return Page reader.
     */
    @Override
    public RecordReader getReader(int index) {
        // Page readers are the child readers, selected by the same index.
        return getChild(index);
    }

}
