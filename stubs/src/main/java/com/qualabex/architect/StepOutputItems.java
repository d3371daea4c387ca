// Stand-in for the data-flow engine's plug-in API (com.qualabex.architect), which can't be had here.
package com.qualabex.architect;

/**
 * The output fields of a step, in order. The same items are reused for every row.
 */
public class StepOutputItems {
	private final StepOutputItem[] mItems;

	public StepOutputItems(int count) {
		mItems = new StepOutputItem[count];
		for (int i = 0; i < count; i++) {
			mItems[i] = new StepOutputItem();
		}
	}

	public int getCount() {
		return mItems.length;
	}

	public StepOutputItem getItem(int index) {
		return mItems[index];
	}
}
