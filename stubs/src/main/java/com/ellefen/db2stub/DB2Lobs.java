// Stand-in for how a DB2 server returns LOB columns (part of the DB2 stand-in, DB2Server): a
// BLOB or CLOB column is described as an FD:OCA LOB (0xC8, 0xCA, 4-byte length); its row holds
// the value's length and the value follows the row as an EXTDTA object (none for an empty
// value). A query block of such a cursor holds one row and its EXTDTAs; the end of the result
// comes in a block of its own.
package com.ellefen.db2stub;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

class DB2Lobs
{
    static boolean isLob(int type)
    {
        return (type & 0xFE) == 0xC8 || (type & 0xFE) == 0xCA;
    }

    /** Writes the next query block of a cursor with LOB columns; false for any other cursor. */
    static boolean queryBlock(DB2Server.Session s, int corr, DB2Server.Cursor cur) throws SQLException
    {
        boolean lobs = false;
        for (int i = 0; i < cur.types.length; i++)
            lobs |= isLob(cur.types[i][0]);
        if (!lobs)
            return false;
        boolean row = cur.rs.next();
        List values = new ArrayList();
        int d = s.startDss(3, corr);
        int o = s.startObject(0x241B); // QRYDTA
        if (!row) {
            s.sqlca(100, "02000", 0, null, true); // the result has ended; CLSQRY closes the cursor
        } else {
            s.w8(0xFF); // no SQLCA for the row
            s.w8(0x00); // row group present
            for (int i = 0; i < cur.types.length; i++) {
                int type = cur.types[i][0];
                if (!isLob(type)) {
                    s.writeColumn(cur.rs, i + 1, type, cur.types[i][1]);
                    continue;
                }
                byte[] v = value(cur, i + 1, type);
                if ((type & 1) == 1)
                    s.w8(v == null ? 0xFF : 0x00);
                if (v != null) {
                    s.w16(v.length >>> 16);
                    s.w16(v.length);
                    if (v.length > 0) // an empty value has no EXTDTA
                        values.add(new Object[] {v, Boolean.valueOf((type & 1) == 1)});
                }
            }
        }
        s.endObject(o);
        s.endDss(d);
        for (int i = 0; i < values.size(); i++) {
            Object[] v = (Object[]) values.get(i);
            byte[] b = (byte[]) v[0];
            boolean nullable = ((Boolean) v[1]).booleanValue();
            d = s.startDss(3, corr);
            s.w16(0x8008); // extended length: 4 bytes after the code point
            s.w16(0x146C); // EXTDTA
            s.w16((b.length + (nullable ? 1 : 0)) >>> 16);
            s.w16(b.length + (nullable ? 1 : 0));
            if (nullable)
                s.w8(0x00);
            s.bytes(b);
            s.endDss(d);
        }
        return true;
    }

    static byte[] value(DB2Server.Cursor cur, int i, int type) throws SQLException
    {
        if ((type & 0xFE) == 0xC8) {
            Blob b = cur.rs.getBlob(i);
            return b == null ? null : b.getBytes(1, (int) b.length());
        }
        Clob c = cur.rs.getClob(i);
        return c == null ? null : c.getSubString(1, (int) c.length()).getBytes(DB2Server.UTF8);
    }

    /**
     * Binds LOB parameter index: its row value is the length, its data the next EXTDTA of the
     * command not yet bound (a null indicator byte, then the bytes; CLOB text in UTF-8).
     */
    static void bind(DB2Server.Command c, PreparedStatement ps, int index, int type, byte[] dta, int[] pos)
        throws SQLException
    {
        pos[0] += 4;
        int seen = 0;
        for (int i = 0; i < c.objects.size(); i++) {
            byte[] d = (byte[]) c.objects.get(i);
            if ((((d[2] & 0xff) << 8) | (d[3] & 0xff)) != 0x146C)
                continue;
            if (seen++ < bound(c))
                continue;
            byte[] v = DB2Server.Session.objectData(d);
            byte[] data = DB2Server.Session.slice(v, 1, v.length - 1);
            boundCount.put(c, Integer.valueOf(bound(c) + 1));
            if (v.length > 0 && (v[0] & 0xff) == 0xFF)
                ps.setNull(index, (type & 0xFE) == 0xC8 ? Types.BLOB : Types.CLOB);
            else if ((type & 0xFE) == 0xC8)
                ps.setBytes(index, data);
            else
                ps.setString(index, new String(data, DB2Server.UTF8));
            return;
        }
        throw new SQLException("The data of LOB parameter " + index + " is missing", "58009");
    }

    /** EXTDTAs of each command already bound. */
    static final Map boundCount = Collections.synchronizedMap(new WeakHashMap());

    static int bound(DB2Server.Command c)
    {
        Integer n = (Integer) boundCount.get(c);
        return n == null ? 0 : n.intValue();
    }
}
