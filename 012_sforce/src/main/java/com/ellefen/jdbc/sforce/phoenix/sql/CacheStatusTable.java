/*
 * Builds rows for a metadata table from three sources: the cache settings and load state of each
 * cacheable table, the relationships each cached table declares, and the choice values of a report
 * procedure's parameters. Each fill method walks its source, takes a fresh array from
 * createRowData, fills its columns by position and hands it to insertRow with the caller's session
 * and store. The procedure fill first works out which procedure is meant. It reads literal values
 * compared against the PROCEDURE_NAME and PROCEDURE_SCHEM columns in the current query, then in
 * the session's condition nodes, and falls back to the session's schema.
 */
package com.ellefen.jdbc.sforce.phoenix.sql;

import com.ellefen.jdbc.sforce.phoenix.api.DriverErrors;
import com.ellefen.jdbc.sforce.phoenix.api.core.Cacheable;
import com.ellefen.jdbc.sforce.phoenix.api.core.CacheSettings;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnSet;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaTable;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ParameterDefinition;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ReportDefinition;
import com.ellefen.jdbc.sforce.phoenix.sql.dbinfo.TableInfo;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.ObjectIterator;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.ObjectList;
import com.ellefen.jdbc.sforce.phoenix.sql.persist.PersistentStore2;
import com.ellefen.jdbc.sforce.phoenix.sql.types.ColumnType;
import com.ellefen.jdbc.sforce.phoenix.sql.types.SqlTimestampValue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CacheStatusTable extends ColumnInfoList
{
    public CacheStatusTable(Database db, ColumnBinding.Collation collation)
    {
        super(db, collation, 1);
    }
  
    /** Add rows to the table to describe the status of cached tables. */
    public void fillCacheStatus(SqlSession session, PersistentStore2 store)
    {
        Database db = database;
        
        // Each object this iterator yields for kind 3 is cast to ColumnInfoList, so any other
        // object type here would throw ClassCastException.
        ObjectIterator iter = db.schemaManager.objectIterator(3);
        // One TableInfo is reused for every row; setTable rebinds it before getName is read, so
        // the name belongs to the table being visited.
        TableInfo localTable = new TableInfo();
        while (iter.hasNext())
        {
            ColumnInfoList ciList = (ColumnInfoList)iter.next();
            Cacheable c = ciList.getCacheable();
            CacheSettings cacheSettings = c.getCacheSettings();
            // A table gets a row only when its cacheable applies to this very list and has
            // settings; other tables are skipped silently.
            if (c.appliesTo(ciList) && cacheSettings != null)
            {
                localTable.setTable(ciList);
                Object[] data = createRowData();
                data[0] = db.getDefaultCatalog().name;
                data[1] = ciList.getSchema().name;
                data[2] = localTable.getName();
                // A relationship map, even an empty one, makes this REMOTE RELATIONAL; only a null
                // map gives REMOTE TABLE.
                data[3] = (cacheSettings.getRelationships() != null) ? "REMOTE RELATIONAL" : "REMOTE TABLE";
                data[4] = cacheSettings.getRefreshInterval();
                // Only initial-check value 1 maps to FIRSTUSE; every other value, including 0, is
                // shown as ONFIRSTCONNECT.
                data[5] = (cacheSettings.getInitialCheck() == 1) ? "FIRSTUSE" : "ONFIRSTCONNECT";
                String persistence = null;
                // Persistence codes 1 and 2 name TEMPORARY and MEMORY; any other code, including
                // unexpected ones, falls through to DISK.
                switch (cacheSettings.getPersistence())
                {
                case 1:
                    persistence = "TEMPORARY";
                    break;
                case 2:
                    persistence = "MEMORY";
                    break;
                default:
                    persistence = "DISK";
                    break;
                }
                data[6] = persistence;
                data[7] = cacheSettings.cacheSize;
                data[8] = cacheSettings.getMaxRows();
                data[9] = cacheSettings.getBatchSize();
                data[10] = cacheSettings.refreshFilter;
                Cacheable.LoadInfo lsi = c.getLoadInfo();
                // Column 11 keeps its createRowData default when there is no load info or the load
                // time is 0. Otherwise integer division by 1000 drops the last three digits, e.g.
                // 1234567 becomes 1234.
                if (lsi != null && lsi.lastLoadTime != 0)
                {
                    data[11] = new SqlTimestampValue(lsi.lastLoadTime / 1000);
                }
                // Missing load info counts as state 0, so such a table reads new rather than
                // unknown.
                int loadState = (lsi == null) ? 0 : lsi.loadState;

                switch (loadState)
                {
                case 0:
                    data[12] = "new";
                    break;

                case 1:
                    data[12] = "initialized";
                    break;

                case 2:
                    data[12] = "load aborted";
                    break;

                case 3:
                    data[12] = "invalid";
                    break;
                  
                case 4:
                    data[12] = "dirty";
                    break;

                // States outside 0 to 4 are shown as unknown instead of failing the fill.
                default:
                    data[12] = "unknown";
                    break;
                }

                insertRow(session, store, data);
            }
        }
    }
  
    /** Add rows to the table to describe the relationships of cached tables. */
    public void fillCacheEntries(SqlSession session, PersistentStore2 store)
    {
        Database db = database;
        
        ObjectIterator iter = db.schemaManager.objectIterator(3);
        TableInfo localTable = new TableInfo();
        while (iter.hasNext())
        {
            ColumnInfoList ciList = (ColumnInfoList)iter.next();
            Cacheable ca = ciList.getCacheable();
            CacheSettings cacheSettings = ca.getCacheSettings();
            // Same filter as fillCacheStatus, written as an early continue.
            if (!ca.appliesTo(ciList) || (cacheSettings == null))
            {
                continue;
            }
            // A table without a relationship map adds no rows; with a map it adds one row per
            // entry, naming the related table and the column set that links them.
            HashMap foreignKeys = cacheSettings.getRelationships();
            if (foreignKeys != null)
            {
                Iterator<HashMap.Entry<MetaTable, ColumnSet>> fit = foreignKeys.entrySet().iterator();
                
                while (fit.hasNext())
                {
                    Map.Entry<MetaTable, ColumnSet> entry = fit.next();
                    MetaTable table = entry.getKey();
                    ColumnSet columnSet = entry.getValue();
                  
                    localTable.setTable(ciList);
                    Object[] data = createRowData();
                    data[0] = db.getDefaultCatalog().name;
                    data[1] = ciList.getSchema().name;
                    data[2] = localTable.getName();
                    data[3] = table.getName();
                    data[4] = columnSet.getName();
                    insertRow(session, store, data);
                }
            }
        }
        // Marked filled after every table has been visited, even when no row was added.
        setFilled(true);
    }
  
    /** Add rows to the table to describe the choices of the procedure's parameters. */
    public void fillProcedureParams(SqlSession session, PersistentStore2 store)
    {
        // The table's own object name is the match name. findProcedure throws when no procedure
        // name is found; a null result (no such routine, or a first statement that is not a
        // report) leaves the table empty but still marked filled.
        ReportStatement s = findProcedure(session, getObjectName().name);
        if (s != null)
        {
            ReportDefinition def = s.getReport();
          
            // One row per parameter and choice pair: a parameter with three choices adds three
            // rows, one with no choices adds none.
            int plim = def.getParameterCount();
            for (int pi = 0; pi < plim; ++pi)
            {
                ParameterDefinition pd = def.getParameter(pi);
                int climit = pd.getChoiceCount();
                for (int ci = 0; ci < climit; ++ci)
                {
                    Object[] data = createRowData();
                    data[0] = database.getDefaultCatalog().name;
                    data[1] = s.getSchema().name;
                    data[2] = s.getObjectName().name;
                    data[3] = pd.getName();
                    data[4] = pd.getChoice(ci);
                    insertRow(session, store, data);
                }
            }
        }
        setFilled(true);
    }

  
    /** Find a procedure, given a name. */
    private ReportStatement findProcedure(SqlSession session, String matchName) {
        ReportStatement s = null;
        ObjectList queryColumns;
        ColumnRef mcr;

        // Attempt to figure out the name and schema of the procedure.
        String procName = null;
        String schemaName = null;
        
        // First source is the current statement, when it is a query; only its first cursor is
        // searched for the name and schema comparisons.
        Statement2 stmt = session.state.currentStatement;
        QueryStatement outerStatement = null;
        if (stmt instanceof QueryStatement) outerStatement = (QueryStatement)stmt;
        if (outerStatement != null)
        {
            QueryExpression outerQuery = outerStatement.queryExpression;
            if (outerQuery != null)
            {
                BindingSet[] cursors = outerQuery.getCursors();
                if (cursors != null && cursors.length > 0)
                {
                    procName = lookupNameFromColumn(session, matchName, "PROCEDURE_NAME", cursors[0]);
                    schemaName = lookupNameFromColumn(session, matchName, "PROCEDURE_SCHEM", cursors[0]);
                }
            }
        }
        
        // Second source, used only when the cursor gave no name: the session's condition nodes,
        // each cast to ColumnRef and scanned once per column name. Any schema found in the first
        // step is replaced here.
        if (procName == null)
        {
            // Look for the names in the query's conditions.
            queryColumns = session.state.getConditionNodes();
            if (queryColumns != null)
            {
                // Check for column matches in the condition(s).
                ArrayList list = new ArrayList();
                int ccount = queryColumns.size();
                for (int c = 0; c < ccount; ++c)
                {
                    mcr = (ColumnRef)queryColumns.get(c);
                    mcr.collectMatches(matchName, "PROCEDURE_NAME", list);
                }
                
                // Now look for a column value on the first match.
                procName = lookupNameInList(session, matchName, "PROCEDURE_NAME", list);
                // Clearing the list keeps the name matches out of the schema lookup.
                list.clear();                
                for (int c = 0; c < ccount; ++c) {
                    mcr = (ColumnRef)queryColumns.get(c);
                    mcr.collectMatches(matchName, "PROCEDURE_SCHEM", list);
                }
                schemaName = lookupNameInList(session, matchName, "PROCEDURE_SCHEM", list);
            }
        }
        // A missing name raises error 9269 carrying the match name and column, while a missing
        // schema falls back to the session's current schema.
        if (procName == null)
        {
            throw DriverErrors.createException(9269, new Object[]{matchName, "PROCEDURE_NAME"}); 
        }
        if (schemaName == null)
        {
            schemaName = session.schema.name;
        }

        // Now, find the procedure, so that we can obtain the ReportStatement.
        ExecutionPlan plan = database.schemaManager.findObject(procName, schemaName, 17);
        if (plan != null)
        {
            Statement2[] stmts = ((CompiledRoutine)plan).getStatements();
            if (stmts[0] instanceof ReportStatement)
            {
                s = (ReportStatement)stmts[0];
                ReportDefinition def = s.getReport();
                // Parameter info is loaded from data source 0 only while the definition reports it
                // uninitialised, so later calls reuse the loaded choices.
                if (!def.isParametersInitialized())
                {                    
                    session.dataIo.getDataSource(0).loadReportParameterInfo(def);
                }
            }
        }
        return s;
    }

    /**
     * Collects the cursor's references matching the name and column, then lets lookupNameInList
     * pull a value from them.
     */
    private String lookupNameFromColumn(SqlSession session, String matchName, String columnName, BindingSet cursor)
        throws SqlException {
        ArrayList crList = new ArrayList();
        cursor.collectMatches(matchName, columnName, crList);
        return lookupNameInList(session, matchName, columnName, crList);
    }
    
    /**
     * Each match is read as a two-argument reference. A pair is usable only when one argument has
     * type 2 and the other type 1, in either order.
     */
    private String lookupNameInList(SqlSession session, String matchName, String columnName, ArrayList crList) {
        // Now look for a column value on the first match.
        String ret = null;
        for (Iterator iter = crList.iterator(); iter.hasNext();)
        {
            ColumnRef mcr = (ColumnRef)iter.next();
            ColumnRef[] crs = (ColumnRef[])mcr.getArguments();
            int vindex = -1;
            int cindex = -1;
            // The type-2 argument is tested with matchesColumn and the type-1 argument supplies
            // the value; arguments typed [1, 2] give vindex 1 and cindex 0.
            if (crs[0].getType() == 2 && crs[1].getType() == 1) {
                vindex = 0;
                cindex = 1;
            } else if (crs[1].getType() == 2 && crs[0].getType() == 1) {
                vindex = 1;
                cindex = 0;
            }

            if (vindex != -1 && cindex != -1 && crs[vindex].matchesColumn(matchName, columnName)) {
                // The value is read as VARCHAR through data source 0 and returned at once when
                // non-null; a null value moves on to the next match, and if no match yields one
                // the result is null.
                ret = (String)(crs[cindex].getValue(session.dataIo.getDataSource(0), ColumnType.VARCHAR));
                if (ret != null) return ret;
            }
        }
        return ret;
    }
}
