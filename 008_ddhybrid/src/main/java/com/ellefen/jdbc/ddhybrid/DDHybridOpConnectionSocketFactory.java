/*
 * Supplies sockets to the bundled HTTP client without dialling out: connectSocket returns a socket
 * that another thread hands over through signalConnected. initFactory must run once before any
 * instance is built; it looks up a three-String postMessage method on the given queue manager by
 * reflection, creates the object counter, and starts the host listener and waiting-connection
 * tasks on a shared cached thread pool. connectSocket posts a host notification, registers the
 * factory as a waiting client, and then sleeps on the calling thread. The signal methods end that
 * wait by setting a reason and interrupting the thread, and the reason decides between a returned
 * socket and an exception whose SQLException is stored on the connection info.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.cloud.message.lib.c;
import com.ellefen.jdbc.ddhybrid.base.BaseExceptions;
import com.ellefen.jdbc.ddhybrid.base.BaseLocalMessages;
import com.ellefen.jdbc.ddhybrid.base.BaseMessages;
import com.ellefen.jdbc.ddhybrid.externals.org.apache.http.HttpHost;
import com.ellefen.jdbc.ddhybrid.externals.org.apache.http.conn.socket.ConnectionSocketFactory;
import com.ellefen.jdbc.ddhybrid.externals.org.apache.http.protocol.HttpContext;
import com.galletro.interfaces.AuthUserLookup;
import com.galletro.interfaces.DDHybridOPConnectionInfo;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DDHybridOpConnectionSocketFactory implements ConnectionSocketFactory
{
	
	private static final String OPAS_SERVICE_THREAD_POOL_PREFIX = "pool-OPAS-";
	/**
	 * Holds 120 000 ms, the same span as the 24 sleeps of 5 s in connectSocket.
	 */
	private static final int MAX_THREAD_SLEEP_MS = 120*1000;  

	private static ExecutorService executorService;
	private static DDHybridOpHostListener hostListener;
    private static DDHybridOpWaitingConnections waitingConnections;
    public static ExecutorService getExecutorService() { return executorService; }

	enum INTERRUPT_REASON {INTERRUPT_CONNECTED, INTERRUPT_CANCELED, 
		                                   INTERRUPT_CONNECT_TIMEOUT, INTERRUPT_ERROR, INTERRUPT_NONE};
	/**
	 * Is reset to INTERRUPT_NONE at the start of each connectSocket and is written by wakeThread
	 * on a signalling thread. The waiting thread reads it to choose its outcome.
	 */
	INTERRUPT_REASON interruptReason = INTERRUPT_REASON.INTERRUPT_NONE;
	private BaseMessages messages;
	public BaseMessages messages() { return messages; }
    
	private static boolean isD2C;
	public static boolean isD2C() {return isD2C;}
	
	private static Object messageQueueManager;
	private static String messageQueueTopic;
	private static String opaAddress;
    /**
     * Is the parameter signature used to look up postMessage, so the queue manager must offer
     * postMessage(String, String, String).
     */
    private static Class<?>[] messageQueuePostParams = new Class<?>[] {String.class, String.class, String.class};
    
    private static AtomicLong objectCounter;
    /**
     * Needs initFactory to have created objectCounter; otherwise the constructor fails here.
     */
    private static long getNextUniqueIndex() { return objectCounter.getAndIncrement(); }
    public long objectIdentifier;
    public long getObjectIdentifier() {return objectIdentifier;
  
    }
    public DDHybridOpConnectionSocketFactory() {} 
	/**
	 * Leaves connectorVersion at -1 when the version string does not have four numeric parts, and
	 * logs a warning at WARNING level in that case.
	 */
	public DDHybridOpConnectionSocketFactory(DDHybridOPConnectionInfo opConnectionInfo)
	{
		objectIdentifier = getNextUniqueIndex();
		this.opConnectionInfo = opConnectionInfo;
		connectorId = opConnectionInfo.getConnectorId();
		connectorVersion = toLongVersion(opConnectionInfo.getConnectorVersion());
	    messages = ((BaseExceptions) opConnectionInfo.getExceptionManager()).fL();
		localMessages = messages.iH();
		if (-1 == connectorVersion) {
	        Logger logger = opConnectionInfo.getLogger();
	    	if (logger.isLoggable(Level.WARNING)){
	    		logger.logp(Level.WARNING, logger.getName(), opConnectionInfo.getSessionToken(), 
	    				"INVALID CONNECTOR VERSION:[version=" + opConnectionInfo.getConnectorVersion() +
	            		 "][connectorId="+connectorId+"][obj-id="+getObjectIdentifier()+"]");
	    	}		}
	}
	private int retryCount=0;
	
	public int getRetryCount() { return retryCount; }
	public void incrementRetryCount() { ++retryCount; }
	Date timeStamp;
	public Date getTimeStamp() { return this.timeStamp; }

	private DDHybridOPConnectionInfo opConnectionInfo;
	public DDHybridOPConnectionInfo getOPConnectionInfo() { return opConnectionInfo; }
	// members set during client constructor
	private String connectorId;
	public String getConnectorId() { return connectorId; }
	private long connectorVersion;
	/**
	 * Is derived from seconds in initFactory; for example, 30 seconds gives 30000 ms. It is
	 * applied as the read timeout on each socket that is returned.
	 */
	static int socketIdleTimeOutInMilliSeconds;
	/**
	 * Is the count of leading connectorId characters sent as the device id, so connectorId must be
	 * at least this long when a notification is sent.
	 */
	static final int rawDeviceIdLen = 36;
	public long getConnectorVersion() { return connectorVersion; }
	Socket socket;
	public Socket getSocket() { return socket; }
	public void setSocket(Socket socket) { this.socket = socket; }
    BaseLocalMessages localMessages;
    SQLException onPremiseException;
    Thread thread;
    HttpContext httpContext = null;
    /**
     * Every argument is unboxed or dereferenced, so none may be null except the two filter
     * strings, which generateArray turns into empty arrays. A second call replaces the pool and
     * the servers without stopping the earlier ones.
     */
    public static  void initFactory (Object pMessageQueueManager,
			String pMessageQueueTopic, String pOpaAddress,
			Integer pWaitingPort, Integer pWaitingTimeoutSeconds, Integer pMaxListSize,
			Integer pHostListenerPort, Integer pSocketIdleTimeoutSeconds, 
			Boolean pHostListenerFlag, Boolean pIsD2C,
			String pHostNameFilters, String pHostNameExclusions, AuthUserLookup pAuthUserLookup)
    throws SecurityException, NoSuchMethodException, ClassNotFoundException
    {
        methodPostMessage = pMessageQueueManager.getClass().getMethod("postMessage", messageQueuePostParams);
        messageQueueManager = pMessageQueueManager;
        messageQueueTopic = pMessageQueueTopic;
        opaAddress = pOpaAddress;
        socketIdleTimeOutInMilliSeconds = pSocketIdleTimeoutSeconds*1000;
        isD2C = pIsD2C;
        DDHybridOpMakeHostConnection.Pool.setMaxListSize(pMaxListSize);
        executorService = Executors.newCachedThreadPool(new c(OPAS_SERVICE_THREAD_POOL_PREFIX));
        hostListener = new DDHybridOpHostListener(executorService, pHostListenerPort, pHostListenerFlag, generateArray(pHostNameFilters),generateArray(pHostNameExclusions));
        executorService.execute(hostListener);
        waitingConnections = new DDHybridOpWaitingConnections(executorService,pWaitingPort, pWaitingTimeoutSeconds, pAuthUserLookup);
        executorService.execute(waitingConnections);
        objectCounter = new AtomicLong();
    }

    /**
     * destroy - Stop all pending socket communication and terminate all threads.
     * 
     */
    public static void destroy()
    {
        // Each reference is set to null after it is shut down, so a repeated destroy does nothing.
        // The order stops both servers before the pool they run on.
        if (null != waitingConnections) {
            waitingConnections.shutdownServer();
            waitingConnections = null;
        }
        
        if (null != hostListener) {
            hostListener.shutdownServer();
            hostListener = null;
        }
        
        if (null != executorService) {
            executorService.shutdown();
            executorService = null;
        }
    }
  
    @Override
	public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host,
			InetSocketAddress remoteAddress, InetSocketAddress localAddress,
			HttpContext context) throws IOException {
	    // Ignores the sock and remoteAddress arguments. The socket left from createSocket or an
	    // earlier call is closed, because the returned socket is always the one passed to
	    // signalConnected.
	    Logger logger = opConnectionInfo.getLogger();
	    if (null != this.socket ) {
	    	if (!this.socket.isClosed()) this.socket.close();
	        this.socket = null;
	    }
	    if (logger.isLoggable(Level.INFO)){
	        logger.logp(Level.INFO, logger.getName(), opConnectionInfo.getSessionToken(), 
            		"OPCONNECTION:[connectorId="+connectorId+"][obj-id="+getObjectIdentifier()+"]");
	    }
		// Records the caller's thread so that wakeThread interrupts this exact thread; a signal
		// that arrives before this line finds no thread to interrupt.
		thread = Thread.currentThread();
		timeStamp = new Date();
		retryCount = 0;
		interruptReason = INTERRUPT_REASON.INTERRUPT_NONE;
	    // Registers this factory as a waiting client and posts the notification before the wait
	    // starts, so a signal can come back during the first sleep.
	    sendHostNotification(false);
		try
		{
			// Polls the reason every 5 s, 24 times, for about 120 s in all. The check catches a
			// reason that was set while the thread was not sleeping.
			for (int i=0; i < 24; ++i) 
			{
				if(INTERRUPT_REASON.INTERRUPT_NONE != interruptReason) throw new InterruptedException();
				Thread.sleep(5000);
			}
	        opConnectionInfo.setOnpremiseException(getOpTimeoutException());
			// After the full wait, the factory leaves its queue, so no connector or signal reaches it
			// once it gave up, and the retry count is pushed past getMaxRetries().
			java.util.Queue<DDHybridOpConnectionSocketFactory> queue = DDHybridOpWaitingConnections.waitingConnectionMap.get(connectorId.toUpperCase());
			if (null != queue) queue.remove(this);
			retryCount = DDHybridOpWaitingConnections.getMaxRetries()+1;
			throw new SocketTimeoutException();
		} 
		catch (InterruptedException e)
		{
			// Clears an interrupt still pending when the reason check threw before sleeping. The
			// lock waits for a wakeThread that has set the reason but not yet interrupted.
			synchronized (this) { Thread.interrupted(); }
			// Maps each reason to a result: CONNECTED returns the delivered socket, and CANCELED
			// clears the stored exception and throws CancellationException. Connect timeout and
			// error store their SQLException and throw SocketTimeoutException or SocketException,
			// and any other reason throws a plain IOException.
			switch (interruptReason) 
			{
	        case INTERRUPT_CONNECTED:
				if (logger.isLoggable(Level.INFO)){
					logger.logp(Level.INFO, logger.getName(), opConnectionInfo.getSessionToken(), 
							new StringBuilder("OPCONNECTION: Connected to On-Premise Host ").append("[connectorId=").
                            append(connectorId).append("][address=").
                            append(socket.getRemoteSocketAddress().toString()).append("][obj-id=").
                            append(getObjectIdentifier()).append("]").toString());
				}
				// Applies the idle timeout so that reads on the returned socket fail after that
				// span instead of blocking forever.
				if (null != socket) socket.setSoTimeout(socketIdleTimeOutInMilliSeconds);
				return socket;
	
	        case INTERRUPT_CANCELED:  
	            opConnectionInfo.setOnpremiseException(null);
				throw new CancellationException();
			case INTERRUPT_CONNECT_TIMEOUT:
				opConnectionInfo.setOnpremiseException(getOpTimeoutException());
				throw new SocketTimeoutException();
			case INTERRUPT_ERROR: 
	            opConnectionInfo.setOnpremiseException(onPremiseException);
				throw new SocketException();
			default: 
				throw new IOException();
			}
		}
	}
	
    @Override
    public Socket createSocket(HttpContext context) throws IOException {
        // Keeps the context and returns an unconnected socket. connectSocket closes and replaces
        // this socket.
        httpContext = context;

        socket = new Socket();

        return socket;
    }

	/**
	 * Is synchronized on the factory so that setting the reason and raising the interrupt act as
	 * one step relative to the lock in connectSocket's catch block.
	 */
	private synchronized void wakeThread(INTERRUPT_REASON interruptReason)
	{
		this.interruptReason = interruptReason;
		thread.interrupt(); // gets InterruptedException thrown in thread when blocked in sleep
	}

	public void signalConnected(Socket socket, boolean isRetry)
	{
		// Rejects a null socket with IllegalArgumentException, so the CONNECTED branch can always
		// use the socket it is given.
		if (null!=socket)
		{
			this.socket=socket;
			wakeThread(INTERRUPT_REASON.INTERRUPT_CONNECTED);
		}
		else throw new IllegalArgumentException();
	}
	public void signalCancel()
	{
		wakeThread(INTERRUPT_REASON.INTERRUPT_CANCELED);
	}
	public void signalError(int execOriginIndex, int errCode, int msgCode, String[] args)
	{
		// Builds the exception before waking the thread, so the ERROR branch finds it already set.
		onPremiseException = getAndLogOpException(execOriginIndex, errCode, msgCode, args);
		wakeThread(INTERRUPT_REASON.INTERRUPT_ERROR);
	}
	public void signalTimeout()
	{
	    onPremiseException = getOpTimeoutException();
		wakeThread(INTERRUPT_REASON.INTERRUPT_CONNECT_TIMEOUT);
	}
	public SQLException getOpTimeoutException() 
	{
		// Picks the second argument from isD2C, using text 18025 when true and 18026 when false,
		// and joins it with connectorId in the message for code 18013.
		return getAndLogOpException(18010, 404, 
				18013, new String[] {connectorId, 
				localMessages .d(isD2C ? 18025 : 18026, null)});
	}
	
	public SQLException getAndLogOpException(int execOriginIndex, int errCode, int msgCode, String[] args)
	{
	    Logger logger = opConnectionInfo.getLogger();
		// Uses the text looked up for msgCode as a MessageFormat pattern, so the placeholders {0}
		// and {1} take args[0] and args[1].
		String exceptionString = MessageFormat.format(localMessages.d(msgCode, null), (Object[]) args);
		String requestExecOrigin = localMessages.d(execOriginIndex, null);
		// Appends the origin only when a text exists for execOriginIndex; otherwise the message
		// stands alone.
		if (null != requestExecOrigin)
			exceptionString += " Origin=" + requestExecOrigin + ".";
	    if (logger.isLoggable(Level.INFO)){
			logger.logp(Level.INFO, logger.getName(), opConnectionInfo.getSessionToken(), 
					"[obj-id]="+getObjectIdentifier()+"] REQUEST RETURNED: "+errCode+" "+exceptionString);
	    }
	    // Returns the exception built with SQL state 08S01, carrying the error code and the
	    // formatted message as arguments.
	    return ((BaseExceptions) opConnectionInfo.getExceptionManager()).a(18002,
	    		new String[]{Integer.toString(errCode), exceptionString}, "08S01", requestExecOrigin);
	}

	public static long toLongVersion(String stringVersion)
	{
		String[] components = stringVersion.split("\\.");
		long ver = 0;
		if (components.length != 4)	return -1;
		long base = 1;
		for (int i = 0; i <= 3; ++i)
		{
			try 
			{
				ver += Long.parseLong(components[3 - i]) * base;
			} 
			catch (NumberFormatException e) 
			{
				return -1;
			}
			// Multiplies by 10000 after the lowest part and by 1000 after each later part, which
			// gives the factors 1, 10^4, 10^7 and 10^10.
			base *= (i == 0) ? 10000 : 1000;
		}
		return ver;
	}
	
	static Method methodPostMessage = null;
    /**
     * Does nothing when connectorId is null. Failures inside the try are only logged at WARNING
     * and never reach the caller, so connectSocket still waits its full time after a failed post.
     */
    public void sendHostNotification(boolean isRetry)
    {
        if (null != connectorId) {
            String exception = null;
            // ANY CHANGES MADE HERE MUST BE REFLECTED IN THE MESSAGE HANDLERS IN IT'S DESTINATION(S).
            String message = "OPAS\nIP\n"+opaAddress.replace("\\n", "\n");
            Logger logger = opConnectionInfo.getLogger();
	        if (logger.isLoggable(Level.INFO)){
	            logger.logp(Level.INFO, logger.getName(), opConnectionInfo.getSessionToken(), 
	            		"SENDING OP NOTIFICATION:["+"connectorId="+opConnectionInfo.getConnectorId()+"][opaAddress="+opaAddress.replace("\n", ":")+
	            		"][isRetry="+Boolean.toString(isRetry)+"][obj-id="+getObjectIdentifier()+"]");
	        }
            String deviceId = connectorId.substring(0, rawDeviceIdLen);
            try {
/** register as a waiting client only on the first attempt **/
                if (!isRetry) DDHybridOpWaitingConnections.addWaitingClient(this);
                // Posts to the stored topic with the message and the 36-character device id, in
                // that order; nothing is sent when initFactory has not resolved the method.
                if (null != methodPostMessage) methodPostMessage.invoke(messageQueueManager, messageQueueTopic, message, deviceId);
            } catch (IllegalArgumentException  e) {
                exception = "IllegalArgumentException"+e.getMessage()+", cause: "+getExceptionInfo(e);
            } catch (IllegalAccessException e) {
                exception ="IllegalAccessException"+e.getMessage()+", cause: "+getExceptionInfo(e);
            } catch (InvocationTargetException e) {
                // Is labelled SQLException when the invoked method threw one, and the stack of the
                // target exception is logged instead of that of the wrapper.
                if (e.getCause() instanceof SQLException) {
                    exception = "SQLException"+e.getMessage()+", cause: "+getExceptionInfo(e.getTargetException());
                } else {
                    exception = "InvocationTargetException "+e.getMessage()+", cause: "+getExceptionInfo(e.getTargetException());
                }
            } catch (Exception e) {
                exception = "Unexpected exception: "+e.getMessage()+", cause: "+getExceptionInfo(e);
            } finally {
                if (null != exception) {
                    if (logger.isLoggable(Level.WARNING)){
                        logger.logp(Level.WARNING, logger.getName(), opConnectionInfo.getSessionToken(), 
                                "EXCEPTION SENDING OP NOTIFICATION:[connectorId="+this.connectorId+
                                "][connectorVersion="+opConnectionInfo.getConnectorVersion()+"[obj-id="+getObjectIdentifier()+"]\n"+ exception);
                            }
                }
            }
        }
    }
    
    /**
     * Returns the throwable's toString followed by one frame per line. Causes are not followed,
     * which is why callers pass the target exception themselves.
     */
    public static String getExceptionInfo(Throwable e){
        StringBuffer stackTrace = new StringBuffer();
        stackTrace.append(e.toString()).append("\n");
        StackTraceElement[] stackElements = e.getStackTrace();
        for(int i=0; i<stackElements.length;i++){
            StackTraceElement elem = stackElements[i];
                stackTrace.append(elem.toString()+"\n");
        }
           return stackTrace.toString();
            
        }
    
   /**
    * Splits on commas together with the whitespace around them, then trims the ends, so " a , b,c
    * " gives ["a","b","c"]. A null list gives an empty array, and an empty string gives one empty
    * element.
    */
   static String[] generateArray(final String filterList)
    {        
        if (filterList == null){
            return new String[0];
        } else {
            String[] strFilterArray = filterList.split("\\s*,\\s*");
            for (int i=0; i<strFilterArray.length; i++) {
                strFilterArray[i] = strFilterArray[i].trim();
            }
            return strFilterArray;
        }
    }
}
