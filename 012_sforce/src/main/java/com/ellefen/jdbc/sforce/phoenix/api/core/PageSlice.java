package com.ellefen.jdbc.sforce.phoenix.api.core;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractPagedReader;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractResultSet;
import com.ellefen.jdbc.sforce.phoenix.api.BatchResult;

import java.util.ArrayList;

/**
 * This class is used to handle results that are derived from paged
 * result pages. Rows may be skipped at the start of the page and trimmed
 * at its end.
 */
public class PageSlice extends BatchResult {

	// Base page information
	private final int pageIndex;
	/**
	 * Not final, because reset() clears both counts.
	 */
	private int rowsSkipped, rowsTrimmed;

	/**
	 * Creates and initializes a new page that represents a subset of
	 * rows from a loaded page.
	 *
	 * @param connection The client session that should be associated with the page.
	 * @param query      The client reader that should be associated with the page.
	 * @param source     The source result set.
	 * @param cursor     The cursor that created the page.
	 * @param pageIndex  The zero-based index of the page.
	 * @param pageNumber The size of the page, in rows.
	 * @param skipped    The number of rows to skip at the start of the data.
	 * @param trimmed    The number of rows to disregard at the end of the data.
	 * @param allowFetch Whether the page may be fetched.
	 */
	public PageSlice(AbstractRestSession connection, AbstractPagedReader query, AbstractResultSet source, PagingCursor cursor, int pageIndex, int pageNumber, int skipped, int trimmed, boolean allowFetch) {
		super(connection, query, source, cursor, allowFetch, pageNumber);
		this.pageIndex = pageIndex;
		// Negative counts are clamped to 0. Example: a trimmed count of pageEnd - end below zero,
		// when end lies past the page.
		rowsSkipped = skipped >= 0 ? skipped : 0;
		rowsTrimmed = trimmed >= 0 ? trimmed : 0;
	}

	/**
	 * Overridden to return the index of the first row of the page.
	 */
	@Override
	public int getStartIndex() {

		// The first row is the page index times the page size. Example: page 3 of 100 rows starts
		// at row 300.
		return pageIndex * count;
	}

	/**
	 * Overridden to return the index of the page.
	 */
	@Override
	public int getEndIndex() {

		// Returns the page index, not a row index; PagingCursor multiplies it by the count to get
		// row positions.
		return pageIndex;
	}

	/**
	 * Overridden to return only the number of skipped rows.
	 */
	@Override
	public int getTotalRows() {

		return rowsSkipped;
	}

	/**
	 * Overridden to return the page size without the trimmed rows.
	 */
	@Override
	public int getPageSize() {

		return count - rowsTrimmed;
	}

	/**
	 * Accessor for the number of rows trimmed
	 * (not read) from the end of this page.
	 */
	public int getTrimmed() {

		return rowsTrimmed;
	}

	/**
	 * Clears the skipped and trimmed row counts.
	 */
	@Override
	public void reset() {
		rowsSkipped = rowsTrimmed = 0;
	}

	/**
	 * Overridden to remove the skipped and trimmed rows once the
	 * page has been read.
	 */
	@Override
	protected void fetchRemaining() {
		super.fetchRemaining();
		// The copy is done only when rows exist and something must be dropped; otherwise rows are
		// kept as loaded.
		if (rows != null && (rowsSkipped > 0 || rowsTrimmed > 0)) {
			ArrayList xr = rows;
			rows = new ArrayList(count - rowsSkipped - rowsTrimmed);
			System.arraycopy(xr, rowsSkipped, rows, 0, rows.size());
		}
	}
}
