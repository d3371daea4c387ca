// Stand-in for a DB2 server's package binding (part of the DB2 stand-in, DB2Server): BGNBND,
// BNDSQLSTT and ENDBND bind a package of a collection, DRPPKG drops one, and
// GRANT EXECUTE ON PACKAGE grants execute on one. The packages are rows of SYSIBM.SYSPACKAGE
// (and the grants of SYSIBM.SYSPACKAUTH) in the stand-in's H2 database, in the session's unit of
// work.
package com.ellefen.db2stub;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DB2Packages
{
    static final Pattern GRANT = Pattern.compile(
        "(?is)\\s*GRANT\\s+EXECUTE\\s+ON\\s+PACKAGE\\s+(\"(?:[^\"]|\"\")*\"|\\w+)\\.(\"(?:[^\"]|\"\")*\"|\\w+)\\s+TO\\s+(\"(?:[^\"]|\"\")*\"|\\w+)\\s*");

    /** The package each session is binding: collection, name, replace, owner, qualifier, sections. */
    static final Map binds = Collections.synchronizedMap(new IdentityHashMap());

    static class Bind
    {
        String collection, name, owner, qualifier;
        boolean replace;
        int sections;
    }

    /** Handles the bind commands and the package GRANT; false for any other command. */
    static boolean handle(DB2Server.Session s, DB2Server.Command c, Map m)
    {
        try {
            switch (c.codePoint) {
            case 0x2002: bgnbnd(s, c, m); return true;
            case 0x2004: bndsqlstt(s, c, m); return true;
            case 0x2009: endbnd(s, c, m); return true;
            case 0x2007: drppkg(s, c, m); return true;
            case 0x200A: {
                Matcher g = GRANT.matcher(DB2Server.Session.sqlText(c));
                if (!g.matches())
                    return false;
                grant(s, DB2Server.Session.unquote(g.group(1)), DB2Server.Session.unquote(g.group(2)),
                      DB2Server.Session.unquote(g.group(3)));
                s.sqlcard(c.correlator, 0, "00000", 0, null, true);
                return true;
            }
            default:
                return false;
            }
        } catch (SQLException e) {
            s.sqlError(c.correlator, e);
            s.stopChain = true;
            binds.remove(s);
            return true;
        }
    }

    static void tables(Connection conn) throws SQLException
    {
        Statement st = conn.createStatement();
        // These catalog tables hold only the five and three columns created here. A real DB2
        // catalog table has many more, so a query naming any other column fails in this stub.
        st.execute("CREATE TABLE IF NOT EXISTS SYSIBM.SYSPACKAGE(COLLID VARCHAR(128), NAME VARCHAR(128),"
                 + " OWNER VARCHAR(128), QUALIFIER VARCHAR(128), SECTIONS INT, PRIMARY KEY(COLLID, NAME))");
        st.execute("CREATE TABLE IF NOT EXISTS SYSIBM.SYSPACKAUTH(COLLID VARCHAR(128), NAME VARCHAR(128),"
                 + " GRANTEE VARCHAR(128))");
        st.close();
    }

    static boolean exists(Connection conn, String collection, String name) throws SQLException
    {
        PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM SYSIBM.SYSPACKAGE WHERE COLLID = ? AND NAME = ?");
        ps.setString(1, collection);
        ps.setString(2, name);
        ResultSet rs = ps.executeQuery();
        boolean found = rs.next();
        ps.close();
        return found;
    }

    /** Database (18 bytes), collection and package name of a PKGNAMCT, PKGNAMCSN or PKGNAM. */
    static String[] names(byte[] p)
    {
        if (p == null || p.length < 54)
            return new String[] {"", "", ""};
        return new String[] {DB2Server.Session.ebcdic(DB2Server.Session.slice(p, 0, 18)),
                             DB2Server.Session.ebcdic(DB2Server.Session.slice(p, 18, 18)),
                             DB2Server.Session.ebcdic(DB2Server.Session.slice(p, 36, 18))};
    }

    static void bgnbnd(DB2Server.Session s, DB2Server.Command c, Map m) throws SQLException
    {
        String[] n = names(DB2Server.Session.param(m, 0x2112));
        byte[] opt = DB2Server.Session.param(m, 0x211C);
        Bind b = new Bind();
        b.collection = n[1];
        b.name = n[2];
        b.replace = opt != null && ((opt[0] & 0xff) << 8 | (opt[1] & 0xff)) == 0x241F;
        b.owner = DB2Server.Session.ebcdic(DB2Server.Session.param(m, 0x2131));
        b.qualifier = DB2Server.Session.ebcdic(DB2Server.Session.param(m, 0x2128));
        tables(s.conn);
        if (!b.replace && exists(s.conn, b.collection, b.name))
            throw new SQLException("Package \"" + b.collection + "." + b.name + "\" already exists", "42S01");
        binds.put(s, b);
        s.sqlcard(c.correlator, 0, "00000", 0, null, false);
    }

    static void bndsqlstt(DB2Server.Session s, DB2Server.Command c, Map m) throws SQLException
    {
        Bind b = (Bind) binds.get(s);
        byte[] csn = DB2Server.Session.param(m, 0x2113);
        if (b == null || csn == null || csn.length < 64 || !names(csn)[2].equals(b.name))
            throw new SQLException("No bind of this package is in progress", "51002");
        // Only statements beginning with DECLARE can be bound here; others fail with 42000. A real
        // DB2 server also binds other static SQL, such as SELECT or INSERT, through BNDSQLSTT.
        if (!DB2Server.Session.sqlText(c).trim().toUpperCase().startsWith("DECLARE"))
            throw new SQLException("Syntax error in \"" + DB2Server.Session.sqlText(c) + "\"", "42000");
        b.sections = Math.max(b.sections, ((csn[62] & 0xff) << 8) | (csn[63] & 0xff));
        s.sqlcard(c.correlator, 0, "00000", 0, null, false);
    }

    static void endbnd(DB2Server.Session s, DB2Server.Command c, Map m) throws SQLException
    {
        Bind b = (Bind) binds.remove(s);
        if (b == null)
            throw new SQLException("No bind of this package is in progress", "51002");
        byte[] max = DB2Server.Session.param(m, 0x2144);
        if (max != null)
            b.sections = Math.max(b.sections, ((max[0] & 0xff) << 8) | (max[1] & 0xff));
        delete(s.conn, b.collection, b.name);
        PreparedStatement ps = s.conn.prepareStatement("INSERT INTO SYSIBM.SYSPACKAGE VALUES(?, ?, ?, ?, ?)");
        ps.setString(1, b.collection);
        ps.setString(2, b.name);
        ps.setString(3, b.owner.length() > 0 ? b.owner : s.server.user.toUpperCase());
        ps.setString(4, b.qualifier.length() > 0 ? b.qualifier : s.server.user.toUpperCase());
        ps.setInt(5, b.sections);
        ps.executeUpdate();
        ps.close();
        s.sqlcard(c.correlator, 0, "00000", 0, null, false);
    }

    static void drppkg(DB2Server.Session s, DB2Server.Command c, Map m) throws SQLException
    {
        String[] n = names(DB2Server.Session.param(m, 0x210A));
        tables(s.conn);
        if (delete(s.conn, n[1], n[2]) == 0)
            throw new SQLException("Package \"" + n[1] + "." + n[2] + "\" not found", "42S02");
        s.sqlcard(c.correlator, 0, "00000", 0, null, false);
    }

    static int delete(Connection conn, String collection, String name) throws SQLException
    {
        PreparedStatement ps = conn.prepareStatement("DELETE FROM SYSIBM.SYSPACKAUTH WHERE COLLID = ? AND NAME = ?");
        ps.setString(1, collection);
        ps.setString(2, name);
        ps.executeUpdate();
        ps.close();
        ps = conn.prepareStatement("DELETE FROM SYSIBM.SYSPACKAGE WHERE COLLID = ? AND NAME = ?");
        ps.setString(1, collection);
        ps.setString(2, name);
        int n = ps.executeUpdate();
        ps.close();
        return n;
    }

    static void grant(DB2Server.Session s, String collection, String name, String grantee) throws SQLException
    {
        // The grant is recorded without checking the granting user's authority, which a real DB2
        // server does check.
        tables(s.conn);
        if (!exists(s.conn, collection, name))
            throw new SQLException("Package \"" + collection + "." + name + "\" not found", "42S02");
        PreparedStatement ps = s.conn.prepareStatement("INSERT INTO SYSIBM.SYSPACKAUTH VALUES(?, ?, ?)");
        ps.setString(1, collection);
        ps.setString(2, name);
        ps.setString(3, grantee);
        ps.executeUpdate();
        ps.close();
    }
}
