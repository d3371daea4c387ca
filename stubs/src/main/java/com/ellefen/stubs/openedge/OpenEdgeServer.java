// Stand-in for an OpenEdge SQL server: speaks the wire format of
// com.ellefen.jdbc.openedge.client (see OpenEdgeClientCommunication and OpenEdgeClientRequest)
// on 127.0.0.1 and hands the SQL to an embedded H2 database. The user, password and
// database name it accepts are its settings; H2 itself checks the login.
package com.ellefen.stubs.openedge;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

public class OpenEdgeServer implements Runnable
{
    final String user;
    final String password;
    final String database;
    final ServerSocket serverSocket;
    final Connection keeper;    // keeps the in-memory database alive

    /**
     *  Create the database (user as its owner) and listen on 127.0.0.1:port (0: any free port).
     */
    public OpenEdgeServer(int port, String user, String password, String database)
        throws IOException, SQLException
    {
        this.user = user;
        this.password = password;
        this.database = database;
        // The data lives only in an in-memory H2 database and is gone once the JVM exits, unlike a
        // real OpenEdge database, which is kept on disk.
        keeper = DriverManager.getConnection(url(database), user, password);
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    static String url(String database)
    {
        return "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1";
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    public OpenEdgeServer start()
    {
        Thread t = new Thread(this, "OpenEdgeServer");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() throws IOException
    {
        serverSocket.close();
        try
        {
            keeper.close();
        }
        catch (SQLException e)
        {
        }
    }

    public void run()
    {
        while (!serverSocket.isClosed())
        {
            try
            {
                final Socket s = serverSocket.accept();
                Thread t = new Thread(() -> new Session(s).serve(), "OpenEdgeSession");
                t.setDaemon(true);
                t.start();
            }
            catch (IOException e)
            {
                // closed
            }
        }
    }

    /**
     *  Arguments: -port N -user U -password P [-database D] (default database "sports").
     */
    public static void main(String[] args) throws Exception
    {
        int port = -1;
        String user = null, password = "", database = "sports";
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            if (args[i].equals("-port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("-user")) user = args[i + 1];
            else if (args[i].equals("-password")) password = args[i + 1];
            else if (args[i].equals("-database")) database = args[i + 1];
        }
        if (port < 0 || user == null)
        {
            System.err.println("usage: OpenEdgeServer -port N -user U -password P [-database D]");
            System.exit(2);
        }
        OpenEdgeServer server = new OpenEdgeServer(port, user, password, database);
        System.out.println("OpenEdge stand-in listening on 127.0.0.1:" + server.getPort()
            + ", database " + database);
        server.run();
    }

    /*---------------------------------------------------------------------
      One client session
     -----------------------------------------------------------------------*/

    class Session
    {
        final Socket socket;
        DataInputStream in;
        DataOutputStream out;
        Charset charset = StandardCharsets.UTF_8;
        Connection conn;
        final Map<Integer, Object[]> cursors = new HashMap<>();   // id -> {Statement, ResultSet, Boolean pending}
        final Map<String, Object> lobs = new HashMap<>();         // locator hex -> byte[] or String
        int nextId = 1;
        long nextLob = 1;

        Session(Socket socket)
        {
            this.socket = socket;
        }

        void serve()
        {
            try
            {
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                while (true)
                {
                    int op = in.readByte();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    DataOutputStream reply = new DataOutputStream(body);
                    try
                    {
                        if (op == 8)
                            break;
                        handle(op, reply);
                        out.writeByte(0);
                        body.writeTo(out);
                    }
                    catch (SQLException e)
                    {
                        out.writeByte(1);
                        out.writeInt(e.getErrorCode());
                        writeString(out, e.getSQLState());
                        writeString(out, e.getMessage());
                    }
                    out.flush();
                }
            }
            catch (EOFException e)
            {
                // client gone
            }
            catch (IOException e)
            {
                // client gone
            }
            finally
            {
                try
                {
                    if (conn != null)
                        conn.close();
                    socket.close();
                }
                catch (Exception e)
                {
                }
            }
        }

        void handle(int op, DataOutputStream reply) throws IOException, SQLException
        {
            if (op != 1 && conn == null)
                throw new SQLException("Not logged in.", "08003", -1);
            switch (op)
            {
                case 1: login(reply); break;
                case 2: execute(reply); break;
                case 3: fetch(reply); break;
                case 4: closeCursor(in.readInt()); break;
                case 5: lobData(reply); break;
                case 6: lobLength(reply); break;
                case 7: transact(in.readByte()); break;
                default: throw new SQLException("Unknown operation " + op + ".", "08S01", -1);
            }
        }

        void login(DataOutputStream reply) throws IOException, SQLException
        {
            String u = readString(), p = readString(), db = readString(), codePage = readString();
            if (!database.equalsIgnoreCase(db))
                throw new SQLException("Database " + db + " not known to this server.", "08004", -1);
            conn = DriverManager.getConnection(url(database) + ";IFEXISTS=TRUE", u, p == null ? "" : p);
            writeString(reply, "OpenEdge stand-in 1.0 on H2 " + conn.getMetaData().getDatabaseProductVersion());
            if (codePage != null)
                charset = Charset.forName(codePage);
        }

        void execute(DataOutputStream reply) throws IOException, SQLException
        {
            String sql = readString();
            int count = in.readInt();
            String[] values = new String[Math.max(count, 0)];
            for (int i = 0; i < values.length; i++)
                values[i] = readString();
            Statement stmt;
            boolean isQuery;
            if (count < 0)
            {
                stmt = conn.createStatement();
                isQuery = stmt.execute(sql);
            }
            else
            {
                PreparedStatement ps = conn.prepareStatement(sql);
                for (int i = 1; i <= count; i++)
                {
                    // binary values come as the driver's hex text
                    int type = values[i - 1] == null ? Types.VARCHAR : ps.getParameterMetaData().getParameterType(i);
                    if (type == Types.BINARY || type == Types.VARBINARY || type == Types.BLOB)
                        ps.setBytes(i, java.util.HexFormat.of().parseHex(values[i - 1]));
                    else
                        ps.setString(i, values[i - 1]);
                }
                stmt = ps;
                isQuery = ps.execute();
            }
            if (!isQuery)
            {
                reply.writeInt(0);
                reply.writeInt(-1);
                reply.writeInt(stmt.getUpdateCount());
                reply.writeInt(0);
                stmt.close();
                return;
            }
            ResultSet rs = stmt.getResultSet();
            ResultSetMetaData md = rs.getMetaData();
            int id = nextId++;
            cursors.put(id, new Object[] {stmt, rs, rs.next()});
            reply.writeInt(1);
            reply.writeInt(id);
            reply.writeInt(-1);
            reply.writeInt(md.getColumnCount());
            for (int i = 1; i <= md.getColumnCount(); i++)
            {
                writeString(reply, md.getColumnName(i));
                writeString(reply, md.getColumnLabel(i));
                writeString(reply, md.getTableName(i));
                writeString(reply, md.getSchemaName(i));
                reply.writeInt(nativeType(md.getColumnType(i)));
                reply.writeInt(md.getPrecision(i));
                reply.writeInt(md.getScale(i));
                reply.writeInt(md.getPrecision(i));
                reply.writeInt(md.getColumnDisplaySize(i));
                reply.writeInt(md.isNullable(i));
            }
        }

        void fetch(DataOutputStream reply) throws IOException, SQLException
        {
            int id = in.readInt(), size = in.readInt();
            Object[] cursor = cursors.get(id);
            if (cursor == null)
                throw new SQLException("Cursor " + id + " is not open.", "24000", -1);
            ResultSet rs = (ResultSet) cursor[1];
            ResultSetMetaData md = rs.getMetaData();
            ByteArrayOutputStream rowBytes = new ByteArrayOutputStream();
            DataOutputStream rows = new DataOutputStream(rowBytes);
            int n = 0;
            boolean pending = (Boolean) cursor[2];
            while (n < size && pending)
            {
                for (int i = 1; i <= md.getColumnCount(); i++)
                    writeValue(rows, rs, i, nativeType(md.getColumnType(i)));
                n++;
                pending = rs.next();
            }
            cursor[2] = pending;
            reply.writeInt(n);
            reply.writeByte(pending ? 0 : 1);
            rowBytes.writeTo(reply);
        }

        void writeValue(DataOutputStream o, ResultSet rs, int i, int type) throws IOException, SQLException
        {
            Object v = rs.getObject(i);
            o.writeByte(v == null ? 1 : 0);
            if (v == null)
                return;
            switch (type)
            {
                case -7: o.writeByte(rs.getBoolean(i) ? 1 : 0); break;
                case -6:
                case 5: o.writeShort(rs.getShort(i)); break;
                case 4: o.writeInt(rs.getInt(i)); break;
                case -8: o.writeLong(rs.getLong(i)); break;
                case 7: o.writeFloat(rs.getFloat(i)); break;
                case 8: o.writeDouble(rs.getDouble(i)); break;
                case 2: writeString(o, rs.getBigDecimal(i).toPlainString()); break;
                case 91: writeString(o, rs.getDate(i).toString()); break;
                case 92: writeString(o, rs.getTime(i).toString()); break;
                case 93: writeString(o, rs.getTimestamp(i).toString()); break;
                case -2:
                case -3: writeBytes(o, rs.getBytes(i)); break;
                case -4:
                    Blob b = rs.getBlob(i);
                    o.write(newLocator(b.getBytes(1, (int) b.length())));
                    break;
                case -1:
                    Clob c = rs.getClob(i);
                    o.write(newLocator(c.getSubString(1, (int) c.length())));
                    break;
                default: writeString(o, rs.getString(i));
            }
        }

        byte[] newLocator(Object lob)
        {
            byte[] locator = new byte[32];
            long id = nextLob++;
            for (int k = 0; k < 8; k++)
                locator[31 - k] = (byte) (id >>> (8 * k));
            byte[] tag = "OELOB".getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(tag, 0, locator, 0, tag.length);
            lobs.put(hex(locator), lob);
            return locator;
        }

        Object lob(byte[] locator, boolean clob) throws SQLException
        {
            Object lob = lobs.get(hex(locator));
            if (lob == null || (lob instanceof String) != clob)
                throw new SQLException("Invalid LOB locator.", "0F001", -1);
            return lob;
        }

        void lobData(DataOutputStream reply) throws IOException, SQLException
        {
            byte[] locator = new byte[32];
            in.readFully(locator);
            boolean clob = in.readBoolean();
            long from = in.readLong();
            int len = in.readInt();
            Object lob = lob(locator, clob);
            byte[] data = lob instanceof String ? ((String) lob).getBytes(StandardCharsets.ISO_8859_1) : (byte[]) lob;
            int start = (int) Math.min(Math.max(from - 1, 0), data.length);
            int end = (int) Math.min((long) start + len, data.length);
            byte[] chunk = new byte[end - start];
            System.arraycopy(data, start, chunk, 0, chunk.length);
            writeBytes(reply, chunk);
            reply.writeByte(end >= data.length ? 1 : 0);
        }

        void lobLength(DataOutputStream reply) throws IOException, SQLException
        {
            byte[] locator = new byte[32];
            in.readFully(locator);
            Object lob = lob(locator, in.readBoolean());
            reply.writeLong(lob instanceof String ? ((String) lob).length() : ((byte[]) lob).length);
        }

        void closeCursor(int id) throws SQLException
        {
            Object[] cursor = cursors.remove(id);
            if (cursor != null)
                ((Statement) cursor[0]).close();
        }

        void transact(int action) throws SQLException
        {
            switch (action)
            {
                case 0: conn.commit(); break;
                case 1: conn.rollback(); break;
                case 2: conn.setAutoCommit(true); break;
                default: conn.setAutoCommit(false);
            }
        }

        String readString() throws IOException
        {
            int n = in.readInt();
            if (n < 0)
                return null;
            byte[] b = new byte[n];
            in.readFully(b);
            return new String(b, charset);
        }

        void writeString(DataOutputStream o, String s) throws IOException
        {
            writeBytes(o, s == null ? null : s.getBytes(charset));
        }
    }

    static void writeBytes(DataOutputStream o, byte[] b) throws IOException
    {
        if (b == null)
        {
            o.writeInt(-1);
            return;
        }
        o.writeInt(b.length);
        o.write(b);
    }

    static String hex(byte[] b)
    {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /**
     *  OpenEdge native type code of a JDBC type, as the driver's OpenEdgeColumn maps them.
     */
    static int nativeType(int jdbcType)
    {
        switch (jdbcType)
        {
            case Types.BIT:
            case Types.BOOLEAN: return -7;
            case Types.TINYINT: return -6;
            case Types.SMALLINT: return 5;
            case Types.INTEGER: return 4;
            case Types.BIGINT: return -8;
            case Types.REAL: return 7;
            case Types.FLOAT:
            case Types.DOUBLE: return 8;
            case Types.NUMERIC:
            case Types.DECIMAL: return 2;
            case Types.CHAR: return 1;
            case Types.NCHAR: return -65;
            case Types.NVARCHAR: return -66;
            case Types.DATE: return 91;
            case Types.TIME: return 92;
            case Types.TIMESTAMP: return 93;
            case Types.BINARY: return -2;
            case Types.VARBINARY:
            case Types.LONGVARBINARY: return -3;
            case Types.BLOB: return -4;
            case Types.CLOB:
            case Types.NCLOB: return -1;
            default: return 12;
        }
    }
}
