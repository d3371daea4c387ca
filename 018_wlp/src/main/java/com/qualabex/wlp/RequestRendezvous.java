package com.qualabex.wlp;

/**
 * A rendezvous point to wait for the completion of a request. This rendezvous
 * can be used to wait until the completion of a request, cancel the request,
 * or register a listener to be notified when the request completes.
 */
public interface RequestRendezvous {

  /**
   * Causes the current thread to wait until the request associated with this
   * rendezvous is complete or the thread is interrupted.
   *
   * @throws InterruptedException if the current thread is interrupted while waiting
   */
  public void await() throws InterruptedException;

  /**
   * Causes the current thread to wait until the request associated with this
   * rendezvous is complete or the timeout has elapsed.
   *
   * @param timeout the amount of time to wait
   * @throws InterruptedException if the current thread is interrupted while waiting
   */
  public boolean await(long timeout) throws InterruptedException;

  /**
   * Causes the current thread to wait until the request associated with this
   * rendezvous is complete, without being interrupted.
   */
  public void awaitUninterrupted();

  /**
   * Causes the current thread to wait until the request associated with this
   * rendezvous is complete or the timeout has elapsed, without being interrupted.
   *
   * @param timeout the amount of time to wait
   */
  public boolean awaitUninterrupted(long timeout);

  /**
   * Cancels the request associated with this rendezvous point.
   *
   * @return the response
   */
  public Response cancel();

  /**
   * Returns whether the request was cancelled.
   *
   * @return true if the request was cancelled
   * @see #cancel()
   */
  public boolean wasCancelled();

  /**
   * Returns the response to the request.
   *
   * @return the response from the request
   * @throws ClientRequestException if the response could not be obtained
   */
  public Response getResponse() throws ClientRequestException;

  /**
   * Adds a listener to this request to notify it when it has completed.
   * @param listener the listener to notify
   */
  public void addListener(RendezvousListener listener);

  /**
   * Removes a listener from the list of notifications.
   * @param listener the listener to remove from notification
   */
  public void removeListener(RendezvousListener listener);

}
