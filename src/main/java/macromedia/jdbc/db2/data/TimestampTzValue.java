package macromedia.jdbc.db2.data;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import macromedia.jdbc.db2base.DB2ConnectionBase;
import macromedia.jdbc.db2base.DrdaValue;

/**
 * The value of a TIMESTAMP WITH TIME ZONE column: the timestamp text followed by the zone offset
 * +hh:mm (or -hh:mm).
 */
public class TimestampTzValue extends DataValue {

    public TimestampTzValue(DB2ConnectionBase context) {
        super(context);
    }

    /** The timestamp of the text at offset; offsets[0] gets the zone offset in minutes. */
    public static DrdaValue parse(byte[] bytes, int offset, int length, Calendar calendar, int[] offsets) {
        String text = new String(bytes, offset, length, StandardCharsets.US_ASCII).trim();
        // The later of the last '+' and last '-' is the zone sign, since the date's dashes come
        // before it. Hours are the two digits after the sign, minutes two more past the colon:
        // -05:30 gives -(5*60+30) = -330.
        int zone = Math.max(text.lastIndexOf('+'), text.lastIndexOf('-'));
        int minutes = Integer.parseInt(text.substring(zone + 1, zone + 3)) * 60 + Integer.parseInt(text.substring(zone + 4, zone + 6));
        offsets[0] = text.charAt(zone) == '-' ? -minutes : minutes;
        // Only the text before the sign is parsed as the timestamp, from index 0 of its own bytes.
        byte[] local = text.substring(0, zone).getBytes(StandardCharsets.US_ASCII);
        return TimestampValue.parse(calendar, local, 0, local.length);
    }

    /** Writes the timestamp of value with the calendar's zone offset; returns the bytes written. */
    public static int format(DrdaValue value, byte[] bytes, int offset, int max, Calendar calendar) {
        int written = TimestampValue.format(value, bytes, offset, max);
        // getRawOffset leaves out daylight saving, so the standard offset is written; -18000000 ms
        // gives -300 minutes, written -05:00.
        int minutes = calendar.getTimeZone().getRawOffset() / 60000;
        byte[] zone = String.format("%c%02d:%02d", minutes < 0 ? '-' : '+', Math.abs(minutes) / 60, Math.abs(minutes) % 60)
                .getBytes(StandardCharsets.US_ASCII);
        // The zone text is cut to the room left after the timestamp, so max bounds the whole
        // write.
        int length = Math.min(zone.length, max - written);
        System.arraycopy(zone, 0, bytes, offset + written, length);
        return written + length;
    }
}
