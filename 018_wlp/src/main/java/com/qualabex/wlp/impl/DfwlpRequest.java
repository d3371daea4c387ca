package com.qualabex.wlp.impl;

import com.qualabex.wlp.Request;
import com.qualabex.wlp.RequestCancelCallback;
import com.qualabex.wlp.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DfwlpRequest extends AbstractPacket implements Request {

	private RequestCancelCallback mCancelCallback = null;
	private volatile boolean mCancelled = false;
	
	private static final Logger mLogger = LoggerFactory.getLogger("DF.WireLevelProtocol.Java.Request");
	
	/**
	 * Constructs a request with the specified response ID. This constructor 
	 * would be used for a request received from the network.
	 * 
	 * @param a_responseID The response ID of the received request.
	 */
	public DfwlpRequest(long a_responseID) {
		// A request received from the network is identified by the response ID that its response
		// must carry.
		mResponseId = a_responseID;
	}

	/**
	 * Constructs a new request with the specified class and method names. This 
	 * constructor would be used for sending a request on the network.
	 * 
	 * @param a_className The class name of the request.
	 * @param a_methodName The method name of the request.
	 */
	public DfwlpRequest(String a_className, String a_methodName) {
		// A request built for sending; createResponse rejects it while its response ID is -1.
		mClassName = a_className;
		mMethodName = a_methodName;
	}
	
	@Override
	public Request createRequest(String a_className, String a_methodName) {
		return mClient.createRequest(a_className, a_methodName);
	}

	@Override
	public Response createResponse() {
		// -1 marks a request that was not received, which has nothing to answer.
		if (-1 == mResponseId)
			throw new UnsupportedOperationException("A response can only be created for a received request.");
		return new DfwlpResponse(mResponseId);
	}
	
    @Override
	public Response createResponse(int a_errorCode, String a_errorMsg) {
		if (-1 == mResponseId)
			throw new UnsupportedOperationException("A response can only be created for a received request.");
		return new DfwlpResponse(mResponseId, a_errorCode, a_errorMsg);
	}

	@Override
	public void respond(Object... a_responseParams) throws IllegalArgumentException, IllegalStateException {
        // Each parameter's wire type is inferred from its runtime class.
        DfwlpResponse rsp = new DfwlpResponse(mResponseId);
        for(int i=0; i<a_responseParams.length; ++i) {
        	Object obj = a_responseParams[i];
        	rsp.addParameter(obj, DfwlpType.objectToOnWireType(obj));
        }
        respond(rsp);
	}

	@Override
	public void respond(Response a_rsp) throws IllegalStateException {
		// Only a request with a client can be answered. The response takes that client before it
		// is sent.
		if (null == mClient)
			throw new IllegalStateException("Cannot respond to a request that was not received.");

		((DfwlpResponse)a_rsp).setClient(mClient);
		if (mLogger.isDebugEnabled()) {
			if (a_rsp.isError())
				mLogger.debug("Client {}, Request {}: Responding with error {}", new Object[] { mClient.getId(), mResponseId, a_rsp.getErrorMessage() });
			else
				mLogger.debug("Client {}, Request {}: Responding.", mClient.getId(), mResponseId);
		}
        mClient.respond(a_rsp);
	}

	@Override
	public void respondWithError(int a_reasonCode, String a_reason) throws IllegalStateException {
        DfwlpResponse rsp = new DfwlpResponse(mResponseId, a_reasonCode, a_reason);
        respond(rsp);		
	}

	@Override
	public void setCancelCallback(RequestCancelCallback a_cancelCallback) {
		// Locked together with setCancelled so a callback is not swapped while a cancel is
		// running. A callback set after cancellation is never called; check wasCancelled instead.
		synchronized(this) {
			mCancelCallback = a_cancelCallback;
		}
	}
	
	public void setCancelled() {
		// The volatile flag is set before taking the lock so wasCancelled sees it without locking.
		// The callback then runs at most once, while this request's lock is held.
		mCancelled = true;
		synchronized(this) {
			if (null != mCancelCallback) {
				// Call the cancel callback:
				mLogger.debug("Calling request cancel callback.");
				mCancelCallback.requestCancelled(this);
				mCancelCallback = null;
			}
		}
	}
	
	@Override
	public boolean wasCancelled() {
		return mCancelled;
	}
}
