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
        derby = new DerbyServer(0);
        c = DriverManager.getConnection(DB2ConnectionTest.url(derby.port, DerbyServer.DATABASE), DerbyServer.USER, DerbyServer.PASSWORD);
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
}
