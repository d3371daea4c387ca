/*
 * Links two table cursors through a relationship that the catalog metadata reports for the two
 * columns of an equality join condition. createMatches turns one condition into one link per
 * candidate relationship. It orients each link by the relationship's source table and flags the
 * left-table column position the condition covers. The two-link constructor combines links by
 * joining their conditions and uniting their flags. sameAs compares such links, and removeMatch
 * takes from a list the first link navigable toward a given cursor.
 */
package com.ellefen.jdbc.sforce.phoenix.sql;

import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnSet;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaCatalog;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaMap;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaTable;
import java.util.ArrayList;
import java.util.List;

// a relationship between two joined tables, found from their join condition

public class RelationLink {
    public final ColumnSet relation;    //  relationship

    final BindingSet     leftTable;   //  nodes
    final BindingSet     rightTable;

    final ColumnRef condition;   //  join condition
    
    public final SelectTableCursor leftNode;    //  table cursor nodes
    public final SelectTableCursor rightNode;

    // columns of the left node, and which of them the link covers
    final int            columnCount;
    /**
     * One flag per column of the left cursor's table; null for links built by the six-argument
     * constructor.
     */
    final boolean[]      matched;

    /**
     * Sizes matched by the left cursor's column count and sets only position col, which must lie
     * in that range.
     */
    private RelationLink(BindingSet t1, BindingSet t2,
                             SelectTableCursor bd1,
                             SelectTableCursor bd2,
                             ColumnRef cond, ColumnSet r,
                             int col)
    {
        relation    = r;
        leftTable   = t1;
        rightTable  = t2;
        condition   = cond;
        leftNode    = bd1;
        rightNode   = bd2;
        columnCount = bd1.getTable().getColumnArray().length;
        matched     = new boolean[columnCount];
        matched[col] = true;
    }

    RelationLink(BindingSet t1, BindingSet t2,
                 SelectTableCursor bd1,
                 SelectTableCursor bd2,
                 ColumnRef cond, ColumnSet r)
    {
        relation    = r;
        leftTable   = t1;
        rightTable  = t2;
        condition   = cond;
        leftNode    = bd1;
        rightNode   = bd2;
        columnCount = bd1.getTable().getColumnArray().length;
        matched     = null;
    }

    RelationLink(RelationLink left, RelationLink right)
    {
        relation    = left.relation;
        leftTable   = left.leftTable;
        rightTable  = left.rightTable;
        // Conditions are combined under code 49 and coverage is the union, e.g. links covering {0}
        // and {2} give {0, 2}. The loop reads right.matched up to the left link's column count.
        condition   = new CompositeCondition(49,
            left.condition, right.condition);
        leftNode    = left.leftNode;
        rightNode   = left.rightNode;
        columnCount = left.columnCount;
        matched     = new boolean[left.columnCount];
        for (int i = 0; i < columnCount; ++i)
        {
            matched[i] = left.matched[i] || right.matched[i];
        }
    }

    /**
    * Create a list of matches between two tables.
    */
    public static java.util.List<RelationLink> createMatches(
        SqlSession session, BindingSet t1, BindingSet t2, ColumnRef condition) 
    {
        List<RelationLink> result = null;

        // Only equality conditions with column operands between two table cursors are considered;
        // anything else returns null rather than an empty list.
        boolean correctOpCode = condition.isEquality
            && condition.hasColumnOperands;

        if (!t1.isTableCursor() || !t2.isTableCursor() || !correctOpCode)
        {
            return result;
        }

        ColumnNode scr1 = null;
        if (condition.operands[0] instanceof ColumnNode) {
            scr1 = (ColumnNode)condition.operands[0];
        }

        ColumnNode scr2 = null;
        if (condition.operands[1] instanceof ColumnNode) {
            scr2 = (ColumnNode)condition.operands[1];
        }

        if (scr1 == null || scr2 == null) {
            return result;
        }

        ColumnNode cr1 = (ColumnNode)condition.operands[0];
        ColumnNode cr2 = (ColumnNode)condition.operands[1];

        SelectTableCursor bd1 = (SelectTableCursor)cr1.rangeVariable;
        SelectTableCursor bd2 = (SelectTableCursor)cr2.rangeVariable;

        ColumnBinding.Collation collation1 = bd1.getTable().collation;
        ColumnBinding.Collation collation2 = bd2.getTable().collation;

        // Both tables must share a catalog the database knows, because relationships are looked up
        // in that catalog's map.
        if (!collation1.catalog.equals(collation2.catalog)) {
            return result;
        }
        
        String dbName = collation1.catalog.name;
        MetaCatalog catalog = session.database.metaCatalogs.findCatalog(dbName);
        if (null == catalog) {
            return result;
        }

        MetaMap container = catalog.getMetaMap();

        MetaTable table1 = ((QueryContext)bd1.getTable()).metaTable;
        ColumnMetadata col1 = table1.findColumn(cr1.getColumnName());
        MetaTable table2 = ((QueryContext)bd2.getTable()).metaTable;
        ColumnMetadata col2 = table2.findColumn(cr2.getColumnName());
        List<ColumnSet> candidates = container.findRelations(
            table1, col1, table2, col2);

        if (null != candidates) {
            result = new ArrayList<>();

            for (ColumnSet r : candidates) {
                SelectTableCursor info1;
                SelectTableCursor info2;
                int column;

                // When the relationship's source is table1, bd1 becomes the left cursor; otherwise
                // the cursors and the column arguments are swapped.
                if (r.getSourceTable() == table1) {
                    info1 = bd1;
                    info2 = bd2;
                    column = r.getColumnPosition(col1, col2);
                } else {
                    info1 = bd2;
                    info2 = bd1;
                    column = r.getColumnPosition(col2, col1);
                }

                result.add(new RelationLink(
                    t1, t2, info1, info2, condition, r, column));
            }
        }

        // Null when no condition fits or findRelations returns null; otherwise a list with one
        // link per candidate.
        return result;
    }

    public static RelationLink removeMatch(
        List<RelationLink> source, SelectTableCursor otherBd, boolean left)
    {
        for (int c = 0; c < source.size(); ++c)
        {
            RelationLink lnk = (RelationLink)source.get(c);
            if (null == lnk)
            {
                continue;
            }

            // A link needs its relationship navigable in the requested direction. For the right
            // direction it is also rejected when otherBd is its right node and either
            // rightNode.leftJoin or leftNode.rightJoin is set.
            boolean useR = left
                ? lnk.relation.isLeftNavigable() 
                : lnk.relation.isRightNavigable();
            if (useR) {
                if (lnk.rightNode.leftJoin
                    && otherBd == lnk.rightNode
                    && !left)
                {
                    useR = false;
                } else if (lnk.leftNode.rightJoin
                           && otherBd == lnk.rightNode
                           && !left)
                {
                    useR = false;
                }
            }

            SelectTableCursor bdx = left ? lnk.leftNode : lnk.rightNode;
            if (useR
                && bdx == otherBd)
            {
                // Removes and returns the first qualifying link whose cursor on that side is
                // otherBd, shifting later entries; null entries are skipped.
                return (RelationLink)source.remove(c);
            }
        }
        return null;
    }

    public boolean sameAs(RelationLink other)
    {
        // Same relationship and same left and right bindings by identity, plus identical coverage
        // flags at every position.
        if ((relation != other.relation)
            || (leftTable != other.leftTable)
            || (rightTable != other.rightTable))
        {
            return false;
        }
        for (int i = 0; i < columnCount; ++i)
        {
            if (matched[i] != other.matched[i])
            {
                return false;
            }
        }
        return true;
    }
}
