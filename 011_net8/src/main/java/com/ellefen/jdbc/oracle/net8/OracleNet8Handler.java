/*
 * Reads the four-byte header of a data or row packet, made of a type byte, a two-byte length and
 * one ignored byte, and acts on the type. readDataPacket throws a connection exception for any
 * type-5 packet and for a type-1 or type-6 packet whose length is positive, skips length bytes for
 * type 2, and reads nothing more for other types. readRowPacket reads the same header from a row
 * packet and consumes further bytes only for type 2.
 */
package com.ellefen.jdbc.oracle.net8;

import com.ellefen.jdbc.oracle.OracleImplConnection;
import com.ellefen.jdbc.oraclebase.BaseImplConnection;
import com.ellefen.oracleutil.UtilException;

import java.sql.SQLException;

public class OracleNet8Handler extends Net8Handler {
    private static String footprint = "$Revision: #1 $";
    protected OracleImplConnection connection;

    public OracleNet8Handler(OracleImplConnection connection) {
        this.connection = connection;
        // Marks this instance with the inherited handlerType field of Net8Handler.
        super.handlerType = 23;
    }

    @Override
    public void readDataPacket(NetPacketBuffer buffer) throws UtilException, SQLException {
        byte packetType = buffer.readByte();
        short length = buffer.readShort();
        buffer.readByte();
        if (packetType == 1) {
            if (length > 0) {
                // The cast reaches the exceptions table kept on BaseImplConnection; all three
                // failure branches build the same code 7002 with state 08001.
                throw ((BaseImplConnection) connection).exceptions.getException(7002, "08001");
            }
        } else if (packetType == 2) {
            // length is a signed short, so the 0xFFFF mask turns it into 0 to 65535; for example a
            // raw value of -1 skips 65535 bytes instead of none.
            for (int counter1 = 0; counter1 < (length & 0xFFFF); counter1++) {
                buffer.readByte();
            }
        } else if (packetType == 3 || packetType == 4) {
            // nothing to read for these types
        } else if (packetType == 5) {
            throw ((BaseImplConnection) connection).exceptions.getException(7002, "08001");
        } else if (packetType == 6) {
            if (length > 0) {
                throw ((BaseImplConnection) connection).exceptions.getException(7002, "08001");
            }
        }
    }

    @Override
    public void writeDataPacket(PacketWriter buffer) throws UtilException {
    }

    @Override
    public void readRowPacket(ReadableRowPacket aPacket22) throws UtilException, SQLException {
        byte type = aPacket22.readByte();
        short length = aPacket22.readShort();
        aPacket22.readByte();
        if (type == 1) {
            for (int counter = 0; counter < length; counter++) {
            }
        } else if (type == 2) {
            for (int counter = 0; counter < (length & 0xFFFF); counter++) {
                aPacket22.skipByte();
            }
        } else if (type == 3 || type == 4) {
        } else if (type == 5) {
        } else if (type == 6) {
            for (int counter = 0; counter < length; counter++) {
            }
        }
    }
}
