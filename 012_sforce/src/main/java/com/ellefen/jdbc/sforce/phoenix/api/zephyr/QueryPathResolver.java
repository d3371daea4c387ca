/*
 * Picks the endpoint paths for a query by taking parameter values out of the WHERE clause and
 * letting each candidate Endpoint try to expand itself with them. Values come from a comparison
 * root, or from the comparison operands of a compound root, whose operand node type is 34; the
 * column's FieldSpec formats each value. Values for grouped or echoed fields are also written into
 * the caller's substitutions map. Candidates are tried in array order and the first non-null
 * expansion wins; otherwise the last candidate is the fallback, unless its URI still holds an
 * unfilled '{'.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ZephyrOptionResolver;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.Column;
import com.ellefen.jdbc.sforce.phoenix.api.query.ComparisonExpression;
import com.ellefen.jdbc.sforce.phoenix.api.query.CompoundExpression;
import com.ellefen.jdbc.sforce.phoenix.api.query.Expression;
import com.ellefen.jdbc.sforce.phoenix.api.query.QueryTree;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class QueryPathResolver extends ZephyrOptionResolver
{
	@Override
	protected Endpoint[] resolveWithOptions (AbstractRestSession session, QueryTree query, Map<Column, Object> substitutions, Endpoint[] candidatePaths, Map<String,String> options)
	{
		// collect the parameter values that the WHERE expression supplies for the paths
		Map<Column,Object> parameters = new HashMap<Column,Object>();

		Expression rootExpression = query.getWhere();
		if (rootExpression != null)
		{
			switch (rootExpression.getNodeType())
			{
			case 21:
			case 27:
				ComparisonExpression leftExpression = (ComparisonExpression) rootExpression;
				// A comparison against any other operand node type gives no usable value, so the
				// last candidate is returned as is, without expansion.
				if (leftExpression.getOperandExpression().getNodeType() != 34)
				{
					return new Endpoint[] { candidatePaths[candidatePaths.length - 1] };
				}

				Column field = leftExpression.getColumn();
				FieldSpec spec = (FieldSpec) field.getField();
				Object fieldValue = leftExpression.getValue(session, spec.getHSqlType());

				if (fieldValue != null)
				{
					String stringValue = spec.formatValue(fieldValue, session);

					// For node type 27, a value that containsLikeWildcard flags is not used as a
					// path parameter, so the expansion below runs with an empty parameter map.
					if (rootExpression.getNodeType() == 27 && containsLikeWildcard(stringValue))
					{
						break;
					}

					// Each parameter is a one-element String array keyed by column, so in a
					// compound clause a later operand on the same column replaces an earlier one.
					parameters.put(field, new String[] { stringValue });

					if (spec.getGroupName() != null || spec.isEchoed())
					{
						substitutions.put(leftExpression.getColumn(), fieldValue);
					}

					// The visitor sees the expression only when it supplied a parameter.
					rootExpression.accept(this);
				}
				break;

			case 28:
				// Indexes of operands that supplied a parameter, so they can be visited separately
				// after the whole compound node.
				List<Integer> skippables = new LinkedList<Integer>();
				CompoundExpression expression = (CompoundExpression) rootExpression;
				for (int i = 0; i < expression.getOperandCount(); i++)
				{
					Expression op = expression.getOperand(i);
					if (op.getNodeType() != 21
						&& op.getNodeType() != 27)
					{
						continue;
					}

					ComparisonExpression match = (ComparisonExpression) op;
					if (match.getOperandExpression().getNodeType() != 34)
					{
						continue;
					}

					field = match.getColumn();
					spec = (FieldSpec) field.getField();
					Object param_value = match.getValue(session, spec.getHSqlType());
					if (param_value != null)
					{
						String stringValue = spec.formatValue(param_value, session);

						// Wildcard operands are skipped here, but the other operands can still
						// supply parameters.
						if (op.getNodeType() == 27 && containsLikeWildcard(stringValue))
						{
							continue;
						}

						parameters.put(field, new String[] { stringValue });

						if (spec.getGroupName() != null || spec.isEchoed())
						{
							substitutions.put(match.getColumn(), param_value);
						}

						// remember the operands used as parameters; they are visited after the compound expression
						skippables.add(i);
					}
				}
				// The compound node is visited first, then each parameter operand in operand
				// order.
				expression.accept(this);
				for (Integer i : skippables)
				{
					expression.getOperand(i).accept(this);
				}

				break;
			default:
				// A root of any other node type yields no parameters and falls back to the last
				// candidate.
				return new Endpoint[] { candidatePaths[candidatePaths.length - 1] };
			}
		}

		// The first candidate whose expand returns non-null decides the result, so candidate order
		// sets priority.
		for (Endpoint path : candidatePaths)
		{
			Endpoint[] result = path.expand(session, query.getTable(), parameters, options);
			if (result != null)
			{
				return result;
			}
		}

		// If the fallback still has a '{' template that nothing filled, null is returned and the
		// caller must handle it.
		if (candidatePaths[candidatePaths.length - 1].getUri().indexOf('{') > -1)
		{
			return null;
		}
		return new Endpoint[] { candidatePaths[candidatePaths.length - 1] };
	}
}
