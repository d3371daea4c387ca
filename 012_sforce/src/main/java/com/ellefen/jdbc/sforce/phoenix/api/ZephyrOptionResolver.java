/*
 * Picks the endpoints that serve a query, using the subclass's resolveWithOptions. The first
 * attempt passes a shared option map. If that attempt returns null, a second attempt runs with the
 * session's default query options, to which each target column's non-null default value is added
 * under its meta path string. A null or empty outcome is reported as null, and throwIfAbsent makes
 * a null outcome throw the session's path error. Every visitor callback is a no-op, so subclasses
 * override only the node types they inspect.
 */
package com.ellefen.jdbc.sforce.phoenix.api;

import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaColumn;
import com.ellefen.jdbc.sforce.phoenix.api.query.AndNode;
import com.ellefen.jdbc.sforce.phoenix.api.query.BindingNode;
import com.ellefen.jdbc.sforce.phoenix.api.query.ColumnNode;
import com.ellefen.jdbc.sforce.phoenix.api.query.CompositeNode;
import com.ellefen.jdbc.sforce.phoenix.api.query.DistinctNode;
import com.ellefen.jdbc.sforce.phoenix.api.query.OperandNode;
import com.ellefen.jdbc.sforce.phoenix.api.query.OrderByNode;
import com.ellefen.jdbc.sforce.phoenix.api.query.ProjectionNode;
import com.ellefen.jdbc.sforce.phoenix.api.query.Query;
import com.ellefen.jdbc.sforce.phoenix.api.query.SourceNode;
import com.ellefen.jdbc.sforce.phoenix.api.query.ValueNode;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.Endpoint;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for resolving the endpoints of a query from a set of options.
 * <p>
 * Derived classes implement {@link #resolveWithOptions}; resolution is retried with the default values of the
 * query's columns when the first attempt finds nothing.
 */
public abstract class ZephyrOptionResolver extends com.ellefen.jdbc.sforce.phoenix.api.query.QueryVisitor {

    /**
     * Nothing in this class writes to this map, so every first attempt, from any instance,
     * receives the same empty map.
     */
    private static final Map<String, String> baseOptions = new HashMap<>();

    public final Endpoint resolveFirst(AbstractRestSession session,
                                       Query query,
                                       Map<MetaColumn, Object> values,
                                       Endpoint[] endpoints,
                                       boolean throwIfAbsent) {
        Endpoint[] descriptors = resolveAll(session, query, values, endpoints, throwIfAbsent);
        // Only the first endpoint is kept; resolveAll already maps an empty array to null.
        return (descriptors == null || descriptors.length == 0) ? null : descriptors[0];
    }

    public final Endpoint[] resolveAll(AbstractRestSession session,
                                       Query query,
                                       Map<MetaColumn, Object> values,
                                       Endpoint[] endpoints,
                                       boolean throwIfAbsent) {
        Endpoint[] result;

        // first try to resolve without defaulted properties...
        result = resolveWithOptions(session, query, values, endpoints, baseOptions);

        // nothing found: redo resolution with the columns' default values
        if (result == null) {
            Map options = session.getDefaultQueryOptions();
            for (MetaColumn column : query.getTarget().getColumns()) {
                if (column.getDefaultValue() != null) {
                    // Values pass through defaultValueOf, so subclasses can change how a column
                    // default appears as an option.
                    options.put(column.getMetaPath().asString(), defaultValueOf(column));
                }
            }
            result = resolveWithOptions(session, query, values, endpoints, options);
        }

        if (result == null && throwIfAbsent) {
            // Raised only when both attempts returned null.
            throw session.getError().pathError(query.getTarget(), endpoints);
        }

        return result == null || result.length == 0 ? null : result;
    }

    protected String defaultValueOf(MetaColumn column) {
        return column.getDefaultValue();
    }

    protected abstract Endpoint[] resolveWithOptions(AbstractRestSession session,
                                                     Query query,
                                                     Map<MetaColumn, Object> values,
                                                     Endpoint[] endpoints,
                                                     Map<String, String> options);

    /**
     * Looks for the characters that make a string a LIKE pattern: %, _ or backslash. For example,
     * "a_b" returns true and "abc" returns false. A null string throws NullPointerException.
     */
    protected static boolean containsLikeWildcard(String string) {
        for (int i = 0; i < string.length(); i++) {
            char ch = string.charAt(i);
            if (ch == '%' || ch == '_' || ch == '\\') {
                return true;
            }
        }
        return false;
    }

    @Override
    public void visit(AndNode and) {}

    @Override
    public void visit(CompositeNode composite) {}

    @Override
    public void visit(ValueNode value) {}

    @Override
    public void visit(SourceNode source) {}

    @Override
    public void visit(OrderByNode orderBy) {}

    @Override
    public void visit(DistinctNode distinct) {}

    @Override
    public void visit(ProjectionNode projection) {}

    @Override
    public void visit(BindingNode binding) {}

    @Override
    public void visit(ColumnNode column) {}

    @Override
    public void visit(OperandNode operand) {}
}
