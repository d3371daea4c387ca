package com.qualabex.wlp;

/**
 * A handler for notifying of when the Client connection has been closed.
 */
public interface CloseNotificationHandler {
  
  /**
   * Called when the given client has closed.
   * @param client the client that has closed
   */
  public void handleClose(Client client);

}
