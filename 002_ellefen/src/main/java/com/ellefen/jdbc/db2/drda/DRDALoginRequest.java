/*
 * Logs a connection on to a DRDA server and parses what the server sends back. submitRequest
 * builds four request objects in one buffer: server attribute exchange, security mechanism,
 * credentials check and database access. It sends them together, then lets the reader drive
 * processCodePoint once for each reply code point. Each writer method opens containers with
 * writePacketHeader and writeCodePoint, which return start offsets. It closes them in reverse
 * order with writeCodePointLength and writePacketLength, which patch the lengths in afterwards.
 * Reply values are stored on the shared DRDACommunication and connection objects, where later
 * requests read them, such as the SQLAM level and the CCSIDs.
 */
package com.ellefen.jdbc.db2.drda;

import com.ellefen.jdbc.base.BaseWarnings;
import com.ellefen.jdbc.db2.DB2ImplConnection;
import com.ellefen.jdbc.db2.DB2LocalMessages;
import com.ellefen.util.UtilException;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.StringTokenizer;

public class DRDALoginRequest extends DRDARequest
{
    private static String footprint = "$Revision:   3.12.2.0  $"; //nonrlsstrip

    /**
     * When set before submitRequest, the third level pair of the attribute exchange advertises 6
     * instead of 7.
     */
    public boolean workAroundv8Bug = false;
    /**
     * When set before submitRequest, the attribute exchange lists one 0x1C01 manager level in
     * place of the two 0x14C0 and 0x14C1 pairs.
     */
    public boolean useTXNMGR = false;
    
    public DRDALoginRequest(DB2ImplConnection implConn, DRDACommunication comm, DRDAByteOrderedDataReader reader,DRDAByteOrderedDataWriter writer)
    {
        super(implConn, comm, reader, writer);
    }


    /**
     * Writer and reader failures are not thrown from here; they are converted and kept in the
     * inherited exception field for the caller to check.
     */
    public void submitRequest() throws SQLException
    {
        try
        {
            // Emptying the reader first discards any leftover bytes, so the reply parsed
            // afterwards belongs only to this request.
            reader.empty();

            // The call order fixes the correlation ids 1 to 4 given in each header. The first
            // three objects are marked DSS_CHAINED and the last has flag 0, ending the chain, so
            // all four go out in the single send below.
            writeEXCSAT();           
            writeACCSEC();
            writeSECCHK();
            writeACCRDB();
            
            writer.send();
            reader.receive();
        }
        catch (UtilException e)
        {
            exception = comm.exceptions.getException(e);
        }
    }


    // Write EXCSAT: Exchange Server Attributes
    protected void writeEXCSAT() throws UtilException
    {
        // The returned offset is kept so that writePacketLength can patch the total once every
        // parameter has been written.
        int mgrlvlls_packetStart = writer.writePacketHeader((short) 1, (short) DSS_CHAINED, 1);
        int mgrlvlls_start = writer.writeCodePoint((short) 0x1041);
        String ServerName = "JDBC4DB2";
        // The reply handler stores this same code point as the server's external name.
        int extnam_start = writer.writeCodePoint((short) 0x115E);
        writer.writeString(ServerName);
        writer.writeCodePointLength(extnam_start);
    
        // The manager level list is a run of 4-byte pairs, each a 16-bit manager code followed by
        // its 16-bit level, with no length per pair; processCodePoint parses the reply the same
        // way.
        int mgrlvl_start = writer.writeCodePoint((short) 0x1404);
    
        writer.writeInt16(0x1403); // DDM Architectural Level
        writer.writeInt16(0x0007);
               
        writer.writeInt16(0x1474); // TCP/IP communication manager level
        writer.writeInt16(0x0005);
                
        writer.writeInt16(0x2407); // SQLAM level
        
        // The server's reply to this pair is read into comm.SQLAMLevel, which
        // DRDAQueryStatementRequest compares with 7 when reading LOB data.
        if (workAroundv8Bug)
        {
            writer.writeInt16(0x0006);
        }
        else
        {
            writer.writeInt16(0x0007);
        }
               
        writer.writeInt16(0x240F); // Relational Database level
        writer.writeInt16(0x0007);
              
        writer.writeInt16(0x1440); // Security Manager level
        writer.writeInt16(0x0007);
             
        // Both branches write inside the same list, so the list length patched below covers either
        // 4 or 8 bytes of these pairs.
        if (useTXNMGR)
        {
	        writer.writeInt16(0x1C01); // transaction manager level
	        writer.writeInt16(0x0007);
        }
        else
        {
	        writer.writeInt16(0x14C0); // SYNC PT manager level
	        writer.writeInt16(0x0007);
	
	        writer.writeInt16(0x14C1); // RSYNC_MGR level
	        writer.writeInt16(0x0005);
        }
                
        // Closed before the next parameter starts, because each length is patched back at the
        // offset its own writeCodePoint returned.
        writer.writeCodePointLength(mgrlvl_start);
    
        // The value comes from the JVM's os.name system property, so the bytes sent differ by
        // platform.
        String OS_Name = "MRNT" + System.getProperty("os.name");
        int mgrname_start = writer.writeCodePoint((short) 0x1147);
        writer.writeString(OS_Name);
        writer.writeCodePointLength(mgrname_start);
    
        String SrvName = "JDBC4DB2 from " + System.getProperty("os.arch");
        int srvName_start = writer.writeCodePoint((short) 0x116D);
        writer.writeString(SrvName);
        writer.writeCodePointLength(srvName_start);

        String Release = "$V02R01$";
        int relName_start = writer.writeCodePoint((short) 0x115A);
        writer.writeString(Release);
        writer.writeCodePointLength(relName_start);

        // The outer object is closed only after every nested parameter, so its length includes all
        // of them.
        writer.writeCodePointLength(mgrlvlls_start);

        writer.writePacketLength(mgrlvlls_packetStart);
    }
    
    // Write ACCSEC: Access to Security
    private void writeACCSEC() throws UtilException
    {
        // Correlation id 2 follows the attribute exchange in the same chain.
        int secmec_packetStart = writer.writePacketHeader((short) 1, (short) DSS_CHAINED, 2);
        int secmec_start = writer.writeCodePoint((short) 0x106D);
    
        // Servers not reported as UDB compatible get an extra 4-byte mechanism entry listed first.
        // writeSECCHK repeats the same choice, so both objects agree.
        if (! comm.isUDBCompatible())
        {
            // USRIDONL
            writer.writeInt16(0x0004);
            writer.writeInt16(0x1196);         
        }
               
        // USRIDPWD
        writer.writeInt16(0x0006);
        // A 6-byte parameter: 4 bytes of length and code point, plus the 16-bit value 3.
        writer.writeInt16(0x11A2);       
        writer.writeInt16(0x0003);
                    
        writer.writeCodePointLength(secmec_start);

        writer.writePacketLength(secmec_packetStart);
    }


    // Write SECCHK: Security Check
    private void writeSECCHK() throws UtilException
    {
        // Correlation id 3. The credentials sent here are read from implConn at call time.
        int secchk_packetStart = writer.writePacketHeader((short) 1, (short) DSS_CHAINED, 3);
        int secchk_start = writer.writeCodePoint((short) 0x106E);
    
        // 0x0016 = 22 bytes: the 4-byte header plus the 18-byte name written next.
        writer.writeInt16(0x0016);
        writer.writeInt16(0x2110); // RDBNAM
       
        // The database name is encoded with the default CCSID transliterator and filled out to 18
        // bytes with the byte value 64.
        writer.writeFixedLengthEncodedString(this.implConn.databaseName, comm.defaultCCSIDTransliterator, 18, (byte) 64);

        if (! comm.isUDBCompatible())
        {
            // USRIDONL
            writer.writeInt16(0x0004);
            writer.writeInt16(0x1196);         
        }

        // USRIDPWD
        { 
            writer.writeInt16(0x0006);
            writer.writeInt16(0x11A2);
            writer.writeInt16(0x0003);
            
            // The user and the password each get their own parameter, whose length is patched
            // after writeString, so no fixed size is assumed.
            int userStart = writer.writeCodePoint((short) 0x11A0);
            // Servers that are not UDB compatible receive the user name in upper case; the
            // password is sent as given in both cases.
            if (comm.isUDBCompatible())
                  writer.writeString(this.implConn.user);
            else
                  writer.writeString(this.implConn.user.toUpperCase());
            writer.writeCodePointLength(userStart);

            int pwdStart = writer.writeCodePoint((short) 0x11A1);
            writer.writeString(this.implConn.password);
            writer.writeCodePointLength(pwdStart);
        }
       
       // Closing the object here makes its length cover the database name, the mechanism entries
       // and both credential parameters.
       writer.writeCodePointLength(secchk_start);

       writer.writePacketLength(secchk_packetStart);
    }


    // Write ACCRDB: Access Relational Database
    private void writeACCRDB() throws UtilException
    {
        // Flag 0 rather than DSS_CHAINED marks this as the last object of the login chain.
        int accrdb_packetStart = writer.writePacketHeader((short) 1, (short) 0, 4);
        int accrdb_start = writer.writeCodePoint((short) 0x2001);
        
        // 0x0006 covers the 4-byte header and the single 16-bit value 0x2407 that follows.
        writer.writeInt16(0x0006);
        writer.writeInt16(0x210F); // RDBACCCL

        writer.writeInt16(0x2407); // SQLAM

        // 0x0017 = 23 bytes when each character encodes to one byte. That is 4 header bytes, the
        // 13-character token built by writeCorrelationToken (8 digits, a dot and 4 port digits),
        // and its 6 time bytes.
        writer.writeInt16(0x0017);
        writer.writeInt16(0x2135); // correlation token
        
        writeCorrelationToken();
                
        // Only explicitly specified information should be sent here.
        
        writer.writeInt16(0x0016);
        // This is the same 22-byte database name parameter as in writeSECCHK, padded to 18 bytes.
        writer.writeInt16(0x2110);        
        writer.writeFixedLengthEncodedString(this.implConn.databaseName, comm.defaultCCSIDTransliterator, 18, (byte) 64);
        
       // 0x000C = 12: the 4-byte header plus the 8 characters of the product id, assuming one byte
       // per character.
       writer.writeInt16(0x000C);
       writer.writeInt16(0x112E); // product id
       writer.writeString("JDBC4DB2");

       // 0x000D = 13: the 4-byte header plus the 9 characters of the name.
       writer.writeInt16(0x000D);
       writer.writeInt16(0x002F); // type definition name
       writer.writeString("QTDSQLASC");

       // 0x0016 = 22: this 4-byte header wraps the three 6-byte CCSID entries below (4 + 3 × 6).
       writer.writeInt16(0x0016);
       writer.writeInt16(0x0035); // type definition overrides

       // client CCSIDs
       writer.writeInt16(0x0006);
       // Each entry has the layout length, code point, 16-bit CCSID; processCodePoint reads the
       // server's answer in the same form under code point 0x0035.
       writer.writeInt16(0x119C);        
       writer.writeInt16(comm.clientSBCS);       

       writer.writeInt16(0x0006);
       writer.writeInt16(0x119D);
              
       writer.writeInt16(comm.clientDBCS);       

       writer.writeInt16(0x0006);
       writer.writeInt16(0x119E);
       
       writer.writeInt16(comm.clientMBCS);

       // 0x0005: the 4-byte header plus the single byte written next.
       writer.writeInt16(0x0005);
       writer.writeInt16(0x211A);
       writer.writeInt8(0xf1);
       
       // The two remaining parameters are 6 bytes each: a 4-byte header and one 16-bit value.
       writer.writeInt16(0x06);
       writer.writeInt16(0x2121);
       writer.writeInt16(0x243C);
       
       
       writer.writeInt16(0x06);
       writer.writeInt16(0x2120);
       writer.writeInt16(0x2426);

       // The object is closed before the packet, so the nested lengths stay consistent.
       writer.writeCodePointLength(accrdb_start);
       writer.writePacketLength(accrdb_packetStart);
    }

    // Process login reply data
    public boolean processCodePoint(int length, int codePoint, BaseWarnings warnings) throws SQLException
    {
        // Returns true for each code point handled here, and false only when a security check code
        // with nonzero, non-warning severity sets the exception. All other code points are passed
        // to DRDARequest.processCodePoint; length is the payload size of this code point.
        try
        {
            switch (codePoint)
            {
                // These five string code points are stored as sent, each reading exactly length
                // bytes so the reader stays aligned.
                case 0x002F :
                    comm.ServerTypDefname = reader.readString(length);
                    break;
                case 0x116D :
                    comm.ServerName = reader.readString(length);
                    break;
                case 0x115A :
                    comm.ServerReleaseLevel = reader.readString(length);
                    break;
                case 0x115E :
                    comm.ServerExternalName = reader.readString(length);
                    break;
                case 0x1147 :
                    comm.ServerClassName = reader.readString(length);
                    break;     
                // The product id needs at least 7 characters, with digits at positions 3, 4 and 6;
                // otherwise charAt or Integer.valueOf throws. Neither exception is a
                // UtilException, so the catch below does not convert them.
                case 0x112E :
                {
                    comm.ServerProductID = reader.readString(length);
                    // major version from positions 3-4, minor version from position 6
                    StringBuffer majorVersion = new StringBuffer();
                    StringBuffer minorVersion = new StringBuffer();
                    // Leading zeros are dropped from the major version, and position 4 is kept
                    // once position 3 is nonzero. For example, "XYZ10050" gives major 10 and minor
                    // 5, while "XYZ09075" gives major 9 and minor 7.
                    if (comm.ServerProductID.charAt(3) != '0')
                    {
                        majorVersion.append(comm.ServerProductID.charAt(3));
                    }
                    if (comm.ServerProductID.charAt(4) != '0' || majorVersion.length() > 0)
                    {
                        majorVersion.append(comm.ServerProductID.charAt(4));
                    }
                    if (comm.ServerProductID.charAt(6) != '0')
                    {
                        minorVersion.append(comm.ServerProductID.charAt(6));
                    }
                    // An all-zero field falls back to "0", so Integer.valueOf never gets an empty
                    // string.
                    if (minorVersion.length() == 0)
                    {
                        minorVersion.append('0');
                    }
                    if (majorVersion.length() == 0)
                    {
                        majorVersion.append('0');
                    }
                    comm.serverMajorVersion = Integer.valueOf(majorVersion.toString());
                    comm.serverMinorVersion = Integer.valueOf(minorVersion.toString());
                    break;
                }
                case 0x1404 :
                    // The end offset is computed before reading, so the loop consumes exactly
                    // length bytes of 4-byte pairs. Levels for codes not listed are read and
                    // dropped.
                    int levellsEndPos = (int) reader.getCurrentReadPosition() + length;
                    // The do-while form reads at least one pair, even when length is 0.
                    do {
                        short levelType = reader.readInt16();
                        short levelValue = reader.readInt16();
                        switch (levelType)
                        {
                            case 0x1403: comm.DDMAgentLevel   = levelValue; break;
                            case 0x2407: comm.SQLAMLevel      = levelValue; break;
                            case 0x1440: comm.SECMGRLevel     = levelValue; break;
                            case 0x240F: comm.RDBLevel        = levelValue; break;
                            case 0x14C0: comm.SYNCPTMGRLevel  = levelValue; break;
                            case 0x14C1: comm.RSYNCMGRLevel   = levelValue; break;
                            case 0x1474: comm.CMNTCPIPLevel   = levelValue; break;
                            default: break;
                        }
                    }
                    while ((reader.getCurrentReadPosition() < levellsEndPos) && (reader.getCurrentReadPosition() != 0L));
                    break;
                case 0x0035 :
                    // Each entry is 6 bytes: 2 length bytes that are skipped, then a 16-bit code
                    // and a 16-bit CCSID, the layout writeACCRDB sends.
                    int tinyEndPos = (int) reader.getCurrentReadPosition() + length;
                    do
                    {
                        reader.readAndDiscardBytes(2);
                        short attributeType = reader.readInt16();
                        short attributeValue = reader.readInt16();
                        switch (attributeType)
                        {
                            case 0x119C : comm.sbcs =   attributeValue; break ;
                            case 0x119D : comm.dbcs =   attributeValue; break ;
                            case 0x119E : comm.mbcs =   attributeValue; break ;
                            default:
                            break;
                        }
                    }
                    while (reader.getCurrentReadPosition()< tinyEndPos && reader.getCurrentReadPosition() != 0L);
                    // Called once after every entry is read, so it sees all CCSIDs the server
                    // returned.
                    comm.setServerSideTransliteration();
                    break;
                // These code points return true without reading any bytes here.
                case 0x1219 :
                case 0x1443 :
                case 0x14AC :
                case 0x2201 :
                    // ignored
                    break;
                // A zero check code means success, and nothing more is read from this code point.
                case 0x11A4 :
                    // security check code
                    byte securityCheckCode = reader.readInt8();

                    if (securityCheckCode != 0)
                    {
                        // Only the first byte is the check code; the rest of the payload is
                        // skipped so the reader stays aligned.
                        reader.readAndDiscardBytes(length-1);
                        String[] params = new String[2];
                        params[0] = implConn.databaseName.toUpperCase();

                        // Each listed code picks a localized text, message numbers 7016 to 7032,
                        // as the second insert of message 7037. The first insert is the database
                        // name in upper case.
                        switch (securityCheckCode)
                        {
                            case 1 :
                                params[1] = ((DB2LocalMessages) comm.exceptions.getMessages().getImplLocalMessages()).getString(7016,null);
                                break;
                            case 2 :
                                params[1] = ((DB2LocalMessages) comm.exceptions.getMessages().getImplLocalMessages()).getString(7017,null);
                                break;
                            case 3 :
                                params[1] = ((DB2LocalMessages) comm.exceptions.getMessages().getImplLocalMessages()).getString(7018,null);
                                break;
                            case 4 :
                                params[1] = ((DB2LocalMessages) comm.exceptions.getMessages().getImplLocalMessages()).getString(7019,null);
                                break;
                            case 5 :
                                params[1] = ((DB2LocalMessages) comm.exceptions.getMessages().getImplLocalMessages()).getString(7020,null);
                                break;
                            case 6 :
                                params[1] = ((DB2LocalMessages) comm.exceptions.getMessages().getImplLocalMessages()).getString(7021,null);
                                break;
                            case 7 :
                                params[1] = ((DB2LocalMessages) comm.exceptions.getMessages().getImplLocalMessages()).getString(7022,null);
                                break;
                            case 8 :
                                params[1] = ((DB2LocalMessages) comm.exceptions.getMessages().getImplLocalMessages()).getString(7023,null);
                                break;
                            case 9 :
                                params[1] = ((DB2LocalMessages) comm.exceptions.getMessages().getImplLocalMessages()).getString(7024,null);
                                break;
                            case 10 :
                                params[1] = ((DB2LocalMessages) comm.exceptions.getMessages().getImplLocalMessages()).getString(7025,null);
                                break;
                            case 11 :
                                params[1] = ((DB2LocalMessages) comm.exceptions.getMessages().getImplLocalMessages()).getString(7026,null);
                                break;
                            case 14 :
                                params[1] = ((DB2LocalMessages) comm.exceptions.getMessages().getImplLocalMessages()).getString(7027,null);
                                break;
                            case 15 :
                                params[1] = ((DB2LocalMessages) comm.exceptions.getMessages().getImplLocalMessages()).getString(7028,null);
                                break;
                            case 16 :
                                params[1] = ((DB2LocalMessages) comm.exceptions.getMessages().getImplLocalMessages()).getString(7029,null);
                                break;
                            case 17 :
                                params[1] = ((DB2LocalMessages) comm.exceptions.getMessages().getImplLocalMessages()).getString(7030,null);
                                break;
                            case 18 :
                                params[1] = ((DB2LocalMessages) comm.exceptions.getMessages().getImplLocalMessages()).getString(7031,null);
                                break;
                            case 19 :
                                params[1] = ((DB2LocalMessages) comm.exceptions.getMessages().getImplLocalMessages()).getString(7032,null);
                                break;
                        }

                        // for warnings use the driver warning mechanism
                        if (severityCode == 4)
                        {
                            // severityCode is inherited. A value of 4 turns the failure into a
                            // warning, and the method still returns true.
                            warnings.add(7037, params);
                        }
                        else if (severityCode != 0)
                        {
                            // Any other nonzero severity records an exception with SQLState 08004
                            // and code -1403 and returns false. Severity 0 does neither.
                            exception = comm.exceptions.getException(7037, params, "08004", -1403);
                            return false;
                        }
                    }
                    break;
                // These code points are read and discarded, consuming length bytes.
                case 0x11A0 :
                case 0x11A2 :
                case 0x11DC :
                case 0x2125 :
                case 0x2135 :
                case 0x244E :
                    reader.readAndDiscardBytes(length);
                    break;
                case 0x2103 :
                    // The token bytes are kept on the connection exactly as received, in an array
                    // sized to length.
                    implConn.cancelToken = new byte[length];
                    reader.readBytes (implConn.cancelToken, 0, length);
                    break;
                default :

                    return super.processCodePoint(length, codePoint, warnings);
            }

            return true;
        }
        catch (UtilException e)
        {
            // Reader errors are converted and thrown here, unlike submitRequest, which stores
            // them.
            throw comm.exceptions.getException(e);
        }
    }

    /**
     * Writes the correlation token value: 8 characters from the local IP address digits, a dot, 4
     * characters from the local port, then 6 bytes of time.
     */
    private void writeCorrelationToken() throws UtilException
    {
        String CorrelationToken = "";

        // String.valueOf on the local address may put a host name before '/', so only the text
        // after the last slash is kept.
        String ipAddress = String.valueOf(comm.getSocket().getLocalAddress());
        int index = ipAddress.lastIndexOf("/");
        if (index >= 0)
        {
            ipAddress = ipAddress.substring(index+1);
        }

        StringTokenizer tokenizer = new StringTokenizer(ipAddress, ".");

        while (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();
            CorrelationToken = CorrelationToken.concat(token);
        }

        // The digits are cut or padded to exactly 8 characters: "10001" becomes "10001000", and
        // "192168100200" becomes "19216810".
        if  (CorrelationToken.length() > 8)
        {
            CorrelationToken = CorrelationToken.substring(0,8);
        } else if  (CorrelationToken.length() < 8)
        {
            while (CorrelationToken.length() < 8)
            {
                CorrelationToken = CorrelationToken.concat("0");
            }
        }

        CorrelationToken = CorrelationToken.concat(".");


        String port = Integer.toString(comm.getSocket().getLocalPort());
  
        // The port text is right-padded with zeros or cut to 4 characters: port 80 gives "8000"
        // and port 50000 gives "5000".
        if (port.length() < 4)
        {
            while (port.length() < 4)
            {
                port = port.concat("0");
            }
        } else if (port.length() > 4)
        {
            port = port.substring(0, 4);
        }
        CorrelationToken = CorrelationToken.concat(port);
        writer.writeEncodedString(CorrelationToken, comm.defaultCCSIDTransliterator);

        // The time part uses the 12-hour Calendar.HOUR, the minute and the second at the moment of
        // writing.
        Calendar today = Calendar.getInstance();

        short hour = (short) today.get(Calendar.HOUR);
        short minute = (short) today.get(Calendar.MINUTE);
        short second = (short) today.get(Calendar.SECOND);

        // 16 bits for hour. 16 bits for min. 16 bits for second
        byte msg[] = new byte[] {(byte) ((hour >>> 8) & 0xff), (byte) ((hour >>> 0) & 0xff),
                                 (byte) ((minute >>> 8) & 0xff), (byte) ((minute >>> 0) & 0xff),
                                 (byte) ((second >>> 8) & 0xff), (byte) ((second >>> 0) & 0xff)};

        // Each of the three values is written big-endian in 2 bytes, giving the 6 bytes counted in
        // the 0x0017 length.
        writer.writeBytes(msg);
    }
}
