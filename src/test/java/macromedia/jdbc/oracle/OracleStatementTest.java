/*
 * Drives statements and result sets through the driver: DML over each column type, stream and
 * long-literal binds, fetch batch sizing, value conversions, interleaved statements, scrollable
 * results, ROWID bookkeeping, and errors, warnings, timeouts and cancel. Each test gets a fresh
 * server and a table N of 3000 rows made through plain H2, where ID runs from 1 to 3000 and NAME
 * holds ID mod 7 x's. count reads tables through that H2 connection, so the state the driver has
 * committed can be checked from outside.
 */
package macromedia.jdbc.oracle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.OracleServer;

/** Statements, queries and their values through DriverManager against the stand-in. */
class OracleStatementTest
{
	private OracleServer server;
	private Connection h2;
	private Connection c;

	@BeforeEach
	void start() throws Exception
	{
		server = new OracleServer(0);
		h2 = DriverManager.getConnection(server.databaseUrl());
		// ID mod 7 makes NAME 0 to 6 characters long, so ID 3 and ID 10 both get "xxx".
		h2.createStatement().execute("CREATE TABLE N AS SELECT X AS ID, REPEAT('x', MOD(X, 7)) AS NAME FROM SYSTEM_RANGE(1, 3000)");
		c = DriverManager.getConnection("jdbc:macromedia:oracle://127.0.0.1:" + server.getPort() + ";SID=ORCL", "scott", "tiger");
	}

	@AfterEach
	void stop() throws Exception
	{
		c.close();
		h2.close();
		server.close();
	}

	private int count(String table) throws SQLException
	{
		// The table name is pasted into the SQL, and callers pass a fixed name.
		ResultSet rs = h2.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
		rs.next();
		return rs.getInt(1);
	}

	@Test
	void directAndPreparedDml() throws Exception
	{
		Statement s = c.createStatement();
		// The DDL reports an update count of 0.
		assertEquals(0, s.executeUpdate("CREATE TABLE T (N NUMBER(12,3), V VARCHAR2(10), C CHAR(3), D DATE, TS TIMESTAMP, F BINARY_FLOAT, G BINARY_DOUBLE, R RAW(4))"));
		PreparedStatement p = c.prepareStatement("INSERT INTO T VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
		p.setBigDecimal(1, new BigDecimal("-1234.5"));
		// The non-ASCII characters check that a string keeps its characters through the bind.
		p.setString(2, "ünï");
		// Bound into CHAR(3), which pads the value to "ab ".
		p.setString(3, "ab");
		p.setDate(4, java.sql.Date.valueOf("2024-02-29"));
		// Both the microsecond fraction and the leap day have to survive the round trip.
		p.setTimestamp(5, Timestamp.valueOf("2024-02-29 23:59:58.000001"));
		p.setFloat(6, -1.5f);
		p.setDouble(7, 2.25);
		p.setBytes(8, new byte[] { 0, (byte)0xFF });
		assertEquals(1, p.executeUpdate());
		// In the second row only N gets a value, and the rest are set null with VARCHAR as the
		// type, whatever the column is.
		p.setInt(1, 7);
		for (int i = 2; i <= 8; i++)
			p.setNull(i, Types.VARCHAR);
		assertEquals(1, p.executeUpdate());
		// Both rows are updated, including the one whose V is null.
		assertEquals(2, s.executeUpdate("UPDATE T SET V = V || '!'"));
		assertEquals(2, count("T"));                      // autocommit: the other session sees the rows
		// Ordered by N, so -1234.5 comes before 7.
		ResultSet rs = h2.createStatement().executeQuery("SELECT * FROM T ORDER BY N");
		rs.next();
		// compareTo ignores the scale H2 gives back, which equals would not.
		assertEquals(0, new BigDecimal("-1234.5").compareTo(rs.getBigDecimal(1)));
		assertEquals("ünï!", rs.getString(2));
		assertEquals("ab ", rs.getString(3));
		// A DATE bound from a java.sql.Date reads back at midnight.
		assertEquals(Timestamp.valueOf("2024-02-29 00:00:00"), rs.getTimestamp(4));
		assertEquals(Timestamp.valueOf("2024-02-29 23:59:58.000001"), rs.getTimestamp(5));
		assertEquals(-1.5f, rs.getFloat(6));
		assertEquals(2.25, rs.getDouble(7));
		assertArrayEquals(new byte[] { 0, (byte)0xFF }, rs.getBytes(8));
		rs.next();
		assertEquals(7, rs.getInt(1));
		assertNull(rs.getString(3));
	}

	@Test
	void aBinaryStreamIsBoundAsItsBytes() throws Exception
	{
		// setBinaryStream is called without a length, and getString reads the value back as hex.
		c.createStatement().execute("CREATE TABLE LR (B LONG RAW)");
		PreparedStatement p = c.prepareStatement("INSERT INTO LR VALUES (?)");
		p.setBinaryStream(1, new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		assertEquals(1, p.executeUpdate());
		ResultSet rs = c.createStatement().executeQuery("SELECT B FROM LR");
		assertTrue(rs.next());
		assertEquals("010203", rs.getString(1));
	}

	@Test
	void aLiteralOf3900CharactersIsInserted() throws Exception
	{
		Statement s = c.createStatement();
		s.execute("CREATE TABLE LIT (V VARCHAR2(4000))");
		// A 3900-character SQL literal is sent in a direct statement.
		assertEquals(1, s.executeUpdate("INSERT INTO LIT VALUES ('" + "x".repeat(3900) + "')"));
		ResultSet rs = s.executeQuery("SELECT V FROM LIT");
		assertTrue(rs.next());
		assertEquals("x".repeat(3900), rs.getString(1));
	}

	@Test
	void queryRowsComeInAdaptiveBatchesUpToMaxRows() throws Exception
	{
		Statement s = c.createStatement();
		ResultSet rs = s.executeQuery("SELECT ID, NAME FROM N ORDER BY ID");
		OracleCursor cursor = rs.unwrap(OracleCursor.class);
		int rows = 0;
		while (rs.next())
		{
			// IDs come in order, so each one must equal the running row count.
			assertEquals(++rows, rs.getInt(1));
			if (rows == 2)                                  // the first reply held 1 row of about 35 bytes
				assertTrue(cursor.fetchSize > 1000, "batch " + cursor.fetchSize);
		}
		assertEquals(3000, rows);
		rs.close();

		// Rows of 2000 bytes, 100 asked for at a time: the 200 KB reply shrinks the batch to 64000 bytes
		h2.createStatement().execute("CREATE TABLE W AS SELECT X AS ID, REPEAT('w', 2000) AS S FROM SYSTEM_RANGE(1, 300)");
		// With a fetch size of 100 and max rows of 250, the 300-row table is cut at 250.
		s.setFetchSize(100);
		s.setMaxRows(250);
		rs = s.executeQuery("SELECT ID, S FROM W ORDER BY ID");
		cursor = rs.unwrap(OracleCursor.class);
		for (rows = 0; rs.next(); rows++)
			if (rows == 102)
				assertEquals(31, cursor.fetchSize);
		assertEquals(250, rows);
		// Once max rows is reached, next keeps returning false.
		assertFalse(rs.next());
	}

	@Test
	void valuesFollowTheirClassesRules() throws Exception
	{
		Statement s = c.createStatement();
		// Each column gets an edge value of its class: a small negative NUMBER, a short CHAR, the
		// first year, an offset timestamp, a local-zone timestamp, a 5000-character LONG and a
		// RAW.
		s.execute("CREATE TABLE V (N NUMBER, C CHAR(4), D DATE, TZ TIMESTAMP WITH TIME ZONE, LZ TIMESTAMP(3) WITH LOCAL TIME ZONE, L LONG, R RAW(4))");
		s.execute("INSERT INTO V VALUES (-0.000123, 'ab', DATE '0001-01-01', TIMESTAMP WITH TIME ZONE '2024-01-15 10:20:30.5 -05:30', "
			+ "TIMESTAMP '2024-01-15 10:20:30.120', RPAD('l', 5000, 'o'), HEXTORAW('0AFF'))");
		s.execute("CREATE TABLE LR (B LONG RAW)");
		PreparedStatement p = c.prepareStatement("INSERT INTO LR VALUES (?)");
		p.setBytes(1, new byte[] { 1, 2, 3 });
		p.execute();
		ResultSet rs = s.executeQuery("SELECT * FROM V");
		assertTrue(rs.next());
		// getString keeps the plain form, and getObject gives a BigDecimal of the same value.
		assertEquals("-0.000123", rs.getString(1));
		assertEquals(new BigDecimal("-0.000123"), rs.getObject(1));
		assertEquals("ab  ", rs.getString(2));
		assertEquals(Timestamp.valueOf("0001-01-01 00:00:00"), rs.getObject(3));
		assertEquals("2024-01-15 10:20:30.500000 -05:30", rs.getString(4));
		assertEquals(Timestamp.valueOf("2024-01-15 10:20:30.5"), rs.getTimestamp(4));   // the wall time at the value's offset
		// The trailing zero of .120 is not shown.
		assertEquals("2024-01-15 10:20:30.12", rs.getString(5));
		assertEquals(Timestamp.valueOf("2024-01-15 10:20:30.12"), rs.getObject(5));
		// Both dates are compared through toString, so only the day is checked.
		assertEquals(java.sql.Date.valueOf("2024-01-15").toString(), rs.getDate(5).toString());
		assertEquals(5000, rs.getString(6).length());
		// The LONG column can be read again as a stream after getString, starting from its first
		// character.
		Reader long_ = rs.getCharacterStream(6);
		assertEquals('l', long_.read());
		assertEquals('o', long_.read());
		// The LONG holds only ASCII, so getBytes also gives 5000 bytes.
		assertEquals(5000, rs.getBytes(6).length);
		assertEquals("0AFF", rs.getString(7));
		assertArrayEquals(new byte[] { 10, -1 }, rs.getBytes(7));
		rs = s.executeQuery("SELECT B FROM LR");
		assertTrue(rs.next());
		assertEquals("010203", rs.getString(1));
		assertArrayEquals(new byte[] { 1, 2, 3 }, rs.getBinaryStream(1).readAllBytes());
		// LONG RAW reports LONGVARBINARY together with its Oracle type name.
		assertEquals(Types.LONGVARBINARY, rs.getMetaData().getColumnType(1));
		assertEquals("LONG RAW", rs.getMetaData().getColumnTypeName(1));
	}

	@Test
	void aSecondStatementBuffersTheRestOfAnOpenResult() throws Exception
	{
		Statement s = c.createStatement();
		ResultSet rs = s.executeQuery("SELECT ID FROM N WHERE ID <= 5 ORDER BY ID");
		assertTrue(rs.next());
		assertTrue(rs.next());                              // the second reply holds rows 2-5; row 2 is read
		Statement other = c.createStatement();
		// The other statement deletes ID 4, and with autocommit the count drops to 2999.
		assertEquals(1, other.executeUpdate("DELETE FROM N WHERE ID = 4"));
		ResultSet o = other.executeQuery("SELECT COUNT(*) FROM N");
		assertTrue(o.next());
		assertEquals(2999, o.getInt(1));
		// rs is still on row 2 and still returns rows 3 to 5, ID 4 included, because they came in
		// a reply read before the delete.
		assertEquals(2, rs.getInt(1));
		for (int id = 3; id <= 5; id++)
		{
			assertTrue(rs.next());
			assertEquals(id, rs.getInt(1));
		}
		assertFalse(rs.next());
	}

	@Test
	void scrollInsensitiveRowsComeBackFromTheTemporaryFile() throws Exception
	{
		// A scroll-insensitive, read-only statement, with scrolling checked in both directions.
		Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = s.executeQuery("SELECT ID, NAME FROM N WHERE ID <= 10 ORDER BY ID");
		assertTrue(rs.next());
		assertTrue(rs.next());
		assertTrue(rs.previous());
		assertEquals(1, rs.getInt(1));
		// previous from row 1 moves before the first row and returns false.
		assertFalse(rs.previous());
		assertTrue(rs.last());
		assertEquals(10, rs.getInt(1));
		assertEquals("xxx", rs.getString(2));
		assertTrue(rs.absolute(3));
		assertEquals("xxx", rs.getString(2));
		// -2 counts from the end, giving row 9 of 10.
		assertTrue(rs.absolute(-2));
		assertEquals(9, rs.getInt(1));
		assertTrue(rs.first());
		assertEquals(1, rs.getInt(1));
		// Past the tenth row, absolute returns false.
		assertFalse(rs.absolute(11));
		// A default forward-only result refuses previous.
		assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT ID FROM N").previous());
	}

	@Test
	void aScrollInsensitiveResultAnswersItsType() throws Exception
	{
		ResultSet rs = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery("SELECT ID FROM N");
		assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, rs.getType());
	}

	@Test
	void rowIdsAreRegisteredOnceAndReleasedAtClose() throws Exception
	{
		OracleImplConnection impl = c.unwrap(OracleImplConnection.class);
		ResultSet rs = c.createStatement().executeQuery("SELECT ROWID, ID FROM N WHERE ID <= 3");
		for (int i = 0; i < 3; i++)
		{
			assertTrue(rs.next());
			// The string form of getRowId matches getString, and each is 18 characters long.
			assertEquals(rs.getString(1), rs.getRowId(1).toString());
			assertEquals(18, rs.getString(1).length());
		}
		assertFalse(rs.next());
		// Three rows give three entries, each with a count of 1, and closing the result empties
		// the map.
		assertEquals(3, impl.rowIds.size());
		assertTrue(impl.rowIds.values().stream().allMatch(n -> n == 1));
		rs.close();
		assertTrue(impl.rowIds.isEmpty());
	}

	@Test
	void errorsWarningsAndCancel() throws Exception
	{
		Statement s = c.createStatement();
		// A missing table and a missing column come back with their Oracle error codes.
		SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM MISSING"));
		assertEquals(942, e.getErrorCode());
		assertTrue(e.getMessage().contains("ORA-00942"), e.getMessage());
		e = assertThrows(SQLException.class, () -> s.executeUpdate("UPDATE N SET NOPE = 1"));
		assertEquals(904, e.getErrorCode());
		// The failed statements leave the session usable on the same Statement.
		ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM N");     // the session goes on
		assertTrue(rs.next());
		assertEquals(3000, rs.getInt(1));

		// FORCE creates the view despite the missing table and reports a warning with this code
		// instead of an error.
		s.execute("CREATE FORCE VIEW BROKEN AS SELECT * FROM MISSING");
		assertEquals(7071, s.getWarnings().getErrorCode());
		s.clearWarnings();
		assertNull(s.getWarnings());

		// A slow query: each row costs a scan of 100000 rows
		String slow = "SELECT A.X FROM SYSTEM_RANGE(1, 100000) A, SYSTEM_RANGE(1, 100000) B WHERE MOD(B.X, 100000) = 0";
		Statement timed = c.createStatement();
		// The timeout is one second, and the error may arrive during executeQuery or while rows
		// are read, so both happen inside the lambda.
		timed.setQueryTimeout(1);
		e = assertThrows(SQLException.class, () -> {
			ResultSet slowRows = timed.executeQuery(slow);
			while (slowRows.next())
			{
			}
		});
		// The timeout and the later cancel end with the same error code.
		assertEquals(6078, e.getErrorCode());
		Statement cancelled = c.createStatement();
		ResultSet slowRows = cancelled.executeQuery(slow);
		// The cancel comes from another thread 300 ms after executeQuery has returned, while next
		// is still fetching rows.
		new Thread(() -> {
			try
			{
				Thread.sleep(300);
				cancelled.cancel();
			}
			catch (Exception x)
			{
				// Wrapped because a Runnable cannot throw checked exceptions, so a failure there
				// only ends that thread.
				throw new RuntimeException(x);
			}
		}).start();
		e = assertThrows(SQLException.class, () -> {
			while (slowRows.next())
			{
			}
		});
		assertEquals(6078, e.getErrorCode());
		// After the cancel, the connection still answers queries.
		rs = s.executeQuery("SELECT COUNT(*) FROM N");
		assertTrue(rs.next());
	}
}
