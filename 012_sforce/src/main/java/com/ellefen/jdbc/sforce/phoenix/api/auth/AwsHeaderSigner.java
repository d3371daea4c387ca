/*
 * Produces an AWS Signature Version 4 Authorization header value, using the canonicalization and
 * HMAC helpers inherited from AwsSignerBase. The caller's header map is changed in place:
 * x-amz-date and Host are added before it is canonicalized, so they are signed and the caller can
 * read the signed timestamp back from the map afterwards.
 */
package com.ellefen.jdbc.sforce.phoenix.api.auth;

import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.type.Codec;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class AwsHeaderSigner extends AwsSignerBase
{
	public AwsHeaderSigner(URI uri, String method, String service, String region)
	{
		super(uri, method, service, region);
	}

	public String buildAuthorizationHeader(final Map<String, String> headers, final Map<String, String> queryParams, 
			final String bodyHash, final String accessKey, final String secretKey)
	{
		// Task 1: Create a canonical request.
		final Date now = new Date();
		// The timestamp is formatted in UTC; its first eight characters, the yyyyMMdd part, become
		// the date in the scope and in the first signing key.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");

		sdf.setTimeZone(StringUtils.UTC);

		String dateTime = sdf.format(now);

		headers.put("x-amz-date", dateTime);

		String host = uri.getHost();
		if (host == null) {
			host = uri.getAuthority();
		}

		final int port = uri.getPort();
		// getPort returns -1 when the URI has no explicit port, so Host gains a port suffix such
		// as :8443 only when one is written in the URI.
		if (port > 0) {
			host += ":" + port;
		}
		headers.put("Host", host);

		final String canonicalHeaderNames = canonicalHeaderNames(headers);
		final String canonicalHeaders     = canonicalHeaders(headers);
		final String canonicalQueryString = canonicalQueryString(queryParams);
		final String canonicalRequest     = canonicalRequest(uri, this.method, canonicalQueryString, canonicalHeaderNames, canonicalHeaders, bodyHash);

		// Task 2: Create a string to sign.
		final String date = dateTime.substring(0, 8);
		final String scope = date + "/" + region + "/" + service + "/" + SIGNING_TERMINATOR;
		final String stringToSign = stringToSign(AWS4_PREFIX, HMAC_ALGORITHM, dateTime, scope, canonicalRequest);

		// Task 3: Calculate the signature.

		final byte[] dateSigningKeyBytes = (AWS4_PREFIX + secretKey).getBytes();
		// The signing key is a chain of HMAC-SHA256 steps over date, region, service and
		// terminator, each keyed by the previous result; the last key signs the string to sign.
		final byte[] dateHashKey         = hmac(date, dateSigningKeyBytes, "HmacSHA256");
		final byte[] regionHashKey       = hmac(region, dateHashKey, "HmacSHA256");
		final byte[] serviceHashKey      = hmac(service, regionHashKey, "HmacSHA256");
		final byte[] signingHashKey      = hmac(SIGNING_TERMINATOR, serviceHashKey, "HmacSHA256");
		final byte[] signature           = hmac(stringToSign, signingHashKey, "HmacSHA256");


		// Task 4: Add the signing information to the request.
		final String credential = "Credential=" + accessKey + "/" + scope;
		final String credentialHeaders = "SignedHeaders=" + canonicalHeaderNames;
		final String signatureHeader = "Signature=" + Codec.encode(signature).toLowerCase();

		// The result reads AWS4-HMAC-SHA256 Credential=<accessKey>/<scope>, SignedHeaders=<names>,
		// Signature=<lowercased encoded bytes>.
		return "AWS4-HMAC-SHA256 " + credential + ", " + credentialHeaders + ", " + signatureHeader;
	}
}
