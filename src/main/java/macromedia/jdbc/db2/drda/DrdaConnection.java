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

import macromedia.db2util.ByteStore;
import macromedia.db2util.LobValue;
import macromedia.db2util.UtilCharConverter;
import macromedia.db2util.UtilException;
import macromedia.db2util.ValueConverter;
import macromedia.jdbc.db2.DB2BaseStatement;
import macromedia.jdbc.db2.DB2ColumnMetaData;
import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.jdbc.db2.PackageBinder;
import macromedia.jdbc.db2.drda.datatypes.*;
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
    /**
     * Pairs of manager code point and level, written in this order inside MGRLVLLS; the level
     * asked for SQLAM may be lowered by the reply.
     */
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
    /**
     * Converters.charsetName maps 1208 to UTF-8; every converter below starts from the one made
     * for it.
     */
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
    /**
     * mbcsConverter and the others start as this same object; settle reassigns the aliases only
     * from it and mbcsConverter.
     */
    public ValueConverter sbcsConverter = converters.forCcsid(Integer.toString(REQUEST_CCSID));
    public ValueConverter dbcsConverter = sbcsConverter;
    public ValueConverter mbcsConverter = sbcsConverter;
    public ValueConverter singleConverter = sbcsConverter;
    public ValueConverter mixedConverter = sbcsConverter;
    /** Request strings (SQL text) are encoded in the CCSID the ACCRDB declared. */
    public final ValueConverter converter = sbcsConverter;
    public final ValueConverter sqlConverter = sbcsConverter;
    public final ValueConverter xmlConverter = sbcsConverter;
    /** The converters the column types take once the server named its CCSIDs (see settle). */
    public ValueConverter defaultConverter, valueAccessor, charConverter, charDecoder, charEncoder, charParamDecoder, charParamEncoder;
    public ValueConverter sbcsEncoder, sbcsDecoder, sbcsByteEncoder, mbcsEncoder, mbcsDecoder, mbcsByteEncoder;
    /** FOR BIT DATA and CCSID 65535 values are bytes: no converter. */
    public ValueConverter byteConverter, binaryConverter, bitDataEncoder, bitDataDecoder;
    public final Converters converterCache = converters;
    /** The CCSID names the types report. */
    public final String dbName = Integer.toString(REQUEST_CCSID), sqlName = dbName;
    public final int ccsid = REQUEST_CCSID, defaultCcsid = REQUEST_CCSID;
    /** Names the package and numbers the section each statement runs in (set once the connection has it). */
    public PackageBinder sectionManager, sections;
    /**
     * Binding: the C (CALL) packages are left out; the level of the packages the catalog check
     * counts (8: a second group); an agent switch around the bind. Off on the servers served here.
     */
    public boolean skipCallPackages, requiresAgentSwitch;
    public int packageVersionLevel;
    /** The SQLAM level under the names the statement files use. */
    public int protocolVersion, serverLevel, managerLevel;
    /** 3 a DB2 for z/OS (PRDID DSN), 8 a DB2 for i (QSQ), 0 any other server. */
    public int serverType;
    /** The server's version, where its PRDID tells it; 0 when unknown. */
    public int serverVersion;
    /** The product family as a number; 0 when the PRDID names none this driver knows. */
    public int productCode;
    /** The section a reply names (statement replies keep their own). */
    public int currentSection;
    public final Options properties = new Options();
    public final Cursors cache = new Cursors();
    public final Cursors cursorFactory = cache;
    private TypeTable types;
    /** The type table under the names the statement files use. */
    public TypeTable typeMap, typeMapper, typeInfo;
    private DrdaStatementReply replayReader;
    /** Ask the server to describe input parameters (DSCSQLSTT) before they are sent. */
    public boolean describeInput = true;
    /**
     * CHAR and CHAR FOR BIT DATA parameters go as varying values (VARCHAR, VARCHAR FOR BIT DATA):
     * every server takes those, while some (Derby) read fixed-length parameters as varying data.
     */
    public boolean omitLength = true, useFallbackLocator = true;
    /**
     * Host-only and optional protocol features, all off: LOB locators and streaming, cursor and
     * reply caching, compression and encryption, extended sections, isolation clauses and
     * describes, epoch checks, commit and close rules of host servers.
     */
    public boolean useLocators, useFetchAhead, binaryStreamsAsLocators, charStreamsAsLocators,
            forceNullIndicator, skipLengthCheck, extendedLobs, cachingEnabled, cursorCacheEnabled,
            batchRequestCursors, compressionEnabled, encryptData, extendedSectionSupport, extendedIsolation,
            readOnlyClauseEnabled, describeProcedures, epochCheck, closeOnCommit, closeOnLastBlock,
            legacyColumnFlags, useLegacyDescribe, readAllDescriptors, cursorsShared;
    /** What the types leave to the session (not used by this driver). */
    public Object readers, writers, lengthCodec;
    /** Requests followed within the unit of work; emptied before a commit or rollback is sent. */
    public final List<DrdaReplyProcessor> tracker = new ArrayList<>();

    public DB2ConnectionBase owner;
    public DB2ImplConnection implConnection;

    public DrdaConnection(DB2ImplConnection connection) {
        // Each group of fields holds one object under several names: the connection under four,
        // its error factory under four.
        baseConnection = owner = connection;
        transactionState = implConnection = connection;
        errorFactory = exceptions = errors = exceptionMapper = connection.exceptions;
    }

    /** Opens the socket and runs the handshake; a refusal comes back from the reply parser. */
    public void open(String host, int port, String user, String password, String database) throws SQLException {
        // Kept before connecting; rdbName pads it for every command that follows.
        databaseName = database;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port));
            // Nagle's algorithm is turned off so the small handshake commands go out at once
            // instead of waiting to be coalesced.
            socket.setTcpNoDelay(true);
        } catch (IOException e) {
            // A failed connect maps to 7020 with SQLSTATE 08001; a null IO message appears as the
            // text null.
            throw exceptions.create(7020, new String[] { host + ":" + port, String.valueOf(e.getMessage()) }, "08001");
        }
        // The writer and reader must exist before Handshake is built, since its constructor takes
        // them from these fields.
        writer = new DrdaOutputBuffer(this, nameConverter);
        reader = new DrdaStatementReply(nameConverter, this);
        Handshake replies = new Handshake(transactionState);
        try {
            // The manager levels are written between reserveAndWriteShort and finishSegment so
            // MGRLVLLS's length slot covers all pairs.
            int dss = begin(EXCSAT);
            scalar(EXTNAM, "macromedia.jdbc.db2");
            int levels = writer.reserveAndWriteShort((short) MGRLVLLS);
            for (int level : MANAGER_LEVELS) {
                writer.writeShort(level);
            }
            writer.finishSegment(levels);
            end(dss);
            replies.exchange();
            // protocolLevel stays 0 unless the EXCSAT reply carried an SQLAM entry in MGRLVLLS;
            // without one the open fails with 7006.
            if (protocolLevel < 1) {
                throw exceptions.create(7006);
            }

            dss = begin(ACCSEC);
            scalar(SECMEC, USRIDPWD);
            scalar(RDBNAM, rdbName());
            end(dss);
            replies.exchange();
            // Only USRIDPWD is asked for; if the ACCSEC reply's SECMEC list lacks it, 7017 reports
            // the wanted and offered mechanisms with SQLSTATE 08004.
            if (!replies.offered.contains(USRIDPWD)) {
                throw exceptions.create(7017, new String[] { Integer.toString(USRIDPWD), replies.offered.toString() }, "08004");
            }

            dss = begin(SECCHK);
            scalar(SECMEC, USRIDPWD);
            scalar(RDBNAM, rdbName());
            scalar(USRID, user);
            // The password goes through writeSecureString inside its own length segment, not
            // through scalar's writeString.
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
            // TYPDEFOVR wraps both CCSID scalars; both declare 1208, so single- and mixed-byte
            // request strings are UTF-8.
            scalar(CCSIDSBC, REQUEST_CCSID);
            scalar(CCSIDMBC, REQUEST_CCSID);
            writer.finishSegment(ovr);
            // The correlation token is the last parameter of the ACCRDB command.
            correlationToken();
            end(dss);
            replies.exchange();
            // Byte order is taken from what the reader saw in the ACCRDB reply, before settle
            // derives the rest.
            nativeEncoding = reader.nativeEncoding;
            singleConverter = sbcsConverter;
            mixedConverter = mbcsConverter;
            settle();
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
        // The last four address bytes are all of an IPv4 address or the low four of an IPv6 one.
        // Formatter prints a negative byte unsigned, so -1 gives FF and each byte is two digits.
        byte[] address = socket.getLocalAddress().getAddress();
        StringBuilder name = new StringBuilder();
        for (int i = address.length - 4; i < address.length; i++) {
            name.append(String.format("%02X", address[i]));
        }
        // %04X gives four digits for any port up to 65535: port 50000 gives .C350, and with the 8
        // address digits the name is 13 characters.
        name.append(String.format(".%04X", socket.getLocalPort()));
        long now = System.currentTimeMillis();
        int at = writer.reserveAndWriteShort((short) CRRTKN);
        writer.writeString(name.toString());
        // The 6 time bytes: the low 16 bits of the high word, then the low 32 bits of the
        // milliseconds.
        writer.writeShort((int) (now >>> 32));
        writer.writeInt((int) now);
        writer.finishSegment(at);
    }

    /** RDBNAM is at least 18 characters, padded with blanks. */
    private String rdbName() {
        // %-18s pads on the right but never cuts, so a longer name goes out whole; a null name
        // prints as null.
        return String.format("%-18s", databaseName);
    }

    private int begin(int command) throws UtilException {
        // Each command opens its own DSS and reserves its length slot; end fills both.
        int dss = writer.beginPacket((short) 1, (short) 0, 1);
        writer.reserveAndWriteShort((short) command);
        return dss;
    }

    /** Closes the command begun at dss (its length slot follows the 6-byte DSS header). */
    private void end(int dss) throws UtilException {
        // The command's length is finished first, then the DSS length at dss.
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

    /**
     * Takes what the handshake settled: the level under all its names, the server type from the
     * PRDID, the converters of the CCSIDs the server named, and the column types made with them.
     */
    private void settle() {
        // Every level alias takes the negotiated level, which the MGRLVLLS handler caps at
        // SQLAM_LEVEL.
        protocolVersion = serverLevel = managerLevel = protocolLevel;
        // A PRDID starting with DSN gives 3, with QSQ gives 8, anything else 0.
        serverType = productId.startsWith("DSN") ? 3 : productId.startsWith("QSQ") ? 8 : 0;
        defaultConverter = valueAccessor = sbcsEncoder = sbcsDecoder = sbcsByteEncoder = sbcsConverter;
        mbcsEncoder = mbcsDecoder = mbcsByteEncoder = mbcsConverter;
        charConverter = charDecoder = charEncoder = charParamDecoder = charParamEncoder = mbcsConverter;
        // Built last: TypeTable's valueConverter copies mixedConverter when constructed, so open
        // must set mixedConverter before settle runs.
        types = typeMap = typeMapper = typeInfo = new TypeTable();
    }

    /** The column type of an FD:OCA type code (even or odd). */
    public DrdaType getDataType(int code) {
        // types is set only by settle at the end of open; a lookup before then has no table.
        return types.getDataType(code);
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * A reader of a statement's own: replies it leaves unread when another request goes out are
     * kept in its cache (cacheRestOfChain), so cursors of several statements can be read in turn.
     */
    public DrdaReader getReader() {
        // Each call makes a new reader; none is shared with the session's own.
        return createReader();
    }

    /** A reader of its own, for data read apart from the session's replies. */
    public DrdaReader createReader() {
        return new DrdaStatementReply(nameConverter, this);
    }

    /** A reader of the replies kept in value, the first length bytes, for section. */
    public DrdaReader createReader(int section, LobValue value, int length) throws SQLException {
        // The first length bytes are copied out of the LOB into a fresh store, so the kept reader
        // reads that copy, not the LobValue.
        byte[] bytes = new byte[length];
        value.readBytes(0, bytes, 0, length);
        ByteStore store = new ByteStore(length);
        store.write(0, bytes, 0, length);
        try {
            DrdaStatementReply kept = new DrdaStatementReply(store, length, nameConverter, this);
            kept.section = section;
            return kept;
        } catch (UtilException e) {
            throw exceptions.wrap(e);
        }
    }

    /** Gives back a reader of a statement; the session's own stays open. */
    public void releaseReader(DrdaReader statementReader) throws SQLException, UtilException {
        // The session's own reader is never closed here, only other readers.
        if (statementReader != reader) {
            statementReader.close();
        }
    }

    public void releaseCursor(DrdaReader cursorReader) throws SQLException, UtilException {
        releaseReader(cursorReader);
    }

    /** A reader over the bytes of a value already read, in the server's byte order. */
    public DrdaReader replay(byte[] bytes) {
        // One replay reader is made on first use and serves every call; its byte order is reset
        // each time to the session's current one.
        if (replayReader == null) {
            replayReader = new DrdaStatementReply(nameConverter, this);
        }
        replayReader.nativeEncoding = nativeEncoding;
        return replayReader.replay(bytes);
    }

    /** The query descriptor of every open is read, not only the first after a prepare. */
    public boolean alwaysReadDescriptor() {
        return readAllDescriptors;
    }

    public boolean sharesCursors() {
        return cursorsShared;
    }

    /** CHAR columns may be longer than 254 bytes (DB2 for z/OS). */
    public boolean isExtendedLength() {
        return serverType == 3;
    }

    public boolean usesExtendedVarcharLimit() {
        return serverType == 3;
    }

    public boolean usesIntermediateVarcharLimit() {
        return serverType == 8;
    }

    /** A server below SQLAM level 7. */
    public boolean isLegacy() {
        return protocolLevel < 7;
    }

    /** A DB2 for i, which takes fewer bind options. */
    public boolean isRestrictedServer() {
        return serverType == 8;
    }

    /** XML columns come as XML from SQLAM level 8. */
    public boolean isXmlSupported() {
        return protocolLevel >= 8;
    }

    public Socket getSocket() {
        return socket;
    }

    /** 0 for the big-endian type definitions, 1 for QTDSQLX86 (little-endian). */
    public byte parseTypeDefName(String name) {
        // Trimmed first, so a blank-padded name matches; any other name gives 0.
        return (byte) ("QTDSQLX86".equals(name.trim()) ? 1 : 0);
    }

    public boolean isISeries() {
        return productId.startsWith("QSQ");
    }

    /** Whether cursors stay open on the server after their last row. */
    public boolean keepsCursorsOpen() {
        return transactionState.keepCursors;
    }

    /** Sends and reads the agent switch of a bind (requiresAgentSwitch), which no server here asks for. */
    public void sendRequests() throws SQLException {
        // Throws at once, as DrdaAgent does, so a bind needing an agent switch fails.
        throw new java.sql.SQLFeatureNotSupportedException("agent switch");
    }

    public void readReplies() throws SQLException {
        throw new java.sql.SQLFeatureNotSupportedException("agent switch");
    }

    public void close() {
        // An IOException on close is dropped, so open's failure paths rethrow their own error
        // rather than the close error.
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** Reads the handshake replies: each reply message's parameters come as items of their own. */
    private final class Handshake extends DrdaReplyProcessor {

        /**
         * SECMEC values of the ACCSEC reply, checked for USRIDPWD in open; one Handshake serves
         * every step, so the list only grows.
         */
        final List<Integer> offered = new ArrayList<>();

        Handshake(DB2ImplConnection connection) {
            super(connection, DrdaConnection.this, DrdaConnection.this.reader, DrdaConnection.this.writer);
        }

        void exchange() throws SQLException {
            // Each step sends its command and reads all its replies before the next command is
            // built.
            finishRequest();
            processReplies(baseConnection.readOptions);
        }

        @Override
        public boolean handleReply(int length, int codePoint, ReplyListener listener) throws SQLException {
            try {
                switch (codePoint) {
                    // The reply messages carry nothing read here; returning true lets their
                    // parameters arrive as items of their own.
                    case EXCSATRD:
                    case ACCSECRD:
                    case SECCHKRM:
                    case ACCRDBRM:
                        return true;
                    case MGRLVLLS:
                        // length counts the 4-byte header; each entry is a 2-byte manager code and
                        // a 2-byte level, hence steps of 4. Masking keeps a code of 0x8000 or more
                        // positive for the compare.
                        for (int left = length - 4; left > 0; left -= 4) {
                            int manager = stream.readShort() & 0xFFFF;
                            int level = stream.readShort();
                            if (manager == SQLAM) {
                                // Capped at SQLAM_LEVEL: a server offering 8 still runs at 7, so
                                // isXmlSupported stays false.
                                protocolLevel = Math.min(level, SQLAM_LEVEL);
                            }
                        }
                        return true;
                    case SECMEC:
                        // SECMEC entries are 2 bytes after the 4-byte header; length 8 yields two
                        // mechanisms.
                        for (int left = length - 4; left > 0; left -= 2) {
                            offered.add((int) stream.readShort());
                        }
                        return true;
                    case SECCHKCD:
                        int check = stream.readUnsignedByte();
                        // Only the first nonzero SECCHKCD becomes the pending error (7016,
                        // SQLSTATE 28000); later ones don't replace it.
                        if (check != 0 && pendingError == null) {
                            pendingError = exceptions.create(7016, new String[] { Integer.toString(check) }, "28000");
                        }
                        return true;
                    case PRDID:
                        // The PRDID text is the length - 4 bytes after the header; settle reads
                        // its prefix.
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
                        // Parameters not needed are skipped whole so the stream stays on the next
                        // item.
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

        private final Map<String, ValueConverter> byCcsid = new HashMap<>();

        public synchronized ValueConverter forCcsid(String ccsid) {
            // synchronized because HashMap is not thread-safe. If Charset.forName throws,
            // computeIfAbsent records nothing, so a later call tries again.
            return byCcsid.computeIfAbsent(ccsid, c -> new ValueConverter(Charset.forName(charsetName(c))));
        }

        /** The converter of a CCSID the server named; 7121 when Java has no such character set. */
        public ValueConverter getConverter(String ccsid) throws UtilException {
            // UnsupportedCharsetException and IllegalCharsetNameException both extend
            // IllegalArgumentException, so either becomes 7121.
            try {
                return forCcsid(ccsid);
            } catch (IllegalArgumentException e) {
                throw new UtilException(7121, ccsid);
            }
        }

        private static String charsetName(String ccsid) {
            // An unlisted CCSID is looked up as IBM followed by its number: 500 becomes IBM500.
            switch (ccsid) {
                case "1208": return "UTF-8";
                case "1200":
                // 1200 and 13488 both map to big-endian UTF-16.
                case "13488": return "UTF-16BE";
                case "367": return "US-ASCII";
                case "819": return "ISO-8859-1";
                case "1252": return "windows-1252";
                default: return "IBM" + ccsid;
            }
        }
    }

    /** How query blocks are asked for. */
    public static final class Options {

        /** QRYBLKSZ of an open and of each continue (Derby takes 512 bytes up to 10 MB). */
        public int queryBlockSize = 32767;
        /** 1: result columns are labelled by their names. */
        public int nameMode;
    }

    /** Makes the cursors that read the rows of an open query. */
    public final class Cursors {

        /** A cached cursor over the open query of statement: its stream, section and columns. */
        public <T> T acquire(Class<T> kind, Object statement) {
            // statement must be a DRDAStatement, or the cast throws ClassCastException. A new
            // cursor is made on every call; none is pooled here.
            DRDAStatement open = (DRDAStatement) statement;
            DrdaCachedCursor cursor = new DrdaCachedCursor(open.connection, DrdaConnection.this, open.stream, open.writer,
                    open.statement, open.cursorHeld);
            cursor.initialize(open);
            // kind must be DrdaCachedCursor or a supertype of it, or cast throws
            // ClassCastException.
            return kind.cast(cursor);
        }

        /** Ends a cached cursor's state when its result is closed. */
        public void release(Object pooled) {
            // Objects of any other class are ignored.
            if (pooled instanceof DrdaCachedCursor) {
                ((DrdaCachedCursor) pooled).release(null);
            }
        }

        /** The cursor of a result; a catalog call's (DB2ColumnMetaData) rewrites the rows. */
        public DB2BaseStatement create(Class<? extends DB2BaseStatement> kind, DRDAStatement statement) throws SQLException {
            // Compared by identity: only DB2ColumnMetaData.class itself, not a subclass, gets the
            // catalog rewrite.
            return kind == DB2ColumnMetaData.class ? new DB2ColumnMetaData(statement, DrdaConnection.this)
                    : new DB2BaseStatement(statement, DrdaConnection.this);
        }
    }

    /**
     * The column types of the session, each registered under the FD:OCA code it is made with and
     * that code + 1 (its nullable form); and the codes of type names and JDBC types.
     */
    public final class TypeTable {

        private final Map<Integer, DrdaType> byCode = new HashMap<>();
        /** The converter result metadata is decoded with. */
        public final ValueConverter valueConverter = mixedConverter;

        TypeTable() {
            // If two types share a code, the later one in this array replaces the earlier under
            // both keys.
            DrdaType[] all = { new IntegerType(DrdaConnection.this), new SmallintType(DrdaConnection.this),
                new BigintType(DrdaConnection.this), new RealType(DrdaConnection.this), new DoubleType(DrdaConnection.this),
                new DecimalType(DrdaConnection.this), new DrdaDateType(DrdaConnection.this), new TimeType(DrdaConnection.this),
                new TimestampType(DrdaConnection.this), new TimestampTzType(DrdaConnection.this),
                new DRDAMbcsCharType(DrdaConnection.this), new DRDASbcsCharType(DrdaConnection.this),
                new VarCharType(DrdaConnection.this), new SbcsVarCharType(DrdaConnection.this), new CharForBitDataType(DrdaConnection.this),
                new LongVarCharType(DrdaConnection.this), new LongVarCharForBitDataType(DrdaConnection.this),
                new VarCharForBitDataType(DrdaConnection.this), new BinaryType(DrdaConnection.this),
                new VarBinaryType(DrdaConnection.this), new RowIdType(DrdaConnection.this), new BlobType(DrdaConnection.this),
                new DRDAClobLocatorType(DrdaConnection.this), new ClobType(DrdaConnection.this, (short) 0xCA),
                new ClobType(DrdaConnection.this, (short) 0xCE) };
            for (DrdaType type : all) {
                byCode.put(type.typeByte, type);
                byCode.put(type.typeByte | 1, type);
            }
        }

        public DrdaType getDataType(int code) {
            // null for a code no type was registered under.
            return byCode.get(code);
        }

        /** The code of a type name, such as INTEGER or VARCHAR. */
        public int typeCode(String name) {
            // Each type sits under two keys, and HashMap order decides which type wins when two
            // share a name. A name with no match falls back to 0x3E, the code typeCodeOf gives
            // SQLTYPE 448.
            for (DrdaType type : byCode.values()) {
                if (type.sqlTypeName.equalsIgnoreCase(name)) {
                    return type.typeByte;
                }
            }
            return 0x3E;
        }

        /** The nullable code a parameter of this java.sql.Types code is sent with. */
        public int mapType(int jdbcType, boolean output, boolean describedQuery) {
            // Every code returned is odd, the nullable form, so each parameter is sent with a null
            // indicator. Unlisted JDBC types fall back to 0x3F.
            switch (jdbcType) {
                case java.sql.Types.BIT: case java.sql.Types.BOOLEAN: case java.sql.Types.TINYINT:
                case java.sql.Types.SMALLINT: return 0x05;
                case java.sql.Types.INTEGER: return 0x03;
                case java.sql.Types.BIGINT: return 0x17;
                case java.sql.Types.REAL: return 0x0D;
                case java.sql.Types.FLOAT: case java.sql.Types.DOUBLE: return 0x0B;
                case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC: return 0x0F;
                case java.sql.Types.DATE: return 0x21;
                case java.sql.Types.TIME: return 0x23;
                case java.sql.Types.TIMESTAMP: return 0x25;
                case java.sql.Types.BINARY: case java.sql.Types.VARBINARY: case java.sql.Types.LONGVARBINARY: return 0xC3;
                case java.sql.Types.BLOB: return 0xC9;
                case java.sql.Types.CLOB: return 0xCF;
                default: return 0x3F;
            }
        }
    }
}
