/*
 * Answers JDBC column-metadata queries for a result by reading the fields of the BaseColumn
 * objects held in a BaseColumns. Each per-column method first goes through column(i), which checks
 * the 1-based index. String answers are passed through empty(), so callers get "" instead of null.
 * The auto-increment flag is worked out lazily: the first query for a column asks the impl
 * connection to fix it up. The result is then cached on the BaseColumn itself, so every holder of
 * that column sees it.
 */
package com.ellefen.jdbc.base;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * ResultSetMetaData from a result's BaseColumns. isAutoIncrement asks the impl connection's
 * fixupAutoIncrement once per column.
 */
public class BaseResultSetMetaData implements ResultSetMetaData
{
    private static String footprint = "$Revision$";

    /**
     * isAutoIncrement writes to the BaseColumn objects reached through this field, so its cached
     * check is stored in them, not in this class.
     */
    private BaseColumns columns;
    private BaseImplConnection implConnection;

    BaseResultSetMetaData(BaseColumns columns, BaseImplConnection implConnection)
    {
        this.columns = columns;
        this.implConnection = implConnection;
    }

    /**
     * Indexes are 1-based as in JDBC and bounded by COUNT_ALL. With 3 columns, 0 or 4 raise error
     * 6005 carrying the index text, while 1 to 3 pass to columns.get(i) unchanged.
     */
    private BaseColumn column(int i) throws SQLException
    {
        if (i < 1 || i > columns.count(BaseColumns.COUNT_ALL)) {
            throw implConnection.exceptions.getException(6005, new String[] { String.valueOf(i) });
        }
        return columns.get(i);
    }

    private static String empty(String s)
    {
        return (s == null) ? "" : s;
    }

    public int getColumnCount() throws SQLException
    {
        return columns.count(BaseColumns.COUNT_ALL);
    }

    public boolean isAutoIncrement(int i) throws SQLException
    {
        BaseColumn c = column(i);
        // The flag is set before the fixup call, so fixupAutoIncrement runs at most once per
        // column even if it throws; later calls return isAutoIncrement as it then stands.
        if (!c.autoIncrementChecked) {
            c.autoIncrementChecked = true;
            implConnection.fixupAutoIncrement(c);
        }
        return c.isAutoIncrement;
    }

    public boolean isCaseSensitive(int i) throws SQLException
    {
        return column(i).isCaseSensitive;
    }

    public boolean isSearchable(int i) throws SQLException
    {
        return column(i).isSearchable;
    }

    public boolean isCurrency(int i) throws SQLException
    {
        return column(i).isCurrency;
    }

    public int isNullable(int i) throws SQLException
    {
        return column(i).isNullable;
    }

    public boolean isSigned(int i) throws SQLException
    {
        BaseColumn c = column(i);
        // A column flagged signed still answers false unless its type is numeric, so a VARCHAR
        // column marked signed reports false.
        return c.isSigned && isNumber(c.type);
    }

    /** True for the java.sql.Types types whose values are numbers. */
    static boolean isNumber(int sqlType)
    {
        switch (sqlType) {
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.DECIMAL:
        case Types.NUMERIC:
            return true;
        default:
            return false;
        }
    }

    public int getColumnDisplaySize(int i) throws SQLException
    {
        return column(i).displaySize;
    }

    public String getColumnLabel(int i) throws SQLException
    {
        // The label comes from getLabel() rather than a field, and a null result becomes "".
        return empty(column(i).getLabel());
    }

    public String getColumnName(int i) throws SQLException
    {
        return empty(column(i).name);
    }

    public String getSchemaName(int i) throws SQLException
    {
        return empty(column(i).schemaName);
    }

    public int getPrecision(int i) throws SQLException
    {
        return column(i).precision;
    }

    public int getScale(int i) throws SQLException
    {
        return column(i).scale;
    }

    public String getTableName(int i) throws SQLException
    {
        return empty(column(i).tableName);
    }

    public String getCatalogName(int i) throws SQLException
    {
        return empty(column(i).catalogName);
    }

    public int getColumnType(int i) throws SQLException
    {
        return column(i).type;
    }

    public String getColumnTypeName(int i) throws SQLException
    {
        return empty(column(i).typeName);
    }

    public boolean isReadOnly(int i) throws SQLException
    {
        return column(i).isReadOnly;
    }

    public boolean isWritable(int i) throws SQLException
    {
        // A column counts as writable only if it is also not read-only, so read-only wins when
        // both flags are set.
        return column(i).isWritable && !column(i).isReadOnly;
    }

    public boolean isDefinitelyWritable(int i) throws SQLException
    {
        // Always false, whatever the column's flags say.
        return false;
    }

    public String getColumnClassName(int i) throws SQLException
    {
        return className(column(i).type);
    }

    /** The class getObject gives for a java.sql.Types type. */
    static String className(int sqlType)
    {
        // Types not listed fall to java.lang.Object, for example Types.ARRAY. "[B" is the
        // Class.getName form of byte[].
        switch (sqlType) {
        case Types.BIT:
        case Types.BOOLEAN:
            return "java.lang.Boolean";
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
            return "java.lang.Integer";
        case Types.BIGINT:
            return "java.lang.Long";
        case Types.REAL:
            return "java.lang.Float";
        case Types.FLOAT:
        case Types.DOUBLE:
            return "java.lang.Double";
        case Types.DECIMAL:
        case Types.NUMERIC:
            return "java.math.BigDecimal";
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
            return "java.lang.String";
        case Types.DATE:
            return "java.sql.Date";
        case Types.TIME:
            return "java.sql.Time";
        case Types.TIMESTAMP:
            return "java.sql.Timestamp";
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            return "[B";
        case Types.BLOB:
            return "java.sql.Blob";
        case Types.CLOB:
            return "java.sql.Clob";
        default:
            return "java.lang.Object";
        }
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Unwrapping is delegated to the connection's exceptions helper, while isWrapperFor below
        // only checks whether this object is an instance of the interface.
        return implConnection.exceptions.unwrap(this, iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }
}
