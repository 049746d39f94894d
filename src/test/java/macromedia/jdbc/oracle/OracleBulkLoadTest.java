/*
 * Tests OracleBulkLoad and direct-path statement batches against an OracleServer that each test
 * starts fresh. Each test holds two connections: h2, opened from server.databaseUrl(), builds the
 * source tables and checks the targets with SQL, while c is the driver connection the loads write
 * through. A load reads rows from a ParameterSource over an h2 result set and returns how many it
 * stored. The same OracleBulkLoad is reused for another table after dispose() and setTableName().
 * Most checks count the rows of source EXCEPT target, which is zero when every distinct source row
 * arrived.
 */
package macromedia.jdbc.oracle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import macromedia.jdbc.oraclebase.ParameterSource;
import oracle.OracleServer;

/** Bulk loads (direct path) through OracleBulkLoad against the stand-in. */
class OracleBulkLoadTest
{
	/**
	 * Re-created for each test by start() and closed by stop().
	 */
	private OracleServer server;
	private Connection h2;
	private Connection c;

	@BeforeEach
	void start() throws Exception
	{
		server = new OracleServer(0);
		h2 = DriverManager.getConnection(server.databaseUrl());
		c = DriverManager.getConnection("jdbc:macromedia:oracle://127.0.0.1:" + server.getPort() + ";SID=ORCL", "scott", "tiger");
	}

	@AfterEach
	void stop() throws Exception
	{
		// Closes the driver connection first, then h2, then the server both depend on.
		c.close();
		h2.close();
		server.close();
	}

	/**
	 * Returns the first column of the first row as a long. It is meant for single-value queries
	 * run on h2.
	 */
	private long count(String sql) throws SQLException
	{
		ResultSet rs = h2.createStatement().executeQuery(sql);
		rs.next();
		return rs.getLong(1);
	}

	@Test
	void loadsEveryColumnKind() throws Exception
	{
		Statement s = h2.createStatement();
		s.execute("CREATE TABLE SRC (N NUMBER, V VARCHAR2(30), C CHAR(5), D DATE, TS TIMESTAMP, TZ TIMESTAMP WITH TIME ZONE, LT TIMESTAMP, F REAL, G DOUBLE PRECISION, R VARBINARY(8))");
		// X runs from 1 to 3000 and feeds each of the ten columns. 'vü' adds a multi-byte
		// character, and the times step by day, second, minute and hour.
		s.execute("INSERT INTO SRC SELECT X * 1.5, 'vü' || X, CHAR(65 + MOD(X, 26)), DATEADD(DAY, X, TIMESTAMP '2024-01-01 10:00:00'), DATEADD(SECOND, X, TIMESTAMP '2024-01-01 10:00:00.123456'),"
			+ " DATEADD(MINUTE, X, TIMESTAMP WITH TIME ZONE '2024-06-01 12:00:00.5-05:30'), DATEADD(HOUR, X, TIMESTAMP '2020-02-29 23:59:59'), X / 4.0, X / 3.0, CAST(X AS VARBINARY(8)) FROM SYSTEM_RANGE(1, 3000)");
		// An all-NULL row, which brings the load below to 3001 rows.
		s.execute("INSERT INTO SRC VALUES (NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)");
		s.execute("UPDATE SRC SET V = REPEAT('w', 25), C = 'äöü' WHERE N = 3");     // 6 bytes in the CHAR(5): no pad, nothing cut
		// Target types differ from the source: REAL goes into BINARY_FLOAT, VARBINARY into RAW, LT
		// into TIMESTAMP WITH LOCAL TIME ZONE, and V is only 20 characters wide.
		c.createStatement().execute("CREATE TABLE T (N NUMBER, V VARCHAR2(20), C CHAR(5), D DATE, TS TIMESTAMP, TZ TIMESTAMP WITH TIME ZONE, LT TIMESTAMP WITH LOCAL TIME ZONE, F BINARY_FLOAT, G BINARY_DOUBLE, R RAW(8))");
		// The load works on the driver's own connection class, obtained with unwrap.
		OracleBulkLoad load = new OracleBulkLoad(c.unwrap(OracleImplConnection.class));
		load.setTableName("T");
		assertEquals(3001, load.load(new ParameterSource(s.executeQuery("SELECT * FROM SRC"))));
		// Brings the source row N = 3 to what the load stored, so that EXCEPT finds no difference.
		s.execute("UPDATE SRC SET V = REPEAT('w', 20) WHERE N = 3");     // cut to the column's length
		assertEquals(0, count("SELECT COUNT(*) FROM (SELECT * FROM SRC EXCEPT SELECT * FROM T)"));

		// columns over 4000 bytes: LargeRowBatch
		s.execute("CREATE TABLE LSRC (ID INT, CL CLOB, BL BLOB, L VARCHAR(100000))");
		// For X = 30 that is 21000 'ä', a 54000-byte BLOB and 30000 'l'. L is NULL only for X = 1.
		s.execute("INSERT INTO LSRC SELECT X, REPEAT('ä', X * 700), CAST(REPEAT('ab', X * 900) AS VARBINARY(100000)), CASE WHEN X > 1 THEN REPEAT('l', X * 1000) END FROM SYSTEM_RANGE(1, 30)");
		c.createStatement().execute("CREATE TABLE LT (ID NUMBER, CL CLOB, BL BLOB, L LONG)");
		// Up to 20000 bytes per row, for a LONG RAW target.
		s.execute("CREATE TABLE RSRC AS SELECT X AS ID, CAST(REPEAT('xy', X * 500) AS VARBINARY(100000)) AS LR FROM SYSTEM_RANGE(1, 20)");
		c.createStatement().execute("CREATE TABLE RT (ID NUMBER, LR LONG RAW)");
		// Called before each switch of target table.
		load.dispose();
		load.setTableName("LT");
		assertEquals(30, load.load(new ParameterSource(s.executeQuery("SELECT * FROM LSRC"))));
		load.dispose();
		load.setTableName("RT");
		assertEquals(20, load.load(new ParameterSource(s.executeQuery("SELECT * FROM RSRC"))));
		assertEquals(0, count("SELECT COUNT(*) FROM (SELECT * FROM LSRC EXCEPT SELECT * FROM LT)"));
		assertEquals(0, count("SELECT COUNT(*) FROM (SELECT * FROM RSRC EXCEPT SELECT * FROM RT)"));
	}

	@Test
	void limitsAndErrors() throws Exception
	{
		Statement s = h2.createStatement();
		// Rows 3 and 7 hold 'abc', which cannot go into a NUMBER column. The other 23 rows hold
		// their own number as text.
		s.execute("CREATE TABLE SRC AS SELECT CASE WHEN X IN (3, 7) THEN 'abc' ELSE CAST(X AS VARCHAR) END AS N FROM SYSTEM_RANGE(1, 25)");
		c.createStatement().execute("CREATE TABLE T (N NUMBER PRIMARY KEY)");
		OracleImplConnection impl = c.unwrap(OracleImplConnection.class);
		OracleBulkLoad load = new OracleBulkLoad(impl);
		StringWriter log = new StringWriter();
		load.setLog(log);
		load.setTableName("T");
		// Tolerance 1 lets row 3 pass, but row 7 is a second error, so the load fails with 6175
		// and stores nothing.
		load.setErrorTolerance(1);
		SQLException e = assertThrows(SQLException.class, () -> load.load(new ParameterSource(s.executeQuery("SELECT * FROM SRC"))));
		assertEquals(6175, e.getErrorCode());
		assertEquals(0, count("SELECT COUNT(*) FROM T"));      // aborted
		// With -1 both bad rows are logged and skipped. The 10-row cap stops at row 12: 1 to 12
		// sum to 78, and minus 3 and 7 that gives 68, with warning 6173.
		load.setErrorTolerance(-1);
		load.setMaxRows(10);
		assertEquals(10, load.load(new ParameterSource(s.executeQuery("SELECT * FROM SRC"))));
		assertEquals(6173, load.getWarnings().getErrorCode());
		assertEquals(68, count("SELECT SUM(N) FROM T"));         // 1..12 but 3 and 7
		// log keeps both runs' lines: rows 3 and 7 and the tolerance message from the aborted
		// load, then row 13 hitting the limit.
		assertTrue(log.toString().matches("(?s)Row 3: .*Row 7: .*Error tolerance limit exceeded.\n.*Row 13: .*row limit.*"), log.toString());

		load.dispose();
		load.setTableName("MISSING");
		// An unknown table fails with 6167, and a view below fails with 7059.
		assertEquals(6167, assertThrows(SQLException.class, () -> load.load(new ParameterSource(s.executeQuery("SELECT * FROM SRC")))).getErrorCode());
		c.createStatement().execute("CREATE VIEW V AS SELECT N FROM T");
		load.setTableName("V");
		assertEquals(7059, assertThrows(SQLException.class, () -> load.load(new ParameterSource(s.executeQuery("SELECT * FROM SRC")))).getErrorCode());

		// h2 leaves its insert of 99 uncommitted, so the load's row with the same key must wait.
		h2.setAutoCommit(false);
		s.execute("INSERT INTO T VALUES (99)");                  // holds the key the load inserts
		load.dispose();
		load.setTableName("T");
		load.setTimeout(1);
		// With a timeout of 1 the wait ends in 6161 and SQLState HYT00. The rollback afterwards
		// releases the key.
		e = assertThrows(SQLException.class, () -> load.load(new ParameterSource(s.executeQuery("SELECT 99 FROM DUAL"))));
		assertEquals(6161, e.getErrorCode());
		assertEquals("HYT00", e.getSQLState());
		h2.rollback();
	}

	@Test
	void statementBatchByDirectPath() throws Exception
	{
		c.createStatement().execute("CREATE TABLE B (ID NUMBER, NAME VARCHAR2(10), AT DATE)");
		// The APPEND_VALUES hint sends this batch by direct path. The columns are listed as NAME,
		// ID and AT is left out, so it stays NULL.
		PreparedStatement p = c.prepareStatement("INSERT /*+ APPEND_VALUES */ INTO B (NAME, ID) VALUES (?, ?)");
		c.setAutoCommit(false);
		for (int i = 1; i <= 5; i++)
		{
			p.setString(1, "n" + i);
			p.setInt(2, i);
			p.addBatch();
		}
		assertArrayEquals(new int[] { 1, 1, 1, 1, 1 }, p.executeBatch());
		assertEquals(0, count("SELECT COUNT(*) FROM B"));          // the load stays open in the transaction
		p.setString(1, "x");
		// 'bad' cannot become an ID, so the first entry fails with EXECUTE_FAILED while the second
		// row still loads.
		p.setString(2, "bad");
		p.addBatch();
		p.setString(1, "y");
		p.setInt(2, 7);
		p.addBatch();
		BatchUpdateException e = assertThrows(BatchUpdateException.class, p::executeBatch);
		assertArrayEquals(new int[] { Statement.EXECUTE_FAILED, 1 }, e.getUpdateCounts());
		c.commit();
		// Five rows plus y; LIKE '_%' requires a name of at least one character.
		assertEquals(6, count("SELECT COUNT(*) FROM B WHERE NAME LIKE '_%' AND AT IS NULL"));
		p.setString(1, "z");
		p.setInt(2, 8);
		p.addBatch();
		p.executeBatch();
		// The batch of z is rolled back, so the count stays 6.
		c.rollback();
		assertEquals(6, count("SELECT COUNT(*) FROM B"));
		c.setAutoCommit(true);
		// Without new binds, addBatch adds the last values again (z, 8). Under autocommit that row
		// stays, making 7.
		p.addBatch();
		p.executeBatch();
		assertEquals(7, count("SELECT COUNT(*) FROM B"));          // each batch ends its load
	}

	/** Row stream rules: over 255 columns, rows split over pieces, NULLs next to each length form; a 9.0 server's stream and generic path. */
	@Test
	void streamRules() throws Exception
	{
		Statement s = h2.createStatement();
		StringBuilder wide = new StringBuilder("CREATE TABLE W (C0 NUMBER");
		// 300 columns, C0 to C299.
		for (int i = 1; i < 300; i++)
			wide.append(", C").append(i).append(" NUMBER");
		c.createStatement().execute(wide.append(")").toString());
		s.execute("CREATE TABLE WSRC AS SELECT * FROM W");
		// Non-NULL values sit on both sides of column 255 and at the last column.
		s.execute("INSERT INTO WSRC (C0, C254, C255, C299) VALUES (1, 254, 255, 299)");
		s.execute("INSERT INTO WSRC (C0) SELECT NULL FROM SYSTEM_RANGE(1, 20)");   // rows of no bytes: the batch grows
		OracleImplConnection impl = c.unwrap(OracleImplConnection.class);
		OracleBulkLoad load = new OracleBulkLoad(impl);
		load.setTableName("W");
		assertEquals(21, load.load(new ParameterSource(s.executeQuery("SELECT * FROM WSRC"))));
		assertEquals(0, count("SELECT COUNT(*) FROM (SELECT * FROM WSRC EXCEPT SELECT * FROM W)"));

		// The source rows bring 40000 two-byte 'é', a 140000-byte BLOB, a 70000-character LONG and
		// an all-NULL row.
		c.createStatement().execute("CREATE TABLE S (ID NUMBER, V VARCHAR2(400), A CLOB, B BLOB, L LONG)");
		s.execute("CREATE TABLE SSRC (ID INT, V VARCHAR(400), A CLOB, B BLOB, L VARCHAR(100000))");
		s.execute("INSERT INTO SSRC VALUES (1, REPEAT('v', 300), REPEAT('é', 40000), CAST(REPEAT('b', 140000) AS VARBINARY(200000)), 'long'),"
			+ " (2, 'short', 'a', X'00', REPEAT('l', 70000)), (3, NULL, NULL, NULL, NULL)");
		load.dispose();
		load.setTableName("S");
		assertEquals(3, load.load(new ParameterSource(s.executeQuery("SELECT * FROM SSRC"))));
		assertEquals(0, count("SELECT COUNT(*) FROM (SELECT * FROM SSRC EXCEPT SELECT * FROM S)"));

		// a 9.0 server reads the version 200 stream (u16 lengths), and cannot load TIMESTAMP columns by direct path
		System.setProperty("oracle.version", "900000000");
		try (Connection old = DriverManager.getConnection("jdbc:macromedia:oracle://127.0.0.1:" + server.getPort() + ";SID=ORCL", "scott", "tiger"))
		{
			old.createStatement().execute("CREATE TABLE P (ID NUMBER, V VARCHAR2(300), R RAW(4))");
			old.createStatement().execute("CREATE TABLE G (ID NUMBER, TS TIMESTAMP)");
			s.execute("CREATE TABLE PSRC (ID INT, V VARCHAR(300), R VARBINARY(4))");
			s.execute("INSERT INTO PSRC VALUES (1, REPEAT('v', 300), X'01020304'), (2, NULL, NULL)");
			OracleBulkLoad old9 = new OracleBulkLoad(old.unwrap(OracleImplConnection.class));
			old9.setTableName("P");
			assertEquals(2, old9.load(new ParameterSource(s.executeQuery("SELECT * FROM PSRC"))));
			old9.dispose();
			old9.setTableName("G");
			// The TIMESTAMP table still takes both rows, and the check after the block finds the
			// .5 fraction kept.
			assertEquals(2, old9.load(new ParameterSource(s.executeQuery("SELECT X, TIMESTAMP '2024-01-01 00:00:00.5' FROM SYSTEM_RANGE(1, 2)"))));
		}
		finally
		{
			System.clearProperty("oracle.version");
		}
		assertEquals(0, count("SELECT COUNT(*) FROM (SELECT * FROM PSRC EXCEPT SELECT * FROM P)"));
		assertEquals(2, count("SELECT COUNT(*) FROM G WHERE TS = TIMESTAMP '2024-01-01 00:00:00.5'"));
	}
}
