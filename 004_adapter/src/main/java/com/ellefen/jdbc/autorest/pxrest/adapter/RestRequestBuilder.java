package com.ellefen.jdbc.autorest.pxrest.adapter;

import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.JsonNode;
import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.node.ContainerNode;
import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.node.POJONode;
import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.node.TextNode;
import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.util.RawValue;
import com.ellefen.jdbc.autorest.externals.org.apache.http.entity.ContentType;
import com.ellefen.jdbc.autorest.phoenix.api.ApiErrors;
import com.ellefen.jdbc.autorest.phoenix.api.ApiRequest;
import com.ellefen.jdbc.autorest.phoenix.api.ColumnRef;
import com.ellefen.jdbc.autorest.phoenix.api.core.ApiUtil;
import com.ellefen.jdbc.autorest.phoenix.api.core.HttpMethod;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.Column;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.Column2;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.MetadataPath;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.TableMeta;
import com.ellefen.jdbc.autorest.phoenix.api.query.ArrayValueExpression;
import com.ellefen.jdbc.autorest.phoenix.api.query.BooleanFlagExpression;
import com.ellefen.jdbc.autorest.phoenix.api.query.CloseExpression;
import com.ellefen.jdbc.autorest.phoenix.api.query.CompoundExpression;
import com.ellefen.jdbc.autorest.phoenix.api.query.DoneExpression;
import com.ellefen.jdbc.autorest.phoenix.api.query.EndExpression;
import com.ellefen.jdbc.autorest.phoenix.api.query.Expression;
import com.ellefen.jdbc.autorest.phoenix.api.query.ExpressionVisitor;
import com.ellefen.jdbc.autorest.phoenix.api.query.FinishExpression;
import com.ellefen.jdbc.autorest.phoenix.api.query.OperatorExpression;
import com.ellefen.jdbc.autorest.phoenix.api.query.ResetExpression;
import com.ellefen.jdbc.autorest.phoenix.api.query.SequenceExpression;
import com.ellefen.jdbc.autorest.phoenix.api.query.ValueExpression;
import com.ellefen.jdbc.autorest.phoenix.api.type.DataType;
import com.ellefen.jdbc.autorest.phoenix.api.type.JsonEncoding;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A query visitor which builds REST requests (HTTP headers and JSON body) from a query and its
 * expression of query values.
 */
public class RestRequestBuilder extends ExpressionVisitor implements ParamVisitor
	{
	protected final AbstractPxRestSession context;

	/**
	 * Body content by slash path; header content is kept as simple name/value string pairs.
	 */
	private Map<String, ValueAccumulator>/* null signals builder is inactive */
	parameters;

	private Map<String, String>/* null signals builder is inactive */
	headers;

	/**
	 * usually null, or the path of the resource whose values are being rendered to parameters or
	 * headers currently
	 */
	private MetadataPath/* null if not working a resource */
	currentResource = null;

	/**
	 * The maps and the current resource are recreated at the start of each buildRequests call, and
	 * the visits depend on that state.
	 */
	public RestRequestBuilder(AbstractPxRestSession context)
		{
		this.context = context;
		}

	/**
	 * Returns the parameter name that should be used for the column provided, based on the role of
	 * the parameter.
	 * 
	 * @param column
	 *            the column to be queried
	 * @param role
	 *            the role of the parameter
	 * @return the string name with which to report the value of this parameter
	 */
	private static String getParameterName(ColumnMetadataExtras column, int role)
		{
		return column.getParamName(role);
		}

	/**
	 * Walks a complex JSON object to flatten it such that each nested node becomes a slash path
	 * to a terminal value node which is added to the parameters
	 * 
	 * @param name
	 *            parent path name
	 * @param node
	 *            current node being decomposed (nothing is done if null)
	 * @param type
	 *            the data type for all value pairs
	 * @param keepEmptyStructure
	 *            TRUE if structure with no value should be kept, FALSE to discard empty trees as
	 *            they're walked (resulting in no output)
	 */
	private void flattenNode(String name, JsonNode node, DataType type, boolean keepEmptyStructure)
		{
		// A null type drops the whole tree, even when it holds values.
		if (node == null || type == null) return;
		for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();)
			{
			Map.Entry<String, JsonNode> child = it.next();
			String action = child.getKey();
			// Keys join with "/" below the top level. For example, {"x":{"y":1}} becomes "x/y".
			if (!ApiUtil.isEmpty(name)) action = name + '/' + action;
			JsonNode current = child.getValue();
			if (current.isContainerNode())
				{
				boolean isArray = current.isArray();
				int size = current.size();
				if (size > 0)
					{
					if (isArray)
						{
						// Every element is walked under the same "[0]" prefix. For example, "a"
						// holding "b": [{"c":1},{"c":2}] yields the single key "a/b[0]/c", and the
						// later element's value wins. Elements that are plain values have no
						// fields and add nothing.
						action += "[0]";
						for (int i = 0; i < size; i++)
							flattenNode(action, current.get(i), type, keepEmptyStructure);
						}
					else
						{
						flattenNode(action, current, type, keepEmptyStructure);
						}
					}
				else
					{
					// Empty objects and arrays are kept as literal "{}" or "[]" with a null type,
					// so the body emits them as raw JSON rather than as strings.
					if (keepEmptyStructure)
						{
						String json = "{}";
						if (isArray) json = "[]";
						ValueAccumulator value = new ValueAccumulator(json, null);
						parameters.put(action, value);
						}
					continue;
					}
				}
			else if (current.isValueNode())
				{
				ValueAccumulator value = new ValueAccumulator(current.asText(), type);
				parameters.put(action, value);
				}
			}
		}

	/**
	 * Adds the column's parameter with its default value, unless a parameter of that name is
	 * already present.
	 * 
	 * @param column
	 *            the column whose value may need to be emitted (parameter)
	 */
	/* default */void addDefaultParameter(ColumnMetadataExtras column)
		{
		ValueAccumulator value = null;
		String name = null;
		// The list role takes precedence over the single-value role. The list holds the default as
		// its one item, or nothing when there is no default.
		if (column.hasParam(30))
			{ // list parameter role
			name = getParameterName(column, 30);
			List<String> items = new LinkedList<String>();
			String defval = defaultValueFor(column, 30);
			if (defval != null) items.add(defval);
			value = new ValueAccumulator(items, column.getDataType());
			}
		else if (column.hasParam(21))
			{ // single value parameter role
			name = getParameterName(column, 21);
			String defval = defaultValueFor(column, 21);
			value = new ValueAccumulator(defval, column.getDataType());
			}

		// only add the parameter if there isn't one of that name already
		if (name == null)
			return;
		// The visitors look parameters up without the format after a top-level comma.
		int pos = ParamDefaultsCollector.indexOfTopLevelComma(name);
		if (pos > -1) name = name.substring(0, pos);
		if (parameters.get(name) == null) parameters.put(name, value);
		}

	/**
	 * Returns the best-known default value for the role of this parameter
	 * 
	 * @param column
	 *            the column whose default value may be needed
	 * @param role
	 *            the requested role of the default value
	 */
	protected String defaultValueFor(ColumnRef column, int role)
		{
		// A boolean single value always defaults to "false", ignoring the column's own default.
		if (21 == role && column.getDataType().isBoolean())
			return Boolean.FALSE.toString();
		else
			return column.getDefaultValue();
		}

	/**
	 * Each parameter needs to account for replace/add behaviors and for filling in missing values.
	 * This helper does that work for any parameter's name + value(s).
	 * 
	 * @param column
	 *            the column whose value must be handled
	 * @param value
	 *            the new value for the column, if it should be used (can be null)
	 * @param replace
	 *            - TRUE indicates Replace action has been reached previously and all new values
	 *            should be ignored as a result
	 * @return TRUE if any of the values processed so far have Replace action (and the previous
	 *         parameters were voided)
	 */
	private boolean processParameter(ColumnMetadataExtras column, String value, boolean replace)
		{
		boolean replaceOut = replace;
		boolean doWork = true; // clearer coding logic
		if (column == null) return replaceOut;

		ParamAction action = column.getParamAction();
		if (action == ParamAction.Replace)
			{
			replaceOut = true;
			// Replace discards every parameter gathered from earlier columns. The returned true
			// then makes later non-Replace columns skip their work, while a later Replace column
			// clears again.
			parameters.clear();
			}
		else if (replace)
			{
			doWork = false;
			}

		if (doWork)
			{
			if (action != ParamAction.None)
				{ // the column's JSON (default or given value) is flattened into the parameters
				String json = column.getDefaultValue();
				// An empty value falls back to the column's default, which is parsed as JSON and
				// flattened into the parameters.
				if (!ApiUtil.isEmpty(value)) json = value;
				JsonNode node = null;
				try
					{
					node = ApiUtil.MAPPER.readTree(json);
					}
				catch (IOException e)
					{
					throw ApiErrors.wrap(e);
					}
				flattenNode(null, node, column.getDataType(), column.keepsEmptyStructure());
				}
			else
				{
				addDefaultParameter(column);
				}
			}

		return replaceOut;
		}

	/**
	 * Finds the resource path of the column an expression refers to
	 * 
	 * @param expression
	 *            the expression
	 * @return the resource path to which query references point
	 */
	private MetadataPath/* null if not working */
	findResourceType(Expression expression)
		{
		MetadataPath path = null;
		boolean next = (expression != null);
		Column2 column = null;
		Column source = null;

		if (next)
			{
			column = expression.getColumnInfo();
			next = (column != null);
			}
		if (next)
			{
			source = column.getColumn();
			next = (source != null);
			}
		if (next)
			{
			path = source.getPath();
			}

		return path;
		}

	/**
	 * Searches the expression for the value expression that matches the resource path
	 * 
	 * @param path
	 *            the parent path of the parameter's source column
	 * @param expression
	 *            the expression, which may contain nested operator expressions
	 * @return the value expression or NULL if none within it matches
	 */
	private ValueExpression findMatchingGroup(MetadataPath path, OperatorExpression expression)
		{
		ValueExpression out = null;
		boolean next = (path != null && expression != null);
		if (next)
			{
			int length = expression.getChildCount();
			for (int i = 0; out == null && i < length; i++)
				{
				Expression child = expression.getChild(i);
				if (child instanceof OperatorExpression)
					{
					out = findMatchingGroup(path, (OperatorExpression) child);
					}
				else if (child instanceof ValueExpression)
					{
					ValueExpression group = (ValueExpression) child;
					MetadataPath resource = this.findResourceType(group);
					// The search is depth-first in child order, and the first matching value
					// expression wins.
					if (path.comparePath(resource) == 0) out = group;
					}
				}
			}
		return out;
		}

	/**
	 * Used only for resources that must be rendered to some parameter or another, finds them & dumps
	 * the value to a string
	 * 
	 * @param column
	 *            the column that needs a value
	 * @param expression
	 *            the value expression determining its rendered value
	 */
	private String/* null or rendered value */
	resolveParameterValue(Column column, ValueExpression expression)
		{
		String value = null;
		boolean doWork = (column != null && expression != null);
		if (doWork)
			{
			// The resource is fixed by the first expression resolved in this build. Only columns
			// whose path equals it can take a value from the criteria.
			if (currentResource == null)
				{
				currentResource = this.findResourceType(expression);
				}

			doWork = (currentResource != null);
			}

		MetadataPath path = null;
		Object conversionValue = null;
		if (doWork)
			{
			path = column.getPath();
			doWork = (path != null);
			}
		if (doWork)
			{
			doWork = (path.comparePath(currentResource) == 0);
			}
		if (doWork)
			{
			conversionValue = expression.evaluate(context, column.getTypeInfo());
			doWork = (conversionValue != null);
			}
		if (doWork)
			{
			value = conversionValue.toString();
			}

		return value;
		}
	
	/**
	 * Actually converts the incoming data into one or more HTTP requests.
	 * 
	 * @param conn
	 *            the request passed on to the new request
	 * @param query
	 *            the JDBC query metadata
	 * @param where
	 *            null or an arbitrary expression of query values
	 * 
	 * @return a list of all requests needed to execute the query
	 */
	@Override
	public List<ApiRequest> buildRequests(ApiRequest conn, Query query, Expression where)
		{
		List<ApiRequest> requests = new LinkedList<ApiRequest>();
		RestHttpRequest request = null;
		boolean replace = false;
		JsonNode body = null;
		headers = new HashMap<String, String>();
		parameters = new HashMap<String, ValueAccumulator>();
		currentResource = null;

		request = new RestHttpRequest(HttpMethod.POST, conn);

		TableMeta meta = query.getTableRef().getTableMeta();
		Column2[] columns = meta.getColumns();
		for (Column2 c : columns)
			{
			ColumnMetadataExtras mex = (ColumnMetadataExtras) c.getColumn();

			// A context parameter goes only to the headers. A boolean one starts as "false", any
			// other starts with its default.
			if (mex.isContextParam())
				{ // context params are ONLY added to headers
				String name = getParameterName(mex, 21);
				int pos = name == null ? -1 : ParamDefaultsCollector.indexOfTopLevelComma(name);
				if (pos > -1) name = name.substring(0, pos);
				if (mex.getDataType().isBoolean())
					headers.put(name, Boolean.FALSE.toString());
				else
					headers.put(name, mex.getDefaultValue());
				}
			else
				{
				String value = null;
				if (mex.getParamAction() != ParamAction.None)
					{ // only use criteria-based values if modifying value somehow
					// The matched group replaces where itself. Later columns search only inside
					// it, and only it is visited after the loop; if nothing matches, where becomes
					// null.
					if (where instanceof OperatorExpression)
						{ // rendering may not be for this expression, but maybe within it
						where = this.findMatchingGroup(mex.getPath(), (OperatorExpression) where);
						}
					if (where instanceof ValueExpression)
						{ // we may have a where-clause but it may not be for us - so we check
						value = this.resolveParameterValue(mex, (ValueExpression) where);
						}
					}

				replace = this.processParameter(mex, value, replace);
				}// end else handle JDBC-provided columns
			}

		// Visiting runs after defaults are in place, so values from the criteria overwrite them
		// through set(). Names with no parameter only update headers that already exist.
		if (where != null) where.accept(this);

		// add headers to request
		if (headers != null)
			{
			for (Map.Entry<String, String> header : headers.entrySet())
				{
				// A header with a null value, such as a context parameter with no default, is left
				// off the request.
				if (header.getValue() != null)
					{ // headers without a value are skipped
					request.setHeader(header.getKey(), header.getValue());
					}
				}
			}

		// assemble parameters into JSON
		if (parameters != null)
			{
			body = this.buildJsonBody(parameters, query);
			}

		if (body != null)
			{
			request.setHeader("Content-Type",
					ContentType.APPLICATION_JSON.toString());
			request.setBody(JsonEncoding.toBytes(body));
			}

		// with no parameters at all, an empty JSON body is sent unless the table omits it
		RestTable meta2 = (RestTable) meta.getTable();
		if (parameters != null && parameters.isEmpty() && body == null && !meta2.isOmitWhenEmpty())
			{
			request.setHeader("Content-Type",
					ContentType.APPLICATION_JSON.toString());
			// The String form of an empty HashMap is "{}", so this sends an empty JSON object. It
			// runs only when no parameter exists at all. If every parameter was present but empty,
			// buildJsonBody returned null and no body is sent.
			request.setBody(parameters.toString().getBytes(StandardCharsets.UTF_8));
			}

		requests.add(request);
		return requests;
		}
	
	
	// JSON SUPPORT METHODS

	/**
	 * Converts the key/value pair map to JSON, converting String values to JSON nodes or leaving the
	 * text alone on the assumption it may be JSON already.
	 * 
	 * @param parameters
	 *            the collection of values to build into a body
	 * @param query
	 *            the jdbc query metadata
	 * 
	 * @return null if there are no non-empty values; otherwise an object with name/value pairs or an
	 *         array if the top-level was a collection type
	 */
	protected JsonNode buildJsonBody(Map<String, ValueAccumulator> parameters, Query query)
		{
		ContainerNode out = null;

		for (Map.Entry<String, ValueAccumulator> entry : parameters.entrySet())
			{
			ValueAccumulator value = entry.getValue();
			// Empty accumulators add nothing. When all are empty, the method returns null.
			if (value.isEmpty())
				continue;
			
			if (out == null)
				{
				// A leading "[" or "/[" on the first non-empty key makes the root an array. Every
				// other key then applies into that same root.
				if (entry.getKey().startsWith("[") || entry.getKey().startsWith("/["))
					{
					// this is a top-level array node, so root node must be array
					out = ApiUtil.MAPPER.createArrayNode();
					}
				else
					{
					// otherwise the root node is an object
					out = ApiUtil.MAPPER.createObjectNode();
					}
				}
			
			// apply the parameter back to original JSON
			JsonPathUtil.parse(entry.getKey()).apply(out, toJsonNode(value));
			}

		return out;
		}

	/**
	 * Adds values of text-like types as text nodes; all other values are added as raw JSON.
	 * 
	 * @param accum
	 *            the column's text value and the column's data type (type can be null, the value is
	 *            then added as raw JSON)
	 */
	protected JsonNode toJsonNode(ValueAccumulator accum)
		{
		JsonNode out = null;

		if (accum == null) return null;
		
		DataType type = accum.getType();
		// Text-like types become quoted JSON strings. Any other type, or a null type as used for
		// the "{}"/"[]" placeholders, is inserted verbatim as raw JSON, so it must already be
		// valid JSON.
		if (type != null && (type.isString() || type.isDate() || type.isTime() || type.isTimestamp()))
			{
			out = new TextNode(accum.value);
			}
		else
			{
			RawValue node = new RawValue(accum.value);
			out = new POJONode(node);
			}

		return out;
		}

	/*
	 * NON-LEAF NODE CONSUMERS/VISITS
	 * 
	 * For all of the intermediate node types, simply forward the request along to each of the
	 * expression's children.
	 */

	@Override
	public void visitCompound(CompoundExpression node)
		{
		int length = node.getChildCount();
		for (int i = 0; i < length; i++)
			{
			node.getChild(i).accept(this);
			}
		}

	@Override
	public void visitSequence(SequenceExpression node)
		{
		int length = node.getChildCount();
		for (int i = 0; i < length; i++)
			{
			node.getChild(i).accept(this);
			}
		}

	/*
	 * Each of these visitors looks at various leaf nodes and renders their values to the parameters
	 * or headers.
	 */

	@Override
	public void visitValue(ValueExpression node)
		{
		Column2 column2 = node.getColumnExpression().getColumnInfo();
		ColumnMetadataExtras mex = (ColumnMetadataExtras) column2.getColumn();
		String name = mex.getParamName(node.getRole());
		if (name == null)
			{ // a single value may also go to the list parameter
			if (node.getRole() == 21)
				{
				name = mex.getParamName(30);
				}
			}
		if (name == null)
			return; // the column has no parameter name for this role
		
		Object rawValue = node.evaluate(this.context, mex.getTypeInfo());
		if (rawValue == null)
			return; // simply 'omit' the parameter by doing nothing when NULL is the value.
			
		String format = null;
		// Text after the first top-level comma is a format passed to ValueFormatter. For example,
		// a name "p,fmt" gives the name "p" and the format "fmt".
		int pos = ParamDefaultsCollector.indexOfTopLevelComma(name);
		if (pos > -1)
			{
			format = name.substring(pos + 1);
			name = name.substring(0, pos);
			}

		String value = ValueFormatter.format(column2.getTypeDescriptor(), rawValue, format, false);
		ValueAccumulator param = parameters.get(name);
		if (param == null)
			{ // not a parameter; only headers already known are updated
			if (headers.containsKey(name))
				headers.put(name, value);
			}
		else
			{
			param.set(value);
			}
		node.getColumnExpression().accept(this);
		}

	@Override
	public void visitArrayValue(ArrayValueExpression node)
		{
		Column2 column2 = node.getColumnExpression().getColumnInfo();
		ColumnMetadataExtras mex = (ColumnMetadataExtras) column2.getColumn();
		// An array value must map to a named parameter, otherwise a coded error is thrown.
		String name = getParameterName(mex, node.getRole());
		if (name == null)
			throw ApiErrors.forCode(9826);

		Object[] values = node.evaluateAll(this.context, mex.getTypeInfo());
		if (values == null || values.length == 0) return; // nothing to emit if there are no items
																// in array

		String format = null;
		int pos = ParamDefaultsCollector.indexOfTopLevelComma(name);
		if (pos > -1)
			{
			format = name.substring(pos + 1);
			name = name.substring(0, pos);
			}
		ValueAccumulator param = parameters.get(name);
		for (int i = 0; param != null && i < values.length; i++)
			{
			// Each item is formatted with the same format and handed in turn to the same
			// accumulator.
			param.set(ValueFormatter.format(column2.getTypeDescriptor(), values[i], format, false));
			}
		node.getColumnExpression().accept(this);
		}

	@Override
	public void visitEnd(EndExpression node)
		{
		// Nulling both maps marks the builder inactive, so buildRequests then sets no headers and
		// no body.
		parameters = null;
		headers = null;
		}

	@Override
	public void visitClose(CloseExpression node)
		{
		parameters = null;
		headers = null;
		}

	@Override
	public void visitReset(ResetExpression node)
		{
		parameters = null;
		headers = null;
		}

	@Override
	public void visitFinish(FinishExpression node)
		{
		parameters = null;
		headers = null;
		}

	@Override
	public void visitBooleanFlag(BooleanFlagExpression node)
		{
		Column2 column2 = node.getColumnInfo();
		ColumnMetadataExtras mex = (ColumnMetadataExtras) column2.getColumn();
		// Flags on non-boolean columns are ignored.
		if (mex.getDataType().isBoolean() == false)
			return;

		String name = getParameterName(mex, 21);
		if (name == null)
			return; // the column has no parameter name for this role
		// Naked flag version ignores any comma and format information
			
			int pos = ParamDefaultsCollector.indexOfTopLevelComma(name);
			// A bare flag drops any format after the comma and sets the value "true".
			if (pos > -1) name = name.substring(0, pos);

			ValueAccumulator param = parameters.get(name);
			if (param == null) 
			{ // not a parameter; only headers already known are updated
			
			if (headers.containsKey(name)) headers.put(name, "true");
			}
		else
			{
			param.set("true");
			}
		}

	@Override
	public void visitDone(DoneExpression node)
		{
		parameters = null;
		headers = null;
		}
	}
