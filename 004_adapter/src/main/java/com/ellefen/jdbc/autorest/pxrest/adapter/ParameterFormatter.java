package com.ellefen.jdbc.autorest.pxrest.adapter;

import com.ellefen.jdbc.autorest.phoenix.api.ColumnRef;
import com.ellefen.jdbc.autorest.phoenix.api.PathMatcher;
import com.ellefen.jdbc.autorest.phoenix.api.ResolverContext;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.Column2;
import com.ellefen.jdbc.autorest.phoenix.api.query.Condition;
import com.ellefen.jdbc.autorest.phoenix.api.query.GroupCondition;
import com.ellefen.jdbc.autorest.phoenix.api.query.LogicalCondition;
import com.ellefen.jdbc.autorest.phoenix.api.query.Query;
import com.ellefen.jdbc.autorest.phoenix.api.query.RelationalCondition;
import com.ellefen.jdbc.autorest.phoenix.api.zephyr.RestPath;
import com.ellefen.jdbc.autorest.phoenix.convert.ValueConverter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Parameter formatter.
 */
public class ParameterFormatter extends PathMatcher
{
	/**
	 * Converts a SQL value into a REST-representable string format.
	 * <p>
	 * This method will format a typed value, applying any column-specific formatting
	 * if specified in the column's metadata. Otherwise, null is returned.
	 *
	 * @param column the column representing the column.
	 * @param type the SQL type of the column.
	 * @param data the value to convert to a string.
	 * @return the string value, or null if no formatting applies.
	 */
	static String formatValue( ColumnRef column, int type, Object data )
	{
		//	Check for any applied formatting
		String format = ( (ColumnMetadataExtras) column ).getFormat();

		//	For null, use the column's default value.
		if ( null == data )
			data = ( (ColumnMetadataExtras) column ).getDefaultColumnValue();

		String formatted = null;
		// Formatting happens only with an explicit column format or a type listed in isBinaryType.
		// Otherwise this returns null and callers fall back to the converter.
		if ( data != null && ( format != null || isBinaryType( type ) ) )
			formatted = ValueFormatter.format( type, data, format, false, true );

		return formatted;
	}

	/**
	 * Converts an array of SQL values into a REST-representable string format.
	 * <p>
	 * This method will format an array of typed values using
	 * {@link #formatValue(ColumnRef, int, Object)}.
	 *
	 * @param context the request context.
	 * @param column the column representing the column.
	 * @param type the SQL type of the column.
	 * @param data the values to convert to a string.
	 * @return the string values.
	 */
	static String[] formatValues( ResolverContext context, ColumnRef column, int type, Object[] data )
	{
		// A null array is treated as one default value. A zero-length array returns null, not an
		// empty array.
		if ( null == data )
		{
			data = new Object[1];
			data[0] = ( (ColumnMetadataExtras) column ).getDefaultColumnValue();
		}

		String[] formatted = null;
		if ( data.length > 0 )
		{
			formatted = new String[data.length];
			for ( int i = 0; i < data.length; i++ )
				formatted[i] = ParameterFormatter.formatValue( column, type, data[i] );
		}

		return formatted;
	}

	private final ValueConverter converter = ValueConverter.getInstance();

	/**
	 * Collects column values from the query's filter and returns the first paths that
	 * match them.
	 *
	 * @param context the resolver context.
	 * @param query the query.
	 * @param values the container for collecting column values.
	 * @param paths the list of potential paths.
	 * @param params a container for collecting parameter values.
	 * @return the matching paths, the last path if none matches, or null if the last
	 * path still contains unresolved placeholders.
	 */
	@Override
	protected RestPath[] matchPaths( ResolverContext context, Query query, Map<Column2, Object> values, RestPath[] paths, Map<String, String> params )
	{
		// The shortcut returns below read paths[paths.length - 1], so paths must not be empty.
		Condition visitable = query.getFilter();

		// Starts with the defaults of every query column, so unfiltered columns can still fill
		// path placeholders.
		Map<Column2, String[]> array = collectColumnValues( query );

		if ( visitable != null )
		{
			RelationalCondition relational = null;
			LogicalCondition logical = null;
			GroupCondition group = null;

			switch ( visitable.getType() )
			{
				case 21:
				case 27:
				{
					relational = (RelationalCondition) visitable;

					if ( relational.getOperand().getType() != 34 )
					{
						//	Unsupported operand; fall back to the last path.
						return new RestPath[]{paths[paths.length - 1]};
					}
					else
					{
						ColumnRef column = (ColumnRef) relational.getColumn().getDefinition();
						Object value = relational.getValue( context, column.getDataType() );

						//	If there's no value in the query, try using the default.
						if ( value == null )
						{
							value = relational.getColumn().parseValue( context, relational.getColumn().getTypeInfo().getConverter(), ( (ColumnMetadataExtras) column ).getDefaultColumnValue() );
							// With no value and no default, the condition stays in the query and
							// is not recorded.
							if ( value == null )
								break;
						}

						//	Lookup appropriate column format (if any) and convert into a string.
						String formatted = formatValue( column, relational.getColumn().getSqlType(), value );

						//	Without a column format, use the converter.
						if ( null == formatted )
							formatted = relational.getColumn().formatValue( context, this.converter, value );
						// For type 27, a value that fails validation is skipped and its condition
						// is left unpruned.
						if ( visitable.getType() == 27 && failsValidation( formatted ) )
							break;

						// Replaces any default collected for this column.
						array.put( relational.getColumn(), new String[]{formatted} );
						if ( column.isValueRetained() )
							values.put( relational.getColumn(), value );

						//	Prune the condition from the query.
						visitable.prune( this );
					}
				}
				break;
				case 22:
				case 25:
				{
					relational = (RelationalCondition) visitable;

					if ( relational.getOperand().getType() != 34 )
					{
						//	Unsupported operand.
						break;
					}
					else
					{
						ColumnRef column = (ColumnRef) relational.getColumn().getDefinition();
						Object value = relational.getValue( context, column.getDataType() );

						//	If there's no value in the query, try using the default.
						if ( value == null )
						{
							value = relational.getColumn().parseValue( context, relational.getColumn().getTypeInfo().getConverter(), ( (ColumnMetadataExtras) column ).getDefaultColumnValue() );
							if ( value == null )
								break;
						}

						//	Only the converted string is recorded.
						String token = relational.getColumn().formatValue( context, this.converter, value );
						// These condition types never reach the array, so they do not drive path
						// matching. Only the converted string is kept, and only for retained
						// columns.
						if ( column.isValueRetained() )
							values.put( relational.getColumn(), token );

						//	Prune the condition from the query.
						visitable.prune( this );
					}
				}
				break;
				case 28:
				case 29:
				{
					logical = (LogicalCondition) visitable;
					applyGroupedValues( context, values, array, logical );
				}
				break;
				case 30:
				{
					group = (GroupCondition) visitable;
					if ( group.getOperand().getType() != 34 )
						//	Unsupported operand; fall back to the last path.
						return new RestPath[]{paths[paths.length - 1]};
					ColumnRef column = (ColumnRef) group.getColumn().getDefinition();
					Object[] value = group.getValues( context, column.getDataType() );

					//	If there's no value in the query, try using the default.
					if ( value == null || value.length == 0 )
					{
						value = new Object[1];
						value[0] = group.getColumn().parseValue( context, group.getColumn().getTypeInfo().getConverter(), ( (ColumnMetadataExtras) column ).getDefaultColumnValue() );
						if ( value[0] == null )
							break;
					}

					String[] formatted = formatValues( context, column, group.getColumn().getSqlType(), value );

					//	If every value came back unformatted, use the converter instead.
					int allNull = 0;
					if ( null != formatted )
					{
						int nulls = 0;
						for ( int k = 0; k < formatted.length; k++ )
							if ( null == formatted[k] )
								nulls++;
						if ( nulls == formatted.length )
							allNull = 1;
					}
					if ( null == formatted || 0 != allNull )
						formatted = formatAll( context, group.getColumn(), value, this.converter );

					array.put( group.getColumn(), formatted );
					if ( column.isValueRetained() )
						values.put( group.getColumn(), value );

					//	Prune the condition from the query.
					visitable.prune( this );
				}
				break;
				default:
					//	Unsupported condition; fall back to the last path.
					return new RestPath[]{paths[paths.length - 1]};
			}
		}

		//	Match
		RestPath[] matching = paths;
		// Paths are tried in order, and the first non-null match wins, so array order sets
		// priority.
		for ( RestPath option : matching )
		{
			RestPath[] match = option.match( context, query.getTable(), array, params );
			if ( match != null )
				return match;
		}

		//	If the last path still contains unresolved placeholders, no path can be used.
		if ( paths[paths.length - 1].getPath().indexOf( '{' ) > -1 )
			return null;
		return new RestPath[]{paths[paths.length - 1]};
	}

	Map<Column2, String[]> collectColumnValues( Query query )
	{
		//	Gather the default values of the query columns.
		Map<Column2, String[]> array = new HashMap<Column2, String[]>();

		ColumnMetadataExtras column = null;
		Column2 reference = null;
		for ( int i = 0; i < query.getColumnCount(); i++ )
		{
			reference = query.getColumn( i );
			column = (ColumnMetadataExtras) reference.getDefinition();

			String value = column.getDefaultColumnValue();
			if ( value != null )
			{
				// Defaults of types listed in isBinaryType are wrapped, e.g. "abc" becomes
				// "%00abc%00".
				value = wrapBinaryValue(reference.getSqlType(), value);

				array.put( query.getColumn( i ), new String[]{value} );
			}
		}

		return array;
	}

	/**
	 * Checks the given logical node for relations on columns and adds their formatted
	 * values to the given collections. The logical node and every accepted relation
	 * are pruned from the query afterwards.
	 *
	 * @param params the resolver context.
	 * @param values the collection of column values.
	 * @param array the collection of formatted values per column.
	 * @param logical the logical node to check for suitable relations.
	 */
	private void applyGroupedValues( ResolverContext params, Map<Column2, Object> values, Map<Column2, String[]> array, LogicalCondition logical )
	{
		List<Integer> remove = new LinkedList<Integer>();
		RelationalCondition relation;
		for ( int i = 0; i < logical.getConditionCount(); i++ )
		{
			Condition visitable = logical.getCondition( i );
			// Only types 21 and 27 with operand type 34 are accepted. Other children stay in the
			// query.
			if ( visitable.getType() != 21 && visitable.getType() != 27 )
				continue;
			relation = (RelationalCondition) visitable;

			Column2 item = relation.getColumn();
			if ( relation.getOperand().getType() != 34 )
				continue;

			ColumnRef column = (ColumnRef) item.getDefinition();
			Object value = relation.getValue( params, column.getDataType() );

			//	If there's no value in the query, try using the default.
			if ( value == null )
			{
				value = item.parseValue( params, item.getTypeInfo().getConverter(), ( (ColumnMetadataExtras) column ).getDefaultColumnValue() );
				if ( value == null )
				{
						continue;
				}
			}

			String formatted = formatValue( column, item.getSqlType(), value );

			//	Failing use of a formatter to ensure a proper string conversion,
			//	use the converter.
			if ( null == formatted )
				formatted = item.formatValue( params, this.converter, value );
			if ( visitable.getType() == 27 && failsValidation( formatted ) )
				continue;

			// Relations on the same column build up distinct strings, e.g. two values 1 and 2 give
			// {"1", "2"}.
			array.put( item, this.appendUnique( array.get( item ), formatted ) );
			// The first retained raw value for a column wins.
			if ( column.isValueRetained() && !values.containsKey( item ) )
				values.put( item, value );

			remove.add( i );
		}

		//	Finally prune the logical node and any accepted relations.
		logical.prune( this );
		for ( Integer index : remove )
			(logical.getCondition( index )).prune( this );
	}

	private static String[] appendUnique( String[] params, String value )
	{
		// A null or empty array becomes a new single-element array.
		if ( params == null || params.length == 0 )
			return new String[]{value};
		else
		{
			//	Only add a value once (case is important).
			for ( String current : params )
			{
				// The comparison is case-sensitive, so "A" and "a" are both kept.
				if ( current.equals( value ) )
					return params;
			}

			// Returns a new array. The caller must store the result for the value to persist.
			String[] temporary = Arrays.copyOf( params, params.length + 1 );
			temporary[temporary.length - 1] = value;
			return temporary;
		}
	}

	/**
	 * Utility implementation that will simply iterate each value and format each with
	 * the column using the given converter.
	 *
	 * @param context the request context.
	 * @param column the column being constrained.
	 * @param values the raw values for the given parameter.
	 * @param converter the converter instance.
	 * @return the provided values converted to API-representable strings.
	 */
	protected String[] formatAll( ResolverContext context, Column2 column, Object[] values, ValueConverter converter )
	{
		// The output has one entry per input, in the same order.
		if ( values == null )
			throw new IllegalArgumentException( "Input values list cannot be null" );

		String[] params = new String[values.length];

		for ( int i = 0; i < values.length; i++ )
			params[i] = column.formatValue( context, converter, values[i] );

		return params;
	}

	/**
	 * Returns the value to apply for a null column value.
	 * <p>
	 * This implementation returns the column's default value, wrapped for the types
	 * that require it, or null if there is no default value.
	 *
	 * @param column the column where the null was encountered.
	 * @return the value to apply, or null to use the null.
	 */
	@Override
	protected String getNullReplacement( Column2 column )
	{
		// Returns null when the column has no default.
		String defaultValue = column.getDefaultValue();
		if (defaultValue != null) {
			defaultValue = wrapBinaryValue(column.getSqlType(), defaultValue);
		}
		return defaultValue;
	}
	
	private String wrapBinaryValue(int type, String value) {
		if (ParameterFormatter.isBinaryType(type)) {
			value = "%00" + value + "%00";
		}
		return value;
	}
	
	/**
	 * Type codes listed here get both explicit formatting in formatValue and %00 wrapping.
	 */
	private static boolean isBinaryType(int type) {
		switch (type) {
		case -10 :
		case -9 :
		case -8 :
		case -1 :
		case 1 :
		case 12 :
		case 40 : 
			return true;
		default:
			return false;
		}
	}
}
