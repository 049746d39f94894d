/*
 * Checks the Oracle driver's DatabaseMetaData results against objects that start() builds on a
 * fresh OracleServer for each test. These are DEPT and EMP, each with a primary key, a foreign key
 * from EMP to DEPT with ON DELETE CASCADE, a unique descending index on EMP.ENAME, and a table
 * comment. Every test reads catalog result sets through rows(), which flattens chosen columns into
 * '|'-joined strings so that whole results compare as lists. An empty catalog value shows as a
 * leading '|', while SQL NULL prints as "null".
 */
package macromedia.jdbc.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.OracleServer;

/** DatabaseMetaData catalog calls through DriverManager against the stand-in's dictionary views. */
class OracleCatalogTest
{
	private OracleServer server;
	private Connection c;
	private DatabaseMetaData meta;

	@BeforeEach
	void start() throws Exception
	{
		server = new OracleServer(0);
		c = connect("");
		meta = c.getMetaData();
		Statement s = c.createStatement();
		s.execute("CREATE TABLE DEPT (DEPTNO NUMBER(2) PRIMARY KEY, DNAME VARCHAR2(14) NOT NULL)");
		s.execute("CREATE TABLE EMP (EMPNO NUMBER(4) PRIMARY KEY, ENAME VARCHAR2(10), DEPTNO NUMBER(2) REFERENCES DEPT ON DELETE CASCADE,"
			+ " HIRED TIMESTAMP(3), SEEN TIMESTAMP WITH TIME ZONE, BORN DATE)");
		s.execute("CREATE UNIQUE INDEX EMP_NAME ON EMP (ENAME DESC)");
		s.execute("COMMENT ON TABLE EMP IS 'employees'");
	}

	private Connection connect(String properties) throws SQLException
	{
		// Each extra property must start with ';' because it is appended after SID.
		return DriverManager.getConnection("jdbc:macromedia:oracle://127.0.0.1:" + server.getPort() + ";SID=ORCL" + properties, "scott", "tiger");
	}

	@AfterEach
	void stop() throws Exception
	{
		c.close();
		server.close();
	}

	/** The rows, each as its columns' texts joined by '|'; the result set is closed. */
	private static List<String> rows(ResultSet rs, int... columns) throws SQLException
	{
		List<String> rows = new ArrayList<>();
		while (rs.next())
		{
			StringJoiner row = new StringJoiner("|");
			for (int column : columns)
				row.add(rs.getString(column));
			rows.add(row.toString());
		}
		rs.close();
		return rows;
	}

	@Test
	void tablesAndCatalogs() throws Exception
	{
		// Columns 1 to 5 are catalog, schema, name, type and REMARKS. DEPT has no comment, so its
		// REMARKS is null.
		assertEquals(List.of("|PUBLIC|DEPT|TABLE|null", "|PUBLIC|EMP|TABLE|employees"),
			rows(meta.getTables(null, "PUBLIC", "%", new String[] { "TABLE", "VIEW" }), 1, 2, 3, 4, 5));
		assertEquals(List.of(), rows(meta.getTables(null, "PUBLIC", "%", new String[] { "VIEW" }), 3));
		// A single catalog whose name is the empty string.
		assertEquals(List.of(""), rows(meta.getCatalogs(), 1));
	}

	@Test
	void columnsRemapTimestampTypes() throws Exception
	{
		// Columns are name, Types code, type name, size, decimal digits and nullability.
		// TIMESTAMP(3) is 93 with size 23, which is 19 + 1 + 3. The zoned column is 12 (VARCHAR),
		// and EMPNO is NO as a primary key.
		assertEquals(List.of("|EMPNO|2|NUMBER|4|0|NO", "|ENAME|12|VARCHAR2|10|null|YES", "|DEPTNO|2|NUMBER|2|0|YES",
			"|HIRED|93|TIMESTAMP|23|3|YES", "|SEEN|12|TIMESTAMP WITH TIME ZONE|33|null|YES", "|BORN|93|DATE|7|0|YES"),
			rows(meta.getColumns(null, "PUBLIC", "EMP", null), 1, 4, 5, 6, 7, 9, 18));
		try (Connection tz = connect(";TimestampTzAsTimestamp=true"))
		{
			// With TimestampTzAsTimestamp the zoned column becomes 93 with size 26 (19 + 1 + 6)
			// and 6 digits.
			assertEquals(List.of("SEEN|93|TIMESTAMP WITH TIME ZONE|26|6"), rows(tz.getMetaData().getColumns(null, null, "EMP", "SEEN"), 4, 5, 6, 7, 9));
		}
	}

	@Test
	void columnPrivilegesExpandOwnerRows() throws Exception
	{
		Statement s = c.createStatement();
		s.execute("CREATE ROLE CLERK");
		s.execute("GRANT SELECT ON DEPT TO CLERK");
		// a grant passes as it is; the owner's row of a table it may write becomes four privileges
		List<String> expected = new ArrayList<>();
		for (String column : List.of("DEPTNO", "DNAME"))
		{
			expected.add("|" + column + "|PUBLIC|CLERK|SELECT|NO");
			for (String privilege : List.of("INSERT", "REFERENCES", "SELECT", "UPDATE"))
				expected.add("|" + column + "|PUBLIC|PUBLIC|" + privilege + "|YES");
		}
		// Columns are column, grantor, grantee, privilege and grantable. Within each column,
		// CLERK's grant comes before the owner's four rows, which are in alphabetical order.
		assertEquals(expected, rows(meta.getColumnPrivileges(null, "PUBLIC", "DEPT", "%"), 1, 4, 5, 6, 7, 8));
		// of a read-only table, SELECT alone
		assertEquals(List.of("|INFORMATION_SCHEMA|SELECT"), rows(meta.getColumnPrivileges(null, "INFORMATION_SCHEMA", "USERS", "USER_NAME"), 1, 6, 7));
		// Table privileges list only CLERK's grant, not the owner's rows.
		assertEquals(List.of("|PUBLIC|DEPT|PUBLIC|CLERK|SELECT|NO"), rows(meta.getTablePrivileges(null, "PUBLIC", "%"), 1, 2, 3, 4, 5, 6, 7));
	}

	@Test
	void keysAndIndexes() throws Exception
	{
		assertEquals(List.of("|PUBLIC|EMP|EMPNO|1"), rows(meta.getPrimaryKeys(null, null, "EMP"), 1, 2, 3, 4, 5));
		// both catalog columns of a key row are ""
		List<String> key = List.of("|PUBLIC|DEPT|DEPTNO||PUBLIC|EMP|DEPTNO|1|3|0|7");
		// The extra column 14 is DEFERRABILITY. In the key row, 3 is importedKeyNoAction for
		// updates, 0 is importedKeyCascade from ON DELETE CASCADE, and 7 is
		// importedKeyNotDeferrable.
		int[] columns = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 14 };
		assertEquals(key, rows(meta.getImportedKeys(null, "PUBLIC", "EMP"), columns));
		assertEquals(key, rows(meta.getExportedKeys(null, "PUBLIC", "DEPT"), columns));
		assertEquals(key, rows(meta.getCrossReference(null, "PUBLIC", "DEPT", null, null, "EMP"), columns));
		// With the tables swapped no key matches.
		assertEquals(List.of(), rows(meta.getCrossReference(null, "PUBLIC", "EMP", null, null, "DEPT"), columns));
		// Columns are NON_UNIQUE, column and ASC_OR_DESC. ENAME is D from its DESC index; asking
		// for all indexes adds a non-unique DEPTNO row.
		assertEquals(List.of("|EMP|0|ENAME|D", "|EMP|0|EMPNO|A"), rows(meta.getIndexInfo(null, "PUBLIC", "EMP", true, false), 1, 3, 4, 9, 10));
		assertEquals(List.of("|EMP|0|ENAME|D", "|EMP|0|EMPNO|A", "|EMP|1|DEPTNO|A"), rows(meta.getIndexInfo(null, "PUBLIC", "EMP", false, false), 1, 3, 4, 9, 10));
	}

	@Test
	void proceduresAndAttributes() throws Exception
	{
		Statement s = c.createStatement();
		s.execute("CREATE ALIAS ABS_VALUE FOR 'java.lang.Math.abs(int)'");
		// Column 8 is 2, procedureReturnsResult.
		assertEquals(List.of("|PUBLIC|ABS_VALUE|2"), rows(meta.getProcedures(null, "PUBLIC", "%"), 1, 2, 3, 8));
		// The return row has no name and COLUMN_TYPE 5 (procedureColumnReturn); P1 has 1
		// (procedureColumnIn).
		assertEquals(List.of("|ABS_VALUE|null|5|2|NUMBER", "|ABS_VALUE|P1|1|2|NUMBER"), rows(meta.getProcedureColumns(null, "PUBLIC", "ABS%", null), 1, 3, 4, 5, 6, 7));
		// an object type (an H2 domain over a ROW here): its timestamp attributes remapped, 6 digits where the name has none
		s.execute("CREATE DOMAIN ADDRESS AS ROW(STREET VARCHAR2(30), SEEN TIMESTAMP(3) WITH TIME ZONE, AT TIMESTAMP)");
		// TYPE_CAT prints null here, not the "" of the other results. SEEN is VARCHAR with size
		// 33, while AT is 93 with size 26.
		assertEquals(List.of("null|ADDRESS|STREET|12|VARCHAR2|30|null", "null|ADDRESS|SEEN|12|TIMESTAMP WITH TZ|33|null", "null|ADDRESS|AT|93|TIMESTAMP|26|6"),
			rows(meta.getAttributes(null, "PUBLIC", "%", "%"), 1, 3, 4, 5, 6, 7, 8));
	}
}
