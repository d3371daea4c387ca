/*
 * Acts as an OAuth2 authenticator that holds no token and does no work: every lifecycle method is
 * a no-op, it never reports authentication as pending, and it adds no headers to requests. Its
 * only data are the name given to the constructor and the fixed Bearer prefix and Authorization
 * header name returned by its getters.
 */
package com.ellefen.jdbc.sforce.phoenix.api.auth;

import com.ellefen.jdbc.sforce.externals.org.apache.http.HttpResponse;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ellefen.jdbc.sforce.phoenix.api.core.OperationType;

/**
 * A simple OAuth2 Bearer authenticator that performs no authentication steps of its own
 */
public class BearerAuth implements Authenticator {
    private final String name;

    public BearerAuth(String name) {
        super();
        this.name = name;
    }

    @Override
    public String getName() { return this.name; }

    @Override
    public AuthType getType() { return AuthType.OAuth2; }

    @Override
    public String[] getOptionNames() { return NO_OPTION_NAMES; }

    @Override
    public boolean requiresUsername() { return false; }

    @Override
    public boolean requiresPassword() { return false; }

    @Override
    public void authenticate(AuthContext context) {
        // do nothing
    }

    @Override
    public void reauthenticate(AuthContext context) {
        // do nothing
    }

    @Override
    public void close(AuthContext context) {
        // do nothing
    }

    @Override
    public boolean authenticationPending() {
        // Always false, so this scheme never has an authenticate step outstanding.
        return false;
    }

    @Override
    public void setHttpHeaders(AuthContext context, HttpRequestBase req, OperationType operationType) {
        // do nothing
    }

    @Override
    public void examineHttpResponse(HttpResponse response, OperationType operationType) {
        // do nothing
    }

    public String getPrefix() {
        // Includes the trailing space that separates the scheme from the token.
        return "Bearer ";
    }

    public String getHeaderName() {
        return "Authorization";
    }
}
