package macromedia.jdbc.db2base;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * A parameter value of a DB2 statement, with the scale the application gave. Streams, Blobs and
 * Clobs are read when set: their bytes or characters go as a value of known length (EXTDTA for
 * LOB columns).
 */
public class DB2ParamInfo extends DrdaSqlVariable {

    public int scale;

    public DB2ParamInfo(DB2ConnectionBase context, int sqlType, Object value) throws SQLException {
        super(context);
        this.sqlType = sqlType;
        // The value is read before it is stored, so a stream is consumed here, once, and a later
        // read of it yields nothing.
        setValue(sqlType, read(value));
    }

    private Object read(Object value) throws SQLException {
        try {
            if (value instanceof InputStream) {
                // Reads to the end of the stream without closing it.
                return ((InputStream) value).readAllBytes();
            }
            if (value instanceof Reader) {
                StringBuilder text = new StringBuilder();
                char[] chunk = new char[8192];
                // Reads in 8192-char chunks until read reports no more characters.
                for (int n; (n = ((Reader) value).read(chunk)) > 0;) {
                    text.append(chunk, 0, n);
                }
                return text.toString();
            }
        } catch (IOException e) {
            throw context.exceptions.wrap(e);
        }
        if (value instanceof Blob) {
            // Blob and Clob positions start at 1; the whole value is copied.
            return ((Blob) value).getBytes(1, (int) ((Blob) value).length());
        }
        return value instanceof Clob ? ((Clob) value).getSubString(1, (int) ((Clob) value).length()) : value;
    }
}
