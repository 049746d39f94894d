package macromedia.jdbc.informix.sqli;

import macromedia.informixutil.CharacterConverter;
import macromedia.informixutil.DataReader;
import macromedia.informixutil.DataWriter;
import macromedia.informixutil.UtilException;
import macromedia.jdbc.informix.InformixImplConnection;
import macromedia.jdbc.informixbase.BaseExceptions;

/** One per connection: the socket's reader and writer and the session's settings. */
public class SqliContext {

    public final BaseExceptions exceptions;
    public final SqliSession session = new SqliSession();
    public CharacterConverter converter;

    private final InformixImplConnection connection;
    private final DataReader reader;
    private final DataWriter writer;
    private final String serverName;

    public SqliContext(InformixImplConnection connection, DataReader reader, DataWriter writer,
            BaseExceptions exceptions, CharacterConverter converter, String serverName) {
        this.connection = connection;
        this.reader = reader;
        this.writer = writer;
        this.exceptions = exceptions;
        this.converter = converter;
        this.serverName = serverName;
        // The reader and writer get this converter here; assigning the field later does not change
        // theirs.
        reader.setConverter(converter);
        writer.setConverter(converter);
    }

    public DataReader getReader() {
        return reader;
    }

    public DataWriter getWriter() {
        return writer;
    }

    public InformixImplConnection getConnection() {
        return connection;
    }

    public String getServerName() {
        return serverName;
    }

    /** Marks the session as ended: no request may follow. */
    public void endSession() {
        session.ended = true;
    }

    /** Writes SQL text: int byte length, the bytes, a pad byte when the length is odd. */
    public void writeQuery(String sql) {
        byte[] b = converter.toBytes(sql);
        // The length is the byte count after conversion, not the number of characters in the
        // string.
        writer.writeInt(b.length);
        writer.writeBytes(b);
        // For example, 5 bytes go out as a 4-byte length, the 5 bytes and 1 pad byte, 10 in all.
        if (b.length % 2 == 1) {
            writer.writeByte(0);
        }
    }

    /** Reads a description's name table of {@code n} bytes and its pad byte when n is odd. */
    public byte[] readDescriptionBytes(int n) throws UtilException {
        byte[] b = new byte[n];
        reader.readBytes(b, 0, n);
        // The pad byte must be consumed so the next read starts at the following field.
        if (n % 2 == 1) {
            reader.readByte();
        }
        return b;
    }

    /** Reads a CHAR string: short length, the bytes, a pad byte when the length is odd. */
    public String readChars() throws UtilException {
        // A length of 3 consumes 2 + 3 + 1 = 6 bytes.
        byte[] b = readDescriptionBytes(reader.readShort());
        return converter.toString(b, 0, b.length);
    }
}
