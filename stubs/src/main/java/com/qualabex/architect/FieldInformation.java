// Stand-in for the data-flow engine's plug-in API (com.qualabex.architect), which can't be had here.
package com.qualabex.architect;

/**
 * Name, type and length of one field of an ISimpleStep.
 */
public class FieldInformation {
	private final String mName;
	private final DataType mType;
	private final int mLength;

	public FieldInformation(String name, DataType type, int length) {
		mName = name;
		mType = type;
		mLength = length;
	}

	public String getName() {
		return mName;
	}

	public DataType getType() {
		return mType;
	}

	public int getLength() {
		return mLength;
	}
}
