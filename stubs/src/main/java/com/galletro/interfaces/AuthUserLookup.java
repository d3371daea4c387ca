// Stands in for the hybrid data service's translation of the auth user an on-premise connector
// reports into the service's own user name (the service is not in the tree).
package com.galletro.interfaces;

public interface AuthUserLookup
{
	String externalToInternalAuthUser(String externalAuthUser);
}
