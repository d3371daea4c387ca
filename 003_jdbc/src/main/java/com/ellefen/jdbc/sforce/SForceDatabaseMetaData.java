/*
 * Builds the parent metadata for the given connection, then sets the inherited Py flag to TRUE.
 */
package com.ellefen.jdbc.sforce;

import com.ellefen.jdbc.sforce.phoenix.api.d;
import com.ellefen.jdbc.sforce.phoenix.jdbc.q;

import java.sql.SQLException;

public class SForceDatabaseMetaData extends d
{

	public SForceDatabaseMetaData(q connection) throws SQLException
	{
		super(connection);
		Py = Boolean.TRUE;
	}
}
