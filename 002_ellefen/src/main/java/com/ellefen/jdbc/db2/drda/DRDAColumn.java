package com.ellefen.jdbc.db2.drda;

import com.ellefen.jdbc.base.BaseColumn;
import com.ellefen.jdbc.base.BaseData;
import com.ellefen.jdbc.db2.DB2ImplClob;

/**
 * One result column: its FD:OCA type and length as the server describes them, and the value of
 * the current row (baseDataObj), which the result set request fills in column by column.
 */
public class DRDAColumn extends BaseColumn
{
    private static String footprint = "$Revision:   3.0.0.0  $"; //nonrlsstrip

    public int fdocaType;
    public int fdocaLen;
    public int fdocaScale;
    public int ccsid;
    public BaseData baseDataObj;
    public byte[] longDataBuffer;
    public int lobLength;
    public boolean hasExtendedData;
    public boolean readExtendedData;
    public DB2ImplClob implClobObj;

    public DRDAColumn()
    {
        baseDataObj = new BaseData();
    }

    /** Variable length values are read into this buffer, sized for the longest of them. */
    public void setLongDataBuffer()
    {
        longDataBuffer = new byte[32767];
    }
}
