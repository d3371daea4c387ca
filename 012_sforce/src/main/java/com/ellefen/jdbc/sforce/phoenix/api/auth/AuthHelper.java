package com.ellefen.jdbc.sforce.phoenix.api.auth;

import com.ellefen.jdbc.sforce.externals.org.apache.http.client.utils.URIBuilder;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.DriverFactoryBase;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaDatabase;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.ZephyrDriver;
import com.ellefen.jdbc.sforce.portal.impl.props.ConfigProperties;

class AuthHelper
{
	// Functions go here but are only accessible in the package.

	private AuthHelper()
	{
		// Prevent instantiation
	}

	/**
	 * A null input gives null, and an absolute http or https URI is returned as given. Anything
	 * else becomes a path under the configured server, keeping the original scheme value.
	 */
	static SchemeUri buildEndpoint(ConfigProperties aOptions, String aString)
	{
		// If a complete URI was already specified, just return it. Otherwise, 
		// build up an augmented server name with the rest of the info.
		if (aString == null) {
			return null;
		}

		SchemeUri origin = new SchemeUri(aString);

		String s = origin.uri;

		if (s.startsWith("http:") || s.startsWith("https:")) {
			return origin;
		}

		// Strip a leading {host} placeholder.
		if (s.startsWith("{host}")) {
			// "{host}" is six characters long.
			s = s.substring(6);
		}

		// Build up the full endpoint.
		String encryptionMethod = aOptions.getString("encryptionMethod");
		Integer portNumber      = aOptions.getInteger("portnumber");
		String domainName       = null;
		
		DriverFactoryBase factory = MetaDatabase.getFactoryByName(aOptions.getConnectionInfo().getDriver());
		// A ZephyrDriver base URI takes precedence over the servername option.
		if (factory instanceof ZephyrDriver) {
			domainName = ((ZephyrDriver)factory).getBaseUri();
		}
		if (domainName == null) {
			domainName = aOptions.getString("servername");
		}
		String pathName         = aOptions.getString("ServerPath");

		URIBuilder builder = 
				AbstractRestSession.getAugmentedServiceNameBuilder(encryptionMethod, domainName, portNumber, pathName, s, null);

		return new SchemeUri(origin.scheme, builder.toString());
	}

	/**
	 * Example: {"User|UID"} matches "uid". A name starting with a quote never matches.
	 */
	static boolean matchesAnyName(String[] aNames, String aKey)
	{
		// True if any unquoted name lists the key among its '|'-separated alternatives.
		//
		for (String name : aNames) {
			if (!StringUtils.isNullOrEmpty(name) && (name.charAt(0) != '\'')) {
				String[] fields = StringUtils.split((CharSequence) name, '|');
				for (String field : fields) {
					if (field.equalsIgnoreCase(aKey)) {
						return true;
					}
				}
			}
		}
		return false;
	}

}
