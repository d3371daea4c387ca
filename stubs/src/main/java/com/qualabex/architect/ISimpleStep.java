// Stand-in for the data-flow engine's plug-in API (com.qualabex.architect), which can't be had here.
package com.qualabex.architect;

/**
 * A row-at-a-time step: the engine hands it the input fields and each row's values and reads the
 * output values back after processRow.
 */
public interface ISimpleStep {
	int getParameterCount();

	String getParameterName(int index);

	void setParameterValue(int index, String value);

	void setInputFieldCount(int count);

	void setInputFieldInformation(int index, String name, DataType type, int length);

	void validateInputs() throws StepException;

	int getOutputFieldCount();

	FieldInformation getOutputFieldInformation(int index);

	void preExec(boolean previewMode) throws StepException;

	void setInputFieldValue(int index, Object value);

	void processRow() throws StepException;

	Object getOutputFieldValue(int index);

	void postExec();

	void release();
}
