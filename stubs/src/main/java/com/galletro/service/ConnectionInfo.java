// Stands in for the hybrid data service's connection information (the service is not in the
// tree): holds what a connection was opened with and the on-premise error the factory sets.
package com.galletro.service;

import com.ellefen.jdbc.ddhybrid.base.BaseExceptions;
import com.ellefen.jdbc.ddhybrid.base.BaseLocalMessages;
import com.ellefen.jdbc.ddhybrid.base.BaseMessages;
import com.galletro.interfaces.DDHybridOPConnectionInfo;

import java.sql.SQLException;
import java.util.logging.Logger;

public class ConnectionInfo implements DDHybridOPConnectionInfo
{
	private static final Logger logger = Logger.getLogger("galletro.service.connection");
	private final String sessionToken;
	private final String connectorId;
	private final String connectorVersion;
	private final BaseExceptions exceptions = new BaseExceptions(new BaseMessages(new BaseLocalMessages()));
	private volatile SQLException onpremiseException;
	private volatile boolean onpremiseExceptionSet;

	public ConnectionInfo(String sessionToken, String connectorId, String connectorVersion)
	{
		this.sessionToken = sessionToken;
		this.connectorId = connectorId;
		this.connectorVersion = connectorVersion;
	}

	public Logger getLogger() { return logger; }
	public String getSessionToken() { return sessionToken; }
	public String getConnectorId() { return connectorId; }
	public String getConnectorVersion() { return connectorVersion; }
	public Object getExceptionManager() { return exceptions; }

	public void setOnpremiseException(SQLException e)
	{
		onpremiseException = e;
		onpremiseExceptionSet = true;
	}

	public SQLException getOnpremiseException() { return onpremiseException; }
	public boolean isOnpremiseExceptionSet() { return onpremiseExceptionSet; }
}
