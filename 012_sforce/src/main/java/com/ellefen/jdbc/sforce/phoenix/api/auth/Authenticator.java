/*
 * Contract for an authentication scheme: it reports its name, type and credential needs, runs
 * authenticate, reauthenticate and close against an AuthContext, adds headers to outgoing requests
 * and inspects responses.
 */
package com.ellefen.jdbc.sforce.phoenix.api.auth;

import com.ellefen.jdbc.sforce.externals.org.apache.http.HttpResponse;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ellefen.jdbc.sforce.phoenix.api.core.OperationType;

public interface Authenticator
{
	String[] NO_OPTION_NAMES      = { };
	/**
	 * Default option list for schemes that need a user and a password.
	 */
	String[] CREDENTIAL_OPTION_NAMES = {"User", "Password"};

	String   getName();

	AuthType getType();

	boolean requiresUsername();

	boolean requiresPassword();

	void authenticate(AuthContext aContext);

	void reauthenticate(AuthContext aContext);

	void close(AuthContext aContext);

	boolean authenticationPending();

	void setHttpHeaders(AuthContext aContext, HttpRequestBase httpRequest, OperationType operation_type);

	void examineHttpResponse(HttpResponse aHttpResponse, OperationType aOperationType);

	String[] getOptionNames();
}
