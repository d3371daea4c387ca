/*
 * Collects JoinGroup candidates for one query specification and runs the first satisfied one.
 * prepare hands this planner to every table cursor's onInsert, then to every cursor's onDelete. It
 * then keeps the pending groups that report themselves satisfied. linkRows turns a pair of column
 * nodes into groups for both directions, addGroup deduplicates or merges them, and notifyRow
 * forwards column reports to all pending groups. isJoinable and execute read readyGroups, so
 * prepare must run before them.
 */
package com.ellefen.jdbc.sforce.phoenix.sql;

import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnAlias;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
* Collects join groups between the tables of a query.
*/
public class JoinPlanner 
{
    private final QuerySpecification relation;
    private List<JoinGroup> pendingGroups = new ArrayList<JoinGroup>();
    /**
     * Set by prepare and null before that.
     */
    private List<JoinGroup> readyGroups;

    JoinPlanner(QuerySpecification rel)
    {
        relation = rel;
    }

    void prepare(SqlSession session)
    {
        for (BindingSet bset : relation.rangeTables)
        {
            if (bset.isTableCursor())
            {
                ((SelectTableCursor)bset).onInsert(session, this);
            }
        }
        // The second pass starts only after every cursor has seen the first.
        for (BindingSet bset : relation.rangeTables)
        {
            if (bset.isTableCursor())
            {
                ((SelectTableCursor)bset).onDelete(session, this);
            }
        }

        readyGroups = pendingGroups.stream()
            .filter(g -> g.isSatisfied(session))
            .collect(Collectors.toList());
    }
    
    boolean isJoinable(SqlSession session)
    {
        if (readyGroups.isEmpty())
        {
            return false;
        }
        // Joining is attempted only with exactly two range tables and at least one ready group.
        if (relation.rangeTables.length != 2)
        {
            return false;
        }
        return true;
    }
    
    void execute(SqlSession session)
    {
        // Runs only the first ready group, which keeps the order in which groups were first added.
        JoinGroup joinGroup = readyGroups.get(0);
        joinGroup.execute(session);
    }

    void addGroup(JoinGroup newGroup)
    {
        // A group equal to an existing one is dropped; one sharing cursors and key row is merged
        // into the first such group; otherwise it is appended.
        for (JoinGroup nextGroup : pendingGroups)
        {
            if (nextGroup.sameGroup(newGroup))
            {
                return;
            }
            if (nextGroup.isCompatible(newGroup))
            {
                nextGroup.mergeFrom(newGroup);
                return;
            }
        }
        pendingGroups.add(newGroup);
    }

    void linkRows(SqlSession session, ColumnNode newCursor, ColumnNode oldCursor)
    {
        SelectTableCursor newNode = newCursor.getTableCursor();
        SelectTableCursor oldNode = oldCursor.getTableCursor();

        // Pairs that lack two distinct table cursors add nothing, e.g. two columns of the same
        // cursor.
        if ((newNode == null) || (oldNode == null) || (newNode == oldNode)) 
        {
            return;
        }

        // find matching nodes for old table
        ColumnMetadata newInfo = newNode.tableDef.metaTable.findColumn(newCursor.columnName);
        ColumnMetadata oldInfo = oldNode.tableDef.metaTable.findColumn(oldCursor.columnName);

        // add join groups to collection
        collectGroups(session, newNode, newInfo, oldNode, oldInfo);

        // add join groups to collection
        collectGroups(session, oldNode, oldInfo, newNode, newInfo);
    }

    void notifyRow(SqlSession session, ColumnNode row)
    {
        for (JoinGroup group : pendingGroups)
        {
            group.onRowChanged(session, row);
        }
    }

    private void collectGroups(SqlSession session, SelectTableCursor newNode, ColumnMetadata newInfo, 
        SelectTableCursor oldNode, ColumnMetadata oldInfo)
    {
        // for each key in old table
        for (List<ColumnAlias> keyRow : oldNode.getKeyRows(session))
        {
            // if column matches
            for (ColumnAlias joinKey : keyRow)
            {
                if (joinKey.getColumn() == oldInfo)
                {
                    // add join group to collection
                    addGroup(new JoinGroup(newNode, oldNode, newInfo, oldInfo, keyRow));
                }
            }
        }
    }
}
