/*
 * Serves one accepted connection from an on-premise host: run performs a server-side TLS handshake
 * when the socket is an SSLSocket, then makeHostConnection reads and parses the host's HTTP
 * headers. A HealthProbe header gets a bare 200 reply. Otherwise the host id is used to take the
 * next waiting client factory from DDHybridOpWaitingConnections, and connectWaitingClient writes a
 * reply carrying the remaining waiting count, then hands the socket to that factory through
 * signalConnected. The socket stays open only after that handoff and is closed on every other
 * path, and a host reporting a non-200 status makes the waiting client receive signalError.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.jdbc.ddhybrid.base.BaseMessages;
import com.ellefen.opc.e;
import com.ellefen.opc.f;
import com.galletro.interfaces.DDHybridOPConnectionInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;

/**
 * Each instance handles one socket, given through the constructor or setSocket. The no-argument
 * constructor leaves it null, so it must be set before run is called.
 */
public class DDHybridOpMakeHostConnection implements Runnable {

    /**
     * Pool stand-in; always hands out new instances and keeps nothing.
     */
    static class Pool {
        static int maxListSize = 50;

        public static void setMaxListSize(int maxListSize) {
            Pool.maxListSize = maxListSize;
        }

        static public DDHybridOpMakeHostConnection get() {
            return new DDHybridOpMakeHostConnection();
        }

        static public void put(DDHybridOpMakeHostConnection mkConn) {
        }
    }

    /**
     * Header naming how many clients are still waiting for this host: 0 in the 400 reply, the live
     * count in the 200 or 101 replies.
     */
    static final String keyWaitingCount = "x-datadirect-opas-waiting-count";

    private static final Logger logger = Logger.getLogger("datadirect.jdbc.ddhybrid.onpremise.common");
    private Socket hostSocket;

    public DDHybridOpMakeHostConnection() {
    }

    public DDHybridOpMakeHostConnection(Socket socket) {
        this.hostSocket = socket;
    }

    public void setSocket(Socket socket) {
        this.hostSocket = socket;
    }

    /**
     * HTTP ServerSocket has established an HTTP connection with the OPC.
     */
    @Override
    public void run() {
        // Client mode is switched off before the handshake because this side accepted the socket
        // and must act as the TLS server. Only handshake IOExceptions reach the catch below, since
        // makeHostConnection handles its own.
        try {
            /* negotiate SSL Connection */
            if (hostSocket instanceof SSLSocket) {
                ((SSLSocket) hostSocket).setUseClientMode(false);
                ((SSLSocket) hostSocket).startHandshake();
            }

            makeHostConnection(hostSocket);
        } catch (IOException ioe) {
            try {
                if (!hostSocket.isClosed()) {
                    hostSocket.close();
                }
                hostSocket = null;
            } catch (IOException ioe2) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.logp(Level.WARNING, logger.getName(), "run",
                            "IOException closing socket after handshake error, " + ioe.getMessage());
                }
            }
        }
    }

    /**
     * OPHost thread entry point
     * @param socket - client connection from the on-premise host.
     */
    public void makeHostConnection(Socket socket) {
        // Turns false only when the socket was handed to a waiting client, so the finally block
        // closes it on every other path, including the early return and the health probe reply.
        boolean bSocketOpen = true;
        if (logger.isLoggable(Level.FINEST)) {
            logger.logp(Level.FINEST, logger.getName(), "makeHostConnection",
                    "On-Premise host is responding to " + "connection request.");
        }

        try {
            if (!socket.isConnected()) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.logp(Level.INFO, logger.getName(), "makeHostConnection",
                            "On-Premise host client socket is disconnected [remote-address=" + String.valueOf(socket.getRemoteSocketAddress())
                                    + "][remote-port=" + socket.getPort() + "]");
                }
                return;
            }
            String httpHeader = e.b(socket);

            Map<String, String> headerMap = e.dT(httpHeader);

            // Any HealthProbe entry, even an empty one, gets a 200 reply with no headers, and no
            // waiting client is touched.
            if (null != headerMap.get("HealthProbe")) {
                OutputStream os = socket.getOutputStream();
                String healthProbeResponse = "HTTP/1.1 200 OK\r\n\r\n";
                os.write(healthProbeResponse.getBytes("UTF8"));
            } else {
                if (logger.isLoggable(Level.INFO)) {
                    logger.logp(Level.INFO, logger.getName(), "makeHostConnection",
                            "HTTP headers from on-premise host initial connection, " + httpHeader.replace("\r\n", "<CRLF>"));
                }

                // The id reaching the waiting-client lookups must have at least 36 characters,
                // since they split it at that length with substring.
                String hostId = headerMap.get("X-DataDirect-OPAS-HostId");
                String opAccessServerName = headerMap.get("opDasService");
                // An empty connector name is treated as absent, so a message text is used in its
                // place in the error report below.
                if (null != opAccessServerName && 0 == opAccessServerName.length()) {
                    opAccessServerName = null;
                }
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, logger.getName(), "makeHostConnection",
                            "On-Premise [connectorId=" + hostId + "[connector-name=" + (null == opAccessServerName ? "null" : opAccessServerName)
                                    + "]");
                }

                // Only the exact string 200 counts as success; a missing HTTPSTATUS header is
                // treated like any failure status.
                boolean hostSupportsRequest = "200".equals(headerMap.get("HTTPSTATUS"));

                // The handoff is tried first, and only a false result falls through to the 400
                // reply. For example, a present host id, status 200 and nobody waiting produce
                // HTTP/1.1 400 Bad Request with x-datadirect-opas-waiting-count:0. A failed reply
                // write inside connectWaitingClient also returns false.
                if (null != hostId && hostSupportsRequest
                        && connectWaitingClient(socket, hostId, headerMap.get("opDataHostService"), headerMap)) {
                    bSocketOpen = false;
                } else if (hostSupportsRequest && null != hostId) {
                    OutputStream os = socket.getOutputStream();
                    String clientResponse = "HTTP/1.1 400 Bad Request\r\n" + keyWaitingCount + ":0\r\n\r\n";
                    os.write(clientResponse.getBytes("UTF8"));
                } else if (!hostSupportsRequest && null != hostId && !hostId.isEmpty())
                {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.logp(Level.INFO, logger.getName(), "makeHostConnection",
                                "On-Premise Host does not support this request or " + "could not connect to the OPDAS[host-device-id=" + hostId
                                        + "][host-address=" + socket.getInetAddress().toString() + ":" + socket.getPort() + "]");
                    }
                    // With a non-200 status, only the next queued client for this host is removed
                    // and told of the failure; the others stay queued for the cleanup thread.
                    DDHybridOpConnectionSocketFactory scf = DDHybridOpWaitingConnections.removeWaitingClient(hostId);
                    if (null != scf) {
                        if (null == opAccessServerName) {
                            opAccessServerName = scf.messages().a(
                                    DDHybridOpConnectionSocketFactory.isD2C() ? 18019 : 18023, null, false);                            
                        }
                        scf.signalError(18011, 404, 18016, new String[]{hostId, opAccessServerName});
                    }
                } else {
                    // Reached when the host id is null, or when the status is not 200 and the id
                    // is empty; the connection is only logged and then closed.
                    if (logger.isLoggable(Level.INFO)) {
                        logger.logp(Level.INFO, logger.getName(), "makeHostConnection",
                                "Invalid response header was received from on premise host, " + "[remote-socket="
                                        + socket.getRemoteSocketAddress().toString() + "]");
                    }
                }
            }
        } catch (SocketException se) {
            // SocketException is caught first because it is a subclass of IOException; both are
            // only logged, and the finally block still closes the socket.
            if (logger.isLoggable(Level.INFO)) {
                logger.logp(Level.INFO, logger.getName(), "makeHostConnection",
                        "SocketException reading HTTP header from remote " + "connection [remote-socket="
                                + socket.getRemoteSocketAddress().toString() + "][exception=" + se.toString() + "]");
            }
        } catch (IOException ioe) {
            if (logger.isLoggable(Level.INFO)) {
                logger.logp(Level.INFO, logger.getName(), "makeHostConnection",
                        "IOException reading HTTP headers from " + "remote connection " + socket.getRemoteSocketAddress().toString() + ", "
                                + ioe.toString());
            }
        } finally {
            if (bSocketOpen && !socket.isClosed()) {
                try {
                    socket.close();
                } catch (IOException ioe) { /* no action */
                }
            }
        }
    }

    /**
     * Remove a waiting client from a queue of waiting clients & return them response headers
     * to indicate a connection has been established to the on-premise host.
     * 
     * @param socket - socket interface to the on-premise host.
     * @param connectorId - unique identifier of the on-premise host(connector).
     * @param accessServerName - name of the access server reported by the on-premise host, may be null.
     * @param headerMap - header data from the on-premise host.
     * @return true if there is a waiting client to receive on-premise host connection otherwise false.
     */
    static boolean connectWaitingClient(Socket socket, String connectorId, String accessServerName, Map<String, String> headerMap) {
        if (logger.isLoggable(Level.INFO)) {
            logger.logp(Level.INFO, logger.getName(), "connectWaitingClient",
                    "Attempting to connect waiting On-Premise Client to " + "On-Premise Host ID " + connectorId);
        }
        // The waiter is removed before any reply is written, so a factory taken here is never
        // offered to a later host connection.
        DDHybridOpConnectionSocketFactory scf = DDHybridOpWaitingConnections.removeWaitingClient(connectorId);
        if (null != scf) {
            boolean rawSocketRequest = (null != headerMap.get("X-DataDirect-OPC-Host"));
            String webSocketKey = headerMap.get("Sec-WebSocket-Key");

            DDHybridOPConnectionInfo opCinfo = scf.getOPConnectionInfo();
            Logger log = opCinfo.getLogger();

            // Counted after removal, so the client just served is excluded: with three queued
            // under this id, the count is 2. If the queue became empty, it has already left the
            // map and the count is 0.
            int count = DDHybridOpWaitingConnections.getWaitingCount(connectorId);
            String hostResponse = null;
            if (null != webSocketKey) {
                try {
                    // With a WebSocket key, the whole reply comes from e.l given the key and
                    // count. A NoSuchAlgorithmException returns false, so the caller sends its 400
                    // reply.
                    hostResponse = e.l(webSocketKey, count);
                } catch (NoSuchAlgorithmException nsae) {
                    log.logp(Level.SEVERE, log.getName(), opCinfo.getSessionToken(), "NoSuchAlgorithmException encounterd attempting to"
                            + " generate WebSocket response, [connectorId= " + connectorId + "][obj-id=" + scf.getObjectIdentifier() + "]");
                    return false;
                }
            } else {
                // Example with an X-DataDirect-OPC-Host header and count 2: HTTP/1.1 101
                // Switching Protocols, CRLF, x-datadirect-opas-waiting-count:2, then a blank line
                // ending the headers.
                String statusLine = "HTTP/1.1 " + (rawSocketRequest ? "101  Switching Protocols" : "200 OK");
                String waitingClientLine = "\r\n" + keyWaitingCount + ":" + count + "\r\n\r\n";
                hostResponse = statusLine + waitingClientLine;
            }

            if (log.isLoggable(Level.INFO)) {
                log.logp(Level.INFO, log.getName(), opCinfo.getSessionToken(), "Returning HTTP status to OP connector, [connectorId= "
                        + connectorId + "][host-result=" + hostResponse.replace("\r\n", "<CRLF>") + "][obj-id=" + scf.getObjectIdentifier() + "]");
            }
            try {
                OutputStream os = socket.getOutputStream();
                os.write(hostResponse.getBytes("UTF8"));
                // Flushed before signalConnected so the host has the full reply before the client
                // takes over the socket.
                os.flush();
            } catch (IOException ex) {
                BaseMessages cm = scf.messages();
                if (null == accessServerName) {
                    accessServerName = cm.a(
                            DDHybridOpConnectionSocketFactory.isD2C() ? 18020 : 18024,  null, false);
                }

                if (log.isLoggable(Level.INFO)) {
                    log.logp(Level.INFO, log.getName(), opCinfo.getSessionToken(),
                            "IOException writing HTTP response to remote connection [access-server=" + accessServerName + "][remote-address="
                                    + socket.getRemoteSocketAddress().toString() + "]" + "[exception=" + ex.toString() + "][obj-id="
                                    + scf.getObjectIdentifier() + "]");
                }
                // The waiting client learns of the failed write through signalError. Returning
                // false leaves the caller's flag true, so the socket is closed there.
                scf.signalError(18009, 500, 18015, new String[]{"1", cm.a(
                        DDHybridOpConnectionSocketFactory.isD2C() ? 18025 : 18026, null, false), connectorId, accessServerName});

                return false;
            }
            
            // WebSocket connections are passed on wrapped in f, others as the plain socket, and
            // the flag is true only for an SSLSocket. Returning true stops the caller from closing
            // the socket now held by the factory.
            scf.signalConnected(null != webSocketKey ? new f(socket, false) : socket, (socket instanceof SSLSocket)); // true: secure connection
            return true;
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.logp(Level.INFO, logger.getName(), "connectWaitingClient",
                    "No On-Premise Client waiting to connect to On-Premise Host [connectorId=" + connectorId + "][remote-address="
                            + socket.getRemoteSocketAddress().toString() + "]");
        }
        return false;
    }
}
