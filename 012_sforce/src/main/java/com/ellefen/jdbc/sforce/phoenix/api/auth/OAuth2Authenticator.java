/*
 * Obtains an OAuth 2 access token for a REST session and attaches it to outgoing HTTP requests.
 * authenticate tries token sources in a fixed order: tokens from the options, an authorization
 * code, username and password, a refresh token, client credentials, a browser login and a signed
 * JWT assertion. Each later step runs only while accessToken is still null. Each grant builds a
 * form or query request, sends it with doREST on the connection cast to AbstractRestSession, and
 * populate copies the token fields of the JSON body into a TokenResult. The fields accessToken,
 * refreshToken, scope, connected, stateValue and clientSessionId are instance state shared by
 * these methods. setHttpHeaders calls authenticate lazily, reauthenticate renews the token and
 * close clears the state.
 */
package com.ellefen.jdbc.sforce.phoenix.api.auth;

import com.ellefen.jdbc.sforce.externals.com.fasterxml.jackson.core.JsonEncoding;
import com.ellefen.jdbc.sforce.externals.com.fasterxml.jackson.core.JsonFactory;
import com.ellefen.jdbc.sforce.externals.com.fasterxml.jackson.core.JsonGenerator;
import com.ellefen.jdbc.sforce.externals.com.fasterxml.jackson.databind.JsonNode;
import com.ellefen.jdbc.sforce.externals.org.apache.http.HttpResponse;
import com.ellefen.jdbc.sforce.externals.org.apache.http.NameValuePair;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpGet;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpPost;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.utils.URIBuilder;
import com.ellefen.jdbc.sforce.externals.org.apache.http.message.BasicNameValuePair;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.ZephyrMetadataApi;
import com.ellefen.jdbc.sforce.phoenix.api.core.ColumnMetadata;
import com.ellefen.jdbc.sforce.phoenix.api.core.LogBuilder;
import com.ellefen.jdbc.sforce.phoenix.api.core.OperationType;
import com.ellefen.jdbc.sforce.phoenix.api.core.HttpResponseData;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.core.RequestMode;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaMap;
import com.ellefen.jdbc.sforce.phoenix.api.type.Base64Codec;
import com.ellefen.jdbc.sforce.phoenix.api.type.UuidUtil;
import com.ellefen.jdbc.sforce.portal.impl.props.ConfigProperties;
import com.ellefen.jdbc.sforce.portal.impl.props.PropertyType;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

/**
 * Authenticator implementation for OAuth 2.
 */
public class OAuth2Authenticator implements Authenticator {

    /**
     * JWT header and claim names written by generateAccessTokenForJWTAuth into the header and
     * claims maps that convertMapToBytes turns into JSON.
     */
    static final String jwtAlgHeader = "alg";
    static final String jwtTypeHeader = "typ";
    static final String jwtExpClaim = "exp";
    /**
     * Sent as grant_type when the signed JWT is posted to the token endpoint as the assertion
     * parameter.
     */
    static final String jwtBearerGrantType = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    static final String jwtIssuerClaim = "iss";
    static final String scopeParam = "scope";
    static final String jwtAudienceClaim = "aud";
    static final String jwtSubjectClaim = "sub";
    /**
     * The keystore type is picked from the JWTCertStore path: a trimmed path ending in ".jks" uses
     * JKS, and any other path uses PKCS12.
     */
    static final String pkcs12StoreType = "PKCS12";
    static final String jksStoreType = "JKS";

    /**
     * A null prefix, headerName or token field name falls back to a default in its getter. A
     * non-null URI key takes the place of the option lookup in getEndpoint. Scopes are joined with
     * single spaces, so {"read","write"} becomes "read write", and getScope then prefers this
     * value over every other source.
     */
    public OAuth2Authenticator(String name,
                                  String prefix,
                                  String headerName,
                                  boolean allowsPasswordFlow,
                                  boolean passwordRequired,
                                  String authUriKey,
                                  String tokenUriKey,
                                  String redirectUriKey,
                                  String logoffUriKey,
                                  String accessTokenFieldName,
                                  String refreshTokenFieldName,
                                  String[] scopes,
                                  AuthParam[] extraParams,
                                  String[] optionNames) {
        this.name = name;
        this.prefix = prefix;
        this.headerName = headerName;
        this.authUriKey = authUriKey;
        this.tokenUriKey = tokenUriKey;
        this.redirectUriKey = redirectUriKey;
        this.logoffUriKey = logoffUriKey;
        this.extraParams = extraParams;
        this.scopeValue = scopes == null ? null : StringUtils.join(scopes, ' ');
        this.allowsPasswordFlow = allowsPasswordFlow;
        this.passwordRequired = passwordRequired;
        this.accessTokenFieldName = accessTokenFieldName;
        this.refreshTokenFieldName = refreshTokenFieldName;
        this.optionNames = optionNames;
    }

    /**
     * Writes only while traceWriter is open, which happens only inside
     * initiateOAuthAuthorizationGrantFlow. Each line is prefixed with the thread id and the time
     * in milliseconds.
     */
    void tracePrint(String msg) {
        if(traceWriter != null) {
            traceWriter.println(Thread.currentThread().getId() + " " + System.currentTimeMillis() + " " + msg);
        }
    }

    /**
     * Tokens are held as char arrays and each call returns a new String built from them. Any
     * tokenType other than the three listed returns null.
     */
    @Override
    public String getToken(String tokenType) {
        switch(tokenType) {
            case "AccessToken":
                return accessToken == null ? null : new String(accessToken);
            case "RefreshToken":
                return refreshToken == null ? null : new String(refreshToken);
            case "Scope":
                return scope;
            default:
                return null;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Holds the body of the last response passed through populate, whichever grant produced it.
     */
    public JsonNode getJsonResponse() {
        return jsonResponse;
    }

    @Override
    public AuthType getType() {
        return AuthType.OAuth2;
    }

    @Override
    public String[] getOptionNames(){
        return optionNames;
    }

    /**
     * Returns false even when the password flow is allowed; that flow runs only when the User
     * option has a value.
     */
    @Override
    public boolean requiresUsername() {
        return false;
    }

    @Override
    public boolean requiresPassword() {
        return passwordRequired;
    }

    @Override
    public void authenticate(AuthContext connection) {
        // Only non-empty option values overwrite the fields, so tokens left from an earlier run
        // are kept when the options are blank.
        ConfigProperties options = connection.getOptions();
        char[] token = options.getChars("AccessToken");
        if (!StringUtils.isEmptyChars(token))
            accessToken = token;
        char[] refresh = options.getChars("RefreshToken");
        if (!StringUtils.isEmptyChars(refresh))
            refreshToken = refresh;
        String s = options.getString("Scope");
        if (!StringUtils.isEmpty(s))
            scope = s;
        // Holds the error of the last grant that returned no access token. It is thrown only if
        // every later source also fails, so a later success hides an earlier failure.
        ApiException ex = null;
        char[] oauthcode = options.getChars("OAuthCode");
        String code = StringUtils.isEmptyChars(oauthcode) ? null : new String(oauthcode);
        String user = options.getString("User");
        // An authorization code is exchanged only when no access token is configured; its refresh
        // token and scope replace the stored ones only when the response has them.
        if (accessToken == null && code != null) {
            TokenResult result = getAccessTokenFromCode(connection, code, options.getString("RedirectURI"));
            if (result.accessToken == null)
               ex = ErrorFactory.newException(9971,
                        new Object[]{getResponseDetails(result.response)});
            else {
                accessToken = result.accessToken;
                if (result.refreshToken != null)
                    refreshToken = result.refreshToken;
                if (result.scope != null)
                    scope = result.scope;
            }
        }
        // The password grant needs both the allowsPasswordFlow constructor flag and a User option.
        if (accessToken == null && allowsPasswordFlow && !StringUtils.isEmpty(user)) {
            TokenResult result = getAccessTokenFromUsernameAndPassword(connection);
            if (result.accessToken == null)
               ex = ErrorFactory.newException(9971,
                        new Object[]{getResponseDetails(result.response)});
            else {
                accessToken = result.accessToken;
                if (result.refreshToken != null)
                    refreshToken = result.refreshToken;
                if (result.scope != null)
                    scope = result.scope;
            }
        }
        // This may use a refresh token from the options even when the code or password grant
        // failed before it.
        if (accessToken == null && refreshToken != null) {
            TokenResult result = getAccessTokenFromRefreshToken(connection, refreshToken);
            if (result.accessToken == null)
               ex = ErrorFactory.newException(9971,
                        new Object[]{getResponseDetails(result.response)});
            else {
                accessToken = result.accessToken;
                if (result.refreshToken != null)
                    refreshToken = result.refreshToken;
                if (result.scope != null)
                    scope = result.scope;
            }
        }
        // A configured authorization endpoint means this client-credentials step is skipped. A
        // failure here records no error in ex, and a refresh token in the response is ignored.
        if (accessToken == null
                && getTokenEndpoint(connection) != null
                && getAuthorizationCodeEndpoint(connection) == null) {
            TokenResult result = getAccessTokenFromClientIdAndSecret(connection);
            if (result != null) {
                if (result.accessToken != null)
                    accessToken = result.accessToken;
                if (result.scope != null)
                    scope = result.scope;
            }
        }

        // The browser flow does not set accessToken in this method. The RedirectListener is handed
        // this instance and the wait blocks until it finishes or times out.
        if (accessToken == null && options.getBoolean("EnableLoginPrompt")) {
            initiateOAuthAuthorizationGrantFlow(connection, options);
        }

        if(accessToken == null && isJWTGrantFlowApplicable(options)) {
            generateAccessTokenForJWTAuth(connection);
        }

        // When no source produced a token, the last recorded grant error wins over the generic
        // missing AccessToken error.
        if (accessToken == null) {
            if (ex != null)
                throw ex;
            throw ErrorFactory.missingRequiredOption("AccessToken");
        }
        // connected becomes true only on success; setHttpHeaders and reauthenticate test it to
        // decide whether a full authenticate is needed.
        connected = true;
    }

    /**
     * Runs the interactive authorization-code flow: it builds the authorization URI, starts a
     * local redirect listener, opens the system browser and waits for the listener.
     */
    private void initiateOAuthAuthorizationGrantFlow(AuthContext connection, ConfigProperties options) {
        ExecutorService executorService = null;
        RedirectListener listener = null;
        try {
            //For debugging purpose
            traceFile = System.getenv("ELLEFEN.portalTraceFile");
            if(traceFile != null) {
                traceFile += 'J';
                traceWriter = new PrintWriter(new FileOutputStream(traceFile, true));
            }
            tracePrint(" ------------ Dynamic OAuth Flow Handling ------------------");
            String redirectURI = options.getString("RedirectURI");
            URI authURI = buildAuthorizationCodeURI(connection, redirectURI);
            tracePrint("Initiating OAuth Flow with auth URI " + authURI);
            executorService = Executors.newSingleThreadExecutor();
            // The listener is started and submitted before the browser is launched, so it can
            // already receive the redirect when the user finishes the login.
            listener = new RedirectListener(this, connection, redirectURI);
            listener.start();
            Future<?> future = executorService.submit(listener);
            tracePrint("Redirect URI Listener Started. Launching system browser...");
            Desktop.getDesktop().browse(authURI);
            // The timeout is in seconds and defaults to 120. A value that is not an integer makes
            // parseInt throw NumberFormatException, which is not caught below and leaves the
            // method after the finally block.
            String oAuthListenerTimeout = System.getenv("ELLEFEN.OAuthListenerTimeout");
            if(oAuthListenerTimeout == null) {
                oAuthListenerTimeout = "120";
                tracePrint("OAuth Listener Timeout, using default 2mins");
            } else {
                tracePrint("OAuth Listener Timeout Configured: " + oAuthListenerTimeout);
            }
            future.get(Integer.parseInt(oAuthListenerTimeout), TimeUnit.SECONDS);
        } catch (IOException | URISyntaxException | InterruptedException | ExecutionException | TimeoutException e) {
            // Failures are only printed, so authenticate goes on to the JWT step and then to its
            // missing-token error.
            e.printStackTrace(traceWriter != null ? traceWriter : new PrintWriter(System.out, true));
        } finally {
            try {
                tracePrint("Executing all clean up tasks...");
                // shutdownNow interrupts the listener thread if it is still waiting after a
                // timeout, and stop releases the listener.
                if(executorService != null) executorService.shutdownNow();
                if(listener != null) listener.stop();
                tracePrint(" ------------ Dynamic OAuth Flow End ------------------");
                if(traceWriter != null){
                    traceWriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the error argument from the response and its body; both must be non-null.
     */
    Object getResponseDetails(HttpResponseData response) {
        return response.toString() + ": " + response.getBody().toString();
    }

    @Override
    public void reauthenticate(AuthContext connection)  {
        // Before the first successful authenticate, a renewal is a full authentication.
        if (!connected) {
            authenticate(connection);
            return;
        }
        // A refresh token is preferred. Without one, client credentials are used when a token
        // endpoint exists and there is no authorization endpoint. With no token endpoint, an
        // existing access token is kept and the method returns.
        TokenResult result = null;
        if (refreshToken != null)
            result = getAccessTokenFromRefreshToken(connection, refreshToken);
        else if (getTokenEndpoint(connection) != null) {
            if (getAuthorizationCodeEndpoint(connection) == null)
                result = getAccessTokenFromClientIdAndSecret(connection);
        } else if (accessToken != null)
            return;
        // The old token is cleared before the check, so after a failed renewal accessToken stays
        // null. For example, with both endpoints configured and no refresh token, result stays
        // null and the exception carries null details.
        accessToken = null;
        if (result == null || result.accessToken == null)
            throw ErrorFactory.newException(9933,
                        new Object[]{result == null || result.response == null ? null : getResponseDetails(result.response)});
        // Scope is not updated on renewal, unlike in authenticate.
        accessToken = result.accessToken;
        if (result.refreshToken != null)
            refreshToken = result.refreshToken;
    }

    @Override
    public boolean authenticationPending() {
        return !connected;
    }

    @Override
    public URI buildAuthorizationCodeURI(AuthContext connection, String redirectURI) {
        // The state comes from stateValue, which extra caches for "*state". Otherwise it comes
        // from the OAuthState option, which defaults to "*"; "*" is replaced by a random UUID
        // encoded as Base64 without padding.
        String clientId = getMandatoryOption(connection, "ClientID", null);
        String state = StringUtils.isEmpty(stateValue) ? getMandatoryOption(connection, "OAuthState", "*")
                : stateValue;
        if ("*".equals(state))
            state = Base64.getMimeEncoder().withoutPadding().encodeToString(UuidUtil.uuidToBytes(UUID.randomUUID()));
        URI uri;
        // The redirect URI falls back to the configured endpoint and may still be null.
        if (redirectURI == null)
            redirectURI = getRedirectEndpoint(connection);
        try {
            URIBuilder builder = new URIBuilder(getAuthorizationCodeEndpoint(connection).uri);
            builder.setParameter("client_id", clientId);
            builder.setParameter("redirect_uri", redirectURI);
            builder.setParameter("response_type", "code");
            builder.setParameter("access_type", "offline");
            builder.setParameter("approval_prompt", "force");
            builder.setParameter("state", state);
            // setParameter replaces an existing parameter of the same name, so an extra named like
            // a fixed parameter overrides it. Scope is set after the extras and overrides an extra
            // named "scope".
            addExtras(builder, connection, true);
            String scope = getScope(connection);
            if (scope != null)
                builder.setParameter("scope", scope);
            uri = builder.build();
        } catch (URISyntaxException ex) {
            throw ErrorFactory.uriSyntaxException(ex);
        }
        return uri;
    }

    /**
     * Reads a property from the metadata API of the connection, returning null when there is no
     * MetaMap or no API.
     */
    private static Object getConnectionProperty(AuthContext connection, String name) {
        MetaMap meta = connection.getMetaMap();
        ZephyrMetadataApi api = meta == null ? null : (ZephyrMetadataApi) meta.getApi();
        return api == null ? null : api.getConnectionProperty(name);
    }

    /**
     * Builds the authorization_code grant. ClientSecret is mandatory here because its default is
     * null. A missing redirect URI becomes the out-of-band URN.
     */
    public HttpPost buildFetchTokenFromCodeRequest(AuthContext connection, String code, String redirectURI) {
        String clientId = getMandatoryOption(connection, "ClientID", null);
        String clientSecret = getMandatoryOption(connection, "ClientSecret", null);
        if (redirectURI == null)
            redirectURI = "urn:ietf:wg:oauth:2.0:oob";
        HttpPost post = new HttpPost(getTokenEndpoint(connection).uri);
        List<NameValuePair> list = new ArrayList<>();
        // Without a ClientCredentialsMode option this request uses URL mode, which puts client_id
        // and client_secret in the form body.
        String ccMode = connection.getOptions().getString("ClientCredentialsMode");
        if (ccMode == null)
            ccMode = ClientCredentialsMode.URL.toString();
        // The anonymous writer routes a header to the POST and a parameter to the form list, so
        // credentials come before code, redirect_uri, grant_type and the extras.
        ClientCredentialsMode.fromName(ccMode).applyCredentials(new RequestWriter() {
            @Override
            public void setHeader(String name, String value) {
                post.setHeader(name, value);
            }

            @Override
            public void addParameter(String name, String value) {
                list.add(new BasicNameValuePair(name, value));
            }
        }, clientId, clientSecret);
        list.add(new BasicNameValuePair("code", code));
        list.add(new BasicNameValuePair("redirect_uri", redirectURI));
        list.add(new BasicNameValuePair("grant_type", "authorization_code"));
        addExtras(list, connection, false);
        post.setEntity(new UrlEncodedFormEntity(list, StringUtils.DEFAULT_CHARSET));
        return post;
    }

    /**
     * result.accessToken stays null when the body lacks the token field, and callers treat that as
     * a failed grant.
     */
    public TokenResult getAccessTokenFromCode(AuthContext connection, String code, String redirectURI) {
        HttpPost post = buildFetchTokenFromCodeRequest(connection, code, redirectURI);
        TokenResult result = new TokenResult();
        result.response = ((AbstractRestSession) connection).doREST(post, OperationType.LOGIN, null,
                RequestMode.JSON, "OAuth2:login:code");
        populate(result);
        return result;
    }

    /**
     * Builds the refresh_token grant. ClientSecret defaults to "", so a Basic header encodes "id:"
     * and form mode leaves client_secret out. A missing token endpoint throws a missing TokenURI
     * error.
     */
    public HttpPost buildRenewAccessTokenRequest(AuthContext connection, char[] refreshToken) {
        String clientId = getMandatoryOption(connection, "ClientID", null);
        String clientSecret = getMandatoryOption(connection, "ClientSecret", "");
        SchemeUri endpoint = getTokenEndpoint(connection);
        if (endpoint == null)
            throw ErrorFactory.missingRequiredOption("TokenURI");
        HttpPost post = new HttpPost(endpoint.uri);
        List<NameValuePair> list = new ArrayList<>();
        list.add(new BasicNameValuePair("grant_type", "refresh_token"));
        // The refresh token goes under the configurable field name, which is "refresh_token" by
        // default.
        list.add(new BasicNameValuePair(getRefreshTokenField(), new String(refreshToken)));
        String redirectURI = getRedirectEndpoint(connection);
        if (redirectURI != null)
            list.add(new BasicNameValuePair("redirect_uri", redirectURI));
        addExtras(list, connection, false);

        // Unlike the code request, a null mode here goes through fromName and becomes ALL, sending
        // both the Basic header and the form credentials after the extras.
        String ccMode = connection.getOptions().getString("ClientCredentialsMode");
        ClientCredentialsMode.fromName(ccMode).applyCredentials(new RequestWriter() {
            @Override
            public void setHeader(String name, String value) {
                post.setHeader(name, value);
            }

            @Override
            public void addParameter(String name, String value) {
                list.add(new BasicNameValuePair(name, value));
            }
        }, clientId, clientSecret);

        post.setEntity(new UrlEncodedFormEntity(list, StringUtils.DEFAULT_CHARSET));
        return post;
    }

    /**
     * Shared by authenticate and reauthenticate; populate fills the token fields from the response
     * body.
     */
    protected TokenResult getAccessTokenFromRefreshToken(AuthContext connection, char[] refreshToken) {
        TokenResult result = new TokenResult();
        HttpPost post = buildRenewAccessTokenRequest(connection, refreshToken);
        result.response = ((AbstractRestSession) connection).doREST(post, OperationType.LOGIN, null,
                RequestMode.JSON, "OAuth2:login:refreshtoken");
        populate(result);
        return result;
    }

    /**
     * Builds the password grant. User is mandatory and Password defaults to "". Client credentials
     * are added only when ClientID is non-empty, and client_secret is then sent as "" if none is
     * set.
     */
    public HttpPost buildFetchTokenFromUsernameAndPasswordRequest(AuthContext connection) {
        String user = getMandatoryOption(connection, "User", null);
        String pwd = getMandatoryOption(connection, "Password", "");
        char[] clientId = connection.getOptions().getChars("ClientID");
        char[] clientSecret = connection.getOptions().getChars("ClientSecret");
        HttpPost post = new HttpPost(getTokenEndpoint(connection).uri);
        List<NameValuePair> list = new ArrayList<>();
        list.add(new BasicNameValuePair("grant_type", "password"));
        list.add(new BasicNameValuePair("username", user));
        list.add(new BasicNameValuePair("password", pwd));
        if(clientId != null && clientId.length > 0){
            list.add(new BasicNameValuePair("client_id", new String(clientId)));
            list.add(new BasicNameValuePair("client_secret", clientSecret == null ? "" : new String(clientSecret)));
        }
        String scope = getScope(connection);
        if (scope != null)
            list.add(new BasicNameValuePair("scope", scope));
        addExtras(list, connection, false);
        post.setEntity(new UrlEncodedFormEntity(list, StringUtils.DEFAULT_CHARSET));
        return post;
    }

    protected TokenResult getAccessTokenFromUsernameAndPassword(AuthContext connection) {
        TokenResult result = new TokenResult();
        HttpPost post = buildFetchTokenFromUsernameAndPasswordRequest(connection);
        result.response = ((AbstractRestSession) connection).doREST(post, OperationType.LOGIN, null,
                RequestMode.JSON, "OAuth2:login:password");
        populate(result);
        return result;
    }

    /**
     * Returns null when the token endpoint names a scheme other than GET, so GET is used only when
     * the scheme is absent or GET. The credentials travel in the query string together with the
     * extras flagged for OAuth.
     */
    private HttpGet buildGetAccessTokenFromClientIdAndSecret(AuthContext connection) {
        String clientId = getMandatoryOption(connection, "ClientID", null);
        String clientSecret = getMandatoryOption(connection, "ClientSecret", "");
        SchemeUri endpoint = getTokenEndpoint(connection);
        if (endpoint.scheme != null && endpoint.scheme != ColumnMetadata.GET)
            return null;
        try {
            URIBuilder builder = new URIBuilder(endpoint.uri);
            builder.setParameter("grant_type", "client_credentials");
            builder.setParameter("client_id", clientId);
            builder.setParameter("client_secret", clientSecret);
            addExtras(builder, connection, true);
            return new HttpGet(builder.build());
        } catch (URISyntaxException ex) {
            throw ErrorFactory.uriSyntaxException(ex);
        }
    }

    /**
     * Returns null unless tryAll is set or the endpoint scheme is POST. The Basic header always
     * carries "id:secret", so ClientID "abc" with no secret encodes "abc:".
     */
    private HttpPost buildPostAccessTokenFromClientIdAndSecret(AuthContext connection, boolean tryAll) {
        String clientId = getMandatoryOption(connection, "ClientID", null);
        String clientSecret = getMandatoryOption(connection, "ClientSecret", "");
        String authHeader = StringUtils.base64Encode(clientId + ':' + clientSecret);
        SchemeUri endpoint = getTokenEndpoint(connection);
        if (!tryAll && endpoint.scheme != ColumnMetadata.POST)
            return null;
        HttpPost post;
        try {
            URIBuilder builder = new URIBuilder(endpoint.uri);
            post = new HttpPost(builder.build());
            post.setHeader("Authorization", "Basic " + authHeader);
            List<NameValuePair> list = new ArrayList<>();
            list.add(new BasicNameValuePair("grant_type", "client_credentials"));
            String scope = getScope(connection);
            if (scope != null)
                list.add(new BasicNameValuePair("scope", scope));
            addExtras(list, connection, false);
            post.setEntity(new UrlEncodedFormEntity(list, StringUtils.DEFAULT_CHARSET));
        } catch (URISyntaxException ex) {
            throw ErrorFactory.uriSyntaxException(ex);
        }
        return post;
    }

    private TokenResult getAccessTokenFromClientIdAndSecret(AuthContext connection) {
        TokenResult result = new TokenResult();
        // tryPost is set only when the GET request throws, which forces the POST regardless of the
        // endpoint scheme.
        boolean tryPost = false;
        HttpGet get = buildGetAccessTokenFromClientIdAndSecret(connection);
        if (get != null) {
            try
            {
                result.response = ((AbstractRestSession) connection).doREST(get, OperationType.LOGIN, null,
                    RequestMode.JSON, "OAuth2:login:clientid");
                populate(result);
                // A GET that answers without a token and without throwing falls through. Because
                // GET is built only for a null or GET scheme, the POST then returns null and the
                // GET result is returned without a token.
                if (!StringUtils.isEmptyChars(result.accessToken))
                    return result;
            } catch (Exception e) {
                tryPost = true;
            }
        }
        HttpPost post = buildPostAccessTokenFromClientIdAndSecret(connection, tryPost);
        if (post != null) {
            // The same result is reused, so populate overwrites the fields the GET may have set.
            result.response = ((AbstractRestSession) connection).doREST(post, OperationType.LOGIN, null,
                    RequestMode.JSON, "OAuth2:login:clientid");
            populate(result);
        }
        return result;
    }

    @Override
    public void close(AuthContext connection) {
        // Logoff is a single POST; any failure is ignored, so close always clears the tokens and
        // the connected flag.
        SchemeUri uri = getLogoffEndpoint(connection);
        if (uri != null) {
            HttpPost request = new HttpPost(uri.uri);
            try {
                ((AbstractRestSession) connection).doREST(request, OperationType.GOODBYE, null, "OAuth2:logout");
            } catch (Exception e) {
            }
        }
        accessToken = null;
        refreshToken = null;
        connected = false;
    }

    @Override
    public void setHttpHeaders(AuthContext connection, HttpRequestBase request, OperationType operation) {
        // Non-HTTP schemes get no headers; "https" passes because it starts with "http".
        if (!request.getURI().getScheme().startsWith("http"))
            return;
        // The AuthHeader and SecurityToken header is added independently of OAuth and even on
        // login requests.
        String header = connection.getOptions().getString("AuthHeader");
        if (!StringUtils.isEmpty(header)) {
            char[] chars = connection.getOptions().getChars("SecurityToken");
            if (!StringUtils.isEmptyChars(chars))
                request.setHeader(header, new String(chars));
        }

        if (operation == OperationType.LOGIN) //authenticate() will call again during auth
            return;

        // The first non-login request triggers authentication when the session is not connected.
        if (!connected)
            authenticate(connection);
        // With the default prefix the header reads "Authorization: Bearer abc" for the token
        // "abc".
        if (accessToken != null){
            if(getPrefix() == null) {
                request.setHeader(getHeaderName(), new String(accessToken));
            } else {
                request.setHeader(getHeaderName(), getPrefix() + new String(accessToken));
            }
        }
    }

    /**
     * Responses are not examined here.
     */
    @Override
    public void examineHttpResponse(HttpResponse response, OperationType operation) {

    }

    public String getAccessTokenField() {
        return accessTokenFieldName == null ? "access_token" : accessTokenFieldName;
    }

    public String getRefreshTokenField() {
        return refreshTokenFieldName == null ? "refresh_token" : refreshTokenFieldName;
    }

    /**
     * The order is constructor scopes, then the scope field from the options or a token response,
     * then the Scope option, then the connection property joined by spaces. Returns null when none
     * is set.
     */
    public String getScope(AuthContext connection) {
        if (!StringUtils.isEmpty(scopeValue))
            return scopeValue;
        if (!StringUtils.isEmpty(scope))
            return scope;
        String s = connection.getOptions().getString("Scope");
        if (!StringUtils.isEmpty(s))
            return s;
        String[] scopes = (String[]) getConnectionProperty(connection, "Scope");
        if (!StringUtils.isEmpty(scopes))
            return StringUtils.join(scopes, ' ');
        return null;
    }

    public String getRedirectEndpoint(AuthContext connection) {
        SchemeUri endpoint = getEndpoint(connection, redirectUriKey, "RedirectURI");
        return endpoint == null ? null : endpoint.uri;
    }

    public SchemeUri getAuthorizationCodeEndpoint(AuthContext connection) {
        return getEndpoint(connection, authUriKey, "AuthURI");
    }

    public SchemeUri getTokenEndpoint(AuthContext connection) {
        return getEndpoint(connection, tokenUriKey, "TokenURI");
    }

    public SchemeUri getLogoffEndpoint(AuthContext connection) {
        return getEndpoint(connection, logoffUriKey, "LogoffURI");
    }

    /**
     * A key fixed in the constructor wins; otherwise the option and then the connection property
     * are read. An empty result returns null, which callers treat as an endpoint that is not
     * configured.
     */
    static SchemeUri getEndpoint(AuthContext connection, String key, String optionName) {
        ConfigProperties options = connection.getOptions();
        if (key == null) {
            key = options.getString(optionName);
            if (StringUtils.isEmpty(key))
                key = (String) getConnectionProperty(connection, optionName);
        }
        if (StringUtils.isEmpty(key))
            return null;
        return AuthHelper.buildEndpoint(options, key);
    }

    public String getPrefix() {
        return prefix == null ? "Bearer " : prefix;
    }

    public String getHeaderName() {
        return headerName == null ? "Authorization" : headerName;
    }

    /**
     * SECRET-typed options are read as chars. An empty value counts as missing and yields
     * defaultValue, and a null default throws a missing-option error; for example, ClientSecret
     * with default "" returns "".
     */
    protected static String getMandatoryOption(AuthContext connection, String option, String defaultValue) {
        String s;
        if (connection.getOptions().getTemplate().getDefinition(option).getType() == PropertyType.SECRET) {
            char[] chars = connection.getOptions().getChars(option);
            s = chars == null || chars.length == 0 ? null : new String(chars);
        } else
            s = connection.getOptions().getString(option);
        if (s == null || s.isEmpty())
            if (defaultValue != null)
                return defaultValue;
            else
                throw ErrorFactory.missingRequiredOption(option);
        return s;
    }

    /**
     * Extras with no flag are always added; a flag of true matches only OAuth-only calls such as
     * the authorization URI and the client-credentials GET, and a flag of false matches only form
     * bodies.
     */
    private void addExtras(URIBuilder builder, AuthContext connection, boolean oauthOnly) {
        if (extraParams != null)
            for (AuthParam x: extraParams)
                if (x.getFlag() == null || x.getFlag() == oauthOnly)
                    builder.setParameter(x.name(), extra(connection, x.value()));
    }

    protected void addExtras(List<NameValuePair> list, AuthContext connection, boolean oauthOnly) {
        if (extraParams != null)
            for (AuthParam x: extraParams)
                if (x.getFlag() == null || x.getFlag() == oauthOnly)
                    list.add(new BasicNameValuePair(x.name(), extra(connection, x.value())));
    }

    /**
     * Resolves an extra parameter value. A null value gives "", a value in single quotes such as
     * 'abc' gives abc, "*ip" and "*state" give cached generated values, and any other value is
     * looked up as an option property, which may be null.
     */
    private String extra(AuthContext connection, String value) {
        if (value == null)
            return "";
        int len = value.length();
        if (len >= 2 && value.charAt(0) == '\'' && value.charAt(len-1) == '\'')
            return value.substring(1, len-1);
        if ("*ip".equals(value)) {
            // Generated once per instance and then reused; when fromFlag yields nothing a random
            // UUID without hyphens is used, and "d2c-" is prefixed either way.
            if (clientSessionId == null) {
                clientSessionId = StringUtils.fromFlag(false);
                if (clientSessionId == null)
                    clientSessionId = UUID.randomUUID().toString().replace("-", "");
                clientSessionId = "d2c-" + clientSessionId;
            }
            return clientSessionId;
        }
        Properties properties = connection.getOptions().getProperties();
        if ("*state".equals(value)) {
            // Hashed from the credentials and a random UUID once, then cached;
            // buildAuthorizationCodeURI reuses the same stateValue as its state.
            if (stateValue == null) {
                StringBuilder sb = new StringBuilder();
                if (allowsPasswordFlow)
                    sb.append(properties.getProperty("User", "")).
                        append(properties.getProperty("Password", ""));
                sb.append(properties.getProperty("ClientID", "")).
                        append(properties.getProperty("ClientSecret", ""));
                sb.append(UUID.randomUUID().toString());
                stateValue = StringUtils.digest(sb.toString());
            }
            return stateValue;
        }
        return properties.getProperty(value);
    }

    /**
     * Fields missing from the body leave the result unchanged, so they stay null on a fresh
     * TokenResult. The scope name is fixed as "scope", while the token field names are
     * configurable.
     */
    protected void populate(TokenResult result) {
        String s = StringUtils.getJsonText(result.response.getBody(), getAccessTokenField());
        if (s != null)
            result.accessToken = s.toCharArray();
        s = StringUtils.getJsonText(result.response.getBody(), getRefreshTokenField());
        if (s != null)
            result.refreshToken = s.toCharArray();
        s = StringUtils.getJsonText(result.response.getBody(), "scope");
        if (s != null)
            result.scope = s;
        jsonResponse = result.response.getBody();
    }

    /**
     * BASIC sends only the Authorization header, URL sends only form parameters, and ALL sends
     * both.
     */
    private enum ClientCredentialsMode {
        BASIC(true, false),
        URL(false, true),
        ALL(true, true);

        private boolean sendsAuthorizationHeader;
        private boolean sendsFormCredentials;

        ClientCredentialsMode(boolean sendsAuthorizationHeader, boolean sendsFormCredentials) {
            this.sendsAuthorizationHeader = sendsAuthorizationHeader;
            this.sendsFormCredentials = sendsFormCredentials;
        }

        public void applyCredentials(RequestWriter request, String clientId, String clientSecret) {
            if (sendsAuthorizationHeader) {
                String authHeader = StringUtils.base64Encode(clientId + ':' + clientSecret);
                request.setHeader("Authorization", "Basic " + authHeader);
            }
            if (sendsFormCredentials) {
                request.addParameter("client_id", clientId);
                // client_secret is left out of the form when empty, while the Basic header always
                // includes it, for example "id:".
                if (!StringUtils.isEmpty(clientSecret))
                    request.addParameter("client_secret", clientSecret);
            }
        }

        /**
         * The match ignores case; null or an unknown name yields ALL.
         */
        public static ClientCredentialsMode fromName(String name) {
            for (ClientCredentialsMode value : values())
                if (value.toString().equalsIgnoreCase(name))
                    return value;
            return ALL;
        }
    }

    /**
     * Lets applyCredentials write a header or a form parameter without depending on the request
     * type.
     */
    private interface RequestWriter {
        void setHeader(String name, String value);
        void addParameter(String name, String value);
    }

    /**
     * Returns the key given to the constructor, not the resolved endpoint, so it is null when the
     * endpoint comes from options.
     */
    public String getTokenURI() {
        return tokenUriKey;
    }

    /**
     * Lets callers mark the session state directly; false makes the next setHttpHeaders run
     * authenticate again.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }


    /**
     * All four options must be set; JWTCertAlias is optional.
     */
    protected boolean isJWTGrantFlowApplicable(ConfigProperties properties) {
        return !StringUtils.isEmpty(properties.getString("JWTCertStore")) &&
                !StringUtils.isEmptyChars(properties.getChars("JWTCertPassword")) &&
                !StringUtils.isEmpty(properties.getString("ClaimsIssuer")) &&
                !StringUtils.isEmpty(properties.getString("ClaimsSubject"));
    }

    protected void generateAccessTokenForJWTAuth(AuthContext connection) {
        LogBuilder logBuilder = ((AbstractRestSession)connection).getLogBuilder();
        ConfigProperties properties = connection.getOptions();
        String jwtCertPath = properties.getString("JWTCertStore");
        String jwtCertPwd = new String(properties.getChars("JWTCertPassword"));
        String jwtAlias = properties.getString("JWTCertAlias");
        String claimsIssuer = properties.getString("ClaimsIssuer");
        String claimsSubject = properties.getString("ClaimsSubject");

        Map<String, Object> headerClaims = new HashMap<>();
        // The header holds only the algorithm, RS256, which matches the SHA256withRSA signature
        // below.
        headerClaims.put(jwtAlgHeader, "RS256");

        Map<String, Object> claims = new HashMap<>();
        claims.put(jwtIssuerClaim, claimsIssuer);
        claims.put(jwtSubjectClaim, claimsSubject);
        // The audience is the servername option. exp is the current epoch second plus 3600, so at
        // 1000000 seconds it is 1003600.
        claims.put(jwtAudienceClaim, properties.getString("servername"));
        //expires after an hour
        claims.put(jwtExpClaim, Calendar.getInstance().getTimeInMillis()/1000 + 3600);

        StringBuilder jwtTokenStr = new StringBuilder();
        try
        {
            byte[] header = convertMapToBytes(headerClaims);
            byte[] claimsVals = convertMapToBytes(claims);
            // The header and claims JSON are each Base64-encoded and joined with a dot; this exact
            // string is the signing input.
            jwtTokenStr.append(Base64Codec.encode(header, 0, null, 0, header.length));
            jwtTokenStr.append('.');
            jwtTokenStr.append(Base64Codec.encode(claimsVals, 0, null, 0, claimsVals.length));

            try(final FileInputStream jwtStream = new FileInputStream(jwtCertPath))
            {
                PrivateKey key = null;
                String jwtKeyStoreType =  jwtCertPath.trim().endsWith(".jks") ? jksStoreType : pkcs12StoreType;
                final KeyStore jwtKey = KeyStore.getInstance(jwtKeyStoreType);
                // The same password opens the keystore and recovers its keys.
                jwtKey.load(jwtStream, jwtCertPwd.toCharArray());
                // With no alias, every entry is read and the private key of the last entry holding one is used.
                if(StringUtils.isEmpty(jwtAlias))
                {
                    final Enumeration<String> aliases = jwtKey.aliases();
                    while (aliases.hasMoreElements())
                    {
                        final String alias = aliases.nextElement();
                        final Key skey = jwtKey.getKey(alias, jwtCertPwd.toCharArray());
                        if (skey instanceof PrivateKey)
                            key = (PrivateKey)skey;
                    }
                }
                else
                {
                    // With an alias, the key stored under it is cast to PrivateKey.
                    key = (PrivateKey)jwtKey.getKey(jwtAlias, jwtCertPwd.toCharArray());
                }
                Signature sg =  Signature.getInstance("SHA256withRSA");
                sg.initSign(key);
                sg.update(jwtTokenStr.toString().getBytes(StandardCharsets.UTF_8));
                byte[] sig = sg.sign();
                // The signature is appended after a second dot, completing the three-part token.
                jwtTokenStr.append('.').append(Base64Codec.encode(sig, 0, null, 0, sig.length));
            }
        }
        catch(InvalidKeyException | SignatureException | NoSuchAlgorithmException |
                CertificateException | IOException | KeyStoreException |
                UnrecoverableKeyException e)
        {
            // Keystore, key and signing failures are all wrapped in one error.
            throw ErrorFactory.newException(9994, new Object[]{e});
        }

        // The assertion POST carries no client credentials and no extras, and is encoded as UTF-8.
        HttpPost post = new HttpPost(getTokenEndpoint(connection).uri);
        List<NameValuePair> list = new ArrayList<>();
        list.add(new BasicNameValuePair("grant_type", jwtBearerGrantType));
        list.add(new BasicNameValuePair("assertion", jwtTokenStr.toString()));
        post.setEntity(new UrlEncodedFormEntity(list, StandardCharsets.UTF_8));
        TokenResult result = new TokenResult();
        result.response = ((AbstractRestSession) connection).doREST(post, OperationType.LOGIN, null,
                RequestMode.JSON, "JWT Authentication");
        populate(result);

        // accessToken is replaced even with null, and a refresh token in the response is not
        // stored. authenticate still throws afterwards if the token is null.
        accessToken = result.accessToken;
        if (logBuilder.isFineLoggable()) {
            logBuilder.startLogMessage();
            logBuilder.addText("Access token generated");
            logBuilder.log(Level.FINE, "JWTAuth.authenticate");
        }
        connected = accessToken != null;
    }

    /**
     * Values must be Long, written as JSON numbers, or String; any other type fails the String
     * cast. The generator is closed before toByteArray so all output is flushed.
     */
    private byte[] convertMapToBytes(Map<String, Object> claims) {
        final JsonFactory factory = new JsonFactory();
        final byte[] bytes;
        try(final ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            try (final JsonGenerator generator = factory.createGenerator(baos, JsonEncoding.UTF8)) {
                generator.writeStartObject();
                for(Map.Entry<String, Object> claim : claims.entrySet())
                {
                    generator.writeFieldName(claim.getKey());
                    Object value = claim.getValue();
                    if(value instanceof Long) {
                        generator.writeNumber((long)value);
                    } else {
                        generator.writeString((String)value);
                    }
                }
                generator.writeEndObject();
                generator.flush();
            }
            bytes = baos.toByteArray();
        } catch(IOException e) {
           throw  ErrorFactory.newException(9993, new Object[]{e});
        }
        return bytes;
    }

    private final String name;
    private final String[] optionNames;
    private final String prefix;
    private final String headerName;
    private final String authUriKey;
    private final String tokenUriKey;
    private final String redirectUriKey;
    private final String logoffUriKey;
    /**
     * Scopes joined in the constructor; when non-empty, getScope returns this before any other
     * source.
     */
    private final String scopeValue;
    private final AuthParam[] extraParams;
    private final boolean allowsPasswordFlow;
    private final boolean passwordRequired;
    private final String accessTokenFieldName;
    private final String refreshTokenFieldName;
    /**
     * Cached on first use of "*ip" and reused for every later request of this instance.
     */
    private String clientSessionId = null;
    /**
     * Cached state shared by extra and buildAuthorizationCodeURI so both send the same value.
     */
    private String stateValue = null;
    /**
     * Set by authenticate, JWT authentication or setConnected, and cleared by close.
     */
    private boolean connected = false;
    String traceFile;
    PrintWriter traceWriter;
    private JsonNode jsonResponse;
    /**
     * Tokens are kept as char arrays and copied into Strings only when they are sent or returned.
     */
    protected char[] accessToken;
    protected char[] refreshToken;
    protected String scope;

}
