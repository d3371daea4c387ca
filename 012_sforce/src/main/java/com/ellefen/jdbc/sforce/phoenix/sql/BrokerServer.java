/*
 * Server subclass of the server package's Server that adds no members.
 */
package com.ellefen.jdbc.sforce.phoenix.sql;

public class BrokerServer extends com.ellefen.jdbc.sforce.phoenix.sql.server.Server
{
	
}
