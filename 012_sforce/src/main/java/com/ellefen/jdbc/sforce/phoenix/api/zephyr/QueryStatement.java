/*
 * Builds and pages through the REST requests for one query. initialize resolves an endpoint path
 * and builds the base URI. It then collects the requested columns into grouped field-list
 * parameters and fills '{}' placeholders from values taken from WHERE. It also applies default
 * options for mandatory columns, and stores the resulting UriQuery list in rows: either the single
 * URI or the expansion returned by a QueryExpressionVisitor. next steps through those queries, and
 * buildRequest copies the current one and adds paging, continuation and URL-length handling for
 * each page. initialize must run before next or buildRequest, because it sets rows, ready and
 * pageParamName.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractResultSet;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaField;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaObject;
import com.ellefen.jdbc.sforce.phoenix.api.RowCursor;
import com.ellefen.jdbc.sforce.phoenix.api.UriQuery;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.Column;
import com.ellefen.jdbc.sforce.phoenix.api.query.Expression;
import com.ellefen.jdbc.sforce.phoenix.api.query.QueryTree;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.ZephyrDataType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class QueryStatement extends AbstractResultSet
{
	private final UriQuery fixedQuery;
	/**
	 * Taken from the connection's fetch size in initialize.
	 */
	private int queryIndex;

	private final ErrorFactory errorFactory;
	/**
	 * The root group's value, kept only when the table does not use CSV headers.
	 */
	private String rootValue = null;
	/**
	 * Field-list parameter spec; buildRequest uses the token before '=' as the parameter name.
	 */
	private String pageParamName;

	/**
	 *	Constructs a new QueryStatement with the specified details
	 */
	public QueryStatement(QueryTree tree, AbstractRestSession session, ErrorFactory errorFactory)
	{
		super (tree, session);
		this.errorFactory = errorFactory;
		this.fixedQuery = null;
	}

	//***********************************************************************
	//	TABLE META INFORMATION
	//***********************************************************************

	/**
	 * Returns the table metadata for this query statement.
	 */
	public TableMetaObject getQueryMetaObject()
	{
		return (TableMetaObject) super.getMetaObject();
	}

	@Override
	public NativeMetaObject getMetaObject()
	{
		return getQueryMetaObject();
	}

	public int getQueryIndex()
	{
		return queryIndex;
	}

	@Override
	protected void initialize(AbstractRestSession session)
	{
		TableMetaObject table = getQueryMetaObject();
		Endpoint[] paths = table.getPaths();
		_values = new HashMap<Column, Object>();

		// build the URI
		StringBuilder queryBuilder = new StringBuilder();
		queryIndex = ((ZephyrConnection)session).getFetchSize();
		ProtocolHandler rc = ((ZephyrConnection)session).getSession();

		if (rc.getBaseUri() != null)
		{
			queryBuilder.append(rc.getBaseUri());
		}

		// When no selector is set yet, the session's path selector is used.
		if (context == null)
		{
			context = session.getPathSelector();
		}

		Expression clause = query.getWhere();
		_values.clear();

		ready = false;

		// resolveFirst fills _values with column values taken from WHERE. An identity path sets
		// ready, which skips WHERE processing and changes how buildRequest pages.
		if (paths != null && paths.length > 0)
		{
			Endpoint path = context.resolveFirst(session, query, _values, paths, true);
			queryBuilder.append(path.getUri());
			namespace = path.getSuffix();
			ready = path.isIdentity();
		}

		// Mandatory columns are dropped from this set once a placeholder fills them; the ones left
		// over may get session defaults below.
		Set<Column> mandatory = new HashSet<Column>();
		for (Column field : query.getTable().getColumns())
		{
			if (((FieldSpec)field.getField()).isMandatory())
			{
				mandatory.add(field);
			}
		}

		UriQuery localUri = new UriQuery(queryBuilder);
		Map<String, ColumnGroup> groups = new LinkedHashMap<String, ColumnGroup>();
		ColumnGroup root = null;
		// A "/" suffix becomes "." and turns off the field-list parameter, so ungrouped columns
		// are gathered into no group.
		if ("/".equals(namespace))
		{
			namespace = ".";
			pageParamName = null;
		}
		else
		{
			pageParamName = table.getFieldList();
			if (pageParamName != null)
			{
				root = new ColumnGroup(table.getFieldList());
				groups.put(root.name(), root);
			}
		}

		int queryColumnCount = query.getColumnCount();
		// Each query column gets the next read slot. A column goes to its named group, which is
		// created on first use, or else to the root group.
		for (int i = 0; i < queryColumnCount; i++)
		{
			Column field = query.getColumn(i);
			FieldSpec spec = (FieldSpec) field.getField();
			String group = spec.getGroupName();
			ColumnGroup collect = root;
			if (group != null)
			{
				collect = groups.get(group);
				if (collect == null)
				{
					collect = new ColumnGroup(field);
					groups.put(collect.name(), collect);
				}
			}
			if (collect != null)
			{
				collect.append(spec.getPath());
			}
			// Row-id, delete-flag and last-updated columns record both their read slot and their
			// query column index, which the reader uses later.
			if (spec.isRowId())
			{
				sourceIndex = readCount;
				keyIndex = i;
			}
			if (spec.isDeleteFlag())
			{
				valueIndex = readCount;
				labelIndex = i;
			}
			if (spec.isLastUpdated())
			{
				typeIndex = readCount;
				flagIndex = i;
			}
			// columnMap maps a query column to its read slot; disableColumn sets an entry to -1.
			columnMap[i] = readCount;
			columnFields[readCount++] = field;
		}
		if (!table.isCsvHeaders() && root != null)
		{
			rootValue = root.value();
		}

		for (Map.Entry<String, ColumnGroup> entry : groups.entrySet())
		{
			if (entry.getValue().isEmpty())
			{
				continue;
			}
			String value = entry.getValue().toString();
			Column column = entry.getValue().getColumn();
			// A group with a '{}' placeholder and a column is left out completely unless WHERE
			// supplied that column's value. Otherwise the value's string form replaces '{}'; for
			// example, 7 turns "a={}" into "a=7".
			if (value.contains("{}") && column != null)
			{
				if (!_values.containsKey(column))
				{
					continue;
				}
				mandatory.remove(column);
				FieldSpec spec = (FieldSpec) column.getField();
				value = value.replace("{}", ((ZephyrDataType)spec.getDataType()).toStringValue(_values.get(column), (NativeMetaField) spec, session).toString());
			}
			localUri.setParameter(entry.getKey(), value);
		}

		// Defaults are looked up by the column's metadata path string; a mandatory column with no
		// default adds no parameter.
		Map<String, String> defaults = session.getDefaultQueryOptions();
		if (defaults != null)
		{
			for (Column field : mandatory)
			{
				String value = defaults.get(field.getField().getMetaPath().toPathString());
				if (value == null)
				{
					continue;
				}
				ColumnGroup group = new ColumnGroup(field);
				group.append(value);
				localUri.setParameter(group.name(), group.toString());
			}
		}

		// determine how to handle the WHERE expression
		if (clause == null || ready)
		{
			// no need or chance to process WHERE
			rows = new LinkedList<UriQuery>();
			// A '{' still in the URI means a path template was not filled, so a path error is
			// thrown here instead of sending the request.
			if (localUri.toString().indexOf('{') != -1)
			{
				throw session.getError().pathError(query.getTable(), paths);
			}
			rows.add(localUri);
		}
		else
		{
			// If no visitor is created, the WHERE clause is not applied to the URI.
			QueryExpressionVisitor filter = (QueryExpressionVisitor) factory.createQueryExpressionVisitorClass(session);

			if (filter == null)
			{
				rows = new LinkedList<UriQuery>();
				rows.add(localUri);
			}
			else
			{
				rows = filter.expandQueries(localUri, this, clause);
			}
		}

		// next pre-increments, so with three queries it moves to 1 and 2 and then returns false.
		rowIndex = 0;
	}

	/**
	 * Only the first column whose path matches is disabled; an unknown path changes nothing.
	 */
	public void disableColumn (String path)
	{
		int col = -1;
		for (int i = 0; i < readCount && col == -1; i++)
		{
			if (((FieldSpec)columnFields[i].getField()).getPath().equals(path))
			{
				col = i;
			}
		}
		if (col == -1)
			return;
		columnMap[col] = -1;
	}

	/**
	 *	Shift to the next expanded query
	 */
	@Override
	public boolean next()
	{
		return ++rowIndex < rows.size();
	}

	/**
	 *	Returns the request for the next page of data.
	 */
	public UriQuery buildRequest (ProtocolHandler rc, RowCursor pageBuilder)
	{
		if (fixedQuery != null)
			return fixedQuery;

		ZephyrDriver providerImp = (ZephyrDriver)factory;
		// Works on a copy, so per-page parameters never build up on the stored queries.
		UriQuery localUri = new UriQuery(rows.get(rowIndex));

		if (ready)
		{
			if (rc != null)
			{
				rc.afterRequest(localUri, null, this);
			}
		}
		else
		{
			if (getQueryMetaObject().getMaximumPageSize() > 0)
			{
				String sizeParam = getQueryMetaObject().getPageSizeParam();
				String indexParam = getQueryMetaObject().getFirstRowParam();
				if (sizeParam != null)
				{
					int nextSize = providerImp.getMinimumPageSize();

					// The size parameter gets start index plus the minimum page size; for example,
					// start 100 and minimum 50 send 150. The first-row parameter gets the cursor's
					// count.
					localUri.setParameter(sizeParam, Long.toString(pageBuilder.getStartIndex() + nextSize));
					if (indexParam != null)
					{
						localUri.setParameter(indexParam, Integer.toString(pageBuilder.getCount()));
					}
				}
				else
				{
					String pageParam = getQueryMetaObject().getFirstPageParam();
					if (pageParam != null)
					{
						int nextSize = providerImp.getDefaultPageSize();
						// Page mode sends the end index plus the default page size.
						localUri.setParameter(pageParam, Long.toString(pageBuilder.getEndIndex() + nextSize));
					}
					if (indexParam != null)
					{
						localUri.setParameter(indexParam, Integer.toString(pageBuilder.getCount()));
					}
				}
			}

			// The continuation parameter is the next-param, or else the page-number param, and it
			// carries cursorName.
			String contParam = getQueryMetaObject().getNextParam();
			if (getQueryMetaObject().getNextParam() == null)
			{
				contParam = getQueryMetaObject().getPageNumberParam();
			}
			if (contParam != null)
			{
				localUri.setParameter(contParam, cursorName);
			}

			if (rc != null)
			{
				rc.afterRequest(localUri, pageBuilder, this);
			}
		}

		String uri = localUri.toString();

		int lengthLimit = providerImp.getMaxUrlLength();
		int countLimit = providerImp.getMaxParamCount();

		// The field-list parameter is dropped when its value is longer than the max parameter
		// count or when the URI exceeds the length limit. If the URI is still too long after that,
		// the check below throws.
		if (pageParamName != null && providerImp.isEmptyFieldsAllowed())
		{
			String pageParamMatcher = StringUtils.getToken((CharSequence)pageParamName, 0, '=');

			// drop the field list parameter when it is too long or makes the URI too long
			String value = localUri.getParameter(pageParamMatcher);
			if (value != null)
			{
				if (countLimit > 0 && value.length() > countLimit)
				{
					localUri.setParameter(pageParamMatcher, null);
					uri = localUri.toString();
				}
				if (uri.length() > lengthLimit)
				{
					localUri.setParameter(pageParamMatcher, null);
					uri = localUri.toString();
				}
			}
		}

		if (uri.length() > lengthLimit)
		{
			throw errorFactory.queryTooLong(lengthLimit);
		}
		return localUri;
	}

	public String getRootValue()
	{
		return rootValue;
	}

}
