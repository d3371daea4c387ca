/*
 * Supplies the connection class behind FakeDriver, whose impl connection and statements append
 * each hook call to one shared log so tests can check the order of calls across objects. It
 * registers four connection properties with defaults. Each FakeImplStatement logs its native SQL
 * with the first parameter set and reports one result per execute. That result is a one-row result
 * set for queries and an update count of 1 otherwise.
 */
package com.ellefen.jdbc.base;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Connection of FakeDriver. Its impl objects write each hook call to log; a statement's SQL
 * "SELECT ..." gives one row per value of the first parameter set (or the row {"a"}), other SQL an
 * update count of 1.
 */
public class FakeConnection extends BaseConnection
{
    /**
     * The same list is handed to every FakeImplStatement, so the connection's and the statements'
     * entries interleave in call order.
     */
    final List log = new ArrayList();

    /**
     * BaseDriverTest relies on these names and defaults: portNumber falls back to "1234",
     * collectionId to "NULLID" and user to the empty string.
     */
    protected void getImplPropertyInfo(BaseDriverPropertyInfos infos)
    {
        infos.put("ServerName", "Server", null, null, false);
        infos.put("portNumber", "Port", "1234", null, false);
        infos.put("collectionId", "Collection", "NULLID", null, false);
        infos.put("user", "User", "", null, true);
    }

    protected BaseImplConnection createImplConnection(BaseConnectionProperties props)
    {
        return new BaseImplConnection() {
            public void open() { log.add("open"); }
            public void close() { log.add("close"); }
            // Every statement type and concurrency gets the same fake, which writes into this
            // connection's log.
            protected BaseImplStatement createImplStatement(int type, int concurrency)
            {
                return new FakeImplStatement(log);
            }
            protected void startManualTransactionMode() { log.add("manual"); }
            protected void commitTransaction() { log.add("commit"); }
            protected void rollbackTransaction() { log.add("rollback"); }
            public void endUnitOfWork() { log.add("endUnitOfWork"); }
            protected void setSavepoint(String name) { log.add("savepoint " + name); }
            protected void rollbackTransaction(String name) { log.add("rollbackTo " + name); }
            protected void implicitReleaseSavepoint(String name) { log.add("implicitRelease " + name); }
        };
    }

    public BaseImplDatabaseMetaData createImplDatabaseMetaData(BaseConnectionProperties props)
    {
        return null;
    }

    public BaseEscapeTranslator createEscapeTranslator()
    {
        // No methods are overridden, so statements use the base's default escape translation.
        return new BaseEscapeTranslator() {
        };
    }

    static class FakeImplStatement extends BaseImplStatement
    {
        private List log;
        private int pending;

        FakeImplStatement(List log)
        {
            this.log = log;
        }

        /**
         * Logs "execute" with the native SQL and, when parameters are set, the values of the first
         * set in brackets. For example, INSERT with 1 and "x" logs "[1,x]". It then queues either
         * a result set or an update count, depending on whether the SQL is a query.
         */
        public void execute() throws SQLException
        {
            StringBuffer entry = new StringBuffer("execute " + sql.getNativeSQL());
            for (int i = 1; parameters != null && i <= parameters.count(); i++) {
                entry.append(i == 1 ? " [" : ",").append(parameters.get(i, 1).data);
            }
            log.add(entry.append(parameters != null && parameters.count() > 0 ? "]" : "").toString());
            pending = sql.isQuery() ? RESULT_SET : RESULT_COUNT;
        }

        public int getNextResultType()
        {
            // Hands out the pending result once and then reports RESULT_NONE, so the base sees
            // exactly one result per execute.
            int t = pending;
            pending = RESULT_NONE;
            return t;
        }

        public BaseImplResultSet getNextResultSet()
        {
            BaseColumns columns = new BaseColumns();
            columns.add(BaseImplStaticResultSet.column("V", java.sql.Types.VARCHAR));
            List rows = new ArrayList();
            // Without parameters the single row is "a"; otherwise it is the first parameter's
            // value from the first set.
            rows.add(new Object[] { parameters == null ? "a" : String.valueOf(parameters.get(1, 1).data) });
            return new BaseImplStaticResultSet(columns, rows);
        }

        public int getUpdateCount()
        {
            return 1;
        }

        public void close()
        {
            log.add("close statement");
        }
    }
}
