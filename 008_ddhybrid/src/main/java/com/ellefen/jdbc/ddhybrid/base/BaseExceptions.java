package com.ellefen.jdbc.ddhybrid.base;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the SQLExceptions of a connection from the message table.
 */
public class BaseExceptions
{
	private static final Logger logger = Logger.getLogger("datadirect.jdbc.ddhybrid.onpremise.common");
	private final BaseMessages messages;

	public BaseExceptions(BaseMessages messages)
	{
		this.messages = messages;
	}

	public BaseMessages fL()
	{
		return messages;
	}

	/**
	 * An SQLException with the filled text of the message number, the SQL state and the number as
	 * vendor code. The origin names the code that raised it and is logged.
	 */
	public SQLException a(int id, String[] args, String sqlState, String origin)
	{
		SQLException e = new SQLException(messages.a(id, args, false), sqlState, id);
		if (logger.isLoggable(Level.FINE))
			logger.fine("SQLException " + id + " [state=" + sqlState + "][origin=" + origin + "]: " + e.getMessage());
		return e;
	}
}
