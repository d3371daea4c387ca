/*
 * Tracks, for one table in a query, which conjuncted WHERE conditions can bound a scan over the
 * leading columns of an index and which must run as a residual filter. initialize seeds the
 * per-column arrays from a first set of conditions. After that, addCondition adds every condition
 * to otherCondition and, when the condition fits the next index column, extends or tightens the
 * start and end bounds. lastType and endType carry the range type of the latest start and end
 * bound from one call to the next, so the order in which conditions are added matters.
 * buildFilter, describe, rebind and the visitor methods all read this shared state.
 */
package com.ellefen.jdbc.sforce.phoenix.sql;

import com.ellefen.jdbc.sforce.phoenix.api.query.Expression;
import com.ellefen.jdbc.sforce.phoenix.sql.error.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.sql.index.Index;
import java.util.List;

public class IndexRangeCondition {
    /**
     * The current query context.
     */
    final BindingSet queryContext;

    /**
     * initialize sizes this to the index column count, though it may replace it with the caller's
     * array. Each slot below conditionCount holds the bound for one leading index column.
     */
    ColumnRef startConditions[];

    /**
     * The value side of each column's bound, kept in the same order as startConditions;
     * reverseConditions swaps the entries of the two arrays.
     */
    ColumnRef startValues[];

    /**
     * Range type of each start condition, in the same order as startConditions.
     */
    int startTypes[];

    /**
     * 74 is written whenever a start bound is added without an end bound. addCondition attaches a
     * 44 or 45 condition to the last column only while endType still holds 74.
     */
    int endTypes[];

    /**
     * Conjunction of all end bounds, built with CompositeCondition.and; it stays null until the
     * first end bound is added.
     */
    ColumnRef endCondition;

    /**
     * Number of leading index columns that have a bound, which is also the next free slot for
     * addStartCondition and addEndCondition.
     */
    int conditionCount;
    
    Index index;

    final boolean reversed;
    
    ColumnRef auxCondition;

    /**
     * Conjunction of the added conditions.
     */
    public ColumnRef otherCondition;

    /**
     * The latest CompositeCondition added with its pending flag set, kept so that rebind updates
     * it too.
     */
    ColumnRef pendingCondition;
    
    /**
     * Range type of the latest start bound; it decides which branch addCondition takes.
     */
    int lastType;
    int endType;
    
    /**
     * Set once the combined otherCondition matches COMPLETION_CHECK and never cleared in this
     * class.
     */
    boolean complete;
    boolean swapped;
    /**
     * Set only by initialize.
     */
    boolean indexed;

    /**
     * The arrays stay null and conditionCount stays zero, so addCondition only builds up
     * otherCondition until initialize runs.
     */
    IndexRangeCondition(final BindingSet queryContext, final boolean reversed) {
        this.queryContext = queryContext;
        this.reversed = reversed;
    }

    /**
     * Copies only the context, the direction and the residual conjunction. The index, bounds and
     * counts start empty, so the copy needs its own initialize before it can hold ranges.
     */
    IndexRangeCondition(final IndexRangeCondition prototype) {
        this.queryContext = prototype.queryContext;
        this.reversed = prototype.reversed;
        this.otherCondition = prototype.otherCondition;
    }

    /**
     *
     * @return true if there are indexed start conditions, false otherwise.
     */
    boolean hasStartConditions() {
        return conditionCount > 0;
    }


    boolean hasIndex() {
        return indexed;
    }

    /**
     * Adds the given condition to the other conditions and, where the
     * index allows it, to the index range.
     *
     * @param condition a conjuncted where expression.
     */
    void addCondition(final ColumnRef condition) {
        // Null conditions are ignored, so callers can pass optional conjuncts directly.
        if (condition == null) {
            return;
        }
        if (condition instanceof CompositeCondition
            && ((CompositeCondition)condition).pending) {
            this.pendingCondition = condition;
        }

        // Every non-null condition joins the residual conjunction, including those that are also
        // taken as index bounds below.
        this.otherCondition = CompositeCondition.and(this.otherCondition, condition);
        if (ColumnRef.COMPLETION_CHECK.matches(this.otherCondition)) {
            this.complete = true;
        }


        // Without an index, or with one that has no columns, no range can be extended.
        if (null == index || index.getColumnCount() == 0) {
            return;
        }

        // If there are no current range conditions, then this is
        // the first condition and use of the index must be already
        // determined.
        if (conditionCount == 0) {
            return;
        }

        // If the condition is not index only, then it is an other-condition.
        if (null == condition.resolveColumn(queryContext)) {
            return;
        }

        // The condition's column position, compared with the index column positions to decide
        // whether it can extend the range.
        final int indexColumnId = condition.getColumn().getColumnIndex();
        final int[] indexColumns = index.getColumnIndexes();

        switch(condition.getType()) {
            // These can occur either in defining the start or end conditions, so
            // both cases are handled below.
            case 41:
            case 42:
            case 43:
                // addEndCondition and initialize write 48 as the start type of a column that has
                // only an end bound behind a synthetic start. A 41–43 condition on that same
                // column then replaces the synthetic start instead of opening a new column.
                if (this.lastType == 48) {
                    // They can only occur to augment the match to one previous condition.
                    if (indexColumns[conditionCount - 1] != indexColumnId) {
                        break;
                    }
                    // The replaced start condition becomes an other-condition.
                    this.otherCondition = CompositeCondition.and(this.otherCondition, this.startConditions[conditionCount-1]);
                    this.startConditions[conditionCount - 1] = condition;
                    this.startTypes[conditionCount - 1] = this.lastType = condition.rangeType;
                    // The third operand also joins the start values.
                    if (condition.getType() == 42
                        && conditionCount == 1) {
                        this.startValues[conditionCount - 1] = CompositeCondition.and(this.startValues[conditionCount - 1], condition.operands[2]);
                    }
                } else {
                    // Otherwise the condition may open the next index column; if it doesn't fit,
                    // addStartCondition returns false and nothing changes.
                    addStartCondition(condition);
                }
                break;

            case 44:
            case 45:
                // An end bound attaches to the last bounded column only when that column already
                // has a start bound and no end bound yet.
                if (this.lastType == 43
                    || this.lastType == 41
                    || this.lastType == 42
                    || this.lastType == 48) {

                    if (this.endType != 74) {
                        break;
                    }

                    // For descending conditions these are the start
                    // conditions.
                    if (indexColumns[conditionCount - 1] != indexColumnId) {
                        break;
                    }

                    // The condition becomes both the column's start value and part of the combined
                    // end condition.
                    this.startValues[conditionCount - 1] = condition;
                    this.endCondition = CompositeCondition.and(this.endCondition, condition);
                    this.endType = condition.rangeType;
                    this.endTypes[conditionCount - 1] = condition.rangeType;
                } else {
                    // With no start bound pending, the condition may open the next column as an
                    // end-only bound.
                    addEndCondition(condition);
                }
                break;
        }
    }

    /**
     * Adds a start condition to the index expression if the current index
     * allows that condition (i.e. it is on the index column following the
     * last index column in the current index expression). The current index
     * expression is expanded to include the new index column.
     *
     * @param condition
     * @return true if the condition was added
     */
    private boolean addStartCondition(ColumnRef condition) {
        // Accepts the condition only if the previous start type is 40 or 47, the index still has
        // an unbounded column, and that column is the condition's column. Example: with index
        // column positions [3, 5] and conditionCount 1, a condition on column 5 goes into slot 1
        // and conditionCount becomes 2, while a condition on column 3 is rejected.
        if ((this.lastType == 40
             || this.lastType == 47)
            && conditionCount < this.index.getColumnCount()
            && this.index.getColumnIndexes()[conditionCount] == condition.getColumn().getColumnIndex()) {

            this.startConditions[conditionCount] = condition;
            this.startTypes[conditionCount] = this.lastType = condition.rangeType;
            // The new column has no end bound yet, so 74 is recorded both as the current end type
            // and for this column.
            this.endType = 74;
            this.endTypes[conditionCount] = 74;
            ++conditionCount;
            return true;
        }
        return false;
    }

    /**
     * Adds an end condition on the next index column, with a synthetic
     * start condition for that column.
     *
     * @param condition
     * @return true if the condition was added
     */
    private boolean addEndCondition(ColumnRef condition) {
        // Uses the same guard as addStartCondition: previous start type 40 or 47, and the
        // condition's column must be the next index column.
        if ((this.lastType == 40
             || this.lastType == 47)
            && conditionCount < this.index.getColumnCount()
            && this.index.getColumnIndexes()[conditionCount] == condition.getColumn().getColumnIndex()) {

            // The column gets a synthetic open start from CompositeCondition.openStart, and the
            // end condition itself is kept as the start value so reverseConditions can swap the
            // two.
            final CompositeCondition startCondition = CompositeCondition.openStart(condition.getColumn());

            this.startConditions[conditionCount] = startCondition;
            this.startValues[conditionCount] = condition;
            this.endCondition = CompositeCondition.and(this.endCondition, condition);
            // 48 records that this column's start is synthetic; a later 41–43 condition on the
            // column replaces it in addCondition.
            this.lastType = 48;
            this.startTypes[conditionCount] = 48;
            this.endType = condition.rangeType;
            this.endTypes[conditionCount] = condition.rangeType;
            ++conditionCount;
            return true;
        }
        return false;
    }

    /**
     * Seeds the range from the first length entries of conditions, which must be non-empty. The
     * first condition's range type picks the branch, and conditionCount is set to length
     * afterwards.
     */
    public void initialize(final ColumnRef[] conditions, final Index index, final int length) {
        final int size = index.getColumnCount();
        this.index = index;
        this.startConditions = new ColumnRef[size];
        this.startValues = new ColumnRef[size];
        this.startTypes = new int[size];
        this.endTypes = new int[size];

        this.lastType = conditions[0].rangeType;
        this.startTypes[0] = conditions[0].rangeType;

        switch(lastType) {
            case 40:
            case 47:
                // The caller's array is used directly as startConditions, so writes through either
                // reference are seen by both.
                this.startConditions = conditions;
                // Each condition is its own start value and joins the end condition; lastType ends
                // up as the type of the last condition.
                for (int i = 0; i < length; i++) {
                    final ColumnRef condition = conditions[i];
                    this.startValues[i] = condition;
                    this.endCondition = CompositeCondition.and(this.endCondition, condition);
                    this.lastType = condition.rangeType;
                    this.startTypes[i] = condition.rangeType;
                }
                this.endType = lastType;
                break;

            case 41:
            case 42:
            case 43:
                this.startConditions = conditions;
                // For type 42, the third operand serves as both the start value and the end
                // condition.
                if (conditions[0].getType() == 42) {
                    this.startValues[0] = this.endCondition = conditions[0].operands[2];
                }
                this.endType = 74;
                this.endTypes[0] = 74;
                    break;

                // An end-only condition gets a synthetic start condition.
            case 44:
            case 45: {
                final ColumnRef column = conditions[0].getColumn();
                // The synthetic start is built as nested CompositeCondition nodes of types 47, 48
                // and 49 around the column and the original condition.
                final CompositeCondition smin = new CompositeCondition(47, column);
                final CompositeCondition smax = new CompositeCondition(48, smin);
                final CompositeCondition starts = new CompositeCondition(49, smax, conditions[0]);
                this.startConditions[0] = starts;
                this.startValues[0] = this.endCondition = conditions[0];
                // endType takes the condition's own type before lastType is overwritten with 48,
                // so these two steps must stay in this order.
                this.endType = this.lastType;
                this.endTypes[0] = this.lastType;
                this.lastType = 48;
                this.startTypes[0] = 48;
                break;
            }
            case 48: {
                this.startConditions = conditions;
                this.endType = 74;
                this.endTypes[0] = 74;
                break;
            }
            default: {
                // Any other first range type is reported as a runtime error with code 201.
                ErrorFactory.runtimeError(201, "RangeVariable");
            }
        }

        conditionCount = length;
        this.indexed = true;
    }

    /**
     * This is a convenience method to swap start and end conditions.
     * The semantics of the index change completely by doing this.
     */
    public void reverseConditions() {
        // When the last start type is neither 40 nor 47, each start condition trades places with
        // its start value, the old start conditions are joined into a fresh end condition, and
        // lastType takes endType. With type 40 or 47, only swapped is set.
        if (this.lastType != 40
            && this.lastType != 47) {
            // Cleared so that the loop rebuilds it from the old start conditions alone.
            this.endCondition = null;
            // Each start condition is swapped with its start value; the
            // old start conditions form the new end condition.
            for (int i = 0; i < conditionCount; i++) {
                final ColumnRef condition = startConditions[i];
                startConditions[i] = startValues[i];
                startValues[i] = condition;
                this.endCondition = CompositeCondition.and(this.endCondition, condition);
            }
            this.lastType = this.endType;
        }
        this.swapped = true;
    }

    /**
     * Joins a filter from the first start condition with a filter from the residual conjunction.
     * The start filter is used only for an indexed range whose last type is 40, or, when the array
     * has one entry, any type isSingleRange accepts. Example: a one-column index with lastType 43
     * gets a start filter, while a two-column index needs lastType 40.
     */
    Expression buildFilter(final SqlSession session) {
        Expression startFilter = null;
        if (indexed
            && startConditions != null
            && (lastType == 40
                || (startConditions.length == 1 && isSingleRange()))) {
            startFilter = startConditions[0].toFilter(session, (SelectTableCursor)this.queryContext, null);
        }

        Expression otherFilter = null;
        final ColumnRef other = this.otherCondition;
        if (other != null
            && (null == startConditions || startConditions[0] != other)) {
            otherFilter = other.toFilter(session, (SelectTableCursor)this.queryContext, null);
        }

        return Expression.conjoin(startFilter, otherFilter);
    }

    /**
     * Returns true for types 40 through 45, and false for 47, 48 and every other type.
     */
    boolean isSingleRange() {
        switch(this.lastType) {
            case 40:
                return true;
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
                return true;
        }
        return false;
    }

    /**
     * Builds indented, newline-separated text listing the index table name, the filled start
     * conditions, the end condition and the residual condition. columnRange sets the indentation
     * width and is passed on to each nested describe.
     */
    String describe(final SqlSession session, final int columnRange) {
        final StringBuffer sb = new StringBuffer();
        final StringBuffer indentation = new StringBuffer(columnRange);
        for (int i = 0; i < columnRange; i++) {
            indentation.append(' ');
        }
        sb.append("index=").append(index.getTable().name).append("\n");
        if (hasStartConditions()) {
            if (conditionCount > 0) {
                sb.append(indentation).append("start conditions=[");
                for (int i = 0; i < conditionCount; i++) {
                    // Null slots are skipped, and the start conditions are appended with no
                    // separator between them.
                    if (startConditions != null
                        && startConditions[i] != null) {
                        sb.append(startConditions[i].describe(session, columnRange));
                    }
                }
                sb.append("]\n");
            }
            if (this.endCondition != null) {
                final String end = this.endCondition.describe(session, columnRange);
                sb.append(indentation).append("end condition=[").append(end).append("]\n");
            }
        }

        if (otherCondition != null) {
            final String other = otherCondition.describe(session, columnRange);
            sb.append(indentation).append("other condition=[").append(other).append("]\n");
        }
        return sb.toString();
    }

    /**
     * Replaces each non-null start condition, start value, end, auxiliary, residual and pending
     * condition with the result of its own rebind against the given binding set and conditions.
     */
    public void rebind(final BindingSet queryContext, ColumnRef[] newConditions) {
        if (startConditions != null) {
            for (int i = 0; i < startConditions.length; i++) {
                if (startConditions[i] != null) {
                    startConditions[i] = startConditions[i].rebind(queryContext, newConditions);
                }
            }
        }

        if (startValues != null) {
            for (int i = 0; i < startValues.length; i++) {
                if (startValues[i]!= null) {
                    startValues[i] = startValues[i].rebind(queryContext, newConditions);
                }
            }
        }

        if (endCondition != null) {
            endCondition = endCondition.rebind(queryContext, newConditions);
        }

        if (auxCondition != null) {
            auxCondition = auxCondition.rebind(queryContext, newConditions);
        }

        if (otherCondition != null) {
            otherCondition = otherCondition.rebind(queryContext, newConditions);
        }

        if (pendingCondition != null) {
            pendingCondition = pendingCondition.rebind(queryContext, newConditions);
        }
    }

    /**
     * Only the residual and end conditions are walked; start conditions and start values are not.
     */
    public void collectReferences(final SqlSession session, final List<RelationLink> nexts, final BindingSet thisVar) {
        if (null != otherCondition) {
            otherCondition.collectReferences(session, nexts, thisVar);
        }
        if (null != endCondition) {
            endCondition.collectReferences(session, nexts, thisVar);
        }
    }
    
    /**
     * Visits the residual condition and then the end condition, the same two that
     * collectReferences walks.
     */
    public void visitPre(final SqlSession session, final JoinPlanner planner) {
        if (null != otherCondition) {
            otherCondition.visitPre(session, planner);
        }
        if (null != endCondition) {
            endCondition.visitPre(session, planner);
        }
    }

    /**
     * Mirrors visitPre in the same order, calling the post hook of each condition.
     */
    public void visitPost(final SqlSession session, final JoinPlanner planner) {
        if (null != otherCondition) {
            otherCondition.visitPost(session, planner);
        }
        if (null != endCondition) {
            endCondition.visitPost(session, planner);
        }
    }
    
}
