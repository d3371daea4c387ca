/*
 * Carries a numeric error code alongside the usual message and cause, so callers can tell failure
 * kinds apart through getErrorCode. Every shorter constructor delegates to the three-argument one
 * with code -1, which none of the WLP_EC_ constants use. toString combines the class name, code
 * and message.
 */
package com.qualabex.wlp;

/**
 * Exception class for issues with requests
 */
public class ClientRequestException extends Exception {

  // serial version id
  private static final long serialVersionUID = 1L;
  
  // error code
  private final int mErrorCode;

  /* Constants */

  public static final int WLP_EC_REQUEST_FAILED  = 2;
  public static final int WLP_EC_UNKNOWN_CLASS   = 3;
  public static final int WLP_EC_UNKNOWN_METHOD  = 4;
  public static final int WLP_EC_MISMATCHED_SIG  = 5;
  public static final int WLP_EC_CHILD_FAILED = 6;
  public static final int WLP_EC_AUTHENTICATE_FAILED = 7;
  public static final int WLP_EC_RESPONSE_FAILED = 8;
  public static final int WLP_EC_PEER_CLOSED = 9;
  public static final int WLP_EC_UNKNOWN_REQUEST = 10;
  
  public ClientRequestException() {
    this(-1, null, null);
  }

  public ClientRequestException(String message) {
    this(-1, message, null);
  }

  public ClientRequestException(Throwable cause) {
    this(-1, null, cause);
  }

  public ClientRequestException(String message, Throwable cause) {
    this(-1, message, cause);
  }

  /**
   * The code is stored as given and is not checked against the WLP_EC_ constants.
   */
  public ClientRequestException(int errorCode, String message, Throwable cause) {
    super(message, cause);
    mErrorCode = errorCode;
  }

  public int getErrorCode() {
    return mErrorCode;
  }

  @Override
  public String toString() {
    // Code 9 with message "closed" gives "ClientRequestException: 9 - closed"; without a message
    // the text ends in "null".
    return getClass().getSimpleName() + ": " + getErrorCode() + " - " +
           getLocalizedMessage();
  }

}
