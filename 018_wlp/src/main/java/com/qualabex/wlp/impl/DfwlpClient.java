package com.qualabex.wlp.impl;

import com.qualabex.wlp.Client;
import com.qualabex.wlp.ClientRequestException;
import com.qualabex.wlp.ClientRuntimeException;
import com.qualabex.wlp.CloseNotificationHandler;
import com.qualabex.wlp.Request;
import com.qualabex.wlp.RequestHandler;
import com.qualabex.wlp.RequestRendezvous;
import com.qualabex.wlp.Response;
import com.qualabex.wlp.Version;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the channel and state for communicating with a single client.
 */
public class DfwlpClient implements Client, ChannelFutureListener {
	/** Associated channel instance */
	private final Channel							mChannel;
	
	/** Close notification handler */
	private CloseNotificationHandler				mCloseNotification = null;
	
	/** Indicates whether or not we still have a close listener */
	private ChannelFuture							mHaveListener = null;
	
	/** Unique Id of this client */
	private final long								mId;
	
	/** Inbound requests in process */
	private Map<Long, DfwlpRequest>			mInboundRequests = new HashMap<Long, DfwlpRequest>();
	
	/** Current conversation locale */
	private String									mLocale = "EN";
	
	/** Logging facility */
	private final Logger							mLogger;
	
	/** Cached remote address for this session */
	private final SocketAddress						mRemoteAddress;

	/** Request handler. If none is installed, it is an unidirectional session */
	private RequestHandler							mRequestHandler = null;
	
	/** Last request id used */
	private long									mRequestId = 0;
	
	/** Requests that require notification of completion */
	private Map<Long, DfwlpRequestRendezvous>	mRequests = 
		new HashMap<Long, DfwlpRequestRendezvous>();
	
	/** User name received during handshake */
	private String									mUserName = null;
	
	/** Parent WLP instance */
	private final WLPImpl							mWLP;
	
	/** WLP version in use for this conversation */
	protected Version								mVersion = Version.VERSION_CURRENT;

	/**
	 * Constructs a new client instance for this connection.
	 * 
	 * @param 	wlp					The WireLevel protocol provider instantiating this
	 * @param 	version				WLP Version in use for this conversation
	 * @param 	channel				Local channel instance
	 * @param	isNewChannel		Not used
	 */
	public DfwlpClient(
			WLPImpl					wlp,
			Version 				version, 
			Channel 				channel,
	        boolean                 isNewChannel) {
		mLogger = LoggerFactory.getLogger("DF.WireLevelProtocol.Java.Client");
		
		mWLP = wlp;
		mVersion = version;
		mId = mWLP.getNextClientId();
		mChannel = channel;
		mRemoteAddress = mChannel.getRemoteAddress();
				
		mLogger.debug("Exiting constructor.");
	}
	
	public void addRequest(
			DfwlpRequest        req) {
	    synchronized (this) {
	        mInboundRequests.put(req.getResponseId(), req);
	    }
	}
	
	@Override
	public Response call(
			Request					req) throws ClientRequestException {
		mLogger.debug("Entered call(Request request)");
		
		RequestRendezvous		rendezvous = callAsync(req);
		
		rendezvous.awaitUninterrupted();
		
		mLogger.debug("Exiting call(Request request) with response.");
		return rendezvous.getResponse();
	}
	
	@Override
	public Response call(
			String 					className,
			String					methodName,
			Object... 				parameters) throws ClientRequestException {
		mLogger.debug("Entered call(String className, String methodName, ...)");
		
		RequestRendezvous		rendezvous = callAsync(className, methodName, parameters);
		
		rendezvous.awaitUninterrupted();

		mLogger.debug("Exiting call(String className, String methodName, ...) with response");
		return rendezvous.getResponse();
	}
	
	@Override
	public RequestRendezvous callAsync(
			Request					r) {
		long 					collisionCount = 0;
		long 					loopEnd = -1;
		DfwlpRequest			req = (DfwlpRequest)r;
		DfwlpRequestRendezvous	rendezvous = 
			new DfwlpRequestRendezvous(this, req.getClassName(), req.getMethodName());
		
		synchronized(this) {
			mLogger.debug("Entered callAsync(Request request)");
			
			if (null == mHaveListener) {
				throw new IllegalStateException("Unable to send request.  The conversation is no longer active.");
			}
			
			// Find a usable request id and assign the caller (this) to notify when complete
			do {
				// Loop around when limit is reached. This makes connection restart limited, but at
				// 2^63 it is effectively unlimited.
				if (Long.MAX_VALUE == mRequestId) {
					mLogger.debug("Client {} request identifier wrapped.", mId);
					mRequestId = 0;
				}
				mRequestId++;
				
				if (-1 == loopEnd) {
					loopEnd = mRequestId - 1; // ends on coming back round to the id before the first tried
				}
					
				if (	false == mRequests.containsKey(mRequestId)) {
					if (	0 < collisionCount) {
						mLogger.debug(	"Client {} request identifier collided {} times.",
										mId,
										collisionCount);
					}
					
					rendezvous.setResponseId(mRequestId);
					mRequests.put(mRequestId, rendezvous);
					break;
				}
				collisionCount++;
			} while (loopEnd != mRequestId && -1 == rendezvous.getResponseId());
		}

		if (-1 == rendezvous.getResponseId()) {
			throw new IndexOutOfBoundsException("Unable to acquire a request id.");
		}
		
		req.setResponseId(rendezvous.getResponseId());
		mLogger.debug(	"Client {}, Request {}: Issuing request.", 
				mId,
				rendezvous.getResponseId());
		
		ChannelFuture 		f = mChannel.write(req);
		
		// We want back-pressure.  That is, for this request it does no good to stock up a
		// bunch of requests, so wait until we know what the state of this one is before
		// returning to the caller.
		f = f.awaitUninterruptibly();
		
		if (false == f.isSuccess()) {
			mLogger.debug(	"Client {}, Request {}: Failed ({}).",
					new Object[] {mId, 
					rendezvous.getResponseId(),
					f.getCause().getMessage()});
			
			removeRendezvous(rendezvous.getResponseId());
			throw new ClientRuntimeException("Failed to send request to peer.", f.getCause()); 
		}
		
		mLogger.debug(	"Entered callAsync(Request request), " +
				"Client {}, Request {}: Sent request.", 
				mId, 
				rendezvous.getResponseId());
		
		return rendezvous;
	}
	
	@Override
	public RequestRendezvous callAsync(
			String 					className,
			String					methodName,
			Object... 				parameters) throws IllegalArgumentException {
		mLogger.debug("Entered callAsync(String className, String methodName, ...)");
		
		DfwlpRequest 			req =
			new DfwlpRequest(className, methodName);
		Object 					parameter;
		
		// Add the parameters to the request
		for (int i = 0; i < parameters.length; i++) {
			parameter = parameters[i];
			
			req.addParameter(parameter, DfwlpType.objectToOnWireType(parameter));
		}
		
		mLogger.debug("Exiting callAsync(String className, String methodName, ...)");
		return callAsync(req);
	}
	
	public boolean cancel(
	        long                cancelId) {
	    boolean                 success = false;
	    DfwlpRequest            request;
	    
	    synchronized (this) {
	        request = mInboundRequests.get(cancelId);
	        
	        if (null != request) {
	            request.setCancelled();
	            success = true;
	        }
	    }
	    
	    return success;
	}
	
	@Override
	public void close() {
		mLogger.debug("Client {}: Close entered", mId);
		// Close the channel -- connection
		Map<Long, DfwlpRequestRendezvous>	requests;
		
		// Want to lock out access to the requests before we clear the channel in 
		// order to avoid a race.
		synchronized (this) {
			if (null != mHaveListener) {
				mLogger.debug("Client {}: Removing close listener", mId);
				mHaveListener.removeListener(this);
				mHaveListener = null;
			}
			requests = mRequests;
			mRequests = null;
		}
		
		// Fail all rendezvous to unblock the waiters
		if (null != requests && 0 < requests.size()) {
			DfwlpResponse		response = new DfwlpResponse(
					0, 
					9,
					"The peer conversation was closed.");
			
			for (Long id : requests.keySet()) {
				DfwlpRequestRendezvous rendezvous = requests.get(id);
				
				if (null != rendezvous) {
					mLogger.debug("Client {}: Indicating no reponse to request {}", mId, id);
					rendezvous.setResponse(response);
				}
			}
		}
		
		if (null != mChannel && mChannel.isOpen()) {
			mLogger.debug("Client {}: Channel close initiated", mId);
			ChannelFuture f = mChannel.close();
			
			f.awaitUninterruptibly();
			mLogger.debug("Client {}: Channel close completed", mId);
		}
		
		// Use a synchronized block to avoid race conditions with new requests while we're in
		// the middle of kicking out the callbacks
		synchronized(this) {
			// Call the close callback if one has been provided
			if (null != mCloseNotification) {
				try {
					mCloseNotification.handleClose(this);
				} catch (Exception e) {
					// Close callbacks failing is basically well, just ciao.
					mLogger.info("Close notification callback failed with exception {}", e);
				} finally {
					setCloseHandler(null);
					setRequestHandler(null);
				}
			}
		}
		mLogger.debug("Client {}: Close completed", mId);
	}
	
	/**
	 * Performs the QualaBex specified handshake and authentication operations
	 * 
	 * @param 	username			User name to authenticate with
	 * @param	password			Password to authenticate with
	 * @throws ClientRequestException	Something failed
	 */
	@Override
	public void connect(
			String						username,
			String						password) throws ClientRequestException {
		mLogger.debug("Client {}: Connecting.", mId);
		
		// Save a reference to the close future for this channel in order to unhook the
		// channel listener if performed otherwise
		synchronized (this) {
			mHaveListener = mChannel.getCloseFuture();
			mHaveListener.addListener(this);
		}
		
		// Put this into the client map
		mWLP.addClient(mChannel, this);
		
		handshake(username, password);
		
		mLogger.info(	"Client {} connected to {} as user {}.", 
				new Object[] {mId, mChannel.getRemoteAddress(), mUserName});
	}
	
	@Override
	public Request createRequest(
			String							className,
			String							methodName) {
		return new DfwlpRequest(className, methodName);
	}
	
	public long getId() {
		return mId;
	}
	
	@Override
	public SocketAddress getLocalAddress() {
		return mChannel.getLocalAddress();
	}

	@Override
	public SocketAddress getRemoteAddress() {
		return mRemoteAddress;
	}
	
	public RequestHandler getRequestHandler() {
	    // This is thread safe so long as this field is never reused
	    synchronized (this) {
	        return mRequestHandler;
	    }
	}
	
	public void handleResponse(
			DfwlpResponse      	response) {
		mLogger.debug("Entered handleResponse({})", response.getResponseId());
		
		// Locate the rendezvous to the issuing request and lock the response
		DfwlpRequestRendezvous     rendezvous = removeRendezvous(response.getResponseId());
		
		if (null != rendezvous) {
			// Copy the information and signal that we're done
			rendezvous.setResponse(response);
		} else {
			mLogger.debug(	"Client {}, Response {}: No longer has a requester.", 
					mId, 
					response.getResponseId());
		}
		
		mLogger.debug("Exiting handleResponse({})", response.getResponseId());
	}

	/**
	 * Does a bit of name manipulation to allow calling the "connection" objects on the
	 * server via the client software.  This is a server implementation/protocol detail
	 * and we don't want high-level application developers to deal with it.
	 * 
	 * @param username			User name to authenticate with
	 * @param password			Password to authenticate with
	 * @throws ClientRequestException	Authentication failed or something else did
	 */
	private void handshake(
			String						username,
			String						password) throws ClientRequestException {
		DfwlpRequest       		request =
			new DfwlpRequest(DfwlpProtocolConstants.CLASS_CONNECTION, DfwlpProtocolConstants.METHOD_CONNECTION_HANDSHAKE);
		String 					encrAlg = null;
		
		// Negotiate the connection options: no encryption, locale, connection type and
		// parameter type
		
		try {
			mLogger.debug("Entered handshake()");

			request.addOctetParameter(DfwlpHandshakeOptions.ENCRYPT);
			request.addParameter(DfwlpProtocolConstants.ENCRYPTION_LEVEL_NONE);

			request.addOctetParameter(DfwlpHandshakeOptions.ENCRYPT_ALG);
			request.addParameter(encrAlg);

			request.addOctetParameter(DfwlpHandshakeOptions.LOCALE);
			request.addParameter(mLocale);
			
			request.addOctetParameter(DfwlpHandshakeOptions.DATE);
			request.addOctetParameter(DfwlpProtocolConstants.DATE_ON_WIRE_UNIX);
			
			request.addOctetParameter(DfwlpHandshakeOptions.REAL);
			request.addOctetParameter(DfwlpType.STRING.getValue());
			
			Response 			response = call(request);
			
			if (response.isError()) {
				throw new ClientRequestException(
						response.getErrorCode(),
						response.getErrorMessage(),
						null);
			}
			
			// Now pass in the user credentials for authentication
			request = new DfwlpRequest(DfwlpProtocolConstants.CLASS_CONNECTION, DfwlpProtocolConstants.METHOD_CONNECTION_AUTHENTICATE);
			request.addParameter(username);
			request.addParameter(password);
			
			response = call(request);
			
			if (response.isError()) {
				throw new ClientRequestException(
						response.getErrorCode(),
						response.getErrorMessage(),
						null);
			}
			mUserName = username;
			
			mLogger.debug("Exiting handshake()");
		} finally {
			request = null;
		}
	}

	@Override
	public boolean isActive() {
		boolean 				retval;

		synchronized(this) {
			if (null == mHaveListener) {
				retval = false;
			} else {
				retval = true;
			}
		}
		return retval;
	}
	
	public void operationComplete(
			ChannelFuture			future) {
		// The socket closed.  Need to close the client side stuff.
		synchronized(this) {
			mLogger.debug(	"Client {}: Received close event for channel {}", 
					mId, 
					mChannel.getId());
			mHaveListener = null;	// All our interesting objects are gone!
		}
		
		close();
	}
	
	public DfwlpRequestRendezvous removeRendezvous(
			long							responseId) {
		DfwlpRequestRendezvous			rendezvous;
		
		mLogger.debug("Entered removeRendezvous({})", responseId);
		
		synchronized(this) {
			
			if (null != mRequests)
				rendezvous =  mRequests.remove(responseId);
			else
				rendezvous = null;
		}
		mLogger.debug("Exiting {}=removeRendezvous()", rendezvous);
		return rendezvous;
	}

	public DfwlpRequest removeRequest(
			long							id) {
		DfwlpRequest					req;
		
		synchronized(this) {
			req = mInboundRequests.remove(id);
		}
		
		return req;
	}
	
	public void respond(
			Response					response) {
		DfwlpResponse 				wlpResponse = (DfwlpResponse)response;
		
		mLogger.debug("Entered respond({})", wlpResponse.getResponseId());

		DfwlpRequest				request =
		    wlpResponse.getClient().removeRequest(wlpResponse.getResponseId());
		
		if (null != request && true == request.wasCancelled()) {
		    // Cancelled job
	        mLogger.debug( "Tossing response for cancelled request {}", wlpResponse.getResponseId());
		    return;
		}
		
		ChannelFuture 				f = mChannel.write(response);

		// We want back-pressure.  That is, for this response it does no good to stock up a bunch of
		// responses, so wait until we know what happened.
		f = f.awaitUninterruptibly();
		
		if (false == f.isSuccess()) {
			throw new ClientRuntimeException("Failed to send response to peer.", f.getCause()); 
		}
		
		mLogger.debug("Exiting respond({})", wlpResponse.getResponseId());
	}
	
	@Override
	public void setCloseHandler(
			CloseNotificationHandler		handler) {
		// This is thread safe so long as this field is never reused
		synchronized (this) {
			mCloseNotification = handler;
		}
	}
	
	public void setLocale(
			String							locale) {
		mLocale = locale;
	}

	@Override
	public void setRequestHandler(
			RequestHandler					handler) {
		// This is thread safe so long as this field is never reused
		synchronized (this) {
			mRequestHandler = handler;
		}
	}
}
