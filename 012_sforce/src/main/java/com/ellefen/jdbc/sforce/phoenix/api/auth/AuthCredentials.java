/*
 * Public-field holder for one credential set: name and code, user name, password, domain, store
 * and key material as char arrays, and a saved HTTP response.
 */
package com.ellefen.jdbc.sforce.phoenix.api.auth;

import com.ellefen.jdbc.sforce.phoenix.api.core.HttpResponseData;

public class AuthCredentials
{
	public String name = null;
	public String code = null;

	public char[] userName = null;
	public char[] password = null;
	public String domain   = null;

	public char[] keyStore   = null;
	public char[] trustStore = null;

	public char[] secret     = null;
	public char[] privateKey = null;

	public HttpResponseData state = null;

}
