/*
 * Pairs a child expression with a ValueReader that supplies its value at run time, and evaluates
 * that reader against a data adapter. evaluate either returns the value as read or converts it to
 * the requested column type. isSameAs lets Expression.conjoin skip adding an equivalent term, and
 * isUnresolved reports when the reader is missing or reads null.
 */
package com.ellefen.jdbc.sforce.phoenix.api.query;

import com.ellefen.jdbc.sforce.phoenix.api.io.AbstractDataAdapter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlException;
import com.ellefen.jdbc.sforce.phoenix.sql.Session;
import com.ellefen.jdbc.sforce.phoenix.sql.TypedValueReader;
import com.ellefen.jdbc.sforce.phoenix.sql.types.ColumnType;

public class ValueExpression extends UnaryNode {
	static String footprint = "$Revision$";

	ValueReader operand;

	public ValueExpression(int kind, Expression operand, ValueReader tie) {
		super(kind, operand);
		this.operand = tie;
	}

	@Override
	public int getValueCount() {
		int count;
		switch (kind) {
			case FUNCTION_CALL:
				// Function calls report 100 values and every other kind reports 20; these are
				// fixed figures that do not depend on the operand.
				count = 100;
				break;
			default:
				count = 20;
		}
		return count;
	}

	/**
	 * @param type Type that the value is converted to, unless this is a
	 *   parameter reference or the reader's value needs no conversion.
	 */
	public Object evaluate(AbstractDataAdapter client, ValueType type)
			throws SqlException {
		if (this.operand instanceof TypedValueReader) {
			TypedValueReader typed = (TypedValueReader) operand;
			// Parameter references and pass-through value types are returned as read. Otherwise
			// the value is converted from the reader's own value type by ColumnType.convert, so
			// type must be a ColumnType here or the cast fails.
			if (kind == PARAMETER_REF ||
					typed.getValueType().isPassThrough()) {
				return typed.read(client);
			}
			else {
				ColumnType field = (ColumnType) type;
				Session session = (Session) client.getOwnerSession();
				return field.convert(session, typed.read(client), typed.getValueType());
			}
		}
		else {
			return this.operand.readValue(client, type);
		}
	}

	public ValueReader getOperand() throws SqlException {
		return operand;
	}

	public boolean isValidIndex(int index) {
		return operand.isValidIndex(index);
	}

	@Override
	public void accept(QueryVisitor visitor) throws SqlException {
		visitor.visit(this);
	}

	@Override
	public Expression copy() {
		// The child is copied deeply, but the reader object is shared with the expression being
		// copied.
		return new ValueExpression(getKind(), getChild().copy(), operand);
	}

	@Override
	boolean isSameAs(Expression d1) {
		if (!(d1 instanceof ValueExpression)) {
			return false;
		}
		ValueExpression e1 = (ValueExpression) d1;
		// Matches only when the kind, the reader (by identity), the child's kind and the child's
		// field (by identity) are all the same.
		if (e1.getKind() == getKind() &&
				e1.getOperand() == getOperand() &&
				e1.getChild().getKind() == getChild().getKind() &&
				e1.getChild().getField() == getChild().getField()) {
			return true;
		}

		return false;
	}

	@Override
	public boolean isUnresolved(AbstractDataAdapter client) {
		if (this.operand == null) {
			return true;
		}
		if (this.operand.readValue(client) == null) {
			return true;
		}
		return false;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
