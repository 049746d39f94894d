/*
 * Creates schema CAT through Derby's own embedded connection: two tables linked by a foreign key,
 * an identity column, a view, a procedure and a function. It then connects through the driver and
 * checks the rows of each DatabaseMetaData call. The rows helper joins chosen columns into
 * space-separated strings, so expected lists compare directly. The sql helper swaps the
 * connection's server platform code, asks the metadata object for the SQL it would build, and
 * restores the code in finally, so the remaining tests see the real platform.
 */
package macromedia.jdbc.db2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import db2.DerbyCatalog;
import db2.DerbyServer;
import macromedia.jdbc.base.JdbcConnection;

/** DatabaseMetaData through DriverManager against Derby, whose LUW catalog views DerbyServer made. */
class DB2CatalogTest {

    static DerbyServer derby;
    static Connection c;
    static DatabaseMetaData md;

    @BeforeAll
    static void start() throws Exception {
        derby = new DerbyServer(0);
        // The objects are created through Derby directly, and that connection is closed before the
        // driver connects.
        try (Connection e = derby.embedded(false); Statement s = e.createStatement()) {
            s.execute("CREATE SCHEMA CAT");
            s.execute("CREATE TABLE CAT.DEPT (ID INT NOT NULL PRIMARY KEY, NAME VARCHAR(20))");
            s.execute("CREATE TABLE CAT.EMP (ID INT NOT NULL PRIMARY KEY, DEPT INT REFERENCES CAT.DEPT(ID),"
                    + " SEQ INT GENERATED ALWAYS AS IDENTITY)");
            s.execute("CREATE VIEW CAT.DEPTS AS SELECT * FROM CAT.DEPT");
            s.execute("CREATE PROCEDURE CAT.RAISE(IN PCT DECIMAL(5,2), OUT N INT, INOUT STAMP TIMESTAMP) LANGUAGE JAVA"
                    + " PARAMETER STYLE JAVA EXTERNAL NAME 'x.y' DYNAMIC RESULT SETS 1");
            s.execute("CREATE FUNCTION CAT.HALF(X INT) RETURNS DOUBLE LANGUAGE JAVA PARAMETER STYLE JAVA EXTERNAL NAME 'x.z'");
        }
        c = DriverManager.getConnection("jdbc:macromedia:db2://127.0.0.1:" + derby.port + ";DatabaseName="
                + DerbyServer.DATABASE + ";CatalogSchema=" + DerbyCatalog.SCHEMA, DerbyServer.USER, DerbyServer.PASSWORD);
        md = c.getMetaData();
    }

    @AfterAll
    static void stop() throws Exception {
        c.close();
        derby.close();
    }

    /** The given columns of each row, without the blanks of CHAR values. */
    static List<String> rows(ResultSet rs, String... columns) throws SQLException {
        List<String> rows = new ArrayList<>();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (String column : columns) {
                // For a null value the ternary yields a null String, which append writes as
                // "null"; trim removes the blanks that pad CHAR values.
                row.append(row.length() > 0 ? " " : "").append(rs.getString(column) == null ? null : rs.getString(column).trim());
            }
            rows.add(row.toString());
        }
        rs.close();
        return rows;
    }

    @Test
    void typeInfoAndTableTypesComeFromTheDriversLists() throws SQLException {
        ResultSet rs = md.getTypeInfo();
        // 18 is the column count of the JDBC getTypeInfo layout.
        assertEquals(18, rs.getMetaData().getColumnCount());
        List<String> types = rows(rs, "TYPE_NAME", "DATA_TYPE");
        assertTrue(types.contains("INTEGER " + Types.INTEGER), types.toString());
        // A name and its type code are joined by a space, as in "INTEGER 4".
        assertTrue(types.contains("VARCHAR() FOR BIT DATA " + Types.VARBINARY), types.toString());
        assertTrue(rows(md.getTableTypes(), "TABLE_TYPE").containsAll(List.of("TABLE", "VIEW", "SYSTEM TABLE", "ALIAS")));
    }

    @Test
    void tables() throws SQLException {
        // Null types means every type; the expected order lists the tables before the view.
        assertEquals(List.of("CAT DEPT TABLE", "CAT EMP TABLE", "CAT DEPTS VIEW"),
                rows(md.getTables(null, "CAT", "%", null), "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE"));
        // The schema and table arguments take SQL wildcards, and limiting the types to VIEW leaves
        // only DEPTS.
        assertEquals(List.of("DEPTS"), rows(md.getTables(null, "CA%", "DEP%", new String[] {"VIEW"}), "TABLE_NAME"));
        // A catalog other than the one the server reports gives no rows.
        assertEquals(List.of(), rows(md.getTables("OTHER", "CAT", "%", null), "TABLE_NAME"));
    }

    @Test
    void roleTableProbe() {
        DB2ImplConnection impl = (DB2ImplConnection) ((JdbcConnection) c).getImplConnection();
        assertTrue(new DB2CatalogQueries(impl, DerbyCatalog.SCHEMA, "SYSIBM").isRoleAuthAvailable());
        assertFalse(new DB2CatalogQueries(impl, "CAT", "SYSIBM").isRoleAuthAvailable());
    }

    @Test
    void procedures() throws SQLException {
        ResultSet rs = md.getProcedures(null, "CAT", "%");
        assertTrue(rs.next());
        assertNull(rs.getString("PROCEDURE_CAT"));
        assertEquals("RAISE", rs.getString("PROCEDURE_NAME"));
        assertEquals(DatabaseMetaData.procedureReturnsResult, rs.getInt("PROCEDURE_TYPE"));
        assertFalse(rs.next());
    }

    @Test
    void procedureColumns() throws SQLException {
        // COLUMN_TYPE 1, 4 and 2 are JDBC's procedureColumnIn, Out and InOut; DATA_TYPE 3, 4 and
        // 93 are DECIMAL, INTEGER and TIMESTAMP, the last with precision 26 and scale 6.
        assertEquals(List.of("PCT 1 3 5 2", "N 4 4 4 0", "STAMP 2 93 26 6"), rows(md.getProcedureColumns(null, "CAT", "RAISE", "%"),
                "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "PRECISION", "SCALE"));
    }

    @Test
    void functions() throws SQLException {
        assertEquals(List.of("HALF " + DatabaseMetaData.functionNoTable), rows(md.getFunctions(null, "CAT", "H%"),
                "FUNCTION_NAME", "FUNCTION_TYPE"));
    }

    @Test
    void functionColumns() throws SQLException {
        // The return value comes first as RESULT_TYPE, with column type 4 (functionReturn) and
        // DOUBLE 8; X is an IN column (1) of INTEGER 4.
        assertEquals(List.of("RESULT_TYPE 4 8", "X 1 4"), rows(md.getFunctionColumns(null, "CAT", "HALF", "%"),
                "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE"));
    }

    @Test
    void schemasAndCatalogs() throws SQLException {
        // Each schema row pairs its name with the single catalog 'sample'.
        assertTrue(rows(md.getSchemas(), "TABLE_SCHEM", "TABLE_CATALOG").contains("CAT sample"));
        assertEquals(List.of(), rows(md.getSchemas("OTHER", null), "TABLE_SCHEM"));
        assertEquals(List.of("sample"), rows(md.getCatalogs(), "TABLE_CAT"));
    }

    @Test
    void tablePrivileges() throws SQLException {
        // the owner holds CONTROL and each privilege with the grant option
        List<String> privileges = rows(md.getTablePrivileges(null, "CAT", "DEPT"), "TABLE_NAME", "GRANTEE", "PRIVILEGE",
                "IS_GRANTABLE");
        assertTrue(privileges.containsAll(List.of("DEPT DB2USER SELECT YES", "DEPT DB2USER UPDATE YES")), privileges.toString());
    }

    @Test
    void columnPrivileges() throws SQLException {
        // NA% matches only NAME; the privileges come back in name order.
        assertEquals(List.of("NAME DELETE YES", "NAME INSERT YES", "NAME SELECT YES"),
                rows(md.getColumnPrivileges(null, "CAT", "DEPT", "NA%"), "COLUMN_NAME", "PRIVILEGE", "IS_GRANTABLE"));
    }

    @Test
    void bestRowIdentifier() throws SQLException {
        // The primary key ID is returned as DEPT's best row identifier.
        assertEquals(List.of("ID"), rows(md.getBestRowIdentifier(null, "CAT", "DEPT", DatabaseMetaData.bestRowSession, true),
                "COLUMN_NAME"));
    }

    @Test
    void versionColumns() throws SQLException {
        // The identity column SEQ is the version column, with JDBC type 4, INTEGER.
        assertEquals(List.of("SEQ 4 INTEGER"), rows(md.getVersionColumns(null, "CAT", "EMP"), "COLUMN_NAME", "DATA_TYPE",
                "TYPE_NAME"));
    }

    @Test
    void primaryKeys() throws SQLException {
        // KEY_SEQ 1 marks the first and only column of the key.
        assertEquals(List.of("EMP ID 1"), rows(md.getPrimaryKeys(null, "CAT", "EMP"), "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ"));
    }

    /** The SQL a call builds as if the server were of the given platform (3 z/OS, 8 i, 0 LUW). */
    static String sql(int platform, String method, Object... args) {
        DB2ImplConnection impl = (DB2ImplConnection) ((JdbcConnection) c).getImplConnection();
        // Saves the real platform so that finally restores it even when sql throws.
        int was = impl.serverInfo.platform;
        impl.serverInfo.platform = platform;
        try {
            return new DB2DatabaseMetaData(impl, null).sql(method, args);
        } finally {
            impl.serverInfo.platform = was;
        }
    }

    @Test
    void eachPlatformReadsItsOwnCatalog() {
        assertTrue(sql(0, "getTables", null, "CAT", "%", null).contains(" FROM SYSCAT.TABLES A"));
        assertTrue(sql(3, "getTables", null, "CAT", "%", null).contains(" FROM SYSIBM.SYSTABLES A"));
        assertTrue(sql(8, "getTables", null, "CAT", "%", null).contains(" FROM QSYS2.SYSTABLES A"));
        assertTrue(sql(8, "getTablePrivileges", null, "CAT", "DEPT").contains(" FROM QSYS2.SQLTABLEPRIVILEGES"));
        // Null means the driver builds no query for this call on platform 8.
        assertNull(sql(8, "getColumnPrivileges", null, "CAT", "DEPT", "%"));
    }

    @Test
    void importedKeysNameTheForeignTableExportedKeysThePrimaryOne() {
        // Imported keys filter on the foreign-key table and exported keys on the referenced one;
        // each platform uses its own alias and column name, and the double space before '=' is
        // part of the generated text.
        assertTrue(sql(0, "getImportedKeys", null, "CAT", "EMP").contains("FT.TABNAME  = 'EMP'"));
        assertTrue(sql(0, "getExportedKeys", null, "CAT", "DEPT").contains("IT.TABNAME  = 'DEPT'"));
        assertTrue(sql(3, "getImportedKeys", null, "CAT", "EMP").contains("RT.TBNAME  = 'EMP'"));
        assertTrue(sql(3, "getExportedKeys", null, "CAT", "DEPT").contains("RT.REFTBNAME  = 'DEPT'"));
        assertTrue(sql(8, "getImportedKeys", null, "CAT", "EMP").contains("FK.TABLE_NAME  = 'EMP'"));
        assertTrue(sql(8, "getExportedKeys", null, "CAT", "DEPT").contains("PK.TABLE_NAME  = 'DEPT'"));
        // With DEPT as the primary table and EMP as the foreign one, the query filters on EMP.
        assertTrue(sql(3, "getCrossReference", null, "CAT", "DEPT", null, "CAT", "EMP").contains("= 'EMP'"));
    }

    @Test
    void bestRowScopeAddsTheIndexColumnsOnHosts() {
        for (int platform : new int[] {3, 8}) {
            // On platforms 3 and 8, transaction scope with nullable false joins SYSKEYS; temporary
            // scope does not.
            assertTrue(sql(platform, "getBestRowIdentifier", null, "CAT", "DEPT", DatabaseMetaData.bestRowTransaction, false)
                    .contains("SYSKEYS"));
            assertFalse(sql(platform, "getBestRowIdentifier", null, "CAT", "DEPT", DatabaseMetaData.bestRowTemporary, true)
                    .contains("SYSKEYS"));
        }
    }

    @Test
    void zosPadsRoutineNamesWithAnUnderscoreTo18() {
        // On z/OS a name containing an underscore is padded with blanks to 18 characters, 'P_X'
        // plus 15 blanks; LUW, platform 0, compares it unpadded.
        assertTrue(sql(3, "getProcedures", null, "CAT", "P_X").contains("NAME  = 'P_X               '"));
        assertTrue(sql(3, "getFunctions", null, "CAT", "F_X").contains("NAME  = 'F_X               '"));
        assertTrue(sql(0, "getProcedures", null, "CAT", "P_X").contains("PROCNAME  = 'P_X'"));
    }
}
