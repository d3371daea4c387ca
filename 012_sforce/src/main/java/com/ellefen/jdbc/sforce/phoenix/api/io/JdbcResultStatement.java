/*
 * Reads rows for statements backed by a plain JDBC ResultSet placed in the public resultSet field.
 * getResult walks that ResultSet column by column and passes each value through convertValue,
 * which maps JDBC objects to the driver's value types by the column's JDBC type code. Rows are
 * buffered like in BaseStatement, with fixed-size blocks handed to an async cursor when one is
 * present. Any SQLException while reading comes back as a driver error.
 */
package com.ellefen.jdbc.sforce.phoenix.api.io;

import com.ellefen.jdbc.sforce.phoenix.api.DriverErrors;
import com.ellefen.jdbc.sforce.phoenix.sql.AsyncContext;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlSession;
import com.ellefen.jdbc.sforce.phoenix.sql.navigator.RowBuffer;
import com.ellefen.jdbc.sforce.phoenix.sql.result.QueryResult;
import com.ellefen.jdbc.sforce.phoenix.sql.types.BinaryValue;
import com.ellefen.jdbc.sforce.phoenix.sql.types.ColumnType;
import com.ellefen.jdbc.sforce.phoenix.sql.types.SqlTimeValue;
import com.ellefen.jdbc.sforce.phoenix.sql.types.SqlTimestampValue;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.logging.Level;

public class JdbcResultStatement extends BaseStatement {
    /**
     * The caller must set both fields before getResult. The ResultSet is read forward once and is
     * not closed here.
     */
    public PreparedStatement preparedStatement = null;
    public ResultSet resultSet = null;

    public JdbcResultStatement(String query) {
        super(query);
    }

    @Override
    public QueryResult getResult(SqlSession sqlSession, AbstractDataAdapter oDataAdapter, QueryResult queryResult) {
        int nrow = 0;
        int nqrows = 0;
        RowBuffer rowBuffer = (RowBuffer)new RowBuffer(sqlSession, queryResult.columnInfo);
        // The buffer is attached up front and attached again at the end, because block handoff
        // swaps in new buffers.
        queryResult.setRowBuffer(rowBuffer);
        AsyncContext asyncCursor = sqlSession.state.asyncCursor;
        if (asyncCursor != null) {
            asyncCursor.setTimestamp(sqlSession.getTxnId());
            asyncCursor.enqueue(queryResult.columnInfo);
        }
        int ncol = queryResult.columnInfo.getColumnCount();
        ResultSet rs = this.resultSet;
        try {
            // The loop ends when the ResultSet runs out or the async consumer is drained.
            while (rs.next()) {
                ArrayList<Object> row = new ArrayList<Object>();
                // JDBC columns count from 1, so column i takes its type from columnTypes[i - 1].
                for (int i = 1; i <= ncol; i++) {
                    row.add(convertValue(rs.getObject(i), queryResult.columnInfo.columnTypes[i - 1]));
                }
                rowBuffer.addRow(row.toArray());
                sqlSession.state.rowsRead++;
                ++nrow;
                // nrow is raised before this check, so every queued block holds exactly the block
                // size. For example, with a block size of 100 and 250 rows, two blocks of 100 are
                // queued and the last 50 are returned in queryResult.
                if (asyncCursor != null && nrow == asyncCursor.getBlockSize()) {
                    nqrows += nrow;
                    rowBuffer.reset();
                    asyncCursor.enqueue(rowBuffer);
                    rowBuffer = new RowBuffer(sqlSession, queryResult.columnInfo);
                    nrow = 0;
                    if (asyncCursor.isDrained()) {
                        if (sqlSession.logger.isLoggable(Level.FINE)) {
                            sqlSession.logBuilder.startLogMessage("worker canceled").addLogPair("rowsQueued", nqrows);
                            sqlSession.logBuilder.log(Level.FINE, "StatementNativeDMQL.getResult");
                        }
                        break;
                    }
                }

            }
        }
        catch (SQLException ex) {
            // Keeps the message, SQL state and vendor code of the JDBC failure in the driver error
            // that is thrown.
            throw DriverErrors.create(ex.getMessage(), ex.getSQLState(), ex.getErrorCode());
        }
        rowBuffer.reset();
        queryResult.rows = rowBuffer;
        return queryResult;
    }

    /**
     * A null value stays null for every type. A code not handled below, and any value type a
     * branch does not recognise, passes through unchanged, except in the first branch.
     */
    public static Object convertValue(Object jvalue, ColumnType columnType) {
        Object avalue = null;
        if (jvalue == null) {
            return null;
        }
        switch (columnType.getJdbcType()) {
            // A Boolean becomes the shared TRUE or FALSE value, and a Byte becomes a one-byte
            // BinaryValue. A value of any other class leaves avalue null.
            case -7: {
                if (jvalue instanceof Boolean) {
                    avalue = ((boolean) jvalue ? BinaryValue.TRUE : BinaryValue.FALSE);
                    break;
                }
                if (jvalue instanceof Byte) {
                    byte[] bytes = new byte[1];
                    bytes[0] = (byte) jvalue;
                    avalue = new BinaryValue(bytes, 1L);
                    break;
                }
                break;
            }
            // Casts straight to byte[], so a value of another class throws ClassCastException
            // here.
            case -3:
            case -2: {
                byte[] bytes = (byte[])jvalue;
                avalue = new BinaryValue(bytes, false);
                break;
            }
            // Long and Integer values are widened to BigDecimal so that integer-valued results
            // share one numeric class. Other numbers, such as an existing BigDecimal, pass
            // through.
            case 2:
            case 3: {
                if (jvalue instanceof Long) {
                    avalue = new BigDecimal((long)jvalue);
                    break;
                }
                if (jvalue instanceof Integer) {
                    avalue = new BigDecimal((int)jvalue);
                    break;
                }
                avalue = jvalue;
                break;
            }
            // Long, Integer and Float values are widened to Double; a Float of 1.5f becomes 1.5.
            // Other objects are left as they are.
            case 6:
            case 7:
            case 8: {
                if (jvalue instanceof Long) {
                    avalue = (double) (long) jvalue;
                    break;
                }
                if (jvalue instanceof Integer) {
                    avalue = (double) (int) jvalue;
                    break;
                }
                if (jvalue instanceof Float) {
                    avalue = (double) (float) jvalue;
                    break;
                }
                avalue = jvalue;
                break;
            }
            // getTime already includes the milliseconds held in nanos, so removing them gives
            // whole seconds, and nanos carries the fraction. For example, 1500 ms with 500000000
            // nanos becomes 1000 ms, so 1 second and 500000000 nanos. The default zone's offset at
            // that instant is passed in seconds.
            case 93: {
                Timestamp timestamp = (Timestamp) jvalue;
                int nanos = timestamp.getNanos();
                long msecs = timestamp.getTime() - (nanos / 1000000);
                int tzOffsetMsecs = TimeZone.getDefault().getOffset(msecs);
                avalue = new SqlTimestampValue(msecs / 1000, nanos, tzOffsetMsecs / 1000);
                break;
            }
            // The default zone's offset is added before dividing. With getTime 0 and an offset of
            // 3600000 ms, the value is 3600 seconds.
            case 91: {
                Date date = (Date) jvalue;
                long msecs = date.getTime();
                int tzOffsetMsecs = TimeZone.getDefault().getOffset(msecs);
                avalue = new SqlTimestampValue((msecs + tzOffsetMsecs) / 1000);
                break;
            }
            // Integer division truncates to whole seconds and the fraction is passed as 0, so 1500
            // ms becomes 1 second.
            case 92: {
                Time time = (Time) jvalue;
                int secs = (int)(time.getTime() / 1000);
                avalue = new SqlTimeValue(secs, 0);
                break;
            }
            default: {
                avalue = jvalue;
                break;
            }
        }
        return avalue;
    }
}
