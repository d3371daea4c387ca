/*
 * Runs on its own thread. run opens the server socket, using TLS when useTls is set, then loops on
 * accept. Each remote address is checked by isHostAllowed and the socket is either closed or
 * handed to a pooled DDHybridOpMakeHostConnection on the executor. shutdownServer can be called
 * from any thread: it clears running and closes the socket, which makes the blocked accept throw
 * and the loop end. run also calls shutdownServer in its finally, so every exit leaves the
 * listener stopped.
 */
package com.ellefen.jdbc.ddhybrid;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Accepts the sockets that on-premise connectors open back to this host, plain or TLS by the
 * flag, and hands each to a DDHybridOpMakeHostConnection on the executor. A host whose name or
 * address matches no filter (when there are filters), or matches an exclusion, is closed at once.
 * Filters and exclusions are names or addresses, where '*' stands for any characters; empty
 * entries are ignored.
 */
public class DDHybridOpHostListener implements Runnable {

    private static final Logger logger = Logger.getLogger("datadirect.jdbc.ddhybrid.onpremise.common");
    private final ExecutorService executorService;
    private final int port;
    private final boolean useTls;
    private final String[] hostNameFilters;
    private final String[] hostNameExclusions;
    /**
     * Both fields are volatile because the accept loop reads them without the monitor while
     * shutdownServer writes them under it.
     */
    private volatile ServerSocket serverSocket;
    private volatile boolean running = true;

    /**
     * port and useTls are unboxed here, so a null for either throws NullPointerException. Neither
     * filter array may be null, since isHostAllowed iterates both on every connection.
     */
    public DDHybridOpHostListener(ExecutorService executorService, Integer port, Boolean useTls, String[] hostNameFilters,
            String[] hostNameExclusions) {
        this.executorService = executorService;
        this.port = port;
        this.useTls = useTls;
        this.hostNameFilters = hostNameFilters;
        this.hostNameExclusions = hostNameExclusions;
    }

    @Override
    public void run() {
        try {
            ServerSocketFactory ssf = useTls ? SSLServerSocketFactory.getDefault() : ServerSocketFactory.getDefault();
            // Creating the socket under the same monitor as shutdownServer closes a race. If
            // shutdown came first, no socket is opened. Otherwise shutdownServer waits until
            // serverSocket is set and then closes it.
            synchronized (this) {
                if (!running) {
                    return;
                }
                serverSocket = ssf.createServerSocket(port);
            }
            if (logger.isLoggable(Level.INFO)) {
                // getLocalPort reports the port actually bound, which differs from port when port
                // is 0 and the system picks a free one.
                logger.info("On-Premise host listener started [port=" + serverSocket.getLocalPort() + "][tls=" + useTls + "]");
            }
            // In practice the loop leaves through the catch: shutdownServer closes the socket and
            // accept throws a SocketException, which is an IOException.
            while (running) {
                Socket socket = serverSocket.accept();
                // A refused socket is closed before any byte is read from it.
                if (!isHostAllowed(socket.getInetAddress())) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.info("On-Premise host refused by host name filters [remote-address=" + socket.getRemoteSocketAddress() + "]");
                    }
                    socket.close();
                    continue;
                }
                // The listener keeps no reference to the socket after this; the pooled task owns
                // it from here.
                DDHybridOpMakeHostConnection mkConn = DDHybridOpMakeHostConnection.Pool.get();
                mkConn.setSocket(socket);
                executorService.execute(mkConn);
            }
        } catch (IOException ioe) {
            // After shutdownServer the IOException is the expected way out, so a warning is logged
            // only while running is still true, for example when the port cannot be bound.
            if (running && logger.isLoggable(Level.WARNING)) {
                logger.warning("On-Premise host listener failed [port=" + port + "], " + ioe);
            }
        } finally {
            // This also runs after the early return, when serverSocket is still null;
            // shutdownServer allows for that.
            shutdownServer();
            if (logger.isLoggable(Level.INFO)) {
                logger.info("On-Premise host listener has ended [port=" + port + "]");
            }
        }
    }

    boolean isHostAllowed(InetAddress address) {
        String name = address.getHostName();
        String ip = address.getHostAddress();
        boolean anyFilter = false;
        boolean matched = false;
        for (String filter : hostNameFilters) {
            if (!filter.isEmpty()) {
                anyFilter = true;
                // The loop keeps going after a match; the |= leaves the result unchanged.
                matched |= matches(filter, name) || matches(filter, ip);
            }
        }
        if (anyFilter && !matched) {
            return false;
        }
        for (String exclusion : hostNameExclusions) {
            if (!exclusion.isEmpty() && (matches(exclusion, name) || matches(exclusion, ip))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both sides are lowercased and the pattern is quoted with \Q...\E, so only '*' is special and
     * dots are literal. The whole host must match: "*.corp" becomes \Q\E.*\Q.corp\E, which matches
     * "db.corp" but not "db.corp.net".
     */
    static boolean matches(String pattern, String host) {
        return host.toLowerCase().matches("\\Q" + pattern.toLowerCase().replace("*", "\\E.*\\Q") + "\\E");
    }

    /**
     * Stops accepting; the accepting thread ends when its socket is closed.
     */
    public synchronized void shutdownServer() {
        // running is cleared first so that run's catch treats the coming accept failure as normal.
        // A second call finds the socket closed and does nothing more.
        running = false;
        if (null != serverSocket && !serverSocket.isClosed()) {
            try {
                serverSocket.close();
            } catch (IOException ioe) { /* no action */
            }
        }
    }
}
