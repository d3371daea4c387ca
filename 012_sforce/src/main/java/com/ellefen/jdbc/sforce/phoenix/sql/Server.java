/*
 * Deprecated subclass of the server package's Server that adds no members.
 */
package com.ellefen.jdbc.sforce.phoenix.sql;

@Deprecated
public class Server extends com.ellefen.jdbc.sforce.phoenix.sql.server.Server
{
	
}
