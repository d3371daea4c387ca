/*
 * Loads and refreshes a cached copy of one table on behalf of a SelectTableCursor. refresh chooses
 * a path from the shared status phase and the refresh mode the data adapter reports, and each path
 * fills a RefreshState. runLoad copies that state onto the owner cursor, streams rows from the
 * cursor's navigator into the owner's column store, and marks the cache loaded. Every path reads
 * and writes status.phase and status.lastRefreshTime, and the order of those writes around runLoad
 * decides what the next refresh does after a failure.
 */
package com.ellefen.jdbc.sforce.phoenix.api.core;

import com.ellefen.jdbc.sforce.phoenix.sql.SelectTableCursor;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlSession;
import com.ellefen.jdbc.sforce.phoenix.sql.StatementInfo;
import com.ellefen.jdbc.sforce.phoenix.sql.ColumnInfoList;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlException;
import com.ellefen.jdbc.sforce.phoenix.sql.BindingSet;

import java.util.logging.Level;

public class CacheRefresher extends CacheRefresherBase {
    
    // INNER STUFF /////////////////////////
    
    private static class RefreshState {
        /**
         * Per-load options: runLoad copies reloadAll and reloadRows onto owner.query, replaceData
         * onto owner.forUpdate and lastRefreshTime onto owner.limit.
         */
        boolean reloadAll;
        boolean reloadRows;
        boolean replaceData;
        /**
         * Set only when a full load resumes; runLoad then stops at the first fetched row already
         * present in the store.
         */
        boolean checkOrdered;
        long lastRefreshTime;
        /**
         * Stays null except in full loads of tables that support ordering; runLoad passes it to
         * setOrderBy as it is.
         */
        com.ellefen.jdbc.sforce.phoenix.api.query.ColumnSpec query;
    }
    
    // CONSTRUCTOR /////////////////////////
    
    public CacheRefresher(CacheSettings settings, SelectTableCursor owner) {
        super(settings);
        this.owner = owner;
    }
    
    // OPERATIONS /////////////////////////
    
    @Override
    void refresh(SqlSession session, int cause, int actualOrActivationMode) throws SqlException {
        
        // Computed once so the log strings below are only built when FINER logging is on.
        boolean fine = session.logger.isLoggable(Level.FINER);
        
        // Any phase other than PHASE_LOADED or 4, including PHASE_NONE and PHASE_READY, goes
        // through a full (possibly resumed) load instead of a refresh.
        if (status.phase != CacheSettings.PHASE_LOADED && status.phase != 4) {

            if (fine) session.logger.finer("CACHEINIT(" + settings.table.getName() + ")");
            loadFull(session);
        }
        else {
            
            com.ellefen.jdbc.sforce.phoenix.api.io.AbstractDataAdapter adapter = session.getIoFor(settings.table);
            
            // The adapter resolves the mode from the caller's mode and these settings, so the
            // switch below sees the adapter's choice, not the raw argument.
            int mode = adapter.getActualRefreshMode(actualOrActivationMode, settings);

            if (fine) {
                String causestr;
                // Used only for the log line: 1 reads as connect, 0 as first use, and any other
                // value as an explicit command.
                switch (cause) {
                case 1:
                        causestr = "implicit from connect";
                    break;
                case 0:
                        causestr = "implicit from first use";
                    break;
                default:
                        causestr = "explicit from command";
                    break;
                }
                session.logger.finer("CACHEREFRESH(" + settings.table.getName() + ") "+
                                    "CAUSE: " + causestr + " MODE: " +  mode);
            }
            
            // Only FULL, REPLACE and DELTA have their own branch; REFRESH_AUTO (0),
            // REFRESH_ONE_TRIP (1) and any unknown value all fall to refreshOneTrip.
            switch (mode) {
            case CacheSettings.REFRESH_FULL:
                loadFull(session);
                break;
            case CacheSettings.REFRESH_REPLACE:
                refreshReplace(session);
                break;
            case CacheSettings.REFRESH_DELTA:
                refreshDelta(session);
                break;
            default:
                refreshOneTrip(session);
                break;
            }

        }
    }
    
    private void loadFull(SqlSession session) throws SqlException {
        
        com.ellefen.jdbc.sforce.phoenix.api.io.AbstractDataAdapter adapter = session.getIoFor(settings.table);
        
        boolean resume = false;
        RefreshState state = new RefreshState();
                
        // Only tables whose metadata can order by get a resumable load keyed on the first primary
        // key column.
        if (settings.table.getMetaNative().canDoOrderBy()) {

            // Resume only when a previous refresh time is known

            if (status.phase == CacheSettings.PHASE_READY && status.lastRefreshTime!=0) {
                resume = true;
                status.phase = 3;
                state.checkOrdered = true;
            }
            else {

                // The server time is read before the cache is cleared and loaded, and becomes the
                // stored refresh time.
                long actualResumeTime = adapter.getServerTime();

                // Reset
                status.phase = CacheSettings.PHASE_NONE;
                // Cleared while the phase is PHASE_NONE, so if clear throws, the next refresh
                // finds PHASE_NONE and starts a fresh full load.
                owner.tableDef.clear(session);

                // Set resumer
                status.lastRefreshTime = actualResumeTime;
                status.phase = CacheSettings.PHASE_READY;
            }
                        
            // Order the load by the first primary key column

            com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata[] pkcols = settings.table.getPrimaryKeyColumns();            
            // Needs at least one primary key column, since pkcols[0] is read without a length
            // check.
            state.query = new com.ellefen.jdbc.sforce.phoenix.api.query.ColumnSpec(pkcols[0], resume);

        }
        else {
            long actualResumeTime = adapter.getServerTime();
            
            // Reset
            status.phase = CacheSettings.PHASE_NONE;
            owner.tableDef.clear(session);
            
            // Set tracker
            status.lastRefreshTime = actualResumeTime;
            // Unlike the ordered branch, this sets phase 3, so a load that fails here is not
            // resumed: phase 3 is not PHASE_READY and the next load clears the cache again.
            status.phase = 3;
        }
        
        runLoad(session,state);
    }
    
    private void refreshDelta(SqlSession session) throws SqlException {

        long actualResumeTime = session.getIoFor(settings.table).getServerTime();

        // Prepares the table with the query criteria and the previous refresh time, before that
        // time is replaced below.
        owner.tableDef.prepareDelta(session, owner.query.getCriteria(), status.lastRefreshTime);
                
        RefreshState state = new RefreshState();
        state.lastRefreshTime = status.lastRefreshTime;
        runLoad(session,state);
        // Written only after runLoad returns, so a failed delta keeps the old time and the next
        // delta covers the same span again.
        status.lastRefreshTime = actualResumeTime;
    }

    private void refreshReplace(SqlSession session) throws SqlException {

        long actualResumeTime = session.getIoFor(settings.table).getServerTime();
        
        RefreshState state = new RefreshState();
        state.reloadAll = true;
        state.replaceData = true;
        state.lastRefreshTime = status.lastRefreshTime;

        runLoad(session,state);
        status.lastRefreshTime = actualResumeTime;
    }

    private void refreshOneTrip(SqlSession session) throws SqlException {
    
        com.ellefen.jdbc.sforce.phoenix.api.metadata.TableMetadata table = settings.table;
        
        if (table.getMetaNative().canDoRefreshOneTripForTable(table))  {
            // Reset to 0 so that, after the load, a nonzero value shows the load itself set a new
            // server time.
            owner.tableDef.lastServerTime = 0;
            
            RefreshState state = new RefreshState();
            state.reloadAll = true;
            state.reloadRows = true;
            state.replaceData = true;
            state.lastRefreshTime = status.lastRefreshTime;
            runLoad(session,state);
            
            long lastServerTime = owner.tableDef.lastServerTime; 
            // If the load left lastServerTime at 0, the previous refresh time is kept.
            if(0 != lastServerTime){
                status.lastRefreshTime = lastServerTime;
            }
        }
        else {
            // Tables without one-trip support fail here with a driver error naming REFRESH_MODE,
            // and nothing is loaded.
            throw com.ellefen.jdbc.sforce.phoenix.api.DriverErrors.create( 9087, new Object[] { "REFRESH_MODE"} );
        }    
    }
    
    private void runLoad(SqlSession session, RefreshState state) throws SqlException {
        
        // Run
        
        owner.query.reloadAll = state.reloadAll;
        owner.query.reloadRows = state.reloadRows;
        
        owner.forUpdate = state.replaceData;
        // The refresh timestamp travels to the cursor through its limit field; it is 0 for full
        // loads, which never set state.lastRefreshTime.
        owner.limit = state.lastRefreshTime;
        
        owner.query.setOrderBy(state.query);
                
        ColumnInfoList list = owner.getColumnInfoList();
        // Rows are inserted into the store opened from the owner's column list, and the resume
        // check below looks them up through that list's index.
        com.ellefen.jdbc.sforce.phoenix.sql.persist.PersistentStore2 rows = list.openStore(session);
        com.ellefen.jdbc.sforce.phoenix.sql.navigator.RowCursor navigator;
        
        owner.useIndexScan = true;

        // Set before openNavigator is called; with no matching binding this writes back the
        // cursor's own rowLimit.
        owner.rowLimit = resolveLimit(session);
        navigator = owner.openNavigator(session);
               
        // Walk Results...
       
        try {
            while (navigator.next()) {
                Object[] data = navigator.getRow();
                // When resuming, an ordered load stops at the first fetched row the index already
                // finds. For example, if keys 1 to 5 are cached and the server returns 6, 7 and
                // then 1, the rows 6 and 7 are inserted and the walk stops at 1.
                if (state.checkOrdered &&
                    list.getIndex().lookup(session,rows,data).hasNext()) {
                    break;
                }
                list.insertRow(session,rows,data);
            }
        }
        finally {
            // Released in finally so the navigator is freed even when next, getRow or insertRow
            // throws.
            navigator.release();
        }

        // Reached only if the walk ends without an exception. After a failure the phase keeps the
        // value loadFull set: PHASE_READY makes the next refresh resume, while 3 makes it clear
        // and reload.
        status.phase = CacheSettings.PHASE_LOADED;
    }
    
    /**
     * Returns the row limit of the first statement binding whose table key equals the owner's
     * table key, or the owner's current rowLimit when bindings is null or nothing matches.
     */
    private int resolveLimit(SqlSession session) {
        
        int limit = owner.rowLimit;
        StatementInfo inf = (StatementInfo)session.state.statementInfo;

        // Use the bound limit for this cursor's table, if there is one.
        
        BindingSet[] bindings = inf.bindings;
        if (bindings != null) {
            for(BindingSet binding : bindings) {
                if (binding.tableDef.getKey().equals(owner.tableDef.getKey())) { 
                    limit = binding.rowLimit;
                    break;
                }
            }
        }
        
        // Return It
        
        return limit;
    }
        
    // FIELDS //////////////////////////////
    
    private final SelectTableCursor owner;
}
