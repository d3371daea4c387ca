package com.ellefen.jdbc.base;

import com.ellefen.util.UtilTransliterator;

import java.sql.ResultSetMetaData;

/**
 * Description of one result column (ResultSetMetaData reads these fields).
 */
public class BaseColumn
{
    private static String footprint = "$Revision$";

    public String name;
    public String label;
    public String tableName;
    public String schemaName;
    public String catalogName;
    public String typeName;

    /** java.sql.Types type. */
    public int type;
    /** BaseData type code of the values. */
    public int baseDataType;

    public int precision;
    public int scale;
    public int displaySize;

    /** ResultSetMetaData.columnNoNulls, columnNullable or columnNullableUnknown. */
    public int isNullable = ResultSetMetaData.columnNullableUnknown;

    public boolean isSigned = true;
    public boolean isCaseSensitive;
    public boolean isAutoIncrement;
    public boolean isKey;
    public boolean isCurrency;
    public boolean isSearchable = true;
    public boolean isReadOnly;
    public boolean isWritable = true;

    /** Set once BaseImplConnection.fixupAutoIncrement has looked at this column. */
    public boolean autoIncrementChecked;

    /** Decoder of the column's character data. */
    public UtilTransliterator transliterator;

    /** Sets the java.sql.Types type and the matching BaseData type code. */
    public void setType(int sqlType)
    {
        type = sqlType;
        baseDataType = BaseData.typeForSqlType(sqlType);
    }

    public String getLabel()
    {
        return (label != null) ? label : name;
    }
}
