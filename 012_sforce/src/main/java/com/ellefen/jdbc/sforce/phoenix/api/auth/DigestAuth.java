/*
 * Implements HTTP Digest authentication driven by the server's challenge rather than by an upfront
 * login. Requests go out without credentials until a 401 response carrying a WWW-Authenticate
 * header reaches examineHttpResponse. That method records realm, nonce, opaque, algorithm and a
 * chosen qop, and generates a fresh client nonce. From then on setHttpHeaders computes a Digest
 * header for each request with buildDigestHeader, using the User and Password options and an
 * incremented nonce count. The challenge fields are the shared state, and close resets them so the
 * next 401 is parsed again.
 */
package com.ellefen.jdbc.sforce.phoenix.api.auth;

import com.ellefen.jdbc.sforce.externals.org.apache.http.Header;
import com.ellefen.jdbc.sforce.externals.org.apache.http.HeaderElement;
import com.ellefen.jdbc.sforce.externals.org.apache.http.HttpEntity;
import com.ellefen.jdbc.sforce.externals.org.apache.http.HttpResponse;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.core.OperationType;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.type.NumericParser;
import com.ellefen.jdbc.sforce.portal.impl.props.ConfigProperties;
import com.ellefen.jdbc.sforce.portal.impl.util.DigestFactory;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DigestAuth implements Authenticator {
    private final String name;
    private final String prefix;
    private final String headerName;

    // server response info
    private String realm;
    private String nonce;
    private String cnonce;
    private String qop;
    private String algorithm;
    private String opaque;
    /**
     * Incremented before each header is built, so the first request after a challenge sends count
     * 1.
     */
    private int    nonceCount;

    public DigestAuth(String name, String prefix, String headerName) {
        this.name = name;
        this.prefix = prefix;
        this.headerName = headerName;
    }

    @Deprecated
    public DigestAuth(String name, String prefix, String headerName, String optionList) { /* NOSONAR */
        this(name, prefix, headerName);
    }

    @Override
    public AuthType getType() {
        return AuthType.Digest;
    }

    @Override
    public String getName() { return name; }

    @Override
    public String[] getOptionNames() {
        return CREDENTIAL_OPTION_NAMES;
    }

    @Override
    public boolean requiresUsername() {
        return true;
    }

    @Override
    public boolean requiresPassword() {
        return true;
    }

    /**
     * Nothing to do up front; credentials are computed only once a challenge has been received.
     */
    @Override
    public void authenticate(AuthContext context) {
    }

    @Override
    public void reauthenticate(AuthContext context) {
        authenticate(context);
    }

    @Override
    public void close(AuthContext context) {
        this.realm     = null;
        this.algorithm = null;
        this.qop       = null;
        this.nonce     = null;
        this.cnonce    = null;
        this.opaque    = null;
        this.nonceCount = 0;
    }

    @Override
    public boolean authenticationPending() {
        // Always false, because this scheme waits for the server's 401 instead of authenticating
        // first.
        return false;
    }

    @Override
    public void setHttpHeaders(AuthContext context, HttpRequestBase req, OperationType operationType) {
        // Skipped for LOGIN operations and before any challenge has set the realm.
        if (operationType != OperationType.LOGIN && this.realm != null) {
            ConfigProperties properties = context.getOptions();
            String authValue = buildDigestHeader(getPrefix(), properties.getString("User"), this.realm,
                    properties.getChars("Password"), this.algorithm, this.nonce, req, this.qop, this.cnonce, ++this.nonceCount,
                    this.opaque);
            req.setHeader(getHeaderName(), authValue);
        }
    }

    static String md5Hex(CharSequence qop) {
        // Lowercases the MD5 text from StringUtils, so every hash fed into later steps and into
        // the header is lowercase.
        return StringUtils.md5(qop).toLowerCase();
    }

    static String buildDigestHeader(String prefix, String user, String realm, char[] password, String algorithm, String nonce, HttpRequestBase req,
            String qop, String cnonce, int nonceCount, String opaque) {
        StringBuilder sb = new StringBuilder();
        // The digest uri is the request path plus its query string, if any; scheme and host are
        // left out.
        String uri = req.getURI().getPath();
        if (req.getURI().getQuery() != null) {
            uri += ('?' + req.getURI().getQuery());
        }
        // calculate HA1
        // A1 = unq(username-value) ":" unq(realm-value) ":" passwd
        sb.append(user).append(':').append(realm).append(':').append(password);
        String HA1 = DigestAuth.md5Hex(sb);
        // A blank or MD5 algorithm keeps the plain HA1; MD5-sess rehashes it with the nonce and
        // client nonce; any other algorithm leaves HA1 null.
        if (!StringUtils.isBlank(algorithm) && !"MD5".equalsIgnoreCase(algorithm)) {
            if ("MD5-sess".equalsIgnoreCase(algorithm) ) {
                sb.setLength(0);
                sb.append(HA1).append(':').append(nonce).append(':').append(cnonce);
                HA1 = DigestAuth.md5Hex(sb);
            } else {
                // unsupported algorithm
                HA1 = null;
            }
        }

        // calculate HA2
        String entityDigest = null;
        // HA2 input starts as method:uri, e.g. GET:/data?x=1.
        sb.setLength(0);
        sb.append(req.getMethod()).append(':').append(uri);
        // For auth-int the hash of the request body is appended; a request with no entity, or one
        // that cannot carry one, gets only the trailing colon.
        if ("auth-int".equalsIgnoreCase(qop)) {
            sb.append(':');
            if (req instanceof HttpEntityEnclosingRequestBase) {
                InputStream input = null;
                HttpEntity entity = ((HttpEntityEnclosingRequestBase) req).getEntity();
                if (entity != null) {
                    // A non-repeatable entity is rejected, because reading it for the hash would
                    // consume content the request still has to send.
                    if (entity.isRepeatable()) {
                        try {
                            input = entity.getContent();
                            MessageDigest digester = DigestFactory.getMessageDigest();
                            byte[] digest = digester.digest(StringUtils.readAll(input, null));
                            // Zero-pads to two hex digits per byte so leading zero bytes survive;
                            // a 16-byte digest uses the format %032x, and signum 1 keeps the
                            // BigInteger positive.
                            entityDigest = String.format("%0" + (digest.length * 2) + "x", new BigInteger(1, digest));
                            sb.append(entityDigest);
                        } catch (UnsupportedOperationException e) {
                            throw ErrorFactory.newException(null, e, 9922, new Object[]{entity.getClass()});
                        } catch (IOException e) {
                            throw ErrorFactory.ioException(e, entity.getClass().toString());
                        } catch (NoSuchAlgorithmException e) {
                            throw ErrorFactory.newException(null, e, 9922, new Object[]{entity.getClass()});
                        } finally {
                            StringUtils.closeQuietly(input);
                        }
                    } else {
                        throw ErrorFactory.newException(9922, new Object[]{entity.getClass()});
                    }
                }
            }
        }
        String HA2 = DigestAuth.md5Hex(sb);

        // generate response: HA1 ":" unq(nonce-value) ":" nc-value ":" unq(cnonce-value) ":" unq(qop-value) ":" HA2
        sb.setLength(0);
        sb.append(HA1).append(':').append(nonce).append(':');
        // nc, cnonce and qop enter the response hash only for auth or auth-int; otherwise the
        // response is the hash of HA1:nonce:HA2.
        if ("auth".equalsIgnoreCase(qop) || "auth-int".equalsIgnoreCase(qop)) {
            sb.append(NumericParser.toHexPadded(nonceCount, 16, 8).toLowerCase()).append(':').append(cnonce).append(':').append(qop).append(':');
        }
        sb.append(HA2);
        String response = DigestAuth.md5Hex(sb);

        // build final result string
        sb.setLength(0);
        sb.append(prefix);
        // Adds a separating space when the prefix lacks one, so "Digest" and "Digest " both yield
        // "Digest username=...".
        if (sb.charAt(sb.length() - 1) != ' ') {
            sb.append(' ');
        }
        // algorithm is echoed as MD5 when the server named none.
        sb.append("username=\"").append(user).append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append("\", algorithm=\"").append(algorithm == null ? "MD5" : algorithm).append('\"');
        // cnonce and qop must be provided together
        if (!StringUtils.isBlank(qop)) {
            // qop is written unquoted while cnonce is quoted; nc is the same lowercase count used
            // in the hash.
            sb.append(", qop=").append(qop).append(", nc=").append(NumericParser.toHexPadded(nonceCount, 16, 8).toLowerCase()).append(", cnonce=\"").append(cnonce).append('\"');
        }
        sb.append(", response=\"").append(response).append("\", opaque=\"").append(opaque).append('\"');
        return sb.toString();
    }

    @Override
    public void examineHttpResponse(HttpResponse response, OperationType operationType) {
        final int statusCode = response.getStatusLine().getStatusCode();
        // Only the first 401 is parsed; once realm is set, later 401s are ignored until close
        // clears it.
        if (statusCode != 401 || this.realm != null) {
            // ignored
            return;
        }
        Header authHeader = response.getFirstHeader("WWW-Authenticate");
        if (authHeader == null) {
            // ignored
            return;
        }

        // always do full authentication
        this.algorithm = null;
        this.nonce     = null;
        this.opaque    = null;
        this.qop       = null;
        this.realm     = null;
        // A new 32-character client nonce from a random UUID with the hyphens removed, and the
        // count restarts at 0.
        this.cnonce    = UUID.randomUUID().toString().replace("-", ""); // strip hyphens
        this.nonceCount = 0;
        for (HeaderElement hdr : authHeader.getElements()) {
            String name = hdr.getName();
            // The first element's name arrives with the scheme attached, e.g. "Digest realm", so
            // the six letters of Digest and any following blanks are stripped to get "realm".
            if (name.startsWith("Digest")) {
                name = name.substring(6).trim();
            }
            switch (name) {
            case "algorithm":
                this.algorithm = hdr.getValue();
                break;
            case "nonce":
                this.nonce = hdr.getValue();
                break;
            case "opaque":
                this.opaque = hdr.getValue();
                break;
            case "qop":
                this.qop = selectQop(hdr.getValue());
                break;
            case "realm":
                this.realm = hdr.getValue();
                break;
            // Other parameters, such as stale or domain, are ignored.
            default:
                break;
            }
        }
    }

    /**
     * Prefers auth, then auth-int, from a comma-separated list: "auth-int, auth" gives auth,
     * "auth-int" gives auth-int, and a list with neither, such as "token", is returned unchanged.
     */
    private static String selectQop(String value) {
        if (value == null) {
            return null;
        }
        String chosen = null;
        for (String option : value.split(",")) {
            String trimmed = option.trim();
            if ("auth".equalsIgnoreCase(trimmed)) {
                return trimmed;
            }
            if ("auth-int".equalsIgnoreCase(trimmed)) {
                chosen = trimmed;
            }
        }
        return chosen == null ? value : chosen;
    }

    public String getPrefix() {
        return prefix == null ? "Digest ":prefix;
    }

    public String getHeaderName() {
        return headerName == null ? "Authorization":headerName;
    }
}
