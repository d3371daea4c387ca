/*
 * Represents a logical AND over a list of child expressions; CompositeExpression's addChild merges
 * the children of any AND child into this node. The value count is the sum of the children's
 * counts, copy deep-copies every child into a new node, and clone delegates to copy.
 */
package com.ellefen.jdbc.sforce.phoenix.api.query;

import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlException;

public class AndExpression extends CompositeExpression {
	static String footprint = "$Revision$";

	public AndExpression(Expression e1, Expression e2) {
		super(AND);
		addChild(e1);
		addChild(e2);
	}

	private AndExpression() {
		super(AND);
	}


	@Override
	public void accept(QueryVisitor visitor) throws SqlException {
		visitor.visit(this);
	}

	@Override
	public int getValueCount() {
		int count=0;
		for (int i=0; i<children.size(); i++) {
			count += children.get(i).getValueCount();
		}
		return count;
	}

	@Override
	public ColumnMetadata getField() {
		return null;
	}

	@Override
	public Expression copy() {
		// The private constructor starts with no children, so copyChildrenTo is the only thing
		// that fills the new node, with a copy of each child.
		AndExpression clone = new AndExpression();
		copyChildrenTo(clone);
		return clone;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
