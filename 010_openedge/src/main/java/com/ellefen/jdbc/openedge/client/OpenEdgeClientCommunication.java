package com.ellefen.jdbc.openedge.client;

import com.ellefen.jdbc.base.BaseExceptions;
import com.ellefen.jdbc.openedge.OpenEdgeImplConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.sql.SQLException;

/**
 *  Session with an OpenEdge SQL server over one socket.
 *
 *  Wire format (big-endian, one request then one reply at a time):
 *  a request is an operation byte and its fields; a reply starts with a status byte,
 *  0 for success followed by the operation's fields, 1 for an error followed by the
 *  vendor code (int), SQLState and message. Text is an int byte count (-1 for null)
 *  and the bytes in the session's code page; the login itself is sent in UTF-8.
 */
public class OpenEdgeClientCommunication
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    // operations
    public static final byte OP_LOGIN = 1;
    public static final byte OP_EXECUTE = 2;
    public static final byte OP_FETCH = 3;
    public static final byte OP_CLOSE_CURSOR = 4;
    public static final byte OP_LOB_DATA = 5;
    public static final byte OP_LOB_LENGTH = 6;
    public static final byte OP_TRANSACT = 7;
    public static final byte OP_LOGOUT = 8;

    // OP_TRANSACT actions
    public static final byte TX_COMMIT = 0;
    public static final byte TX_ROLLBACK = 1;
    public static final byte TX_AUTOCOMMIT_ON = 2;
    public static final byte TX_AUTOCOMMIT_OFF = 3;

    /**
     *  Exceptions of the connection.
     */
    public BaseExceptions exceptions;

    /**
     *  Server product version, from the login reply.
     */
    public String serverVersion;

    OpenEdgeImplConnection implConnection;
    Socket socket;
    DataInputStream in;
    DataOutputStream out;
    Charset charset = Charset.forName("UTF-8");

    /*---------------------------------------------------------------------
      Constructors
     -----------------------------------------------------------------------*/

    public OpenEdgeClientCommunication(OpenEdgeImplConnection implConnection,
        BaseExceptions exceptions)
    {
        this.implConnection = implConnection;
        this.exceptions = exceptions;
    }

    /*---------------------------------------------------------------------
      Public methods
     -----------------------------------------------------------------------*/

    public OpenEdgeImplConnection getImplConnection()
    {
        return (implConnection);
    }

    /**
     *  Open the socket and log in; codePage names the code page of all later text.
     */
    public void login(String host, int port, String user, String password,
        String databaseName, String codePage) throws SQLException
    {
        try
        {
            socket = new Socket(host, port);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            out.writeByte(OP_LOGIN);
            writeString(user);
            writeString(password);
            writeString(databaseName);
            writeString(codePage);
            readReply();
            serverVersion = readString();
            charset = Charset.forName(codePage);
        }
        catch (IOException e)
        {
            close();
            throw new SQLException("Unable to connect to " + host + ":" + port + ": " + e.getMessage(),
                "08001");
        }
        catch (SQLException e)
        {
            close();
            throw e;
        }
        catch (IllegalArgumentException e)
        {
            close();
            throw e;
        }
    }

    /**
     *  Commit, roll back or switch auto-commit (the TX_ actions).
     */
    public void transact(byte action) throws SQLException
    {
        try
        {
            out.writeByte(OP_TRANSACT);
            out.writeByte(action);
            readReply();
        }
        catch (IOException e)
        {
            throw lost(e);
        }
    }

    public void close()
    {
        try
        {
            if (out != null && !socket.isClosed())
            {
                out.writeByte(OP_LOGOUT);
                out.flush();
            }
        }
        catch (IOException e)
        {
            // the session is ended either way
        }
        try
        {
            if (socket != null)
                socket.close();
        }
        catch (IOException e)
        {
        }
    }

    /*---------------------------------------------------------------------
      Wire helpers for the requests
     -----------------------------------------------------------------------*/

    /**
     *  Send what was written and read the reply's status; an error reply throws.
     */
    void readReply() throws IOException, SQLException
    {
        out.flush();
        if (in.readByte() != 0)
        {
            int code = in.readInt();
            String state = readString();
            throw new SQLException(readString(), state, code);
        }
    }

    void writeString(String s) throws IOException
    {
        if (s == null)
        {
            out.writeInt(-1);
            return;
        }
        byte[] b = s.getBytes(charset);
        out.writeInt(b.length);
        out.write(b);
    }

    String readString() throws IOException
    {
        byte[] b = readBytes();
        return (b == null ? null : new String(b, charset));
    }

    byte[] readBytes() throws IOException
    {
        int n = in.readInt();
        if (n < 0)
            return (null);
        byte[] b = new byte[n];
        in.readFully(b);
        return (b);
    }

    SQLException lost(IOException e)
    {
        return (new SQLException("Connection to the server lost: " + e.getMessage(), "08006"));
    }
}
