/*
 * Checks CLOB reading and writing through locators, CLOB parameters bound from readers, strings
 * and other CLOBs, object, collection and XML binds, and callable statements with OUT values. Each
 * test starts a fresh server, creates table D through a plain H2 connection and then logs the
 * driver on. doc reads a row back through H2, so writes are checked outside the driver. imageRules
 * and image encode bind values without a round trip and compare their bytes as hex.
 */
package macromedia.jdbc.oracle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.HexFormat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import macromedia.jdbc.oraclebase.DataValue;
import macromedia.oracleutil.PacketWriter;
import oracle.OracleServer;

/** CLOBs, temporary CLOB parameters, object and collection binds, calls through DriverManager against the stand-in. */
class OracleLobObjectTest
{
	private OracleServer server;
	private Connection h2;
	private Connection c;

	@BeforeEach
	void start() throws Exception
	{
		server = new OracleServer(0);
		h2 = DriverManager.getConnection(server.databaseUrl());
		h2.createStatement().execute("CREATE TABLE D (ID NUMBER, DOC CLOB)");
		// The driver connection is opened after table D exists, and stop closes all three in
		// reverse order.
		c = DriverManager.getConnection("jdbc:macromedia:oracle://127.0.0.1:" + server.getPort() + ";SID=ORCL", "scott", "tiger");
	}

	@AfterEach
	void stop() throws Exception
	{
		c.close();
		h2.close();
		server.close();
	}

	private String doc(int id) throws SQLException
	{
		// The id is pasted into the SQL, and rs.next is assumed to find the row.
		ResultSet rs = h2.createStatement().executeQuery("SELECT DOC FROM D WHERE ID = " + id);
		rs.next();
		return rs.getString(1);
	}

	@Test
	void clobColumns() throws Exception
	{
		StringBuilder text = new StringBuilder();
		// Each line is 10 characters long, so 500 lines give the length of 5000 checked below, and
		// line k starts at 1-based position 10k+1.
		for (int i = 0; i < 500; i++)
			text.append(String.format("line %04d\n", i));
		// The text holds no quote, so pasting it into the literal is enough.
		h2.createStatement().execute("INSERT INTO D VALUES (1, '" + text + "')");
		// With autocommit off, the LOB writes stay in one transaction, which the commit below
		// ends.
		c.setAutoCommit(false);
		ResultSet rs = c.createStatement().executeQuery("SELECT ID, DOC FROM D");
		rs.next();
		Clob clob = rs.getClob(2);
		assertEquals(5000, clob.length());
		assertEquals("line 0300\nline 0301", clob.getSubString(3001, 19));   // past the prefetched part
		assertEquals(4991, clob.position("line 0499", 10));
		assertEquals(-1, clob.position("line 0500", 1));
		assertEquals(500, new BufferedReader(clob.getCharacterStream()).lines().count());
		// setString returns the number of characters written, here 4, replacing "line" at 4991.
		assertEquals(4, clob.setString(4991, "LINE"));
		clob.truncate(4996);
		assertEquals(4996, clob.length());
		assertEquals("LINE 0", clob.getSubString(4991, 100));
		clob.free();
		c.commit();
		// After the commit, the row is checked through H2: the first 4990 characters are unchanged
		// and the 6 written ones follow.
		assertEquals(text.substring(0, 4990) + "LINE 0", doc(1));   // written through to the row
		rs = c.createStatement().executeQuery("SELECT CAST('inline' AS CLOB) FROM DUAL");
		rs.next();
		// Characters 3 to 6 of "inline" are "line", and the 100 asked for are cut at the end of
		// the value.
		assertEquals("line", rs.getClob(1).getSubString(3, 100));   // the value came with the locator
	}

	@Test
	void clobParameters() throws Exception
	{
		PreparedStatement p = c.prepareStatement("INSERT INTO D VALUES (?, ?)");
		p.setInt(1, 1);
		// The same CLOB parameter is filled three ways: from a long Reader, from a non-ASCII
		// string and from a CLOB read back from the table.
		p.setCharacterStream(2, new StringReader("x".repeat(20000)));
		p.executeUpdate();
		p.setInt(1, 2);
		p.setString(2, "é".repeat(3000));
		p.executeUpdate();
		ResultSet rs = c.createStatement().executeQuery("SELECT DOC FROM D WHERE ID = 1");
		rs.next();
		p.setInt(1, 3);
		// The CLOB of row 1 is bound as the value for row 3, so rows 1 and 3 must match.
		p.setClob(2, rs.getClob(1));
		p.executeUpdate();
		assertEquals("x".repeat(20000), doc(1));
		assertEquals("é".repeat(3000), doc(2));
		assertEquals(doc(1), doc(3));
		// No temporary LOB is left on the server once the three inserts are done.
		assertEquals(0, server.lobs.temporaryLobs());              // each made, written and freed
	}

	@Test
	void objectAndCollectionBinds() throws Exception
	{
		Statement s = c.createStatement();
		// ADDRESS_T nests inside PERSON_T and is the element type of ADDRESSES_T, so one insert
		// covers a nested object, a collection with a null element and an XMLTYPE.
		s.execute("CREATE TYPE ADDRESS_T AS OBJECT (STREET VARCHAR2(40), CITY VARCHAR2(20))");
		s.execute("CREATE TYPE PERSON_T AS OBJECT (N NUMBER, NAME VARCHAR2(20), BORN DATE, ADDR ADDRESS_T)");
		s.execute("CREATE TYPE ADDRESSES_T AS TABLE OF ADDRESS_T");
		s.execute("CREATE TABLE P (ID NUMBER, WHO PERSON_T, PLACES ADDRESSES_T, X XMLTYPE)");
		Struct home = c.createStruct("ADDRESS_T", new Object[] { "1 Main St", "Springfield" });
		PreparedStatement p = c.prepareStatement("INSERT INTO P VALUES (1, ?, ?, ?)");
		// The attributes are a Java int, String, Timestamp and Struct, matched to NUMBER,
		// VARCHAR2, DATE and ADDRESS_T.
		p.setObject(1, c.createStruct("PERSON_T", new Object[] { 7, "Ann", java.sql.Timestamp.valueOf("1990-05-06 07:08:09"), home }));
		p.setArray(2, c.createArrayOf("ADDRESSES_T", new Object[] { home, null }));
		SQLXML xml = c.createSQLXML();
		xml.setString("<a>b</a>");
		p.setSQLXML(3, xml);
		p.executeUpdate();
		// Read back through H2, which renders objects as ROW (...) and the collection as a
		// bracketed list.
		ResultSet rs = h2.createStatement().executeQuery("SELECT WHO, PLACES, X FROM P");
		rs.next();
		assertEquals("ROW (7, Ann, 1990-05-06 07:08:09, ROW (1 Main St, Springfield))", rs.getString(1));
		assertEquals("[ROW (1 Main St, Springfield), null]", rs.getString(2));
		assertEquals("<a>b</a>", rs.getString(3));
		CallableStatement call = c.prepareCall("{? = call PLSQL_TABLES.TOTAL(?)}");
		call.registerOutParameter(1, Types.NUMERIC);
		// A PL/SQL table type is named through its package, and 1 + 2.5 gives the expected 3.5,
		// with the null element adding nothing.
		call.setArray(2, c.createArrayOf("PLSQL_TABLES.NUMBER_TABLE", new Object[] { 1, 2.5, null }));
		call.execute();
		assertEquals(new BigDecimal("3.5"), call.getBigDecimal(1));
	}

	@Test
	void numberAttributesAndElementsArriveAsGiven() throws Exception
	{
		Statement s = c.createStatement();
		s.execute("CREATE TYPE PAIR_T AS OBJECT (A NUMBER, B NUMBER)");
		s.execute("CREATE TYPE NUMBERS_T AS TABLE OF NUMBER");
		s.execute("CREATE TABLE Q (P PAIR_T, NS NUMBERS_T)");
		PreparedStatement p = c.prepareStatement("INSERT INTO Q VALUES (?, ?)");
		// 100 and 2000 end in zero digits, which the NUMBER image leaves out (see the encoding
		// tests), so this checks that they come back unscaled.
		p.setObject(1, c.createStruct("PAIR_T", new Object[] { 100, 2000 }));
		p.setArray(2, c.createArrayOf("NUMBERS_T", new Object[] { 100, 2000 }));
		assertEquals(1, p.executeUpdate());
		// The attributes and elements are read back through the driver with the (P).A and NS[n]
		// syntax.
		ResultSet rs = s.executeQuery("SELECT (P).A, (P).B, NS[1], NS[2] FROM Q");
		assertTrue(rs.next());
		assertEquals("100 2000 100 2000", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4));
	}

	@Test
	void aCallWithOnlyItsReturnValueAlsoAfterClearParameters() throws Exception
	{
		// The call has a single parameter, its return value.
		CallableStatement call = c.prepareCall("{? = call sysdate}");
		call.registerOutParameter(1, Types.TIMESTAMP);
		call.execute();
		// The result is compared with the local clock, with a margin of one minute.
		assertTrue(Math.abs(call.getTimestamp(1).getTime() - System.currentTimeMillis()) < 60000);
		// clearParameters has to keep the OUT registration, since the second execute reads
		// parameter 1 again.
		call.clearParameters();
		call.execute();
		assertTrue(Math.abs(call.getTimestamp(1).getTime() - System.currentTimeMillis()) < 60000);
	}

	@Test
	void anOutputParameterRegisteredWithAScale() throws Exception
	{
		CallableStatement call = c.prepareCall("{? = call ABS(?)}");
		// With scale 2 on the OUT registration, ABS(-1.5) comes back as 1.50, and
		// BigDecimal.equals also compares scale, so 1.5 would fail.
		call.registerOutParameter(1, Types.NUMERIC, 2);
		call.setBigDecimal(2, new BigDecimal("-1.5"));
		call.execute();
		assertEquals(new BigDecimal("1.50"), call.getBigDecimal(1));
	}

	/** The object images: null attributes (FF scalar, FD object), nested objects inlined, collection elements behind FE len32. */
	@Test
	void imageRules() throws Exception
	{
		Statement s = c.createStatement();
		s.execute("CREATE TYPE PT AS OBJECT (X NUMBER, Y VARCHAR2(5))");
		s.execute("CREATE TYPE LINE_T AS OBJECT (NAME VARCHAR2(5), A PT, B PT)");
		s.execute("CREATE TYPE PTS AS TABLE OF PT");
		// Only the bind context is wanted from this statement, and its SQL is never run.
		BindContext context = c.prepareStatement("SELECT 1 FROM DUAL").unwrap(BindContext.class);
		Struct pt = c.createStruct("PT", new Object[] { 1, "a" });
		// LINE_T gets a null NAME, the point and a null B, one of each case.
		assertEquals("8401FE0000000EFF02C1020161FD", image(c.createStruct("LINE_T", new Object[] { null, pt, null }), context));
		// PTS holds the point followed by a null element.
		assertEquals("8801FE0000001D0101000" + "2FE0000000C8401FE0000000C02C1020161FF", image(c.createArrayOf("PTS", new Object[] { pt, null }), context));
		SQLXML xml = c.createSQLXML();
		xml.setString("<a/>");
		assertEquals("85010C010000000" + "43C612F3E", image(xml, context));
	}

	private static String image(Object value, BindContext context) throws Exception
	{
		// encodeValue writes the value into a fresh writer and returns its byte length, and
		// toByteArray(length) keeps exactly those bytes for the uppercase hex.
		PacketWriter writer = new PacketWriter();
		int length = BindValueEncoder.encodeValue((DataValue)value, writer, context);
		return HexFormat.of().withUpperCase().formatHex(writer.toByteArray(length));
	}

	@Test
	void lobOperationErrors() throws Exception
	{
		// The row holds 3000 characters, so 3001 is one past its end.
		h2.createStatement().execute("INSERT INTO D VALUES (1, REPEAT('y', 3000))");
		c.setAutoCommit(false);
		ResultSet rs = c.createStatement().executeQuery("SELECT DOC, CAST('v' AS CLOB) FROM D");
		rs.next();
		Clob clob = rs.getClob(1);
		// Truncating to a length beyond the LOB is refused with its own error code.
		assertEquals(22926, assertThrows(SQLException.class, () -> clob.truncate(3001)).getErrorCode());
		// The CAST gives a value LOB, which cannot be written.
		assertEquals(22275, assertThrows(SQLException.class, () -> rs.getClob(2).setString(1, "w")).getErrorCode());   // a value LOB
		h2.createStatement().execute("DELETE FROM D");
		// Deleting the row through H2 leaves the locator with nothing behind it, so reads fail
		// with the same code as the write to a value LOB.
		assertEquals(22275, assertThrows(SQLException.class, () -> clob.getSubString(2990, 20)).getErrorCode());   // its row is gone
		// position is only required to fail, with any code.
		assertThrows(SQLException.class, () -> clob.position("y", 1));
	}
}
