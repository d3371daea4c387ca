/*
 * Builds and runs the DRDA requests that create and drop the driver's two default packages, and
 * that grant execute on them, driven by connection properties. Each write method fills the shared
 * writer with one request chain. On a write failure it empties the writer and turns the
 * UtilException into an SQLException. execute then sends the buffer and reads the reply.
 * modifyDefaultPackages alternates write and execute, so each request is answered before the next
 * is built, and it ends with one commit.
 */
package com.ellefen.jdbc.db2.drda;

import com.ellefen.jdbc.base.BaseWarnings;
import com.ellefen.jdbc.db2.DB2ImplConnection;
import com.ellefen.util.UtilException;

import java.sql.SQLException;

/**
 * Binds and drops the driver's default packages: BGNBND, one BNDSQLSTT per dynamic section and
 * ENDBND in one chain, or DRPPKG. The server answers each request with an SQLCARD.
 */
public class DRDABindRequest extends DRDARequest
{
    private static String footprint = "$Revision:   3.0.0.0  $"; //nonrlsstrip

    // PKGRPLOPT values
    static final int PKGRPLALW = 0x241F;
    /**
     * Values of the PKGRPLOPT parameter in BGNBND; writeBind picks the first when replace is set,
     * else the second.
     */
    static final int PKGRPLNA = 0x2420;

    public DRDABindRequest(DB2ImplConnection implConn, DRDACommunication comm,
                           DRDAByteOrderedDataReader reader, DRDAByteOrderedDataWriter writer)
    {
        super(implConn, comm, reader, writer);
    }

    /**
     * Writes the chain that creates package pkg with sections 1..sections, each a dynamic cursor
     * (held over commit when holdable); replace allows an existing package to be replaced.
     */
    public void writeBind(DRDAPkgNamCsn pkg, int sections, boolean holdable, boolean replace,
                          String owner, String qualifier) throws SQLException
    {
        clearExceptions();
        try {
            // BGNBND opens the chain with correlator 1, each section then uses section + 1 and
            // ENDBND uses sections + 2, so with 2 sections the correlators run 1, 2, 2, 3, 3, 4.
            int pos = writer.writePacketHeader((short) 1, (short) 0x40, 1);
            int cp = writer.writeCodePoint((short) 0x2002); // BGNBND
            writePKGNAMCT(pkg);
            // PKGRPLOPT is written by hand: 6 is its whole length, 2 bytes of length, 2 of code
            // point and 2 of value.
            writer.writeInt16(6);
            writer.writeInt16(0x211C); // PKGRPLOPT
            writer.writeInt16(replace ? PKGRPLALW : PKGRPLNA);
            // Owner and qualifier are left out of the request when null or empty; see writeName.
            writeName(0x2131, owner); // PKGOWNID
            writeName(0x2128, qualifier); // DFTRDBCOL
            writer.writeCodePointLength(cp);
            writer.writePacketLength(pos);

            for (int section = 1; section <= sections; section++) {
                // Each section gets its own copy of the package identity carrying that section
                // number, since modifyDefaultPackages passes pkg with section 0.
                DRDAPkgNamCsn csn = new DRDAPkgNamCsn(pkg.databaseName, pkg.collectionId,
                                                      pkg.packageName, section, pkg.consistencyToken);
                pos = writer.writePacketHeader((short) 1, (short) 0x50, section + 1);
                cp = writer.writeCodePoint((short) 0x2004); // BNDSQLSTT
                writer.writePKGNAMCSN(csn);
                writer.writeCodePointLength(cp);
                writer.writePacketLength(pos);

                // The statement text goes in a separate DSS of type 3 with the same correlator as
                // its BNDSQLSTT; for section 3 with holdable set it reads DECLARE C3 CURSOR WITH
                // HOLD FOR S3.
                pos = writer.writePacketHeader((short) 3, (short) 0x40, section + 1);
                writeSQLSTT("DECLARE C" + section + " CURSOR " + (holdable ? "WITH HOLD " : "")
                            + "FOR S" + section);
                writer.writePacketLength(pos);
            }

            pos = writer.writePacketHeader((short) 1, (short) 0, sections + 2);
            cp = writer.writeCodePoint((short) 0x2009); // ENDBND
            writePKGNAMCT(pkg);
            // MAXSCTNBR, like PKGRPLOPT, is a 6-byte parameter; its value is the highest section
            // number bound.
            writer.writeInt16(6);
            writer.writeInt16(0x2144); // MAXSCTNBR
            writer.writeInt16(sections);
            writer.writeCodePointLength(cp);
            writer.writePacketLength(pos);
        } catch (UtilException e) {
            // Emptying the writer drops the half-built chain so it is not sent with a later
            // request; a failure while emptying is ignored so the original error is the one
            // thrown.
            try { writer.empty(); } catch (UtilException unused) {}
            throw comm.exceptions.getException(e);
        }
    }

    /** Writes the DRPPKG that drops package pkg. */
    public void writeDrop(DRDAPkgNamCsn pkg) throws SQLException
    {
        clearExceptions();
        try {
            int pos = writer.writePacketHeader((short) 1, (short) 0, 1);
            int cp = writer.writeCodePoint((short) 0x2007); // DRPPKG
            // DRPPKG names the package without a consistency token, so PKGNAM holds only the three
            // 18-byte names, unlike PKGNAMCT.
            int pn = writer.writeCodePoint((short) 0x210A); // PKGNAM
            writeNames(pkg);
            writer.writeCodePointLength(pn);
            writer.writeCodePointLength(cp);
            writer.writePacketLength(pos);
        } catch (UtilException e) {
            try { writer.empty(); } catch (UtilException unused) {}
            throw comm.exceptions.getException(e);
        }
    }

    /** Writes the EXCSQLIMM that runs sql (a GRANT) in section 1 of pkg. */
    public void writeExecuteImmediate(DRDAPkgNamCsn pkg, String sql) throws SQLException
    {
        clearExceptions();
        try {
            // The statement runs in section 1, which writeBind creates whenever sections is at
            // least 1.
            DRDAPkgNamCsn csn = new DRDAPkgNamCsn(pkg.databaseName, pkg.collectionId,
                                                  pkg.packageName, 1, pkg.consistencyToken);
            int pos = writer.writePacketHeader((short) 1, (short) 0x50, 1);
            int cp = writer.writeCodePoint((short) 0x200A); // EXCSQLIMM
            writer.writePKGNAMCSN(csn);
            writer.writeCodePointLength(cp);
            writer.writePacketLength(pos);
            pos = writer.writePacketHeader((short) 3, (short) 0, 1);
            writeSQLSTT(sql);
            writer.writePacketLength(pos);
        } catch (UtilException e) {
            try { writer.empty(); } catch (UtilException unused) {}
            throw comm.exceptions.getException(e);
        }
    }

    private void writePKGNAMCT(DRDAPkgNamCsn pkg) throws UtilException
    {
        int cp = writer.writeCodePoint((short) 0x2112); // PKGNAMCT
        writeNames(pkg);
        // A null token, as modifyDefaultPackages passes, encodes as an empty string and so becomes
        // 8 bytes of 0x20.
        writer.writeFixedLengthEncodedString(pkg.consistencyToken,
                comm.transliteratorPool.getTransliteratorForCodePage("1252"), 8, (byte) 0x20);
        writer.writeCodePointLength(cp);
    }

    private void writeNames(DRDAPkgNamCsn pkg) throws UtilException
    {
        // Each name is cut or padded with 0x40 to 18 bytes in the connection's default CCSID.
        writer.writeFixedLengthEncodedString(pkg.databaseName, comm.defaultCCSIDTransliterator, 18, (byte) 0x40);
        writer.writeFixedLengthEncodedString(pkg.collectionId, comm.defaultCCSIDTransliterator, 18, (byte) 0x40);
        writer.writeFixedLengthEncodedString(pkg.packageName, comm.defaultCCSIDTransliterator, 18, (byte) 0x40);
    }

    private void writeName(int codePoint, String value) throws UtilException
    {
        if (value == null || value.length() == 0)
            return;
        int cp = writer.writeCodePoint((short) codePoint);
        // The value is upper-cased before encoding, so an owner given as dbAdmin is sent as
        // DBADMIN.
        writer.writeEncodedString(value.toUpperCase(), comm.defaultCCSIDTransliterator);
        writer.writeCodePointLength(cp);
    }

    private void writeSQLSTT(String sql) throws UtilException
    {
        int cp = writer.writeCodePoint((short) 0x2414); // SQLSTT
        // The SQLSTT layout depends on the server's SQLAM level: from 7 on, a 0x00 byte, a 4-byte
        // length with the text and a closing 0xFF; below 7, a 2-byte zero and a 2-byte length with
        // the text.
        if (comm.SQLAMLevel >= 7) {
            writer.writeInt8(0x00);
            writer.writeEncodedStringWithLength32(sql, comm.SingleByteClientTransliterator);
            writer.writeInt8(0xFF);
        } else {
            writer.writeInt16(0);
            writer.writeEncodedStringWithLength16(sql, comm.SingleByteClientTransliterator);
        }
        writer.writeCodePointLength(cp);
    }

    /**
     * Creates (createDefaultPackage, replacing them with replacePackage) or drops
     * (dropDefaultPackage) the default packages of the collection: the one without and the one
     * with hold, each with the manager's number of sections. With grantExecute, execute on a new
     * package is granted to grantee. The work is committed.
     */
    public void modifyDefaultPackages(DRDAPackageManager manager) throws SQLException
    {
        boolean create = "true".equalsIgnoreCase((String) implConn.connectProps.get("createDefaultPackage"));
        boolean drop = "true".equalsIgnoreCase((String) implConn.connectProps.get("dropDefaultPackage"));
        // Without either property nothing is sent and no commit is done.
        if (!create && !drop)
            return;
        BaseWarnings warnings = implConn.warnings;
        // h = 0 handles the package without hold and h = 1 the one with hold; the same flag picks
        // the package name and whether the cursors are holdable.
        for (int h = 0; h < 2; h++) {
            DRDAPkgNamCsn pkg = new DRDAPkgNamCsn(implConn.databaseName, implConn.collectionId,
                                                  manager.getPackageName(h == 1), 0, null);
            // When both properties are true, drop wins and no package is bound or granted.
            if (drop) {
                writeDrop(pkg);
                // Each request is executed at once, so its reply is read before the next request
                // is written into the shared writer.
                execute(warnings);
                continue;
            }
            writeBind(pkg, manager.dynamicSections, h == 1, "true".equalsIgnoreCase(implConn.replacePackage),
                      implConn.packageOwner, implConn.defaultQualifier);
            execute(warnings);
            // The grant is sent only when grantExecute is true and a grantee is set; the grantee
            // is upper-cased first, so public becomes PUBLIC and stays unquoted.
            if ("true".equalsIgnoreCase(implConn.grantExecute) && implConn.grantee != null) {
                writeExecuteImmediate(pkg, "GRANT EXECUTE ON PACKAGE " + quote(pkg.collectionId) + "."
                                      + quote(pkg.packageName) + " TO " + quote(implConn.grantee.toUpperCase()));
                execute(warnings);
            }
        }
        // One commit at the end covers both packages and any grants; an exception from an earlier
        // execute skips it.
        DRDATransactionRequest commit = new DRDATransactionRequest(implConn, comm, reader, writer);
        commit.submitRequest(DRDATransactionRequest.COMMIT);
        commit.processReply(warnings);
    }

    /** A delimited identifier; PUBLIC stays a keyword. */
    private static String quote(String name)
    {
        // The check is case-sensitive and applies to every name passed, collection and package
        // names included.
        if (name.equals("PUBLIC"))
            return name;
        // Embedded quotes are doubled, so A"B becomes "A""B".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** Sends what was written and reads the SQLCARDs; the first error is thrown, the rest chained. */
    public void execute(BaseWarnings warnings) throws SQLException
    {
        processMode = PROCESS_UNTIL_END;
        submitRequest();
        processReply(warnings);
    }
}
