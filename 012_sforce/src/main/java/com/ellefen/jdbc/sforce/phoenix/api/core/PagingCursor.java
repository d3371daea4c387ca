package com.ellefen.jdbc.sforce.phoenix.api.core;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractPagedReader;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractResultSet;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractRowReader;
import com.ellefen.jdbc.sforce.phoenix.api.BatchResult;
import com.ellefen.jdbc.sforce.phoenix.api.SkipLimit;
import com.ellefen.jdbc.sforce.phoenix.api.query.QueryTree;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.QueryStatement;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.ZephyrResultReader;

/**
 * <p>
 * This class is used to create the {@link PageSlice} objects that represent
 * subsections of paged results requested by a connection. Pages returned by the
 * server may be trimmed at the start or end so that only the requested rows
 * are returned.
 * </p>
 */
public class PagingCursor {

	// Client state
	private final AbstractRestSession connection;
	private final AbstractPagedReader query;
	private final AbstractResultSet source;

	// Position of the next row to fetch
	private int offset;

	// Number of rows still to fetch; 0 when done
	private int limit;

	// Server page mapping mode
	private final PagingMode mode;

	// Running state
	private boolean cancelled;
	private int commandCount;

	/**
	 * Creates and initializes a cursor using paging information provided
	 * by a {@link ZephyrResultReader}.
	 *
	 * @param connection The session used for the requests.
	 * @param reader     The reader holding the paging state.
	 * @param tree       The query tree, containing skip/limit directives.
	 * @param statement  The statement which issued this query.
	 */
	public PagingCursor(AbstractRestSession connection, ZephyrResultReader reader, QueryTree tree, QueryStatement statement) {
		this(connection, tree, statement, reader, statement.getQueryMetaObject().getPagingMode());
	}

	/**
	 * Creates and initializes a cursor using paging information provided
	 * by a {@link AbstractRowReader}.
	 *
	 * @param connection The session used for the requests.
	 * @param reader     The reader containing the metadata for the paging state.
	 * @param tree       The query tree, containing skip/limit directives.
	 * @param result     The result set which issued this query.
	 */
	public PagingCursor(AbstractRestSession connection, AbstractRowReader reader, QueryTree tree, AbstractResultSet result) {
		this(connection, tree, result, reader, reader.getMetaObject().getPagingInfo() == null
				? PagingMode.NONE : reader.getMetaObject().getPagingInfo().getMode());
	}

	/**
	 * Helper constructor used by the two public constructors.
	 */
	private PagingCursor(AbstractRestSession connection, QueryTree tree, AbstractResultSet result, AbstractPagedReader reader, PagingMode mode) {

		// Skip/limit directives from the query tree.
		SkipLimit skipLimit = (SkipLimit) tree.getUserData();

		// Skip/limit directives are ignored when the table has a group by; then every row is
		// fetched.
		if (skipLimit != null && tree.getTable().getGroupBy() == null) {
			// Token paging cannot skip, so the skipped rows are fetched as well
			if (mode == PagingMode.TOKEN) {
				offset = 0;
				// Example: skip 10, limit 5 gives offset 0, limit 15, so rows 0 to 14 are fetched
				// and the first 10 are dropped later.
				limit = skipLimit.getOffset() + skipLimit.getLimit();
			} else {
				offset = skipLimit.getOffset();
				limit = skipLimit.getLimit();
			}
		} else {
			// Fetch everything
			offset = 0;
			// Integer.MAX_VALUE means no limit; fetchNextSlice adds offset and limit as longs, so
			// this cannot overflow there.
			limit = Integer.MAX_VALUE;
		}

		// Client state
		this.connection = connection;
		this.query = reader;
		this.mode = mode;
		this.source = result;

		// Running state
		cancelled = false;
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * Marks the cursor as cancelled, so pages are no longer split
	 * into smaller requests.
	 */
	public void cancel() {
		cancelled = true;
	}

	private boolean hasMore = true;
	private boolean skipNext = false;

	/**
	 * Returns a {@link BatchResult} representing the next page to be
	 * read by a result set from this query.
	 *
	 * @param allowFetch Whether the page may be fetched.
	 * @return The next slice, or null if there are no more rows.
	 */
	public BatchResult next(boolean allowFetch) {

		BatchResult rb = null;

		// When several commands are processed in parallel, move on to the next command.
		if (! skipNext && shouldFetchNext()) {
			if (source.next()) {
				allowFetch = true;
				// Moving to the next command restarts at row 0 with the rows the reader still
				// expects.
				setOffsetLimit(0, query.getRemainingRows());
				// Example: with a page size of 2000 the argument is 1073741.
				query.resetLastPage(Integer.MAX_VALUE / query.getPageSize());
			} else {
				limit = 0;
				hasMore = false;
			}
		}
		// A zero limit or an exhausted source ends the cursor; next() then returns null.
		if (limit != 0 && hasMore) {
			rb = fetchNextSlice(allowFetch);
			skipNext = false;
		}

		// Check for end
		return rb == null || rb.getCount() == 0 ? null : rb;
	}

	/**
	 * Decides whether the source should be advanced to its next command
	 * before the next slice is created.
	 */
	private boolean shouldFetchNext() {
		boolean result = false;
		if (query.shouldProcessMultipleCommandsInParallel()) {
			// A ready source is handled as NONE. TOKEN matches no case, so it never advances to
			// another command.
			switch (source.isReady() ? PagingMode.NONE : mode) {
				case NONE:
					// Post-increment: the first call returns false because the first command is
					// already current; every later call returns true.
					result = commandCount++ != 0;
					break;
				case OFFSET:
				case PAGE:
					// commandCount is incremented only when the offset or limit test passes,
					// because && short-circuits.
					result = (offset == 0 || limit == 0) && commandCount++ > 0;
					break;
			}
		}
		return result;
	}

	/**
	 * Helper method used by next().
	 *
	 * @param allowFetch Passed on from next.
	 * @return The slice, or null if none can be created.
	 */
	private BatchResult fetchNextSlice(boolean allowFetch) {

		int start = this.offset;
		// Summed as longs and clamped. Example: offset 100 with an unlimited limit gives end
		// Integer.MAX_VALUE instead of a negative number.
		int end = (int) Math.min((long) this.offset + limit, Integer.MAX_VALUE);
		int pageSize = query.getPageSize();

		switch (source.isReady() ? PagingMode.NONE : mode) {
			case NONE:
				return createFinalSlice(connection, query, source, allowFetch, start, end);
			case OFFSET:
				return createOffsetSlice(connection, query, source, allowFetch, start, limit, pageSize);
			case TOKEN:
				return createLimitedSlice(connection, query, source, allowFetch, end, pageSize);
			default:
				return createPagedSlice(connection, query, source, allowFetch, start, end, pageSize);
		}
	}

	/**
	 * Helper method used by fetchNextSlice for numbered pages.
	 */
	protected BatchResult createPagedSlice(AbstractRestSession connection, AbstractPagedReader query, AbstractResultSet source, boolean allowFetch, int start, int end, int maxPageSize) {

		BatchResult offsetP = null;

		// Example: page size 2000, offset 10, limit 50 gives end 60 and one slice of page 0, 60
		// rows long, that skips the first 10.
		if (end <= maxPageSize && !cancelled) { // all requested rows fit in the first page
			offsetP = new PageSlice(connection, query, source, this, 0, end, start, 0, allowFetch);
			offset += limit;
			limit = 0;
			return offsetP;
		}

		int startPage = start / maxPageSize;
		// Uses the offset field, which equals start here.
		int startOffsetInPage = offset % maxPageSize;
		int half = maxPageSize >> 1;

		if (startOffsetInPage >= half && limit < maxPageSize && !cancelled) {
			// See if we can get a smaller amount than the default page size
			for (int c = 1; c <= half; ++ c) {
				if (query.getPageSize() % c == 0) {
					int xp = start / c;
					int ex = xp * c + c;
					if (ex == end) {
						offsetP = new PageSlice(connection, query, source, this, xp, c, start - xp * c, ex - end, allowFetch);
						// Advance skipping
						offset = ex;
						limit -= c - offsetP.getTotalRows() - ((PageSlice) offsetP).getTrimmed();
						break;
					}
				}
			}
		}

		if (offsetP == null) {
			// Get the default number of rows.
			int pageSize = query.getPageSize();
			// Create a slice representing the page holding the start row.
			int pageN = start / pageSize;
			int pageStart = pageN * pageSize;
			int pageEnd = pageN * pageSize + pageSize;
			// Example: page size 2000, start 2500, end 3000 gives page 1, skips 500 rows and trims
			// 1000.
			offsetP = new PageSlice(connection, query, source, this, pageN, pageSize, start - pageStart, pageEnd - end, allowFetch);
			int pageE = (end - 1) % pageSize;
			int pageX = offsetP.getEndIndex() * pageSize;

			// If the end lies in this page within its first half, try a smaller page
			if (end >= pageStart && end < pageEnd && pageE <= half && !cancelled) {
				// See if we can get a smaller amount than the default page size
				for (int c = 1; c <= half; ++ c) {
					if (query.getPageSize() % c == 0) {
						// Find next page and end required by request
						int px = (end - 1) / c;
						if (px * c == pageX && px * c + c >= end) {
							offsetP = new PageSlice(connection, query, source, this, px, c, 0, (px + 1) * c - end, allowFetch);
							break;
						}
					}
				}
			}
			// Update for next offset and remaining limit.
			offset = (offsetP.getEndIndex() + 1) * offsetP.getCount();
			limit -= offsetP.getCount() - offsetP.getTotalRows() - ((PageSlice) offsetP).getTrimmed();
		}

		if (query.isFirstPage() && query.getRowsToSkip() > 0) {
			// Rows before this page are already passed over by requesting it, so they no longer
			// count as rows to skip.
			query.setRowsToSkip(query.getRowsToSkip() - offsetP.getEndIndex() * offsetP.getCount());
		}

		return offsetP;
	}

	/**
	 * Helper method used by fetchNextSlice for a next token cursor.
	 */
	protected BatchResult createLimitedSlice(AbstractRestSession connection, AbstractPagedReader query, AbstractResultSet source, boolean allowFetch, int end, int pageSize) {

		// Token pages are always requested as page 0; the current offset and the end are passed as
		// the skipped and trimmed counts.
		BatchResult r = new PageSlice(connection, query, source, this, 0, pageSize, offset, end, allowFetch);

		offset += r.getCount();
		limit -= r.getCount();

		return r;
	}

	/**
	 * Helper method used by fetchNextSlice for offset cursors.
	 *
	 * @param connection Connection to use.
	 * @param query      The reader for the query.
	 * @param source     The source result set.
	 * @param allowFetch Passed through.
	 * @param start      The starting row offset for the result.
	 * @param limit      The total number of requested rows.
	 * @param pageSize   The maximum page size.
	 * @return The next page slice.
	 */
	protected BatchResult createOffsetSlice(AbstractRestSession connection, AbstractPagedReader query, AbstractResultSet source, boolean allowFetch, int start, int limit, int pageSize) {
		BatchResult r = new OffsetSlice(connection, query, source, this, start, Math.min(pageSize, limit), allowFetch);
		offset += r.getCount();
		this.limit -= r.getCount();
		return r;
	}

	/**
	 * Helper method used by fetchNextSlice for cursors without paging.
	 */
	protected BatchResult createFinalSlice(AbstractRestSession connection, AbstractPagedReader query, AbstractResultSet source, boolean allowFetch, int start, int end) {
		// Without permission to fetch, null is returned and offset and limit stay unchanged, so
		// next() returns null.
		if (!allowFetch)
			return null;
		// Create the page containing all requested data.
		BatchResult r = new PageSlice(connection, query, source, this, 0, end, start, 0, allowFetch);
		// No more rows to fetch
		offset = Integer.MAX_VALUE;
		limit = 0;
		return r;
	}

	/**
	 * Reduces the limit so that no rows at or beyond the given
	 * position are fetched.
	 *
	 * @param remaining The row position to limit the query to.
	 */
	public void limitTo(int remaining) {
		// Example: offset 100, limit 500, remaining 300 gives limit 200. A position before the
		// offset gives 0.
		limit = Math.min(limit, Math.max(0, remaining - offset));
	}

	/**
	 * Updates the cursor with a starting offset
	 * and a total number of rows being fetched.
	 */
	public void setOffsetLimit(int offset, int limit) {
		this.offset = offset;
		this.limit = limit;
	}

	/**
	 * Updates the cursor with a starting offset
	 * and a total number of rows. When several commands are
	 * processed in parallel, the offset is only updated for
	 * the current command.
	 */
	public void setPosition(int offset, int limit, int commandIndex) {
		// With parallel commands, only the most recently started command may move the offset; the
		// limit is always replaced.
		if (!query.shouldProcessMultipleCommandsInParallel() || commandIndex == commandCount - 1) {
			this.offset = offset;
		}
		this.limit = limit;
	}

	/**
	 * Manually adjusts the cursor offset by a given number of records,
	 * from the current state.
	 *
	 * @param delta The amount to advance the offset by.
	 */
	public void advance(int delta) {
		offset += delta;
		limit -= delta;
	}

	/**
	 * Marks the current command as skipped, so the next call to
	 * {@link #next(boolean)} does not advance to another command.
	 */
	public void skipPage() {
		// Counts the skipped command as processed, so shouldFetchNext() keeps its count of
		// commands.
		commandCount++;
		skipNext = true;
	}
}
