/*
 * Adds the parsed JSON body of a response to its HTTP status line.
 */
package com.ellefen.jdbc.sforce.phoenix.api;

import com.ellefen.jdbc.sforce.externals.com.fasterxml.jackson.databind.JsonNode;
import com.ellefen.jdbc.sforce.externals.org.apache.http.StatusLine;

public interface JsonResponse extends StatusLine {

  public JsonNode getJson();
  
}
