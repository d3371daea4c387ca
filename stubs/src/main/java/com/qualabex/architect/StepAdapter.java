// Stand-in for the data-flow engine's plug-in API (com.qualabex.architect), which can't be had here.
package com.qualabex.architect;

import java.util.Map;

/**
 * Base of the simple IStep implementations: parameters are kept by name in mParameterValues, under
 * the labels in mParameterNames; mNumRowsRead counts rows and is reset by preExec.
 */
public abstract class StepAdapter implements IStep {
	protected PlugStep step;
	protected Map<String, String> mParameterValues;
	protected String[] mParameterNames;
	protected long mNumRowsRead;
	private final StepStatus mStatus = new StepStatus();

	@Override
	public void initialize(PlugStep step) throws StepException {
		this.step = step;
	}

	@Override
	public boolean preExec() {
		mNumRowsRead = 0;
		return true;
	}

	@Override
	public long getNumRows() {
		return -1;
	}

	@Override
	public int getParameterCount() {
		return mParameterNames.length;
	}

	@Override
	public String getParameterName(int index) throws IndexOutOfBoundsException {
		return mParameterNames[index];
	}

	@Override
	public void setParameterValue(int index, String value) throws IndexOutOfBoundsException {
		mParameterValues.put(mParameterNames[index], value);
	}

	@Override
	public StepStatus getStatus() {
		mStatus.setPercent(0);
		mStatus.setStatus(mNumRowsRead + " row(s) read");
		return mStatus;
	}

	@Override
	public void postExec() {
		step.appendStats(mNumRowsRead + " row(s) read.", false);
	}

	@Override
	public void release() {
		step = null;
	}
}
