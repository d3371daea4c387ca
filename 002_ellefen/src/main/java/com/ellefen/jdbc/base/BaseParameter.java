package com.ellefen.jdbc.base;

/**
 * One parameter value: the java.sql.Types type it was set as, its BaseData type code and value;
 * for a callable statement also whether it is an output parameter and its output type.
 */
public class BaseParameter extends BaseData
{
    private static String footprint = "$Revision$";

    public int sqlType;
    public int scale = -1;
    /** Length given with a stream value (-1 when not given). */
    public long length = -1;

    public boolean isInput = true;
    public boolean isOutput;
    public int outSqlType;
    public int outScale = -1;

    public BaseParameter(int sqlType, int baseDataType, Object data)
    {
        super(baseDataType, data);
        this.sqlType = sqlType;
    }

    public BaseParameter copy()
    {
        BaseParameter p = new BaseParameter(sqlType, type, data);
        p.scale = scale;
        p.length = length;
        p.isInput = isInput;
        p.isOutput = isOutput;
        p.outSqlType = outSqlType;
        p.outScale = outScale;
        return p;
    }
}
