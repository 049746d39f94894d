package macromedia.jdbc.db2.drda;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import macromedia.db2util.UtilCharConverter;
import macromedia.db2util.UtilException;
import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.jdbc.db2base.DB2ConnectionBase;
import macromedia.jdbc.db2base.DB2ErrorFactory;
import macromedia.jdbc.db2base.ReplyListener;

/**
 * The DRDA session: the socket, the handshake (EXCSAT, ACCSEC, SECCHK, ACCRDB) that settles on
 * SQLAM level 7 with user id and password security, the levels and byte order the server answers
 * with, the CCSID converters, and the reader and writer the requests go through.
 */
public class DrdaConnection {

    // DDM code points of the handshake
    static final int EXCSAT = 0x1041, EXCSATRD = 0x1443, ACCSEC = 0x106D, ACCSECRD = 0x14AC;
    static final int SECCHK = 0x106E, SECCHKRM = 0x1219, ACCRDB = 0x2001, ACCRDBRM = 0x2201;
    static final int EXTNAM = 0x115E, SRVNAM = 0x116D, SRVRLSLV = 0x115A, SRVCLSNM = 0x1147;
    static final int MGRLVLLS = 0x1404, AGENT = 0x1403, SQLAM = 0x2407, RDB = 0x240F, SECMGR = 0x1440, CMNTCPIP = 0x1474;
    static final int SECMEC = 0x11A2, SECTKN = 0x11DC, SECCHKCD = 0x11A4, USRID = 0x11A0, PASSWORD = 0x11A1;
    static final int RDBNAM = 0x2110, RDBACCCL = 0x210F, PRDID = 0x112E, TYPDEFNAM = 0x002F, TYPDEFOVR = 0x0035;
    static final int CCSIDSBC = 0x119C, CCSIDMBC = 0x119E, CRRTKN = 0x2135, PKGDFTCST = 0x2125, RDBINTTKN = 0x2103;
    /** The SQL application manager level asked for, and the manager levels sent with it. */
    static final int SQLAM_LEVEL = 7;
    static final int[] MANAGER_LEVELS = { AGENT, 7, SQLAM, SQLAM_LEVEL, RDB, 7, SECMGR, 7, CMNTCPIP, 5 };
    /** SECMEC user id and password. */
    static final int USRIDPWD = 3;
    /**
     * PRDID of this requester. Derby's Network Server serves only requesters whose PRDID names its
     * own client (DNC); level 10.1.0 keeps off the extensions of later levels (session data,
     * booleans, UDTs, nanosecond timestamps).
     */
    static final String PRODUCT_ID = "DNC10010";
    /** Requests are written big-endian (DrdaOutputBuffer) and their strings in UTF-8. */
    static final String REQUEST_TYPEDEF = "QTDSQLASC";
    static final int REQUEST_CCSID = 1208;

    public final DrdaConstants messages = new DrdaConstants();
    public DB2ErrorFactory errorFactory;
    public DB2ErrorFactory exceptions;
    public DB2ErrorFactory errors;
    public DB2ErrorFactory exceptionMapper;
    public DB2ConnectionBase baseConnection;
    public DB2ImplConnection transactionState;
    public String databaseName;
    /** The SQLAM level both sides settled on. */
    public int protocolLevel;
    /** PRDID of the server, e.g. QSQ for DB2 for i. */
    public String productId = "";
    /** Numbers in replies are big-endian (TYPDEFNAM other than QTDSQLX86). */
    public boolean nativeEncoding = true;
    public Socket socket;
    public int receiveBufferSize = 32767;
    public boolean traceEnabled;
    public boolean cursorsCloseOnCommit;
    public DrdaReader activeReader;
    public DrdaStatementReply reader;
    public DrdaOutputBuffer writer;
    /** Encrypted DSSes are not negotiated: these codecs refuse them (7019). */
    public final DrdaDecompressor compressor = new DrdaDecompressor(this, 0);
    public final DrdaDecompressor decompressor = new DrdaDecompressor(this, 1);
    public final Converters converters = new Converters();
    /** EBCDIC for DDM names (no UNICODEMGR is asked for); the others follow TYPDEFOVR. */
    public UtilCharConverter nameConverter = converters.forCcsid("500");
    public UtilCharConverter sbcsConverter = converters.forCcsid(Integer.toString(REQUEST_CCSID));
    public UtilCharConverter dbcsConverter = sbcsConverter;
    public UtilCharConverter mbcsConverter = sbcsConverter;
    public UtilCharConverter singleConverter = sbcsConverter;
    public UtilCharConverter mixedConverter = sbcsConverter;
    public final Sections sectionManager = new Sections();
    /** Requests followed within the unit of work; emptied before a commit or rollback is sent. */
    public final List<DrdaReplyProcessor> tracker = new ArrayList<>();

    public DrdaConnection(DB2ImplConnection connection) {
        baseConnection = connection;
        transactionState = connection;
        errorFactory = exceptions = errors = exceptionMapper = connection.exceptions;
    }

    /** Opens the socket and runs the handshake; a refusal comes back from the reply parser. */
    public void open(String host, int port, String user, String password, String database) throws SQLException {
        databaseName = database;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port));
            socket.setTcpNoDelay(true);
        } catch (IOException e) {
            throw exceptions.create(7020, new String[] { host + ":" + port, String.valueOf(e.getMessage()) }, "08001");
        }
        writer = new DrdaOutputBuffer(this, nameConverter);
        reader = new DrdaStatementReply(nameConverter, this);
        Handshake replies = new Handshake(transactionState);
        try {
            int dss = begin(EXCSAT);
            scalar(EXTNAM, "macromedia.jdbc.db2");
            int levels = writer.reserveAndWriteShort((short) MGRLVLLS);
            for (int level : MANAGER_LEVELS) {
                writer.writeShort(level);
            }
            writer.finishSegment(levels);
            end(dss);
            replies.exchange();
            if (protocolLevel < 1) {
                throw exceptions.create(7006);
            }

            dss = begin(ACCSEC);
            scalar(SECMEC, USRIDPWD);
            scalar(RDBNAM, rdbName());
            end(dss);
            replies.exchange();
            if (!replies.offered.contains(USRIDPWD)) {
                throw exceptions.create(7017, new String[] { Integer.toString(USRIDPWD), replies.offered.toString() }, "08004");
            }

            dss = begin(SECCHK);
            scalar(SECMEC, USRIDPWD);
            scalar(RDBNAM, rdbName());
            scalar(USRID, user);
            int pw = writer.reserveAndWriteShort((short) PASSWORD);
            writer.writeSecureString(password);
            writer.finishSegment(pw);
            end(dss);
            replies.exchange();

            dss = begin(ACCRDB);
            scalar(RDBNAM, rdbName());
            scalar(RDBACCCL, SQLAM);
            scalar(PRDID, PRODUCT_ID);
            scalar(TYPDEFNAM, REQUEST_TYPEDEF);
            int ovr = writer.reserveAndWriteShort((short) TYPDEFOVR);
            scalar(CCSIDSBC, REQUEST_CCSID);
            scalar(CCSIDMBC, REQUEST_CCSID);
            writer.finishSegment(ovr);
            correlationToken();
            end(dss);
            replies.exchange();
            nativeEncoding = reader.nativeEncoding;
            singleConverter = sbcsConverter;
            mixedConverter = mbcsConverter;
        } catch (SQLException e) {
            close();
            throw e;
        } catch (UtilException e) {
            close();
            throw exceptions.wrap(e);
        }
    }

    /**
     * CRRTKN names the unit of work: this end of the socket (the last 4 address bytes and the port,
     * in hex, 13 characters) and 6 bytes of the time.
     */
    private void correlationToken() throws UtilException {
        byte[] address = socket.getLocalAddress().getAddress();
        StringBuilder name = new StringBuilder();
        for (int i = address.length - 4; i < address.length; i++) {
            name.append(String.format("%02X", address[i]));
        }
        name.append(String.format(".%04X", socket.getLocalPort()));
        long now = System.currentTimeMillis();
        int at = writer.reserveAndWriteShort((short) CRRTKN);
        writer.writeString(name.toString());
        writer.writeShort((int) (now >>> 32));
        writer.writeInt((int) now);
        writer.finishSegment(at);
    }

    /** RDBNAM is at least 18 characters, padded with blanks. */
    private String rdbName() {
        return String.format("%-18s", databaseName);
    }

    private int begin(int command) throws UtilException {
        int dss = writer.beginPacket((short) 1, (short) 0, 1);
        writer.reserveAndWriteShort((short) command);
        return dss;
    }

    /** Closes the command begun at dss (its length slot follows the 6-byte DSS header). */
    private void end(int dss) throws UtilException {
        writer.finishSegment(dss + 6);
        writer.writeBlockLength(dss);
    }

    private void scalar(int codePoint, String value) throws UtilException {
        int at = writer.reserveAndWriteShort((short) codePoint);
        writer.writeString(value);
        writer.finishSegment(at);
    }

    private void scalar(int codePoint, int value) throws UtilException {
        int at = writer.reserveAndWriteShort((short) codePoint);
        writer.writeShort(value);
        writer.finishSegment(at);
    }

    public Socket getSocket() {
        return socket;
    }

    /** 0 for the big-endian type definitions, 1 for QTDSQLX86 (little-endian). */
    public byte parseTypeDefName(String name) {
        return (byte) ("QTDSQLX86".equals(name.trim()) ? 1 : 0);
    }

    public boolean isISeries() {
        return productId.startsWith("QSQ");
    }

    /** Whether cursors stay open on the server after their last row. */
    public boolean keepsCursorsOpen() {
        return transactionState.keepCursors;
    }

    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** Reads the handshake replies: each reply message's parameters come as items of their own. */
    private final class Handshake extends DrdaReplyProcessor {

        final List<Integer> offered = new ArrayList<>();

        Handshake(DB2ImplConnection connection) {
            super(connection, DrdaConnection.this, DrdaConnection.this.reader, DrdaConnection.this.writer);
        }

        void exchange() throws SQLException {
            finishRequest();
            processReplies(baseConnection.readOptions);
        }

        @Override
        public boolean handleReply(int length, int codePoint, ReplyListener listener) throws SQLException {
            try {
                switch (codePoint) {
                    case EXCSATRD:
                    case ACCSECRD:
                    case SECCHKRM:
                    case ACCRDBRM:
                        return true;
                    case MGRLVLLS:
                        for (int left = length - 4; left > 0; left -= 4) {
                            int manager = stream.readShort() & 0xFFFF;
                            int level = stream.readShort();
                            if (manager == SQLAM) {
                                protocolLevel = Math.min(level, SQLAM_LEVEL);
                            }
                        }
                        return true;
                    case SECMEC:
                        for (int left = length - 4; left > 0; left -= 2) {
                            offered.add((int) stream.readShort());
                        }
                        return true;
                    case SECCHKCD:
                        int check = stream.readUnsignedByte();
                        if (check != 0 && pendingError == null) {
                            pendingError = exceptions.create(7016, new String[] { Integer.toString(check) }, "28000");
                        }
                        return true;
                    case PRDID:
                        productId = stream.readStringLocal(length - 4);
                        return true;
                    case EXTNAM:
                    case SRVNAM:
                    case SRVRLSLV:
                    case SRVCLSNM:
                    case SECTKN:
                    case CRRTKN:
                    case USRID:
                    case PKGDFTCST:
                    case RDBINTTKN:
                        stream.skipBytes(length - 4);
                        return true;
                    default:
                        return super.handleReply(length, codePoint, listener);
                }
            } catch (UtilException e) {
                throw exceptions.wrap(e);
            }
        }
    }

    /** Converters by CCSID, made once each. */
    public static final class Converters {

        private final Map<String, UtilCharConverter> byCcsid = new HashMap<>();

        public synchronized UtilCharConverter forCcsid(String ccsid) {
            return byCcsid.computeIfAbsent(ccsid, c -> new UtilCharConverter(Charset.forName(charsetName(c))));
        }

        private static String charsetName(String ccsid) {
            switch (ccsid) {
                case "1208": return "UTF-8";
                case "1200":
                case "13488": return "UTF-16BE";
                case "367": return "US-ASCII";
                case "819": return "ISO-8859-1";
                case "1252": return "windows-1252";
                default: return "IBM" + ccsid;
            }
        }
    }

    /** Numbers the sections of the dynamic packages. */
    public static final class Sections {

        private int last;

        /** The next free section; holdable and scrollable cursors share the numbering. */
        public synchronized int allocateSection(boolean hold, boolean scroll) throws SQLException {
            return ++last;
        }
    }
}
