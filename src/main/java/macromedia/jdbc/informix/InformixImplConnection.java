package macromedia.jdbc.informix;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Properties;

import macromedia.informixutil.ByteSource;
import macromedia.informixutil.CharacterConverter;
import macromedia.informixutil.DataReader;
import macromedia.informixutil.DataWriter;
import macromedia.informixutil.UtilException;
import macromedia.jdbc.base.ImplConnection;
import macromedia.jdbc.base.ImplStatement;
import macromedia.jdbc.informix.sqli.SqliContext;
import macromedia.jdbc.informix.sqli.SqliStatement;
import macromedia.jdbc.informixbase.BaseExceptions;
import macromedia.jdbc.informixbase.BaseImplConnection;

/**
 * An SQLI session: the socket, the login and the session settings. Reads the connection
 * properties host, port, InformixServer, DatabaseName, user and password.
 */
public class InformixImplConnection extends BaseImplConnection implements ImplConnection {

    /** The character set named at login: the one CharacterConverter converts. */
    private static final String CHARSET = "8859-1";

    public int defaultBufferSize = 4096;
    public int serverType;
    public int serverVersion;
    public boolean transactionLogging;
    public boolean autoCommit = true;
    public String columnEncoding = CHARSET;
    public CharacterConverter columnConverter = new CharacterConverter();

    private final Socket socket;
    private final SqliContext context;
    private final SqliStatement control;

    public InformixImplConnection(Properties properties) throws SQLException {
        implementation = new InformixImplementation();
        BaseExceptions exceptions = new BaseExceptions("/macromedia/jdbc/informix/Informix.properties");
        String serverName = properties.getProperty("InformixServer", "");
        try {
            // A missing or non-numeric port throws NumberFormatException, which is reported as
            // 08001 in the same way as a socket failure.
            socket = new Socket(properties.getProperty("host"), Integer.parseInt(properties.getProperty("port")));
            context = new SqliContext(this, new DataReader(new ByteSource(new BufferedInputStream(socket.getInputStream()))),
                    new DataWriter(socket.getOutputStream()), exceptions, columnConverter, serverName);
        } catch (IOException | NumberFormatException e) {
            throw new SQLException("Cannot connect to " + properties.getProperty("host") + ":"
                    + properties.getProperty("port") + ": " + e.getMessage(), "08001", e);
        }
        try {
            // A failed login closes the socket before the error is passed on, so a connection that
            // never logged in leaves nothing open.
            login(properties.getProperty("user", ""), properties.getProperty("password", ""), serverName,
                    properties.getProperty("DatabaseName", ""));
        } catch (SQLException e) {
            closeSocket();
            throw e;
        } catch (UtilException e) {
            closeSocket();
            throw exceptions.convert(e);
        }
        // The control statement has no cursor state and is made only after login succeeds.
        control = new SqliStatement(context, null);
    }

    /**
     * Login: a session header (u16 total length, u8 1 connect, u8 60 SQLI, u16 0), then short 100,
     * short 101, user, password, server, database and character set as CHAR strings, short 127. The
     * reply has the same header (u8 2 accepted, 3 rejected), short 100, short 101, short sqlcode,
     * short isam code, the version text, short server type, short server version, short database
     * flags (1 logging, 2 ANSI), short 127.
     */
    private void login(String user, String password, String serverName, String database)
            throws SQLException, UtilException {
        // The body is built in memory first because the header must carry the total length before
        // it.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataWriter out = new DataWriter(body);
        out.writeShort(100);
        out.writeShort(101);
        for (String text : new String[] {user, password, serverName, database, CHARSET}) {
            byte[] b = columnConverter.toBytes(text);
            out.writeShort(b.length);
            out.writeBytes(b);
            // Each string is padded to an even length, the same rule writeQuery and readChars
            // follow.
            if (b.length % 2 == 1) {
                out.writeByte(0);
            }
        }
        out.writeShort(127);
        out.flush();
        DataWriter writer = context.getWriter();
        // The 6 counts the header itself (u16, u8, u8, u16), so a 40-byte body is sent with the
        // length 46.
        writer.writeShort(6 + body.size());
        writer.writeByte(1);
        writer.writeByte(60);
        writer.writeShort(0);
        writer.writeBytes(body.toByteArray());
        writer.flush();

        DataReader reader = context.getReader();
        // The 10 bytes are the 6-byte header plus the two shorts.
        reader.skip(10); // the header, short 100, short 101
        int sqlcode = reader.readShort();
        // The ISAM code is read only to reach the next field.
        reader.readShort();
        if (sqlcode != 0) {
            throw context.exceptions.generate(sqlcode, new String[] {serverName},
                    sqlcode == -951 || sqlcode == -952 ? "28000" : "08004", sqlcode);
        }
        context.readChars(); // the version text
        serverType = reader.readShort();
        serverVersion = reader.readShort();
        // Only the logging bit is kept, so the ANSI flag (2) is ignored.
        transactionLogging = (reader.readShort() & 1) != 0;
        reader.readShort(); // 127
    }

    /** A new statement of this session. */
    public SqliStatement newStatement() {
        return new SqliStatement(context, new InformixCursorState());
    }

    /**
     * A DATABASE statement has opened another database: a transaction the connection keeps open
     * (autocommit off) is started again there.
     */
    public void cursorOpened() throws SQLException {
        if (!autoCommit) {
            control.startTransaction();
        }
    }

    @Override
    public ImplStatement createImplStatement() {
        return new InformixImplStatement(this);
    }

    @Override
    public void setAutoCommit(boolean on) throws SQLException {
        if (on) {
            // Turning autocommit on commits the open transaction and does not start another.
            control.commit();
            autoCommit = true;
        } else {
            autoCommit = false;
            control.startTransaction();
        }
    }

    @Override
    public void commit() throws SQLException {
        control.commit();
        // With autocommit off, a new transaction is started right after each commit or rollback,
        // so the connection always has one open.
        if (!autoCommit) {
            control.startTransaction();
        }
    }

    @Override
    public void rollback() throws SQLException {
        control.rollback();
        if (!autoCommit) {
            control.startTransaction();
        }
    }

    @Override
    public void close() throws SQLException {
        try {
            control.freeStatement();
        } finally {
            // These steps run even when freeing fails; once the session is marked ended, later
            // requests fail in beginRequest instead of writing to a closed socket.
            context.endSession();
            closeSocket();
        }
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException e) {
            // the session is over either way
        }
    }
}
