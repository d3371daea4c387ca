// Stand-in for the data-flow engine's plug-in API (com.qualabex.architect), which can't be had here.
package com.qualabex.architect;

/**
 * One output field of a step: its definition and the value of the current row.
 */
public class StepOutputItem {
	private String mName;
	private DataType mType = DataType.STRING;
	private int mMaxCharLength;
	private int mMaxByteLength;
	private Object mValue;

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public DataType getType() {
		return mType;
	}

	public void setType(DataType type) {
		mType = type;
	}

	public int getMaxCharLength() {
		return mMaxCharLength;
	}

	public void setMaxCharLength(int length) {
		mMaxCharLength = length;
	}

	public int getMaxByteLength() {
		return mMaxByteLength;
	}

	public void setMaxByteLength(int length) {
		mMaxByteLength = length;
	}

	public Object getValue() {
		return mValue;
	}

	public void setValue(Object value) {
		mValue = value;
	}
}
