// Stand-in for the data-flow engine's plug-in API (com.qualabex.architect), which can't be had here.
package com.qualabex.architect;

/**
 * Progress that a step reports to the engine.
 */
public class StepStatus {
	private int mPercent;
	private String mStatus;

	public void setPercent(int percent) {
		mPercent = percent;
	}

	public void setStatus(String status) {
		mStatus = status;
	}

	@Override
	public String toString() {
		return mPercent + "% " + mStatus;
	}
}
