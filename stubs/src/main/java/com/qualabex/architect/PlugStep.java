// Stand-in for the data-flow engine's plug-in API (com.qualabex.architect), which can't be had here.
package com.qualabex.architect;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's side of one step: its parent's rows and fields, its own output items, its input
 * names, error and statistics. Here the parent is a table of rows (StepRunner reads it from CSV);
 * without a table the step has no parent.
 */
public class PlugStep {
	private final StepOutputItems mParentItems;
	private final List<Object[]> mParentRows;
	private int mParentRow;
	private StepOutputItems mOutputItems;
	private final List<String> mInputNames = new ArrayList<String>();
	private String mError;
	private final StringBuilder mStats = new StringBuilder();

	/**
	 * @param parentItems the parent's fields, or null for a step without a parent
	 * @param parentRows  one value array per parent row, in field order
	 */
	public PlugStep(StepOutputItems parentItems, List<Object[]> parentRows) {
		mParentItems = parentItems;
		mParentRows = parentRows;
	}

	/** The step's place in the flow. */
	public class Node {
		public int getNumParents() {
			return null == mParentItems ? 0 : 1;
		}
	}

	public Node getStep() {
		return new Node();
	}

	/**
	 * Moves the parent to its next row and puts the row's values in the parent's items.
	 */
	public StepReadState parentNext() {
		if (null == mParentItems || mParentRow >= mParentRows.size()) {
			return StepReadState.EOF;
		}
		Object[] row = mParentRows.get(mParentRow++);
		for (int i = 0; i < mParentItems.getCount(); i++) {
			mParentItems.getItem(i).setValue(i < row.length ? row[i] : null);
		}
		return StepReadState.SUCCESS;
	}

	/**
	 * The parent's output items, or null without a parent. The parent here is always fully
	 * prepared, so the flag (whether the parent's full prep is asked for) changes nothing.
	 */
	public StepOutputItems parentOutputItems(boolean prepared) {
		return mParentItems;
	}

	/** Makes a fresh set of output items for this step. */
	public StepOutputItems buildOutputItems(int count) {
		mOutputItems = new StepOutputItems(count);
		return mOutputItems;
	}

	/** The items made by the last buildOutputItems. */
	public StepOutputItems getExistingOutputItems() {
		return mOutputItems;
	}

	public void clearInputNames() {
		mInputNames.clear();
	}

	public void addInputName(String name) {
		mInputNames.add(name);
	}

	public void setError(String message) {
		mError = message;
	}

	public String getError() {
		return mError;
	}

	/** Adds a line to the step's statistics; with replace, the earlier lines are dropped. */
	public void appendStats(String text, boolean replace) {
		if (replace) {
			mStats.setLength(0);
		}
		mStats.append(text).append('\n');
	}

	public String getStats() {
		return mStats.toString();
	}

	/** Starts the parent again from its first row, for another run. */
	public void rewind() {
		mParentRow = 0;
	}
}
