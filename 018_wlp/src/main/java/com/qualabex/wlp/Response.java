package com.qualabex.wlp;

/**
 * Base response packet upon completion of a request.
 *
 */
public interface Response extends Packet {
  
  /**
   * Convenience method to check if the request
   * returned an error or not.
   * @return true if an error, false otherwise
   */
  public boolean isError();
  
  /**
   * Get the error code of the response.
   * @return the error code
   */
  public int getErrorCode();
  
  /**
   * Get any error message returned along with the
   * error code.
   * @return the error message
   */
  public String getErrorMessage();

}
