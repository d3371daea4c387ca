/*
 * Wraps one table column as a leaf expression that always supplies a single value and reports that
 * column as its field. A copy is a new wrapper around the same column object; the column metadata
 * itself is not copied, and clone delegates to copy.
 */
package com.ellefen.jdbc.sforce.phoenix.api.query;

import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlException;

/**
 * Expression that wraps a table column.
 *
 */
public class ColumnExpression extends LeafNode {
	static String footprint = "$Revision$";

	private final ColumnMetadata column;

	/** Creates an expression for the column. */
	public ColumnExpression(ColumnMetadata column) {
		super(COLUMN);
		this.column = column;
	}

	@Override
	public ColumnMetadata getField() {
		return column;
	}

	@Override
	public void accept(QueryVisitor visitor) throws SqlException {
		visitor.visit(this);
	}

	@Override
	public int getValueCount() {
		return 1;
	}

	@Override
	public Expression copy() {
		return new ColumnExpression(column);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
