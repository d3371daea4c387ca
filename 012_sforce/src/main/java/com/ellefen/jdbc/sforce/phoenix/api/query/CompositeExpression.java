package com.ellefen.jdbc.sforce.phoenix.api.query;

import java.util.ArrayList;

/**
 * Super-class of expressions that have a list of children.
 *
 */
public abstract class CompositeExpression extends Expression {
	static String footprint = "$Revision$";

	protected ArrayList<Expression> children = new ArrayList<Expression>();

	protected CompositeExpression(int kind) {
		super(kind);
	}

	/**
	 * Adds a child expression. If the given expression has the same kind as
	 * this one, its children are added instead.
	 */
	public void addChild(Expression expr) {
		// A child of the same kind is spliced in one level: adding AND(a,b) to AND(c) gives
		// AND(c,a,b). The grandchildren are added as they are, not copied.
		if (expr.getKind() == kind) {
			CompositeExpression comp = (CompositeExpression) expr;
			for (int i=0; i<comp.getChildCount(); i++) {
				children.add(comp.getChild(i));
			}
		}
		else {
			children.add(expr);
		}
	}

	public int getChildCount() {
		return children.size();
	}
	public Expression getChild(int index) {
		return children.get(index);
	}

	@Override
	public boolean isConstant() {
		return false;
	}

	protected void copyChildrenTo(CompositeExpression target) {
		// Each child is copied deeply; addChild still flattens same-kind children.
		for (int i=0, count = children.size(); i<count; i++) {
			target.addChild(children.get(i).copy());
		}
	}
}
