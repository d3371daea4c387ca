// Stand-in for the data-flow engine's plug-in API (com.qualabex.architect), which can't be had here.
package com.qualabex.architect;

/**
 * A step that reads its parent's rows through PlugStep and builds its own output items. The engine
 * calls, in order: the constructor, initialize, getParameterCount/getParameterName/setParameterValue,
 * prep(1), prep(2), preExec, next until EOF or ERROR, postExec, release.
 */
public interface IStep {
	void initialize(PlugStep step) throws StepException;

	PrepState prep(int what);

	boolean preExec();

	long getNumRows();

	int getParameterCount();

	String getParameterName(int index) throws IndexOutOfBoundsException;

	void setParameterValue(int index, String value) throws IndexOutOfBoundsException;

	StepStatus getStatus();

	StepReadState next();

	void postExec();

	void release();
}
