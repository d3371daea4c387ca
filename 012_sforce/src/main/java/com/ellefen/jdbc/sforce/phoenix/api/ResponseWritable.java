/*
 * Writes content to a Writer and takes an HttpTransport through a setter.
 */
package com.ellefen.jdbc.sforce.phoenix.api;

import java.io.Writer;

public interface ResponseWritable {

  public void writeTo(Writer writer) throws Exception;
  
  void setTransport(HttpTransport transport);
}
