/*
 * Turns driver connection properties into Apache HttpClient settings. The constructor reads the
 * user agent, redirect methods, timeout, read-ahead, cookie handling and proxy settings once. From
 * these it builds a base request config, a proxy variant of it for each scheme, and a credentials
 * provider for proxy login. configure then applies these to an HttpClientBuilder: socket timeout,
 * a pooled connection manager with plain and driver SSL socket factories, no retries, an auth
 * scheme registry with its own Basic scheme, and the base config and user agent. The per-scheme
 * proxy configs are reached only through the getters.
 */
package com.ellefen.jdbc.sforce.phoenix.api.core;

import com.ellefen.jdbc.sforce.externals.org.apache.http.Consts;
import com.ellefen.jdbc.sforce.externals.org.apache.http.Header;
import com.ellefen.jdbc.sforce.externals.org.apache.http.HttpHost;
import com.ellefen.jdbc.sforce.externals.org.apache.http.HttpRequest;
import com.ellefen.jdbc.sforce.externals.org.apache.http.annotation.Contract;
import com.ellefen.jdbc.sforce.externals.org.apache.http.annotation.ThreadingBehavior;
import com.ellefen.jdbc.sforce.externals.org.apache.http.auth.AuthScheme;
import com.ellefen.jdbc.sforce.externals.org.apache.http.auth.AuthSchemeProvider;
import com.ellefen.jdbc.sforce.externals.org.apache.http.auth.AuthScope;
import com.ellefen.jdbc.sforce.externals.org.apache.http.auth.AuthenticationException;
import com.ellefen.jdbc.sforce.externals.org.apache.http.auth.Credentials;
import com.ellefen.jdbc.sforce.externals.org.apache.http.auth.MalformedChallengeException;
import com.ellefen.jdbc.sforce.externals.org.apache.http.auth.UsernamePasswordCredentials;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.CredentialsProvider;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.HttpRequestRetryHandler;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.RedirectStrategy;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.config.RequestConfig;
import com.ellefen.jdbc.sforce.externals.org.apache.http.config.Registry;
import com.ellefen.jdbc.sforce.externals.org.apache.http.config.RegistryBuilder;
import com.ellefen.jdbc.sforce.externals.org.apache.http.config.SocketConfig;
import com.ellefen.jdbc.sforce.externals.org.apache.http.conn.socket.PlainConnectionSocketFactory;
import com.ellefen.jdbc.sforce.externals.org.apache.http.impl.auth.DigestSchemeFactory;
import com.ellefen.jdbc.sforce.externals.org.apache.http.impl.auth.KerberosSchemeFactory;
import com.ellefen.jdbc.sforce.externals.org.apache.http.impl.auth.NTLMSchemeFactory;
import com.ellefen.jdbc.sforce.externals.org.apache.http.impl.auth.RFC2617Scheme;
import com.ellefen.jdbc.sforce.externals.org.apache.http.impl.auth.SPNegoSchemeFactory;
import com.ellefen.jdbc.sforce.externals.org.apache.http.impl.client.BasicCredentialsProvider;
import com.ellefen.jdbc.sforce.externals.org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import com.ellefen.jdbc.sforce.externals.org.apache.http.impl.client.HttpClientBuilder;
import com.ellefen.jdbc.sforce.externals.org.apache.http.impl.conn.ManagedHttpClientConnectionFactory;
import com.ellefen.jdbc.sforce.externals.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.ellefen.jdbc.sforce.externals.org.apache.http.impl.io.DefaultHttpRequestWriterFactory;
import com.ellefen.jdbc.sforce.externals.org.apache.http.message.BasicLineFormatter;
import com.ellefen.jdbc.sforce.externals.org.apache.http.message.BufferedHeader;
import com.ellefen.jdbc.sforce.externals.org.apache.http.protocol.BasicHttpContext;
import com.ellefen.jdbc.sforce.externals.org.apache.http.protocol.HttpContext;
import com.ellefen.jdbc.sforce.externals.org.apache.http.util.CharArrayBuffer;
import com.ellefen.jdbc.sforce.phoenix.api.PhoenixFactory;
import com.ellefen.jdbc.sforce.phoenix.api.type.NumericParser;
import com.ellefen.jdbc.sforce.portal.impl.props.PhoenixProperties;
import com.ellefen.jdbc.sforce.util.Base64Encoder;

import java.util.Properties;

public class HttpClientConfigurer
{

    /**
     * Shared by every client this class configures. It sets a retry count of zero and disables
     * retrying requests already sent, so the client does not repeat a failed request.
     */
    private static final HttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(0, false);
    private static final String HTTP = "http";
    private static final String HTTPS = "https";
    private final RequestConfig baseConfig;
    private final RequestConfig httpConfig;
    private final RequestConfig httpsConfig;
    private final String userAgent;
    private final CredentialsProvider credentialsProvider;
    private final RedirectStrategy redirectStrategy;
    private final int socketTimeout;
    private final int readAhead;
    private Properties properties;
    
    public HttpClientConfigurer(PhoenixFactory factory, PhoenixProperties props)
    {
        final String userAgentSetting = props.getString("UserAgent");
        // An empty or missing UserAgent setting falls back to a fixed text built from the
        // factory's driver name; any other value is sent as given.
        this.userAgent = StringUtils.isEmpty(userAgentSetting) ? String.format("Acme %s Driver", new Object[] { factory.getDriver() }) : userAgentSetting;
        final MethodRedirectStrategy redirects = new MethodRedirectStrategy(props.getString("RedirectMethods"));
        // A null strategy means configure leaves the builder's default redirect handling in place;
        // that happens when the parsed method list prints as an empty list.
        this.redirectStrategy = (redirects.toString().equals("[]") ? null : redirects);
        // WSTimeout is given in seconds, so for example 30 becomes 30000 ms. That value is used
        // below for the connect, pool-lease and socket timeouts, and again in configure as the
        // socket SO timeout.
        this.socketTimeout = 1000 * props.getInteger("WSTimeout");
        this.readAhead = props.getInteger("ReadAhead");
        final RequestConfig.Builder configBuilder = RequestConfig.custom().setConnectTimeout(this.socketTimeout).setConnectionRequestTimeout(this.socketTimeout).setSocketTimeout(this.socketTimeout);
        // When the factory gives no cookie store, the ignoreCookies spec stops the client from
        // parsing or sending cookies.
        if (factory.createCookieStore() == null)
        {
            configBuilder.setCookieSpec("ignoreCookies");
        }
        this.baseConfig = configBuilder.build();
        final String httpProxyHost = getProxyHost(props, "http");
        final String httpsProxyHost = getProxyHost(props, "https");
        int httpProxyPort = getProxyPort(props, "http");
        int httpsProxyPort = getProxyPort(props, "https");
        final String proxyUser = props.getString("proxyUser");
        final char[] proxyPassword = props.getCharArray("proxyPassword");
        final ProxySettings proxySettings = new ProxySettings();
        // Proxy credentials are made only when both user and password are non-empty; otherwise
        // applyProxy adds no credentials provider.
        if (!StringUtils.isEmpty(proxyUser) && !StringUtils.isEmptyChars(proxyPassword))
        {
            proxySettings.credentials = new UsernamePasswordCredentials(proxyUser, new String(proxyPassword));
        }
        // applyProxy replaces requestConfig, so it is reset to the base config before each scheme;
        // without the reset the https config would be built on top of the http proxy.
        proxySettings.requestConfig = this.baseConfig;
        // A port of 0 (unset or out of range) falls back to the scheme's default, 80 here and 443
        // for https.
        applyProxy(proxySettings, httpProxyHost, (httpProxyPort == 0) ? 80 : httpProxyPort);
        this.httpConfig = proxySettings.requestConfig;
        proxySettings.requestConfig = this.baseConfig;
        applyProxy(proxySettings, httpsProxyHost, (httpsProxyPort == 0) ? 443 : httpsProxyPort);
        this.httpsConfig = proxySettings.requestConfig;
        // This collects what each applyProxy call with a host and credentials added, so with both
        // proxies set it holds the credentials for each proxy's host and port.
        this.credentialsProvider = proxySettings.credentialsProvider;
        this.properties = props.getProperties();
    }
    
    /**
     * With no host the scheme's config becomes null, meaning no proxy for that scheme. Otherwise
     * the current config is copied with the proxy added. If credentials exist they are registered
     * for exactly that host and port. The shared provider is created on first use, so the entries
     * for both schemes land in one provider.
     */
    private static void applyProxy(final ProxySettings proxySettings, final String host, final int port)
    {
        if (StringUtils.isEmpty(host))
        {
            proxySettings.requestConfig = null;
        }
        else
        {
            final HttpHost proxy = new HttpHost(host, port);
            proxySettings.requestConfig = RequestConfig.copy(proxySettings.requestConfig).setProxy(proxy).build();
            if (proxySettings.credentials != null)
            {
                if (proxySettings.credentialsProvider == null)
                {
                    proxySettings.credentialsProvider = new BasicCredentialsProvider();
                }
                final AuthScope authScope = new AuthScope(host, port);
                proxySettings.credentialsProvider.setCredentials(authScope, proxySettings.credentials);
            }
        }
    }
    
    /**
     * Null when no proxy host was found for http; otherwise the base config with the http proxy
     * set.
     */
    public RequestConfig getHttpConfig()
    {
        return this.httpConfig;
    }
    
    /**
     * Same as getHttpConfig but for https, using port 443 when no valid port is given.
     */
    public RequestConfig getHttpsConfig()
    {
        return this.httpsConfig;
    }

    /**
     * The proxyHost property applies to both schemes; only when it is empty is the scheme's JVM
     * system property, such as https.proxyHost, consulted. An absent host comes back as the empty
     * string, which applyProxy treats as no proxy.
     */
    private static final String getProxyHost(final PhoenixProperties props, final String scheme)
    {
        String proxyHost = props.getString("proxyHost");
        if (StringUtils.isEmpty(proxyHost))
        {
            proxyHost = ((scheme == null) ? null : System.getProperty(scheme + ".proxyHost"));
        }
        if (proxyHost == null)
        {
            proxyHost = "";
        }
        return proxyHost;
    }
    
    /**
     * Uses the same lookup order as getProxyHost, reading proxyPort first and then the scheme's
     * proxyPort system property. Values outside 0..65535 become 0. For example, proxyPort unset
     * and http.proxyPort=70000 gives 0, which the constructor turns into 80.
     */
    private static final int getProxyPort(final PhoenixProperties props, final String scheme)
    {
        Integer port = props.getInteger("proxyPort");
        if (port == null || port == 0)
        {
            port = ((scheme == null) ? 0 : NumericParser.parseInteger(System.getProperty(scheme + ".proxyPort")));
        }
        if (port < 0 || port > 65535)
        {
            port = 0;
        }
        return port;
    }
    
    public void configure(final HttpClientBuilder httpClientBuilder)
    {
        if (this.userAgent == null)
        {
            throw new IllegalArgumentException("Must use HttpClientHelper(PhoenixFactory,PhoenixProperties) not default constructor before calling the setup() methods");
        }
        // The same millisecond timeout as the request config also bounds each blocking socket
        // read.
        httpClientBuilder.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(this.socketTimeout).build());

        final PlainConnectionSocketFactory plainConnectionSocketFactory = PlainConnectionSocketFactory.getSocketFactory();
        final DriverSslSocketFactory sslConnectionSocketFactory = new DriverSslSocketFactory(properties);

        // https connections go through the driver's SSL factory built from the connection
        // properties; http uses the library's plain socket factory.
        final Registry registry = RegistryBuilder.create().register(HTTPS, sslConnectionSocketFactory).register(HTTP, plainConnectionSocketFactory).build();
        // Only the request writer is customised; the null arguments leave the response parser and
        // the incoming and outgoing content length strategies to the library defaults.
        final ManagedHttpClientConnectionFactory managedHttpClientConnectionFactory = new ManagedHttpClientConnectionFactory(new DefaultHttpRequestWriterFactory(new BasicLineFormatter()), null, null, null);
        final PoolingHttpClientConnectionManager poolingHttpClientConnectionManager = new PoolingHttpClientConnectionManager(registry, managedHttpClientConnectionFactory, null);
        // Pool limits are raised only for a positive read-ahead, letting each route hold
        // read-ahead plus two connections. For example readAhead 8 gives 20 total and 10 per
        // route, and readAhead 30 gives 32 for both. Otherwise the pool keeps its defaults.
        if (this.readAhead > 0)
        {
            poolingHttpClientConnectionManager.setMaxTotal(Math.max(20, this.readAhead + 2));
            poolingHttpClientConnectionManager.setDefaultMaxPerRoute(this.readAhead + 2);
        }
        httpClientBuilder.setConnectionManager(poolingHttpClientConnectionManager);
        // With compression disabled the client neither asks for compressed responses nor
        // decompresses them, so response bodies reach callers as sent.
        httpClientBuilder.disableContentCompression();
        if (this.redirectStrategy != null)
        {
            httpClientBuilder.setRedirectStrategy(this.redirectStrategy);
        }
        // Basic is served by the nested scheme below rather than the library's; the other four
        // schemes use the library factories.
        httpClientBuilder.setDefaultAuthSchemeRegistry(RegistryBuilder.<AuthSchemeProvider>create()
                .register("Basic", new BasicAuthSchemeProvider())
                .register("Digest", new DigestSchemeFactory())
                .register("NTLM", new NTLMSchemeFactory())
                .register("Negotiate", new SPNegoSchemeFactory())
                .register("Kerberos", new KerberosSchemeFactory())
                .build());
        httpClientBuilder.setRetryHandler(retryHandler);
        // Set only when proxy credentials were registered; otherwise the builder keeps its default
        // provider.
        if (this.credentialsProvider != null)
        {
            httpClientBuilder.setDefaultCredentialsProvider(this.credentialsProvider);
        }
        // The default config carries the timeouts and cookie spec but no proxy; the proxy variants
        // are available only through the getters.
        httpClientBuilder.setDefaultRequestConfig(this.baseConfig);
        httpClientBuilder.setUserAgent(this.userAgent);
    }
    
    /**
     * Hands out a new scheme per call, so the challenge state in each scheme is not shared between
     * authentication exchanges.
     */
    @Contract(threading = ThreadingBehavior.IMMUTABLE)
    private static class BasicAuthSchemeProvider implements AuthSchemeProvider
    {
        @Override
        public AuthScheme create(final HttpContext httpContext)
        {
            return new BasicAuthScheme();
        }
    }

    // Basic authentication that builds the "user:password" header itself
    private static class BasicAuthScheme extends RFC2617Scheme
    {
        private static final long serialVersionUID = -4505355736343428758L;
        /**
         * Becomes true once a challenge has been parsed and stays true for the life of this
         * instance.
         */
        private boolean complete;

        public BasicAuthScheme()
        {
            // The ASCII charset goes to the parent's challenge handling; the header itself is
            // encoded with StringUtils.CHARSET in authenticate.
            super(Consts.ASCII);
            this.complete = false;
        }

        @Override
        public String getSchemeName()
        {
            return "basic";
        }

        @Override
        public boolean isConnectionBased()
        {
            // Not tied to one connection, so the header is produced again for each request instead
            // of relying on an authenticated persistent connection.
            return false;
        }

        @Override
        public boolean isComplete()
        {
            return this.complete;
        }

        @Override
        public void processChallenge(Header header) throws MalformedChallengeException
        {
            // The parent parses the challenge parameters first; if it throws
            // MalformedChallengeException, complete stays unchanged.
            super.processChallenge(header);
            this.complete = true;
        }

        @Override
        public Header authenticate(Credentials credentials, HttpRequest httpRequest) throws AuthenticationException
        {
            // Delegates with a fresh context, which the three-argument form does not use.
            return this.authenticate(credentials, httpRequest, new BasicHttpContext());
        }

        @Override
        public Header authenticate(Credentials credentials, HttpRequest httpRequest, HttpContext httpContext) throws AuthenticationException
        {
            // Joins the user name and password bytes around a colon and Base64-encodes them,
            // encoding a null password as the text null. For example, user a and password b give
            // the bytes a:b and the header Authorization: Basic YTpi.
            byte[] userBytes = credentials.getUserPrincipal().getName().getBytes(StringUtils.CHARSET);
            byte[] passwordBytes = (credentials.getPassword() == null ? "null" : credentials.getPassword()).getBytes(StringUtils.CHARSET);
            byte[] userPass = new byte[userBytes.length + passwordBytes.length + 1];
            System.arraycopy(userBytes, 0, userPass, 0, userBytes.length);
            userPass[userBytes.length] = (byte)58; // ':'
            System.arraycopy(passwordBytes, 0, userPass, userBytes.length + 1, passwordBytes.length);
            char[] encoded = Base64Encoder.encode(userPass);
            // When the challenge came from a proxy, the Proxy-Authorization header is produced
            // instead.
            String headerName = this.isProxy() ? "Proxy-Authorization" : "Authorization";
            // The extra 8 is the length of the literal ": Basic ", so the buffer is sized exactly.
            CharArrayBuffer buffer = new CharArrayBuffer(headerName.length() + 8 + encoded.length);
            buffer.append(headerName);
            buffer.append(": Basic ");
            buffer.append(encoded, 0, encoded.length);
            return new BufferedHeader(buffer);
        }
    }

    /**
     * Mutable holder that lets the static applyProxy update the request config and the shared
     * credentials provider across the http and https calls.
     */
    private static class ProxySettings
    {
        CredentialsProvider credentialsProvider;
        Credentials credentials;
        RequestConfig requestConfig;
        
        private ProxySettings()
        {
            this.credentialsProvider = null;
            this.credentials = null;
            this.requestConfig = null;
        }
    }
}
