/*
 * Supplies authenticators with configuration options, a metadata map and a way to build strings
 * from patterns.
 */
package com.ellefen.jdbc.sforce.phoenix.api.auth;

import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaMap;
import com.ellefen.jdbc.sforce.portal.impl.props.ConfigProperties;

public interface AuthContext
{
	ConfigProperties getOptions();

	MetaMap getMetaMap();

	String buildStringFromPattern(String[] aPattern);
}
