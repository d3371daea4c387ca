/*
 * Turns a query's filter condition into parameters on an outgoing REST request. buildRequests
 * resets a shared map of pending parameters and walks the condition with this visitor, whose visit
 * methods record each column's parameter name and formatted values there. It then adds values
 * captured from the statement and column defaults, and writes each entry into the request as a
 * header, or as a parameter plus a bound value. Unsupported shapes (LIKE, IS NULL, NOT, BETWEEN,
 * subqueries) set the map to null, so only the base request is returned; multi-valued entries fan
 * out into request copies.
 */
package com.ellefen.jdbc.autorest.pxrest.adapter;

import com.ellefen.jdbc.autorest.externals.org.apache.http.NameValuePair;
import com.ellefen.jdbc.autorest.phoenix.api.Request;
import com.ellefen.jdbc.autorest.phoenix.api.core.ApiUtil;
import com.ellefen.jdbc.autorest.phoenix.api.io.TableDataSource;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.Column2;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.TableMeta;
import com.ellefen.jdbc.autorest.phoenix.api.parser.ParseNode;
import com.ellefen.jdbc.autorest.phoenix.api.query.AbstractConditionVisitor;
import com.ellefen.jdbc.autorest.phoenix.api.query.AndCondition;
import com.ellefen.jdbc.autorest.phoenix.api.query.BetweenCondition;
import com.ellefen.jdbc.autorest.phoenix.api.query.BooleanColumnCondition;
import com.ellefen.jdbc.autorest.phoenix.api.query.ComparisonCondition;
import com.ellefen.jdbc.autorest.phoenix.api.query.Condition;
import com.ellefen.jdbc.autorest.phoenix.api.query.InCondition;
import com.ellefen.jdbc.autorest.phoenix.api.query.IsNullCondition;
import com.ellefen.jdbc.autorest.phoenix.api.query.LikeCondition;
import com.ellefen.jdbc.autorest.phoenix.api.query.NotCondition;
import com.ellefen.jdbc.autorest.phoenix.api.query.OrCondition;
import com.ellefen.jdbc.autorest.phoenix.api.query.QueryTable;
import com.ellefen.jdbc.autorest.phoenix.api.query.SubqueryCondition;
import com.ellefen.jdbc.autorest.phoenix.sql.ColumnReference;
import com.ellefen.jdbc.autorest.phoenix.sql.LiteralValue;
import com.ellefen.jdbc.autorest.phoenix.sql.ParameterExpression;
import com.ellefen.jdbc.autorest.phoenix.sql.SqlClause;
import com.ellefen.jdbc.autorest.phoenix.sql.SqlExpression;
import com.ellefen.jdbc.autorest.phoenix.sql.SqlStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class ParamDefaultsCollector extends AbstractConditionVisitor
    implements ParamVisitor {
    private final AbstractPxRestSession context;
    /**
     * Parameter name to collected values; null means the condition could not be expressed as
     * parameters, and the visit methods that fill it return early once it is null. Being a
     * HashMap, its iteration order in buildRequests is not insertion order.
     */
    private Map<String, ColumnValues> pendingParams;
    /**
     * Column and literal taken from the statement's first clause by captureColumnArgs and consumed
     * by tryAddColumnEntry; collectColumnEntries resets both before each capture.
     */
    ColumnReference columnExpr;
    LiteralValue valueExpr;

    public ParamDefaultsCollector(AbstractPxRestSession context) {
        this.pendingParams = new HashMap();


        this.columnExpr = null;
        this.valueExpr = null;

        this.context = context; }

    /**
     * Map.put replaces any entry already stored under the same name, so callers check containsKey
     * first or merge values themselves, as the OR visit does.
     */
    private void addParamEntry(Column2 column, String name, String[] values) {
        ColumnValues columnValues = new ColumnValues(column, name, values);
        this.pendingParams.put(name, columnValues);
    }

    private void addSingleParamEntry(Column2 column, String name, String value) {
        addParamEntry(column, name, new String[] { value });
    }

    /**
     * Abandons parameter collection for the whole condition; buildRequests then skips
     * collectColumnEntries, which matters because tryAddColumnEntry and addDefaultValueEntry
     * dereference the map.
     */
    private void clearPendingParams() {
        this.pendingParams = null;
    }

    /**
     * Adds an entry for a column whose value is fixed by the statement's captured
     * column-equals-value expression, returning true only when an entry was added.
     */
    private boolean tryAddColumnEntry(Column2 column) {
        boolean ok = true;
        ColumnMetadataExtras extras = null;
        String str1 = null;
        TableMeta table = null;
        TableDataSource dataSource = null;
        String str2 = null;
        if (column == null)
            ok = false;
        if (ok) {
            extras = (ColumnMetadataExtras)column.getExtras();
            ok = extras != null;
        }
        if (ok) {
            str1 = extras.getParameterName();
            // The name falls back from the column's own parameter name to the name for operator
            // 21, then to the name for operator 30, skipping empty as well as null names.
            if ((ApiUtil.isNullOrEmpty(str1)) && (
                    (ApiUtil.isNullOrEmpty(str1 = extras.getParameterNameForOperator(21)))) && (
                    (ApiUtil.isNullOrEmpty(str1 = extras.getParameterNameForOperator(30)))))
                ok = false;
            else if (indexOfTopLevelComma(str1) > -1)
                str1 = str1.substring(0, indexOfTopLevelComma(str1));
        }
        // A name already recorded from the condition wins, so the statement value never overwrites
        // it.
        if (ok)
            if (this.pendingParams.containsKey(str1)) {
                ok = false;
            }
        if (ok)
            if (this.columnExpr == null) {
                ok = false;
            }
        if (ok) {
            table = column.getTable();
            ok = table != null;
        }
        // The captured column must be this very column, matched by both table name and column
        // name.
        if (ok)
            ok = this.columnExpr.matches(table.getName(), column.getName());
        if (ok) {
            // A mandatory column marks the captured column as bound even if a later step fails and
            // no entry is added.
            if (extras.isMandatory())
                this.columnExpr.setBound(true);
            if (this.valueExpr == null) {
                ok = false;
            }
        }
        if (ok) {
            dataSource = this.context.getOwnerSession().getDataSource(table);
            ok = dataSource != null;
        }
        if (ok) {
            // The literal is evaluated against the table's data source and sent as its string
            // form; an empty result adds nothing.
            str2 = this.valueExpr.evaluate(dataSource).toString();
            if (ApiUtil.isNullOrEmpty(str2))
                ok = false;
        }
        if (ok) {
            addSingleParamEntry(column, str1, str2);
        }
        return ok;
    }

    /**
     * Gives a column a value from the statement capture or, failing that, from its metadata
     * default, never replacing a name already pending.
     */
    private void addDefaultValueEntry(Column2 column) {
        int i = 1;
        ColumnMetadataExtras extras = null;
        String str1 = null;
        String str2 = null;
        if (column == null)
            i = 0;
        if (i != 0) {
            extras = (ColumnMetadataExtras)column.getExtras();
            i = extras != null ? 1 : 0;
        }
        // When the statement capture added an entry, the default is not used.
        if ((i != 0) &&
                (tryAddColumnEntry(column)))
            i = 0;
        if (i != 0) {
            // Unlike tryAddColumnEntry, only null names are skipped here, so an empty name would
            // still be tried.
            str1 = extras.getParameterNameForOperator(21);

            if (str1 == null) {
                str1 = extras.getParameterNameForOperator(30);

                if (str1 == null)
                    i = 0;
            }
        }
        if ((i != 0) && (indexOfTopLevelComma(str1) > -1))
            str1 = str1.substring(0, indexOfTopLevelComma(str1));
        if ((i != 0) && (this.pendingParams.containsKey(str1)))
            i = 0;
        if (i != 0) {
            // With no default, a boolean column is sent as "false"; any other column without a
            // default gets no entry.
            str2 = column.getExtras().getDefaultValue();
            if (str2 == null)
                if (extras.getDataType().isBoolean())
                    str2 = "false";
                else
                    i = 0;
        }
        if (i != 0)
            addSingleParamEntry(column, str1, str2);
    }

    // Remembers the column and value of a two-operand expression of type 40 in the first clause.
    private void captureColumnArgs(QueryTable queryTable) {
        // If the second operand is neither a literal nor a type-1 parameter expression, or the
        // table has no data source, both fields stay null and tryAddColumnEntry adds nothing.
        int i = 1;
        SqlStatement statement = null;
        SqlClause[] clauses = null;
        SqlExpression expression = null;
        ParseNode[] operands = null;
        if (queryTable == null)
            i = 0;
        if (i != 0) {
            statement = queryTable.getStatement();
            i = statement != null ? 1 : 0;
        }
        if (i != 0) {
            clauses = statement.clauses;

            if ((clauses == null) || (clauses.length == 0))
                i = 0;
        }
        if (i != 0) {
            expression = clauses[0].expression;

            if ((expression == null) || (expression.getType() != 40))
                i = 0;
        }
        if (i != 0) {
            operands = expression.getOperands();

            if ((operands == null) || (operands.length != 2))
                i = 0;
        }
        if (i == 0) {
            return;
        }
        if (!(operands[0] instanceof ColumnReference))
            return;
        if ((operands[1] instanceof LiteralValue)) {
            this.columnExpr = ((ColumnReference)operands[0]);
            this.valueExpr = ((LiteralValue)operands[1]);
        }
        else if ((operands[1].getType() == 1) && ((operands[1] instanceof ParameterExpression))) {
            TableDataSource dataSource = this.context.getOwnerSession().getDataSource(queryTable.getTable());
            if (dataSource != null) {
                this.columnExpr = ((ColumnReference)operands[0]);
                this.valueExpr = new LiteralValue(((ParameterExpression)operands[1])
                        .evaluate(dataSource), ((ParameterExpression)operands[1]).getValueType());
            }
        }
    }

    /**
     * Must run after the condition visit: entries from the condition are already in the map and
     * take precedence over captured and default values for the same name.
     */
    private void collectColumnEntries(Query query) {
        Object queryTable = null;
        TableMeta table = null;

        // Cleared first so a capture from an earlier query cannot match this one's columns.
        this.columnExpr = null;
        this.valueExpr = null;

        if (query == null)
            return;
        queryTable = query.getQueryTable();
        if (queryTable == null)
            return;
        table = ((QueryTable)queryTable).getTable();
        if (table == null) {
            return;
        }
        captureColumnArgs((QueryTable)queryTable);


        // Every column of the table is offered a default, not only columns named in the condition.
        Column2[] columns = table.getColumns();
        for (Column2 column : columns)
            addDefaultValueEntry(column);
    }

    /**
     * Returns the base request, plus one copy for each further combination of values of
     * multi-valued parameters.
     */
    @Override
    public List<Request> buildRequests(Request request, Query query, Condition condition)
    {
        ArrayList requests = new ArrayList();
        // Reset per call, since an earlier call may have left the map null or filled.
        this.pendingParams = new HashMap();

        NameValuePair pair = query.getFixedParameter();
        if (pair != null) {
            request.addParameter(pair.getName(), pair
                    .getValue());
        }
        // The fixed parameter is added before the visit, so it is present even when the condition
        // is abandoned and on every copy made later.
        if (condition != null)
            condition.accept(this);

        requests.add(request);

        // A null map here means an unsupported condition: the base request goes out without
        // condition parameters and without setHasParameters.
        if (this.pendingParams != null) {
            collectColumnEntries(query);
            request.setHasParameters(true);

            for (Iterator iterator = this.pendingParams.values().iterator(); iterator.hasNext(); ) { ColumnValues columnValues = (ColumnValues)iterator.next();

                // Flagged entries go out as headers with their first value only and take no part
                // in the fan-out.
                if (columnValues.isFlagged()) {
                    ((RestHttpRequest)request).setHeader(columnValues
                            .getName(), columnValues
                            .getFirstValue());
                    iterator.remove();
                }
                else {
                    // The base request carries the first value of every remaining entry;
                    // single-valued entries are then done, so only multi-valued ones remain for
                    // the loop below.
                    request.addParameter(columnValues.getName(), columnValues
                            .getFirstValue());
                    ((RestHttpRequest)request).bindValue(columnValues
                            .getDescriptor(), columnValues.readValue(this.context, 0));
                    if (columnValues.size() == 1) {
                        iterator.remove();
                    }
                }
            }
            int i;
            if (!this.pendingParams.isEmpty()) {
                // Each further value of a multi-valued parameter gets a copy of every request built so far.
                for (Object it = this.pendingParams.values().iterator(); ((Iterator)it).hasNext(); ) { ColumnValues columnValues = (ColumnValues)((Iterator)it).next();

                    // i is taken once per entry, so this entry's values multiply all requests
                    // built so far. Example: A has 2 values and B has 3; after A there are 1+1 = 2
                    // requests, and B copies those 2 for each of its values 2 and 3, giving 2+4 =
                    // 6 requests.
                    i = requests.size();
                    for (int j = 1; j < columnValues.size(); j++)
                        for (int k = 0; k < i; k++) {
                            RestHttpRequest copy = new RestHttpRequest((RestHttpRequest)requests.get(k));

                            copy.addParameter(columnValues
                                    .getName(), columnValues.getValueAt(j));
                            copy.bindValue(columnValues
                                    .getDescriptor(), columnValues.readValue(this.context, j));

                            requests.add(copy);
                        }
                }
            }
        }
        return requests;
    }

    /**
     * Each operand is visited in order against the same map, so AND simply accumulates the
     * operands' entries.
     */
    @Override
    public void visit(AndCondition condition)
    {
        if (this.context.logger.isFineLoggable()) {
            this.context.logger.startLogMessage();
            this.context.logger.addLogPair("and", Integer.valueOf(condition.getOperandCount()));
            this.context.logger.log(Level.FINE, getClass().getName());
        }

        for (int i = 0; i < condition.getOperandCount(); i++)
            condition.getOperand(i).accept(this);
    }

    /**
     * Handles an OR of equality tests on one column as a multi-valued entry that buildRequests
     * fans out into one request per value.
     */
    @Override
    public void visit(OrCondition condition)
    {
        Object merged;
        if (this.context.logger.isFineLoggable()) {
            this.context.logger.startLogMessage();
            this.context.logger.addLogPair("or", Integer.valueOf(condition.getOperandCount()));
            this.context.logger.log(Level.FINE, getClass().getName());
        }

        if (this.pendingParams == null) {
            return;
        }

        // The column and parameter name come from the first operand; every operand is then checked
        // against them.
        Column2 column = condition.getOperand(0).getColumn();
        ColumnMetadataExtras extras = (ColumnMetadataExtras)column
                .getExtras();

        String str1 = extras.getParameterNameForOperator(21);

        if (str1 == null) {
            return;
        }
        // As for a comparison, text after a top-level comma is the format, not part of the name.
        String format = null;
        int j = indexOfTopLevelComma(str1);
        if (j > -1) {
            format = str1.substring(j + 1);
            str1 = str1.substring(0, j);
        }

        String[] values = new String[condition.getOperandCount()];

        for (int i = 0; i < values.length; i++) {
            // The column is compared by identity; any operand on another column or with another
            // operator abandons the whole condition.
            if ((condition.getOperand(i).getColumn() != column) ||
                    (condition.getOperand(i).getOperator() != 21)) {
                clearPendingParams();
                return;
            }

            Object value = ((ComparisonCondition)condition.getOperand(i)).getValue(this.context, extras
                    .getTargetType());

            // A null value stops this OR without clearing the map, so entries from other
            // conditions are still sent.
            if (value == null) {
                return;
            }
            values[i] = ValueFormatter.format(column.getSqlType(), value, format, false);
        }

        // Repeated names are merged, not rejected: existing values come first and duplicates drop
        // out, e.g. pending [1,2] plus [2,3] gives [1,2,3].
        if (this.pendingParams.containsKey(str1)) {
            merged = new LinkedHashSet();
            ((Set)merged).addAll(this.pendingParams.get(str1).valueList());
            ((Set)merged).addAll(Arrays.asList(values));
            values = new String[((Set)merged).size()];
            int i = 0;
            for (String str2 : (Set<String>)merged)
                values[(i++)] = str2;
        }
        addParamEntry(column, str1, values);
    }

    /**
     * Only operators 21 to 26 are handled; any other operator, or a column with no parameter name
     * for the operator or with a null value, is ignored without abandoning the condition.
     */
    @Override
    public void visit(ComparisonCondition condition)
    {
        int i = 1;
        if (this.pendingParams == null) {
            return;
        }
        switch (condition.getOperator()) {
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                break;
            default:
                return;
        }

        Column2 column = condition.getColumnExpression().getColumn();
        ColumnMetadataExtras extras = (ColumnMetadataExtras)column
                .getExtras();

        String str1 = extras.getParameterNameForOperator(condition.getOperator());

        if (str1 == null) {
            i = 0;
        }

        Object value = null;
        if (i != 0)
        {
            value = condition.getValue(this.context, extras
                    .getTargetType());

            if (value == null) {
                i = 0;
            }
        }
        if (i != 0) {
            if (this.context.logger.isFineLoggable()) {
                this.context.logger.startLogMessage();
                this.context.logger.addLogPair(column.getName(), ValueFormatter.format(column
                        .getSqlType(), value, null, false));
                this.context.logger.log(Level.FINE, getClass().getName());
            }

            int j = indexOfTopLevelComma(str1);

            String str2 = null;
            if (j > -1) {
                str2 = str1.substring(j + 1);
                str1 = str1.substring(0, j);
            }

            // Two comparisons mapped to the same parameter abandon the whole condition.
            if (this.pendingParams.containsKey(str1)) {
                clearPendingParams();
                return;
            }
            String str3 = ValueFormatter.format(column.getSqlType(), value, str2, false);

            addParamEntry(column, str1, new String[] { str3 });
        }
    }

    /**
     * An IN list goes either to a dedicated parameter as one comma-joined value, or, when only the
     * name for operator 21 exists, to that name as a multi-valued entry that buildRequests fans
     * out.
     */
    @Override
    public void visit(InCondition condition)
    {
        String str1 = null;
        Object paramName = null;
        Object formatted;
        if (this.context.logger.isFineLoggable()) {
            this.context.logger.startLogMessage();
            this.context.logger.addLogPair("in", Integer.valueOf(condition.getValueExpressions(this.context).length));
            this.context.logger.log(Level.FINE, getClass().getName());
        }

        if (this.pendingParams == null) {
            return;
        }

        Column2 column = condition.getColumnExpression().getColumn();
        ColumnMetadataExtras extras = (ColumnMetadataExtras)column
                .getExtras();

        str1 = extras.getParameterNameForOperator(condition.getOperator());
        String str2 = null;
        if (str1 == null)
            str2 = extras.getParameterNameForOperator(21);
        if ((condition.getValueExpressions(this.context).length == 1) && (str2 != null))
            str1 = null;
        // paramName is whichever of the two names is in use; a format suffix is split off below
        // and stored back into that same variable.
        if (str1 == null)
            paramName = str2;
        else {
            paramName = str1;
        }
        if (paramName == null) {
            return;
        }
        Object[] values = condition.getValues(this.context, extras
                .getTargetType());

        if ((values == null) || (values.length == 0)) {
            return;
        }
        int i2 = indexOfTopLevelComma((String)paramName);

        String str3 = null;
        if (i2 > -1) {
            str3 = ((String)paramName).substring(i2 + 1);
            paramName = ((String)paramName).substring(0, i2);
            if (str1 != null)
                str1 = (String)paramName;
            else
                str2 = (String)paramName;
        }

        if (this.pendingParams.containsKey(paramName)) {
            clearPendingParams();
            return;
        }
        // Example: IN (1,2,3) with a dedicated name "ids" gives one entry "ids" = "1,2,3", so one
        // request.
        if (str1 != null) {
            formatted = new StringBuilder();
            for (int i3 = 0; i3 < values.length; i3++) {
                if (i3 > 0)
                    ((StringBuilder)formatted).append(',');
                ((StringBuilder)formatted).append(ValueFormatter.format(column.getSqlType(), values[i3], str3, false));
            }

            addSingleParamEntry(column, str1, ((StringBuilder)formatted)
                    .toString());
        }
        else
        {
            // With only the equality name "id", the same list gives "id" with values 1, 2 and 3,
            // which buildRequests turns into three requests.
            formatted = new String[values.length];
            for (int i1 = 0; i1 < values.length; i1++) {
                ((String[])formatted)[i1] = ValueFormatter.format(column.getSqlType(), values[i1], str3, false);
            }

            addParamEntry(column, str2, (String[])formatted);
        }

        // The column expression is visited after the entry is recorded.
        condition.getColumnExpression().accept(this);
    }

    /**
     * Pattern matches cannot be sent as parameters, so the whole condition is abandoned.
     */
    @Override
    public void visit(LikeCondition condition)
    {
        clearPendingParams();
    }

    /**
     * IS NULL tests have no parameter form either; collection stops for the whole condition.
     */
    @Override
    public void visit(IsNullCondition condition)
    {
        clearPendingParams();
    }

    /**
     * Subqueries also abandon collection.
     */
    @Override
    public void visit(SubqueryCondition condition)
    {
        clearPendingParams();
    }

    /**
     * Negation is not expressed as parameters, so NOT clears the map whatever it wraps.
     */
    @Override
    public void visit(NotCondition condition)
    {
        clearPendingParams();
    }

    /**
     * A bare boolean column in the condition is sent as its equality parameter with the value
     * "true"; non-boolean columns and columns without that name are ignored.
     */
    @Override
    public void visit(BooleanColumnCondition condition)
    {
        if (this.pendingParams == null) {
            return;
        }

        Column2 column = condition.getColumn();
        ColumnMetadataExtras extras = (ColumnMetadataExtras)column
                .getExtras();

        if (!extras.getDataType().isBoolean()) {
            return;
        }
        String str1 = extras.getParameterNameForOperator(21);

        if (str1 == null) {
            return;
        }
        // A bare flag drops any format after a top-level comma.
        int j = indexOfTopLevelComma(str1);
        if (j > -1)
            str1 = str1.substring(0, j);
        if (this.context.logger.isFineLoggable()) {
            this.context.logger.startLogMessage();
            this.context.logger.addLogPair(column.getName(), "true");
            this.context.logger.log(Level.FINE, getClass().getName());
        }

        if (this.pendingParams.containsKey(str1)) {
            clearPendingParams();
            return;
        }

        addParamEntry(column, str1, new String[] { "true" });
    }

    /**
     * Ranges are not mapped to parameters, so BETWEEN abandons the condition.
     */
    @Override
    public void visit(BetweenCondition condition)
    {
        clearPendingParams();
    }

    /**
     * Returns the index of the first comma outside square brackets, or -1. Example: "id,[a,b]"
     * gives 2, "[a,b],fmt" gives 5 and "name" gives -1. A ']' resets the flag to 0, so brackets
     * are not counted as nesting.
     */
    static int indexOfTopLevelComma(String paramString) {
        int i = paramString.length();
        int j = 0;

        for (int k = 0; k < i; k++)
            switch (paramString.charAt(k)) {
                case ',':
                    if (j == 0) {
                        return k;
                    }
                    break;
                case '[':
                case ']':
                    j = paramString.charAt(k) == '[' ? 1 : 0;
            }

        return -1;
    }
}
