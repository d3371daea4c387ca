/*
 * Models one table in a query's join tree, holding the selected columns of one cursor plus child
 * TableRowContext blocks built from the join conditions. Children are built by parseChildren.
 * Callers then address every column through a single flat index space: this block's own columns
 * come first, then each child's full column count in child order. Column lookup, filterability
 * checks, expression lookup and row filling all walk that layout recursively. Two pre-order passes
 * over the same tree run prepareIndex and then markIndexed on each block's cursor.
 */
package com.ellefen.jdbc.sforce.phoenix.api.query;

import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnSet;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaTable;
import com.ellefen.jdbc.sforce.phoenix.api.io.RecordSource;
import com.ellefen.jdbc.sforce.phoenix.sql.ExpressionNode;
import com.ellefen.jdbc.sforce.phoenix.sql.RelationLink;
import com.ellefen.jdbc.sforce.phoenix.sql.SelectTableCursor;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlSession;
import com.ellefen.jdbc.sforce.phoenix.sql.QueryContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for a query's root block and for the TableRowContext children nested under it; each
 * instance owns its own column list and child list.
 */
public abstract class QueryBlock
{
    static String   footprint = "$Revision$";

    /**
     * Taken from the query context at construction, so it describes the same table the cursor
     * reads.
     */
    final MetaTable		                table;
    final SelectTableCursor             source;

    private final QueryContext          context;

    /**
     * Public and mutable; every flat-index calculation depends on its size and order.
     */
    public ArrayList<ColumnMetadata>	columns	= new ArrayList<ColumnMetadata>();

    /**
     * Ordered child blocks; their order fixes where each child's columns start in the flat index
     * space.
     */
    private final ArrayList<TableRowContext> children   = new ArrayList<TableRowContext>();

    /**
     * Left and right join expressions; the copy constructor does not carry them over, so a copy
     * starts with both null.
     */
    protected Expression                leftSide;
    protected Expression                rightSide;

    private Object                      userData;

    /**
     * Reads the context from the cursor and casts it to QueryContext, so the cursor must hold one
     * whose table is already set.
     */
    protected QueryBlock(SelectTableCursor source)
    {
        context = (QueryContext) source.getQueryContext();
        table = context.table;
        this.source = source;
    }

    /**
     * The column list is cloned, which copies the list but not the ColumnMetadata objects, so both
     * blocks share column instances but can add columns independently; the context, table and
     * cursor are shared as is, and user data is not copied.
     */
    protected QueryBlock(QueryBlock from)
    {
        columns = (ArrayList<ColumnMetadata>) from.columns.clone();

        // Deep-copy children
        for (int i = 0; i < from.children.size(); i++)
        {
            TableRowContext trc = from.children.get(i);
            this.children.add(trc.copy());
        }

        this.context = from.context;
        this.table = from.table;
        this.source = from.source;
    }

    public void setUserData(Object data)
    {
        this.userData = data;
    }

    public Object getUserData()
    {
        return userData;
    }

    public MetaTable    getTable()
    {
        return table;
    }

    public QueryContext getContext()
    {
        return context;
    }

    public SelectTableCursor getSource()
    {
        return source;
    }

    /**
     * Repeatedly takes out of the shared joinConditions list a link that matches this block's
     * cursor and wraps it in a child block, until removeMatch returns null. Removing each link
     * means no link becomes two children. The next link is claimed before the new child recurses,
     * so the child only sees the links left after that.
     */
    public void parseChildren(List<RelationLink> joinConditions)
    {
        RelationLink rl = RelationLink.removeMatch(joinConditions, source, false);
        while (rl != null)
        {
            TableRowContext cr = new TableRowContext(rl.leftNode, rl.relation);
            children.add(cr);
            rl = RelationLink.removeMatch(joinConditions, source, false);
            cr.parseChildren(joinConditions);
        }

    }

    public void addChild(TableRowContext child)
    {
        children.add(child);
    }

    public TableRowContext getChild(int n)
    {
        return children.get(n);
    }

    public int getReferenceCount()
    {
        return children.size();
    }

    public void setLeftSide(Expression e)
    {
        this.leftSide = e;
    }

    public Expression getLeftSide()
    {
        return leftSide;
    }

    public void setRightSide(Expression e)
    {
        this.rightSide = e;
    }

    public Expression getRightSide()
    {
        return rightSide;
    }

    public void addColumn(ColumnMetadata column)
    {
        columns.add(column);
    }

    public int getColumnCount()
    {
        return columns.size();
    }

    public ColumnMetadata getColumn(int index)
    {
        return columns.get(index);
    }

    /**
     * Compares by reference, not by name, so an equal but distinct ColumnMetadata returns -1.
     */
    public int indexOfColumn(ColumnMetadata cmd)
    {
        for (int n=0, count = columns.size();  n < count;  n++)
        {
            if (cmd == columns.get(n))
                return n;
        }
        return -1;
    }

    public int countAllColumns()
    {
        // returns columns for this block plus columns for children and their children.

        int count = columns.size();
        for (int i = 0;  i < children.size();  i++)
        {
            count += children.get(i).countAllColumns();
        }
        return count;
    }

    /**
     * Returns a flat index or -1. A match in this block's own columns wins when the catalog and
     * schema resolve to its cursor. For each child, its flat result is shifted by the columns
     * before it. For example, with 3 own columns, a first child of 2 columns, and a hit at child
     * index 1 in the second child, the result is 3 + 2 + 1 = 6.
     */
    public int findColumnIndex(String catalog, String schema, String columnName)
    {
        // The columns in this block are first, followed by children
        int count = columns.size();

        // Search the root block for the query.
        if (source.findTable(catalog, schema) != null)
        {
            for (int n = 0; n < count; n++)
            {
                	if (columnName.equals(columns.get(n).getName()))		return n;
            }

        }

        // Search all the children blocks
        for (int i = 0;  i < children.size();  i++)
        {
            TableRowContext child = children.get(i);

            // Simple Search for each column name.
            int foundIndex = child.findColumnIndex(catalog, schema, columnName);
            if (foundIndex != -1)
            {
                // Offset the index by the columns that precede this child.
                foundIndex += count;

                return foundIndex;
            }

            // Column was not found by name.   However, it may
            // exist but not listed in the query.
            //
            // To check for this case, we must see if the column is a part of the
            // relationship.  If it is we return the index in the related table.
            //
            // First check if the catalog or schema names match

            SelectTableCursor stc = child.getSource();
            // Fallback for a column that is not selected but belongs to the child's related table.
            // The value from the child's index array is returned as is, without adding the
            // preceding column count.
            if (stc.findTable(catalog, schema) != null)
            {
                ColumnSet cmd = child.getTable2();
                int virtualColumns = cmd.getColumnCount();
                for (int n = 0; n < virtualColumns; n++)
                {
                    if (columnName.equals(cmd.getColumn(n).getName()))
                    {
                        int offset[] = child.getColumnIndexes();
                        return offset[n];
                    }
                }
            }

            // Count the number of columns in the child.
            count += child.countAllColumns();
        }

        return -1;
    }

    /**
     * Depth-first and in order: this block's cursor first, then each child subtree, and the first
     * match wins.
     */
    public SelectTableCursor findSource(String catalog, String schema)
    {
        // Search the root block for the query.
        if (source.findTable(catalog, schema) != null)
            return source;

        // Search all the children blocks
        for (int i = 0;  i < children.size();  i++)
        {
            TableRowContext child = children.get(i);

            SelectTableCursor foundSource = child.findSource(catalog, schema);
            if (foundSource != null)    return foundSource;
        }

        return null;
    }

    /**
     * Splits the flat index by the table's column count, not by this block's selected column
     * count, and then walks the children by their countAllColumns totals. An index past every
     * child gives false.
     */
    public boolean isColumnFilterable(int index)
    {
        if (index < table.getColumnCount())
        {
            ColumnMetadata cmd = table.getColumn(index);
            // A column is filterable only when the cursor has no filter yet and the column
            // metadata accepts operator code 30.
            return !source.hasFilter() && cmd.canFilterOperator(30);
        }

        // Remap index.
        index -= table.getColumnCount();

        for (int i = 0;  i < children.size();  i++)
        {
            TableRowContext child = children.get(i);

            int count = child.countAllColumns();
            if (index < count)
                return child.isColumnFilterable(index);

            index -= count;
        }
        return false;
    }

    /**
     * Uses the same flat layout as findColumnIndex. For example, with 4 own columns and children
     * of 2 and 5 columns, index 7 becomes 3, skips the first child (3 - 2 = 1) and resolves to
     * index 1 of the second child. An index beyond the total gives null.
     */
    public ExpressionNode getColumnExpression(int index)
    {
        if (index < columns.size())
        {
            ColumnMetadata cmd = columns.get(index);
    	    // The expression is looked up by the column's own index in the context, not by its
    	    // position in this block.
    	    return context.getExpressionNode(cmd.getIndex());
        }

        // Remap index.
        index -= columns.size();

        for (int i = 0;  i < children.size();  i++)
        {
            TableRowContext child = children.get(i);

            int count = child.countAllColumns();
            if (index < count)
                return child.getColumnExpression(index);

            index -= count;
        }
        return null;
    }


    /**
     * Appends cursors in pre-order, so the root's cursor comes before those of its descendants.
     */
    public void collectSources(ArrayList<SelectTableCursor> stcs)
    {
        stcs.add(source);
        for (int i =0; i < children.size(); i++)
        {
            children.get(i).collectSources(stcs);
        }
    }

    public void acceptVisitor(SqlSession session)
    {
        source.prepareIndex(session);

        for (int i = 0;  i < children.size(); i++)
        {
            TableRowContext child = children.get(i);
            child.acceptVisitor(session);
        }
    }

    /**
     * Each value at source position i is written to the slot for that column's name in the table,
     * so values must be sized for the table's columns, not the selected ones.
     */
    void fillRow(Object values[], RecordSource src)
    {
        for (int i = 0;  i < columns.size();  i++)
        {
            ColumnMetadata cmd = getColumn(i);
            values[table.getColumnNumber(cmd.getName())] = src.getData(i);
        }
    }

    /**
     * Second pre-order pass over the same tree, marking each cursor as indexed after prepareIndex
     * has run in acceptVisitor.
     */
    public void acceptVisitorFinal(SqlSession session)
    {
        source.markIndexed(session);

        for (int i = 0;  i < children.size(); i++)
        {
            TableRowContext child = children.get(i);
            child.acceptVisitorFinal(session);
        }
    }

}
