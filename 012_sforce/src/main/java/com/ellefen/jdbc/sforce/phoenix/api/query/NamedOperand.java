/*
 * Wraps an operand expression together with an ordinal, a name, a column type and a negation flag,
 * all set at construction and read back through getters. It is never treated as constant. A copy
 * deep-copies the operand but reuses the same name and type objects, and clone delegates to copy.
 */
package com.ellefen.jdbc.sforce.phoenix.api.query;

import com.ellefen.jdbc.sforce.phoenix.sql.SqlException;
import com.ellefen.jdbc.sforce.phoenix.sql.types.ColumnType;

public class NamedOperand extends UnaryNode {
	static String footprint = "$Revision$";

	int ordinal;
	String name;
	ColumnType type;
	boolean isNegated;

	public NamedOperand(
			int ordinal,
			boolean isNegated,
			Expression operand,
			String name,
			ColumnType type) {
		super(NAMED_OPERAND, operand);
		this.ordinal = ordinal;
		this.isNegated = isNegated;
		this.name = name;
		this.type = type;
	}

	@Override
	public boolean isConstant() {
		return false;
	}

	public int getOrdinal() {
		return ordinal;
	}
	public String getName() {
		return name;
	}
	public ColumnType getType() {
		return type;
	}
	public boolean isNegatedFlag() {
		return isNegated;
	}
	@Override
	public void accept(QueryVisitor visitor) throws SqlException {
		visitor.visit(this);
	}

	@Override
	public Expression copy() {
		return new NamedOperand(ordinal, isNegated, getChild().copy(), name, type);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
