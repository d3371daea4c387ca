/*
 * Runs a bulk load as a server-side job: it opens the job with a BULK command, streams the source
 * reader's records to the server in batches, then finishes or aborts the job and releases it.
 * executeLoad drives the calls in a fixed order: openJob sets the job id, the column metadata and
 * the batch size, and createColumnReaders needs that metadata to build one converter per target
 * column. Each writeBatch call first fills a batch through readBatch and then sends it. The fields
 * hasMoreRows, rowsRead and batchRowNumbers carry the reading position from one call to the next.
 * Rows the server rejects are written to the error log and added to failedRows.
 */
package com.ellefen.jdbc.sforce.phoenix.jdbc;

import com.ellefen.jdbc.sforce.base.AbstractBulkLoad;
import com.ellefen.jdbc.sforce.base.BulkDataReader;
import com.ellefen.jdbc.sforce.base.DateTimeValue;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueConverter;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlException;
import com.ellefen.jdbc.sforce.phoenix.sql.map.SqlValueMapper;
import com.ellefen.jdbc.sforce.phoenix.sql.navigator.RowCursor2;
import com.ellefen.jdbc.sforce.phoenix.sql.result.QueryResult;
import com.ellefen.jdbc.sforce.phoenix.sql.result.ResultFormat;
import com.ellefen.jdbc.sforce.phoenix.sql.types.BinaryValue;
import com.ellefen.jdbc.sforce.phoenix.sql.types.SqlTimeValue;
import com.ellefen.jdbc.sforce.phoenix.sql.types.SqlTimestampValue;
import com.ellefen.jdbc.sforce.util.UtilDebug;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BulkLoadExecutor
  extends AbstractBulkLoad
{
	static String footprint = "$Revision$";
	/**
	 * Supplies the connection, the channel to the server, the exception factory and the calendar
	 * that the date and time readers use.
	 */
	private final ConnectionContext context;
	/**
	 * Holds 0 while no job is open; releaseJob sends a release request only when this is non-zero.
	 */
	private long jobId;
	private ResultFormat resultMetadata;
	/**
	 * Indexed by target column, matching resultMetadata.columns.
	 */
	private ColumnReader[] columnReaders;
	/**
	 * True while sourceReader sits on a record that has not been consumed yet; executeLoad reads
	 * the first record and readBatch reads each one after that.
	 */
	private boolean hasMoreRows;
	private int batchSize;
	private String jobIdentifier;
	/**
	 * For each row added to the current batch, its 1-based position in the source (the rowsRead
	 * value at the time it was added), in batch order.
	 */
	private final List<Long> batchRowNumbers = new ArrayList<Long>();

	BulkLoadExecutor(ConnectionContext context)
	{
		// The superclass takes the connection; the whole context is kept for the channel, the
		// exceptions and the calendar.
		super(context.connection);
		this.context = context;
	}

	@Override
	protected long executeLoad()
		throws SQLException
	{
		// loadId goes into the BULK command that openJob builds, so it must be set before that
		// call.
		this.loadId = this.connection.nextLoadId();

		this.rowsLoaded = 0L;
		this.rowsRead = 0L;

		// Becomes 1 only after closeJob(false) succeeds; the finally block aborts the job while it
		// is still 0.
		int i = 0;
		// This call sits outside the try, so if opening fails, no abort or release is attempted.
		openJob();
		try {
			createColumnReaders();
			// Reads the first record before the loop, because readBatch expects to start on a
			// record that is already current.
			this.hasMoreRows = this.sourceReader.read();
			while (this.hasMoreRows) {
				int j = this.batchSize;
				// The batch is capped by what maxRows still allows. Example: batchSize 500 and
				// maxRows 1200 give batches of 500 and 500, then min(500, 200) = 200. rowsLoaded
				// counts only accepted rows, so rejected rows leave room under maxRows.
				if (this.maxRows > 0L) j = Math.min(j, (int)(this.maxRows - this.rowsLoaded));
				long l = writeBatch(j);
				this.rowsLoaded += l;

				// Rejected rows do not raise errorCount; only conversion failures in readBatch do.
				// The check here repeats the per-row check.
				if ((this.errorTolerance != -1L) && (this.errorCount > this.errorTolerance))
				  {
				    logMessage("Error tolerance limit exceeded.\n", null);
				    throw this.context.exceptions.createException(6175, "HY000");
				  }

				// The limit warning is added only when source records remain. If the source ends
				// exactly at maxRows, the loop ends without it.
				if ((this.hasMoreRows) && (this.maxRows > 0L) && (this.rowsLoaded >= this.maxRows))
				{
				  SQLException limitException = this.connection.getExceptions().getException(6173);
				  logError(limitException);
				  this.warnings.add(limitException);

				  System.out.println(this.warnings.getWarning().getMessage());
				  System.err.println(this.warnings.getWarning().getMessage());
				  break;
				}
			}

			// Rows rejected only when the job finishes were already counted as loaded by
			// writeBatch, so they are subtracted here.
			long l = closeJob(false);
			this.rowsLoaded -= l;
			i = 1;
		} finally {
			try {
				if (i == 0) closeJob(true);
			} catch (SQLException ex) {
				// i is 0 only while a failure propagates, and that failure takes precedence.
			} finally {
				// Runs whether the load succeeded, failed or was aborted. The abort call above
				// therefore must not throw out of this block.
				releaseJob();
			}
		}

		return this.rowsLoaded;
	}

	private QueryResult readBatch(int batchLimit)
		throws SQLException
	{
		// Each batch is tied to the current job id and uses the column layout the server returned
		// in openJob.
		QueryResult batch = QueryResult.createBatch(this.resultMetadata.columns, this.jobId);

		int i = this.resultMetadata.getColumnCount();
		int j = 0;
		this.batchRowNumbers.clear();
		// A do-while, because the current record was already read. At least one source record is
		// consumed per call, even when batchLimit is 0 or less.
		do {
			// Counts every source record, including ones that fail to convert, so positions stay
			// aligned with the source.
			this.rowsRead += 1L;
			try {
				Object[] row = new Object[i];
				for (int k = 0; k < i; k++) {
					this.columnReaders[k].readValue(row);
				}
				batch.addRow(row);
				this.batchRowNumbers.add(Long.valueOf(this.rowsRead));
				j++;
			} catch (SQLException ex) {
				long l = this.rowsRead + this.rowOffset;
				// A row that fails to convert is skipped. It is recorded as rowsRead + rowOffset
				// and is never sent to the server.
				this.failedRows.add(new Long(l));
				logError(ex);
				this.errorCount += 1L;
				if ((this.errorTolerance != -1L) && (this.errorCount > this.errorTolerance)) {
					logMessage("Error tolerance limit exceeded.\n", null);
					throw this.context.exceptions.createException(6175, "HY000");
				}
			}
			this.hasMoreRows = this.sourceReader.read();
		}
		while ((this.hasMoreRows) && (j < batchLimit));

		return batch;
	}

	// Finishes (or aborts) the job and returns the number of rows the server rejected.
	private long closeJob(boolean abort)
		throws SQLException
	{
		QueryResult result;
		try {
			// Mode 2 asks the server to abort the job and mode 1 to finish it.
			int i = abort ? 2 : 1;
			result = this.context.channel.send(QueryResult.createFinish(this.jobId, i));
			this.context.collectWarnings(this.warnings);
		} catch (SqlException ex) {
			throw this.context.convertException(ex);
		}
		if (result.isError()) {
			throw this.context.errorFromResult(result);
		}
		long l = 0L;

		RowCursor2 cursor = result.getRows();
		// Each returned row is a rejected row. Fields 0 and 1 add up to its position, field 2 is
		// the error code, and fields 3 and 4 hold the message and the SQL state. Example: 1000 and
		// 4 are logged as row 1005 and recorded as 1004 + rowOffset.
		for (boolean hasRow = cursor.next(); hasRow; hasRow = cursor.next()) {
			l += 1L;
			Object[] row = cursor.getRow();
			int j = ((Integer)row[0]).intValue();
			int k = ((Integer)row[1]).intValue();
			int m = ((Integer)row[2]).intValue();
			String message = (String)row[3];
			String sqlState = (String)row[4];
			if (this.errorLog != null) {
				try {
					this.errorLog.write("Row number=" + (j + k + 1) + "\r\n");
					this.errorLog.write("Error code=" + m + "\r\n");
					this.errorLog.write("SQL state=" + sqlState + "\r\n");
					this.errorLog.write("Message=" + message + "\r\n");
				} catch (IOException ioe) {
					throw this.connection.getExceptions().wrapException(ioe);
				}
			}
			this.failedRows.add(new Long(j + k + this.rowOffset));
		}

		return l;
	}

	private void releaseJob()
		throws SQLException
	{
		if (this.jobId != 0L)
		{
			try
			{
				this.context.channel.send(QueryResult.createRelease(this.jobId));
				this.context.collectWarnings(this.warnings);
			} catch (SqlException ex) {
				throw this.context.convertException(ex);
			} finally { this.jobId = 0L;
			}
		}
	}

	// Sends one batch and returns the number of rows the server accepted.
	private long writeBatch(int batchLimit)
		throws SQLException
	{
		// Server error indexes count only the rows sent and are mapped through batchRowNumbers: if
		// sent index 4 is row 205, the log shows row 205 and failedRows gets 204 + rowOffset.

		QueryResult batch = readBatch(batchLimit);
		// The count of rows actually sent, which can be lower than batchLimit once conversion
		// failures are skipped.
		long l2 = batch.getRows().getRowCount();
		long l3 = 0L;

		QueryResult result = null;
		try {
			result = this.context.channel.send(batch);
			this.context.collectWarnings(this.warnings);
		} catch (SqlException ex) {
			throw this.context.convertException(ex);
		}
		if (result.isError()) {
			throw this.context.errorFromResult(result);
		}

		RowCursor2 cursor = result.getRows();
		// Each returned row names a rejected row by its index in the batch (field 0), with its
		// error code in field 1. Because the lookup depends on batchRowNumbers, readBatch must
		// have filled it for this same batch.
		for (boolean hasRow = cursor.next(); hasRow; hasRow = cursor.next()) {
			l3 += 1L;
			Object[] row = cursor.getRow();
			int i = ((Integer)row[0]).intValue();
			int j = ((Integer)row[1]).intValue();
			long l4 = this.batchRowNumbers.get(i).longValue() - 1L;
			String message = (String)row[2];
			String sqlState = (String)row[3];
			if (this.errorLog != null) {
				try {
					this.errorLog.write("Row number=" + (l4 + 1L) + "\r\n");
					this.errorLog.write("Error code=" + j + "\r\n");
					this.errorLog.write("SQL state=" + sqlState + "\r\n");
					this.errorLog.write("Message=" + message + "\r\n");
				} catch (IOException ioe) {
					throw this.connection.getExceptions().wrapException(ioe);
				}
			}
			this.failedRows.add(new Long(l4 + this.rowOffset));
		}

		// The rows accepted in this batch. Example: 500 sent and 3 rejected return 497.
		return l2 - l3;
	}

	private void openJob()
		throws SQLException
	{
		QueryResult request = new QueryResult(22);

		StringBuilder command = new StringBuilder();
		// This builds "BULK <operation> <loadId> <table> <columns>", with INSERT as the operation
		// when none is given.
		command.append("BULK ");
		if (this.operation == null) {
			command.append("INSERT");
		} else
			command.append(this.operation);
		command.append(' ');
		command.append(this.loadId);
		command.append(' ');
		command.append(this.tableName);
		command.append(' ');
		command.append(this.columnList);

		request.setCommand(command.toString());

		QueryResult result = null;
		try
		{
			result = this.context.channel.send(request);

			this.context.collectWarnings(this.warnings);
			// A result of type 2 is turned into an exception; every other type is taken as
			// success.
			if (result.getType() == 2) {
				throw this.context.errorFromResult(result);
			}

		}
		catch (SqlException ex)
		{
			throw this.context.convertException(ex);
		}
		this.jobId = result.getJobId();
		this.resultMetadata = result.metadata;

		// This must run after jobId and the metadata are set, because it supplies batchSize for
		// executeLoad.
		readJobInfo(result);

		// The job identifier is written to the error log before any row errors.
		if ((this.jobIdentifier != null) && (this.errorLog != null))
			try {
				this.errorLog.write("Job Identifier=" + this.jobIdentifier + "\r\n");
			} catch (IOException ioe) {
				throw this.connection.getExceptions().wrapException(ioe);
			}
	}

	private void readJobInfo(QueryResult result)
		throws SQLException
	{
		RowCursor2 cursor = result.getRows();
		// Only the first row is read. If there is none, jobIdentifier and batchSize keep their
		// earlier values, and batchSize is 0 on a fresh executor.
		if (cursor.next()) {
			Object[] row = cursor.getRow();
			this.jobIdentifier = ((String)row[0]);
			int i = ((Integer)row[1]).intValue();
			// The server's batch size is lowered to maxBatchSize when that limit is positive and
			// smaller. Example: server 1000 with maxBatchSize 250 gives 250; maxBatchSize 0 gives
			// 1000.
			this.batchSize = ((int)((this.maxBatchSize > 0L) && (this.maxBatchSize < i) ? this.maxBatchSize : i));
		}
	}

	private void createColumnReaders()
		throws SQLException
	{
		int i = this.resultMetadata.getColumnCount();
		this.columnReaders = new ColumnReader[i];

		// Columns map by position: source field j fills target column j, since both indexes are j.
		for (int j = 0; j < i; j++)
			switch (this.resultMetadata.columns[j].sqlType) {
			case -1:
			case 1:
			case 12:
			case 100:
				this.columnReaders[j] = new StringColumnReader(this.sourceReader, j, j);
				break;
			case 4:
			case 5:
			case -6:
				this.columnReaders[j] = new IntColumnReader(this.sourceReader, j, j);
				break;
			case 93:
				this.columnReaders[j] = new TimestampColumnReader(this.sourceReader, j, j);
				break;
			case 2:
			case 3:
				this.columnReaders[j] = new DecimalColumnReader(this.sourceReader, j, j);
				break;
			case 25:
				this.columnReaders[j] = new LongColumnReader(this.sourceReader, j, j);
				break;
			case 92:
				this.columnReaders[j] = new TimeColumnReader(this.sourceReader, j, j);
				break;
			case 6:
			case 7:
			case 8:
				this.columnReaders[j] = new DoubleColumnReader(this.sourceReader, j, j);
				break;
			case 16:
				this.columnReaders[j] = new BooleanColumnReader(this.sourceReader, j, j);
				break;
			case 91:
				this.columnReaders[j] = new DateColumnReader(this.sourceReader, j, j);
				break;
			case -4:
			case 61:
			case 60:
				this.columnReaders[j] = new BytesColumnReader(this.sourceReader, j, j);
				break;
			default:
				// For a type code not handled here, the slot stays null after the trace.
				UtilDebug.trace("Unexpected target data type", false);
			}
	}

	/**
	 * Reads field sourceIndex of the current source record into row[columnIndex]. Every subclass
	 * stores null for a null field without calling the typed getter.
	 */
	private abstract class ColumnReader
	{
		final int columnIndex;
		final int sourceIndex;
		final BulkDataReader reader;

		ColumnReader(BulkDataReader reader, int columnIndex, int sourceIndex)
		{
			this.reader = reader;
			this.columnIndex = columnIndex;
			this.sourceIndex = sourceIndex;
		}

		abstract void readValue(Object[] row)
		throws SQLException;
	}

	private class BooleanColumnReader extends ColumnReader
	{
		BooleanColumnReader(BulkDataReader reader, int columnIndex, int sourceIndex)
		{
			super(reader, columnIndex, sourceIndex);
		}

		@Override
		void readValue(Object[] row)
			throws SQLException
		{
			if (this.reader.isNull(this.sourceIndex)) {
				row[this.columnIndex] = null;
			}
			else {
				boolean bool = this.reader.getBoolean(this.sourceIndex);
				row[this.columnIndex] = SqlValueMapper.fromBoolean(bool);
			}
		}
	}

	private class BytesColumnReader extends ColumnReader
	{
		BytesColumnReader(BulkDataReader reader, int columnIndex, int sourceIndex)
		{
			super(reader, columnIndex, sourceIndex);
		}

		@Override
		void readValue(Object[] row)
			throws SQLException
		{
			if (this.reader.isNull(this.sourceIndex)) {
				row[this.columnIndex] = null;
			}
			else {
				byte[] bytes = this.reader.getBytes(this.sourceIndex);
				row[this.columnIndex] = new BinaryValue(bytes, true);
			}
		}
	}

	private class DateColumnReader extends ColumnReader
	{
		DateColumnReader(BulkDataReader reader, int columnIndex, int sourceIndex)
		{
			super(reader, columnIndex, sourceIndex);
		}

		@Override
		void readValue(Object[] row)
			throws SQLException
		{
			if (this.reader.isNull(this.sourceIndex)) {
				row[this.columnIndex] = null;
			} else {
				DateTimeValue dateTime = this.reader.getDateTime(this.sourceIndex);
				// The zone offset at that instant is added before converting to seconds. Example:
				// 1,000,000,000 ms at UTC+1 (3,600,000 ms) gives 1,003,600 seconds. Integer
				// division truncates toward zero, so any fraction of a second is dropped.
				long l = BulkLoadExecutor.this.context.getCalendar().getTimeZone().getOffset(dateTime.getMillis());
				row[this.columnIndex] = new SqlTimestampValue((dateTime.getMillis() + l) / 1000L);
			}
		}
	}

	private class DecimalColumnReader extends ColumnReader
	{
		DecimalColumnReader(BulkDataReader reader, int columnIndex, int sourceIndex)
		{
			super(reader, columnIndex, sourceIndex);
		}

		@Override
		void readValue(Object[] row)
			throws SQLException
		{
			if (this.reader.isNull(this.sourceIndex)) {
				row[this.columnIndex] = null;
			}
			else {
				BigDecimal value = this.reader.getBigDecimal(this.sourceIndex);
				row[this.columnIndex] = SqlValueMapper.fromDecimal(value);
			}
		}
	}

	private class DoubleColumnReader extends ColumnReader
	{
		DoubleColumnReader(BulkDataReader reader, int columnIndex, int sourceIndex)
		{
			super(reader, columnIndex, sourceIndex);
		}

		@Override
		void readValue(Object[] row)
			throws SQLException
		{
			if (this.reader.isNull(this.sourceIndex)) {
				row[this.columnIndex] = null;
			}
			else {
				double d = this.reader.getDouble(this.sourceIndex);
				// The double is passed on as its raw IEEE 754 bit pattern.
				row[this.columnIndex] = SqlValueMapper.fromDoubleBits(Double.doubleToLongBits(d));
			}
		}
	}

	private class IntColumnReader extends ColumnReader
	{
		IntColumnReader(BulkDataReader reader, int columnIndex, int sourceIndex)
		{
			super(reader, columnIndex, sourceIndex);
		}

		@Override
		void readValue(Object[] row)
			throws SQLException
		{
			if (this.reader.isNull(this.sourceIndex)) {
				row[this.columnIndex] = null;
			}
			else {
				int i = this.reader.getInt(this.sourceIndex);
				row[this.columnIndex] = ValueConverter.cachedInteger(i);
			}
		}
	}

	private class LongColumnReader extends ColumnReader
	{
		LongColumnReader(BulkDataReader reader, int columnIndex, int sourceIndex)
		{
			super(reader, columnIndex, sourceIndex);
		}

		@Override
		void readValue(Object[] row)
			throws SQLException
		{
			if (this.reader.isNull(this.sourceIndex)) {
				row[this.columnIndex] = null;
			}
			else {
				long l = this.reader.getLong(this.sourceIndex);
				row[this.columnIndex] = ValueConverter.cachedLong(l);
			}
		}
	}

	private class StringColumnReader extends ColumnReader
	{
		StringColumnReader(BulkDataReader reader, int columnIndex, int sourceIndex)
		{
			super(reader, columnIndex, sourceIndex);
		}

		@Override
		void readValue(Object[] row)
			throws SQLException
		{
			if (this.reader.isNull(this.sourceIndex)) {
				row[this.columnIndex] = null;
			}
			else {
				String str = this.reader.getString(this.sourceIndex);
				row[this.columnIndex] = SqlValueMapper.getString(str);
			}
		}
	}

	private class TimeColumnReader extends ColumnReader
	{
		TimeColumnReader(BulkDataReader reader, int columnIndex, int sourceIndex)
		{
			super(reader, columnIndex, sourceIndex);
		}

		@Override
		void readValue(Object[] row)
			throws SQLException
		{
			if (this.reader.isNull(this.sourceIndex)) {
				row[this.columnIndex] = null;
			} else {
				DateTimeValue dateTime = this.reader.getDateTime(this.sourceIndex);
				Calendar calendar = BulkLoadExecutor.this.context.getCalendar();

				// This changes the state of the calendar returned by context.getCalendar(), and
				// clear() below resets all of its fields.
				calendar.setTimeInMillis(dateTime.getMillis());

				// keep only the time of day, moved onto the calendar's base date
				int hour = calendar.get(11);
				int minute = calendar.get(12);
				int second = calendar.get(13);

				calendar.clear();
				calendar.set(11, hour);
				calendar.set(12, minute);
				calendar.set(13, second);
				long l1 = calendar.getTimeInMillis();

				// Fractions of a second come from the source value's nanos, not from the calendar.
				int m = dateTime.getNanos();

				calendar.setTimeInMillis(l1);
				int i = calendar.get(11) * 3600;
				int j = calendar.get(12) * 60;
				int k = calendar.get(13);
				// The value is the number of seconds since midnight. Example: 13:45:30 gives 46800
				// + 2700 + 30 = 49530.
				long l2 = i + j + k;
				row[this.columnIndex] = new SqlTimeValue((int)l2, m, 0);
			}
		}
	}

	private class TimestampColumnReader extends ColumnReader
	{
		TimestampColumnReader(BulkDataReader reader, int columnIndex, int sourceIndex)
		{
			super(reader, columnIndex, sourceIndex);
		}

		@Override
		void readValue(Object[] row)
			throws SQLException
		{
			if (this.reader.isNull(this.sourceIndex)) {
				row[this.columnIndex] = null;
			} else {
				DateTimeValue dateTime = this.reader.getDateTime(this.sourceIndex);
				// The zone offset is converted to seconds. Example: -18,000,000 ms becomes -18000.
				int i = BulkLoadExecutor.this.context.getCalendar().getTimeZone().getOffset(dateTime.getMillis()) / 1000;
				// Unlike DateColumnReader, this keeps the seconds value unshifted and passes the
				// zone offset as a separate argument.
				row[this.columnIndex] = new SqlTimestampValue(dateTime.getMillis() / 1000L, 0, i);
			}
		}
	}
}
