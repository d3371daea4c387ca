/*
 * Pairs one outgoing request with its eventual response through a one-count latch, which
 * setResponse releases either for an arriving response or, from cancel, with a null response.
 * Callers block through the await variants, or register one RendezvousListener that is called on
 * the thread setting the response, or at once if the response is already in. The response id stays
 * -1 until setResponseId is called, and cancel uses it to find this rendezvous in the client.
 */
package com.qualabex.wlp.impl;

import com.qualabex.wlp.ClientRequestException;
import com.qualabex.wlp.RendezvousListener;
import com.qualabex.wlp.Request;
import com.qualabex.wlp.RequestRendezvous;
import com.qualabex.wlp.Response;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DfwlpRequestRendezvous implements RequestRendezvous {
    
    private volatile boolean mCancelled = false;
    private String mClassName;
    private DfwlpClient mClient;
    
    private static final Logger mLogger = LoggerFactory.getLogger("DF.WireLevelProtocol.Java.Rendezvous");
    
    private String mMethodName;
    private DfwlpResponse mResponse = null;
    private long mResponseId = -1l;
    /**
     * Count 1 means no response yet and 0 means set; every wait and listener method tests it. The
     * latch's happens-before guarantee also makes the plain mResponse write visible to threads
     * returning from await.
     */
    private final CountDownLatch mResponseLatch = new CountDownLatch(1);
    private RendezvousListener mListener = null;
    
    public DfwlpRequestRendezvous(DfwlpClient client, String className, String methodName) {
        this.mClient = client;
        this.mClassName = className;
        this.mMethodName = methodName;
    }
    
    @Override
    public void addListener(RendezvousListener listener) {
        boolean notifyListener = false;
        // Shares the lock with the hand-off in setResponse, so a listener is either stored before
        // the hand-off reads it or sees the count at zero and is called here; a second listener
        // while pending replaces the first.
        synchronized(this) {
            if (0l == this.mResponseLatch.getCount()) {
                notifyListener = true;
            } else {
                this.mListener = listener;
            }
        }
        if (notifyListener) {
            this.notifyListener(listener);
        }
    }
    
    @Override
    public void await() throws InterruptedException {
        this.mResponseLatch.await();
    }
    
    @Override
    public boolean await(long millis) throws InterruptedException {
        return this.mResponseLatch.await(millis, TimeUnit.MILLISECONDS);
    }
    
    @Override
    public void awaitUninterrupted() {
        // Re-checks the count after each interrupt, so this returns only once the latch is zero;
        // the interrupt is not passed on.
        while (0l < this.mResponseLatch.getCount()) {
            try {
                this.mResponseLatch.await();
            } catch (InterruptedException ex) {
                // did not succeed, try again until latch goes to zero
            }
        }
    }
    
    @Override
    public boolean awaitUninterrupted(long millis) {
        // Deducts the time actually spent on each pass and clamps at zero. Example: with 1000 ms,
        // an interrupt after 300 ms leaves 700 ms for the next await.
        while ((0l < this.mResponseLatch.getCount()) && (0l < millis)) {
            long startTime = System.currentTimeMillis();
            long endTime;
            try {
                if (this.await(millis)) {
                    return true;
                } else {
                    endTime = System.currentTimeMillis();
                }
            } catch (InterruptedException ex) {
                endTime = System.currentTimeMillis();
            }
            // interrupted or still waiting
            if (0l > (millis -= (endTime - startTime))) {
                millis = 0l;
            }
        }
        if (0l == this.mResponseLatch.getCount()) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public Response cancel() {
        Response response;
        // A null here means the client no longer holds this id, so error code 10 is returned and
        // nothing is released or flagged.
        if (null == this.mClient.removeRendezvous(this.mResponseId)) {
            // unknown request
            response = new DfwlpResponse(this.mResponseId, 10, "Unable to cancel unknown request.");
        } else {
            // remote cancel
            try {
                Request request = this.mClient.createRequest(DfwlpProtocolConstants.CLASS_CONNECTION, DfwlpProtocolConstants.METHOD_CONNECTION_CANCEL_REQUEST);
                request.addParameter(this.mResponseId);
                response = this.mClient.call(request);
            } catch (ClientRequestException ex) {
                // A local call failure becomes an error response with id 0, so the local cancel
                // still runs.
                response = new DfwlpResponse(0l, ex.getErrorCode(), ex.getLocalizedMessage());
            }
            // local cancel
            this.mCancelled = true;
            // Releases every waiter and the listener with getResponse returning null; wasCancelled
            // tells this apart from a real response.
            this.setResponse(null);
            // A successful cancel returns null; only a failed one returns a response.
            if (false == response.isError()) {
                // no errors from remote cancel
                response = null;
            }
        }
        return response;
    }
    
    public String getClassName() {
        return this.mClassName;
    }
    
    public String getMethodName() {
        return this.mMethodName;
    }
    
    @Override
    public Response getResponse() {
        if (null == this.mResponse) {
            mLogger.debug("null = getResponse()");
        } else {
            mLogger.debug("{} = getResponse()", this.mResponse.getResponseId());
        }
        return this.mResponse;
    }
    
    public long getResponseId() {
        return this.mResponseId;
    }
    
    /**
     * Catching every Throwable keeps a failing listener from breaking setResponse or addListener;
     * exception details are logged only when debug is enabled.
     */
    public void notifyListener(RendezvousListener listener) {
        try {
            listener.requestComplete(this);
        } catch (Throwable throwable) {
            if (mLogger.isDebugEnabled()) {
                mLogger.warn("An exception was thrown while notifying RendezvousListener for request {} ({} - {}).", this.mResponseId, throwable.getClass().getCanonicalName(), throwable.getMessage());
            } else {
                mLogger.warn("An exception was thrown while notifying RendezvousListener for request {}.", this.mResponseId);
            }
        }
    }
    
    @Override
    public void removeListener(RendezvousListener listener) {
        synchronized(this) {
            // Only a pending rendezvous holds a listener, and only the same instance is cleared;
            // anything else is a no-op.
            if (0l < this.mResponseLatch.getCount()) {
                if (this.mListener == listener) {
                    this.mListener = null;
                }
            }
        }
    }
    
    public void setResponse(DfwlpResponse response) {
        // Stored before the countdown so woken waiters read it. The listener is taken and cleared
        // under the lock but called outside it, so a slow listener does not block addListener or
        // removeListener.
        this.mResponse = response;
        this.mResponseLatch.countDown();
        RendezvousListener listener;
        synchronized(this) {
            listener = this.mListener;
            this.mListener = null;
        }
        if (null != listener) {
            this.notifyListener(listener);
        }
    }
    
    public void setResponseId(long responseId) {
        this.mResponseId = responseId;
    }
    
    @Override
    public boolean wasCancelled() {
        return this.mCancelled;
    }
    
}
