/*
 * Extends BasePreparedStatement into a java.sql.CallableStatement with numbered parameters only.
 * registerOutParameter marks a slot of the current parameter set as output, creating an
 * output-only BaseParameter when the slot is empty. Each numbered getter goes through getOut,
 * which checks the slot was registered, fetches the value from the impl statement and records its
 * null flag for wasNull; BaseData then converts that value to the Java type asked for. Every
 * method that takes a parameter label throws a not-supported exception.
 */
package com.ellefen.jdbc.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * The java.sql.CallableStatement of the base: a prepared statement whose parameters may be
 * registered as output parameters; after execution their values come from the impl statement's
 * getOutParameter. Parameters are given by number only.
 */
public class BaseCallableStatement extends BasePreparedStatement implements CallableStatement
{
    private static String footprint = "$Revision$";

    /**
     * Set by every getOut call, so wasNull reports on the most recently read output parameter, as
     * the JDBC contract expects.
     */
    private boolean wasNull;

    BaseCallableStatement(BaseConnection connection, String sql, int type, int concurrency)
        throws SQLException
    {
        // Parsing and setup of the SQL, result type and concurrency are left to
        // BasePreparedStatement.
        super(connection, sql, type, concurrency);
    }

    public void registerOutParameter(int index, int sqlType) throws SQLException
    {
        // Passes -1 as the scale, the same value the no-scale getters pass to BaseData.
        registerOutParameter(index, sqlType, -1);
    }

    public void registerOutParameter(int index, int sqlType, int scale) throws SQLException
    {
        // The index is validated before the parameter table is touched.
        checkIndex(index);
        // Looks up the parameter in the statement's current parameter set.
        BaseParameter p = parameters.get(index, currentSet());
        if (p == null) {
            // A slot with no input value gets a new parameter whose BaseData type follows the SQL
            // type and whose value is null.
            p = new BaseParameter(sqlType, BaseData.typeForSqlType(sqlType), null);
            // Marked output-only; a slot that already held an input value keeps its isInput flag
            // and becomes an in/out parameter.
            p.isInput = false;
            parameters.set(index, currentSet(), p);
        }
        // Registering the same index again overwrites the output type and scale; the last call
        // wins.
        p.isOutput = true;
        p.outSqlType = sqlType;
        p.outScale = scale;
    }

    public void registerOutParameter(int index, int sqlType, String typeName) throws SQLException
    {
        // The type name is ignored; only the SQL type is registered.
        registerOutParameter(index, sqlType);
    }

    BaseData getOut(int index) throws SQLException
    {
        checkIndex(index);
        BaseParameter p = parameters.get(index, currentSet());
        // Reading an index that was never registered as output, or that was only set as input,
        // throws error 6025 with the index.
        if (p == null || !p.isOutput) {
            throw exceptions.getException(6025, new String[] { String.valueOf(index) });
        }
        // The value is fetched from the impl statement on every call, with no caching here.
        BaseData d = getImplStatement().getOutParameter(index);
        // wasNull is updated before any conversion, so it reflects this parameter even if the
        // conversion below throws.
        wasNull = d.isNull();
        return d;
    }

    public boolean wasNull() throws SQLException
    {
        checkOpen();
        return wasNull;
    }

    public String getString(int i) throws SQLException
    {
        // -1 is passed here and by getBytes and getBigDecimal(int), the value that goes with no
        // caller-given scale or length.
        return getOut(i).getString(-1, exceptions);
    }

    public boolean getBoolean(int i) throws SQLException
    {
        // Each typed getter below converts through BaseData, which gets the statement's exceptions
        // for conversion errors.
        return getOut(i).getBoolean(exceptions);
    }

    public byte getByte(int i) throws SQLException
    {
        return getOut(i).getByte(exceptions);
    }

    public short getShort(int i) throws SQLException
    {
        return getOut(i).getShort(exceptions);
    }

    public int getInt(int i) throws SQLException
    {
        return getOut(i).getInt(exceptions);
    }

    public long getLong(int i) throws SQLException
    {
        return getOut(i).getLong(exceptions);
    }

    public float getFloat(int i) throws SQLException
    {
        return getOut(i).getFloat(exceptions);
    }

    public double getDouble(int i) throws SQLException
    {
        return getOut(i).getDouble(exceptions);
    }

    public BigDecimal getBigDecimal(int i, int scale) throws SQLException
    {
        // The caller's scale is passed on to the BaseData conversion.
        return getOut(i).getBigDecimal(scale, exceptions);
    }

    public BigDecimal getBigDecimal(int i) throws SQLException
    {
        // As the two-argument form, but with -1 for the scale.
        return getOut(i).getBigDecimal(-1, exceptions);
    }

    public byte[] getBytes(int i) throws SQLException
    {
        return getOut(i).getBytes(-1, exceptions);
    }

    public Date getDate(int i) throws SQLException
    {
        // A null calendar is passed when the caller gives none; the Calendar overloads pass theirs
        // through.
        return getOut(i).getDate(null, exceptions);
    }

    public Date getDate(int i, Calendar cal) throws SQLException
    {
        return getOut(i).getDate(cal, exceptions);
    }

    public Time getTime(int i) throws SQLException
    {
        return getOut(i).getTime(null, exceptions);
    }

    public Time getTime(int i, Calendar cal) throws SQLException
    {
        return getOut(i).getTime(cal, exceptions);
    }

    public Timestamp getTimestamp(int i) throws SQLException
    {
        return getOut(i).getTimestamp(null, exceptions);
    }

    public Timestamp getTimestamp(int i, Calendar cal) throws SQLException
    {
        return getOut(i).getTimestamp(cal, exceptions);
    }

    public Object getObject(int i) throws SQLException
    {
        BaseData d = getOut(i);
        // The Java type is chosen from the SQL type given at registration, not from the value
        // itself. The second lookup cannot be null because getOut has already checked the slot.
        return d.getObject(parameters.get(i, currentSet()).outSqlType, exceptions);
    }

    public Object getObject(int i, Map map) throws SQLException
    {
        // The type map is ignored; values convert as in getObject(int).
        return getObject(i);
    }

    public <T> T getObject(int i, Class<T> cls) throws SQLException
    {
        Object value = getObject(i);
        // A null value passes the check and cls.cast(null) returns null; an Integer asked for as
        // String throws error 6010 with both class names.
        if (value != null && !cls.isInstance(value)) {
            throw exceptions.getException(6010, new String[] { value.getClass().getName(), cls.getName() });
        }
        return cls.cast(value);
    }

    public Blob getBlob(int i) throws SQLException
    {
        BaseImplBlob b = getOut(i).getImplBlob(exceptions);
        // A null impl blob, as for an SQL NULL, gives null; otherwise it is wrapped in BaseBlob.
        return (b == null) ? null : new BaseBlob(b, exceptions);
    }

    public Clob getClob(int i) throws SQLException
    {
        BaseImplClob c = getOut(i).getImplClob(exceptions);
        // Same as getBlob: null stays null, otherwise the impl clob is wrapped in BaseClob.
        return (c == null) ? null : new BaseClob(c, exceptions);
    }

    public Reader getCharacterStream(int i) throws SQLException
    {
        return getOut(i).getCharacterStream(exceptions);
    }

    public String getNString(int i) throws SQLException
    {
        // The N variants share the plain getters, so national character data is read the same way.
        return getString(i);
    }

    public Reader getNCharacterStream(int i) throws SQLException
    {
        return getCharacterStream(i);
    }

    public NClob getNClob(int i) throws SQLException
    {
        // NClob, Ref, Array, URL, RowId and SQLXML output values are not supported and always
        // throw.
        throw exceptions.notSupported("getNClob");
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

    // ------------------------------------------------------------------ by name
    public void registerOutParameter(String label, int x) throws SQLException
    {
        // Every register, set and get method from here to the end of the class takes a parameter
        // label and throws the same not-supported exception.
        throw exceptions.notSupported("named parameters");
    }

    public void registerOutParameter(String label, int x, int length) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void registerOutParameter(String label, int x, String length) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setURL(String label, URL x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setNull(String label, int x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setBoolean(String label, boolean x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setByte(String label, byte x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setShort(String label, short x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setInt(String label, int x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setLong(String label, long x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setFloat(String label, float x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setDouble(String label, double x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setBigDecimal(String label, BigDecimal x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setString(String label, String x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setBytes(String label, byte[] x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setDate(String label, Date x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setTime(String label, Time x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setTimestamp(String label, Timestamp x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setAsciiStream(String label, InputStream x, int length) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setBinaryStream(String label, InputStream x, int length) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setObject(String label, Object x, int length, int p3) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setObject(String label, Object x, int length) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setObject(String label, Object x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setCharacterStream(String label, Reader x, int length) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setDate(String label, Date x, Calendar length) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setTime(String label, Time x, Calendar length) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setTimestamp(String label, Timestamp x, Calendar length) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setNull(String label, int x, String length) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public String getString(String label) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public boolean getBoolean(String label) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public byte getByte(String label) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public short getShort(String label) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public int getInt(String label) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public long getLong(String label) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public float getFloat(String label) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public double getDouble(String label) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public byte[] getBytes(String label) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public Date getDate(String label) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public Time getTime(String label) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public Timestamp getTimestamp(String label) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public Object getObject(String label) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public BigDecimal getBigDecimal(String label) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public Object getObject(String label, Map<String, Class<?>> x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public Ref getRef(String label) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public Blob getBlob(String label) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public Clob getClob(String label) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public Array getArray(String label) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public Date getDate(String label, Calendar x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public Time getTime(String label, Calendar x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public Timestamp getTimestamp(String label, Calendar x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public URL getURL(String label) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public RowId getRowId(String label) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setRowId(String label, RowId x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setNString(String label, String x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setNCharacterStream(String label, Reader x, long length) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setNClob(String label, NClob x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setClob(String label, Reader x, long length) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setBlob(String label, InputStream x, long length) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setNClob(String label, Reader x, long length) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public NClob getNClob(String label) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setSQLXML(String label, SQLXML x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public SQLXML getSQLXML(String label) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public String getNString(String label) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public Reader getNCharacterStream(String label) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public Reader getCharacterStream(String label) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setBlob(String label, Blob x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setClob(String label, Clob x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setAsciiStream(String label, InputStream x, long length) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setBinaryStream(String label, InputStream x, long length) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setCharacterStream(String label, Reader x, long length) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setAsciiStream(String label, InputStream x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setBinaryStream(String label, InputStream x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setCharacterStream(String label, Reader x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setNCharacterStream(String label, Reader x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setClob(String label, Reader x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setBlob(String label, InputStream x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public void setNClob(String label, Reader x) throws SQLException
    {
        throw exceptions.notSupported("named parameters");
    }

    public <T> T getObject(String label, Class<T> x) throws SQLException
    {
        // Like every label-based method above, this throws before the label or type is looked at.
        throw exceptions.notSupported("named parameters");
    }
}
