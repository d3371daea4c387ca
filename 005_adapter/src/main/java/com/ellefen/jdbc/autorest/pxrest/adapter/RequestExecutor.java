/*
 * Declares a single call that sends a prepared HttpClient request for a given operation type and
 * execution, using the given encoding and charset, and returns the resulting Response.
 */
package com.ellefen.jdbc.autorest.pxrest.adapter;

import com.ellefen.jdbc.autorest.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ellefen.jdbc.autorest.phoenix.api.Execution;
import com.ellefen.jdbc.autorest.phoenix.api.core.Encoding;
import com.ellefen.jdbc.autorest.phoenix.api.core.OperationType;
import com.ellefen.jdbc.autorest.phoenix.api.core.Response;

public interface RequestExecutor {
  Response executeRequest(HttpRequestBase request,
      OperationType operationTypeEnum, Execution execution,
      Encoding encoding, String charset);
}
