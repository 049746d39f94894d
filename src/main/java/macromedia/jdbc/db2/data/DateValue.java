package macromedia.jdbc.db2.data;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import macromedia.jdbc.db2base.DB2ConnectionBase;
import macromedia.jdbc.db2base.DrdaValue;

/** The value of a DATE column; on the wire a DATE is the text yyyy-mm-dd. */
public class DateValue extends DataValue {

    public DateValue(DB2ConnectionBase context) {
        super(context);
    }

    /** The date of the text yyyy-mm-dd at offset. */
    public static DrdaValue fromBytes(Calendar calendar, byte[] bytes, int offset, int length) {
        // Made without a connection context; the value only carries the parsed java.sql.Date. trim
        // drops blank padding, and text not in yyyy-mm-dd form makes valueOf throw
        // IllegalArgumentException.
        DateValue value = new DateValue(null);
        value.setObject(java.sql.Date.valueOf(new String(bytes, offset, length, StandardCharsets.US_ASCII).trim()));
        return value;
    }

    /** Writes the date of value as yyyy-mm-dd, at most max bytes; returns the bytes written. */
    public static int encodeValue(DrdaValue value, byte[] bytes, int offset, int max) {
        byte[] text = value.toString().getBytes(StandardCharsets.US_ASCII);
        // Capped at 10 bytes, the length of yyyy-mm-dd, and at max; with max 8 only the first 8
        // bytes are written.
        int length = Math.min(Math.min(10, text.length), max);
        System.arraycopy(text, 0, bytes, offset, length);
        return length;
    }
}
