/*
 * Reads rows for a QueryStatement page by page, moving on to the statement's next expanded query
 * when the current one runs out. The constructor fetches the first page through a PagingCursor.
 * read calls advanceRow in a loop; when the current query is done it calls queryStatement.next,
 * resets the cursor's offset and limit to the rows still allowed, and fetches again. getData
 * converts the raw string in the current row with the column's data type, using the statement to
 * map query columns to row slots. It also records delete-flag and last-updated values for
 * isRowDeleted and getLastModifiedTime.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractPagedReader;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.BatchResult;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaField;
import com.ellefen.jdbc.sforce.phoenix.api.SkipLimit;
import com.ellefen.jdbc.sforce.phoenix.api.core.LogBuilder;
import com.ellefen.jdbc.sforce.phoenix.api.core.PageFetcher;
import com.ellefen.jdbc.sforce.phoenix.api.core.PagingCursor;
import com.ellefen.jdbc.sforce.phoenix.api.core.PagingMode;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.query.QueryTree;
import com.ellefen.jdbc.sforce.phoenix.api.type.DateTime;
import com.ellefen.jdbc.sforce.phoenix.api.type.TimeFormatter;

import java.util.logging.Level;

public class ZephyrResultReader extends AbstractPagedReader
{
	private static String footprint = "$Revision$";
	protected final QueryStatement queryStatement;
	protected FieldSpec[] fields;

	private final PagingCursor pageBuilder;
	private BatchResult currentPage;

	protected String[] currentRow;
	/**
	 * True when the current expanded query has no more rows; this is separate from the inherited
	 * exhausted, which controls parallel fetching.
	 */
	private boolean exhausted2;

	private LogBuilder logBuilder = null;
	private boolean rowDeleted;
	private long lastModified;

	/**
	 *  Constructs a ZephyrResultReader and populates it with the first batch of data.
	 */
	public ZephyrResultReader(AbstractRestSession session, QueryTree query, QueryStatement statement)
	{
		super(query, session);
		queryStatement = statement;
		exhausted = true;

		SkipLimit skipLimit = (SkipLimit) query.getSkipLimit();
		// Without a skip/limit clause, the row cap is Integer.MAX_VALUE.
		rowsLimit = skipLimit == null ? Integer.MAX_VALUE : skipLimit.getLimit();

		int columnCount = query.getColumnCount();
		fields = new FieldSpec[columnCount];
		for (int i = 0; i < columnCount; i++)
		{
			fields[i] = (FieldSpec) query.getColumn(i).getField();
		}
		pageBuilder = new PagingCursor(session, this, query, statement);

		currentPage = null;
		if (session.getLogBuilder().isLoggable(Level.FINER))
		{
			logBuilder = session.getLogBuilder();
		}
		if (logBuilder != null && logBuilder.isLoggable(Level.FINER))
		{
			if (!query.isLinked())
			{
				logHeader();
			}
		}

		currentPage = (BatchResult)page();
		// A first page that reports a highest index above 1 cancels the cursor and clears
		// exhausted, which makes canParallelFetch return false.
		if (currentPage != null && currentPage.getHighestIndex() > 1)
		{
			pageBuilder.cancel();
			exhausted = false;
		}

		currentIndex = -1;
		rowsRead = 0;
		currentRow = null;

		// With no first page, the reader starts closed and returns no rows.
		if (currentPage == null)
		{
			exhausted2 = true;
			_closed = true;
		}
		else
		{
			exhausted2 = currentPage.getReturnedCount() == 0;
			_closed = false;
		}
	}

	@Override
	protected boolean canParallelFetch ()
	{
		if (!exhausted)
		{
			return false;
		}
		TableMetaObject table = (TableMetaObject) getQuery().getTable().getMetaObject();
		if (table.getPaths().length == 0)
		{
			return false;
		}
		PagingMode config = table.getPagingConfig();
		// Parallel fetching needs at least one path and a paging mode other than NONE or TOKEN.
		if (config == PagingMode.NONE || config == PagingMode.TOKEN)
		{
			return false;
		}
		return true;
	}

	/**
	 *	Returns the value of the specified data.
	 */
	@Override
	public Object getData(int index) throws ApiException
	{
		if (currentRow == null)
			return null;

		FieldSpec field = fields[index];
		int mappedIndex = queryStatement.getMappedColumn(index);
		// An unmapped column (a disabled one) or an empty raw string reads as null.
		String string = mappedIndex == -1 ? null : currentRow[mappedIndex];
		if (StringUtils.isNullOrEmpty(string))
			return null;

		// These values are converted against the row-id column: that column's raw string becomes a
		// Long, which unsupportedLongValue then uses.
		if (field.isRelativeToRowId())
		{
			FieldSpec o = fields[queryStatement.getKeyIndex()];
			String unit = currentRow[queryStatement.getSourceIndex()];
			Long number = (Long) o.getDataType().toJava(unit, o, session);
			return field.getDataType().unsupportedLongValue(string, number.longValue(), field, session);
		}

		if (field.isDeleteFlag())
		{
			Boolean result = (Boolean) field.getDataType().toJava(string, field, session);
			// Only set when the caller reads this column; advanceRow clears it for each row.
			rowDeleted = Boolean.TRUE == result;
			return result;
		}

		if (field.isLastUpdated())
		{
			Object result = field.getDataType().toJava(string, field, session);
			if (result instanceof Long)
			{
				// Long values are stored as is, and DateTime values are converted to epoch
				// milliseconds; any other type leaves 0.
				lastModified = (Long) result;
			}
			else if (result instanceof DateTime)
			{
				lastModified = TimeFormatter.timestampToEpochMillis((DateTime) result);
			}
			return result;
		}

		return field.getDataType().toJava(string, field, session);
	}

	/**
	 *	Moves to the next record in the set
	 */
	@Override
	public boolean read() throws ApiException
	{
		while (!advanceRow())
		{
			if (!queryStatement.next())
				return false;
			currentIndex = -1;
			exhausted2 = false;
			// The next query may return only the rows still allowed; for example, a limit of 100
			// with 40 read leaves 60.
			pageBuilder.setOffsetLimit(0, rowsLimit - rowsRead);
			resetLastPage(Integer.MAX_VALUE / getPageSize());
			currentPage = (BatchResult)page();
			exhausted2 = currentPage == null;
		}
		// Counts rows over all expanded queries, and advanceRow checks this count against
		// rowsLimit.
		rowsRead++;
		return true;
	}

	@Override
	protected PageFetcher createPage() throws ApiException
	{
		return pageBuilder.next(isFirstPage());
	}

	private boolean advanceRow() throws ApiException
	{
		rowDeleted = false;
		lastModified = 0;
		// Stops at the end of the query or once the limit is reached; the delete and last-modified
		// state has already been reset.
		if (exhausted2 || rowsRead >= rowsLimit)
		{
			return false;
		}
		currentIndex++;
		if (currentIndex >= currentPage.getReturnedCount())
		{
			// A page that iterated fewer rows than it counted is treated as the last, so no
			// further page is fetched.
			if (currentPage.getIteratedCount() < currentPage.getCount())
			{
				exhausted2 = true;
				currentRow = null;
				return false;
			}
			if (logBuilder != null && logBuilder.isLoggable(Level.FINE))
			{
				logQueryMore();
			}
			currentPage = (BatchResult)page();
			// A missing page or a page with zero iterated rows ends the current query.
			if (currentPage == null || currentPage.getIteratedCount() == 0)
			{
				exhausted2 = true;
				currentRow = null;
				return false;
			}
			currentIndex = 0;
			currentRow = currentPage.getRow(currentIndex);
			return true;
		}
		currentRow = currentPage.getRow(currentIndex);

		if (logBuilder != null && logBuilder.isLoggable(Level.FINEST))
		{
			logRow();
		}
		return true;
	}

	@Override
	protected boolean useSkip()
	{
		// Returns false; this reader enforces the limit itself by counting rowsRead against
		// rowsLimit.
		return false;
	}

	@Override
	protected boolean useLimit()
	{
		return false;
	}

	@Override
	public void close() throws ApiException
	{
		_closed = true;
	}

	@Override
	public boolean isRowDeleted() throws ApiException
	{
		return rowDeleted;
	}

	@Override
	public long getLastModifiedTime() throws ApiException
	{
		return lastModified;
	}

	@Override
	public int getFieldCount()
	{
		return fields.length;
	}

	@Override
	public NativeMetaField getMetaField(int index)
	{
		return fields[index];
	}

	/**
	 * Writes one FINER line listing each column's index, name and native type.
	 */
	private void logHeader()
	{
		logBuilder.addText("RESULT(").addText(getMetaObject().getName()).addText(':');
		for (int i = 0; i < fields.length; i++)
		{
			logBuilder.addText('|').addText(i).addText('=').addText(fields[i].getName()).addText('(').addText(fields[i].getNativeTypeName()).addText(')');
		}
		logBuilder.addText(')');
		logBuilder.log(Level.FINER, "reader");
	}

	private void logRow()
	{
		logBuilder.addText("READ(").addText(getMetaObject().getName()).addText(':').addText(rowsRead);
		for (int i = 0; i < fields.length; i++)
		{
			logBuilder.addText('|').addText(i).addText('=');
			if (currentRow == null)
			{
				logBuilder.addText("<NULL>");
			}
			else
			{
				int mapped = queryStatement.getMappedColumn(i);
				// Disabled columns are logged as null.
				String val = mapped == -1 ? null : currentRow[mapped];
				if (val == null)
				{
					logBuilder.addText("null");
				}
				else
				{
					logBuilder.addText(val);
				}
			}
		}

		logBuilder.addText(')');
		logBuilder.log(Level.FINER, "reader");
	}

	private void logQueryMore()
	{
		logBuilder.startLogMessage();
		logBuilder.addText("PAGENEXT(").addText(getMetaObject().getName()).addText(":").addText(pageBuilder.getOffset()).addText(")");
		logBuilder.log(Level.FINER, "reader");
	}
}
