package com.qualabex.wlp;

import java.net.SocketAddress;

/**
 * A client connection channel over which procedure calls can be made to a server.
 *
 */
public interface Client {

  /**
   * Connects the client to the server with the given credentials.
   * @param user
   * @param password
   * @throws ClientRequestException if the connection or authentication fails
   */
  public void connect(String user, String password) throws ClientRequestException;

  /**
   * Determines if the connection is still usable.
   * @return true if the connection can still be used, false otherwise
   */
  public boolean isActive();

  /**
   * Closes the connection.
   */
  public void close();

  /**
   * Returns the remote address of the client's socket.
   * @return the remote address
   */
  public SocketAddress getRemoteAddress();

  /**
   * Returns the local address of the client's socket.
   * @return the local address
   */
  public SocketAddress getLocalAddress();

  /**
   * Used to register a handler for notification of a connection close.
   * @param handler the handler to notify on a close
   */
  public void setCloseHandler(CloseNotificationHandler handler);

  /**
   * Creates a new request for the given procedure and class.
   * @param className the assembly name with the method to call
   * @param methodName the method name within the assembly
   * @return the new Request ready for parameters
   */
  public Request createRequest(String className, String methodName);

  /**
   * Calls the specified method with the given parameters, returning
   * values.
   * @param className the assembly class to call
   * @param methodName the method to call in the class
   * @param params the parameters to the method
   * @throws ClientRequestException
   * @return the response values for the request
   */
  public Response call(String className, String methodName, Object... params)
      throws ClientRequestException;

  /**
   * Calls the specified method without blocking. The returned
   * RequestRendezvous may be used to check the response status.
   * @param className the assembly class to call
   * @param methodName the method to call in the class
   * @param params the parameters to the method
   * @return the rendezvous for the request
   * @throws IllegalStateException
   */
  public RequestRendezvous callAsync(String className, String methodName, Object... params)
      throws IllegalStateException;

  /**
   * Sends the given request and returns its response.
   * @param request the request to send
   * @return the response from the server
   * @throws ClientRequestException
   */
  public Response call(Request request) throws ClientRequestException;

  /**
   * Sends the given request without blocking.
   * @param request the request to send
   * @return the rendezvous for the request
   */
  public RequestRendezvous callAsync(Request request);

  /**
   * Sets the Request handler that handles asynchronous Requests from the server.
   * @param handler the handler to use for asynchronous Requests
   */
  public void setRequestHandler(RequestHandler handler);

}
