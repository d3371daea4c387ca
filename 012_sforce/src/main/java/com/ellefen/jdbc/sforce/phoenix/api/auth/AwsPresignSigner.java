/*
 * Builds an AWS Signature Version 4 query string for presigned URLs, where the signature travels
 * in X-Amz-* query parameters instead of a header. It adds Host to the caller's header map and the
 * algorithm, credential, date and signed-header parameters to the caller's query map, so these are
 * part of the canonical query when it is signed. The caller must already have put X-Amz-Expires in
 * the query map, because it is both signed and copied into the result.
 */
package com.ellefen.jdbc.sforce.phoenix.api.auth;

import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.type.Codec;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class AwsPresignSigner extends AwsSignerBase
{

	public AwsPresignSigner(URI uri, String method, String service, String region)
	{
		super(uri, method, service, region);
	}

	public String buildPresignedQuery(final Map<String, String> headers, final Map<String, String> queryParams, 
			final String bodyHash, final String accessKey, final String secretKey)
	{
		// Task 1: Create a canonical request.
		final Date now = new Date();
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");

		sdf.setTimeZone(StringUtils.UTC);

		String dateTime = sdf.format(now);
		
		String path = uri.getHost();
		if (path == null) {
			path = uri.getAuthority();
		}

		final int port = uri.getPort();
		if (port > 0) {
			path += ":" + Integer.toString(port);
		}
		// Host is the only header added here, so unless the caller passed others it is the only
		// signed header.
		headers.put("Host", path);

		final String canonicalHeaderNames = canonicalHeaderNames(headers);
		final String canonicalHeaders     = canonicalHeaders(headers);

		final String date = dateTime.substring(0, 8);
		final String scope = date + "/" + region + "/" + service + "/" + SIGNING_TERMINATOR;

		queryParams.put("X-Amz-Algorithm", "AWS4-HMAC-SHA256");
		queryParams.put("X-Amz-Credential", accessKey + "/" + scope);
		queryParams.put("X-Amz-Date", dateTime);
		queryParams.put("X-Amz-SignedHeaders", canonicalHeaderNames);

		// The canonical query is computed only after the X-Amz-* parameters are added, so the
		// signature covers them.
		final String canonicalQueryString = canonicalQueryString(queryParams);
		final String canonicalRequest     = canonicalRequest(uri, this.method, canonicalQueryString, canonicalHeaderNames, canonicalHeaders, bodyHash);

		final String stringToSign = stringToSign(AWS4_PREFIX, HMAC_ALGORITHM, dateTime, scope, canonicalRequest);

		// Task 3: Calculate the signature.

		final byte[] dateSigningKeyBytes = (AWS4_PREFIX + secretKey).getBytes();
		final byte[] dateHashKey         = hmac(date, dateSigningKeyBytes, "HmacSHA256");
		final byte[] regionHashKey       = hmac(region, dateHashKey, "HmacSHA256");
		final byte[] serviceHashKey      = hmac(service, regionHashKey, "HmacSHA256");
		final byte[] signingHashKey      = hmac(SIGNING_TERMINATOR, serviceHashKey, "HmacSHA256");
		final byte[] signature           = hmac(stringToSign, signingHashKey, "HmacSHA256");

		// Task 4: Create the presigned query.
		StringBuilder sb = new StringBuilder();
		// The output holds only the signing parameters, with the signature last; other parameters
		// from the map are signed but left out, so the caller must keep them on the URI itself.
		sb.append("X-Amz-Algorithm=" + queryParams.get("X-Amz-Algorithm"));
		sb.append("&X-Amz-Credential=" + queryParams.get("X-Amz-Credential"));
		sb.append("&X-Amz-Date=" + queryParams.get("X-Amz-Date"));
		sb.append("&X-Amz-Expires=" + queryParams.get("X-Amz-Expires"));
		sb.append("&X-Amz-SignedHeaders=" + queryParams.get("X-Amz-SignedHeaders"));
		sb.append("&X-Amz-Signature=" + Codec.encode(signature).toLowerCase());

		return sb.toString();
	}
}
