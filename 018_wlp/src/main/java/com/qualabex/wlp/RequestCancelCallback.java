package com.qualabex.wlp;

/**
 * Callback to be notified when a request has been cancelled.
 */
public interface RequestCancelCallback {

  /**
   * Called when the given request has been cancelled.
   * @param request the request that was canceled
   */
  public void requestCancelled(Request request);

}
