package com.ellefen.jdbc.sforce.phoenix.api.zephyr;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.UriQuery;
import com.ellefen.jdbc.sforce.phoenix.api.query.Expression;
import com.ellefen.jdbc.sforce.phoenix.api.query.ExpressionVisitor;

import java.util.LinkedList;
import java.util.List;

/**
 * Base for visitors that turn a WHERE expression into URI query parameters.
 */
public abstract class QueryExpressionVisitor extends ExpressionVisitor
{
	private static String footprint = "$Revision$";

	protected final ZephyrConnection context;

	/**
	 * Creates a visitor for the given session.
	 */
	public QueryExpressionVisitor (AbstractRestSession session)
	{
		super();
		// The session must be a ZephyrConnection, otherwise the cast throws.
		this.context = (ZephyrConnection)session;
	}

	/** Applies the expression to the query.
	 */
	public abstract void applyExpression (UriQuery rootQuery, Expression body) throws ApiException;

	/** Applies the expression to the query and returns the queries to run.
	 */
	public List<UriQuery> expandQueries (UriQuery clause, QueryStatement statement, Expression body) throws ApiException
	{
		List<UriQuery> result = new LinkedList<UriQuery>();
		applyExpression(clause, body);
		result.add(clause);
		return result;
	}

}
