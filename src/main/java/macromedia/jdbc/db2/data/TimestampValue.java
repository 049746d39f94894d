package macromedia.jdbc.db2.data;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Calendar;

import macromedia.jdbc.db2base.DB2ConnectionBase;
import macromedia.jdbc.db2base.DrdaValue;

/** The value of a TIMESTAMP column; on the wire the text yyyy-mm-dd-hh.mm.ss.ffffff. */
public class TimestampValue extends DataValue {

    public TimestampValue(DB2ConnectionBase context) {
        super(context);
    }

    /** The timestamp of the text at offset, with '-' or ' ' after the date and '.' or ':' in the time. */
    public static DrdaValue parse(Calendar calendar, byte[] bytes, int offset, int length) {
        char[] text = new String(bytes, offset, length, StandardCharsets.US_ASCII).trim().toCharArray();
        // Indices 10, 13 and 16 are the separator after the date and the two in the time;
        // overwriting them gives the yyyy-mm-dd hh:mm:ss form Timestamp.valueOf takes. Text
        // shorter than 17 characters throws ArrayIndexOutOfBoundsException.
        text[10] = ' ';
        text[13] = ':';
        text[16] = ':';
        TimestampValue value = new TimestampValue(null);
        value.setObject(Timestamp.valueOf(new String(text)));
        return value;
    }

    /** Writes the timestamp of value as yyyy-mm-dd-hh.mm.ss.ffffff, at most max bytes. */
    public static int format(DrdaValue value, byte[] bytes, int offset, int max) {
        Object object = ((DataValue) value).object;
        // A java.util.Date keeps its instant in milliseconds; any other object goes through its
        // string form, which must parse as Timestamp.valueOf text.
        Timestamp ts = object instanceof java.util.Date ? new Timestamp(((java.util.Date) object).getTime())
                : Timestamp.valueOf(String.valueOf(object));
        // new Timestamp(long) keeps only milliseconds, so a Timestamp's nanos are copied back to
        // keep its full fraction.
        if (object instanceof Timestamp) {
            ts.setNanos(((Timestamp) object).getNanos());
        }
        // Nanos become six digits of microseconds: 123456789 nanos is written .123456, dropping
        // the last three digits.
        String text = String.format("%tF-%<tH.%<tM.%<tS.%06d", ts, ts.getNanos() / 1000);
        int length = Math.min(text.length(), max);
        System.arraycopy(text.getBytes(StandardCharsets.US_ASCII), 0, bytes, offset, length);
        return length;
    }
}
