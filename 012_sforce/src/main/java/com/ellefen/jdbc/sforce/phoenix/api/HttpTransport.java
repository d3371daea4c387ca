/*
 * Interface for sending an HTTP request and getting back a JSON response, with name resolution and
 * logging that callers can check by level first.
 */
package com.ellefen.jdbc.sforce.phoenix.api;

import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpRequestBase;

import java.util.logging.Level;

public interface HttpTransport {

  public String resolveName(String name);
  
  public JsonResponse execute(HttpRequestBase request);
  
  public boolean isLoggable(Level level);
  
  public void log(Level level, String message);
}
