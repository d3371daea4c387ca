/*
 * Holds the cache options for one table: persistence, initial check, refresh mode and interval,
 * call limit, filter, and the referenced-table columns. Most options store a sentinel (0 or -1)
 * meaning "not set", and the getActual* methods turn that sentinel into a default. buildDdl writes
 * back only the options that were set, so a statement it builds reproduces the raw values rather
 * than the resolved defaults. copy, remap and differsFrom let callers clone settings, point them
 * at new metadata, and decide whether a change needs the cache rebuilt.
 */
package com.ellefen.jdbc.sforce.phoenix.api.core;

import com.ellefen.jdbc.sforce.phoenix.sql.SelectTableCursor;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlIdentifiers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CacheSettings {

    // FOOTPRINT ///////////////////////////////

    static String footprint = "$Revision$";

    // CONSTANTS /////////////////////////////

	public final static int PHASE_NONE   = 0;
	/**
	 * Phase values kept in the refresher's status; CacheRefresher also writes 3 and tests 4, which
	 * have no named constant here.
	 */
	public final static int PHASE_LOADED = 1;
	public final static int PHASE_READY  = 2;

	public final static int PERSIST_NONE      = 0;
	public final static int PERSIST_TEMPORARY = 1;
	public final static int PERSIST_MEMORY    = 2;
	public final static int PERSIST_DISK      = 3;
	
	public final static int INITIAL_CHECK_NONE               = 0;
	public final static int INITIAL_CHECK_FIRST_USE          = 1;
	public final static int INITIAL_CHECK_ON_FIRST_CONNECT   = 2;
	    
	/**
	 * REFRESH_AUTO defers to the table metadata's default mode and then to DEFAULT_REFRESH_MODE,
	 * as resolved in getActualRefreshMode.
	 */
	public final static int REFRESH_AUTO = 0;
	public final static int REFRESH_ONE_TRIP = 1;
	public final static int REFRESH_REPLACE = 2;
	public final static int REFRESH_DELTA = 3;
	public final static int REFRESH_FULL = 4;

	// default refresh interval
	public final static int DEFAULT_REFRESH_INTERVAL = 720; // 12 hours expressed in minutes
	
	/**
	 * Defaults used when the matching field holds its "not set" sentinel.
	 */
	private static final int DEFAULT_PERSISTENCE = PERSIST_MEMORY;
 	private static final int DEFAULT_INITIAL_CHECK = INITIAL_CHECK_FIRST_USE;
	private static final int DEFAULT_REFRESH_MODE           = REFRESH_FULL;                                                             
	private static final int DEFAULT_CALL_LIMIT             = 0;
	
    // FIELDS ////////////////////////////////

    private int refreshIntervalMinutes = -1; // -1 means not set; 720 minutes are used then.
    /**
     * Kept in step with refreshIntervalMinutes by setRefreshInterval; the default is 720 × 60 ×
     * 1000 = 43,200,000 ms.
     */
    private long refreshIntervalMillis = (long)DEFAULT_REFRESH_INTERVAL * 60 * 1000; // 12 hours
    /**
     * Zero means PERSIST_NONE, which getActualPersistence turns into PERSIST_MEMORY.
     */
    private int persistence = 0;
	private int initialCheck = 0;
	/**
	 * Zero is REFRESH_AUTO; buildDdl omits the mode in that case.
	 */
	private int refreshMode = 0;
	/**
	 * -1 means not set, and getActualCallLimit turns it into 0.
	 */
	private int callLimit = -1;
    
    public com.ellefen.jdbc.sforce.phoenix.sql.ColumnRef metaNative;
    public String filter;
    public boolean enabled = true;
    private SelectTableCursor owner;
    
	public com.ellefen.jdbc.sforce.phoenix.api.metadata.TableMetadata table;
	
	/**
	 * Maps each referenced table to a column descriptor; null means no references. Copies share
	 * this map, and differsFrom compares it by identity.
	 */
	private HashMap<com.ellefen.jdbc.sforce.phoenix.api.metadata.TableMetadata, com.ellefen.jdbc.sforce.phoenix.api.data.ColumnDescriptor> referencing;
	/**
	 * Shared by reference with every copy made by copy().
	 */
	private HashMap<com.ellefen.jdbc.sforce.phoenix.api.metadata.TableMetadata, SelectTableCursor> bindings;
	
	private boolean initialized;
	
    // CONSTRUCTOR ////////////////////////////
    
	public CacheSettings(com.ellefen.jdbc.sforce.phoenix.api.metadata.TableMetadata table) {this.table = table;}
	
	// REMAPPING AND COPYING //////////////////
	
	public void remap(com.ellefen.jdbc.sforce.phoenix.api.metadata.MetadataLookup mapper) {
		
		// Looks the table up again by schema name and table name in the new metadata.
		table = mapper.findTable(table.getSchema().getName(), table.getName());
		if (referencing != null) {
			// A new map is built rather than the old one changed, so copies that share the old map
			// keep it. Afterwards differsFrom sees different map identities and reports a rebuild.
			HashMap<com.ellefen.jdbc.sforce.phoenix.api.metadata.TableMetadata, com.ellefen.jdbc.sforce.phoenix.api.data.ColumnDescriptor> tempRef = new HashMap<com.ellefen.jdbc.sforce.phoenix.api.metadata.TableMetadata, com.ellefen.jdbc.sforce.phoenix.api.data.ColumnDescriptor>();
			Iterator j = referencing.entrySet().iterator();
			while (j.hasNext()) {
				Map.Entry ref = (Map.Entry)j.next();
				com.ellefen.jdbc.sforce.phoenix.api.metadata.TableMetadata mapTable = (com.ellefen.jdbc.sforce.phoenix.api.metadata.TableMetadata)ref.getKey();
				com.ellefen.jdbc.sforce.phoenix.api.data.ColumnDescriptor mapCol = (com.ellefen.jdbc.sforce.phoenix.api.data.ColumnDescriptor)ref.getValue();
				// Entries whose tables resolve to the same lookup result collapse into one, and
				// the one put last wins.
				tempRef.put(mapper.findTable(mapTable.getSchema().getName(), mapTable.getName()),
				            mapper.findColumn(mapCol.getName()));
			}
			referencing = tempRef;
		}
	}
	
	public CacheSettings copy() {
		// The initialized flag and metaNative are not carried over, so a copy starts
		// uninitialized. The referencing and bindings maps are shared, not duplicated.
		CacheSettings copy = new CacheSettings(table);
		copy.filter = filter;
		copy.refreshIntervalMinutes = refreshIntervalMinutes;	
		copy.refreshIntervalMillis = refreshIntervalMillis;
		copy.persistence = persistence;
		copy.initialCheck = initialCheck;
		copy.refreshMode = refreshMode;
		copy.callLimit = callLimit;
		copy.enabled = enabled;
		copy.owner = owner;
		copy.referencing = referencing;
		copy.bindings = bindings;
		return copy;
	}
	
	/**
	 * Only disk persistence, the filter and the referencing map identity decide a rebuild;
	 * interval, mode, call limit, initial check and enabled changes return false. For example,
	 * PERSIST_NONE versus PERSIST_TEMPORARY needs no rebuild, but either one versus PERSIST_DISK
	 * does.
	 */
	public boolean differsFrom(CacheSettings latch) {
		
		// A rebuild is needed when persistence switches to or from disk.
	
		if (latch.getActualPersistence() != this.getActualPersistence() &&
		    (latch.getActualPersistence() == PERSIST_DISK || this.getActualPersistence() == PERSIST_DISK)) {
			return true;
		}
		
		// A changed filter needs a rebuild.
		
		if ((latch.filter != this.filter) && 
			((this.filter == null) || (!this.filter.equals(latch.filter)))) {
			// Reached when the filters are different references and either this filter is null or
			// the strings differ. Two null filters are the same reference and skip this.
			return true;
		} 
		
		// Referencing maps are compared by identity.
		
		if (latch.referencing != this.referencing) {
			return true;
		}

		return false;
	}
	
    // PROPERTIES //////////////////////////////
    
	public void setRefreshMode(int refreshMode) {
		this.refreshMode = refreshMode;
	}
	
	public int getRefreshMode() {
	    return refreshMode;
	}
	
	/**
	 * A table default of REFRESH_AUTO falls through to REFRESH_FULL, so the result is never
	 * REFRESH_AUTO.
	 */
	public int getActualRefreshMode() {
		int mode;
		if (refreshMode == REFRESH_AUTO) {
			mode = table.getMetaNative().getDefaultRefreshMode();
			if (mode == REFRESH_AUTO) {
				mode = DEFAULT_REFRESH_MODE;
			}
		} else {
			mode = refreshMode;
		}
		return mode;			
	}
	
	public void setPersistence(int persistence) {
		this.persistence = persistence;
	}
	
	public int getPersistence() {
		return this.persistence;
	}
	
	public int getActualPersistence() {
		// PERSIST_NONE resolves to PERSIST_MEMORY; any other value, including unknown ones, is
		// returned as it is.
		return persistence==PERSIST_NONE ? DEFAULT_PERSISTENCE : persistence;
	}
	
	public void setCallLimit(int callLimit) {
		this.callLimit = callLimit;
	}
	
	public int getCallLimit() {
	    return callLimit;
	}
	
	public int getActualCallLimit() {
		int limit = (callLimit==-1 ? DEFAULT_CALL_LIMIT : callLimit);
		return limit;
	}
	
	public void setInitialCheck(int initialCheck) {
		this.initialCheck = initialCheck;
	}
	
	public int getInitialCheck() {
	    return initialCheck;
	}
	
	public int getActualInitialCheck() {
		// INITIAL_CHECK_NONE resolves to INITIAL_CHECK_FIRST_USE, so the resolved check is never
		// NONE.
		return initialCheck==INITIAL_CHECK_NONE ? DEFAULT_INITIAL_CHECK : initialCheck;
	}
	
    // Refresh interval handling:

    public void setRefreshInterval(int refreshInterval) {
        this.refreshIntervalMinutes = refreshInterval;
        int intervalMinutes = refreshIntervalMinutes == -1 ? DEFAULT_REFRESH_INTERVAL : refreshIntervalMinutes;
        // The cast to long keeps large values from overflowing int: 40,000 minutes gives
        // 2,400,000,000 ms, past the int range. Passing -1 restores the 720-minute default.
        refreshIntervalMillis = 60 * 1000 * (long)intervalMinutes;
    }
    
    public int getRefreshInterval() {
        return refreshIntervalMinutes;
    }
    
    public int getActualRefreshInterval() {
        return (refreshIntervalMinutes == -1 ? DEFAULT_REFRESH_INTERVAL : refreshIntervalMinutes);
    }
    
    long getRefreshIntervalMillis() {
        return (refreshIntervalMillis );
    }
    
    public HashMap<com.ellefen.jdbc.sforce.phoenix.api.metadata.TableMetadata, com.ellefen.jdbc.sforce.phoenix.api.data.ColumnDescriptor> getReferencing() {
	    return referencing;
	}
	
	public void setReferencing(HashMap<com.ellefen.jdbc.sforce.phoenix.api.metadata.TableMetadata, com.ellefen.jdbc.sforce.phoenix.api.data.ColumnDescriptor> referencing) {
	    this.referencing = referencing;
	}
	
    public HashMap<com.ellefen.jdbc.sforce.phoenix.api.metadata.TableMetadata, SelectTableCursor> getBindings() {
	    return bindings;
	}
	
	public void setBindings(HashMap<com.ellefen.jdbc.sforce.phoenix.api.metadata.TableMetadata, SelectTableCursor> bindings) {
	    this.bindings = bindings;
	}

	public void setOwner(SelectTableCursor owner) {
	    this.owner = owner;
	}
	
	public SelectTableCursor getOwner() {
	    return owner;
	}
	
    // ACCESSORS //////////////////////////////
    
	public boolean containsTable(com.ellefen.jdbc.sforce.phoenix.api.metadata.TableMetadata table) {
		// The cache's own table is matched by reference; referenced tables are matched through the
		// HashMap key lookup.
		if (table == this.table) {
			return true;
		}
		if (referencing != null) {
		    return referencing.containsKey(table);
		}
		return false;
	}
	
	/**
	 * The table text is appended exactly as passed, while referenced table and column names are
	 * quoted when the database requires it. For example, interval 60 with PERSIST_DISK on table
	 * ORDERS gives CREATE CACHE ON ORDERS REFRESH_INTERVAL 60 M PERSIST DISK.
	 */
	String buildDdl(String table) {
		StringBuilder ddl = new StringBuilder(128);
				
		ddl.append("CREATE").append(' ');
		ddl.append("CACHE").append(' ');
		ddl.append("ON").append(' ');
		ddl.append(table);
		
		if (referencing != null) {
			int ix = 0;
			ddl.append(' ').append("REFERENCING").append(' ').append("(");
			Iterator j = referencing.entrySet().iterator();
			while (j.hasNext()) {
				Map.Entry ref = (Map.Entry)j.next();
				com.ellefen.jdbc.sforce.phoenix.api.metadata.TableMetadata mapTable = (com.ellefen.jdbc.sforce.phoenix.api.metadata.TableMetadata)ref.getKey();
				com.ellefen.jdbc.sforce.phoenix.api.data.ColumnDescriptor mapCol = (com.ellefen.jdbc.sforce.phoenix.api.data.ColumnDescriptor)ref.getValue();
				com.ellefen.jdbc.sforce.phoenix.sql.Database db = mapTable.getSchema().getCatalog().getDataSource().getDatabase();
				if (ix != 0) {
					ddl.append(", ");
				}
				boolean bracket = SqlIdentifiers.needsQuoting(mapTable.getName(), db);
				if (bracket) {
					ddl.append("\"");
				}
				ddl.append(mapTable.getName());
				if (bracket) {
					ddl.append("\"");
				}
				ddl.append(".");
				bracket = SqlIdentifiers.needsQuoting(mapCol.getName(), db);
				if (bracket) {
					ddl.append("\"");
				}
				ddl.append(mapCol.getName());
				if (bracket) {
					ddl.append("\"");
				}
				ix++;
			}
			ddl.append(")");
		}
		
		int refresh = this.getRefreshInterval();
		// Only an explicitly set interval is written, so the -1 default stays implicit.
		if (refresh != -1) {		    
		    ddl.append(' ');
		    ddl.append("REFRESH_INTERVAL");
		    ddl.append(' ').append(refresh).append(' ').append("M");  // Minutes
		}
		
		int initial = this.getInitialCheck();
		if (initial != INITIAL_CHECK_NONE) {
			ddl.append(' ').append("INITIAL_CHECK").append(' ');
			// Any value other than ON_FIRST_CONNECT, including FIRST_USE, is written as FIRSTUSE.
			if (initial == INITIAL_CHECK_ON_FIRST_CONNECT) {
				ddl.append("ONFIRSTCONNECT");
			} else {
				ddl.append("FIRSTUSE");
			}
		}
				
		int persistent = this.getPersistence();
		if (persistent != PERSIST_NONE) {
			ddl.append(' ').append("PERSIST").append(' ');
			if (persistent == PERSIST_TEMPORARY) {
				ddl.append("TEMPORARY");
			} else if (persistent == PERSIST_DISK) {
				ddl.append("DISK");
			} else {	
				ddl.append("MEMORY");
			}
		}
		
		if (!enabled) {
			ddl.append(' ').append("ENABLED").append(' ').append("FALSE");
		}

		int limit= this.getCallLimit();
		if (limit != -1) {		    
		    ddl.append(' ');
		    ddl.append("CALL_LIMIT");
		    ddl.append(' ').append(limit);
		}
		
		int refreshMode = this.getRefreshMode();
		if (refreshMode != REFRESH_AUTO) {		    
		    ddl.append(' ');
		    ddl.append("REFRESH_MODE");
		    ddl.append(' ');
		    // The mode is written as its number, for example REFRESH_MODE 3 for delta.
		    ddl.append(refreshMode);
		}

		if (filter != null) {
			ddl.append(' ').append("FILTER").append(' ').append("(");
			// The filter text is appended exactly as given, inside parentheses.
			ddl.append(filter);
			ddl.append(")");
		}
		
		return ddl.toString();
	}
	
	public com.ellefen.jdbc.sforce.phoenix.api.metadata.TableMetadata getTable() {
		return table;
	}
	
	// setInitialized(...) - Set the initialized flag
	public void setInitialized(boolean initialized) {
       this.initialized = initialized;
	}

	// isInitialized() - Get the initialized flag
	public boolean isInitialized() {
       return initialized;
	}

}
