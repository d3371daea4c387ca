package com.qualabex.wlp;

/**
 * Unchecked exception for failures of the connection itself, such as a failed connect or a
 * request or response that could not be written to the peer.
 */
public class ClientRuntimeException extends RuntimeException {

  // serial version id
  private static final long serialVersionUID = 1L;

  public ClientRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

}
