package sequelink;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * One SSP connection of the stand-in. Wire layout (big-endian): the client opens with int magic
 * 0x53534C4B and int protocol 1, the server answers int version and a flag byte (1: cancel).
 * Then each request is an int packet count and per packet {short op, int context reference, body};
 * the reply per packet is {byte status (1 = body follows), int diagnostic count, diagnostics
 * {byte severity (1 error, 0 warning), string state, int code, string text}, body}. Strings and bytes are an
 * int length (-1 null) and the bytes (UTF-8); a value is a tag byte (0 null, 1 int, 2 string,
 * 3 bytes, 4 string array) and its body; attributes are an int count of {int id, value}.
 * Context 0 is the connection, session its one session (numbered across the server, so a cancel on
 * another connection finds it), other references its statements (SspStatement: ops 13 to 29).
 * Ops and bodies (reply after the arrow):
 * 1 ADMIN {int n, n x {int verb 106, int flag, bytes, attributes}} -> n x attributes; attribute 1
 * is the request: 76 = authentication info (76 mechanisms, 276 target), 77 = data source
 * attribute exchange (the client's attributes are granted as sent; ids 201.. need version 5.4,
 * ids 301.. exist in 5.4 only);
 * 2 AUTHENTICATE {string mechanism, bytes token, int flag} -> bytes (UIDPWD: short count of
 * modified-UTF-8 name/value pairs; UID and PWD must be the server's user and password);
 * 3 SET {int n, n x {int pid, value}}; 4 GET {int n, n pids} -> n values;
 * 5 SESSION_OPEN {byte autocommit} -> int session, byte describe-param 2 (deferred), int count +
 * cursor describe ids, int count + parameter describe ids (SspStatement's items); the session's
 * database has the procedure SL_DIVIDE (SequeLinkServer.divide); 6 LOGOFF; 7 COMMIT {byte explicit};
 * 8 ROLLBACK; 9 SAVEPOINT {byte 1 set/2 release/3 rollback to, string name};
 * 10 BATCH {int n, n strings} -> int k, k update counts (k < n with the error of statement k+1).
 * Connection pids: 2016 data source (before the session), 2034 application name (5.3 on), 2021 unlock (0),
 * 2022 application id hash. Session pids: 11103 autocommit, 11128 catalog, 11129 user name,
 * 11148 catalogs supported (1, or 0 with system property sequelink.catalogs=false), 11167 isolation, 11168 mask of the isolation levels H2 supports,
 * 11026 query timeout (1), 11027 row id column (_ROWID_), 11029 row id options (1), 11277 parameter
 * character set (UTF-8), 11404 LOB support (1).
 * 11 LOB {byte op, long locator, ...}: 1 length -> long; 2 read {long pos, int length} -> bytes;
 * 3 write {long pos, bytes} -> int; 4 truncate {long length}; 5 position {bytes, long start} -> long
 * (-1 when not found); positions 1-based, a CLOB's characters in UTF-16BE. The locators are handed
 * out with fetched CLOB and BLOB values (copies of the row's values, kept for the session).
 * 12 XA {byte op, int format id (-1 none), bytes gtrid, bytes bqual, int flags} -> {int rc, int n,
 * n x {int format id, bytes, bytes}}: 1 open, 2 close, 3 start (a new branch gets an H2 session of
 * its own, where the session's work goes until 4 end), 5 prepare, 6 commit (flags 1: one phase,
 * only unprepared; else only prepared), 7 rollback, 8 forget (drops the branch, rolling back its
 * work), 9 recover (the prepared branches of all sessions); errors carry the XA error code
 * (XAER_NOTA for an unknown branch, XAER_PROTO out of order, XAER_DUPID). Connection pid 2035,
 * the XA timeout, is -1: the stand-in times out no branch.
 */
class SspConnection {

    static final int MAGIC = 0x53534C4B;

    private final SequeLinkServer server;
    private final DataInputStream in;
    private final DataOutputStream out;
    private boolean authenticated;
    private String dataSource = "sequelink";
    private Connection h2;
    private int session;
    private final Map<Integer, SspStatement> statements = new ConcurrentHashMap<>();
    /** XA: whether the session opened it, the branch its work goes to now, and its own H2 session meanwhile. */
    private boolean xaOpen;
    private Branch associated;
    private Connection sessionH2;
    /** The session's LOBs by locator: characters, or bytes held as ISO 8859-1 characters. */
    private final Map<Long, Lob> lobs = new HashMap<>();

    record Lob(boolean chars, StringBuilder data) {
        Charset charset() {
            return chars ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1;
        }
    }
    private final Map<String, Savepoint> savepoints = new HashMap<>();

    SspConnection(SequeLinkServer server, Socket socket) throws IOException {
        this.server = server;
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    void run() throws IOException {
        try {
            if (in.readInt() != MAGIC || in.readInt() != 1) {
                return;
            }
            out.writeInt(server.version);
            out.writeByte(1);
            out.flush();
            while (true) {
                int count;
                try {
                    count = in.readInt();
                } catch (EOFException e) {
                    return;
                }
                for (int i = 0; i < count; i++) {
                    packet(in.readUnsignedShort(), in.readInt());
                }
                out.flush();
            }
        } finally {
            try {
                endSession();
            } catch (SQLException ignored) {
                // the database is gone with the server
            }
        }
    }

    /** Closes the session: its own H2 session, and the XA branches it left unprepared; prepared ones stay. */
    private void endSession() throws SQLException {
        server.sessions.remove(session);
        statements.clear();
        if (associated != null) {
            h2 = sessionH2;
        }
        for (Branch b : server.branches.values()) {
            if (b.owner == this && !b.prepared) {
                server.branches.values().remove(b);
                b.h2.close();
            }
        }
        if (h2 != null) {
            h2.close();
            h2 = null;
        }
    }

    /** Reads one packet's body, does its work and writes its reply. */
    private void packet(int op, int ref) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        List<SQLException> errors = new ArrayList<>();
        Work work;
        switch (op) {
            case 1: work = admin(body); break;
            case 2: work = authenticate(body); break;
            case 3: work = set(ref); break;
            case 4: work = get(ref, body); break;
            case 5: {
                boolean autoCommit = in.readByte() != 0;
                work = () -> openSession(autoCommit, body);
                break;
            }
            case 6: work = () -> { session(ref); endSession(); }; break;
            case 7: in.readByte(); work = () -> session(ref).commit(); break;
            case 8: work = () -> session(ref).rollback(); break;
            case 9: work = savepoint(ref); break;
            case 10: work = batch(ref, body, errors); break;
            case 11: work = lob(ref, body); break;
            case 12: work = xa(ref, body); break;
            case 29: work = cancel(ref); break;
            default:
                if (op < 13 || op > 28) {
                    throw new IOException("unknown op " + op);
                }
                work = statements.computeIfAbsent(ref, r -> new SspStatement(this)).request(op, in, body, errors);
                if (op == 28) {
                    statements.remove(ref);
                }
        }
        int status = 1;
        try {
            if (!authenticated && op > 2 && op != 29) {
                throw new SQLException("Not authenticated", "08004");
            }
            work.run();
        } catch (SQLException e) {
            status = 0;
            errors.add(e);
        } catch (RuntimeException e) {
            status = 0;
            errors.add(new SQLException(e.toString(), "HY000", e));
        }
        out.writeByte(status);
        out.writeInt(errors.size());
        for (SQLException e : errors) {
            out.writeByte(e instanceof SQLWarning ? 0 : 1);
            writeString(out, e.getSQLState());
            out.writeInt(e.getErrorCode());
            writeString(out, e.getMessage());
        }
        if (status == 1) {
            body.flush();
            out.write(bytes.toByteArray());
        }
    }

    interface Work {
        void run() throws SQLException, IOException;
    }

    /** The H2 connection of the session. */
    Connection h2() throws SQLException {
        return session(session);
    }

    private Connection session(int ref) throws SQLException {
        if (ref != session || h2 == null) {
            throw new SQLException("No session " + ref, "08003");
        }
        return h2;
    }

    private Work admin(DataOutputStream body) throws IOException {
        int n = in.readInt();
        int[] verbs = new int[n];
        List<Map<Integer, Object>> requests = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            verbs[i] = in.readInt();
            in.readInt();
            readBytes(in);
            requests.add(readAttributes());
        }
        return () -> {
            for (int i = 0; i < n; i++) {
                Map<Integer, Object> request = requests.get(i);
                Object kind = request.remove(1);
                Map<Integer, Object> reply = new LinkedHashMap<>();
                if (verbs[i] != 106) {
                    throw new SQLException("Unknown admin verb", "HY000");
                } else if (Integer.valueOf(76).equals(kind)) {
                    reply.put(76, server.mechanisms);
                    reply.put(276, "loopback");
                } else if (Integer.valueOf(77).equals(kind) && authenticated) {
                    for (int id : request.keySet()) {
                        if (id > 200 && server.version < 0x05040000 || id > 300 && server.version >= SequeLinkServer.VERSION_55) {
                            throw new SQLException("Data source attribute " + id + " unknown to this server version", "HY092");
                        }
                    }
                    reply.putAll(request);
                } else {
                    throw new SQLException("Admin request " + kind + " refused", "08004");
                }
                body.writeInt(reply.size());
                for (Map.Entry<Integer, Object> e : reply.entrySet()) {
                    body.writeInt(e.getKey());
                    writeValue(body, e.getValue());
                }
            }
        };
    }

    private Work authenticate(DataOutputStream body) throws IOException {
        String mechanism = readString(in);
        byte[] token = readBytes(in);
        in.readInt();
        return () -> {
            if (!Arrays.asList(server.mechanisms).contains(mechanism) || !"UIDPWD".equals(mechanism)) {
                throw new SQLException("Unknown authentication mechanism " + mechanism, "28000");
            }
            DataInputStream t = new DataInputStream(new ByteArrayInputStream(token));
            Properties credentials = new Properties();
            for (int n = t.readShort(); n > 0; n--) {
                credentials.setProperty(t.readUTF(), t.readUTF());
            }
            if (!server.user.equals(credentials.getProperty("UID")) || !server.password.equals(credentials.getProperty("PWD"))) {
                throw new SQLException("Invalid user name or password", "28000");
            }
            authenticated = true;
            writeBytes(body, new byte[0]);
        };
    }

    private Work set(int ref) throws IOException {
        Map<Integer, Object> settings = new LinkedHashMap<>();
        for (int n = in.readInt(); n > 0; n--) {
            int pid = in.readInt();
            settings.put(pid, readValue(in));
        }
        return () -> {
            for (Map.Entry<Integer, Object> e : settings.entrySet()) {
                Object v = e.getValue();
                switch (ref == 0 ? e.getKey() : ref == session ? -e.getKey() : 0) {
                    case 2016:
                        if (h2 != null || !(v instanceof String) || !((String) v).matches("\\w+")) {
                            throw new SQLException("Invalid server data source " + v, "08004");
                        }
                        dataSource = (String) v;
                        break;
                    case 2034:
                        if (server.version < 0x05030000) {
                            throw new SQLException("Setting 2034 unknown to this server version", "HY092");
                        }
                        break;
                    case 2022: break;
                    case 2021:
                        if (!Integer.valueOf(0).equals(v)) {
                            throw new SQLException("Invalid unlock value", "HY024");
                        }
                        break;
                    case -11103: session(ref).setAutoCommit((Integer) v == 1); break;
                    case -11128: setCatalog((String) v); break;
                    case -11167: session(ref).setTransactionIsolation((Integer) v); break;
                    default: throw new SQLException("Setting " + e.getKey() + " not supported", "HY092");
                }
            }
        };
    }

    private Work get(int ref, DataOutputStream body) throws IOException {
        int[] pids = new int[in.readInt()];
        for (int i = 0; i < pids.length; i++) {
            pids[i] = in.readInt();
        }
        return () -> {
            for (int pid : pids) {
                if (ref == 0 && pid == 2035) {
                    writeValue(body, -1);
                    continue;
                }
                Connection c = session(ref);
                switch (pid) {
                    case 11103: writeValue(body, c.getAutoCommit() ? 1 : 0); break;
                    case 11128: writeValue(body, c.getCatalog()); break;
                    case 11129: writeValue(body, c.getMetaData().getUserName()); break;
                    case 11148: writeValue(body, server.hasCatalogs ? 1 : 0); break;
                    case 11026: case 11029: writeValue(body, 1); break;
                    case 11027: writeValue(body, "_ROWID_"); break;
                    case 11277: writeValue(body, "UTF-8"); break;
                    case 11404: writeValue(body, 1); break;
                    case 11167: writeValue(body, c.getTransactionIsolation()); break;
                    case 11168: {
                        int mask = 0;
                        for (int level = 1; level <= 8; level <<= 1) {
                            mask |= c.getMetaData().supportsTransactionIsolationLevel(level) ? level : 0;
                        }
                        writeValue(body, mask);
                        break;
                    }
                    default: throw new SQLException("Setting " + pid + " not supported", "HY092");
                }
            }
        };
    }

    private Connection open(String database) throws SQLException {
        Connection c = DriverManager.getConnection("jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1", server.user, server.password);
        server.catalogs.put(c.getCatalog(), database);
        return c;
    }

    private void openSession(boolean autoCommit, DataOutputStream body) throws SQLException, IOException {
        if (h2 != null) {
            throw new SQLException("Session already open", "08002");
        }
        h2 = open(dataSource);

        h2.setAutoCommit(autoCommit);
        try (Statement s = h2.createStatement()) {
            s.execute("CREATE ALIAS IF NOT EXISTS SL_DIVIDE FOR 'sequelink.SequeLinkServer.divide'");
        }
        session = server.nextSession.incrementAndGet();
        server.sessions.put(session, this);
        body.writeInt(session);
        body.writeByte(2);
        for (int[] items : new int[][] {SspStatement.CURSOR_ITEMS, SspStatement.PARAMETER_ITEMS}) {
            body.writeInt(items.length);
            for (int id : items) {
                body.writeInt(id);
            }
        }
    }

    /** Switches the session to the database of another catalog, keeping its settings. */
    private void setCatalog(String catalog) throws SQLException {
        Connection c = h2();
        if (catalog.equalsIgnoreCase(c.getCatalog())) {
            return;
        }
        String database = server.catalogs.get(catalog.toUpperCase());
        if (database == null) {
            throw new SQLException("Catalog " + catalog + " not found", "3D000");
        }
        Connection next = open(database);
        next.setAutoCommit(c.getAutoCommit());
        next.setTransactionIsolation(c.getTransactionIsolation());
        c.close();
        h2 = next;
        savepoints.clear();
    }

    private Work savepoint(int ref) throws IOException {
        int op = in.readByte();
        String name = readString(in);
        return () -> {
            Connection c = session(ref);
            if (op == 1) {
                savepoints.put(name, c.setSavepoint(name));
                return;
            }
            Savepoint savepoint = savepoints.remove(name);
            if (savepoint == null) {
                throw new SQLException("Savepoint " + name + " not found", "3B001");
            } else if (op == 2) {
                c.releaseSavepoint(savepoint);
            } else {
                c.rollback(savepoint);
            }
        };
    }

    /** A locator for a fetched CLOB (String) or BLOB (bytes) value: {locator, length}. */
    long[] locator(Object value) {
        boolean chars = value instanceof String;
        Lob lob = new Lob(chars, new StringBuilder(chars ? (String) value : new String((byte[]) value, StandardCharsets.ISO_8859_1)));
        long id = lobs.size() + 1L;
        lobs.put(id, lob);
        return new long[] {id, lob.data().length()};
    }

    private Work lob(int ref, DataOutputStream body) throws IOException {
        int op = in.readByte();
        long locator = in.readLong();
        long pos = op == 2 || op == 3 || op == 4 ? in.readLong() : 0;
        int length = op == 2 ? in.readInt() : 0;
        byte[] bytes = op == 3 || op == 5 ? readBytes(in) : null;
        long start = op == 5 ? in.readLong() : 0;
        return () -> {
            session(ref);
            Lob lob = lobs.get(locator);
            if (lob == null) {
                throw new SQLException("No LOB " + locator, "HY000");
            }
            StringBuilder data = lob.data();
            int from = (int) Math.min(Math.max(pos - 1, 0), data.length());
            switch (op) {
                case 1: body.writeLong(data.length()); break;
                case 2: writeBytes(body, data.substring(from, (int) Math.min(from + (long) length, data.length())).getBytes(lob.charset())); break;
                case 3: {
                    String s = new String(bytes, lob.charset());
                    data.replace(from, Math.min(from + s.length(), data.length()), s);
                    body.writeInt(s.length());
                    break;
                }
                case 4: data.setLength((int) Math.min(pos, data.length())); break;
                default: {
                    int found = data.indexOf(new String(bytes, lob.charset()), (int) Math.max(start - 1, 0));
                    body.writeLong(found < 0 ? -1 : found + 1);
                }
            }
        };
    }

    /** An XA branch: its work runs on an H2 session of its own, which a prepared branch keeps until commit or rollback. */
    static final class Branch {
        final int format;
        final byte[] gtrid;
        final byte[] bqual;
        final Connection h2;
        final SspConnection owner;
        boolean prepared;

        Branch(int format, byte[] gtrid, byte[] bqual, Connection h2, SspConnection owner) {
            this.format = format;
            this.gtrid = gtrid;
            this.bqual = bqual;
            this.h2 = h2;
            this.owner = owner;
        }
    }

    private static SQLException xaError(int code) {
        return new SQLException("XA error " + code, "HY000", code);
    }

    private Work xa(int ref, DataOutputStream body) throws IOException {
        int op = in.readByte();
        int format = in.readInt();
        byte[] gtrid = readBytes(in);
        byte[] bqual = readBytes(in);
        int flags = in.readInt();
        return () -> {
            session(ref);
            String key = format + Arrays.toString(gtrid) + Arrays.toString(bqual);
            Branch branch = server.branches.get(key);
            List<Branch> recovered = new ArrayList<>();
            if (op >= 3 && op <= 8 && op != 4 && branch == null && (op != 3 || (flags & (XAResource.TMJOIN | XAResource.TMRESUME)) != 0)) {
                throw xaError(XAException.XAER_NOTA);
            }
            switch (op) {
                case 1: xaOpen = true; break;
                case 2: xaOpen = false; break;
                case 3:
                    if (!xaOpen || associated != null || branch != null && (branch.prepared || flags == XAResource.TMNOFLAGS)) {
                        throw xaError(branch != null && flags == XAResource.TMNOFLAGS ? XAException.XAER_DUPID : XAException.XAER_PROTO);
                    }
                    if (branch == null) {
                        branch = new Branch(format, gtrid, bqual, open(dataSource), this);
                        branch.h2.setAutoCommit(false);
                        server.branches.put(key, branch);
                    }
                    associated = branch;
                    sessionH2 = h2;
                    h2 = branch.h2;
                    break;
                case 4:
                    if (branch == null || branch != associated) {
                        throw xaError(XAException.XAER_NOTA);
                    }
                    associated = null;
                    h2 = sessionH2;
                    break;
                case 5:
                case 6:
                    if (branch == associated || op == 6 && (flags == 1) == branch.prepared) {
                        throw xaError(XAException.XAER_PROTO);
                    }
                    branch.prepared = op == 5;
                    if (op == 6) {
                        server.branches.remove(key);
                        branch.h2.commit();
                        branch.h2.close();
                    }
                    break;
                case 7:
                case 8:
                    if (branch == associated) {
                        throw xaError(XAException.XAER_PROTO);
                    }
                    server.branches.remove(key);
                    branch.h2.rollback();
                    branch.h2.close();
                    break;
                default:
                    for (Branch b : server.branches.values()) {
                        if (b.prepared) {
                            recovered.add(b);
                        }
                    }
            }
            body.writeInt(XAResource.XA_OK);
            body.writeInt(recovered.size());
            for (Branch b : recovered) {
                body.writeInt(b.format);
                writeBytes(body, b.gtrid);
                writeBytes(body, b.bqual);
            }
        };
    }

    /** Cancels what a statement of a session (of any connection) runs. */
    private Work cancel(int ref) throws IOException {
        int target = in.readInt();
        return () -> {
            SspConnection c = server.sessions.get(target);
            SspStatement statement = c == null ? null : c.statements.get(ref);
            if (statement == null) {
                throw new SQLException("No statement " + ref + " in session " + target, "HY010");
            }
            statement.cancel();
        };
    }

    private Work batch(int ref, DataOutputStream body, List<SQLException> errors) throws IOException {
        String[] sql = new String[in.readInt()];
        for (int i = 0; i < sql.length; i++) {
            sql[i] = readString(in);
        }
        return () -> {
            List<Integer> counts = new ArrayList<>();
            try (Statement s = session(ref).createStatement()) {
                for (String text : sql) {
                    if (s.execute(text)) {
                        throw new SQLException("A batch statement returned a result set", "07000");
                    }
                    counts.add(s.getUpdateCount());
                }
            } catch (SQLException e) {
                errors.add(e);
            }
            body.writeInt(counts.size());
            for (int count : counts) {
                body.writeInt(count);
            }
        };
    }

    private Map<Integer, Object> readAttributes() throws IOException {
        Map<Integer, Object> attributes = new LinkedHashMap<>();
        for (int n = in.readInt(); n > 0; n--) {
            int id = in.readInt();
            attributes.put(id, readValue(in));
        }
        return attributes;
    }

    static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    static String readString(DataInputStream in) throws IOException {
        byte[] bytes = readBytes(in);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    static Object readValue(DataInputStream in) throws IOException {
        int tag = in.readUnsignedByte();
        switch (tag) {
            case 0: return null;
            case 1: return in.readInt();
            case 2: return readString(in);
            case 3: return readBytes(in);
            case 4: {
                String[] strings = new String[in.readInt()];
                for (int i = 0; i < strings.length; i++) {
                    strings[i] = readString(in);
                }
                return strings;
            }
            default: throw new IOException("unknown value tag " + tag);
        }
    }

    static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        if (bytes == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    static void writeString(DataOutputStream out, String s) throws IOException {
        writeBytes(out, s == null ? null : s.getBytes(StandardCharsets.UTF_8));
    }

    static void writeValue(DataOutputStream out, Object v) throws IOException {
        if (v == null) {
            out.writeByte(0);
        } else if (v instanceof Integer) {
            out.writeByte(1);
            out.writeInt((Integer) v);
        } else if (v instanceof String) {
            out.writeByte(2);
            writeString(out, (String) v);
        } else if (v instanceof byte[]) {
            out.writeByte(3);
            writeBytes(out, (byte[]) v);
        } else {
            String[] strings = (String[]) v;
            out.writeByte(4);
            out.writeInt(strings.length);
            for (String s : strings) {
                writeString(out, s);
            }
        }
    }
}
