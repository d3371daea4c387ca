/*
 * Runs SQL for the base statement layer through one OpenEdgeClientRequest on the connection's
 * comm. execute sends the native SQL with every bound parameter as text and records whether rows
 * or an update count came back. getNextResultType hands that kind out once and then RESULT_NONE,
 * so each execute yields a single result. getNextResultSet wraps the same request, so the rows are
 * read straight from it.
 */
package com.ellefen.jdbc.openedge;

import com.ellefen.jdbc.base.BaseColumns;
import com.ellefen.jdbc.base.BaseImplResultSet;
import com.ellefen.jdbc.base.BaseImplStatement;
import com.ellefen.jdbc.openedge.client.OpenEdgeClientCommunication;
import com.ellefen.jdbc.openedge.client.OpenEdgeClientRequest;

import java.sql.SQLException;

/**
 *  OpenEdge statement: one request, executed again for each SQL; a query's rows are read by
 *  the OpenEdgeImplResultSet made on that request.
 */
public class OpenEdgeImplStatement extends BaseImplStatement
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public OpenEdgeClientRequest request;
    public OpenEdgeClientCommunication comm;

    /**
     *  The result getNextResultType gives next.
     */
    private int nextResultType = RESULT_NONE;

    /*---------------------------------------------------------------------
      Constructors
     -----------------------------------------------------------------------*/

    public OpenEdgeImplStatement(OpenEdgeImplConnection implConnection, int type, int concurrency)
    {
        super(type, concurrency, implConnection.exceptions);
        comm = implConnection.comm;
        // One request for the statement's whole life; each request.execute first closes the cursor
        // left from the previous SQL.
        request = new OpenEdgeClientRequest(comm);
    }

    /*---------------------------------------------------------------------
      Public methods
     -----------------------------------------------------------------------*/

    public void execute() throws SQLException
    {
        String[] values = null;
        if (parameters != null)
        {
            values = new String[parameters.count()];
            // values[i] holds parameter i + 1, since the parameter set is 1-based; each value goes
            // out as its string form.
            for (int i = 0; i < values.length; i++)
                values[i] = parameters.get(i + 1, 1).getString(-1, exceptions);
        }
        request.execute(sql.getNativeSQL(), values);
        // Set after execute, for the fetches that follow; 0 or a negative size becomes
        // DEFAULT_FETCH_SIZE (50).
        request.setFetchSize(fetchSize);
        nextResultType = request.hasResultSet ? RESULT_SET : RESULT_COUNT;
    }

    public int getNextResultType() throws SQLException
    {
        int type = nextResultType;
        // Reset so a second call returns RESULT_NONE until the next execute.
        nextResultType = RESULT_NONE;
        return (type);
    }

    public BaseImplResultSet getNextResultSet() throws SQLException
    {
        // A new result set object on every call, all reading the same request and its current
        // cursor.
        return (new OpenEdgeImplResultSet(request, resultSetType, resultSetConcurrency));
    }

    public int getUpdateCount() throws SQLException
    {
        // -1 until the first execute, then the count from the execute reply.
        return (request.updateCount);
    }

    public BaseColumns getColumnDescriptions() throws SQLException
    {
        // null for an update, so only a row-giving execute exposes column descriptions.
        return (request.hasResultSet ? request.columns : null);
    }

    public void close() throws SQLException
    {
        // closeCursor marks the cursor as closed before sending, so a second close sends nothing.
        request.closeCursor();
    }
}
