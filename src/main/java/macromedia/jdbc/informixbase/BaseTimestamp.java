package macromedia.jdbc.informixbase;

import java.sql.Timestamp;
import java.util.Calendar;

/** A Timestamp built from its fields (month from 0) in the calendar's time zone, the default one when null. */
public class BaseTimestamp extends Timestamp {

    public BaseTimestamp(int year, int month, int day, int hour, int minute, int second, int nanos, Calendar calendar) {
        super(millis(year, month, day, hour, minute, second, calendar));
        // The nanos replace the whole fractional second; 500000000 gives .5 seconds.
        setNanos(nanos);
    }

    private static long millis(int year, int month, int day, int hour, int minute, int second, Calendar calendar) {
        // The calendar is cloned so that clear and set never change the caller's calendar.
        Calendar c = calendar == null ? Calendar.getInstance() : (Calendar) calendar.clone();
        // Clearing drops every field not given here, including milliseconds, so only the arguments
        // count.
        c.clear();
        c.set(year, month, day, hour, minute, second);
        return c.getTimeInMillis();
    }
}
