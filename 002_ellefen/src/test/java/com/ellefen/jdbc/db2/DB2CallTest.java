/*
 * Calls procedures through CallableStatement on a DB2Server started on a free port, using two
 * connections. The second connection checks that a call in auto-commit is committed. The test
 * creates a table and three aliases, then runs an insert, a function with a return value and a
 * procedure returning rows. Finally it triggers a server error and checks that only the insert
 * changed the table.
 */
package com.ellefen.jdbc.db2;

import static org.junit.Assert.*;

import com.ellefen.db2stub.DB2Server;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Procedure calls against the stand-in server, whose procedures are H2 aliases. */
public class DB2CallTest
{
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@Test
	public void callsCommitGiveTheReturnValueAndResultSets() throws Exception
	{
		DB2Server server = new DB2Server("db2user", "db2pass", "SAMPLE");
		// start(0) lets the server pick a free port and returns it for the URL.
		String url = "jdbc:datadirect:db2://127.0.0.1:" + server.start(0) + ";databaseName=SAMPLE";
		Class.forName("com.ellefen.jdbc.db2.DB2Driver");
		Connection con = DriverManager.getConnection(url, "db2user", "db2pass");
		Connection other = DriverManager.getConnection(url, "db2user", "db2pass");
		try {
			Statement s = con.createStatement();
			s.executeUpdate("CREATE TABLE CT(ID INTEGER, NAME VARCHAR(20))");
			s.executeUpdate("CREATE ALIAS ADDP AS 'void addp(java.sql.Connection c, int id, String name) throws java.sql.SQLException"
				+ " { java.sql.PreparedStatement p = c.prepareStatement(\"INSERT INTO CT VALUES(?, ?)\");"
				+ " p.setInt(1, id); p.setString(2, name); p.execute(); }'");
			s.executeUpdate("CREATE ALIAS TWICE AS 'int twice(int x) { return 2 * x; }'");
			s.executeUpdate("CREATE ALIAS NUMBERS AS 'java.sql.ResultSet numbers(java.sql.Connection c, int n) throws java.sql.SQLException"
				+ " { return c.createStatement().executeQuery(\"SELECT X, REPEAT(''x'', 100) AS PAD FROM SYSTEM_RANGE(1, \" + n + \")\"); }'");

			// in auto-commit the call is committed: another connection sees its row
			CallableStatement cs = con.prepareCall("{call ADDP(?, ?)}");
			cs.setInt(1, 7);
			cs.setString(2, "seven");
			// The call runs in auto-commit, which is what makes its insert visible to the separate
			// connection queried next.
			cs.executeUpdate();
			ResultSet rs = other.createStatement().executeQuery("SELECT NAME FROM CT WHERE ID = 7");
			assertTrue(rs.next());
			assertEquals("seven", rs.getString(1));
			rs.close();

			cs = con.prepareCall("{? = call TWICE(?)}");
			// In the "? =" form the return value is parameter 1, so the procedure's own argument
			// moves to index 2.
			cs.registerOutParameter(1, Types.INTEGER);
			cs.setInt(2, 21);
			// execute returns false because there is no result set; the return value arrives only
			// through the out parameter, 2 × 21 = 42.
			assertFalse(cs.execute());
			assertEquals(42, cs.getInt(1));

			// the procedure's result set: one that comes whole with the call, and one that does not
			cs = con.prepareCall("{call NUMBERS(?)}");
			cs.setInt(1, 3);
			// true means the call produced a result set; NUMBERS returns three rows, each with a
			// PAD column of 100 characters.
			assertTrue(cs.execute());
			rs = cs.getResultSet();
			assertEquals("PAD", rs.getMetaData().getColumnName(2));
			for (int i = 1; i <= 3; i++) {
				assertTrue(rs.next());
				assertEquals(i, rs.getInt(1));
			}
			assertFalse(rs.next());
			// The same prepared call is reused with 2000 rows, whose padded rows give a result the
			// test expects not to come whole with the call reply.
			cs.setInt(1, 2000);
			rs = cs.executeQuery();
			int n = 0;
			while (rs.next())
				assertEquals(++n, rs.getInt(1));
			assertEquals(2000, n);
			rs.close();

			try {
				// The server's error comes back as an SQLException carrying the server's SQL code
				// rather than a driver code.
				con.prepareCall("{call ABS(?)}").execute();
				fail();
			} catch (SQLException e) {
				assertEquals(-901, e.getErrorCode()); // H2's error (it can't type ABS(?))
			}
			rs = s.executeQuery("SELECT COUNT(*) FROM CT");
			assertTrue(rs.next());
			// Only ADDP inserts, so the count is 1 after the return-value call, the result-set
			// calls and the failed call.
			assertEquals(1, rs.getInt(1));
		} finally {
			// Both connections are closed before the server is stopped, and the finally block runs
			// even when an assertion fails.
			other.close();
			con.close();
			server.stop();
		}
	}
}
