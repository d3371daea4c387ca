package com.ellefen.jdbc.db2.drda;

import com.ellefen.jdbc.base.BaseExceptions;
import com.ellefen.jdbc.db2.DB2ImplConnection;
import com.ellefen.util.UtilException;
import com.ellefen.util.UtilPagedTempBuffer;
import com.ellefen.util.UtilTransliterator;
import com.ellefen.util.UtilTransliteratorPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.SQLException;

/**
 * The socket to one DB2 server and what the login learns of it: server attributes, manager
 * levels, CCSIDs and the transliterators made from them. Readers and writers of the connection's
 * requests work on this socket.
 */
public class DRDACommunication
{
    private static String footprint = "$Revision:   3.0.0.0  $"; //nonrlsstrip

    public DB2ImplConnection implConn;
    public BaseExceptions exceptions;
    public DRDAPackageManager packageManager;
    public UtilTransliteratorPool transliteratorPool;

    private Socket socket;
    private InputStream in;
    private OutputStream out;

    // client CCSIDs sent in ACCRDB: UTF-8 for single and mixed byte, UTF-16 for double byte
    public short clientSBCS = 1208;
    public short clientDBCS = 1200;
    public short clientMBCS = 1208;

    // server CCSIDs from the ACCRDBRM type definition overrides
    public int sbcs;
    public int dbcs;
    public int mbcs;

    public UtilTransliterator defaultCCSIDTransliterator;
    public UtilTransliterator SingleByteClientTransliterator;
    public UtilTransliterator SingleByteServerTransliterator;
    public UtilTransliterator MultiByteServerTransliterator;
    public UtilTransliterator DoubleByteServerTransliterator;

    // server attributes from EXCSATRD and ACCRDBRM
    public String ServerTypDefname;
    public String ServerName;
    public String ServerReleaseLevel;
    public String ServerExternalName;
    public String ServerClassName;
    public String ServerProductID;
    public int serverMajorVersion;
    public int serverMinorVersion;

    // manager levels from EXCSATRD
    public int DDMAgentLevel;
    public int SQLAMLevel;
    public int SECMGRLevel;
    public int RDBLevel;
    public int SYNCPTMGRLevel;
    public int RSYNCMGRLevel;
    public int CMNTCPIPLevel;

    // worked out by setServerInfo
    public int serverOS;
    public int serverType;
    public boolean isServerBigEndianOS = true;
    public boolean supportsCancel;
    public boolean enableFullSizeLobs = true;
    public boolean enableRealStoredProcPrepare = true;

    public DRDACommunication(DB2ImplConnection implConn, String host, String port, BaseExceptions exceptions)
        throws SQLException
    {
        this.implConn = implConn;
        this.exceptions = exceptions;
        this.transliteratorPool = UtilTransliteratorPool.getPool();
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, Integer.parseInt(port)));
            socket.setTcpNoDelay(true);
            in = socket.getInputStream();
            out = socket.getOutputStream();
        } catch (Exception e) {
            String[] info = {host + ":" + port, String.valueOf(e.getMessage())};
            throw exceptions.getException(7014, info, "08001", 0);
        }
        packageManager = new DRDAPackageManager(this);
    }

    public Socket getSocket() { return socket; }

    OutputStream getOutputStream() { return out; }

    void setSocketTimeout(int seconds)
    {
        try {
            socket.setSoTimeout(seconds * 1000);
        } catch (IOException e) {
            // the timeout stays as it was
        }
    }

    /** DDM strings go in EBCDIC (CCSID 500), SQL text in the client's UTF-8. */
    public void setClientSideTransliteration() throws SQLException
    {
        try {
            defaultCCSIDTransliterator = transliteratorPool.getTransliteratorForCodePage("500");
            SingleByteClientTransliterator = transliteratorPool.getTransliteratorForCodePage(Integer.toString(clientSBCS));
            SingleByteServerTransliterator = SingleByteClientTransliterator;
            MultiByteServerTransliterator = SingleByteClientTransliterator;
            DoubleByteServerTransliterator = transliteratorPool.getTransliteratorForCodePage(Integer.toString(clientDBCS));
        } catch (UtilException e) {
            throw exceptions.getException(e);
        }
    }

    /** Transliterators for the CCSIDs the server named; a CCSID of 0 keeps the client's. */
    public void setServerSideTransliteration() throws SQLException
    {
        try {
            if (sbcs != 0)
                SingleByteServerTransliterator = transliteratorPool.getTransliteratorForCodePage(Integer.toString(sbcs));
            if (mbcs != 0)
                MultiByteServerTransliterator = transliteratorPool.getTransliteratorForCodePage(Integer.toString(mbcs));
            if (dbcs != 0)
                DoubleByteServerTransliterator = transliteratorPool.getTransliteratorForCodePage(Integer.toString(dbcs));
        } catch (UtilException e) {
            throw exceptions.getException(e);
        }
    }

    public boolean isUDBCompatible() { return implConn.isUDBCompatible(); }

    /**
     * Works out the server's operating system from its class name, its type from the product id
     * (SQL: UDB, DSN: OS/390, QSQ: AS/400) and its byte order from its type definition name.
     */
    public void setServerInfo() throws SQLException
    {
        String cls = ServerClassName == null ? "" : ServerClassName.trim().toUpperCase();
        if (cls.equals("QDB2"))
            serverOS = 3;
        else if (cls.startsWith("QAS"))
            serverOS = 8;
        else if (cls.startsWith("QDB2/NT") || cls.startsWith("QDB2/WIN"))
            serverOS = 1;
        else if (cls.startsWith("QDB2/6000") || cls.startsWith("QDB2/AIX"))
            serverOS = 2;
        else if (cls.startsWith("QDB2/LINUX"))
            serverOS = 4;
        else if (cls.startsWith("QDB2/SUN"))
            serverOS = 5;
        else if (cls.startsWith("QDB2/HP"))
            serverOS = 6;
        else if (cls.startsWith("QDB2/OS2"))
            serverOS = 7;
        else
            serverOS = 0;

        String prd = ServerProductID == null ? "" : ServerProductID;
        if (prd.startsWith("SQL"))
            serverType = serverMajorVersion >= 8 ? DRDAConstants.SERVER_TYPE_UDB : DRDAConstants.SERVER_TYPE_UDB_OLD;
        else if (prd.startsWith("DSN"))
            serverType = DRDAConstants.SERVER_TYPE_MVS;
        else if (prd.startsWith("QSQ"))
            serverType = DRDAConstants.SERVER_TYPE_AS400;

        String typdef = ServerTypDefname == null ? "" : ServerTypDefname.trim();
        isServerBigEndianOS = !(typdef.equals("QTDSQLX86") || typdef.equals("QTDSQLVAX"));
        supportsCancel = implConn.cancelToken != null;
    }

    /** The driver speaks SQLAM level 7 at most; a server above it is talked to at 7. */
    public void fixSQLAMLevels()
    {
        if (SQLAMLevel > 7 || SQLAMLevel == 0)
            SQLAMLevel = 7;
    }

    public DRDAByteOrderedDataReader createReader()
    {
        return new DRDAByteOrderedDataReader(this, in, defaultCCSIDTransliterator);
    }

    /** A reader over the first length bytes of a buffer. */
    public DRDAByteOrderedDataReader createReader(UtilPagedTempBuffer buffer, int length) throws UtilException
    {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream is = buffer.getInputStream();
            byte[] b = new byte[8192];
            int n;
            while (bytes.size() < length && (n = is.read(b)) > 0)
                bytes.write(b, 0, n);
            return new DRDAByteOrderedDataReader(this, bytes.toByteArray(), length, defaultCCSIDTransliterator);
        } catch (IOException e) {
            throw new UtilException(1000, String.valueOf(e.getMessage()));
        }
    }

    public void close() throws SQLException
    {
        try {
            socket.close();
        } catch (IOException e) {
            throw exceptions.getException(e);
        }
    }
}
