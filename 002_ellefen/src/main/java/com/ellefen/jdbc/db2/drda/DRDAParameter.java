/*
 * Holds the DRDA-side description of one statement parameter and links it to its BaseParameter:
 * FD:OCA type, length and scale, whether it is an output parameter, and LOB and extended-data
 * flags. The constructor sets type, length, scale and direction. The rest start out not nullable,
 * with no extended data, isLobLocator false and lobLength -1.
 */
package com.ellefen.jdbc.db2.drda;

import com.ellefen.jdbc.base.BaseParameter;

public class DRDAParameter
{
    private static String footprint = "$Revision:   3.3.1.0  $"; //nonrlsstrip

    public int      fdocaType;
    public int      fdocaLen;
    public int      fdocaScale;
    public boolean  isOutParam;
    public boolean  isLobLocator;
    public long     lobLength;
    public boolean  isNullable;
    public boolean  hasExtendedData;
    public boolean  readExtendedData;
    public BaseParameter baseParam;

    public DRDAParameter(BaseParameter baseParam, int fdocaType, int fdocaLen, int fdocaScale, boolean isOutParam)
    {
        this.baseParam = baseParam;
        this.fdocaType = fdocaType;
        this.fdocaScale = fdocaScale;
        this.fdocaLen = fdocaLen;
        this.isOutParam = isOutParam;
        this.isNullable = false;
        this.lobLength = -1;
        this.hasExtendedData = false;
        this.readExtendedData = false;
    }
}
