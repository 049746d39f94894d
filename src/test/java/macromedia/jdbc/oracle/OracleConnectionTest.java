/*
 * Runs the Oracle driver through DriverManager against an in-process OracleServer whose data lives
 * in an H2 database. Each test gets a fresh server and a second, plain H2 connection to the same
 * database. Rows are written straight into the server-side H2 session of the logged-on client, so
 * only the driver's commit, rollback or logoff decides whether the plain connection sees them.
 * Logon failures and the decoding of two timestamp images complete the checks.
 */
package macromedia.jdbc.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import macromedia.jdbc.oraclebase.TypeDescription;
import oracle.OracleServer;

/** Logon, commit, rollback and logoff through DriverManager against the stand-in. */
class OracleConnectionTest
{
	private OracleServer server;
	private Connection h2;

	@BeforeEach
	void start() throws Exception
	{
		// connect reads the port back through getPort, so no fixed port is assumed.
		server = new OracleServer(0);
		// This connection bypasses the driver and talks to the server's database directly, so it
		// sees only what the client's session has committed.
		h2 = DriverManager.getConnection(server.databaseUrl());
		h2.createStatement().execute("CREATE TABLE T (N NUMBER)");
	}

	@AfterEach
	void stop() throws Exception
	{
		h2.close();
		server.close();
	}

	private Connection connect(String sid, String password) throws SQLException
	{
		// The SID and password vary per test, and the user is always scott.
		return DriverManager.getConnection("jdbc:macromedia:oracle://127.0.0.1:" + server.getPort() + ";SID=" + sid, "scott", password);
	}

	/** Inserts a row in the server's H2 session of the one client logged on. */
	private void insertInSession(int n) throws SQLException
	{
		// get(0) assumes exactly one client is logged on, and with none the lookup throws.
		try (PreparedStatement s = server.sessions().get(0).prepareStatement("INSERT INTO T VALUES (?)"))
		{
			s.setInt(1, n);
			s.execute();
		}
	}

	private int committedRows() throws SQLException
	{
		// The count goes through the separate connection, so rows still pending in the client's
		// transaction are not included.
		try (ResultSet rs = h2.createStatement().executeQuery("SELECT COUNT(*) FROM T"))
		{
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void commitAndRollbackEndTheSessionsTransaction() throws Exception
	{
		try (Connection c = connect("ORCL", "tiger"))
		{
			// With autocommit off, the server session holds the inserts until the driver ends the
			// transaction.
			c.setAutoCommit(false);
			insertInSession(1);
			c.rollback();
			assertEquals(0, committedRows());
			insertInSession(2);
			c.commit();
			assertEquals(1, committedRows());
			insertInSession(3);
			// Turning autocommit back on commits the pending row 3, so the count goes from 1 to 2.
			c.setAutoCommit(true);
			assertEquals(2, committedRows());
		}
	}

	@Test
	void closeLogsOffAndCommits() throws Exception
	{
		// The lowercase SID is accepted as well.
		Connection c = connect("orcl", "tiger");
		assertEquals(1, server.sessions().size());
		c.setAutoCommit(false);
		insertInSession(1);
		// Closing with autocommit off still commits row 1 and removes the session from the
		// server's list.
		c.close();
		assertTrue(c.isClosed());
		assertEquals(0, server.sessions().size());
		assertEquals(1, committedRows());
	}

	@Test
	void logonErrorsComeBackAsOracleErrors()
	{
		// Only the case of the password differs from the accepted "tiger", so the password check
		// is case-sensitive.
		SQLException e = assertThrows(SQLException.class, () -> connect("ORCL", "TIGER"));
		assertEquals(1017, e.getErrorCode());
		assertEquals("28000", e.getSQLState());
		assertTrue(e.getMessage().contains("ORA-01017"), e.getMessage());
		// An unknown SID is refused with its own code, and neither failure leaves a session
		// behind.
		e = assertThrows(SQLException.class, () -> connect("OTHER", "tiger"));
		assertEquals(12505, e.getErrorCode());
		assertEquals(0, server.sessions().size());
	}

	@Test
	void zonedTimestampValues() throws Exception
	{
		try (Connection c = connect("ORCL", "tiger"))
		{
			// unwrap gives the driver's own connection, which the value classes take in their
			// constructors.
			OracleImplConnection impl = c.unwrap(OracleImplConnection.class);
			TypeDescription type = new TypeDescription(Types.TIMESTAMP, 26, 6);

			// 2024-01-15 12:00:00.123456 UTC at offset -00:30
			OffsetDateTimeValue zoned = new OffsetDateTimeValue(impl, type);
			zoned.bytes = new byte[] { 120, 124, 1, 15, 13, 1, 1, 7, 91, -54, 0, 20, 30 };
			// length covers the whole array, so the full image is read.
			zoned.length = 13;
			// The wall time shown is the UTC time moved by the offset: 12:00 minus 30 minutes
			// gives 11:30.
			assertEquals("2024-01-15 11:30:00.123456 -00:30", zoned.getString(-1, null));
			// getDate carries no fraction of a second, so the millisecond remainder is zero.
			assertEquals(0, zoned.getDate(-1, null).getTime() % 1000);

			// 15 March 44 BC, 12:00:00
			LocalDateTimeValue local = new LocalDateTimeValue(impl, type);
			local.bytes = new byte[] { 99, (byte)156, 3, 15, 13, 1, 1 };
			local.length = 7;
			// Only the year and month are pinned, and the string is passed as the message so a
			// failure shows it.
			assertTrue(local.getString(-1, null).startsWith("-0044-03-"), local.getString(-1, null));
		}
	}
}
