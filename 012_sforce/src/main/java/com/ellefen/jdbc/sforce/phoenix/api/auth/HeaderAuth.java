/*
 * Sends a single credential string as the value of a configurable request header. authenticate
 * builds the token from a pattern through the context; without a pattern it takes the
 * SecurityToken option and falls back to Password. setHttpHeaders then resolves the header name
 * and attaches the token to non-login requests. The token field is the only state: authenticate
 * and reauthenticate set it, close clears it, and authenticationPending reports when it is absent.
 */
package com.ellefen.jdbc.sforce.phoenix.api.auth;

import com.ellefen.jdbc.sforce.externals.org.apache.http.HttpResponse;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ellefen.jdbc.sforce.phoenix.api.ZephyrMetadataApi;
import com.ellefen.jdbc.sforce.phoenix.api.core.OperationType;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaMap;

public class HeaderAuth implements Authenticator {
    private final String    name;
    private final String    headerName;
    private       String[]  pattern;
    private final String[]  optionNames;
    private       String    token;

    @Deprecated
    public HeaderAuth(String name, String headerName, String[] optionNames) {
        // Passes a null pattern, so the token comes from SecurityToken or Password.
        this(name, headerName, null, optionNames, null);
    }

    public HeaderAuth(String name, String headerName, String[] pattern, String[] optionNames) {
        this.name = name;
        this.headerName  = headerName;
        this.pattern     = pattern;
        this.optionNames = optionNames;
    }

    @Deprecated
    public HeaderAuth(String name, String headerName, String[] pattern, String[] optionNames, String optionList) {
        // The extra optionList argument is discarded.
        this(name, headerName, pattern, optionNames);
    }

    @Override
    public AuthType getType() {
        return AuthType.Header;
    }

    @Override
    public String getName() { return name; }

    @Override
    public String[] getOptionNames() {
        return optionNames;
    }

    @Override
    public boolean requiresUsername() {
        return false;
    }

    @Override
    public boolean requiresPassword() {
        return false;
    }

    @Override
    public void authenticate(AuthContext context) {
        if (pattern != null) {
            this.token = context.buildStringFromPattern(pattern);
        } else {
            char[] cred = context.getOptions().getChars("SecurityToken");
            // Password is used when SecurityToken is missing or has no characters; an empty
            // Password still gives an empty, non-null token.
            if (cred == null || cred.length == 0) {
                cred = context.getOptions().getChars("Password");
            }
            this.token = (cred == null ? null : new String(cred));
        }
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
        // The header name is resolved in this order: the constructor value, the AuthHeader
        // connection property of the metadata API, the AuthHeader option, then Authorization when
        // the result is blank.
        if (hdrName == null) {
            MetaMap metaMap = context.getMetaMap();
            // metaMap.getApi must return a ZephyrMetadataApi here, or the cast throws
            // ClassCastException.
            ZephyrMetadataApi api = (metaMap == null ? null : (ZephyrMetadataApi)metaMap.getApi());
            hdrName = (api == null ? null : (String)api.getConnectionProperty("AuthHeader"));
        }
        if (hdrName == null) {
            hdrName = context.getOptions().getString("AuthHeader");
        }
        if (StringUtils.isBlank(hdrName)) {
            hdrName = "Authorization";
        }
        // No header is set on LOGIN requests or before a token exists.
        if (operationType != OperationType.LOGIN && this.token != null) {
            req.setHeader(hdrName, this.token);
        }
    }

    @Override
    public void examineHttpResponse(HttpResponse response, OperationType operationType) {
        // do nothing
    }
}
