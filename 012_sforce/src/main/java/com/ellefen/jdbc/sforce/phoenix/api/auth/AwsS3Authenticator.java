/*
 * Signs requests to amazonaws.com hosts with AWS Signature Version 4, using the AccessKey and
 * SecretKey options. setHttpHeaders picks the mode by scheme: https requests are rewritten into
 * presigned URLs through AwsPresignSigner, and plain http requests to S3 hosts get an
 * Authorization header through AwsHeaderSigner. Both paths resolve the region and may move the
 * request to a regional host. The header path also hashes the body and buffers it if needed.
 */
package com.ellefen.jdbc.sforce.phoenix.api.auth;

import com.ellefen.jdbc.sforce.externals.org.apache.http.Header;
import com.ellefen.jdbc.sforce.externals.org.apache.http.HttpEntity;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ellefen.jdbc.sforce.externals.org.apache.http.entity.ByteArrayEntity;
import com.ellefen.jdbc.sforce.externals.org.apache.http.message.BasicHeader;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.core.OperationType;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.type.Codec;
import com.ellefen.jdbc.sforce.portal.impl.props.ConfigProperties;
import com.ellefen.jdbc.sforce.portal.impl.util.DigestFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AwsS3Authenticator extends BasicAuth
{

	public AwsS3Authenticator(final String aName, final String aCode, final String aDescription,
			final String[] aOptionNames, final String[] aCredentialNames)
	{
		super(aName, aCode, "Authorization", aOptionNames, aCredentialNames);
	}

	@Override
	public boolean requiresUsername() {
		// Credentials come from the AccessKey and SecretKey options, with User and Password only
		// as a fallback when presigning.
		return false;
	}

	@Override
	public boolean requiresPassword() {
		return false;
	}

	@Override
	public void setHttpHeaders(AuthContext context, HttpRequestBase httpRequest, OperationType operation_type)
	{
		URI uri = httpRequest.getURI();
		String host = uri.getHost();
		if (host == null) {
			host = uri.getAuthority();
		}
		// Requests to any other host, or with no host, are sent unsigned.
		if (host == null || !host.endsWith(".amazonaws.com")) {
			return;
		}

		ConfigProperties options = context.getOptions();
		String accessKey = new String(options.getChars("AccessKey"));
		String secretKey = new String(options.getChars("SecretKey"));

		String scheme = httpRequest.getURI().getScheme();
		if (scheme == null) scheme = "";
		switch (scheme)
		{
			case "https":
				presignRequest(context, httpRequest, accessKey, secretKey);
				break;

			case "http":
				// Plain http is signed only for S3 hosts; other http hosts and other schemes are
				// left untouched.
				if (host.endsWith(".s3.amazonaws.com")) {
					signS3Request(context, httpRequest, accessKey, secretKey);
				}
				break;
			
			default:
				break;
		}
	}

	/**
	 * Signs in place: moves the URI to the regional host with '.' before the region, rebuilds it
	 * without a fragment, then sets the body-hash, x-amz-date, Date and Authorization headers.
	 */
	void signS3Request(AuthContext context, HttpRequestBase httpRequest, String accessKey, String secretKey)
	{
		ConfigProperties options = context.getOptions();

		String region = getRegion(options);
		URI uri = regionalUri(region, httpRequest.getURI(), '.');

		try {
			uri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), uri.getQuery(), null);
		}
		catch (URISyntaxException e) {
			throw ErrorFactory.uriSyntaxException(e);
		}

		httpRequest.setURI(uri);
	
		// The Date header uses the JVM's default time zone with a numeric offset and the US
		// locale, so day and month names are English; it is not a signed header.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'Z", Locale.US);
		String date = sdf.format(System.currentTimeMillis());

		if (httpRequest.getFirstHeader("Content-Type") == null) {
			httpRequest.setHeader(new BasicHeader("Content-Type", "application/octet-stream"));
		}

		String serviceName = "s3";
		AwsHeaderSigner signer = new AwsHeaderSigner(uri, httpRequest.getMethod(), serviceName, getRegion(options));

		String bodyHash = payloadHash(httpRequest);
		// Set before the header loop below so that the body hash is among the signed headers.
		if (!bodyHash.isEmpty()) {
			httpRequest.setHeader("x-amz-content-sha256", bodyHash);
		}

		Map<String, String> headers = new HashMap<String, String>(); 
		Header[] incoming = httpRequest.getAllHeaders();
		for (Header h : incoming) {
			String name = h.getName();
			// Only x-amz-* headers are signed, so Content-Type and other headers can change
			// without breaking the signature.
			if (name.toLowerCase().startsWith("x-amz-")) {
				headers.put(name, h.getValue());
			}
		}

		String auth = signer.buildAuthorizationHeader(headers, parseQuery(uri), bodyHash, accessKey, secretKey);

		// The signer wrote x-amz-date into the map, so the request carries exactly the timestamp
		// that was signed.
		httpRequest.setHeader("x-amz-date", headers.get("x-amz-date"));
		httpRequest.setHeader("Date", date);
		httpRequest.setHeader("Authorization", auth);
	}


	/**
	 * Rewrites the request URI into a presigned GET URL; the body is not hashed, and
	 * UNSIGNED-PAYLOAD is signed in its place.
	 */
	void presignRequest(AuthContext context, HttpRequestBase httpRequest, String accessKey, String secretKey)
	{
		ConfigProperties options = context.getOptions();

		// User and Password are used only when both keys are empty; a single key that is set is
		// kept as is.
		if (StringUtils.isNullOrEmpty(accessKey) && StringUtils.isNullOrEmpty(secretKey)) {
			accessKey = options.getString("User");
			secretKey = new String(options.getChars("Password"));
		}

		String region = getRegion(options);
		// Presigning joins the region with '-', e.g. bucket.s3.amazonaws.com in eu-west-1 becomes
		// bucket.s3-eu-west-1.amazonaws.com.
		URI uri = regionalUri(region, httpRequest.getURI(), '-');

		String serviceName = options.getString("ServiceName");
		if (StringUtils.isNullOrEmpty(serviceName)) {
			serviceName = "s3";
		}
		String service = serviceName.toLowerCase();

		Map<String, String> queryParams = parseQuery(uri);
		// Added before signing because buildPresignedQuery reads it from this map and signs it.
		queryParams.put("X-Amz-Expires", new StringBuilder().append("").append(604800).toString());

		Map<String, String> headers = new HashMap<String, String>(); 

		AwsPresignSigner signer = new AwsPresignSigner(uri, "GET", service, region);

		String auth = signer.buildPresignedQuery(headers, queryParams, "UNSIGNED-PAYLOAD", accessKey, secretKey);
		
		// Put the signature parameters ahead of any existing query parameters.
		String query = uri.getQuery();
		// Example: with an existing query a=1 the new query is <signature params>&a=1; with no
		// query it is just the signature params.
		if (query == null) {
			query = "";
		}
		else if (!query.isEmpty()) {
			query = "&" + query;
		}

		try {
			uri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), auth + query, null);
		}
		catch (URISyntaxException e) {
			throw ErrorFactory.uriSyntaxException(e);
		}

		httpRequest.setURI(uri);
	}

	String getRegion(final ConfigProperties options)
	{
		String region = options.getString("Region");
		if (StringUtils.isNullOrEmpty(region)) {
			region = "us-east-1";
		}
		// The region defaults to us-east-1 and is lowercased, so EU-WEST-1 and eu-west-1 sign the
		// same.
		return region.toLowerCase();
	}

	/**
	 * Precondition: the host must end in .amazonaws.com, which setHttpHeaders checks before either
	 * path runs. The rebuilt URI drops any fragment.
	 */
	URI regionalUri(String region, URI uri, char domainConnector)
	{
		// Insert region into the URI and return a new URI.
		// First, though, check to see if it's needed.
		if (region.equals("us-east-1")) {
			return uri;
		}

		String service = uri.getHost();
		String tail = ".amazonaws.com";

		service = service.substring(0, service.length() - tail.length());

		// Example with '.': bucket.s3.amazonaws.com and eu-west-1 give
		// bucket.s3.eu-west-1.amazonaws.com, and an explicit port is then added back.
		service += domainConnector + region + tail;

		final int port = uri.getPort();
		if (port > 0) {
			service += ":" + port;
		}

		try {
			return new URI(uri.getScheme(), service, uri.getPath(), uri.getQuery(), null);
		}
		catch (URISyntaxException e) {
			throw ErrorFactory.uriSyntaxException(e);
		}
	}

	Map<String, String> parseQuery(URI uri)
	{
		Map<String, String> params = new HashMap<String, String>(); 

		String query = uri.getQuery();
		if (query != null) {
			// Works on the decoded query from getQuery; a key without '=' maps to an empty string
			// and a repeated key keeps its last value, so a=1&b&a=3 gives a=3 and b empty.
			String[] fields = query.split("&");
			for (String pair : fields) {
				int n = pair.indexOf('=');
				if (n == -1) {
					params.put(pair, "");
				}
				else {
					params.put(pair.substring(0, n), pair.substring(n + 1));
				}
			}
		}
		return params;
	}


	/**
	 * Hashes the request body with SHA-256 and returns it encoded by Codec and lowercased; a
	 * request without a body hashes zero bytes.
	 */
	String payloadHash(HttpRequestBase httpRequest)
	{
		byte[] bytes = new byte[0];

		if (httpRequest instanceof HttpEntityEnclosingRequestBase) {
			HttpEntityEnclosingRequestBase request = (HttpEntityEnclosingRequestBase) httpRequest;

			HttpEntity entity = request.getEntity();
			if (entity != null) {
				try {
					try (InputStream is = entity.getContent()) { 
						bytes = StringUtils.readBytes(is, null);
					}
				} 
				catch (UnsupportedOperationException | IOException e) {
					throw ErrorFactory.newException(null, e, 9609, new Object[]{"SHA-256"});
				}

				// The content was consumed; replace it with a buffered copy.
				if (!entity.isRepeatable())	{
					ByteArrayEntity simple = new ByteArrayEntity(bytes);
					if (entity.getContentEncoding() != null) {
						simple.setContentEncoding(entity.getContentEncoding());
					}
					if (entity.getContentType() != null)	{
						simple.setContentType(entity.getContentType());
					}
					request.setEntity(simple);
				}
			}
		}

		try
		{
			MessageDigest md = DigestFactory.getSha256Digest();
			byte[] digest = md.digest(bytes);
			return Codec.encode(digest).toLowerCase();
		} 
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
