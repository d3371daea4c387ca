/*
 * Declares what a batch exposes to the session code: its primary result set and secondary URI
 * query, advance and status, current BatchResult, HTTP response handling, request state and result
 * listener.
 */
package com.ellefen.jdbc.sforce.phoenix.api;

import com.ellefen.jdbc.sforce.externals.org.apache.http.HttpResponse;
import com.ellefen.jdbc.sforce.phoenix.api.core.ResultListener;
import com.ellefen.jdbc.sforce.phoenix.api.core.HttpResponseData;

public interface BatchHandle
	{
	AbstractResultSet getPrimarySource();

	UriQuery getSecondarySource();

	void advance(int millis);

	int getStatus();

	BatchResult getBatch();

	int handleResponse(AbstractRestSession connection, HttpResponse response);

	HttpResponseData getRequestState();

	void setRequestState(HttpResponseData httpState);

	void setResultListener(ResultListener listener);

	ResultListener getResultListener();
	}
