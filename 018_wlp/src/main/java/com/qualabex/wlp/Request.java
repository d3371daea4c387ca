package com.qualabex.wlp;

/**
 * A request to invoke a method on the other end of the connection.
 */
public interface Request extends Packet {

  /**
   * Creates a new request with the given specifications.
   * @param className the assembly (class) to call
   * @param methodName the method name to call in the assembly
   * @return the new request created
   */
  public Request createRequest(String className, String methodName);

  /**
   * Sends a response to this request with the specified parameters.
   * @param params the parameters to return
   */
  public void respond(Object... params);

  /**
   * Sends the response to this request.
   * @param response the Response to send
   */
  public void respond(Response response);

  /**
   * Sets the callback that is notified when this Request has been
   * canceled.
   * @param callback the callback to be called
   */
  public void setCancelCallback(RequestCancelCallback callback);

  /**
   * Determines whether this request has been cancelled.
   * @return true if it was cancelled
   */
  public boolean wasCancelled();

  /**
   * Responds with an error response with the given error code and
   * message.
   * @param errCode the error code for the response
   * @param errMsg the error message for the response
   */
  public void respondWithError(int errCode, String errMsg);
  
  /**
   * Creates a new response object with the given error code and message.
   * @param errCode the error code
   * @param errMsg The string message to return with the error code.
   * @return the new response object
   */
  public Response createResponse(int errCode, String errMsg);
  
  /**
   * Creates a new response object.
   * @return a new response
   */
  public Response createResponse();

}
