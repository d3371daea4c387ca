package com.ellefen.jdbc.base;

import java.sql.SQLException;
import java.util.List;

/**
 * A result held in memory: its columns and its rows (each an Object[] of the column values).
 * Drivers use it for catalog results they make themselves (table types, type info...).
 */
public class BaseImplStaticResultSet extends BaseImplResultSet
{
    private static String footprint = "$Revision$";

    private BaseColumns columns;
    private List rows;
    private int current = -1;
    private BaseData data = new BaseData();

    public BaseImplStaticResultSet(BaseColumns columns, List rows)
    {
        this.columns = columns;
        this.rows = rows;
    }

    /** A column description of that name and java.sql.Types type. */
    public static BaseColumn column(String name, int sqlType)
    {
        BaseColumn c = new BaseColumn();
        c.name = name;
        c.setType(sqlType);
        c.typeName = sqlType == java.sql.Types.VARCHAR ? "VARCHAR"
            : sqlType == java.sql.Types.SMALLINT ? "SMALLINT"
            : sqlType == java.sql.Types.INTEGER ? "INTEGER" : "OTHER";
        c.isNullable = java.sql.ResultSetMetaData.columnNullable;
        c.displaySize = 128;
        c.precision = 128;
        return c;
    }

    public boolean fetchAtPosition(int position) throws SQLException
    {
        if (current + 1 < rows.size()) {
            current++;
            return true;
        }
        current = rows.size();
        return false;
    }

    public BaseData getData(int columnIndex, int type) throws SQLException
    {
        Object value = ((Object[]) rows.get(current))[columnIndex - 1];
        data.setData(columns.get(columnIndex).baseDataType, value);
        return data;
    }

    public BaseColumns getColumnDescriptions()
    {
        return columns;
    }

    public void close() throws SQLException
    {
    }
}
