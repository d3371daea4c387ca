package com.ellefen.jdbc.db2.drda;

import com.ellefen.jdbc.base.BaseColumn;
import com.ellefen.jdbc.base.BaseColumns;
import com.ellefen.jdbc.base.BaseData;
import com.ellefen.jdbc.base.BaseInputStreamWrapper;
import com.ellefen.jdbc.base.BaseParameter;
import com.ellefen.jdbc.base.BaseParameters;
import com.ellefen.jdbc.base.BaseWarnings;
import com.ellefen.jdbc.db2.DB2ImplConnection;
import com.ellefen.jdbc.db2.DB2ImplResultSet;
import com.ellefen.util.UtilException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

/**
 * What every statement request shares: the PRPSQLSTT/DSCSQLSTT requests, the parameter
 * descriptor (FDODSC) and data (FDODTA) written for them, and the reading of the descriptions
 * the server returns (SQLDARD, QRYDSC, SQLCINRD) into column and parameter descriptions.
 */
public class DRDAStatementRequest extends DRDARequest
{
    private static String footprint = "$Revision:   3.0.0.0  $"; //nonrlsstrip

    // the parameters of the statement and the descriptions of its result columns
    public BaseParameters parameterDescriptions;
    public BaseColumns columnDescriptions;
    // one-off parameter that carries a LOB locator
    public DRDAParameter lobLocParam;

    // where the query data of the current block ends, and its length
    public long queryDataEndPosition;
    public int queryDataLen;

    public boolean hasClobColumns;
    public boolean hasLobCols;

    public boolean isStoredProcedure;
    // LOB parameters sent as EXTDTA after the FDODTA: their number and parameter indexes
    public int lobInsertPos;
    public int[] lobColumns = new int[0];
    // DRDAParameter of each output parameter of a procedure call
    public ArrayList storedProcedureParams = new ArrayList();

    // result sets of a procedure call
    public int numResultSets;
    public DRDAPkgNamCsn[] packageNameCsnList;
    public DB2ImplResultSet[] resultSetArray;

    // FD:OCA types of the parameters as the input describe gave them (0 when not described)
    public int[] describedParamTypes;

    public DRDAStatementRequest(DB2ImplConnection implConn, DRDACommunication comm, DRDAByteOrderedDataReader reader,
                                DRDAByteOrderedDataWriter writer, DRDAPkgNamCsn packageConsistencyToken)
    {
        super(implConn, comm, reader, writer);
        this.packageConsistencyToken = packageConsistencyToken;
    }

    public void setParameters(BaseParameters parameters)
    {
        parameterDescriptions = parameters;
    }

    /** Readies the request for another execution of the prepared statement. */
    public void setToPrepared() throws SQLException
    {
        clearExceptions();
        resultType = 0;
        numRowsAffected = 0;
        hasWarnings = false;
        checkingForAdditionalUpdateCounts = false;
        continuingQuery = false;
        processMode = PROCESS_UNTIL_ROW_OR_UPDATECOUNT;
        lobInsertPos = 0;
        numResultSets = 0;
        resultSetArray = null;
    }

    /**
     * PRPSQLSTT asking for the output description, with the SQLSTT holding the statement; with
     * describeInput a DSCSQLSTT for the parameters follows. chained tells that another request
     * follows in the same chain.
     */
    public void writePRPSQLSTT(String sql, boolean chained, boolean describeInput) throws SQLException
    {
        try {
            int pos = writer.writePacketHeader((short) 1, (short) 0x50, 1);
            int cp = writer.writeCodePoint((short) 0x200D); // PRPSQLSTT
            writer.writePKGNAMCSN(packageConsistencyToken);
            writer.writeInt16(5);
            writer.writeInt16(0x2116); // RTNSQLDA
            writer.writeInt8(0xF1);
            writer.writeCodePointLength(cp);
            writer.writePacketLength(pos);

            pos = writer.writePacketHeader((short) 3, (short) ((chained || describeInput) ? 0x40 : 0), 1);
            writeSQLSTT(sql);
            writer.writePacketLength(pos);

            if (describeInput) {
                pos = writer.writePacketHeader((short) 1, (short) (chained ? 0x40 : 0), 2);
                cp = writer.writeCodePoint((short) 0x2008); // DSCSQLSTT
                writer.writePKGNAMCSN(packageConsistencyToken);
                writer.writeInt16(5);
                writer.writeInt16(0x2146); // TYPSQLDA: standard input description
                writer.writeInt8(4);
                writer.writeCodePointLength(cp);
                writer.writePacketLength(pos);
            }
        } catch (UtilException e) {
            try { writer.empty(); } catch (UtilException unused) {}
            throw comm.exceptions.getException(e);
        }
    }

    /** SQLSTT: from SQLAM 7 a mixed-byte string with null indicator, then a null single-byte one. */
    protected void writeSQLSTT(String sql) throws UtilException
    {
        int cp = writer.writeCodePoint((short) 0x2414);
        if (comm.SQLAMLevel >= 7) {
            writer.writeInt8(0x00);
            writer.writeEncodedStringWithLength32(sql, comm.SingleByteClientTransliterator);
            writer.writeInt8(0xFF);
        } else {
            writer.writeInt16(0);
            writer.writeEncodedStringWithLength16(sql, comm.SingleByteClientTransliterator);
        }
        writer.writeCodePointLength(cp);
    }

    // ------------------------------------------------------------------
    // parameter descriptor and data
    // ------------------------------------------------------------------

    private int paramCount()
    {
        if (lobLocParam != null)
            return 1;
        return parameterDescriptions == null ? 0 : parameterDescriptions.count();
    }

    private BaseParameter param(int i) throws SQLException
    {
        return (BaseParameter) parameterDescriptions.get(i, 1);
    }

    /** The nullable FD:OCA type and its length field for parameter i (1-based). */
    private int[] paramFdoca(int i) throws SQLException
    {
        if (lobLocParam != null)
            return new int[] {lobLocParam.fdocaType | 1, lobLocParam.fdocaLen};
        BaseParameter p = param(i);
        Object v = p.data;
        if (v == null) {
            if (describedParamTypes != null && i <= describedParamTypes.length && describedParamTypes[i - 1] != 0)
                return new int[] {describedParamTypes[i - 1] | 1, 0};
            return new int[] {DRDAUtil.FDOCA_VARCHAR | 1, 32672};
        }
        if (v instanceof Integer)
            return new int[] {DRDAUtil.FDOCA_INTEGER | 1, 4};
        if (v instanceof Short || v instanceof Byte || v instanceof Boolean)
            return new int[] {DRDAUtil.FDOCA_SMALLINT | 1, 2};
        if (v instanceof Long || v instanceof BigInteger)
            return new int[] {DRDAUtil.FDOCA_BIGINT | 1, 8};
        if (v instanceof Float)
            return new int[] {0x0D, 4};
        if (v instanceof Double)
            return new int[] {DRDAUtil.FDOCA_FLOAT | 1, 8};
        if (v instanceof BigDecimal) {
            int scale = Math.max(0, Math.min(31, ((BigDecimal) v).scale()));
            return new int[] {DRDAUtil.FDOCA_DECIMAL | 1, (31 << 8) | scale};
        }
        if (v instanceof Timestamp)
            return new int[] {DRDAUtil.FDOCA_TIMESTAMP | 1, 26};
        if (v instanceof Date)
            return new int[] {DRDAUtil.FDOCA_DATE | 1, 10};
        if (v instanceof Time)
            return new int[] {DRDAUtil.FDOCA_TIME | 1, 8};
        // as EXTDTA; a String is encoded only when it can be that long (3 UTF-8 bytes a char at most)
        if (v instanceof byte[] && ((byte[]) v).length > 32672
                || v instanceof String && ((String) v).length() > 32672 / 3 && lobBytes(v).length > 32672)
            return new int[] {(v instanceof byte[] ? DRDAUtil.FDOCA_BLOB : DRDAUtil.FDOCA_CLOB) | 1, 0x8004};
        if (v instanceof byte[])
            return new int[] {DRDAUtil.FDOCA_VARBINARY | 1, 32672};
        if (v instanceof java.io.InputStream || v instanceof java.io.Reader) // sent as EXTDTA
            return new int[] {(p.sqlType == Types.LONGVARBINARY || p.sqlType == Types.BLOB ? DRDAUtil.FDOCA_BLOB : DRDAUtil.FDOCA_CLOB) | 1, 0x8004};
        return new int[] {DRDAUtil.FDOCA_VARCHAR | 1, 32672};
    }

    /**
     * FDODSC: a group descriptor (length, 0x76, 0xD0) with a 3-byte entry per parameter, in
     * groups of 84, then the row layout of an SQLDTA.
     */
    public void writeFDODSC(boolean scrollableCursor) throws SQLException
    {
        int count = paramCount();
        for (int start = 0; start < count; start += 84) {
            int n = Math.min(84, count - start);
            writer.writeInt8(n * 3 + 3);
            writer.writeInt8(0x76);
            writer.writeInt8(0xD0);
            for (int i = start + 1; i <= start + n; i++) {
                int[] t = paramFdoca(i);
                writer.writeInt8(t[0]);
                writer.writeInt16(t[1]);
            }
        }
        writer.writeInt8(0x09);
        writer.writeInt8(0x71);
        writer.writeInt8(0xE0);
        writer.writeInt8(0x54);
        writer.writeInt8(0x00);
        writer.writeInt8(0x01);
        writer.writeInt8(0xD0);
        writer.writeInt8(0x00);
        writer.writeInt8(0x01);
        writer.writeInt8(0x06);
        writer.writeInt8(0x71);
        writer.writeInt8(0xF0);
        writer.writeInt8(0xE0);
        writer.writeInt8(0x00);
        writer.writeInt8(0x00);
    }

    /** FDODTA: the group indicator, then per parameter a null indicator and its value. */
    public void writeFDODTA() throws SQLException
    {
        try {
            writer.writeInt8(0x00);
            int count = paramCount();
            lobInsertPos = 0;
            lobColumns = new int[count];
            for (int i = 1; i <= count; i++) {
                int[] t = paramFdoca(i);
                Object v = lobLocParam != null ? lobLocParam.baseParam.data : param(i).data;
                if (v == null) {
                    writer.writeInt8(0xFF);
                    continue;
                }
                writer.writeInt8(0x00);
                if ((t[0] & 0xFE) == DRDAUtil.FDOCA_BLOB || (t[0] & 0xFE) == DRDAUtil.FDOCA_CLOB) {
                    writeLobLength(i);
                    continue;
                }
                writeValue(t[0] & 0xFE, t[1], v);
            }
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
    }

    /**
     * A stream or reader parameter (or a byte[] or String over 32,672 bytes) goes as an FD:OCA
     * LOB: its length here, its data in an EXTDTA after the SQLDTA (lobColumns). A reader is
     * first turned into a stream of its UTF-8 bytes.
     */
    private void writeLobLength(int i) throws SQLException
    {
        BaseParameter p = param(i);
        if (p.data instanceof java.io.Reader) {
            try {
                java.io.StringWriter text = new java.io.StringWriter();
                char[] buf = new char[8192];
                for (int n; (n = ((java.io.Reader) p.data).read(buf)) > 0;)
                    text.write(buf, 0, n);
                byte[] b = text.toString().getBytes("UTF-8");
                p.data = new BaseInputStreamWrapper(new java.io.ByteArrayInputStream(b), b.length);
            } catch (java.io.IOException e) {
                throw comm.exceptions.getException(e);
            }
        }
        writer.writeInt32((int) ((BaseInputStreamWrapper) lobData(i).data).determineLength());
        lobColumns[lobInsertPos++] = i;
    }

    private static byte[] lobBytes(Object v)
    {
        return v instanceof String ? ((String) v).getBytes(java.nio.charset.StandardCharsets.UTF_8) : (byte[]) v;
    }

    /**
     * The data of LOB parameter i as a stream. A byte[] or String (its UTF-8 bytes) too long for
     * VARBINARY or VARCHAR is wrapped anew on each call, so the parameter keeps its value.
     */
    public BaseData lobData(int i) throws SQLException
    {
        BaseParameter p = param(i);
        if (!(p.data instanceof byte[] || p.data instanceof String))
            return p;
        byte[] b = lobBytes(p.data);
        return new BaseParameter(p.sqlType, BaseData.BINARY_STREAM, new BaseInputStreamWrapper(new java.io.ByteArrayInputStream(b), b.length));
    }

    private void writeValue(int type, int len, Object v) throws UtilException
    {
        switch (type) {
        case DRDAUtil.FDOCA_INTEGER:
            writer.writeInt32(((Number) v).intValue());
            break;
        case DRDAUtil.FDOCA_SMALLINT:
            writer.writeInt16(v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).shortValue());
            break;
        case DRDAUtil.FDOCA_BIGINT:
            writer.writeInt64(((Number) v).longValue());
            break;
        case 0x0C:
            writer.writeIEEE32BitFloat(((Number) v).floatValue());
            break;
        case DRDAUtil.FDOCA_FLOAT:
            writer.writeIEEE64BitDouble(((Number) v).doubleValue());
            break;
        case DRDAUtil.FDOCA_DECIMAL:
            writer.writeBytes(toPackedDecimal((BigDecimal) v, len >> 8, len & 0xFF));
            break;
        case DRDAUtil.FDOCA_DATE:
            writer.writeEncodedString(v.toString(), comm.SingleByteClientTransliterator);
            break;
        case DRDAUtil.FDOCA_TIME:
            writer.writeEncodedString(v.toString().replace(':', '.'), comm.SingleByteClientTransliterator);
            break;
        case DRDAUtil.FDOCA_TIMESTAMP:
            writer.writeEncodedString(formatTimestamp((Timestamp) v), comm.SingleByteClientTransliterator);
            break;
        case DRDAUtil.FDOCA_BLOB_LOCATOR:
        case DRDAUtil.FDOCA_CLOB_LOCATOR:
            writer.writeBytes((byte[]) v, 0, 4);
            break;
        case DRDAUtil.FDOCA_VARBINARY:
            writer.writeInt16(((byte[]) v).length);
            writer.writeBytes((byte[]) v);
            break;
        default:
            writer.writeEncodedStringWithLength16(v.toString(), comm.SingleByteClientTransliterator);
            break;
        }
    }

    /** DB2 timestamp text: yyyy-mm-dd-hh.mm.ss.ffffff */
    static String formatTimestamp(Timestamp ts)
    {
        String s = ts.toString(); // yyyy-mm-dd hh:mm:ss.f...
        StringBuffer b = new StringBuffer(s.substring(0, 19));
        b.setCharAt(10, '-');
        b.setCharAt(13, '.');
        b.setCharAt(16, '.');
        String nanos = Integer.toString(ts.getNanos() / 1000 + 1000000).substring(1);
        return b.append('.').append(nanos).toString();
    }

    /** Packed decimal of precision digits: two digits a byte, the sign (C or D) in the last nibble. */
    static byte[] toPackedDecimal(BigDecimal value, int precision, int scale)
    {
        BigInteger unscaled = value.setScale(scale, BigDecimal.ROUND_HALF_UP).unscaledValue();
        String digits = unscaled.abs().toString();
        int len = precision / 2 + 1;
        byte[] b = new byte[len];
        int nibbles = len * 2 - 1;
        StringBuffer padded = new StringBuffer();
        for (int i = digits.length(); i < nibbles; i++)
            padded.append('0');
        padded.append(digits);
        for (int i = 0; i < nibbles; i++) {
            int d = padded.charAt(i) - '0';
            if (i % 2 == 0)
                b[i / 2] |= (byte) (d << 4);
            else
                b[i / 2] |= (byte) d;
        }
        b[len - 1] |= (byte) (unscaled.signum() < 0 ? 0x0D : 0x0C);
        return b;
    }

    // ------------------------------------------------------------------
    // reply processing
    // ------------------------------------------------------------------

    public boolean processCodePoint(int length, int codePoint, BaseWarnings warnings) throws SQLException
    {
        try {
            switch (codePoint) {
            case 0x2411: // SQLDARD
                processSQLDARD(warnings);
                return true;
            case 0x220C: // ENDUOWRM: its SVRCOD and UOWDSP follow as objects of their own
            case 0x1259: // SYNCCRD (of a SYNCCTL chained to the statement): its XARETVAL follows
                return true;
            case 0x2115: // UOWDSP
                reader.readInt8();
                return true;
            case 0x220B: // ENDQRYRM
                isCursorOpen = false;
                moreData = false;
                return true;
            case 0x2205: // OPNQRYRM
                isCursorOpen = true;
                moreData = true;
                return true;
            case 0x2102: // QRYPRCTYP
            case 0x2150:
                reader.readAndDiscardBytes(length);
                return true;
            case 0x241A: // QRYDSC
                processFDODSC(length, false);
                return true;
            case 0x241B: // QRYDTA
                queryDataLen = length;
                queryDataEndPosition = reader.getCurrentReadPosition() + length;
                if (processMode == PROCESS_UNTIL_ROW || processMode == PROCESS_UNTIL_ROW_OR_UPDATECOUNT)
                    return false;
                reader.readAndDiscardBytes(length);
                return true;
            default:
                return super.processCodePoint(length, codePoint, warnings);
            }
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
    }

    /**
     * SQLDARD: an SQLCA, then the number of described items and per item: precision, scale,
     * length (8 bytes), FD:OCA type, CCSID, nullable, auto increment, then name, label, table
     * name and schema name as 2-byte-length strings. An input description (the second SQLDARD of
     * a PRPSQLSTT chained to a DSCSQLSTT) fills describedParamTypes.
     */
    protected void processSQLDARD(BaseWarnings warnings) throws UtilException, SQLException
    {
        processSQLCA(warnings);
        reader.setToBigEndian();
        boolean input = reader.readInt8() == 1;
        int n = reader.readInt16();
        if (input) {
            describedParamTypes = new int[n];
            for (int i = 0; i < n; i++) {
                int[] item = readDescribedItem(null);
                describedParamTypes[i] = item[0];
            }
            return;
        }
        columnDescriptions = new BaseColumns();
        for (int i = 1; i <= n; i++) {
            DRDAColumn column = new DRDAColumn();
            readDescribedItem(column);
            columnDescriptions.set(i, column);
        }
        hasLobCols = false;
        hasClobColumns = false;
        for (int i = 1; i <= n; i++) {
            DRDAColumn column = (DRDAColumn) columnDescriptions.get(i);
            if (column.type == Types.BLOB || column.type == Types.CLOB)
                hasLobCols = true;
            if (column.type == Types.CLOB)
                hasClobColumns = true;
        }
    }

    /** Reads one described item into column (when given); returns its FD:OCA type and length. */
    private int[] readDescribedItem(DRDAColumn column) throws UtilException
    {
        int precision = reader.readInt16();
        int scale = reader.readInt16();
        long length = reader.readInt64();
        int fdocaType = reader.readInt16();
        int ccsid = reader.readInt16() & 0xffff;
        int nullable = reader.readInt16();
        int autoIncrement = reader.readInt16();
        String name = readVarString();
        String label = readVarString();
        String table = readVarString();
        String schema = readVarString();
        if (column != null) {
            column.name = name;
            column.label = label;
            column.tableName = table;
            column.schemaName = schema;
            column.isAutoIncrement = autoIncrement != 0;
            column.ccsid = ccsid;
            int fdocaLen = (fdocaType & 0xFE) == DRDAUtil.FDOCA_DECIMAL ? (precision << 8) | scale : (int) length;
            describeColumn(column, fdocaType, fdocaLen);
            column.isNullable = nullable != 0 ? ResultSetMetaData.columnNullable : ResultSetMetaData.columnNoNulls;
        }
        return new int[] {fdocaType, (int) length};
    }

    private String readVarString() throws UtilException
    {
        int len = reader.readInt16();
        return len == 0 ? "" : reader.readEncodedString(len, comm.SingleByteServerTransliterator);
    }

    /** Sets a column's JDBC type, sizes and transliterator from its FD:OCA type and length field. */
    protected void describeColumn(DRDAColumn column, int fdocaType, int fdocaLen)
    {
        column.fdocaType = fdocaType;
        column.type = DRDAUtil.Drda2JdbcType(fdocaType);
        column.isNullable = (fdocaType % 2 == 0) ? ResultSetMetaData.columnNoNulls : ResultSetMetaData.columnNullable;
        column.transliterator = comm.SingleByteServerTransliterator;
        column.fdocaLen = fdocaLen;
        column.scale = 0;
        column.typeName = typeName(column.type);
        switch (column.type) {
        case Types.DECIMAL:
        case Types.NUMERIC:
            column.precision = (fdocaLen >> 8) & 0xFF;
            column.scale = fdocaLen & 0xFF;
            column.fdocaScale = column.scale;
            column.fdocaLen = column.precision / 2 + 1;
            column.displaySize = column.precision + 2;
            break;
        case Types.INTEGER:
            column.precision = 10;
            column.displaySize = 11;
            break;
        case Types.SMALLINT:
            column.precision = 5;
            column.displaySize = 6;
            break;
        case Types.BIGINT:
            column.precision = 19;
            column.displaySize = 20;
            break;
        case Types.DOUBLE:
            column.precision = 15;
            column.displaySize = 22;
            break;
        case Types.REAL:
            column.precision = 7;
            column.displaySize = 13;
            break;
        case Types.TIMESTAMP:
            column.precision = 26;
            column.displaySize = 26;
            column.scale = 6;
            break;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            if (column.type != Types.BINARY)
                column.setLongDataBuffer();
            column.precision = fdocaLen;
            column.displaySize = 2 * fdocaLen;
            break;
        case Types.LONGVARCHAR:
            column.setLongDataBuffer();
            column.precision = fdocaLen;
            column.displaySize = fdocaLen;
            break;
        case Types.CLOB:
            column.setLongDataBuffer();
            column.precision = fdocaLen;
            column.displaySize = fdocaLen;
            break;
        default:
            column.precision = fdocaLen;
            column.displaySize = fdocaLen;
            break;
        }
    }

    /** DB2's name of a JDBC type. */
    static String typeName(int type)
    {
        switch (type) {
        case Types.INTEGER: return "INTEGER";
        case Types.SMALLINT: return "SMALLINT";
        case Types.BIGINT: return "BIGINT";
        case Types.DECIMAL: return "DECIMAL";
        case Types.NUMERIC: return "NUMERIC";
        case Types.DOUBLE: return "DOUBLE";
        case Types.REAL: return "REAL";
        case Types.CHAR: return "CHAR";
        case Types.VARCHAR: return "VARCHAR";
        case Types.LONGVARCHAR: return "LONG VARCHAR";
        case Types.DATE: return "DATE";
        case Types.TIME: return "TIME";
        case Types.TIMESTAMP: return "TIMESTAMP";
        case Types.BINARY: return "CHAR () FOR BIT DATA";
        case Types.VARBINARY: return "VARCHAR () FOR BIT DATA";
        case Types.LONGVARBINARY: return "LONG VARCHAR FOR BIT DATA";
        case Types.BLOB: return "BLOB";
        case Types.CLOB: return "CLOB";
        default: return "OTHER";
        }
    }

    /**
     * Reads an FD:OCA descriptor (QRYDSC, or FDODSC of output parameters): group triplets
     * (length, 0x76, 0xD0) with a 3-byte entry per item, and row layout triplets, which are
     * skipped. Result columns already described keep their names and get the types sent here.
     */
    public void processFDODSC(int length, boolean outputParameters) throws UtilException, SQLException
    {
        long end = reader.getCurrentReadPosition() + length;
        ArrayList items = new ArrayList();
        while (reader.getCurrentReadPosition() < end) {
            int tripletLength = reader.readUnsignedInt8();
            int tripletType = reader.readUnsignedInt8();
            reader.readUnsignedInt8();
            if (tripletType == 0x76) {
                for (int i = 0; i < (tripletLength - 3) / 3; i++) {
                    int type = reader.readUnsignedInt8();
                    int len = reader.readUnsignedInt16();
                    items.add(new int[] {type, len});
                }
            } else {
                reader.readAndDiscardBytes(tripletLength - 3);
            }
        }
        if (outputParameters) {
            storedProcedureParams.clear();
            for (int i = 0; i < items.size(); i++) {
                int[] t = (int[]) items.get(i);
                DRDAParameter p = new DRDAParameter(null, t[0], t[1], t[1] & 0xFF, true);
                p.isNullable = t[0] % 2 == 1;
                storedProcedureParams.add(p);
            }
            return;
        }
        if (columnDescriptions == null || columnDescriptions.count(0) != items.size()) {
            columnDescriptions = new BaseColumns();
            for (int i = 1; i <= items.size(); i++)
                columnDescriptions.set(i, new DRDAColumn());
        }
        hasLobCols = false;
        hasClobColumns = false;
        for (int i = 1; i <= items.size(); i++) {
            int[] t = (int[]) items.get(i - 1);
            DRDAColumn column = (DRDAColumn) columnDescriptions.get(i);
            describeColumn(column, t[0], t[1]);
            if (column.type == Types.BLOB || column.type == Types.CLOB)
                hasLobCols = true;
            if (column.type == Types.CLOB)
                hasClobColumns = true;
        }
    }

    /** SQLCINRD: the description of a procedure result set, laid out as in an SQLDARD. */
    public void processSQLCINRD() throws UtilException, SQLException
    {
        reader.setToBigEndian();
        reader.readInt8();
        int n = reader.readInt16();
        columnDescriptions = new BaseColumns();
        for (int i = 1; i <= n; i++) {
            DRDAColumn column = new DRDAColumn();
            readDescribedItem(column);
            columnDescriptions.set(i, column);
        }
    }

    /** Reads the values of a procedure's output parameters from the FDODTA into their parameters. */
    public void updateParameterData() throws UtilException, SQLException
    {
        for (int i = 0; i < storedProcedureParams.size(); i++) {
            DRDAParameter p = (DRDAParameter) storedProcedureParams.get(i);
            if (p.isNullable && reader.readUnsignedInt8() == 0xFF)
                continue;
            Object value = readParameterValue(p);
            if (p.baseParam != null)
                p.baseParam.data = value;
        }
    }

    private Object readParameterValue(DRDAParameter p) throws UtilException
    {
        switch (p.fdocaType & 0xFE) {
        case DRDAUtil.FDOCA_INTEGER: return new Integer(reader.readInt32());
        case DRDAUtil.FDOCA_SMALLINT: return new Short(reader.readInt16());
        case DRDAUtil.FDOCA_BIGINT: return new Long(reader.readInt64());
        case DRDAUtil.FDOCA_FLOAT: return new Double(reader.readIEEE64BitDouble());
        case DRDAUtil.FDOCA_BLOB:
        case DRDAUtil.FDOCA_CLOB:
            p.lobLength = reader.readInt32();
            p.hasExtendedData = true;
            return null;
        default:
            int len = reader.readInt16();
            return reader.readEncodedString(len, comm.SingleByteServerTransliterator);
        }
    }

    /** Reads the EXTDTA of a LOB output parameter (or skips it). */
    public void processEXTDTAParam(DRDAParameter parameter, boolean discard) throws UtilException, SQLException
    {
        reader.readInt16();
        reader.readInt16();
        byte[] b = new byte[(int) parameter.lobLength];
        reader.readBytes(b, 0, b.length);
        if (!discard && parameter.baseParam != null)
            parameter.baseParam.data = b;
        parameter.readExtendedData = true;
    }
}
