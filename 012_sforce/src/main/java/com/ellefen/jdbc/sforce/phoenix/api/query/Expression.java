package com.ellefen.jdbc.sforce.phoenix.api.query;

import com.ellefen.jdbc.sforce.phoenix.api.io.AbstractDataAdapter;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlException;

/**
 * Base class for the nodes of expression trees.
 */

public abstract class Expression {
	static String footprint = "$Revision$";

	/**
	 * Kind codes. Composite nodes of the same kind are merged, so these values must stay distinct.
	 */
	public static final int LITERAL = 20;
	public static final int FUNCTION_CALL = 21;
	public static final int NEGATION = 22;
	public static final int ADDITION = 23;
	public static final int SUBTRACTION = 24;
	public static final int MULTIPLICATION = 25;
	public static final int DIVISION = 26;
	public static final int PARAMETER_REF = 27;
	public static final int AND = 28;
	public static final int OR = 29;
	public static final int COMPARISON = 30;
	public static final int LIKE = 31;
	public static final int IN_LIST = 32;
	public static final int IS_NULL = 33;
	public static final int COLUMN = 34;
	public static final int NAMED_OPERAND = 35;
	public static final int SUBQUERY = 36;

	protected int kind;

	public abstract void accept(QueryVisitor visitor) throws SqlException;

	protected Expression(int operator) {
		this.kind = operator;
	}

	public int getKind() {
		return this.kind;
	}

	/**
	 * Copies the entire expression tree.
	 */
	public abstract Expression copy();

	public abstract boolean isConstant();

	/** Returns the number of values supplied by this expression */
	public abstract int getValueCount();

	/**
	 * Returns the field to which this expression applies.
	 */
	public abstract ColumnMetadata getField();

	/**
	 * Joins the two expressions together with a logical AND operator, returning
	 * an expression that may or may not be new.
	 */
	public static Expression conjoin(Expression d1, Expression d2) {
		if (d1 == null) {
			if (d2 == null) {
				return null;
			}
			else {
				return d2;
			}
		}
		else if (d2 == null) {
			return d1;
		}

		if (d1.getKind() == AND) {
			AndExpression c1 = (AndExpression) d1;
			if (d2.getKind() == AND) {
				AndExpression c2 = (AndExpression) d2;
				for (int i=0; i<c2.getChildCount(); i++) {
					c1.addChild(c2.getChild(i));
				}
			}
			else {
				c1.addChild(d2);
			}
			d1 = c1;

		}
		else if (d2.getKind() == AND) {
			// If the AND already has a child that isSameAs d1, d1 is dropped rather than added
			// twice.
			AndExpression c1 = (AndExpression) d2;
			for (Expression e : c1.children) {
				if (e.isSameAs(d1)) {
					return c1;
				}
			}
			c1.addChild(d1);
			d1 = c1;
		}
		else {
			d1 = new AndExpression(d1, d2);
		}
		return d1;
	}

	/**
	 * Joins the two expressions together with a logical OR operator, returning
	 * an expression that may or may not be new.
	 */
	public static Expression disjoin(Expression d1, Expression d2) {
		if (d1 == null) {
			if (d2 == null) {
				return null;
			}
			else {
				return d2;
			}
		}
		else if (d2 == null) {
			return d1;
		}

		if (d1.getKind() == OR) {
			CompositeNode o1 = (CompositeNode) d1;
			if (d2.getKind() == OR) {
				CompositeNode o2 = (CompositeNode) d2;
				for (int i=0; i<o2.getChildCount(); i++) {
					o1.addChild(o2.getChild(i));
				}
			}
			else {
				o1.addChild(d2);
			}
			return o1;
		}
		else if (d2.getKind() == OR) {
			CompositeNode o1 = (CompositeNode) d2;
			o1.addChild(d1);
			return o1;
		}
		return new CompositeNode(d1, d2);
	}

	/**
	 * By default nothing matches, so conjoin only removes duplicates for subclasses that override
	 * this.
	 */
	boolean isSameAs(Expression d1) {
		return false;
	}

	public boolean isUnresolved(AbstractDataAdapter client) {
		return false;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
