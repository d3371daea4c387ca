package com.ellefen.jdbc.db2;

import com.ellefen.jdbc.base.BaseColumns;
import com.ellefen.jdbc.base.BaseData;
import com.ellefen.jdbc.base.BaseExceptions;
import com.ellefen.jdbc.base.BaseImplResultSet;
import com.ellefen.jdbc.base.BaseImplStatement;
import com.ellefen.jdbc.base.BaseParameters;
import com.ellefen.jdbc.db2.drda.DRDAByteOrderedDataReader;
import com.ellefen.jdbc.db2.drda.DRDAByteOrderedDataWriter;
import com.ellefen.jdbc.db2.drda.DRDACommunication;
import com.ellefen.jdbc.db2.drda.DRDAExecuteStatementRequest;
import com.ellefen.jdbc.db2.drda.DRDAPkgNamCsn;
import com.ellefen.jdbc.db2.drda.DRDAQueryStatementRequest;
import com.ellefen.jdbc.db2.drda.DRDARequest;
import com.ellefen.jdbc.db2.drda.DRDAStatementRequest;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

/**
 * The statement layer over DRDA. Each statement works in a section of the default package:
 * queries go as PRPSQLSTT + OPNQRY (the rows come back in query blocks), other statements as
 * EXCSQLIMM, or PRPSQLSTT (with an input describe) + EXCSQLSTT when prepared. In auto-commit an
 * RDBCMM is chained to the statement (to the CLSQRY for a query or a procedure's result set; after
 * a prepared call without one, an RDBCMM of its own).
 */
public class DB2ImplStatement extends BaseImplStatement
{
    private static String footprint = "$Revision:   3.0.0.0  $"; //nonrlsstrip

    public DB2ImplConnection implConn;
    public DRDACommunication comm;
    DRDAByteOrderedDataReader reader;
    DRDAByteOrderedDataWriter writer;

    // the package section the statement works in (sectionNumber 0: none held)
    public DRDAPkgNamCsn packageConsistencyToken;
    // the request of the last execution, and its result sets
    public DRDAStatementRequest request;
    public DB2ImplResultSet resultSet;
    public DB2ImplResultSet[] resultSetArray;

    public boolean isCursorSelect;
    public boolean isStoredProc;
    // a {call} escape as DB2EscapeTranslator found it
    public String procedureName;
    public String procedureParamList;
    public boolean hasReturnValue;
    public String storedFunctionSQL;
    boolean holdCursors;
    String addToCreateTable;

    // what prepare learnt: the statement text it prepared, its result columns, parameter types
    String preparedSQL;
    BaseColumns preparedColumns;
    int[] describedParamTypes;

    // the result of the last execution that getNextResultType has not yet given
    int pendingResultType = RESULT_NONE;
    int updateCount = -1;

    public DB2ImplStatement(DB2ImplConnection implConn, int type, int concurrency, BaseExceptions exceptions)
    {
        super(type, concurrency, exceptions);
        this.implConn = implConn;
        this.comm = implConn.comm;
    }

    public void setCursorHoldability(Boolean hold) { holdCursors = hold.booleanValue(); }

    public void setAddToCreateTable(String addToCreateTable) { this.addToCreateTable = addToCreateTable; }

    public void setReader(DRDAByteOrderedDataReader reader) { this.reader = reader; }

    public void setWriter(DRDAByteOrderedDataWriter writer) { this.writer = writer; }

    /** True when no parameter set waits to be executed (no batch pending). */
    public boolean isParameterSetsEmpty()
    {
        return parameters == null || parameters.getSetCount() <= 1;
    }

    /**
     * The SQL as sent: escapes translated ({? = call} without its return value, which comes back
     * in the SQLCA), CREATE TABLE extended, newlines stripped.
     */
    String statementText() throws SQLException
    {
        String text = sql.hasReturnValue() ? storedFunctionSQL : sql.getNativeSQL();
        if (addToCreateTable != null && sql.getFirstKeyword().equals("CREATE")
                && text.trim().toUpperCase().matches("CREATE\\s+TABLE\\b[\\s\\S]*")) {
            text = text + " " + addToCreateTable;
        }
        if (implConn.stripNewlines == null || Boolean.valueOf(implConn.stripNewlines).booleanValue()) {
            text = text.replace('\r', ' ').replace('\n', ' ');
        }
        return text;
    }

    /** Takes a section of the package when the statement holds none. */
    private void ensureSection() throws SQLException
    {
        if (packageConsistencyToken == null || packageConsistencyToken.sectionNumber == 0) {
            int section = comm.packageManager.getAvailableSectionNumber(preparedSQL != null, holdCursors);
            packageConsistencyToken = new DRDAPkgNamCsn(implConn.databaseName, implConn.collectionId,
                    comm.packageManager.getPackageName(holdCursors), section, null);
            preparedSQL = null;
        }
    }

    private void releaseSection()
    {
        if (packageConsistencyToken != null && packageConsistencyToken.sectionNumber != 0) {
            comm.packageManager.freeThisSectionNumber(packageConsistencyToken);
            packageConsistencyToken.sectionNumber = 0;
        }
        preparedSQL = null;
    }

    public void setSQL(com.ellefen.jdbc.base.BaseSQL sql) throws SQLException
    {
        closeResults();
        super.setSQL(sql);
        preparedSQL = null;
        preparedColumns = null;
        describedParamTypes = null;
        isCursorSelect = sql.isQuery();
        isStoredProc = sql.isCall();
    }

    /** PRPSQLSTT with the output and input describes; their results are kept for execute. */
    public void prepare() throws SQLException
    {
        closeResults();
        ensureSection();
        String text = statementText();
        DRDAStatementRequest prep = new DRDAStatementRequest(implConn, comm, reader, writer, packageConsistencyToken);
        prep.writePRPSQLSTT(text, false, true);
        prep.submitRequest();
        prep.processMode = DRDARequest.PROCESS_UNTIL_END;
        prep.processReply(warnings);
        preparedSQL = text;
        preparedColumns = prep.columnDescriptions;
        describedParamTypes = prep.describedParamTypes;
    }

    public BaseColumns getColumnDescriptions() throws SQLException
    {
        if (resultSet != null)
            return resultSet.getColumnDescriptions();
        return preparedColumns;
    }

    private void closeResults() throws SQLException
    {
        pendingResultType = RESULT_NONE;
        updateCount = -1;
        if (resultSet != null) {
            DB2ImplResultSet rs = resultSet;
            resultSet = null;
            rs.close();
        }
    }

    public void execute() throws SQLException
    {
        closeResults();
        boolean wasPrepared = preparedSQL != null;
        ensureSection();
        if (wasPrepared && preparedSQL == null)
            prepare(); // the section was given back at the end of a unit of work
        String text = preparedSQL != null ? preparedSQL : statementText();
        if (isCursorSelect) {
            executeQuery(text);
        } else {
            executeUpdate(text, parameters);
        }
    }

    private void executeQuery(String text) throws SQLException
    {
        DRDAQueryStatementRequest query = new DRDAQueryStatementRequest(implConn, comm, reader, writer, packageConsistencyToken);
        request = query;
        query.setParameters(parameters);
        query.describedParamTypes = describedParamTypes;
        query.chainCommit = implConn.inAutoCommit;
        query.isCursorHeldOpen = holdCursors;
        query.columnDescriptions = preparedColumns;
        if (preparedSQL == null)
            query.writePRPSQLSTT(text, true, false);
        query.openQuery(warnings, false);
        query.submitRequest();
        query.processMode = DRDARequest.PROCESS_UNTIL_ROW;
        query.processReply(warnings);
        resultSet = new DB2ImplResultSet(query, comm);
        pendingResultType = RESULT_SET;
    }

    private DRDAExecuteStatementRequest newExecuteRequest() throws SQLException
    {
        DRDAExecuteStatementRequest exec = new DRDAExecuteStatementRequest(implConn, comm, reader, writer, this, packageConsistencyToken);
        exec.setToPrepared();
        exec.isStoredProcedure = isStoredProc && preparedSQL != null;
        exec.spName = isStoredProc ? procedureName() : null;
        exec.describedParamTypes = describedParamTypes;
        request = exec;
        return exec;
    }

    private String procedureName() throws SQLException
    {
        if (procedureName != null)
            return procedureName;
        String text = sql.getNativeSQL().trim();
        String rest = text.substring(Math.min(text.length(), 4)).trim();
        int paren = rest.indexOf('(');
        return (paren < 0 ? rest : rest.substring(0, paren)).trim();
    }

    private void executeUpdate(String text, BaseParameters params) throws SQLException
    {
        if (sql.hasReturnValue() && params != null) { // the CALL sent has those after the return value
            BaseParameters call = new BaseParameters(params.count() - 1, exceptions);
            for (int i = 2; i <= params.count(); i++)
                call.set(i - 1, 1, params.get(i, 1));
            params = call;
        }
        DRDAExecuteStatementRequest exec = newExecuteRequest();
        exec.setParameters(params);
        exec.chainCommit = implConn.inAutoCommit;
        if (preparedSQL == null)
            exec.writeEXCSQLIMM(text, 0);
        else
            exec.writeEXCSQLSTT(0);
        exec.submitRequest();
        exec.processMode = DRDARequest.PROCESS_UNTIL_ROW_OR_UPDATECOUNT;
        try {
            exec.processReply(warnings);
        } finally {
            afterAutoCommit();
        }
        // no commit is chained to a prepared call: in auto-commit it follows, or comes with the
        // close of the result set the procedure returned (the first of them)
        if (exec.isStoredProcedure && implConn.inAutoCommit && exec.numResultSets == 0)
            implConn.commitTransaction();
        updateCount = exec.getResultType() == RESULT_COUNT ? exec.getNumRowsAffected() : -1;
        pendingResultType = updateCount >= 0 ? RESULT_COUNT : RESULT_NONE;
        if (exec.numResultSets > 0) {
            resultSet = exec.resultSetArray[0];
            resultSet.request.chainCommit = implConn.inAutoCommit;
            pendingResultType = RESULT_SET;
        }
    }

    /** {? = call}: parameter 1 is the procedure's return status, SQLERRD(1) of the SQLCA. */
    public BaseData getOutParameter(int index) throws SQLException
    {
        if (index != 1 || !sql.hasReturnValue() || request == null)
            return super.getOutParameter(index);
        return new BaseData(BaseData.INTEGER, Integer.valueOf(request.getReturnValueForStoredProcedure()));
    }

    /** With a commit chained to the request, the unit of work has ended: sections are given back. */
    private void afterAutoCommit() throws SQLException
    {
        if (implConn.inAutoCommit && implConn.outsideGlobalTransaction) {
            if (preparedSQL == null)
                releaseSection();
            comm.packageManager.updatePackageSections();
        }
    }

    /** All parameter sets go in one chain of EXCSQLSTTs; the replies give the update counts. */
    public int[] executeBatch() throws SQLException
    {
        if (preparedSQL == null || parameters == null || isCursorSelect)
            return super.executeBatch();
        closeResults();
        ensureSection();
        if (preparedSQL == null)
            prepare(); // the section was given back at the end of a unit of work
        BaseParameters all = parameters;
        int sets = all.getSetCount();
        DRDAExecuteStatementRequest exec = newExecuteRequest();
        exec.executingBatch = true;
        exec.updateCounts = new int[sets];
        for (int s = 1; s <= sets; s++) {
            exec.setParameters(all.getSet(s));
            exec.lastBatchStatement = (s == sets);
            exec.chainCommit = implConn.inAutoCommit && s == sets;
            exec.writeEXCSQLSTT(2 * (s - 1));
        }
        exec.submitRequest();
        exec.processMode = DRDARequest.PROCESS_UNTIL_END;
        try {
            exec.processReply(warnings);
        } catch (SQLException e) {
            int[] counts = new int[exec.currentUpdateCount];
            System.arraycopy(exec.updateCounts, 0, counts, 0, counts.length);
            throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), counts, e);
        } finally {
            afterAutoCommit();
        }
        return exec.updateCounts;
    }

    public int getNextResultType() throws SQLException
    {
        int type = pendingResultType;
        pendingResultType = RESULT_NONE;
        return type;
    }

    public BaseImplResultSet getNextResultSet() throws SQLException
    {
        DB2ImplResultSet rs = resultSet;
        if (rs != null) {
            rs.setImplStatement(this);
            rs.setWarnings(warnings);
        }
        return rs;
    }

    public int getUpdateCount() throws SQLException
    {
        return updateCount;
    }

    public void cancel() throws SQLException
    {
        if (!comm.supportsCancel)
            throw exceptions.notSupported("cancel");
        implConn.setUpCancelRequest();
        implConn.cancelRequest.cancel(warnings);
    }

    public void close() throws SQLException
    {
        try {
            closeResults();
        } finally {
            releaseSection();
            implConn.implStatements.remove(this);
        }
    }
}
