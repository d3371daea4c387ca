/*
 * Runs one fixed SQL text with parameter values. The constructor parses the text, hands the impl
 * statement the SQL and a BaseParameters sized to its parameter count, and prepares it once. The
 * setters that store a value all end in setParameter, which checks the index and writes a
 * BaseParameter into the newest set. addBatch freezes the newest set and opens a copy for further
 * setting; execute hands the impl only the newest set, while executeBatch hands it every frozen
 * set and then folds the sets back to one. The statement and the impl share one BaseParameters
 * object, which is why executeBatch points impl.parameters back at it afterwards.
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
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * The java.sql.PreparedStatement of the base: the impl statement gets the SQL (setSQL) and
 * prepare() once; the values set go into its BaseParameters (set 1, or one set per addBatch),
 * and each execute runs execute() (a batch runs executeBatch()).
 */
public class BasePreparedStatement extends BaseStatement implements PreparedStatement
{
    private static String footprint = "$Revision$";

    /**
     * The parsed SQL; its parameter count fixes the size of every parameter set.
     */
    BaseSQL sql;
    /**
     * Shared with the impl statement and with any BaseParameterMetaData handed out; set 1 exists
     * from construction, and the newest set is the one the setters write.
     */
    BaseParameters parameters;

    BasePreparedStatement(BaseConnection connection, String sqlText, int type, int concurrency)
        throws SQLException
    {
        super(connection, type, concurrency);
        try {
            sql = connection.newSQL(sqlText);
            BaseImplStatement impl = getImplStatement();
            impl.setSQL(sql);
            parameters = new BaseParameters(sql.getParameterCount(), exceptions);
            impl.parameters = parameters;
            // prepare runs last, after the impl has both the SQL and the parameters object it
            // reads when executing.
            impl.prepare();
        } catch (SQLException e) {
            // Any failure while parsing or preparing closes the half-built statement before the
            // caller sees the exception.
            close();
            throw e;
        }
    }

    /** The set the setters fill: the last one. */
    int currentSet()
    {
        // With no batch pending this is 1; each addBatch adds a set, so after two addBatch calls
        // the setters fill set 3.
        return parameters.getSetCount();
    }

    void checkIndex(int index) throws SQLException
    {
        // The open check comes first, so on a closed statement checkOpen's error is thrown before
        // the index is looked at.
        checkOpen();
        if (index < 1 || index > parameters.count()) {
            throw exceptions.getException(6006, new String[] { String.valueOf(index) });
        }
    }

    void setParameter(int index, int sqlType, int baseDataType, Object value) throws SQLException
    {
        checkIndex(index);
        // The old slot is read before it is replaced so that its output registration can be
        // carried over.
        BaseParameter old = parameters.get(index, currentSet());
        BaseParameter p = new BaseParameter(sqlType, baseDataType, value);
        // A slot registered for output keeps isOutput, outSqlType and outScale when it is given a
        // value, so the registration is not lost; the value and its type come from the new
        // parameter.
        if (old != null && old.isOutput) {
            p.isOutput = true;
            p.outSqlType = old.outSqlType;
            p.outScale = old.outScale;
        }
        parameters.set(index, currentSet(), p);
    }

    void checkParameters() throws SQLException
    {
        // findMissing returns the 1-based index of the first slot that is null or neither input
        // nor output, e.g. 2 when parameters 1 and 3 are set; 0 means all are given.
        int missing = parameters.findMissing(currentSet());
        if (missing != 0) {
            throw exceptions.getException(6015, new String[] { String.valueOf(missing) });
        }
    }

    public boolean execute() throws SQLException
    {
        checkOpen();
        // Earlier results are closed and warnings cleared before the parameter check, so a missing
        // parameter still discards the previous results.
        closeResults();
        warnings.clear();
        checkParameters();
        BaseImplStatement impl = getImplStatement();
        // While batched sets exist, the impl gets a one-set view over the newest set (getSet
        // shares its array), so execute runs the values being filled and not the frozen batch
        // entries.
        impl.parameters = (parameters.getSetCount() == 1) ? parameters : parameters.getSet(currentSet());
        impl.execute();
        // The boolean from nextResult is what executeQuery and executeUpdate test.
        return nextResult();
    }

    public ResultSet executeQuery() throws SQLException
    {
        if (!execute()) {
            // The statement has already run when a first result that is not a result set makes
            // this fail.
            throw exceptions.getException(6016);
        }
        return currentResultSet;
    }

    public int executeUpdate() throws SQLException
    {
        if (execute()) {
            closeResults();
            // The statement has already run; the unwanted result set is closed before the error is
            // thrown.
            throw exceptions.getException(6017);
        }
        // A negative update count is returned as 0, e.g. -1 becomes 0.
        return Math.max(updateCount, 0);
    }

    public void addBatch() throws SQLException
    {
        checkOpen();
        // Only a complete set can be batched; addSet then copies its values into a new newest set,
        // so the next round of setters starts from the same values and changes only the copy.
        checkParameters();
        parameters.addSet();
    }

    public void clearBatch() throws SQLException
    {
        checkOpen();
        // Keeps set 1, which after batching holds the values of the first addBatch, and drops the
        // rest.
        parameters.clearSets();
    }

    public int[] executeBatch() throws SQLException
    {
        checkOpen();
        closeResults();
        // One set means no addBatch since the last clear, so nothing runs and an empty array comes
        // back.
        if (parameters.getSetCount() == 1) {
            return new int[0];
        }
        // The newest set is the open copy, not a batch entry; dropping it leaves one set per
        // addBatch, e.g. three addBatch calls make four sets and three are run.
        parameters.removeLastSet();
        BaseImplStatement impl = getImplStatement();
        impl.parameters = parameters;
        try {
            return impl.executeBatch();
        } finally {
            // Whether the batch succeeds or throws, the sets fold back to one and the impl is
            // pointed at the shared parameters again.
            parameters.clearSets();
            impl.parameters = parameters;
        }
    }

    public void clearParameters() throws SQLException
    {
        checkOpen();
        // Replaces only the newest set with an empty array; frozen batch entries keep their
        // values.
        parameters.clear(currentSet());
    }

    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkOpen();
        BaseColumns columns = getImplStatement().getColumnDescriptions();
        // Columns come from the prepared impl statement, so this works before any execute; the
        // result is null when the impl has no column descriptions.
        return (columns == null) ? null : new BaseResultSetMetaData(columns, connection.implConnection);
    }

    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        checkOpen();
        // Built on the shared parameters, so it sees later setter calls.
        return new BaseParameterMetaData(parameters, exceptions);
    }

    // ------------------------------------------------------------------ setters

    public void setNull(int index, int sqlType) throws SQLException
    {
        setParameter(index, sqlType, BaseData.typeForSqlType(sqlType), null);
    }

    public void setNull(int index, int sqlType, String typeName) throws SQLException
    {
        // typeName is ignored; only sqlType decides the stored type.
        setNull(index, sqlType);
    }

    public void setBoolean(int index, boolean x) throws SQLException
    {
        setParameter(index, Types.BIT, BaseData.BOOLEAN, Boolean.valueOf(x));
    }

    public void setByte(int index, byte x) throws SQLException
    {
        // A byte is stored widened to a Short under the TINYINT type, e.g. (byte) -5 is held as
        // Short -5.
        setParameter(index, Types.TINYINT, BaseData.SHORT, Short.valueOf(x));
    }

    public void setShort(int index, short x) throws SQLException
    {
        setParameter(index, Types.SMALLINT, BaseData.SHORT, Short.valueOf(x));
    }

    public void setInt(int index, int x) throws SQLException
    {
        setParameter(index, Types.INTEGER, BaseData.INTEGER, Integer.valueOf(x));
    }

    public void setLong(int index, long x) throws SQLException
    {
        setParameter(index, Types.BIGINT, BaseData.LONG, Long.valueOf(x));
    }

    public void setFloat(int index, float x) throws SQLException
    {
        setParameter(index, Types.REAL, BaseData.FLOAT, Float.valueOf(x));
    }

    public void setDouble(int index, double x) throws SQLException
    {
        setParameter(index, Types.DOUBLE, BaseData.DOUBLE, Double.valueOf(x));
    }

    public void setBigDecimal(int index, BigDecimal x) throws SQLException
    {
        setParameter(index, Types.DECIMAL, BaseData.BIGDECIMAL, x);
    }

    public void setString(int index, String x) throws SQLException
    {
        setParameter(index, Types.VARCHAR, BaseData.STRING, x);
    }

    public void setBytes(int index, byte[] x) throws SQLException
    {
        setParameter(index, Types.VARBINARY, BaseData.BYTES, x);
    }

    public void setDate(int index, Date x) throws SQLException
    {
        setParameter(index, Types.DATE, BaseData.DATE, x);
    }

    public void setTime(int index, Time x) throws SQLException
    {
        setParameter(index, Types.TIME, BaseData.TIME, x);
    }

    public void setTimestamp(int index, Timestamp x) throws SQLException
    {
        setParameter(index, Types.TIMESTAMP, BaseData.TIMESTAMP, x);
    }

    /** The local date-time that the calendar's zone shows for millis. */
    private static long fromCalendar(long millis, Calendar cal)
    {
        // A null calendar leaves the instant unchanged.
        if (cal == null) {
            return millis;
        }
        // Cloned so setting the time does not change the caller's calendar.
        Calendar c = (Calendar) cal.clone();
        c.setTimeInMillis(millis);
        // Calendar.getInstance uses the default time zone, which is where the wall-clock fields
        // are rebuilt.
        Calendar local = Calendar.getInstance();
        // Cleared first so no field of the current time leaks into the result.
        local.clear();
        // The fields the calendar's zone shows are set again in the default zone: millis 0 read by
        // a UTC calendar shows hour 0, and hour 0 in a UTC+2 default zone is -7,200,000 millis.
        local.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                  c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        local.set(Calendar.MILLISECOND, c.get(Calendar.MILLISECOND));
        return local.getTimeInMillis();
    }

    public void setDate(int index, Date x, Calendar cal) throws SQLException
    {
        setDate(index, (x == null) ? null : new Date(fromCalendar(x.getTime(), cal)));
    }

    public void setTime(int index, Time x, Calendar cal) throws SQLException
    {
        setTime(index, (x == null) ? null : new Time(fromCalendar(x.getTime(), cal)));
    }

    public void setTimestamp(int index, Timestamp x, Calendar cal) throws SQLException
    {
        if (x == null) {
            setTimestamp(index, null);
            return;
        }
        Timestamp t = new Timestamp(fromCalendar(x.getTime(), cal));
        // The rebuilt value carries only milliseconds, so the nanos of the given timestamp are
        // copied back.
        t.setNanos(x.getNanos());
        setTimestamp(index, t);
    }

    public void setAsciiStream(int index, InputStream x, int length) throws SQLException
    {
        // The int length is widened to long and the same wrapper path is used.
        setAsciiStream(index, x, (long) length);
    }

    public void setAsciiStream(int index, InputStream x, long length) throws SQLException
    {
        setParameter(index, Types.LONGVARCHAR, BaseData.ASCII_STREAM,
                     (x == null) ? null : new BaseInputStreamWrapper(x, length));
    }

    public void setAsciiStream(int index, InputStream x) throws SQLException
    {
        // The form without a length passes -1 to the wrapper.
        setAsciiStream(index, x, -1L);
    }

    public void setUnicodeStream(int index, InputStream x, int length) throws SQLException
    {
        // This setter has no long overload; the int length goes straight into the wrapper.
        setParameter(index, Types.LONGVARCHAR, BaseData.UNICODE_STREAM,
                     (x == null) ? null : new BaseInputStreamWrapper(x, length));
    }

    public void setBinaryStream(int index, InputStream x, int length) throws SQLException
    {
        setBinaryStream(index, x, (long) length);
    }

    public void setBinaryStream(int index, InputStream x, long length) throws SQLException
    {
        setParameter(index, Types.LONGVARBINARY, BaseData.BINARY_STREAM,
                     (x == null) ? null : new BaseInputStreamWrapper(x, length));
    }

    public void setBinaryStream(int index, InputStream x) throws SQLException
    {
        setBinaryStream(index, x, -1L);
    }

    public void setCharacterStream(int index, Reader x, int length) throws SQLException
    {
        setCharacterStream(index, x, (long) length);
    }

    public void setCharacterStream(int index, Reader x, long length) throws SQLException
    {
        // The reader is stored unwrapped; its length is written onto the stored parameter
        // afterwards, which works because setParameter has just put that parameter into the newest
        // set.
        setParameter(index, Types.LONGVARCHAR, BaseData.CHARACTER_STREAM, x);
        if (x != null) {
            parameters.get(index, currentSet()).length = length;
        }
    }

    public void setCharacterStream(int index, Reader x) throws SQLException
    {
        setCharacterStream(index, x, -1L);
    }

    public void setBlob(int index, Blob x) throws SQLException
    {
        if (x == null) {
            setNull(index, Types.BLOB);
            return;
        }
        // The Blob's binary stream and its length are wrapped as a stream parameter typed BLOB.
        setParameter(index, Types.BLOB, BaseData.BINARY_STREAM,
                     new BaseInputStreamWrapper(x.getBinaryStream(), x.length()));
    }

    public void setBlob(int index, InputStream x, long length) throws SQLException
    {
        setParameter(index, Types.BLOB, BaseData.BINARY_STREAM,
                     (x == null) ? null : new BaseInputStreamWrapper(x, length));
    }

    public void setBlob(int index, InputStream x) throws SQLException
    {
        setBlob(index, x, -1L);
    }

    public void setClob(int index, Clob x) throws SQLException
    {
        if (x == null) {
            setNull(index, Types.CLOB);
            return;
        }
        // Goes through the Reader overload with the Clob's character stream and length, so both
        // reach the stored parameter.
        setClob(index, x.getCharacterStream(), x.length());
    }

    public void setClob(int index, Reader x, long length) throws SQLException
    {
        setParameter(index, Types.CLOB, BaseData.CHARACTER_STREAM, x);
        if (x != null) {
            parameters.get(index, currentSet()).length = length;
        }
    }

    public void setClob(int index, Reader x) throws SQLException
    {
        setClob(index, x, -1L);
    }

    public void setObject(int index, Object x) throws SQLException
    {
        if (x == null) {
            // Without a value there is no class to infer a type from, so Types.NULL is recorded.
            setNull(index, Types.NULL);
        } else if (x instanceof String) {
            setString(index, (String) x);
        } else if (x instanceof Integer) {
            setInt(index, ((Integer) x).intValue());
        } else if (x instanceof Long) {
            setLong(index, ((Long) x).longValue());
        } else if (x instanceof Short) {
            setShort(index, ((Short) x).shortValue());
        } else if (x instanceof Byte) {
            setByte(index, ((Byte) x).byteValue());
        } else if (x instanceof Boolean) {
            setBoolean(index, ((Boolean) x).booleanValue());
        } else if (x instanceof Float) {
            setFloat(index, ((Float) x).floatValue());
        } else if (x instanceof Double) {
            setDouble(index, ((Double) x).doubleValue());
        } else if (x instanceof BigDecimal) {
            setBigDecimal(index, (BigDecimal) x);
        } else if (x instanceof java.math.BigInteger) {
            // A BigInteger becomes a BigDecimal of scale 0 and is set as DECIMAL.
            setBigDecimal(index, new BigDecimal((java.math.BigInteger) x));
        } else if (x instanceof Date) {
            setDate(index, (Date) x);
        } else if (x instanceof Time) {
            setTime(index, (Time) x);
        } else if (x instanceof Timestamp) {
            setTimestamp(index, (Timestamp) x);
        } else if (x instanceof java.util.Date) {
            // Reached only by a java.util.Date that is none of the java.sql subclasses tested
            // above, which must stay before this branch; it becomes a Timestamp of the same
            // millis.
            setTimestamp(index, new Timestamp(((java.util.Date) x).getTime()));
        } else if (x instanceof byte[]) {
            setBytes(index, (byte[]) x);
        } else if (x instanceof Blob) {
            setBlob(index, (Blob) x);
        } else if (x instanceof Clob) {
            setClob(index, (Clob) x);
        } else if (x instanceof InputStream) {
            // A bare InputStream is taken as binary and a bare Reader as characters, both without
            // a length.
            setBinaryStream(index, (InputStream) x);
        } else if (x instanceof Reader) {
            setCharacterStream(index, (Reader) x);
        } else {
            // Any other class is rejected with its class name in the error.
            throw exceptions.getException(6010, new String[] { x.getClass().getName(), "a parameter" });
        }
    }

    public void setObject(int index, Object x, int targetSqlType) throws SQLException
    {
        setObject(index, x, targetSqlType, -1);
    }

    /** The value converted to the Java type of targetSqlType (BaseData's conversions). */
    public void setObject(int index, Object x, int targetSqlType, int scale) throws SQLException
    {
        // A null value records only targetSqlType.
        if (x == null) {
            setNull(index, targetSqlType);
            return;
        }
        // x is wrapped as OBJECT so BaseData's getters do the conversion to the target's Java
        // type.
        BaseData d = new BaseData(BaseData.OBJECT, x);
        switch (targetSqlType) {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
            // A Boolean becomes "true" or "false" through toString rather than through BaseData's
            // string conversion.
            setParameter(index, targetSqlType, BaseData.STRING,
                         (x instanceof Boolean) ? x.toString() : d.getString(-1, exceptions));
            break;
        case Types.BIT:
        case Types.BOOLEAN:
            setParameter(index, targetSqlType, BaseData.BOOLEAN, Boolean.valueOf(d.getBoolean(exceptions)));
            break;
        case Types.TINYINT:
        case Types.SMALLINT:
            setParameter(index, targetSqlType, BaseData.SHORT, Short.valueOf(d.getShort(exceptions)));
            break;
        case Types.INTEGER:
            setParameter(index, targetSqlType, BaseData.INTEGER, Integer.valueOf(d.getInt(exceptions)));
            break;
        case Types.BIGINT:
            setParameter(index, targetSqlType, BaseData.LONG, Long.valueOf(d.getLong(exceptions)));
            break;
        case Types.REAL:
            setParameter(index, targetSqlType, BaseData.FLOAT, Float.valueOf(d.getFloat(exceptions)));
            break;
        case Types.FLOAT:
        case Types.DOUBLE:
            setParameter(index, targetSqlType, BaseData.DOUBLE, Double.valueOf(d.getDouble(exceptions)));
            break;
        case Types.DECIMAL:
        case Types.NUMERIC:
            // scale goes into the BigDecimal conversion; the three-argument form passes -1.
            setParameter(index, targetSqlType, BaseData.BIGDECIMAL, d.getBigDecimal(scale, exceptions));
            break;
        case Types.DATE:
            setParameter(index, targetSqlType, BaseData.DATE, d.getDate(null, exceptions));
            break;
        case Types.TIME:
            setParameter(index, targetSqlType, BaseData.TIME, d.getTime(null, exceptions));
            break;
        case Types.TIMESTAMP:
            setParameter(index, targetSqlType, BaseData.TIMESTAMP, d.getTimestamp(null, exceptions));
            break;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            setParameter(index, targetSqlType, BaseData.BYTES, d.getBytes(-1, exceptions));
            break;
        default:
            // Target types not listed, such as BLOB or CLOB, fall back to choosing the type from
            // x's class, so targetSqlType is not kept.
            setObject(index, x);
        }
    }

    public void setURL(int index, URL x) throws SQLException
    {
        // This type cannot be set; the call always throws.
        throw exceptions.notSupported("setURL");
    }

    public void setRef(int index, Ref x) throws SQLException
    {
        throw exceptions.notSupported("setRef");
    }

    public void setArray(int index, Array x) throws SQLException
    {
        throw exceptions.notSupported("setArray");
    }

    public void setRowId(int index, RowId x) throws SQLException
    {
        throw exceptions.notSupported("setRowId");
    }

    public void setNString(int index, String x) throws SQLException
    {
        // The national-character setters store values as their plain counterparts: VARCHAR,
        // LONGVARCHAR or CLOB.
        setString(index, x);
    }

    public void setNCharacterStream(int index, Reader x, long length) throws SQLException
    {
        setCharacterStream(index, x, length);
    }

    public void setNCharacterStream(int index, Reader x) throws SQLException
    {
        setCharacterStream(index, x);
    }

    public void setNClob(int index, NClob x) throws SQLException
    {
        setClob(index, x);
    }

    public void setNClob(int index, Reader x, long length) throws SQLException
    {
        setClob(index, x, length);
    }

    public void setNClob(int index, Reader x) throws SQLException
    {
        setClob(index, x);
    }

    public void setSQLXML(int index, SQLXML x) throws SQLException
    {
        throw exceptions.notSupported("setSQLXML");
    }

    // a prepared statement runs only its own SQL

    public boolean execute(String sql) throws SQLException
    {
        // SQL text passed to a prepared statement is refused; these calls throw instead of running
        // it.
        throw exceptions.getException(6018, new String[] { "execute(String) on a PreparedStatement" });
    }

    public ResultSet executeQuery(String sql) throws SQLException
    {
        throw exceptions.getException(6018, new String[] { "executeQuery(String) on a PreparedStatement" });
    }

    public int executeUpdate(String sql) throws SQLException
    {
        throw exceptions.getException(6018, new String[] { "executeUpdate(String) on a PreparedStatement" });
    }

    public void addBatch(String sql) throws SQLException
    {
        throw exceptions.getException(6018, new String[] { "addBatch(String) on a PreparedStatement" });
    }
}
