package macromedia.jdbc.db2;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.*;
import java.util.Arrays;

import org.junit.jupiter.api.*;

import db2.DerbyServer;

class ScratchTest {
    static DerbyServer derby;
    static Connection c;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("derby.drda.traceAll", "true"); System.setProperty("derby.drda.traceDirectory", "/tmp/drdatrace");
        derby = new DerbyServer(0);
        c = DriverManager.getConnection(DB2ConnectionTest.url(derby.port, DerbyServer.DATABASE) + ";CatalogSchema=DB2CAT", DerbyServer.USER, DerbyServer.PASSWORD);
    }

    @AfterAll
    static void stop() throws Exception {
        c.close();
        derby.close();
    }

    @Test
    void batches() throws SQLException {
        Statement s = c.createStatement();
        s.execute("CREATE TABLE B (I INT PRIMARY KEY, S VARCHAR(10))");
        s.addBatch("INSERT INTO B VALUES (1, 'a')");
        s.addBatch("INSERT INTO B VALUES (2, 'b')");
        s.addBatch("UPDATE B SET S = 'c'");
        System.out.println(Arrays.toString(s.executeBatch()));
        PreparedStatement ps = c.prepareStatement("INSERT INTO B VALUES (?, ?)");
        for (int i = 3; i < 6; i++) {
            ps.setInt(1, i);
            ps.setString(2, "x" + i);
            ps.addBatch();
        }
        System.out.println(Arrays.toString(ps.executeBatch()));
        ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM B");
        rs.next();
        System.out.println(rs.getInt(1));
        rs.close();
        for (int i : new int[] {6, 3, 7}) {
            ps.setInt(1, i);
            ps.setString(2, "y" + i);
            ps.addBatch();
        }
        try {
            ps.executeBatch();
        } catch (BatchUpdateException e) {
            System.out.println(e + " " + Arrays.toString(e.getUpdateCounts()) + " " + e.getErrorCode());
        }
        s.addBatch("INSERT INTO B VALUES (8, 'a')");
        s.addBatch("INSERT INTO B VALUES (8, 'b')");
        s.addBatch("INSERT INTO B VALUES (9, 'b')");
        try {
            s.executeBatch();
        } catch (BatchUpdateException e) {
            System.out.println(e + " " + Arrays.toString(e.getUpdateCounts()) + " " + e.getErrorCode());
        }
        rs = s.executeQuery("SELECT I FROM B ORDER BY I");
        while (rs.next()) System.out.print(rs.getInt(1) + " ");
        System.out.println();
    }

    @Test
    void keys() throws Exception {
        Statement s = c.createStatement();
        s.execute("CREATE TABLE K (ID INT GENERATED ALWAYS AS IDENTITY, S VARCHAR(10))");
        System.out.println(s.executeUpdate("INSERT INTO K (S) VALUES ('a')", Statement.RETURN_GENERATED_KEYS));
        try {
            ResultSet rs = s.getGeneratedKeys();
            System.out.println(rs.next() + " " + rs.getMetaData().getColumnName(1) + " " + rs.getObject(1));
        } catch (SQLException e) { System.out.println("LUW: " + e); }
        DB2ImplConnection impl = (DB2ImplConnection) ((macromedia.jdbc.base.JdbcConnection) c).getImplConnection();
        impl.drdaConnection.serverType = 3;
        System.out.println(s.executeUpdate("INSERT INTO K (S) VALUES ('b')", Statement.RETURN_GENERATED_KEYS));
        ResultSet rs = s.getGeneratedKeys();
        System.out.println(rs.next() + " " + rs.getMetaData().getColumnName(1) + " " + rs.getObject(1) + " " + rs.next());
        impl.drdaConnection.serverType = 0;
    }

    @Test
    void lobs() throws Exception {
        Statement s = c.createStatement();
        s.execute("CREATE TABLE L (ID INT, B BLOB(1M), C CLOB(1M))");
        s.execute("INSERT INTO L VALUES (1, CAST(X'0102030405' AS BLOB), 'hello lob world')");
        ResultSet rs = s.executeQuery("SELECT B, C, ID FROM L");
        System.out.println(rs.next());
        Blob b = rs.getBlob(1);
        System.out.println(b.length() + " " + Arrays.toString(b.getBytes(2, 3)) + " " + b.position(new byte[] {3, 4}, 1));
        Clob cl = rs.getClob(2);
        System.out.println(cl.length() + " " + cl.getSubString(7, 3) + " " + cl.position("world", 1));
        System.out.println(rs.getString(2) + " " + Arrays.toString(rs.getBytes(1)) + rs.getInt(3));
        rs.close();
        PreparedStatement ps = c.prepareStatement("INSERT INTO L VALUES (?, ?, ?)");
        ps.setInt(1, 2);
        ps.setBytes(2, new byte[] {9, 8, 7});
        ps.setString(3, "param clob");
        ps.executeUpdate();
        ps.setInt(1, 3);
        ps.setBinaryStream(2, new java.io.ByteArrayInputStream(new byte[100000]), 100000);
        ps.setCharacterStream(3, new java.io.StringReader("x".repeat(70000)), 70000);
        ps.executeUpdate();
        rs = s.executeQuery("SELECT ID, LENGTH(B), LENGTH(C) FROM L ORDER BY ID");
        while (rs.next()) System.out.println(rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3));
        rs = s.executeQuery("SELECT B, C FROM L WHERE ID = 3");
        rs.next();
        System.out.println(rs.getBlob(1).length() + " " + rs.getClob(2).length());
    }

    @Test
    void lobs2() throws Exception {
        Statement s = c.createStatement();
        s.execute("CREATE TABLE L2 (ID INT, B BLOB(1M), C CLOB(1M))");
        PreparedStatement ps = c.prepareStatement("INSERT INTO L2 VALUES (?, ?, ?)");
        for (int i = 1; i <= 3; i++) {
            ps.setInt(1, i);
            byte[] b = new byte[40000 * i]; Arrays.fill(b, (byte) i);
            ps.setBytes(2, b);
            ps.setString(3, (i == 2 ? "\u00e9" : "c").repeat(40000 * i));
            ps.executeUpdate();
        }
        ps.setInt(1, 4); ps.setNull(2, Types.BLOB); ps.setNull(3, Types.CLOB); ps.executeUpdate();
        ResultSet rs = s.executeQuery("SELECT ID, B, C FROM L2 ORDER BY ID");
        Clob first = null;
        while (rs.next()) {
            Blob b = rs.getBlob(2);
            Clob cl = rs.getClob(3);
            if (first == null) first = cl;
            System.out.println(rs.getInt(1) + " " + (b == null ? "null" : b.length() + " " + b.getBytes(b.length(), 1)[0]) + " " + (cl == null ? "null" : cl.length() + " " + cl.getSubString(cl.length(), 1)) + " " + rs.wasNull());
        }
        System.out.println("first " + first.length() + first.getSubString(1, 3));
        first.setString(2, "XY");
        first.truncate(5);
        System.out.println(first.getSubString(1, 10) + " " + first.length());
        java.io.Reader r = first.getCharacterStream();
        char[] cb = new char[10]; System.out.println(r.read(cb) + new String(cb));
    }

    @Test
    void call() throws Exception {
        Statement s = c.createStatement();
        s.execute("CREATE PROCEDURE ADD_DOUBLE(IN A INT, IN B INT, OUT S INT, INOUT N INT) LANGUAGE JAVA PARAMETER STYLE JAVA"
                + " EXTERNAL NAME 'db2.Procedures.addAndDouble'");
        for (String cat : new String[] {null, "SAMPLE", "sample", ""}) {
            ResultSet r = c.getMetaData().getProcedureColumns(cat, "DB2USER", "ADD_DOUBLE", "%");
            int n = 0; while (r.next()) n++;
            System.out.println(cat + " -> " + n);
        }
        CallableStatement cs = c.prepareCall("{call ADD_DOUBLE(?, ?, ?, ?)}");
        cs.setInt(1, 3);
        cs.setInt(2, 4);
        cs.registerOutParameter(3, Types.INTEGER);
        cs.setInt(4, 21);
        cs.registerOutParameter(4, Types.INTEGER);
        System.out.println(cs.execute());
        System.out.println(cs.getInt(3) + " " + cs.getInt(4));
    }

    @Test
    void callResults() throws Exception {
        Statement s = c.createStatement();
        s.execute("CREATE PROCEDURE ONE_QUERY(IN Q VARCHAR(200)) LANGUAGE JAVA PARAMETER STYLE JAVA"
                + " EXTERNAL NAME 'db2.Procedures.query' DYNAMIC RESULT SETS 1 READS SQL DATA");
        s.execute("CREATE PROCEDURE TWO_QUERIES(IN Q1 VARCHAR(200), IN Q2 VARCHAR(200)) LANGUAGE JAVA PARAMETER STYLE JAVA"
                + " EXTERNAL NAME 'db2.Procedures.twoQueries' DYNAMIC RESULT SETS 2 READS SQL DATA");
        CallableStatement cs = c.prepareCall("{call ONE_QUERY(?)}");
        cs.setString(1, "SELECT TABLENAME FROM SYS.SYSTABLES WHERE TABLENAME LIKE 'SYSCO%' ORDER BY 1");
        System.out.println(cs.execute());
        ResultSet rs = cs.getResultSet();
        while (rs.next()) System.out.println(rs.getString(1));
        System.out.println(cs.getMoreResults());
        cs = c.prepareCall("{call TWO_QUERIES(?, ?)}");
        cs.setString(1, "VALUES 1, 2, 3");
        cs.setString(2, "VALUES 'a', 'b'");
        System.out.println(cs.execute());
        rs = cs.getResultSet();
        while (rs.next()) System.out.println(rs.getString(1));
        System.out.println(cs.getMoreResults());
        rs = cs.getResultSet();
        while (rs.next()) System.out.println(rs.getString(1));
        System.out.println(cs.getMoreResults());
    }

    @Test
    void callStatus() throws Exception {
        Statement s = c.createStatement();
        s.execute("CREATE PROCEDURE ADD2(IN A INT, IN B INT, OUT S INT, INOUT N INT) LANGUAGE JAVA PARAMETER STYLE JAVA"
                + " EXTERNAL NAME 'db2.Procedures.addAndDouble'");
        s.execute("CREATE PROCEDURE Q1(IN Q VARCHAR(200)) LANGUAGE JAVA PARAMETER STYLE JAVA"
                + " EXTERNAL NAME 'db2.Procedures.query' DYNAMIC RESULT SETS 1 READS SQL DATA");
        CallableStatement cs = c.prepareCall("{? = call ADD2(?, ?, ?, ?)}");
        cs.registerOutParameter(1, Types.INTEGER);
        cs.setInt(2, 3);
        cs.setInt(3, 4);
        cs.registerOutParameter(4, Types.INTEGER);
        cs.setInt(5, 21);
        cs.registerOutParameter(5, Types.INTEGER);
        System.out.println(cs.execute());
        System.out.println(cs.getInt(1) + " " + cs.wasNull() + " " + cs.getInt(4) + " " + cs.getInt(5));
        cs = c.prepareCall("{? = call Q1(?)}");
        cs.registerOutParameter(1, Types.INTEGER);
        cs.setString(2, "VALUES 5");
        System.out.println(cs.execute());
        ResultSet rs = cs.getResultSet(); rs.next(); System.out.println(rs.getInt(1));
        System.out.println(cs.getInt(1) + " " + cs.wasNull());
        cs.close();
        rs = s.executeQuery("VALUES 9"); rs.next(); System.out.println(rs.getInt(1)); rs.close();
        PreparedStatement p = c.prepareCall("CALL ADD2(?, ?, ?, ?)");
    }
}
