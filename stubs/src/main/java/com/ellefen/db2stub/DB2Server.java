// Stand-in for a DB2 UDB server: speaks DRDA over TCP on 127.0.0.1 as the driver's
// com.ellefen.jdbc.db2.drda requests write it, and hands the SQL to an embedded H2 database,
// where it also makes the SYSIBM objects the driver reads (SYSDUMMY1, SYSCOLUMNS).
// Start: java com.ellefen.db2stub.DB2Server -port 50000 -user db2user -password db2pass
//        [-database SAMPLE] [-class QDB2/LINUXX8664]
package com.ellefen.db2stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DB2Server
{
    static final Charset EBCDIC = Charset.forName("IBM500");
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final int BLOCK = 32000;

    final String user;
    final String password;
    final String database;
    final String h2Url;
    /** Server class name sent in EXCSATRD; QDB2 (OS/390) or QAS (AS/400) make it a host server. */
    public String serverClass = "QDB2/LINUXX8664";
    private ServerSocket serverSocket;
    private Connection keepAlive;

    public DB2Server(String user, String password, String database)
    {
        this.user = user;
        this.password = password;
        this.database = database.toUpperCase();
        // The database is in memory and lasts only until stop() shuts it down, so nothing persists
        // across runs as it would on a real DB2 server.
        this.h2Url = "jdbc:h2:mem:db2stub_" + this.database + "_" + System.identityHashCode(this) + ";DB_CLOSE_DELAY=-1";
    }

    public static void main(String[] args) throws Exception
    {
        int port = 50000;
        String user = "db2user", password = "db2pass", database = "SAMPLE";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("-user")) user = args[i + 1];
            else if (args[i].equals("-password")) password = args[i + 1];
            else if (args[i].equals("-database")) database = args[i + 1];
        }
        DB2Server server = new DB2Server(user, password, database);
        for (int i = 0; i + 1 < args.length; i += 2)
            if (args[i].equals("-class"))
                server.serverClass = args[i + 1];
        int bound = server.start(port);
        System.out.println("DB2 stand-in listening on 127.0.0.1:" + bound + ", database " + server.database);
        new java.util.concurrent.CountDownLatch(1).await(); // serves until the process is stopped
    }

    /** Makes the database and listens on 127.0.0.1; port 0 takes a free port. Returns the port. */
    public int start(int port) throws IOException, SQLException
    {
        keepAlive = DriverManager.getConnection(h2Url);
        Statement s = keepAlive.createStatement();
        s.execute("CREATE SCHEMA IF NOT EXISTS SYSIBM");
        s.execute("CREATE TABLE IF NOT EXISTS SYSIBM.SYSDUMMY1(IBMREQD CHAR(1))");
        s.execute("DELETE FROM SYSIBM.SYSDUMMY1");
        s.execute("INSERT INTO SYSIBM.SYSDUMMY1 VALUES('Y')");
        // This SYSCOLUMNS is a view over H2's INFORMATION_SCHEMA with only these eight columns,
        // and types not listed keep H2's names. The real catalog table has many more columns and
        // uses DB2's own type names.
        s.execute("CREATE OR REPLACE VIEW SYSIBM.SYSCOLUMNS AS SELECT COLUMN_NAME AS NAME, TABLE_NAME AS TBNAME,"
                + " TABLE_SCHEMA AS TBCREATOR, CASE DATA_TYPE WHEN 'CHARACTER VARYING' THEN 'VARCHAR'"
                + " WHEN 'CHARACTER' THEN 'CHAR' WHEN 'NUMERIC' THEN 'DECIMAL' WHEN 'DOUBLE PRECISION' THEN 'DOUBLE'"
                + " WHEN 'TIMESTAMP' THEN 'TIMESTMP' WHEN 'CHARACTER LARGE OBJECT' THEN 'CLOB'"
                + " WHEN 'BINARY LARGE OBJECT' THEN 'BLOB' ELSE DATA_TYPE END AS COLTYPE, ORDINAL_POSITION AS COLNO,"
                + " CASE IS_NULLABLE WHEN 'YES' THEN 'Y' ELSE 'N' END AS NULLS,"
                + " CASE IDENTITY_GENERATION WHEN 'ALWAYS' THEN 'A' WHEN 'BY DEFAULT' THEN 'D' ELSE ' ' END AS GENERATED,"
                + " CASE WHEN IS_IDENTITY = 'YES' THEN 'Y' ELSE 'N' END AS \"DEFAULT\""
                + " FROM INFORMATION_SCHEMA.COLUMNS");
        String fn = DB2Functions.class.getName();
        s.execute("CREATE ALIAS IF NOT EXISTS PUBLIC.\"DATE\" FOR \"" + fn + ".date\"");
        s.execute("CREATE ALIAS IF NOT EXISTS PUBLIC.\"TIME\" FOR \"" + fn + ".time\"");
        s.execute("CREATE ALIAS IF NOT EXISTS PUBLIC.\"TIMESTAMP\" FOR \"" + fn + ".timestamp\"");
        s.execute("CREATE ALIAS IF NOT EXISTS PUBLIC.POSSTR FOR \"" + fn + ".posstr\"");
        s.close();
        keepAlive.commit();
        // Only the loopback address is bound, so, unlike a real server, no other host can connect.
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            public void run() { acceptLoop(); }
        }, "db2stub-accept");
        t.setDaemon(true);
        t.start();
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException
    {
        serverSocket.close();
        try {
            keepAlive.createStatement().execute("SHUTDOWN");
        } catch (SQLException e) {
            // already gone
        }
    }

    private void acceptLoop()
    {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() { new Session(DB2Server.this, socket).run(); }
                }, "db2stub-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** DB2 timestamp text (yyyy-mm-dd-hh.mm.ss.ffffff, or with ' ', 'T' and ':') to a Timestamp. */
    static Timestamp parseTimestamp(String s)
    {
        StringBuffer b = new StringBuffer(s);
        if (b.length() > 10)
            b.setCharAt(10, ' ');
        if (b.length() > 13)
            b.setCharAt(13, ':');
        if (b.length() > 16)
            b.setCharAt(16, ':');
        return Timestamp.valueOf(b.toString());
    }

    // ------------------------------------------------------------------
    // one client session
    // ------------------------------------------------------------------

    static class Command
    {
        int codePoint;
        int correlator;
        byte[] body;                       // parameters of the command
        List objects = new ArrayList();    // byte[] of each object DSS: length, code point, data
    }

    static class Cursor
    {
        ResultSet rs;
        int[][] types; // FD:OCA type, length per column
        boolean done;
        List pending = new ArrayList(); // byte[] of rows fetched but not yet sent
        int pendingBytes;
    }

    static class Session implements Runnable
    {
        final DB2Server server;
        final Socket socket;
        DataInputStream in;
        OutputStream out;
        Connection conn;
        Map prepared = new HashMap();   // section key -> PreparedStatement
        Map cursors = new HashMap();    // section key -> Cursor
        Map savepoints = new HashMap(); // name -> Savepoint
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        List dssStarts = new ArrayList();
        int lastReplyStart = -1;
        boolean stopChain;
        int returnStatus; // SQLERRD(1) of the next SQLCA: the return status of a procedure called

        Session(DB2Server server, Socket socket)
        {
            this.server = server;
            this.socket = socket;
        }

        public void run()
        {
            try {
                in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                while (true) {
                    List chain = readChain();
                    reply.reset();
                    dssStarts.clear();
                    lastReplyStart = -1;
                    stopChain = false;
                    for (int i = 0; i < chain.size() && !stopChain; i++)
                        handle((Command) chain.get(i));
                    flushReply();
                }
            } catch (EOFException e) {
                // client closed
            } catch (IOException e) {
                // connection dropped
            } catch (RuntimeException e) {
                e.printStackTrace(); // a request the stand-in cannot read: the session ends
            } finally {
                try {
                    if (conn != null) {
                        conn.rollback();
                        conn.close();
                    }
                } catch (SQLException e) {
                    // closing anyway
                }
                try { socket.close(); } catch (IOException e) { }
            }
        }

        // ---------------- reading requests ----------------

        /** Reads DSSs up to one that is not chained; each RQSDSS starts a command, OBJDSSs join it. */
        List readChain() throws IOException
        {
            List chain = new ArrayList();
            boolean chained = true;
            while (chained) {
                int len = in.readUnsignedShort();
                int magic = in.readUnsignedByte();
                int format = in.readUnsignedByte();
                int corr = in.readUnsignedShort();
                if (magic != 0xD0)
                    throw new IOException("not a DSS");
                chained = (format & 0x40) != 0;
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                boolean continued = (len & 0x8000) != 0;
                copy(data, (continued ? 32767 : len) - 6);
                while (continued) {
                    int seg = in.readUnsignedShort();
                    continued = (seg & 0x8000) != 0;
                    copy(data, (continued ? 32767 : seg) - 2);
                }
                byte[] d = data.toByteArray();
                int type = format & 0x0F;
                if (type == 1) {
                    Command c = new Command();
                    c.correlator = corr;
                    c.codePoint = ((d[2] & 0xff) << 8) | (d[3] & 0xff);
                    c.body = slice(d, 4, objectLength(d, 0) - 4);
                    chain.add(c);
                } else if (!chain.isEmpty()) {
                    ((Command) chain.get(chain.size() - 1)).objects.add(d);
                }
            }
            return chain;
        }

        void copy(ByteArrayOutputStream data, int n) throws IOException
        {
            byte[] b = new byte[n];
            in.readFully(b);
            data.write(b, 0, n);
        }

        static int objectLength(byte[] d, int at)
        {
            int len = ((d[at] & 0xff) << 8) | (d[at + 1] & 0xff);
            if ((len & 0x8000) != 0) // extended length: 4 bytes after the code point
                return 8 + (int) (((d[at + 4] & 0xffL) << 24) | ((d[at + 5] & 0xff) << 16) | ((d[at + 6] & 0xff) << 8) | (d[at + 7] & 0xff));
            return len;
        }

        /** 8 for an object with an extended length, else 4. */
        static int headerLength(byte[] d, int at)
        {
            return (d[at] & 0x80) != 0 ? 8 : 4;
        }

        /** The data of the object at the start of d. */
        static byte[] objectData(byte[] d)
        {
            return slice(d, headerLength(d, 0), objectLength(d, 0) - headerLength(d, 0));
        }

        static byte[] slice(byte[] d, int from, int n)
        {
            byte[] b = new byte[Math.max(0, Math.min(n, d.length - from))];
            System.arraycopy(d, from, b, 0, b.length);
            return b;
        }

        /** Parameters of a collection: code point -> data. */
        static Map params(byte[] body)
        {
            Map m = new HashMap();
            int at = 0;
            while (at + 4 <= body.length) {
                int len = objectLength(body, at);
                if (len < 4)
                    break;
                int cp = ((body[at + 2] & 0xff) << 8) | (body[at + 3] & 0xff);
                int head = headerLength(body, at);
                m.put(Integer.valueOf(cp), slice(body, at + head, len - head));
                at += len;
            }
            return m;
        }

        static byte[] param(Map m, int cp)
        {
            return (byte[]) m.get(Integer.valueOf(cp));
        }

        static String ebcdic(byte[] b)
        {
            return b == null ? "" : new String(b, EBCDIC).trim();
        }

        /** The section key of a PKGNAMCSN: package name and section number. */
        static String sectionKey(Map m)
        {
            byte[] p = param(m, 0x2113);
            if (p == null || p.length < 64)
                return "?";
            return new String(p, 36, 18, EBCDIC).trim() + ":" + (((p[62] & 0xff) << 8) | (p[63] & 0xff));
        }

        // ---------------- writing replies ----------------

        /** Starts a reply DSS (2 = RPYDSS, 3 = OBJDSS); lengths are filled in by endDss. */
        int startDss(int type, int corr)
        {
            if (lastReplyStart >= 0)
                setChained(lastReplyStart);
            int at = reply.size();
            reply.write(0); reply.write(0); reply.write(0xD0); reply.write(type);
            reply.write(corr >> 8); reply.write(corr);
            lastReplyStart = at;
            dssStarts.add(Integer.valueOf(at));
            return at;
        }

        void setChained(int at)
        {
            byte[] b = reply.toByteArray();
            b[at + 3] |= 0x40;
            reply.reset();
            reply.write(b, 0, b.length);
        }

        void patch16(int at, int v)
        {
            byte[] b = reply.toByteArray();
            b[at] = (byte) (v >> 8);
            b[at + 1] = (byte) v;
            reply.reset();
            reply.write(b, 0, b.length);
        }

        void endDss(int at) { patch16(at, Math.min(reply.size() - at, 32767)); }

        int startObject(int cp)
        {
            int at = reply.size();
            reply.write(0); reply.write(0); reply.write(cp >> 8); reply.write(cp);
            return at;
        }

        void endObject(int at) { patch16(at, reply.size() - at); }

        void w8(int v) { reply.write(v); }

        void w16(int v) { reply.write(v >> 8); reply.write(v); }

        void w16le(int v) { reply.write(v); reply.write(v >> 8); }

        void w32le(int v) { w16le(v); w16le(v >>> 16); }

        void w64le(long v) { w32le((int) v); w32le((int) (v >>> 32)); }

        void w64(long v) { w16((int) (v >>> 48)); w16((int) (v >>> 32)); w16((int) (v >>> 16)); w16((int) v); }

        void bytes(byte[] b) { reply.write(b, 0, b.length); }

        void scalar16(int cp, int v) { w16(6); w16(cp); w16(v); }

        void scalar8(int cp, int v) { w16(5); w16(cp); w8(v); }

        void ebcdicParam(int cp, String s)
        {
            byte[] b = s.getBytes(EBCDIC);
            w16(b.length + 4); w16(cp); bytes(b);
        }

        void vcs(String s)
        {
            byte[] b = (s == null ? "" : s).getBytes(UTF8);
            w16(b.length);
            bytes(b);
        }

        /** Sends the reply; a DSS longer than 32767 bytes goes in continuation segments. */
        void flushReply() throws IOException
        {
            byte[] b = reply.toByteArray();
            ByteArrayOutputStream framed = new ByteArrayOutputStream();
            for (int k = 0; k < dssStarts.size(); k++) {
                int at = ((Integer) dssStarts.get(k)).intValue();
                int end = k + 1 < dssStarts.size() ? ((Integer) dssStarts.get(k + 1)).intValue() : b.length;
                int len = end - at;
                if (len <= 32767) {
                    framed.write(b, at, len);
                    continue;
                }
                framed.write(0xFF); framed.write(0xFF);
                framed.write(b, at + 2, 32765);
                int pos = at + 32767;
                while (pos < end) {
                    int seg = Math.min(32765, end - pos);
                    int head = pos + seg < end ? 0xFFFF : seg + 2;
                    framed.write(head >> 8); framed.write(head);
                    framed.write(b, pos, seg);
                    pos += seg;
                }
            }
            out.write(framed.toByteArray());
            out.flush();
        }

        /** SQLCA: null when code is 0 and there is nothing to tell, else with its tokens. */
        void sqlca(int sqlcode, String sqlstate, int updateCount, String tokens, boolean full)
        {
            if (!full) {
                w8(0xFF);
                return;
            }
            w8(0x00);
            w32le(sqlcode);
            bytes((sqlstate + "     ").substring(0, 5).getBytes(UTF8));
            // SQLERRP is a fixed value here, whereas a real DB2 server reports its product
            // identifier or the name of the module that raised the error.
            bytes("SQLSTUB ".getBytes(UTF8));
            w8(0x00); // SQLCAXGRP
            w32le(returnStatus);
            returnStatus = 0;
            // The SQLERRD fields other than the first and third are always 0, and the eleven
            // SQLWARN flags below are always blank, so the driver never sees a warning from this
            // stub.
            w32le(0);
            w32le(updateCount);
            w32le(0);
            w32le(0);
            w32le(0);
            for (int i = 0; i < 11; i++)
                w8(' ');
            vcs(server.database);
            if (tokens == null || tokens.length() == 0) {
                w16(0);
                w16(0);
            } else {
                ByteArrayOutputStream t = new ByteArrayOutputStream();
                String[] parts = tokens.split("\u00ff", -1);
                for (int i = 0; i < parts.length; i++) {
                    if (i > 0)
                        t.write(0xFF);
                    byte[] b = parts[i].getBytes(UTF8);
                    t.write(b, 0, b.length);
                }
                w16(t.size());
                bytes(t.toByteArray());
                w16(0);
            }
            w8(0xFF); // SQLDIAGGRP
        }

        void sqlcard(int corr, int sqlcode, String sqlstate, int updateCount, String tokens, boolean full)
        {
            int d = startDss(3, corr);
            int o = startObject(0x2408);
            sqlca(sqlcode, sqlstate, updateCount, tokens, full);
            endObject(o);
            endDss(d);
        }

        /** SQLERRRM and an SQLCARD carrying the error, in DB2's SQLSTATE and SQLCODE. */
        void sqlError(int corr, SQLException e)
        {
            int d = startDss(2, corr);
            int o = startObject(0x2213);
            scalar16(0x1149, 8);
            endObject(o);
            endDss(d);
            String[] mapped = mapError(e);
            sqlcard(corr, Integer.parseInt(mapped[1]), mapped[0], -1, mapped[2], true);
        }

        /** H2's SQLSTATE to DB2's SQLSTATE, SQLCODE and message tokens (split by 0xFF). */
        static String[] mapError(SQLException e)
        {
            String state = e.getSQLState() == null ? "58004" : e.getSQLState();
            String msg = e.getMessage() == null ? "" : e.getMessage();
            int nl = msg.indexOf('\n');
            if (nl > 0)
                msg = msg.substring(0, nl);
            int semi = msg.indexOf("; SQL statement");
            if (semi > 0)
                msg = msg.substring(0, semi);
            String name = msg;
            Matcher m = Pattern.compile("\"([^\"]*)\"").matcher(msg);
            if (m.find())
                name = m.group(1);
            if (state.equals("42S02") || state.equals("90079") || state.equals("42S03"))
                return new String[] {"42704", "-204", name};
            if (state.equals("42S22") || state.equals("42S12"))
                return new String[] {"42703", "-206", name};
            if (state.equals("42S01") || state.equals("42S11") || state.equals("90078"))
                return new String[] {"42710", "-601", name};
            if (state.equals("42000") || state.equals("42001")) {
                // the statement H2 quotes has [*] at the error: the token there, and the one before
                String at = name.indexOf("[*]") >= 0 ? name : msg;
                int mark = at.indexOf("[*]");
                String before = mark < 0 ? "" : at.substring(0, mark).trim();
                String after = mark < 0 ? at : at.substring(mark + 3).trim();
                String token = after.split("\\s+")[0];
                String following = before.length() == 0 ? "BEGIN-OF-STATEMENT" : before.substring(before.lastIndexOf(' ') + 1);
                return new String[] {"42601", "-104", token + "\u00ff" + following};
            }
            if (state.equals("23505"))
                return new String[] {"23505", "-803", name};
            if (state.equals("23502"))
                return new String[] {"23502", "-407", name};
            if (state.equals("23506") || state.equals("23503"))
                return new String[] {"23503", "-530", name};
            if (state.equals("40001") || state.equals("HYT00"))
                return new String[] {"40001", "-911", msg};
            if (state.equals("22012"))
                return new String[] {"22012", "-801", msg};
            if (state.startsWith("22"))
                return new String[] {state, "-302", msg};
            // Any SQLSTATE not matched above becomes SQLCODE -901, a system error, for errors
            // where a real server would report a specific code.
            return new String[] {state.length() == 5 ? state : "58004", "-901", msg};
        }

        // ---------------- commands ----------------

        void handle(Command c) throws IOException
        {
            Map m = params(c.body);
            if (DB2Packages.handle(this, c, m) || DB2SyncControl.handle(this, c, m)) // binds, GRANT on packages, XA
                return;
            switch (c.codePoint) {
            case 0x1041: excsat(c, m); break;
            case 0x106D: accsec(c); break;
            case 0x106E: secchk(c, m); break;
            case 0x2001: accrdb(c, m); break;
            case 0x200A: excsqlimm(c, m); break;
            case 0x200D: prpsqlstt(c, m); break;
            case 0x2008: dscsqlstt(c, m); break;
            case 0x200C: opnqry(c, m); break;
            case 0x2006: cntqry(c, m); break;
            case 0x2005: clsqry(c, m); break;
            case 0x200B: excsqlstt(c, m); break;
            case 0x200E: endUnitOfWork(c, true); break;
            case 0x200F: endUnitOfWork(c, false); break;
            default: {
                // CMDNSPRM: command not supported
                int d = startDss(2, c.correlator);
                int o = startObject(0x121C);
                scalar16(0x1149, 8);
                w16(6); w16(0x000C); w16(c.codePoint);
                endObject(o);
                endDss(d);
            }
            }
        }

        void excsat(Command c, Map m)
        {
            int d = startDss(2, c.correlator);
            int o = startObject(0x1443);
            ebcdicParam(0x115E, "DB2STUB");
            int l = startObject(0x1404);
            byte[] asked = param(m, 0x1404);
            // The reply echoes every manager level the client asked for, whereas a real server
            // answers with the levels it supports, which may be lower.
            for (int i = 0; asked != null && i + 3 < asked.length; i += 4) {
                int mgr = ((asked[i] & 0xff) << 8) | (asked[i + 1] & 0xff);
                int lvl = ((asked[i + 2] & 0xff) << 8) | (asked[i + 3] & 0xff);
                w16(mgr);
                w16(lvl);
            }
            endObject(l);
            ebcdicParam(0x1147, server.serverClass);
            ebcdicParam(0x116D, "DB2STUB");
            ebcdicParam(0x115A, "SQL11050");
            endObject(o);
            endDss(d);
        }

        void accsec(Command c)
        {
            int d = startDss(2, c.correlator);
            int o = startObject(0x14AC);
            // SECMEC 3, user ID and password, is the answer whatever the client proposed. A real
            // server answers with the proposed mechanism when it supports it, so encrypted and
            // other mechanisms are not available here.
            scalar16(0x11A2, 3);
            endObject(o);
            endDss(d);
        }

        void secchk(Command c, Map m)
        {
            String db = ebcdic(param(m, 0x2110));
            String u = ebcdic(param(m, 0x11A0));
            // The password arrives and is compared as clear EBCDIC text. The user ID is matched
            // ignoring case and the password exactly, against the one pair given to the
            // constructor.
            String p = param(m, 0x11A1) == null ? "" : new String(param(m, 0x11A1), EBCDIC);
            int d = startDss(2, c.correlator);
            if (!db.equalsIgnoreCase(server.database)) {
                int o = startObject(0x2211); // RDBNFNRM
                scalar16(0x1149, 8);
                endObject(o);
                endDss(d);
                stopChain = true;
                return;
            }
            int code = !u.equalsIgnoreCase(server.user) ? 0x12 : !p.equals(server.password) ? 0x0F : 0;
            int o = startObject(0x1219);
            scalar16(0x1149, code == 0 ? 0 : 8);
            scalar8(0x11A4, code);
            endObject(o);
            endDss(d);
            if (code != 0)
                stopChain = true;
        }

        void accrdb(Command c, Map m) throws IOException
        {
            try {
                conn = DriverManager.getConnection(server.h2Url);
                conn.setAutoCommit(false);
            } catch (SQLException e) {
                throw new IOException(e.getMessage());
            }
            int d = startDss(2, c.correlator);
            int o = startObject(0x2201);
            scalar16(0x1149, 0);
            ebcdicParam(0x112E, "SQL11050");
            ebcdicParam(0x002F, "QTDSQLX86");
            int t = startObject(0x0035);
            // The CCSIDs are fixed at 1208, 1200 and 1208, whatever the client requested.
            scalar16(0x119C, 1208);
            scalar16(0x119D, 1200);
            scalar16(0x119E, 1208);
            endObject(t);
            byte[] token = param(m, 0x2135);
            if (token != null) {
                w16(token.length + 4); w16(0x2135); bytes(token);
            }
            endObject(o);
            endDss(d);
        }

        /** The statement text of the SQLSTT object of a command. */
        static String sqlText(Command c)
        {
            for (int i = 0; i < c.objects.size(); i++) {
                byte[] d = (byte[]) c.objects.get(i);
                int cp = ((d[2] & 0xff) << 8) | (d[3] & 0xff);
                if (cp == 0x2414) {
                    byte[] v = objectData(d);
                    if (v[0] == 0) {
                        int len = ((v[1] & 0xff) << 24) | ((v[2] & 0xff) << 16) | ((v[3] & 0xff) << 8) | (v[4] & 0xff);
                        return new String(v, 5, len, UTF8);
                    }
                    int len = ((v[2] & 0xff) << 8) | (v[3] & 0xff);
                    return new String(v, 4, len, UTF8);
                }
            }
            return "";
        }

        static final Pattern SAVEPOINT = Pattern.compile("(?is)\\s*SAVEPOINT\\s+(\"(?:[^\"]|\"\")*\"|\\S+).*");
        static final Pattern ROLLBACK_TO = Pattern.compile("(?is)\\s*ROLLBACK\\s+TO\\s+SAVEPOINT\\s+(\"(?:[^\"]|\"\")*\"|\\S+)\\s*");
        static final Pattern RELEASE = Pattern.compile("(?is)\\s*RELEASE\\s+(?:TO\\s+)?SAVEPOINT\\s+(\"(?:[^\"]|\"\")*\"|\\S+)\\s*");
        static final Pattern SET_SCHEMA = Pattern.compile("(?is)\\s*SET\\s+(?:CURRENT\\s+)?SCHEMA\\s*=?\\s*'?([^']*)'?\\s*");

        /** DB2 spellings H2 reads otherwise: special registers, FOR FETCH ONLY, timestamp and time literals. */
        static String toH2(String sql)
        {
            StringBuffer b = new StringBuffer();
            String[] parts = sql.split("'", -1);
            for (int i = 0; i < parts.length; i++) {
                String p = parts[i];
                if (i % 2 == 0) {
                    p = p.replaceAll("(?i)CURRENT\\s+TIMESTAMP", "LOCALTIMESTAMP")
                         .replaceAll("(?i)CURRENT\\s+TIME\\b", "LOCALTIME")
                         .replaceAll("(?i)CURRENT\\s+DATE\\b", "CURRENT_DATE")
                         .replaceAll("(?i)CURRENT\\s+SCHEMA\\b", "CURRENT_SCHEMA")
                         .replaceAll("(?i)\\bFOR\\s+FETCH\\s+ONLY\\b", "")
                         .replaceAll("(?i)\\bFOR\\s+READ\\s+ONLY\\b", "");
                } else {
                    // DB2's literal forms of a timestamp (2020-01-02-10.11.12.5) and a time (10.11.12)
                    p = p.replaceAll("^(\\d{4}-\\d{2}-\\d{2})-(\\d{2})\\.(\\d{2})\\.(\\d{2}(\\.\\d+)?)$", "$1 $2:$3:$4")
                         .replaceAll("^(\\d{2})\\.(\\d{2})\\.(\\d{2})$", "$1:$2:$3");
                }
                if (i > 0)
                    b.append('\'');
                b.append(p);
            }
            return b.toString();
        }

        static String unquote(String name)
        {
            if (name.startsWith("\"") && name.endsWith("\"") && name.length() >= 2)
                return name.substring(1, name.length() - 1).replace("\"\"", "\"");
            return name.toUpperCase();
        }

        /** Savepoint and schema statements go to the JDBC calls; returns true when handled. */
        boolean special(String sql) throws SQLException
        {
            Matcher m;
            if ((m = ROLLBACK_TO.matcher(sql)).matches()) {
                Savepoint sp = (Savepoint) savepoints.get(unquote(m.group(1)));
                if (sp == null)
                    throw new SQLException("Savepoint " + m.group(1) + " does not exist", "3B001");
                conn.rollback(sp);
                return true;
            }
            if ((m = RELEASE.matcher(sql)).matches()) {
                Savepoint sp = (Savepoint) savepoints.remove(unquote(m.group(1)));
                if (sp == null)
                    throw new SQLException("Savepoint " + m.group(1) + " does not exist", "3B001");
                conn.releaseSavepoint(sp);
                return true;
            }
            if ((m = SAVEPOINT.matcher(sql)).matches()) {
                String name = unquote(m.group(1));
                savepoints.put(name, conn.setSavepoint(name));
                return true;
            }
            if ((m = SET_SCHEMA.matcher(sql)).matches()) {
                // A quoted schema name is upper-cased too, while a real DB2 server takes the
                // string constant of SET SCHEMA as written, case included.
                conn.setSchema(m.group(1).trim().toUpperCase());
                return true;
            }
            return false;
        }

        void excsqlimm(Command c, Map m)
        {
            String sql = sqlText(c);
            try {
                int count = 0;
                if (!special(sql)) {
                    Statement s = conn.createStatement();
                    boolean hasResult = s.execute(toH2(sql));
                    count = hasResult ? 0 : Math.max(0, s.getUpdateCount());
                    s.close();
                }
                sqlcard(c.correlator, 0, "00000", count, null, true);
            } catch (SQLException e) {
                sqlError(c.correlator, e);
            }
        }

        void prpsqlstt(Command c, Map m)
        {
            String key = sectionKey(m);
            String sql = sqlText(c);
            boolean rtnsqlda = param(m, 0x2116) != null && (param(m, 0x2116)[0] & 0xff) == 0xF1;
            try {
                closeCursor(key);
                PreparedStatement old = (PreparedStatement) prepared.remove(key);
                if (old != null)
                    old.close();
                PreparedStatement ps = conn.prepareStatement(toH2(sql));
                prepared.put(key, ps);
                prepared.put(key + ":sql", sql);
                if (rtnsqlda)
                    sqldard(c.correlator, 0x2411, ps.getMetaData(), false, null);
                else
                    sqlcard(c.correlator, 0, "00000", 0, null, false);
            } catch (SQLException e) {
                sqlError(c.correlator, e);
            }
        }

        void dscsqlstt(Command c, Map m)
        {
            PreparedStatement ps = (PreparedStatement) prepared.get(sectionKey(m));
            try {
                if (ps == null)
                    throw new SQLException("The statement is not prepared", "26501");
                sqldard(c.correlator, 0x2411, null, true, ps.getParameterMetaData());
            } catch (SQLException e) {
                sqlError(c.correlator, e);
            }
        }

        /**
         * SQLDARD (0x2411): null SQLCA, input flag, count, then each item (see DRDAStatementRequest);
         * SQLCINRD (0x240B), the columns of a procedure's result set, the same without the SQLCA.
         */
        void sqldard(int corr, int cp, ResultSetMetaData md, boolean input, ParameterMetaData pmd) throws SQLException
        {
            int n = input ? pmd.getParameterCount() : (md == null ? 0 : md.getColumnCount());
            int[] jdbcTypes = new int[n + 1]; // read before the DSS begins: H2 fails on some (CALL ABS(?))
            for (int i = 1; i <= n; i++)
                jdbcTypes[i] = input ? sqlType(pmd.getParameterType(i), pmd.getParameterTypeName(i))
                                     : sqlType(md.getColumnType(i), md.getColumnTypeName(i));
            int d = startDss(3, corr);
            int o = startObject(cp);
            if (cp == 0x2411)
                sqlca(0, "00000", 0, null, false);
            w8(input ? 1 : 0);
            w16(n);
            for (int i = 1; i <= n; i++) {
                int jdbcType = jdbcTypes[i];
                int precision = input ? pmd.getPrecision(i) : md.getPrecision(i);
                int scale = input ? pmd.getScale(i) : md.getScale(i);
                int[] t = fdoca(jdbcType, precision, scale);
                w16(Math.min(precision, 31));
                w16(scale);
                w64(t[1]);
                boolean nullable = input || md.isNullable(i) != ResultSetMetaData.columnNoNulls;
                w16(nullable ? t[0] | 1 : t[0]);
                w16(1208);
                w16(nullable ? 1 : 0);
                w16(!input && md.isAutoIncrement(i) ? 1 : 0);
                vcs(input ? "" : md.getColumnName(i));
                vcs(input ? "" : md.getColumnLabel(i));
                vcs(input ? "" : md.getTableName(i));
                vcs(input ? "" : md.getSchemaName(i));
            }
            endObject(o);
            endDss(d);
        }

        /** H2 gives AVG of a DOUBLE as DECFLOAT (NUMERIC, scale 0), where DB2 gives DOUBLE. */
        static int sqlType(int jdbcType, String typeName)
        {
            return "DECFLOAT".equals(typeName) ? Types.DOUBLE : jdbcType;
        }

        /** FD:OCA type (not nullable) and length field of a JDBC type. */
        static int[] fdoca(int jdbcType, int precision, int scale)
        {
            switch (jdbcType) {
            case Types.INTEGER: return new int[] {0x02, 4};
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.BOOLEAN:
            case Types.BIT: return new int[] {0x04, 2};
            case Types.BIGINT: return new int[] {0x16, 8};
            case Types.DECIMAL:
            case Types.NUMERIC: return new int[] {0x0E, (Math.min(precision, 31) << 8) | Math.min(scale, 31)};
            case Types.REAL: return new int[] {0x0C, 4};
            case Types.FLOAT:
            case Types.DOUBLE: return new int[] {0x0A, 8};
            case Types.DATE: return new int[] {0x20, 10};
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE: return new int[] {0x22, 8};
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE: return new int[] {0x24, 26};
            case Types.CHAR: return new int[] {0x30, Math.max(1, Math.min(precision, 254))};
            case Types.BINARY: return new int[] {0x26, Math.max(1, Math.min(precision, 254))};
            case Types.VARBINARY: return new int[] {0x28, Math.min(precision, 32672)};
            case Types.LONGVARBINARY: return new int[] {0x2A, 32700};
            case Types.BLOB: return new int[] {0xC8, 0x8004};
            case Types.LONGVARCHAR: return new int[] {0x34, 32700};
            case Types.CLOB: return new int[] {0xCA, 0x8004};
            default: return new int[] {0x32, Math.max(1, Math.min(precision, 32672))};
            }
        }

        // ---------------- parameters ----------------

        /** Binds the parameters of the SQLDTA object of a command (FDODSC, then FDODTA). */
        void bind(Command c, PreparedStatement ps) throws SQLException
        {
            for (int i = 0; i < c.objects.size(); i++) {
                byte[] d = (byte[]) c.objects.get(i);
                int cp = ((d[2] & 0xff) << 8) | (d[3] & 0xff);
                if (cp != 0x2412)
                    continue;
                Map inner = params(objectData(d));
                byte[] dsc = param(inner, 0x0010);
                byte[] dta = param(inner, 0x147A);
                List types = new ArrayList();
                for (int at = 0; at < dsc.length; ) {
                    int tl = dsc[at] & 0xff;
                    if ((dsc[at + 1] & 0xff) == 0x76)
                        for (int k = at + 3; k + 2 < at + tl; k += 3)
                            types.add(new int[] {dsc[k] & 0xff, ((dsc[k + 1] & 0xff) << 8) | (dsc[k + 2] & 0xff)});
                    at += tl;
                }
                int[] pos = {1}; // after the group indicator
                for (int p = 0; p < types.size(); p++) {
                    int[] t = (int[]) types.get(p);
                    if ((t[0] & 1) == 1 && (dta[pos[0]++] & 0xff) == 0xFF) {
                        ps.setNull(p + 1, Types.NULL);
                        continue;
                    }
                    if (DB2Lobs.isLob(t[0])) // its data is in an EXTDTA
                        DB2Lobs.bind(c, ps, p + 1, t[0], dta, pos);
                    else
                        ps.setObject(p + 1, readValue(dta, pos, t[0] & 0xFE, t[1]));
                }
            }
        }

        static long be(byte[] b, int at, int n)
        {
            long v = 0;
            for (int i = 0; i < n; i++)
                v = (v << 8) | (b[at + i] & 0xff);
            return v;
        }

        static Object readValue(byte[] b, int[] pos, int type, int len)
        {
            int at = pos[0];
            switch (type) {
            case 0x02: pos[0] += 4; return Integer.valueOf((int) be(b, at, 4));
            case 0x04: pos[0] += 2; return Short.valueOf((short) be(b, at, 2));
            case 0x16: pos[0] += 8; return Long.valueOf(be(b, at, 8));
            case 0x0A: pos[0] += 8; return Double.valueOf(Double.longBitsToDouble(be(b, at, 8)));
            case 0x0C: pos[0] += 4; return Float.valueOf(Float.intBitsToFloat((int) be(b, at, 4)));
            case 0x0E: {
                int precision = len >> 8, scale = len & 0xff, n = precision / 2 + 1;
                StringBuffer digits = new StringBuffer();
                for (int i = 0; i < n; i++) {
                    digits.append((b[at + i] >> 4) & 0xf);
                    if (i < n - 1)
                        digits.append(b[at + i] & 0xf);
                }
                BigInteger u = new BigInteger(digits.toString());
                if ((b[at + n - 1] & 0xf) == 0xD)
                    u = u.negate();
                pos[0] += n;
                return new BigDecimal(u, scale);
            }
            case 0x20: pos[0] += 10; return java.sql.Date.valueOf(new String(b, at, 10, UTF8));
            case 0x22: pos[0] += 8; return java.sql.Time.valueOf(new String(b, at, 8, UTF8).replace('.', ':'));
            case 0x24: pos[0] += 26; return parseTimestamp(new String(b, at, 26, UTF8));
            case 0x18:
            case 0x1A: pos[0] += 4; return slice(b, at, 4);
            case 0x26: pos[0] += len; return slice(b, at, len);
            case 0x28:
            case 0x2A: {
                int n = (int) be(b, at, 2);
                pos[0] += 2 + n;
                return slice(b, at + 2, n);
            }
            default: {
                int n = (int) be(b, at, 2);
                pos[0] += 2 + n;
                return new String(b, at + 2, n, UTF8);
            }
            }
        }

        // ---------------- queries ----------------

        void closeCursor(String key)
        {
            Cursor cur = (Cursor) cursors.remove(key);
            if (cur != null) {
                try { cur.rs.close(); } catch (SQLException e) { }
            }
        }

        void opnqry(Command c, Map m)
        {
            opnqry(c, m, null);
        }

        /**
         * Opens the cursor of the section's query; given the result set of a procedure called in
         * the section, opens one on it (described by an SQLCINRD too).
         */
        void opnqry(Command c, Map m, ResultSet result)
        {
            String key = sectionKey(m);
            PreparedStatement ps = (PreparedStatement) prepared.get(key);
            try {
                if (ps == null)
                    throw new SQLException("The statement is not prepared", "26501");
                closeCursor(key);
                if (result == null)
                    bind(c, ps);
                Cursor cur = new Cursor();
                cur.rs = result != null ? result : ps.executeQuery();
                ResultSetMetaData md = cur.rs.getMetaData();
                cur.types = new int[md.getColumnCount()][];
                for (int i = 1; i <= cur.types.length; i++) {
                    cur.types[i - 1] = fdoca(sqlType(md.getColumnType(i), md.getColumnTypeName(i)), md.getPrecision(i), md.getScale(i));
                    if (md.isNullable(i) != ResultSetMetaData.columnNoNulls)
                        cur.types[i - 1][0] |= 1;
                }
                cursors.put(key, cur);

                int d = startDss(2, c.correlator);
                int o = startObject(0x2205); // OPNQRYRM
                scalar16(0x1149, 0);
                scalar16(0x2102, 0x2418); // QRYPRCTYP: limited block protocol
                byte[] id = {0, 0, 0, 0, 0, 0, 0, (byte) cursors.size()};
                w16(12); w16(0x215B); bytes(id);
                endObject(o);
                endDss(d);
                if (result != null)
                    sqldard(c.correlator, 0x240B, md, false, null);

                d = startDss(3, c.correlator);
                o = startObject(0x241A); // QRYDSC
                for (int start = 0; start < cur.types.length; start += 84) {
                    int n = Math.min(84, cur.types.length - start);
                    w8(n * 3 + 3); w8(0x76); w8(0xD0);
                    for (int i = start; i < start + n; i++) {
                        w8(cur.types[i][0]);
                        w16(cur.types[i][1]);
                    }
                }
                bytes(new byte[] {0x09, 0x71, (byte) 0xE0, 0x54, 0x00, 0x01, (byte) 0xD0, 0x00, 0x01,
                                  0x06, 0x71, (byte) 0xF0, (byte) 0xE0, 0x00, 0x00});
                endObject(o);
                endDss(d);
                queryBlock(c.correlator, cur);
            } catch (SQLException e) {
                sqlError(c.correlator, e);
            }
        }

        void cntqry(Command c, Map m)
        {
            String key = sectionKey(m);
            Cursor cur = (Cursor) cursors.get(key);
            if (cur == null) {
                sqlError(c.correlator, new SQLException("The cursor is not open", "24501"));
                return;
            }
            try {
                queryBlock(c.correlator, cur);
            } catch (SQLException e) {
                sqlError(c.correlator, e);
            }
        }

        void clsqry(Command c, Map m)
        {
            closeCursor(sectionKey(m));
            sqlcard(c.correlator, 0, "00000", 0, null, false);
        }

        /**
         * One QRYDTA of rows, up to the block size; after the last row the SQLCA of code 100;
         * the cursor stays open (a UDB server keeps it) until CLSQRY, to which the driver chains
         * the commit in auto-commit.
         * Whole rows go in while they fit; a row longer than a block is split over blocks.
         */
        void queryBlock(int corr, Cursor cur) throws SQLException
        {
            if (DB2Lobs.queryBlock(this, corr, cur)) // cursors with LOB columns
                return;
            // Blocks are filled up to the fixed BLOCK size of 32000 bytes. The query block size
            // the client sent in OPNQRY is never read, though a real server follows it.
            while (!cur.done && cur.pendingBytes < BLOCK) {
                ByteArrayOutputStream saved = reply;
                reply = new ByteArrayOutputStream();
                if (!cur.rs.next()) {
                    cur.done = true;
                    sqlca(100, "02000", 0, null, true);
                } else {
                    w8(0xFF); // no SQLCA for the row
                    w8(0x00); // row group present
                    for (int i = 0; i < cur.types.length; i++)
                        writeColumn(cur.rs, i + 1, cur.types[i][0], cur.types[i][1]);
                }
                byte[] row = reply.toByteArray();
                reply = saved;
                cur.pending.add(row);
                cur.pendingBytes += row.length;
            }
            int d = startDss(3, corr);
            int o = startObject(0x241B);
            int used = 0;
            while (!cur.pending.isEmpty()) {
                byte[] row = (byte[]) cur.pending.get(0);
                if (used + row.length <= BLOCK) {
                    bytes(row);
                    used += row.length;
                    cur.pending.remove(0);
                    cur.pendingBytes -= row.length;
                } else {
                    if (used == 0) {
                        reply.write(row, 0, BLOCK);
                        cur.pending.set(0, slice(row, BLOCK, row.length - BLOCK));
                        cur.pendingBytes -= BLOCK;
                    }
                    break;
                }
            }
            endObject(o);
            endDss(d);
        }

        /**
         * A column value: for a nullable type (odd) a null indicator, then the value, numbers in
         * the server's (x86) order.
         */
        void writeColumn(ResultSet rs, int i, int nullableType, int len) throws SQLException
        {
            Object v = rs.getObject(i);
            if ((nullableType & 1) == 1) {
                w8(v == null ? 0xFF : 0x00);
                if (v == null)
                    return;
            }
            switch (nullableType & 0xFE) {
            case 0x02: w32le(rs.getInt(i)); break;
            case 0x04: w16le(rs.getShort(i)); break;
            case 0x16: w64le(rs.getLong(i)); break;
            case 0x0A: w64le(Double.doubleToLongBits(rs.getDouble(i))); break;
            case 0x0C: w32le(Float.floatToIntBits(rs.getFloat(i))); break;
            case 0x0E: bytes(packed(rs.getBigDecimal(i), len >> 8, len & 0xff)); break;
            case 0x20: bytes(rs.getDate(i).toString().getBytes(UTF8)); break;
            case 0x22: bytes(rs.getTime(i).toString().replace(':', '.').getBytes(UTF8)); break;
            case 0x24: bytes(db2Timestamp(rs.getTimestamp(i)).getBytes(UTF8)); break;
            case 0x30: {
                byte[] b = rs.getString(i).getBytes(UTF8);
                byte[] fixed = new byte[len];
                java.util.Arrays.fill(fixed, (byte) ' ');
                System.arraycopy(b, 0, fixed, 0, Math.min(len, b.length));
                bytes(fixed);
                break;
            }
            case 0x26: {
                byte[] b = rs.getBytes(i);
                byte[] fixed = new byte[len];
                System.arraycopy(b, 0, fixed, 0, Math.min(len, b.length));
                bytes(fixed);
                break;
            }
            case 0x28:
            case 0x2A: {
                byte[] b = rs.getBytes(i);
                w16(b.length);
                bytes(b);
                break;
            }
            default: {
                byte[] b = rs.getString(i).getBytes(UTF8);
                w16(b.length);
                bytes(b);
            }
            }
        }

        static String db2Timestamp(Timestamp ts)
        {
            StringBuffer b = new StringBuffer(ts.toString().substring(0, 19));
            b.setCharAt(10, '-');
            b.setCharAt(13, '.');
            b.setCharAt(16, '.');
            return b.append('.').append(Integer.toString(ts.getNanos() / 1000 + 1000000).substring(1)).toString();
        }

        static byte[] packed(BigDecimal v, int precision, int scale)
        {
            BigInteger u = v.setScale(scale, BigDecimal.ROUND_HALF_UP).unscaledValue();
            String digits = u.abs().toString();
            int n = precision / 2 + 1, nibbles = 2 * n - 1;
            StringBuffer p = new StringBuffer();
            for (int i = digits.length(); i < nibbles; i++)
                p.append('0');
            p.append(digits);
            byte[] b = new byte[n];
            for (int i = 0; i < nibbles; i++)
                b[i / 2] |= (byte) ((p.charAt(i) - '0') << (i % 2 == 0 ? 4 : 0));
            b[n - 1] |= (byte) (u.signum() < 0 ? 0x0D : 0x0C);
            return b;
        }

        // ---------------- execute and end of unit of work ----------------

        void excsqlstt(Command c, Map m)
        {
            String key = sectionKey(m);
            PreparedStatement ps = (PreparedStatement) prepared.get(key);
            try {
                if (ps == null)
                    throw new SQLException("The statement is not prepared", "26501");
                String sql = (String) prepared.get(key + ":sql");
                int count = 0;
                if (!special(sql)) {
                    bind(c, ps);
                    boolean hasResult = ps.execute();
                    count = hasResult ? 0 : Math.max(0, ps.getUpdateCount());
                    Matcher call = CALL.matcher(sql);
                    if (hasResult && call.matches() && call(c, m, call.group(1), ps.getResultSet()))
                        return;
                }
                sqlcard(c.correlator, 0, "00000", count, null, true);
            } catch (SQLException e) {
                sqlError(c.correlator, e);
            }
        }

        static final Pattern CALL = Pattern.compile("(?is)\\s*CALL\\s+(?:\\w+\\.)?(\\w+).*");

        /**
         * The result of a CALL of an H2 alias, as DB2 returns a procedure's: an alias that returns
         * an INTEGER gives it as the return status (SQLERRD(1) of the SQLCARD); one that returns a
         * ResultSet gives it as the procedure's result set: RSLSETRM naming the call's section, the
         * SQLCARD, then the cursor. True when the reply is written.
         */
        boolean call(Command c, Map m, String name, ResultSet result) throws SQLException
        {
            PreparedStatement q = conn.prepareStatement("SELECT DATA_TYPE FROM INFORMATION_SCHEMA.ROUTINES"
                    + " WHERE ROUTINE_NAME = ? AND ROUTINE_TYPE = 'FUNCTION'");
            q.setString(1, name.toUpperCase());
            ResultSet r = q.executeQuery();
            boolean function = r.next();
            String type = function ? r.getString(1) : null; // none for an alias that returns a ResultSet
            q.close();
            if ("INTEGER".equals(type) && result.next())
                returnStatus = result.getInt(1);
            if (!function || type != null)
                return false;
            int d = startDss(2, c.correlator);
            int o = startObject(0x2219); // RSLSETRM
            scalar16(0x1149, 0);
            byte[] section = param(m, 0x2113);
            w16(section.length + 8); w16(0x2139); // PKGSNLST of one PKGNAMCSN
            w16(section.length + 4); w16(0x2113); bytes(section);
            endObject(o);
            endDss(d);
            sqlcard(c.correlator, 0, "00000", 0, null, true);
            opnqry(c, m, result);
            return true;
        }

        void endUnitOfWork(Command c, boolean commit)
        {
            try {
                if (commit)
                    conn.commit();
                else
                    conn.rollback();
                savepoints.clear();
                int d = startDss(2, c.correlator);
                int o = startObject(0x220C); // ENDUOWRM
                scalar16(0x1149, 4);
                scalar8(0x2115, commit ? 1 : 2); // UOWDSP
                endObject(o);
                endDss(d);
                sqlcard(c.correlator, 0, "00000", 0, null, false);
            } catch (SQLException e) {
                sqlError(c.correlator, e);
            }
        }
    }
}
