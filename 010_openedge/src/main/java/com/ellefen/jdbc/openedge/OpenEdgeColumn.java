/*
 * Holds one column's native type description and its current value, and turns the native type code
 * into the JDBC-facing metadata kept by BaseColumn. Other code fills nativeType, qualifier and
 * precision; analyzeTypeInfo then reads them to set typeName, the java.sql.Types value, display
 * size and flags such as signedness and case sensitivity. OpenEdgeColumns reads and writes the
 * data field by column index. The offset, alignment and extended-type fields are only stored here;
 * nothing in this class reads them.
 */
package com.ellefen.jdbc.openedge;

import com.ellefen.jdbc.base.BaseColumn;
import com.ellefen.jdbc.base.BaseData;
import com.ellefen.jdbc.openedge.client.OpenEdgeClientCommunication;
import com.ellefen.jdbc.sforce.util.UtilDebug;

import java.sql.Types;

/**
 * Most fields are public and written directly by the code that decodes replies, so each field
 * holds whatever that code last stored.
 */
public class OpenEdgeColumn extends BaseColumn
{
    private static String footprint = "$Revision:   1.14.1.0  $";       

    /**
     *  The data for this column.
     */
    public Object data;
    
    /**
     *  Readable big data, if this column contains one.
     */
    public BaseData baseData;

    /**
     *  Native (OpenEdge) type of the column.
     */
    public int nativeType; 
    
    /**
     *  Native qualifier.
     */
    public int qualifier;
    
    /**
     *  Native extended type id. 
     */
    public int extId;
    
    /**
     *  Native owner (if type belongs to schema). 
     */
    public String typeOwner;
    
    /**
     *  Whether column was passed by value.
     */
    public int byValue;
    
    /**
     *  Type alignment.
     */
    public int alignment;
    
    /**
     *  Native source type for extended types.
     */
    public int sourceType;
    
    /**
     *  Column name offset in metadata reply.
     */
    public int columnNameOffset;

    /**
     *  Data offset in row reply.
     */
    public int dataOffset;
    
    /**
     *  True if this column allows random data access.
     */
    public boolean allowRandomAccess = true;

    
    /*---------------------------------------------------------------------
      Public methods
     -----------------------------------------------------------------------*/
    
    public void analyzeTypeInfo(OpenEdgeClientCommunication comm)
    {
        // A new BaseData bound to the connection's connection object is created on every call,
        // replacing any earlier one, and it is created before the type is checked, so even an
        // unsupported type gets one.
        baseData = new BaseData(comm.getImplConnection().connection);
        
        // Each case sets only the attributes it names; any attribute a case does not touch keeps
        // the value it already had in BaseColumn.
        switch (nativeType)
        {
            case -7:
                typeName = "bit";
                setType(Types.BIT);
                baseDataType = BaseData.BOOLEAN;
                // A bit column always reports precision 1 and scale 0, whatever the reply said.
                precision = 1;
                scale = 0;
                isSigned = false;
                break;
            
            case 12:
                typeName = "varchar";
                setType(Types.VARCHAR);
                isSigned = false;
                isCaseSensitive = true;
                break;
                
            case -65:
                typeName = "nchar";
                setType(Types.CHAR);
                // For nchar and nvarchar the length comes from qualifier, not precision: a
                // qualifier of 20 gives a display size and precision of 20.
                displaySize = qualifier;
                precision = qualifier;
                isCaseSensitive = true;
                isSigned = false;
                break;
                
            case -66:
                typeName = "nvarchar";
                setType(Types.VARCHAR);
                displaySize = qualifier;
                precision = qualifier;
                isCaseSensitive = true;
                isSigned = false;
                break;

            // Two native codes share the fixed-length char mapping.
            case 1:
            case 94:
                typeName = "char";
                setType(Types.CHAR);
                isSigned = false;
                isCaseSensitive = true;
                break;

            // This code maps to BIGINT with the type name INT8.
            case -8:
                setType(Types.BIGINT);
                typeName = "INT8";
                break;
                
            case 5:
                typeName  = "smallint";
                setType(Types.SMALLINT);
                break;

            case 4:
                typeName = "integer";
                setType(Types.INTEGER);
                break;

            case 2:
                typeName = "numeric";
                setType(Types.NUMERIC);
                // For the negative sign and decimal point
                displaySize = precision + 2;
                break;

            case 7:
                typeName = "real";
                setType(Types.REAL);
                break;

            case 8:
                typeName = "double precision";
                setType(Types.DOUBLE);
                break;
                
            case -4:
                typeName = "blob";
                setType(Types.BLOB);
                // Here and for clob, binary and varbinary the display size copies precision, so
                // precision must be set before this method runs.
                displaySize = precision;
                isCaseSensitive = false;
                isSigned = false;
                break;
                
            case -1:
                typeName = "clob";
                setType(Types.CLOB);
                displaySize = precision;
                isCaseSensitive = true;
                isSigned = false;
                break;

            case -2:
                typeName = "binary";
                setType(Types.BINARY);
                displaySize = precision;
                isSigned = false;
                break;
                
            case -3:
                typeName = "varbinary";
                setType(Types.VARBINARY);
                displaySize = precision;
                isSigned = false;
                break;

            case -6:
                typeName = "tinyint";
                setType(Types.TINYINT);
                break;

            case 91:
                typeName = "date";
                setType(Types.DATE);
                isSigned = false;
                break;

            case 92:
                typeName = "time";
                setType(Types.TIME);
                isSigned = false;
                // Time and timestamp override whatever precision the reply carried with fixed
                // values: 12 for time, 23 for timestamp.
                displaySize = 12;
                precision = 12;
                break;

            case 93:
                typeName = "timestamp";
                setType(Types.TIMESTAMP);
                isSigned = false;
                displaySize = 23;
                precision = 23;
                
                break;

            default:
                // An unknown code only reaches this debug assertion; typeName and the JDBC type
                // keep their previous values and the method returns normally.
                UtilDebug.assert_(
                    "OpenEdge type " + nativeType + " not supported.", false);
        }
    }
}
