package com.qualabex.wlp;

/**
 * A handler for handling new requests from the server.
 */
public interface RequestHandler {

  /**
   * Called to process a new Request.
   * @param request the request sent to the client
   */
  public void handleRequest(Request request);

}
