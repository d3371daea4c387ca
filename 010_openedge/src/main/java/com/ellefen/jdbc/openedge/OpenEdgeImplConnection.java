/*
 * Joins the base connection layer to an OpenEdge server. open reads the connection properties,
 * creates one OpenEdgeClientCommunication and logs in. That comm then carries every transaction
 * switch, every statement's requests and the final logout. comm stays null until open succeeds, so
 * open must come before any other method here. Each transaction hook maps to one TX_ action sent
 * through transact.
 */
package com.ellefen.jdbc.openedge;

import com.ellefen.jdbc.base.BaseImplConnection;
import com.ellefen.jdbc.base.BaseImplStatement;
import com.ellefen.jdbc.openedge.client.OpenEdgeClientCommunication;

import java.sql.SQLException;

/**
 *  OpenEdge connection: logs in to the server named by serverName and portNumber with user,
 *  password and databaseName; text goes in the code page codePageOverride names.
 */
public class OpenEdgeImplConnection extends BaseImplConnection
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     *  Communication with the server.
     */
    public OpenEdgeClientCommunication comm;

    OpenEdgeConnection openEdgeConnection;
    /**
     * Kept from open so getCatalog answers without a server round trip; it is null if the property
     * was absent.
     */
    String databaseName;

    /*---------------------------------------------------------------------
      Constructors
     -----------------------------------------------------------------------*/

    public OpenEdgeImplConnection(OpenEdgeConnection parent)
    {
        openEdgeConnection = parent;
    }

    /*---------------------------------------------------------------------
      Public methods
     -----------------------------------------------------------------------*/

    public void open() throws SQLException
    {
        String host = connectProps.getProperty("serverName");
        String port = connectProps.getProperty("portNumber");
        databaseName = connectProps.getProperty("databaseName");
        int portNumber;
        try
        {
            // Surrounding spaces are allowed: " 2500 " parses to 2500, while "25x0" throws
            // NumberFormatException.
            portNumber = Integer.parseInt(port.trim());
        }
        catch (NumberFormatException e)
        {
            // Turns the parse failure into an SQLException through the connection's exceptions,
            // before any socket is opened.
            throw exceptions.getException(e);
        }
        // comm is made only after the port parsed, so a bad port never starts a login.
        comm = new OpenEdgeClientCommunication(this, exceptions);
        // On any failure login closes its socket before throwing; on success the codePageOverride
        // code page governs all later text on the session.
        comm.login(host, portNumber, connectProps.getProperty("user"),
            connectProps.getProperty("password"), databaseName,
            connectProps.getProperty("codePageOverride"));
    }

    public void close() throws SQLException
    {
        // Sends OP_LOGOUT if the socket is still open, then closes it; I/O errors during this are
        // swallowed.
        comm.close();
    }

    protected BaseImplStatement createImplStatement(int type, int concurrency)
        throws SQLException
    {
        // Each statement gets its own OpenEdgeClientRequest, but all of them share this
        // connection's comm and socket.
        return (new OpenEdgeImplStatement(this, type, concurrency));
    }

    protected void startManualTransactionMode() throws SQLException
    {
        comm.transact(OpenEdgeClientCommunication.TX_AUTOCOMMIT_OFF);
    }

    protected void stopManualTransactionMode() throws SQLException
    {
        // Commits first, so work done in manual mode is committed before auto-commit resumes; if
        // the commit throws, TX_AUTOCOMMIT_ON is never sent.
        commitTransaction();
        comm.transact(OpenEdgeClientCommunication.TX_AUTOCOMMIT_ON);
    }

    protected void commitTransaction() throws SQLException
    {
        comm.transact(OpenEdgeClientCommunication.TX_COMMIT);
    }

    protected void rollbackTransaction() throws SQLException
    {
        comm.transact(OpenEdgeClientCommunication.TX_ROLLBACK);
    }

    public String getCatalog() throws SQLException
    {
        return (databaseName);
    }
}
