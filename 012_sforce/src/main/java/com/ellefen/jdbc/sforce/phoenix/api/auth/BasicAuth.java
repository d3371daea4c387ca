/*
 * Builds a Basic-style authorization token when authenticate runs and attaches it to every
 * non-login request. The token is either the SecurityToken option taken verbatim or Base64 of a
 * string that the context builds from a pattern, with "Basic " or a custom prefix in front. The
 * token field is the only mutable state: authenticate and reauthenticate set it, close clears it,
 * and authenticationPending reports whether it is unset.
 */
package com.ellefen.jdbc.sforce.phoenix.api.auth;

import com.ellefen.jdbc.sforce.externals.org.apache.http.HttpResponse;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ellefen.jdbc.sforce.phoenix.api.core.OperationType;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.type.Base64Codec;

public class BasicAuth implements Authenticator {
    private final String name;
    private final String prefix;
    private final String headerName;
    private final String[] pattern;
    private final String[] optionNames;
    /**
     * Null until authenticate runs and again after close; holds the full header value including
     * the prefix.
     */
    private       String token;

    @Deprecated
    public BasicAuth(String name, String prefix, String headerName, String[] pattern, /* NOSONAR */ String[] optionNames, String optionList) {
        // The extra optionList argument is discarded.
        this(name, prefix, headerName, pattern, optionNames);
    }

    public BasicAuth(String name, String prefix, String headerName, String[] pattern, String[] optionNames) {
        this.name = name;
        this.prefix = prefix;
        this.headerName = headerName;
        this.pattern    = pattern;
        this.optionNames = optionNames;
    }

    @Override
    public AuthType getType() {
        return AuthType.Basic;
    }

    @Override
    public String getName() { return name; }

    @Override
    public String[] getOptionNames() {
        return optionNames;
    }

    @Override
    public boolean requiresUsername() {
        return true;
    }

    @Override
    public boolean requiresPassword() {
        return false;
    }

    @Override
    public void authenticate(AuthContext context) {
        char[] cred = null;
        // The SecurityToken option is consulted only when no pattern was supplied; with a pattern,
        // cred stays null and the check below decides.
        if (pattern == null) {
            cred = context.getOptions().getChars("SecurityToken");
        }
        if (StringUtils.isEmpty(cred)) {
            cred = Base64Codec.encodeToChars(context.buildStringFromPattern(getPattern()));
        }
        StringBuilder sb = new StringBuilder();
        // A custom prefix is appended as given, so it must carry its own trailing space if one is
        // wanted.
        sb.append((prefix == null ? "Basic " : prefix)).append(cred);
        this.token = sb.toString();
    }

    @Override
    public void reauthenticate(AuthContext context) {
        authenticate(context);
    }

    @Override
    public void close(AuthContext context) {
        this.token = null;
    }

    @Override
    public boolean authenticationPending() {
        return this.token == null;
    }

    @Override
    public void setHttpHeaders(AuthContext context, HttpRequestBase req, OperationType operationType) {
        String hdrName = this.headerName;
        // The header name falls back from the constructor value to the AuthHeader option, then to
        // Authorization when blank.
        if (hdrName == null) {
            hdrName = context.getOptions().getString("AuthHeader");
        }
        if (StringUtils.isBlank(hdrName)) {
            hdrName = "Authorization";
        }
        // LOGIN requests carry no token, and nothing is sent before authenticate has run.
        if (operationType != OperationType.LOGIN && this.token != null) {
            req.setHeader(hdrName, this.token);
        }
    }

    @Override
    public void examineHttpResponse(HttpResponse response, OperationType operationType) {
        // do nothing
    }

    public String[] getPattern() {
        return (pattern == null) ? defaultPattern : pattern;
    }

    private static final String[] defaultPattern =
            { "User", "':'", "Password" };
}
