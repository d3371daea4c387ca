/*
 * Holds an offset together with the stride it belongs to, plus a message, detail and index that
 * callers set later; the second constructor folds a nested position into one flat offset.
 */
package com.ellefen.jdbc.sforce.phoenix.api.io;

public class Position
{
    static String footprint = "$Revision$";
    
	private final int stride, offset;
	private String message, detail;
	private int index;

	public Position(int stride, int offset)
	{
		this.stride = stride;
		this.offset = offset;
	}
	// flattens the given position using the given multiplier for its stride
	public Position(int stride, Position position)
	{
		// A zero stride marks the result as already flat; e.g. multiplier 10 applied to stride 3,
		// offset 2 gives offset 10*3+2 = 32.
		this.stride = 0;
		this.offset = stride * position.stride + position.offset;
		message = position.message;
		detail = position.detail;
		index = position.index;
	}
	public int getStride() { return stride; }
    public int getOffset() { return offset; }
	public void setMessage(String message) { this.message = message; }
	public String getMessage() { return message; }
	public void setDetail(String detail) { this.detail = detail; }
	public String getDetail() { return detail; }
	public void setIndex(int index) { this.index = index; }
	public int getIndex() { return index; }
}
