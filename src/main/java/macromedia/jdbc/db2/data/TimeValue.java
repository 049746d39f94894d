package macromedia.jdbc.db2.data;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import macromedia.jdbc.db2base.DB2ConnectionBase;
import macromedia.jdbc.db2base.DrdaValue;

/** The value of a TIME column; on the wire a TIME is the text hh.mm.ss (or hh:mm:ss). */
public class TimeValue extends DataValue {

    public TimeValue(DB2ConnectionBase context) {
        super(context);
    }

    /** The time of the text hh.mm.ss at offset. */
    public static DrdaValue parse(Calendar calendar, byte[] bytes, int offset, int length) {
        TimeValue value = new TimeValue(null);
        // Dots become colons because Time.valueOf takes only hh:mm:ss; any other text throws
        // IllegalArgumentException.
        value.setObject(java.sql.Time.valueOf(new String(bytes, offset, length, StandardCharsets.US_ASCII).trim().replace('.', ':')));
        return value;
    }

    /** Writes the time of value as hh:mm:ss, at most max bytes; returns the bytes written. */
    public static int format(DrdaValue value, byte[] bytes, int offset, int max) {
        byte[] text = value.toTimeString().getBytes(StandardCharsets.US_ASCII);
        // A text longer than max is cut short; the return value is the number of bytes copied.
        int length = Math.min(text.length, max);
        System.arraycopy(text, 0, bytes, offset, length);
        return length;
    }
}
