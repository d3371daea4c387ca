/*
 * Presents an impl result set as a read-only JDBC ResultSet. For forward-only results each next
 * asks the impl to fetch the following position, and every getter reads the current value straight
 * from the impl. For scroll-insensitive results the first move or position query reads up to
 * maxRows rows into cachedRows, turning streams into bytes or strings, and later moves and reads
 * work on that list. The value getters go through getData, which checks the column and the row and
 * records wasNull; the label forms resolve a name with findColumn first, and every update method
 * throws through readOnly.
 */
package com.ellefen.jdbc.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The java.sql.ResultSet of the base, read-only. A forward-only result asks the impl result set
 * for each next row (fetchAtPosition) and each value (getData); a scroll-insensitive one reads
 * every row into memory on first move and then moves within those rows.
 */
public class BaseResultSet implements ResultSet
{
    private static String footprint = "$Revision$";

    /**
     * Null for a DatabaseMetaData result, which then gets its exceptions, warnings and connection
     * from the connection constructor.
     */
    BaseStatement statement;
    BaseImplResultSet implResultSet;
    BaseExceptions exceptions;
    BaseWarnings warnings;
    BaseImplConnection implConnection;
    /**
     * Loaded from the impl on first use; it stays null while the impl gives no column
     * descriptions.
     */
    private BaseColumns columns;
    private int type;
    /**
     * Copied from the statement when the result is made; 0 means no cap on the rows read.
     */
    private int maxRows;
    /**
     * Passed to getString and getBytes when positive; otherwise they pass -1.
     */
    private int maxFieldSize;
    private int fetchSize;

    /** Current row: 0 before the first, rowCount+1 (or -1 forward) after the last. */
    private int row;
    /**
     * Set for forward-only results once the end or maxRows is reached; from then on next returns
     * false without asking the impl.
     */
    private boolean afterLast;
    private boolean closed;
    /**
     * Null-ness of the value the last getData returned; both wasNull and getObject(int, Class)
     * read it.
     */
    private boolean wasNull;
    /**
     * Rows of a scroll-insensitive result, one BaseData array per row with column c at index c -
     * 1; null until cacheRows runs.
     */
    private List cachedRows;

    /**
     * @param statement the statement (null for a DatabaseMetaData result)
     * @param implResultSet the driver's result set
     * @param type TYPE_FORWARD_ONLY or TYPE_SCROLL_INSENSITIVE
     */
    BaseResultSet(BaseStatement statement, BaseImplResultSet implResultSet, int type)
        throws SQLException
    {
        this.statement = statement;
        this.implResultSet = implResultSet;
        this.type = type;
        // Without a statement these fields stay unset here, and the DatabaseMetaData constructor
        // fills them in.
        if (statement != null) {
            this.exceptions = statement.exceptions;
            this.warnings = statement.warnings;
            this.implConnection = statement.connection.implConnection;
            this.maxRows = statement.maxRows;
            this.maxFieldSize = statement.maxFieldSize;
            this.fetchSize = statement.fetchSize;
            // Only a positive fetch size is passed to the impl.
            if (fetchSize > 0) {
                implResultSet.setFetchSize(fetchSize);
            }
        }
    }

    /** A result set for a DatabaseMetaData result. */
    BaseResultSet(BaseConnection connection, BaseImplResultSet implResultSet) throws SQLException
    {
        // Chains to the main constructor with no statement, so maxRows, maxFieldSize and fetchSize
        // stay 0: all rows are read and no field limit is passed.
        this(null, implResultSet, TYPE_FORWARD_ONLY);
        this.exceptions = connection.exceptions;
        this.implConnection = connection.implConnection;
        // Warnings are shared with the impl result set: the impl's list is reused when present, or
        // else a new one is made and handed to the impl, so warnings the impl adds show up in
        // getWarnings.
        this.warnings = (implResultSet.warnings != null) ? implResultSet.warnings
            : new BaseWarnings(exceptions);
        // The impl gets the connection's exceptions only when it has none of its own.
        if (implResultSet.exceptions == null) {
            implResultSet.exceptions = exceptions;
        }
        if (implResultSet.warnings == null) {
            implResultSet.setWarnings(warnings);
        }
    }

    void checkOpen() throws SQLException
    {
        if (closed) {
            throw exceptions.getException(6004);
        }
    }

    BaseColumns getColumns() throws SQLException
    {
        if (columns == null) {
            // A non-null answer is kept; a null one is not, so the impl is asked again on the next
            // use.
            columns = implResultSet.getColumnDescriptions();
        }
        return columns;
    }

    int getColumnCount() throws SQLException
    {
        BaseColumns c = getColumns();
        // -1 signals that there are no column descriptions; getData then skips its upper bound
        // check and cacheRows refuses to run.
        return (c == null) ? -1 : c.count(BaseColumns.COUNT_ALL);
    }

    private void checkScrollable() throws SQLException
    {
        checkOpen();
        // Forward-only results reject every scrolling move here, before any row is cached.
        if (type == TYPE_FORWARD_ONLY) {
            throw exceptions.getException(6020);
        }
    }

    /** Reads every row of the impl result set into memory (scroll-insensitive results). */
    private void cacheRows() throws SQLException
    {
        // Runs at most once; later moves reuse the list.
        if (cachedRows != null) {
            return;
        }
        int count = getColumnCount();
        // Without column descriptions there is no column count or per-column type to read with, so
        // scrolling is refused.
        if (count < 0) {
            throw exceptions.notSupported("scrolling a result without column descriptions");
        }
        cachedRows = new ArrayList();
        // Stops once maxRows rows are read when maxRows is positive, or when the impl has no row
        // at the next position; e.g. maxRows 2 over five rows fetches positions 1 and 2 and makes
        // no third fetch.
        while ((maxRows == 0 || cachedRows.size() < maxRows)
               && implResultSet.fetchAtPosition(cachedRows.size() + 1)) {
            BaseData[] values = new BaseData[count];
            for (int c = 1; c <= count; c++) {
                // Each column is read once with the base data type of its description; later
                // getters convert from this cached value, whatever type they ask for.
                BaseData d = implResultSet.getData(c, getColumns().get(c).baseDataType);
                Object value = d.data;
                // Streams are drained now, BINARY_STREAM into bytes and the other stream types
                // into a String, so a cached row holds plain values that can be read again.
                if (value instanceof InputStream || value instanceof Reader) {
                    value = (d.type == BaseData.BINARY_STREAM) ? (Object) d.getBytes(-1, exceptions)
                        : d.getString(-1, exceptions);
                }
                // The cached type follows the new value: any byte[] becomes BYTES, a String
                // drained from a type between BINARY_STREAM and CHARACTER_STREAM becomes STRING,
                // and anything else keeps the impl's type.
                values[c - 1] = new BaseData((value instanceof byte[]) ? BaseData.BYTES
                    : (value instanceof String && d.type >= BaseData.BINARY_STREAM
                       && d.type <= BaseData.CHARACTER_STREAM) ? BaseData.STRING : d.type, value);
            }
            cachedRows.add(values);
        }
    }

    // ------------------------------------------------------------------ moving

    public boolean next() throws SQLException
    {
        checkOpen();
        // A scrollable result steps through the cache: next is absolute(row + 1), so from row 0 it
        // moves to row 1.
        if (type != TYPE_FORWARD_ONLY) {
            return absolute(row + 1);
        }
        // Once the end has been seen, next stays false without asking the impl again.
        if (afterLast) {
            return false;
        }
        // row counts the rows read so far; with maxRows 3 the fourth call finds row 3 and ends the
        // result without fetching.
        if (maxRows > 0 && row >= maxRows) {
            afterLast = true;
            return false;
        }
        // The impl is asked for the absolute position row + 1, and row advances only when that
        // position exists.
        if (implResultSet.fetchAtPosition(row + 1)) {
            row++;
            return true;
        }
        afterLast = true;
        return false;
    }

    public boolean absolute(int r) throws SQLException
    {
        checkScrollable();
        cacheRows();
        int n = cachedRows.size();
        // A negative r counts from the end: with 5 rows, -1 becomes 5 and -6 becomes 0.
        if (r < 0) {
            r = n + 1 + r;
        }
        // Anything before the first row parks the cursor at 0, before first, and returns false.
        if (r <= 0) {
            row = 0;
            return false;
        }
        // Past the end parks at n + 1, after last; with no rows, absolute(1) sets row 1 here and
        // returns false.
        if (r > n) {
            row = n + 1;
            return false;
        }
        row = r;
        return true;
    }

    public boolean relative(int rows) throws SQLException
    {
        checkScrollable();
        cacheRows();
        // A target at or below 0 is handled here and not by absolute, which would read a negative
        // target as counting from the end: row 3 and rows -5 give -2, which must mean before first
        // and not row 4 of 5.
        int target = row + rows;
        if (target <= 0) {
            row = 0;
            return false;
        }
        return absolute(target);
    }

    public boolean previous() throws SQLException
    {
        checkScrollable();
        // Moving back one from row 0 stays before first; from after last, row n + 1, it lands on
        // row n.
        return relative(-1);
    }

    public boolean first() throws SQLException
    {
        return absolute(1);
    }

    public boolean last() throws SQLException
    {
        return absolute(-1);
    }

    public void beforeFirst() throws SQLException
    {
        checkScrollable();
        // Going before first needs no row count, so the rows are not read here.
        row = 0;
    }

    public void afterLast() throws SQLException
    {
        checkScrollable();
        cacheRows();
        // Rows are cached first because after last means row n + 1.
        row = cachedRows.size() + 1;
    }

    public boolean isBeforeFirst() throws SQLException
    {
        checkOpen();
        // isBeforeFirst is refused on forward-only results, unlike isAfterLast and isFirst.
        if (type == TYPE_FORWARD_ONLY) {
            throw exceptions.notSupported("isBeforeFirst on a TYPE_FORWARD_ONLY result");
        }
        cacheRows();
        // An empty result is never before first, even with the cursor at 0.
        return row == 0 && !cachedRows.isEmpty();
    }

    public boolean isAfterLast() throws SQLException
    {
        checkOpen();
        if (type == TYPE_FORWARD_ONLY) {
            // For forward-only results this is true only after at least one row was read and then
            // the end or maxRows reached; an empty result is never after last.
            return afterLast && row > 0;
        }
        cacheRows();
        // After last only when the cursor is past a non-empty row list.
        return row > cachedRows.size() && !cachedRows.isEmpty();
    }

    public boolean isFirst() throws SQLException
    {
        checkOpen();
        // The same test serves both types: the cursor is on row 1 and, for forward-only results,
        // the end has not been reached.
        return row == 1 && !afterLast;
    }

    public boolean isLast() throws SQLException
    {
        // isLast needs the full row count, so it requires a scrollable result and caches the rows.
        checkScrollable();
        cacheRows();
        return row > 0 && row == cachedRows.size();
    }

    public int getRow() throws SQLException
    {
        checkOpen();
        if (type == TYPE_FORWARD_ONLY) {
            // After the end of a forward-only result there is no current row, so 0; before the
            // first next, row is already 0.
            return afterLast ? 0 : row;
        }
        // Past the cached rows, at row n + 1, the answer is 0 for no current row.
        return (cachedRows != null && row > cachedRows.size()) ? 0 : row;
    }

    // ------------------------------------------------------------------ values

    /** The value of a column of the current row, as the impl gives it for that type code. */
    BaseData getData(int columnIndex, int dataType) throws SQLException
    {
        checkOpen();
        int count = getColumnCount();
        // The upper bound is checked only when the column count is known; column 0 and negative
        // indexes are always refused.
        if (columnIndex < 1 || (count >= 0 && columnIndex > count)) {
            throw exceptions.getException(6005, new String[] { String.valueOf(columnIndex) });
        }
        BaseData d;
        if (type == TYPE_FORWARD_ONLY) {
            // Without a current row, before the first next or after the end, values cannot be
            // read.
            if (row == 0 || afterLast) {
                throw exceptions.getException(6008);
            }
            // Forward-only values come from the impl on each call, with the type code the getter
            // asks for.
            d = implResultSet.getData(columnIndex, dataType);
        } else {
            // In a scrollable result the cached value is returned whatever type was asked for, and
            // the getter converts it.
            if (cachedRows == null || row == 0 || row > cachedRows.size()) {
                throw exceptions.getException(6008);
            }
            d = ((BaseData[]) cachedRows.get(row - 1))[columnIndex - 1];
        }
        // Recorded on every read, so wasNull reflects only the most recent getter.
        wasNull = d.isNull();
        return d;
    }

    public boolean wasNull() throws SQLException
    {
        checkOpen();
        return wasNull;
    }

    public int findColumn(String label) throws SQLException
    {
        checkOpen();
        BaseColumns c = getColumns();
        int index = (c == null) ? 0 : c.findColumn(label);
        // findColumn answers 0 for an unknown label, as does a result without column descriptions;
        // both raise an error naming the label.
        if (index == 0) {
            throw exceptions.getException(6007, new String[] { label });
        }
        return index;
    }

    public String getString(int i) throws SQLException
    {
        // A positive maxFieldSize is passed to the string conversion; otherwise -1 is passed.
        return getData(i, BaseData.STRING).getString(maxFieldSize > 0 ? maxFieldSize : -1, exceptions);
    }

    public boolean getBoolean(int i) throws SQLException
    {
        return getData(i, BaseData.BOOLEAN).getBoolean(exceptions);
    }

    public byte getByte(int i) throws SQLException
    {
        return getData(i, BaseData.BYTE).getByte(exceptions);
    }

    public short getShort(int i) throws SQLException
    {
        return getData(i, BaseData.SHORT).getShort(exceptions);
    }

    public int getInt(int i) throws SQLException
    {
        return getData(i, BaseData.INTEGER).getInt(exceptions);
    }

    public long getLong(int i) throws SQLException
    {
        return getData(i, BaseData.LONG).getLong(exceptions);
    }

    public float getFloat(int i) throws SQLException
    {
        return getData(i, BaseData.FLOAT).getFloat(exceptions);
    }

    public double getDouble(int i) throws SQLException
    {
        return getData(i, BaseData.DOUBLE).getDouble(exceptions);
    }

    public BigDecimal getBigDecimal(int i, int scale) throws SQLException
    {
        // The scale argument goes to the conversion; the one-argument form passes -1.
        return getData(i, BaseData.BIGDECIMAL).getBigDecimal(scale, exceptions);
    }

    public BigDecimal getBigDecimal(int i) throws SQLException
    {
        return getData(i, BaseData.BIGDECIMAL).getBigDecimal(-1, exceptions);
    }

    public byte[] getBytes(int i) throws SQLException
    {
        // getBytes follows the same maxFieldSize rule as getString.
        return getData(i, BaseData.BYTES).getBytes(maxFieldSize > 0 ? maxFieldSize : -1, exceptions);
    }

    public Date getDate(int i) throws SQLException
    {
        return getData(i, BaseData.DATE).getDate(null, exceptions);
    }

    public Date getDate(int i, Calendar cal) throws SQLException
    {
        return getData(i, BaseData.DATE).getDate(cal, exceptions);
    }

    public Time getTime(int i) throws SQLException
    {
        return getData(i, BaseData.TIME).getTime(null, exceptions);
    }

    public Time getTime(int i, Calendar cal) throws SQLException
    {
        return getData(i, BaseData.TIME).getTime(cal, exceptions);
    }

    public Timestamp getTimestamp(int i) throws SQLException
    {
        return getData(i, BaseData.TIMESTAMP).getTimestamp(null, exceptions);
    }

    public Timestamp getTimestamp(int i, Calendar cal) throws SQLException
    {
        return getData(i, BaseData.TIMESTAMP).getTimestamp(cal, exceptions);
    }

    public InputStream getAsciiStream(int i) throws SQLException
    {
        // The stream getters convert the value read; in a scrollable result a stream column is
        // already cached as bytes or a String.
        return getData(i, BaseData.ASCII_STREAM).getAsciiStream(exceptions);
    }

    public InputStream getUnicodeStream(int i) throws SQLException
    {
        // The value is read as a String and encoded as UTF-16BE, two bytes per char: "ab" gives 4
        // bytes.
        String s = getData(i, BaseData.UNICODE_STREAM).getString(-1, exceptions);
        return (s == null) ? null
            : new java.io.ByteArrayInputStream(s.getBytes(java.nio.charset.StandardCharsets.UTF_16BE));
    }

    public InputStream getBinaryStream(int i) throws SQLException
    {
        return getData(i, BaseData.BINARY_STREAM).getBinaryStream(exceptions);
    }

    public Reader getCharacterStream(int i) throws SQLException
    {
        return getData(i, BaseData.CHARACTER_STREAM).getCharacterStream(exceptions);
    }

    public Object getObject(int i) throws SQLException
    {
        BaseColumns c = getColumns();
        // Without column descriptions the impl is asked for OBJECT and the value is converted as
        // Types.OTHER.
        if (c == null) {
            return getData(i, BaseData.OBJECT).getObject(java.sql.Types.OTHER, exceptions);
        }
        BaseColumn column = (i >= 1 && i <= c.count(0)) ? c.get(i) : null;
        // With descriptions, the column's own base data type is requested.
        BaseData d = getData(i, (column == null) ? BaseData.OBJECT : column.baseDataType);
        // Impl LOB values are wrapped as JDBC Blob or Clob objects instead of going through the
        // type conversion.
        if (d.data instanceof BaseImplBlob) {
            return new BaseBlob((BaseImplBlob) d.data, exceptions);
        }
        if (d.data instanceof BaseImplClob) {
            return new BaseClob((BaseImplClob) d.data, exceptions);
        }
        return d.getObject(column.type, exceptions);
    }

    public Object getObject(int i, Map map) throws SQLException
    {
        // The type map is ignored.
        return getObject(i);
    }

    public <T> T getObject(int i, Class<T> cls) throws SQLException
    {
        Object value;
        // Known classes go through their typed getter, each of which sets wasNull through getData.
        if (cls == String.class) {
            value = getString(i);
        } else if (cls == Integer.class) {
            value = Integer.valueOf(getInt(i));
        } else if (cls == Long.class) {
            value = Long.valueOf(getLong(i));
        } else if (cls == Short.class) {
            value = Short.valueOf(getShort(i));
        } else if (cls == Boolean.class) {
            value = Boolean.valueOf(getBoolean(i));
        } else if (cls == Double.class) {
            value = Double.valueOf(getDouble(i));
        } else if (cls == Float.class) {
            value = Float.valueOf(getFloat(i));
        } else if (cls == BigDecimal.class) {
            value = getBigDecimal(i);
        } else if (cls == Date.class) {
            value = getDate(i);
        } else if (cls == Time.class) {
            value = getTime(i);
        } else if (cls == Timestamp.class) {
            value = getTimestamp(i);
        } else if (cls == byte[].class) {
            value = getBytes(i);
        } else {
            value = getObject(i);
            // Other classes take getObject's value, which must already be an instance of cls; no
            // conversion is tried.
            if (value != null && !cls.isInstance(value)) {
                throw exceptions.getException(6010, new String[] { value.getClass().getName(), cls.getName() });
            }
        }
        // A SQL NULL gives null even for a class whose getter returns a primitive, so
        // Integer.class yields null rather than the value getInt returned.
        return wasNull ? null : cls.cast(value);
    }

    public Blob getBlob(int i) throws SQLException
    {
        // When getImplBlob gives null the result is null; otherwise the impl blob is wrapped.
        BaseImplBlob b = getData(i, BaseData.BLOB).getImplBlob(exceptions);
        return (b == null) ? null : new BaseBlob(b, exceptions);
    }

    public Clob getClob(int i) throws SQLException
    {
        BaseImplClob c = getData(i, BaseData.CLOB).getImplClob(exceptions);
        return (c == null) ? null : new BaseClob(c, exceptions);
    }

    public NClob getNClob(int i) throws SQLException
    {
        // getNClob is not supported, while getNString and getNCharacterStream fall back to the
        // plain getters.
        throw exceptions.notSupported("getNClob");
    }

    public String getNString(int i) throws SQLException
    {
        return getString(i);
    }

    public Reader getNCharacterStream(int i) throws SQLException
    {
        return getCharacterStream(i);
    }

    public Ref getRef(int i) throws SQLException
    {
        throw exceptions.notSupported("getRef");
    }

    public Array getArray(int i) throws SQLException
    {
        throw exceptions.notSupported("getArray");
    }

    public URL getURL(int i) throws SQLException
    {
        throw exceptions.notSupported("getURL");
    }

    public RowId getRowId(int i) throws SQLException
    {
        throw exceptions.notSupported("getRowId");
    }

    public SQLXML getSQLXML(int i) throws SQLException
    {
        throw exceptions.notSupported("getSQLXML");
    }

    // ------------------------------------------------------------------ other

    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkOpen();
        BaseColumns c = getColumns();
        // Metadata needs column descriptions; without them the call throws.
        if (c == null) {
            throw exceptions.notSupported("ResultSetMetaData of this result");
        }
        return new BaseResultSetMetaData(c, implConnection);
    }

    public void close() throws SQLException
    {
        // Closing a second time does nothing.
        if (closed) {
            return;
        }
        // closed is set before the impl closes, so a failing impl close still leaves this result
        // closed.
        closed = true;
        try {
            implResultSet.close();
        } finally {
            // The statement is told even when the impl close throws; a DatabaseMetaData result has
            // no statement to tell.
            if (statement != null) {
                statement.resultSetClosed(this);
            }
        }
    }

    public boolean isClosed() throws SQLException
    {
        return closed;
    }

    public Statement getStatement() throws SQLException
    {
        // Null for a DatabaseMetaData result.
        checkOpen();
        return statement;
    }

    public SQLWarning getWarnings() throws SQLException
    {
        checkOpen();
        // Reads the shared warnings list, which for a statement's result is the statement's own.
        return (warnings == null) ? null : warnings.getWarnings();
    }

    public void clearWarnings() throws SQLException
    {
        checkOpen();
        if (warnings != null) {
            warnings.clear();
        }
    }

    public String getCursorName() throws SQLException
    {
        throw exceptions.notSupported("getCursorName");
    }

    public int getType() throws SQLException
    {
        checkOpen();
        return type;
    }

    public int getConcurrency() throws SQLException
    {
        checkOpen();
        // Always CONCUR_READ_ONLY, matching the update methods that throw.
        return CONCUR_READ_ONLY;
    }

    public int getHoldability() throws SQLException
    {
        checkOpen();
        // A DatabaseMetaData result has no statement and answers HOLD_CURSORS_OVER_COMMIT.
        return (statement != null) ? statement.connection.getHoldability() : HOLD_CURSORS_OVER_COMMIT;
    }

    public void setFetchDirection(int direction) throws SQLException
    {
        checkOpen();
        // Forward-only results accept only FETCH_FORWARD; scrollable results accept other
        // directions but do not store them.
        if (direction != FETCH_FORWARD && type == TYPE_FORWARD_ONLY) {
            throw exceptions.getException(6020);
        }
    }

    public int getFetchDirection() throws SQLException
    {
        checkOpen();
        // The direction is never stored, so this is always FETCH_FORWARD.
        return FETCH_FORWARD;
    }

    public void setFetchSize(int rows) throws SQLException
    {
        checkOpen();
        // Negative sizes are refused; 0 and up are kept and passed on to the impl at once.
        if (rows < 0) {
            throw exceptions.getException(6018, new String[] { "fetchSize " + rows });
        }
        fetchSize = rows;
        implResultSet.setFetchSize(rows);
    }

    public int getFetchSize() throws SQLException
    {
        checkOpen();
        // The statement's fetch size unless setFetchSize changed it; 0 for a DatabaseMetaData
        // result.
        return fetchSize;
    }

    public boolean rowUpdated() throws SQLException
    {
        checkOpen();
        // A read-only result never reports changed rows.
        return false;
    }

    public boolean rowInserted() throws SQLException
    {
        checkOpen();
        return false;
    }

    public boolean rowDeleted() throws SQLException
    {
        checkOpen();
        return false;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return exceptions.unwrap(this, iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }

    SQLException readOnly() throws SQLException
    {
        // Returns the error for callers to throw; on a closed result checkOpen throws its own
        // error first.
        checkOpen();
        return exceptions.notSupported("updating a CONCUR_READ_ONLY result set");
    }

    // ------------------------------------------------------------------ by label, updates
    public String getString(String label) throws SQLException
    {
        // Each label form resolves the name with findColumn and then calls the index form, so an
        // unknown label fails before any row check.
        return getString(findColumn(label));
    }

    public boolean getBoolean(String label) throws SQLException
    {
        return getBoolean(findColumn(label));
    }

    public byte getByte(String label) throws SQLException
    {
        return getByte(findColumn(label));
    }

    public short getShort(String label) throws SQLException
    {
        return getShort(findColumn(label));
    }

    public int getInt(String label) throws SQLException
    {
        return getInt(findColumn(label));
    }

    public long getLong(String label) throws SQLException
    {
        return getLong(findColumn(label));
    }

    public float getFloat(String label) throws SQLException
    {
        return getFloat(findColumn(label));
    }

    public double getDouble(String label) throws SQLException
    {
        return getDouble(findColumn(label));
    }

    public BigDecimal getBigDecimal(String label, int x) throws SQLException
    {
        return getBigDecimal(findColumn(label), x);
    }

    public byte[] getBytes(String label) throws SQLException
    {
        return getBytes(findColumn(label));
    }

    public Date getDate(String label) throws SQLException
    {
        return getDate(findColumn(label));
    }

    public Time getTime(String label) throws SQLException
    {
        return getTime(findColumn(label));
    }

    public Timestamp getTimestamp(String label) throws SQLException
    {
        return getTimestamp(findColumn(label));
    }

    public InputStream getAsciiStream(String label) throws SQLException
    {
        return getAsciiStream(findColumn(label));
    }

    public InputStream getUnicodeStream(String label) throws SQLException
    {
        return getUnicodeStream(findColumn(label));
    }

    public InputStream getBinaryStream(String label) throws SQLException
    {
        return getBinaryStream(findColumn(label));
    }

    public Object getObject(String label) throws SQLException
    {
        return getObject(findColumn(label));
    }

    public Reader getCharacterStream(String label) throws SQLException
    {
        return getCharacterStream(findColumn(label));
    }

    public BigDecimal getBigDecimal(String label) throws SQLException
    {
        return getBigDecimal(findColumn(label));
    }

    public void updateNull(int i) throws SQLException
    {
        // Every update method throws the error that readOnly builds.
        throw readOnly();
    }

    public void updateBoolean(int i, boolean x) throws SQLException
    {
        throw readOnly();
    }

    public void updateByte(int i, byte x) throws SQLException
    {
        throw readOnly();
    }

    public void updateShort(int i, short x) throws SQLException
    {
        throw readOnly();
    }

    public void updateInt(int i, int x) throws SQLException
    {
        throw readOnly();
    }

    public void updateLong(int i, long x) throws SQLException
    {
        throw readOnly();
    }

    public void updateFloat(int i, float x) throws SQLException
    {
        throw readOnly();
    }

    public void updateDouble(int i, double x) throws SQLException
    {
        throw readOnly();
    }

    public void updateBigDecimal(int i, BigDecimal x) throws SQLException
    {
        throw readOnly();
    }

    public void updateString(int i, String x) throws SQLException
    {
        throw readOnly();
    }

    public void updateBytes(int i, byte[] x) throws SQLException
    {
        throw readOnly();
    }

    public void updateDate(int i, Date x) throws SQLException
    {
        throw readOnly();
    }

    public void updateTime(int i, Time x) throws SQLException
    {
        throw readOnly();
    }

    public void updateTimestamp(int i, Timestamp x) throws SQLException
    {
        throw readOnly();
    }

    public void updateAsciiStream(int i, InputStream x, int length) throws SQLException
    {
        throw readOnly();
    }

    public void updateBinaryStream(int i, InputStream x, int length) throws SQLException
    {
        throw readOnly();
    }

    public void updateCharacterStream(int i, Reader x, int length) throws SQLException
    {
        throw readOnly();
    }

    public void updateObject(int i, Object x, int length) throws SQLException
    {
        throw readOnly();
    }

    public void updateObject(int i, Object x) throws SQLException
    {
        throw readOnly();
    }

    public void updateNull(String label) throws SQLException
    {
        throw readOnly();
    }

    public void updateBoolean(String label, boolean x) throws SQLException
    {
        throw readOnly();
    }

    public void updateByte(String label, byte x) throws SQLException
    {
        throw readOnly();
    }

    public void updateShort(String label, short x) throws SQLException
    {
        throw readOnly();
    }

    public void updateInt(String label, int x) throws SQLException
    {
        throw readOnly();
    }

    public void updateLong(String label, long x) throws SQLException
    {
        throw readOnly();
    }

    public void updateFloat(String label, float x) throws SQLException
    {
        throw readOnly();
    }

    public void updateDouble(String label, double x) throws SQLException
    {
        throw readOnly();
    }

    public void updateBigDecimal(String label, BigDecimal x) throws SQLException
    {
        throw readOnly();
    }

    public void updateString(String label, String x) throws SQLException
    {
        throw readOnly();
    }

    public void updateBytes(String label, byte[] x) throws SQLException
    {
        throw readOnly();
    }

    public void updateDate(String label, Date x) throws SQLException
    {
        throw readOnly();
    }

    public void updateTime(String label, Time x) throws SQLException
    {
        throw readOnly();
    }

    public void updateTimestamp(String label, Timestamp x) throws SQLException
    {
        throw readOnly();
    }

    public void updateAsciiStream(String label, InputStream x, int length) throws SQLException
    {
        throw readOnly();
    }

    public void updateBinaryStream(String label, InputStream x, int length) throws SQLException
    {
        throw readOnly();
    }

    public void updateCharacterStream(String label, Reader x, int length) throws SQLException
    {
        throw readOnly();
    }

    public void updateObject(String label, Object x, int length) throws SQLException
    {
        throw readOnly();
    }

    public void updateObject(String label, Object x) throws SQLException
    {
        throw readOnly();
    }

    public void insertRow() throws SQLException
    {
        // Row changes and the insert row are not available either.
        throw readOnly();
    }

    public void updateRow() throws SQLException
    {
        throw readOnly();
    }

    public void deleteRow() throws SQLException
    {
        throw readOnly();
    }

    public void refreshRow() throws SQLException
    {
        throw readOnly();
    }

    public void cancelRowUpdates() throws SQLException
    {
        throw readOnly();
    }

    public void moveToInsertRow() throws SQLException
    {
        throw readOnly();
    }

    public void moveToCurrentRow() throws SQLException
    {
        throw readOnly();
    }

    public Object getObject(String label, Map<String, Class<?>> x) throws SQLException
    {
        // The map form goes through getObject(int, Map), which ignores the map.
        return getObject(findColumn(label), x);
    }

    public Ref getRef(String label) throws SQLException
    {
        return getRef(findColumn(label));
    }

    public Blob getBlob(String label) throws SQLException
    {
        return getBlob(findColumn(label));
    }

    public Clob getClob(String label) throws SQLException
    {
        return getClob(findColumn(label));
    }

    public Array getArray(String label) throws SQLException
    {
        return getArray(findColumn(label));
    }

    public Date getDate(String label, Calendar x) throws SQLException
    {
        return getDate(findColumn(label), x);
    }

    public Time getTime(String label, Calendar x) throws SQLException
    {
        return getTime(findColumn(label), x);
    }

    public Timestamp getTimestamp(String label, Calendar x) throws SQLException
    {
        return getTimestamp(findColumn(label), x);
    }

    public URL getURL(String label) throws SQLException
    {
        return getURL(findColumn(label));
    }

    public void updateRef(int i, Ref x) throws SQLException
    {
        throw readOnly();
    }

    public void updateRef(String label, Ref x) throws SQLException
    {
        throw readOnly();
    }

    public void updateBlob(int i, Blob x) throws SQLException
    {
        throw readOnly();
    }

    public void updateBlob(String label, Blob x) throws SQLException
    {
        throw readOnly();
    }

    public void updateClob(int i, Clob x) throws SQLException
    {
        throw readOnly();
    }

    public void updateClob(String label, Clob x) throws SQLException
    {
        throw readOnly();
    }

    public void updateArray(int i, Array x) throws SQLException
    {
        throw readOnly();
    }

    public void updateArray(String label, Array x) throws SQLException
    {
        throw readOnly();
    }

    public RowId getRowId(String label) throws SQLException
    {
        // Label forms of unsupported getters still resolve the label first, so an unknown label
        // fails with that error rather than the unsupported one.
        return getRowId(findColumn(label));
    }

    public void updateRowId(int i, RowId x) throws SQLException
    {
        throw readOnly();
    }

    public void updateRowId(String label, RowId x) throws SQLException
    {
        throw readOnly();
    }

    public void updateNString(int i, String x) throws SQLException
    {
        throw readOnly();
    }

    public void updateNString(String label, String x) throws SQLException
    {
        throw readOnly();
    }

    public void updateNClob(int i, NClob x) throws SQLException
    {
        throw readOnly();
    }

    public void updateNClob(String label, NClob x) throws SQLException
    {
        throw readOnly();
    }

    public NClob getNClob(String label) throws SQLException
    {
        return getNClob(findColumn(label));
    }

    public SQLXML getSQLXML(String label) throws SQLException
    {
        return getSQLXML(findColumn(label));
    }

    public void updateSQLXML(int i, SQLXML x) throws SQLException
    {
        throw readOnly();
    }

    public void updateSQLXML(String label, SQLXML x) throws SQLException
    {
        throw readOnly();
    }

    public String getNString(String label) throws SQLException
    {
        return getNString(findColumn(label));
    }

    public Reader getNCharacterStream(String label) throws SQLException
    {
        return getNCharacterStream(findColumn(label));
    }

    public void updateNCharacterStream(int i, Reader x, long length) throws SQLException
    {
        throw readOnly();
    }

    public void updateNCharacterStream(String label, Reader x, long length) throws SQLException
    {
        throw readOnly();
    }

    public void updateAsciiStream(int i, InputStream x, long length) throws SQLException
    {
        throw readOnly();
    }

    public void updateBinaryStream(int i, InputStream x, long length) throws SQLException
    {
        throw readOnly();
    }

    public void updateCharacterStream(int i, Reader x, long length) throws SQLException
    {
        throw readOnly();
    }

    public void updateAsciiStream(String label, InputStream x, long length) throws SQLException
    {
        throw readOnly();
    }

    public void updateBinaryStream(String label, InputStream x, long length) throws SQLException
    {
        throw readOnly();
    }

    public void updateCharacterStream(String label, Reader x, long length) throws SQLException
    {
        throw readOnly();
    }

    public void updateBlob(int i, InputStream x, long length) throws SQLException
    {
        throw readOnly();
    }

    public void updateBlob(String label, InputStream x, long length) throws SQLException
    {
        throw readOnly();
    }

    public void updateClob(int i, Reader x, long length) throws SQLException
    {
        throw readOnly();
    }

    public void updateClob(String label, Reader x, long length) throws SQLException
    {
        throw readOnly();
    }

    public void updateNClob(int i, Reader x, long length) throws SQLException
    {
        throw readOnly();
    }

    public void updateNClob(String label, Reader x, long length) throws SQLException
    {
        throw readOnly();
    }

    public void updateNCharacterStream(int i, Reader x) throws SQLException
    {
        throw readOnly();
    }

    public void updateNCharacterStream(String label, Reader x) throws SQLException
    {
        throw readOnly();
    }

    public void updateAsciiStream(int i, InputStream x) throws SQLException
    {
        throw readOnly();
    }

    public void updateBinaryStream(int i, InputStream x) throws SQLException
    {
        throw readOnly();
    }

    public void updateCharacterStream(int i, Reader x) throws SQLException
    {
        throw readOnly();
    }

    public void updateAsciiStream(String label, InputStream x) throws SQLException
    {
        throw readOnly();
    }

    public void updateBinaryStream(String label, InputStream x) throws SQLException
    {
        throw readOnly();
    }

    public void updateCharacterStream(String label, Reader x) throws SQLException
    {
        throw readOnly();
    }

    public void updateBlob(int i, InputStream x) throws SQLException
    {
        throw readOnly();
    }

    public void updateBlob(String label, InputStream x) throws SQLException
    {
        throw readOnly();
    }

    public void updateClob(int i, Reader x) throws SQLException
    {
        throw readOnly();
    }

    public void updateClob(String label, Reader x) throws SQLException
    {
        throw readOnly();
    }

    public void updateNClob(int i, Reader x) throws SQLException
    {
        throw readOnly();
    }

    public void updateNClob(String label, Reader x) throws SQLException
    {
        throw readOnly();
    }

    public <T> T getObject(String label, Class<T> x) throws SQLException
    {
        // Same conversion as getObject(int, Class), including null for SQL NULL.
        return getObject(findColumn(label), x);
    }
}
