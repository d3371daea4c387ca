/*
 * Obtains an OAuth2 access token with the client-credentials grant and sends it as a Bearer header
 * on later requests. authenticate posts a form body to the token URL through the session's doREST,
 * with the ClientID and ClientSecret options as Basic credentials, and stores the access_token
 * field from the JSON reply. The token stays null, and authentication pending, until such a reply
 * arrives; close clears it.
 */
package com.ellefen.jdbc.sforce.phoenix.api.auth;

import com.ellefen.jdbc.sforce.externals.org.apache.http.HttpResponse;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpPost;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ellefen.jdbc.sforce.externals.org.apache.http.entity.ByteArrayEntity;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.core.HttpResponseData;
import com.ellefen.jdbc.sforce.phoenix.api.core.OperationType;
import com.ellefen.jdbc.sforce.phoenix.api.core.RequestMode;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;

public class ClientCredentialsAuth implements Authenticator {

    private final String name;
    private final String tokenUrl;
    private char[] token;

    public ClientCredentialsAuth(String name, String tokenUrl) {
        this.name     = name;
        this.tokenUrl = tokenUrl;
    }

    @Override
    public String getName() { return name; }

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
        // Cleared first so that a failed or tokenless reply leaves the authenticator pending
        // rather than keeping a stale token.
        this.token = null;
        String clientId = OAuth2Authenticator.getMandatoryOption(context, "ClientID", null);
        String clientSecret = OAuth2Authenticator.getMandatoryOption(context, "ClientSecret", null);
        HttpPost httppost = new HttpPost(tokenUrl);
        httppost.setHeader("Authorization", StringUtils.basicCredentials(clientId + ':' + clientSecret));
        byte[] content = ("grant_type=client_credentials").getBytes(StringUtils.CHARSET);
        ByteArrayEntity entity = new ByteArrayEntity(content, StringUtils.FORM_CONTENT_TYPE);
        httppost.setEntity(entity);
        // The context must be an AbstractRestSession or the cast throws ClassCastException; the
        // call is tagged LOGIN, so setHttpHeaders below adds no bearer header to it.
        HttpResponseData resp = ((AbstractRestSession) context).doREST(httppost, OperationType.LOGIN, null, RequestMode.JSON, "authenticate");
        // A missing body, or one without access_token, returns quietly with the token still null.
        if (resp.getBody() == null || !resp.getBody().has("access_token")) {
            return;
        }
        this.token =  resp.getBody().get("access_token").asText().toCharArray();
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
        // The bearer header is skipped for LOGIN calls and until a token is held.
        if (operationType != OperationType.LOGIN && this.token != null) {
            req.setHeader("Authorization", "Bearer " + new String(this.token));
        }
    }

    @Override
    public void examineHttpResponse(HttpResponse response, OperationType operationType) {
        // do nothing
    }
}
