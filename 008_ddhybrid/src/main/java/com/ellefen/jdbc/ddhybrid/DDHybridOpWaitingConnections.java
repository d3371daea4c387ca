package com.ellefen.jdbc.ddhybrid;

import com.galletro.interfaces.AuthUserLookup;
import com.galletro.interfaces.DDHybridOPConnectionInfo;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class holds a collection of one or more SocketConnectionFactory's
 * waiting to communicate with an on-premise Host. SocketConnectionFactory's
 * waiting to communicate are held in a map keyed by their connector id.
 * A cleanup thread retries or times out factories that have waited too long.
 */
public class DDHybridOpWaitingConnections extends Thread {    

    private static int retryDelaySeconds = 10;
    private static int maxRetries = 5;
    /**
     * Length of the device id prefix. A longer id carries an auth user suffix after it.
     */
    static final int rawDviceIdLen = 36;
    /**
     * Keys are uppercased connector ids. Queue creation and removal happen only while holding this
     * map's lock, and empty queues are removed.
     */
    static ConcurrentHashMap<String, ConcurrentLinkedQueue<DDHybridOpConnectionSocketFactory>> waitingConnectionMap = new ConcurrentHashMap<String, ConcurrentLinkedQueue<DDHybridOpConnectionSocketFactory>>();

    private static ExecutorService executorService;
    private static final Logger logger = Logger.getLogger("datadirect.jdbc.ddhybrid.onpremise.common");
    private static AuthUserLookup authUserLookup;
    Thread cleanupThread;
    boolean running = false; // true when running

    /**
     * These are static fields, so the most recent instance's settings apply to all static methods
     * and to every cleanup task.
     */
    DDHybridOpWaitingConnections(ExecutorService executorService, int retryDelaySeconds, int maxRetries, AuthUserLookup authUserLookup) {
        this.executorService = executorService;
        this.retryDelaySeconds = retryDelaySeconds;
        this.maxRetries = maxRetries;
        this.authUserLookup = authUserLookup;
    }

    public static int getRetryDelaySeconds() {
        return retryDelaySeconds;
    }

    public static int getMaxRetries() {
        return maxRetries;
    }

    public void shutdownServer() {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("DDHybridOpWaitingConnections shutdownServer called");
        }
        // The flag is cleared before the interrupt, so the loop, woken from sleep, sees false and
        // exits.
        running = false;
        cleanupThread.interrupt();

        // Waiters are signalled to cancel and dropped, so no later host connection is handed to them.
        synchronized (waitingConnectionMap) {
            for (ConcurrentLinkedQueue<DDHybridOpConnectionSocketFactory> waitingList : waitingConnectionMap.values()) {
                cancelWaiters(waitingList);
            }
            waitingConnectionMap.clear();
        }
    }

    /**
     * Add a waiting client connection for the on-premise host.
     *
     * @param scf SocketConnectionFactory used to interface with a request to
     * OPC
     *
     * Uses a queue per connector id so that several clients can wait for the
     * same host.
     */
    static void addWaitingClient(DDHybridOpConnectionSocketFactory scf) {
        // Uppercased so that lookups ignore case; removeWaitingClient and getWaitingCount
        // uppercase as well.
        String connectorId = scf.getConnectorId().toUpperCase();

        // The lock makes get-then-add atomic against removeWaitingClient's poll-then-remove.
        // Otherwise a factory could be added to a queue that is being dropped from the map.
        synchronized (waitingConnectionMap) {
            ConcurrentLinkedQueue<DDHybridOpConnectionSocketFactory> currentList = waitingConnectionMap.get(connectorId);
            if (null != currentList) {
                currentList.add(scf);
            } else {
                currentList = new ConcurrentLinkedQueue<DDHybridOpConnectionSocketFactory>();
                currentList.add(scf);
                waitingConnectionMap.put(connectorId, currentList);
            }
        }
    }

    /**
     * Removes and returns the next client waiting for the given device id.
     *
     * @param deviceId raw device id followed by the external auth user
     * @return the waiting factory, or null if none is waiting
     */
    static DDHybridOpConnectionSocketFactory removeWaitingClient(String deviceId) {
        DDHybridOpConnectionSocketFactory scf = null;
        // deviceId needs at least 36 characters, or substring throws; the auth user part may be
        // empty. authUserLookup must already have been set by the constructor.
        String rawAuthUser = deviceId.substring(rawDviceIdLen, deviceId.length());
        String rawDeviceId = deviceId.substring(0, rawDviceIdLen);

        // translate external authuser if required.
        rawAuthUser = authUserLookup.externalToInternalAuthUser(rawAuthUser);
        // Device id plus the translated auth user, uppercased to match the keys stored by
        // addWaitingClient.
        String lookupInfo = (rawDeviceId + rawAuthUser).toUpperCase();
        synchronized (waitingConnectionMap) {
            ConcurrentLinkedQueue<DDHybridOpConnectionSocketFactory> waiters = waitingConnectionMap.get(lookupInfo);
            if (null != waiters) {
                scf = waiters.poll();
                // An emptied queue is removed under the same lock, so an add cannot land in a
                // queue that is no longer mapped.
                if (waiters.isEmpty()) {
                    waitingConnectionMap.remove(lookupInfo);
                }
            }
        }
        return (scf);
    }

    /**
     * getWaitingCount - Get the count of the number of clients waiting on a
     * response from the on-premse host. This information must be returned to
     * the O-P host on completion of a connection (success or error).
     *
     * @param hostId
     * @return count of number of clients pending availabiity of the host.
     */
    static int getWaitingCount(String hostId) {
    	// The id is split and its auth user translated the way removeWaitingClient does.
    	hostId = (hostId.substring(0, rawDviceIdLen) + authUserLookup.externalToInternalAuthUser(hostId.substring(rawDviceIdLen))).toUpperCase();
        int count = 0;
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Getting count of waiting clients for host id " + hostId);
        }
        // Read without the lock. The size of a concurrent queue is only approximate while other
        // threads add or poll.
        ConcurrentLinkedQueue<DDHybridOpConnectionSocketFactory> waitingList = waitingConnectionMap.get(hostId);
        if (null != waitingList) {
            count = waitingList.size();
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Found " + count + " waiting clients for host id " + hostId);
            }
            // see if client didn't pass user id/password
            if (hostId.length() > rawDviceIdLen) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Adding count of waiting clients without user ids specified for host id " + hostId);
                }                
                String rawDeviceId = hostId.substring(0, rawDviceIdLen);
                waitingList = waitingConnectionMap.get(rawDeviceId);
                if (null != waitingList) {
                    int newCount = waitingList.size();
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("Found " + newCount + " waiting clients for raw host id " + rawDeviceId);
                    }
                    count += newCount;
                }
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Found " + count + " total waiting clients for host id " + hostId);
        }
        return (count);
    }

    /**
     * Every two seconds checks for clients that have waited too long
     * for a connection.
     */
    @Override
    public void run() {
        // Recorded so that shutdownServer can interrupt this thread.
        cleanupThread = Thread.currentThread();
        running = true;
        while (running) {
            try {
                Thread.sleep(2000);
                if (running) {
                    cleanupWaiters();
                }
            } catch (InterruptedException ie) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("Cleanup thread caught an InterruptException");
                }
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning(ie.toString());
                }
            } catch (Exception ex) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("Cleanup thread caught an Exception");
                }
                if (logger.isLoggable(Level.INFO)) {
                    logger.info(ex.toString());
                }
            }
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.info("DDHybridOpWaitingConnections cleanup thread has ended");
        }
    }

    /**
     * Looks for clients waiting to make a connection with an on-premise Host
     * that have waited too long for a host connection
     */
    void cleanupWaiters() {
        // The map's iterator is weakly consistent, so concurrent adds and removes do not throw
        // here.
        Iterator<ConcurrentLinkedQueue<DDHybridOpConnectionSocketFactory>> cIter = waitingConnectionMap.values().iterator();
        while (cIter.hasNext()) {
            ConcurrentLinkedQueue<DDHybridOpConnectionSocketFactory> waitingList = cIter.next();
            if (!waitingList.isEmpty()) {
                // Each non-empty queue is checked by its own task on the executor, not on this
                // thread.
                executorService.execute(new CleanupWaitingConnections(waitingList));
            } else {
                /*** remove list out of hash map  - check to make sure no change **/
                synchronized (waitingConnectionMap) {
                    // The emptiness check is repeated under the lock. addWaitingClient may have
                    // added to this queue after the first check, and removing it then would lose
                    // that waiter.
                    if (waitingList.isEmpty()) {
                        cIter.remove();
                    }
                }
            }
        }
    }

    /**
     * Tell all waiting clients to cancel their connection requests
     *
     * @param waitingList List of SocketConnectionFactory's waiting to
     * communicate with an on-premise Host
     */
    void cancelWaiters(ConcurrentLinkedQueue<DDHybridOpConnectionSocketFactory> waitingList) {

        // Each waiter is signalled; the queue itself is not cleared.
        for (DDHybridOpConnectionSocketFactory scf : waitingList) {
            scf.signalCancel();
        }
    }

    /**
     * Run as a task on the executor; it checks one queue per pass.
     */
    static class CleanupWaitingConnections extends Thread {

        private final ConcurrentLinkedQueue<DDHybridOpConnectionSocketFactory> opcList;

        CleanupWaitingConnections(ConcurrentLinkedQueue<DDHybridOpConnectionSocketFactory> opcList) {
            this.opcList = opcList;
        }

        @Override
        public void run() {
            Iterator<DDHybridOpConnectionSocketFactory> waiterIter = opcList.iterator();
            boolean bSendNotification = false;
            while (waiterIter.hasNext()) {
                DDHybridOpConnectionSocketFactory waitingForHostId = waiterIter.next();
                DDHybridOPConnectionInfo opCinfo = waitingForHostId.getOPConnectionInfo();
                Logger logger = opCinfo.getLogger();

                // Elapsed seconds divided by the delay gives the retries owed. For example, 35 s
                // with a 10 s delay owes 3. The delay must not be zero.
                int seconds = (int) ((new Date().getTime() - waitingForHostId.getTimeStamp().getTime()) / 1000);
                int requiredRetries = seconds / retryDelaySeconds;
                // Checked before any increment, so a waiter is timed out on the first pass after
                // its count reaches maxRetries. With a delay of 10 and 5 retries, that is at least
                // 50 s plus one pass.
                if (waitingForHostId.getRetryCount() >= maxRetries) {
                    // Removed before signalTimeout, so a host connecting later cannot be handed
                    // this waiter.
                    waiterIter.remove();
                    if (logger.isLoggable(Level.INFO)) {
                        StringBuilder logMsg = new StringBuilder();
                        logMsg.append("Doing cleanup of SocketFactory that has been waiting too long for OP host [");
                        logMsg.append("connectorId=").append(waitingForHostId.getConnectorId());
                        logMsg.append("][seconds=").append(Long.toString(seconds));
                        logMsg.append("][retryCount=").append(Integer.toString(waitingForHostId.getRetryCount()));
                        logMsg.append("][obj-id=").append(waitingForHostId.getObjectIdentifier());
                        logMsg.append("]");
                        logger.logp(Level.INFO, logger.getName(), opCinfo.getSessionToken(), logMsg.toString());
                    }
                    waitingForHostId.signalTimeout();
                } else if (waitingForHostId.getRetryCount() < requiredRetries) {
                    waitingForHostId.incrementRetryCount();
                    // Only the first waiter incremented in a pass sends a host notification; the
                    // others in the queue only count up.
                    if (!bSendNotification) {
                        if (logger.isLoggable(Level.INFO)) {
                            StringBuilder logMsg = new StringBuilder();
                            logMsg.append("Incremented retry count and sending host notification [");
                            logMsg.append("connectorId=").append(waitingForHostId.getConnectorId());
                            logMsg.append("][waiting objects=").append(Integer.toString(opcList.size()));
                            logMsg.append("[seconds=").append(Long.toString(seconds));
                            logMsg.append("][retryCount=").append(Integer.toString(waitingForHostId.getRetryCount()));
                            logMsg.append("][obj-id=").append(waitingForHostId.getObjectIdentifier());
                            logMsg.append("]");
                            logger.logp(Level.INFO, logger.getName(), opCinfo.getSessionToken(), logMsg.toString());
                        }
                        waitingForHostId.sendHostNotification(true);
                        bSendNotification = true;
                    } else if (logger.isLoggable(Level.FINEST)) {
                        StringBuilder logMsg = new StringBuilder();
                        logMsg.append("Incremented retry count [");
                        logMsg.append("connectorId=").append(waitingForHostId.getConnectorId());
                        logMsg.append("][waiting objects=").append(Integer.toString(opcList.size()));
                        logMsg.append("[seconds=").append(Long.toString(seconds));
                        logMsg.append("][retryCount=").append(Integer.toString(waitingForHostId.getRetryCount()));
                        logMsg.append("][obj-id=").append(waitingForHostId.getObjectIdentifier());
                        logMsg.append("]");
                        logger.logp(Level.FINEST, logger.getName(), opCinfo.getSessionToken(), logMsg.toString());
                    }
                }
            }
        }
    }
}
