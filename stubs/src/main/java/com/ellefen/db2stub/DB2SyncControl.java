// Stand-in for a DB2 server's XA sync point manager (part of the DB2 stand-in, DB2Server):
// answers SYNCCTL. A branch's work runs in the session's H2 transaction; prepare keeps the
// branch (and that transaction) until commit or rollback, and recover lists the prepared
// branches of the whole server. A SYNCCTL without a branch (format id -1) commits or rolls back
// the session's local transaction.
package com.ellefen.db2stub;

import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class DB2SyncControl
{
    // XA return values
    static final int XA_OK = 0;
    static final int XA_RDONLY = 3;
    static final int XAER_RMERR = -3;
    static final int XAER_NOTA = -4;
    static final int XAER_PROTO = -6;
    static final int XAER_DUPID = -8;

    /** Prepared branches of the server: XID key -> session holding the branch's transaction. */
    static final Map prepared = new LinkedHashMap();
    /** Branch each session is associated with, or has ended and not yet completed. */
    static final Map branches = java.util.Collections.synchronizedMap(new java.util.IdentityHashMap());

    static class Xid
    {
        int formatId;
        byte[] gtrid, bqual;

        public boolean equals(Object o)
        {
            if (!(o instanceof Xid))
                return false;
            Xid x = (Xid) o;
            return formatId == x.formatId && Arrays.equals(gtrid, x.gtrid) && Arrays.equals(bqual, x.bqual);
        }

        public int hashCode() { return formatId ^ Arrays.hashCode(gtrid) ^ Arrays.hashCode(bqual); }
    }

    static Xid xid(byte[] p)
    {
        if (p == null || p.length < 12)
            return null;
        ByteBuffer b = ByteBuffer.wrap(p);
        Xid x = new Xid();
        x.formatId = b.getInt();
        if (x.formatId == -1)
            return null;
        x.gtrid = new byte[b.getInt()];
        x.bqual = new byte[b.getInt()];
        b.get(x.gtrid);
        b.get(x.bqual);
        return x;
    }

    /** Handles SYNCCTL; false for any other command. */
    static boolean handle(DB2Server.Session s, DB2Server.Command c, Map m)
    {
        if (c.codePoint != 0x1055)
            return false;
        int type = DB2Server.Session.param(m, 0x1187)[0] & 0xff;
        Xid x = xid(DB2Server.Session.param(m, 0x1801));
        byte[] f = DB2Server.Session.param(m, 0x1903);
        int flags = f == null ? 0 : ByteBuffer.wrap(f).getInt();
        if (x == null && (type == 0x03 || type == 0x04)) {
            s.endUnitOfWork(c, type == 0x03);
            return true;
        }
        int ret = XA_OK;
        List listed = new ArrayList();
        try {
            synchronized (prepared) {
                switch (type) {
                case 0x09: // NEW_UOW: start, join or resume
                    if (x == null) // a local unit of work: no branch to associate
                        break;
                    if ((flags & 0x08200000) == 0 && (prepared.containsKey(x) || x.equals(branches.get(s))))
                        ret = XAER_DUPID;
                    else if (branches.get(s) != null && !x.equals(branches.get(s)))
                        ret = XAER_PROTO;
                    else
                        branches.put(s, x);
                    break;
                case 0x0B: // END_UOW
                    if (!x.equals(branches.get(s)))
                        ret = XAER_NOTA;
                    break;
                case 0x01: // PREPARE
                    if (!x.equals(branches.get(s)))
                        ret = XAER_NOTA;
                    else
                        prepared.put(x, s);
                    break;
                case 0x03: // COMMITTED
                case 0x04: { // ROLLBACK
                    DB2Server.Session owner = (DB2Server.Session) prepared.remove(x);
                    if (owner == null && x.equals(branches.get(s)) && (type == 0x04 || (flags & 0x40000000) != 0))
                        owner = s;
                    if (owner == null) {
                        ret = x.equals(branches.get(s)) ? XAER_PROTO : XAER_NOTA;
                        break;
                    }
                    if (type == 0x03)
                        owner.conn.commit();
                    else
                        owner.conn.rollback();
                    owner.savepoints.clear();
                    branches.remove(owner);
                    break;
                }
                case 0x0C: // INDOUBT: recover
                    listed.addAll(prepared.keySet());
                    break;
                default:
                    ret = XAER_PROTO;
                }
            }
        } catch (SQLException e) {
            ret = XAER_RMERR;
        }
        int d = s.startDss(2, c.correlator);
        int o = s.startObject(0x1259); // SYNCCRD
        s.w16(8); s.w16(0x1904); s.w16(ret >> 16); s.w16(ret); // XARETVAL
        if (type == 0x0C) {
            int l = s.startObject(0x1905); // PRPHRCLST
            s.scalar16(0x1906, listed.size()); // XIDCNT
            for (Iterator i = listed.iterator(); i.hasNext();) {
                Xid p = (Xid) i.next();
                int xo = s.startObject(0x1801);
                s.w16(p.formatId >> 16); s.w16(p.formatId);
                s.w16(0); s.w16(p.gtrid.length);
                s.w16(0); s.w16(p.bqual.length);
                s.bytes(p.gtrid);
                s.bytes(p.bqual);
                s.endObject(xo);
            }
            s.endObject(l);
        }
        s.endObject(o);
        s.endDss(d);
        return true;
    }
}
