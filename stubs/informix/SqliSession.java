/*
 * Part of the Informix stand-in (see InformixServer): one client session of the SQLI protocol
 * over one H2 connection. After the login the client sends requests as items (short code and a
 * payload of a size each code fixes) ending with 12 (EOT); the session acts on each item in turn
 * and answers with tokens 8 (describe), 13 (error), 14 (tuple), 15 (done), 99 (transaction
 * state) and 12. After the first error the rest of the request is read but not run.
 */
package informix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SqliSession implements Runnable {

    private static final Pattern DATABASE = Pattern.compile("(?is)\\s*DATABASE\\s+(\\w+)(\\s+EXCLUSIVE)?\\s*;?\\s*");

    /** An error the session itself raises, with its Informix code. */
    static final class SqliError extends Exception {
        final int code;

        SqliError(int code) {
            this.code = code;
        }
    }

    /** A statement id and what stands behind it. */
    static final class Stmt {
        final int id;
        final int type;
        final String database; // set for DATABASE name
        PreparedStatement ps;
        ResultSet rs;
        int[] codes = {};
        int[] lengths = {};
        boolean[] notNull;
        String[] names;
        int rows;

        Stmt(int id, int type, String database) {
            this.id = id;
            this.type = type;
            this.database = database;
        }
    }

    private final InformixServer server;
    private final Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private Connection h2;
    private boolean inTransaction;
    private final Map<Integer, Stmt> stmts = new HashMap<>();
    private int lastId;
    private Stmt current;
    private boolean failed;

    SqliSession(InformixServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    @Override
    public void run() {
        try (socket) {
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            if (!login()) {
                return;
            }
            for (int code = in.readShort(); code != 56; code = in.readShort()) {
                if (code == 12) {
                    out.writeShort(12);
                    out.flush();
                    failed = false;
                    current = null;
                } else {
                    item(code);
                }
            }
        } catch (IOException | SQLException e) {
            // the client went away, or the stream cannot be read on: the session ends
        } finally {
            try {
                if (h2 != null) {
                    h2.close();
                }
            } catch (SQLException e) {
                // nothing more to do
            }
        }
    }

    /**
     * Login: header (u16 total length, u8 1, u8 60, u16 0), short 100, short 101, CHAR user,
     * password, server name, database, character set, short 127. The reply carries the same
     * header (u8 2 accepted, 3 rejected), then short 100, short 101, short sqlcode, short isam,
     * CHAR version text, short server type, short server version, short database flags, short 127.
     */
    private boolean login() throws IOException, SQLException {
        in.readFully(new byte[6]);
        in.readShort();
        in.readShort();
        byte[][] f = new byte[5][];
        for (int i = 0; i < 5; i++) {
            f[i] = chars();
        }
        in.readShort();
        String database = new String(f[3], SqliValues.CHARSET).toLowerCase(Locale.ROOT);
        int code = !server.user.equals(new String(f[0], SqliValues.CHARSET)) ? -951
                : !server.password.equals(new String(f[1], SqliValues.CHARSET)) ? -952
                : !server.databases.contains(database) ? -329 : 0;
        if (code == 0) {
            h2 = server.open(database);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        b.writeShort(100);
        b.writeShort(101);
        b.writeShort(code);
        b.writeShort(0);
        byte[] version = ("SQLI stand-in over H2 " + org.h2.engine.Constants.FULL_VERSION).getBytes(SqliValues.CHARSET);
        b.writeShort(version.length);
        b.write(version);
        if (version.length % 2 == 1) {
            b.writeByte(0);
        }
        b.writeShort(11); // server type
        b.writeShort(1210); // server version (>= 50: booleans inline)
        b.writeShort(server.logging ? 1 : 0);
        b.writeShort(127);
        out.writeShort(6 + body.size());
        out.writeByte(code == 0 ? 2 : 3);
        out.writeByte(60);
        out.writeShort(0);
        body.writeTo(out);
        out.flush();
        return code == 0;
    }

    /** CHAR string: short length, the bytes, a pad byte when the length is odd. */
    private byte[] chars() throws IOException {
        return bytes(in.readUnsignedShort());
    }

    /** n bytes and the pad byte that follows when n is odd. */
    private byte[] bytes(int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        if (n % 2 == 1) {
            in.readByte();
        }
        return b;
    }

    /** Reads the payload of one request item, then runs it unless the request already failed. */
    private void item(int code) throws IOException, SQLException {
        String sql = null;
        int id = 0;
        int size = 0;
        Object[] params = null;
        switch (code) {
            case 1, 2 -> { // COMMAND / PREPARE: short 0 or parameter count, int length, text, pad
                in.readShort();
                sql = new String(bytes(in.readInt()), SqliValues.CHARSET);
            }
            case 4 -> id = in.readShort(); // ID
            case 5 -> params = SqliValues.readBind(in); // BIND
            case 9 -> { // NFETCH: short buffer size (unsigned), short 0
                size = in.readUnsignedShort();
                in.readShort();
            }
            case 20 -> in.readShort(); // RBWORK
            case 7, 11, 19, 22, 35, 49, 84 -> { }
            default -> throw new IOException("unknown request item " + code);
        }
        if (failed && code != 11) {
            return;
        }
        try {
            switch (code) {
                case 1, 2 -> prepare(sql, code == 1);
                case 4 -> {
                    current = stmts.get(id);
                    if (current == null) {
                        throw new SqliError(-258);
                    }
                }
                case 5 -> SqliValues.bind(stmt().ps, params);
                case 7 -> execute(stmt());
                case 9 -> fetch(stmt(), size == 0 ? 4096 : size);
                case 11 -> release();
                case 22 -> describe(stmt());
                case 49 -> done(0);
                case 35 -> {
                    if (!server.logging || inTransaction) {
                        throw new SqliError(server.logging ? -535 : -256);
                    }
                    h2.setAutoCommit(false);
                    inTransaction = true;
                }
                case 19, 20 -> {
                    if (!inTransaction) {
                        throw new SqliError(server.logging ? -255 : -256);
                    }
                    endTransaction(code == 19);
                }
                default -> { }
            }
        } catch (SQLException e) {
            error(SqliValues.errorCode(e));
        } catch (SqliError e) {
            error(e.code);
        }
    }

    private Stmt stmt() throws SqliError {
        if (current == null) {
            throw new SqliError(-258);
        }
        return current;
    }

    private void error(int code) throws IOException {
        out.writeShort(13);
        out.writeShort(code);
        out.writeShort(0);
        out.writeShort(0);
        failed = code != 100;
    }

    private void done(int rows) throws IOException {
        out.writeShort(15);
        out.writeShort(0);
        out.writeInt(rows);
        out.writeInt(0);
        out.writeInt(0);
    }

    /** COMMAND (direct: described with no columns) or PREPARE: a new statement id. */
    private void prepare(String sql, boolean direct) throws SQLException {
        Matcher m = DATABASE.matcher(sql);
        lastId = lastId == Short.MAX_VALUE ? 1 : lastId + 1;
        Stmt s = new Stmt(lastId, SqliValues.statementType(sql), m.matches() ? m.group(1).toLowerCase(Locale.ROOT) : null);
        if (s.database == null) {
            s.ps = h2.prepareStatement(sql);
            ResultSetMetaData md = direct ? null : s.ps.getMetaData();
            if (md != null && md.getColumnCount() > 0) {
                int n = md.getColumnCount();
                s.codes = new int[n];
                s.lengths = new int[n];
                s.notNull = new boolean[n];
                s.names = new String[n];
                for (int i = 0; i < n; i++) {
                    int[] t = SqliValues.type(md, i + 1);
                    s.codes[i] = t[0];
                    s.lengths[i] = t[1];
                    s.notNull[i] = md.isNullable(i + 1) == ResultSetMetaData.columnNoNulls;
                    s.names[i] = md.getColumnLabel(i + 1);
                }
            }
        }
        stmts.put(s.id, s);
        current = s;
    }

    /**
     * Token 8: short statement type, short id, int cost, short row width, short column count,
     * short name table length, the descriptors (short name offset, short start, short type with
     * 0x100 for NOT NULL, int extended id 0, int encoded length), the NUL-ended names, a pad.
     */
    private void describe(Stmt s) throws IOException {
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        int[] offsets = new int[s.codes.length];
        int[] starts = new int[s.codes.length];
        int width = 0;
        for (int i = 0; i < s.codes.length; i++) {
            offsets[i] = names.size();
            names.write(s.names[i].getBytes(SqliValues.CHARSET));
            names.write(0);
            starts[i] = Math.min(width, Short.MAX_VALUE);
            width += SqliValues.width(s.codes[i], s.lengths[i]);
        }
        out.writeShort(8);
        out.writeShort(s.type);
        out.writeShort(s.id);
        // The estimated cost is always 0, where an Informix server reports the optimizer's
        // estimate.
        out.writeInt(0);
        out.writeShort(Math.min(width, Short.MAX_VALUE));
        out.writeShort(s.codes.length);
        out.writeShort(names.size());
        for (int i = 0; i < s.codes.length; i++) {
            out.writeShort(offsets[i]);
            out.writeShort(starts[i]);
            out.writeShort(s.codes[i] | (s.notNull[i] ? 0x100 : 0));
            out.writeInt(0);
            out.writeInt(s.lengths[i]);
        }
        names.writeTo(out);
        if (names.size() % 2 == 1) {
            out.writeByte(0);
        }
    }

    /**
     * EXECUTE: a query is opened and answers nothing; DATABASE switches the H2 database; other
     * statements answer DONE with the row count. On a logged database a statement run outside a
     * transaction opens one and says so with token 99 (event 1, new level 1, old level 0); the
     * client ends it with COMMIT WORK.
     */
    private void execute(Stmt s) throws SQLException, SqliError, IOException {
        if (s.database != null) {
            if (!server.databases.contains(s.database)) {
                throw new SqliError(-329);
            }
            Connection old = h2;
            h2 = server.open(s.database);
            inTransaction = false;
            stmts.values().removeIf(x -> x != s);
            old.close(); // rolls back what was left open
            done(0);
        } else if (s.codes.length > 0) {
            close(s.rs);
            s.rs = s.ps.executeQuery();
            s.rows = 0;
        } else {
            boolean implicit = server.logging && !inTransaction;
            if (implicit) {
                h2.setAutoCommit(false);
            }
            long count;
            try {
                count = s.ps.execute() ? 0 : Math.max(0, s.ps.getLargeUpdateCount());
            } catch (SQLException e) {
                if (implicit) {
                    h2.rollback();
                    h2.setAutoCommit(true);
                }
                throw e;
            }
            if (implicit) {
                inTransaction = true;
                out.writeShort(99);
                out.writeShort(1);
                out.writeShort(1);
                out.writeShort(0);
            }
            done((int) Math.min(count, Integer.MAX_VALUE));
        }
    }

    /**
     * NFETCH: tuples (short 0, int length, the row, a pad) until their bytes reach the client's
     * buffer size, at least one; when the rows are exhausted, error 100 (not found) and DONE.
     */
    private void fetch(Stmt s, int size) throws SQLException, SqliError, IOException {
        if (s.rs == null) {
            throw new SqliError(-400);
        }
        for (int total = 0; total < size; ) {
            if (!s.rs.next()) {
                error(100);
                done(s.rows);
                return;
            }
            byte[] row = SqliValues.row(s.rs, s.codes, s.lengths);
            out.writeShort(14);
            out.writeShort(0);
            out.writeInt(row.length);
            out.write(row);
            if (row.length % 2 == 1) {
                out.writeByte(0);
            }
            total += Math.max(row.length, 1);
            s.rows++;
        }
    }

    /** RELEASE: frees the current statement; quiet when the request has already failed. */
    private void release() throws SQLException, SqliError {
        if (failed && current == null) {
            return;
        }
        Stmt s = stmt();
        stmts.remove(s.id);
        current = null;
        if (s.ps != null) {
            s.ps.close();
        }
    }

    private void endTransaction(boolean commit) throws SQLException {
        if (commit) {
            h2.commit();
        } else {
            h2.rollback();
        }
        h2.setAutoCommit(true);
        inTransaction = false;
    }

    private static void close(ResultSet rs) throws SQLException {
        if (rs != null) {
            rs.close();
        }
    }
}
