// Stands in for the hybrid data service's per-connection information handed to
// DDHybridOpConnectionSocketFactory (the service is not in the tree). Only the members the factory calls.
package com.galletro.interfaces;

import java.sql.SQLException;
import java.util.logging.Logger;

public interface DDHybridOPConnectionInfo
{
	Logger getLogger();

	String getSessionToken();

	/** The connector's device id (36 characters) followed by the internal auth user, if any. */
	String getConnectorId();

	/** Dotted version "a.b.c.d". */
	String getConnectorVersion();

	/** The connection's exception manager, a com.ellefen.jdbc.ddhybrid.base.BaseExceptions. */
	Object getExceptionManager();

	void setOnpremiseException(SQLException e);
}
