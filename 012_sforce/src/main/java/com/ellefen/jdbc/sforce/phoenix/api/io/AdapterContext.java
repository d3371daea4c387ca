/*
 * Keeps the data adapters registered for one connection, both in registration order and by
 * registration name, and finds them by that name, by each adapter's metaMap name, by a table's
 * catalog name or by position. It also holds the current CallGovernor, which callers can swap for
 * a temporary one and later put back. Warnings are held here until an owner SqlSession is set, and
 * from then on they go straight to that session.
 */
package com.ellefen.jdbc.sforce.phoenix.api.io;

import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.Marker;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaTable;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlException;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlSession;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.ObjectList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class AdapterContext implements Marker {
    private final ArrayList<AbstractDataAdapter> sessions = new ArrayList<>();
    private final HashMap<String, AbstractDataAdapter> sessionsByName = new HashMap<>();
    private CallGovernor callGovernor = new CallGovernor();
    private SqlSession ownerSession;
    private final Logger logger;
    ObjectList warnings;
    static String footprint = "$Revision$";

    public AdapterContext(String name) {
        this.logger = Logger.getLogger("datadirect.cloud.adapter." + name);
    }

    /**
     * Registering a name twice replaces the map entry but leaves both adapters in the list, so
     * getSessionCount counts both.
     */
    public void register(AbstractDataAdapter session, String name) {
        this.sessions.add(session);
        this.sessionsByName.put(name, session);
    }

    public AbstractDataAdapter getSession(String name) {
        return this.sessionsByName.get(name);
    }

    /**
     * Unlike getSession, this matches each adapter's metaMap name rather than its registration
     * name, and returns the first match in registration order or null.
     */
    public AbstractDataAdapter findSessionByName(String name) {
        AbstractDataAdapter session = null;
        int i = 0;

        for(int len = this.sessions.size(); i < len; ++i) {
            AbstractDataAdapter s = this.sessions.get(i);
            if(s.metaMap.getName().equals(name)) {
                session = s;
                break;
            }
        }

        return session;
    }

    public AbstractDataAdapter getSessionForTable(MetaTable table) {
        String sessionName = table.getCatalog().getName();
        return this.sessionsByName.get(sessionName);
    }

    public int getSessionCount() {
        return this.sessions.size();
    }

    public Logger getLogger() {
        return this.logger;
    }

    public AbstractDataAdapter getSessionAt(int index) {
        return this.sessions.get(index);
    }

    /**
     * Once a non-null owner is set, addWarning forwards instead of recording, so the loop below
     * moves every held warning to the owner and empties the local list.
     */
    public void setOwnerSession(SqlSession connection) {
        this.ownerSession = connection;
        if(this.ownerSession != null) {
            // hand warnings collected so far over to the owning session
            SqlException[] ws = this.drainWarnings();

            for(SqlException w : ws) {
                this.addWarning(w);
            }
        }

    }

    public SqlSession getOwnerSession() {
        return this.ownerSession;
    }

    /**
     * The returned object is the previous governor and must be passed back unchanged to
     * restoreCallGovernor; the new governor starts with a call count of zero.
     */
    public Object swapCallGovernor(int maxCalls, int timeout) {
        CallGovernor oldGovernor = this.callGovernor;
        this.callGovernor = new CallGovernor();
        this.callGovernor.setMaxCalls(maxCalls);
        this.callGovernor.setTimeout(timeout);
        return oldGovernor;
    }

    public void restoreCallGovernor(Object x) {
        this.callGovernor = (CallGovernor)x;
    }

    public CallGovernor getCallGovernor() {
        return this.callGovernor;
    }

    public void setMaxCalls(int maxCalls) {
        this.callGovernor.setMaxCalls(maxCalls);
    }

    public void setTimeout(int timeout) {
        this.callGovernor.setTimeout(timeout);
    }

    public void setCallCount(int x) {
        this.callGovernor.setCallCount(x);
    }

    public int getCallCount() {
        return this.callGovernor.getCallCount();
    }

    /**
     * Delegates to the first registered adapter, so at least one must be registered or
     * ArrayList.get throws IndexOutOfBoundsException.
     */
    public int checkServiceStmtCallLimit(int minimum) throws SqlException {
        return this.getSessionAt(0).checkServiceStmtCallLimit(minimum);
    }

    public void recordWarning(ApiException w) {
        int index;
        // keep at most ten warnings, dropping the oldest
        if(this.warnings == null) {
            this.warnings = new ObjectList();
        } else if(this.warnings.size() > 9) {
            this.warnings.removeFirst();
        }

        // A warning already held, as found by indexOf, is removed and re-added at the end, so a
        // repeat moves to the newest place instead of taking a second slot.
        index = this.warnings.indexOf(w);
        if(index >= 0) {
            this.warnings.remove(index);
        }

        this.warnings.add(w);
    }

    public SqlException[] drainWarnings() {
        SqlException[] ret;
        if(this.warnings == null) {
            ret = SqlException.EMPTY_ARRAY;
        } else {
            ret = new SqlException[this.warnings.size()];
            this.warnings.toArray(ret);
            this.warnings.clear();
        }

        return ret;
    }

    public void addWarning(ApiException w) {
        if(this.ownerSession != null) {
            this.ownerSession.addWarning(w);
        } else {
            this.recordWarning(w);
        }

    }
}
