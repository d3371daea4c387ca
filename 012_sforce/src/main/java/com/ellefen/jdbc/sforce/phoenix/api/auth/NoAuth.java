/*
 * Authenticator for connections that need no credentials: it reports the name none and type None,
 * asks for no username, password or options, and leaves every request and response untouched.
 */
package com.ellefen.jdbc.sforce.phoenix.api.auth;

import com.ellefen.jdbc.sforce.externals.org.apache.http.HttpResponse;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ellefen.jdbc.sforce.phoenix.api.core.OperationType;

public class NoAuth implements Authenticator {
    @Override
    public String getName() {
        return "none";
    }

    @Override
    public AuthType getType() {
        return AuthType.None;
    }

    @Override
    public String[] getOptionNames() {
        return NO_OPTION_NAMES;
    }

    @Override
    public boolean requiresUsername() {
        return false;
    }

    @Override
    public boolean requiresPassword() {
        return false;
    }

    /**
     * The lifecycle methods are empty because there is no state to create or discard.
     */
    @Override
    public void authenticate(AuthContext context) {
    }

    @Override
    public void reauthenticate(AuthContext context) {
    }

    @Override
    public void close(AuthContext context) {
    }

    @Override
    public boolean authenticationPending() {
        // Never reports authentication as pending, so a caller checking it finds nothing left to
        // do.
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
}
