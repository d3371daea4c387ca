// Stand-in for how a DB2 server returns LOB columns (part of the DB2 stand-in, DB2Server): a
// BLOB or CLOB column is described as an FD:OCA LOB (0xC8, 0xCA, 4-byte length); its row holds
// the value's length and the value follows the row as an EXTDTA object. A query block of such a
// cursor holds one row and its EXTDTAs; the end of the result comes in a block of its own.
package com.ellefen.db2stub;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

class DB2Lobs
{
    /** Cursors that have sent a row. */
    static final Map started = Collections.synchronizedMap(new WeakHashMap());

    static boolean isLob(int type)
    {
        return (type & 0xFE) == 0xC8 || (type & 0xFE) == 0xCA;
    }

    /** Writes the next query block of a cursor with LOB columns; false for any other cursor. */
    static boolean queryBlock(DB2Server.Session s, int corr, DB2Server.Cursor cur, String key) throws SQLException
    {
        boolean lobs = false;
        for (int i = 0; i < cur.types.length; i++)
            lobs |= isLob(cur.types[i][0]);
        if (!lobs)
            return false;
        boolean row = cur.rs.next();
        List values = new ArrayList();
        if (row || !started.containsKey(cur)) {
            int d = s.startDss(3, corr);
            int o = s.startObject(0x241B); // QRYDTA
            if (row) {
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
                        values.add(new Object[] {v, Boolean.valueOf((type & 1) == 1)});
                    }
                }
            }
            s.endObject(o);
            s.endDss(d);
        }
        for (int i = 0; i < values.size(); i++) {
            Object[] v = (Object[]) values.get(i);
            byte[] b = (byte[]) v[0];
            boolean nullable = ((Boolean) v[1]).booleanValue();
            int d = s.startDss(3, corr);
            s.w16(0x8008); // extended length: 4 bytes after the code point
            s.w16(0x146C); // EXTDTA
            s.w16((b.length + (nullable ? 1 : 0)) >>> 16);
            s.w16(b.length + (nullable ? 1 : 0));
            if (nullable)
                s.w8(0x00);
            s.bytes(b);
            s.endDss(d);
        }
        if (row) {
            started.put(cur, Boolean.TRUE);
            return true;
        }
        // the result has ended: the cursor is closed (ENDQRYRM) and an SQLCARD says code 100
        s.closeCursor(key);
        int d = s.startDss(2, corr);
        int o = s.startObject(0x220B);
        s.scalar16(0x1149, 4);
        s.endObject(o);
        s.endDss(d);
        s.sqlcard(corr, 100, "02000", 0, null, true);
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
}
