package macromedia.jdbc.oracle;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import macromedia.jdbc.oraclebase.BaseValue;
import macromedia.jdbc.oraclebase.RequestContext;
import macromedia.jdbc.oraclebase.TypeDescription;
import macromedia.oracleutil.DigitWriter;

/**
 * Decoder for TIMESTAMP WITH LOCAL TIME ZONE datatype.
 */
public class LocalDateTimeValue extends OffsetDateTimeValue {
   private static String footprint = "$Revision: #3 $";

   /**
    * Constructor -- copy constructor.
    * 
    * @param  dv  value to copy
    */
   public LocalDateTimeValue(LocalDateTimeValue dv) {
      super(dv);
   }

   /**
    * Constructor -- constructs from a type description.
    * 
    * @param  oire  connection
    * @param  d  type description
    */
   public LocalDateTimeValue(OracleImplConnection oire, TypeDescription d) {
      // Passes 11 as the encoded length; decodeFields here reads at most bytes 0 to 10 and never
      // reads the offset bytes 11 and 12 that the parent uses.
      super(oire, 159, d, 11);
   }

   /**
    * Sets fraction digits properties
    *
    * @param type    this is the type of the value.
    * @param precision    this is the precision of the value. 
    * @param scale    this is the scale of the value.
    */
   @Override
   protected void setFractionDigits(int type, int precision, int scale) {
      // Unlike the parent, only 20 is subtracted, whatever the type; e.g. precision 26 gives 6
      // digits. The result indexes fractionDivisors, so it must stay within 0..9.
      fractionDigits = precision - 20;
      if (fractionDigits < 0) {
         fractionDigits = 0;
      }
   }

   /**
    * Returns a copy of this value.
    *
    * @return copy of this value.
    * @throws SQLException  if the copy fails
    */
   @Override
   public BaseValue duplicate() throws SQLException {
      return new LocalDateTimeValue(this);
   }

   /**
    * Sets fields for supplied parameters.
    */
   @Override
   final void decodeFields() {
      // Offset dates by 100 and times by 1 for Java to understand
      year = (((int) ((bytes[0] >= 0) ? bytes[0] : 256 + bytes[0])) - 100) * 100 +
         ((int) ((bytes[1] >= 0) ? bytes[1] : 256 + bytes[1])) - 100;

      // Calendar months are 0-based, so stored month 1 becomes 0. Bytes 0 and 1 above are century
      // and year-of-century, each plus 100; e.g. 120, 124 give 20*100+24 = 2024.
      month = bytes[2] - 1;
      day = bytes[3];
      hour = bytes[4] - 1; // ranges from 0 to 23
      minute = bytes[5] - 1;
      second = bytes[6] - 1;

      // A value of 7 bytes or fewer carries no fraction. Otherwise bytes 7 to 10 hold nanoseconds
      // as a big-endian unsigned 32-bit number; e.g. 0, 0, 3, 232 gives 1000.
      if (length > 7) {
         nanos = (((int) ((bytes[7] >= 0) ? bytes[7] : 256 + bytes[7])) << 24)  +
            (((int) ((bytes[8] >= 0) ? bytes[8] : 256 + bytes[8]))  << 16) +
            (((int) ((bytes[9] >= 0) ? bytes[9] : 256 + bytes[9]))  << 8) +
            ((int) ((bytes[10] >= 0) ? bytes[10] : 256 + bytes[10])); 
      } else {
         nanos = 0;
      }

      // The shared connection.valueCalendar now holds this value's fields; every getter reads its
      // millis from it, so decodeFields must run right before each read.
      applyCalendarFields();
   }

   /**     
    * Returns a String representation of the value.   
    * @param  trimLen  fixed field may need to be trimmed to this length     
    * @param  requestContext  request context
    * @return the Value's String representation     
    * @throws SQLException  if the value cannot be read
    */
   @Override
   public String getString(int trimLen, RequestContext requestContext) throws SQLException { 
      if (isNull) {
         return null;
      }

      // Clearing the sign bit makes -1 equal Integer.MAX_VALUE, which means no trimming.
      trimLen &= 0x7FFFFFFF;
      String result;

      // Only the untrimmed string is cached, so a cached string is always full length and can be
      // cut again below.
      if (trimLen == Integer.MAX_VALUE) {
         if (cacheType == 10) {
            return ((String) cachedValue);
         } else {
            result = formatDateTime();
            cachedValue = result;
            cacheType = 10;
            return (result);
         }
      }

      if (cacheType == 10) {
         result = (String) cachedValue;
      } else {
         result = formatDateTime();
      }
      if (trimLen < result.length()) {
         result = result.substring(0, trimLen);
      }

      return (result);
   }

   /**
    * Returns a String representation of the value.
    *
    * @return the Value's String representation
    */
   @Override
   final String formatDateTime() {
      // Decodes the byte array containing timestamp info for getXXX() methods of ResultSet.
      decodeFields();
      
      // Scales nanos down to fractionDigits digits; e.g. 3 digits divides by 1000000, so 123456789
      // becomes 123. This overwrites nanos, which stays valid only until the next decodeFields.
      int divisor = fractionDivisors[fractionDigits];
      if (nanos != 0) {
         nanos /= divisor;
      }

      char[] dest = connection.charBuffer;
      int pos = 0; 

      // Copy the decoded instant into the display calendar
      Calendar cal = connection.displayCalendar;
      // Fields are read back from displayCalendar, not valueCalendar, so the printed wall time
      // follows displayCalendar's time zone.
      cal.clear();
      cal.setTimeInMillis(connection.valueCalendar.getTimeInMillis());

      // The calendar reports BC years as positive, so the sign is written separately.
      if (cal.get(Calendar.ERA) == GregorianCalendar.BC) {
         dest[pos++] = '-';
      }
      
      pos = DigitWriter.writePadded(dest, pos, cal.get(Calendar.YEAR), 4);
      dest[pos++] = '-';
      pos = DigitWriter.writePadded(dest, pos, cal.get(Calendar.MONTH) + 1, 2);
      dest[pos++] = '-';
      pos = DigitWriter.writePadded(dest, pos, cal.get(Calendar.DATE), 2);
      dest[pos++] = ' ';
      pos = DigitWriter.writePadded(dest, pos, cal.get(Calendar.HOUR_OF_DAY), 2);
      dest[pos++] = ':';
      pos = DigitWriter.writePadded(dest, pos, cal.get(Calendar.MINUTE), 2);
      dest[pos++] = ':';
      pos = DigitWriter.writePadded(dest, pos, cal.get(Calendar.SECOND), 2);
      dest[pos++] = '.';

      // A zero fraction prints as a single "0", e.g. "12:00:05.0".
      if (nanos == 0) {
         dest[pos++] = '0';
      } else {                 
         // Write all fraction digits, then drop trailing zeros
         pos = DigitWriter.writePadded(dest, pos, nanos, fractionDigits);
         // Trailing zeros are dropped, e.g. 120 at 3 digits prints ".12". nanos is nonzero here,
         // so a nonzero digit stops the loop before the '.'.
         while (dest[pos - 1] == '0') {
            --pos;
         }
      }
      
      if (connection.appendSuffix) {
         char[] bc = connection.suffixChars;
         System.arraycopy(bc, 0, dest, pos, bc.length);
         pos += bc.length;
      }
      // The text is copied out because connection.charBuffer is reused by other values.
      return (new String(dest, 0, pos));
   }
   
   
   /**
    * Convert this date-time value to a Timestamp object.
    * 
    * @param  requestContext  request context
    * @return  Timestamp
    */
   @Override
   public Timestamp getTimestamp(RequestContext requestContext) {
      if (isNull)
         return null;
      // Cache tag 13 holds a Timestamp; other tags fall through and overwrite the cache.
      if (cacheType == 13) {
         return (Timestamp) cachedValue;
      }  
      // Set oracle timestamp fields into java Timestamp
      decodeFields();

      Timestamp ts = new Timestamp(connection.valueCalendar.getTimeInMillis());
      ts.setNanos(nanos);
      cachedValue = ts;
      cacheType = 13;
      return (ts);
   }

   /**
    * Convert this date-time value to a Timestamp object.
    * 
    * @param  calendar  ignored
    * @param  requestContext  request context
    * @return  Timestamp
    */
   @Override
   public Timestamp getTimestamp(Calendar calendar, RequestContext requestContext) throws SQLException {
      // The calendar argument is ignored; the result equals the one-argument form and shares its
      // cache.
      return getTimestamp(requestContext);
   }
   
   /**
    * Convert this date-time value to a Date object.
    * 
    * @param  trimLen  trim length
    * @param  requestContext  request context
    * @return  Date
    */
   @Override
   public Date getDate(int trimLen, RequestContext requestContext) throws SQLException {
      if (isNull)
         return null;
      if (cacheType == 11) {
         return ((Date) cachedValue);
      }
      decodeFields();

      // Only the millis from valueCalendar are used; nanos are not carried into a Date.
      Date date = new Date (connection.valueCalendar.getTimeInMillis());
      
      cachedValue = date;
      cacheType = 11;
      return (date);
   }

   /**
    * Convert this date-time value to a Date object.
    * 
    * @param  trimLen  trim length
    * @param  calendar  ignored
    * @param  requestContext  request context
    * @return  Date
    */
   @Override
   public Date getDate(int trimLen, Calendar calendar, RequestContext requestContext) throws SQLException {
      // The calendar argument is ignored here as well.
      return getDate(trimLen, requestContext);
   }

   /**
    * Convert this date-time value to a Time object.
    * 
    * @param  trimLen  trim length
    * @param  requestContext  request context
    * @return  Time
    */
   @Override
   public Time getTime (int trimLen, RequestContext requestContext) throws SQLException {
      if (isNull)
         return null;

      if (cacheType == 12) {
         return ((Time) cachedValue);
      }
      decodeFields();

      Time time = new Time (connection.valueCalendar.getTimeInMillis());
      
      cachedValue = time;
      cacheType = 12;
      return (time);
   }

   /**
    * Convert this date-time value to a Time object.
    * 
    * @param  trimLen  trim length
    * @param  calendar  ignored
    * @param  requestContext  request context
    * @return  Time
    */
   @Override
   public Time getTime (int trimLen, Calendar calendar, RequestContext requestContext) throws SQLException {
      // The calendar argument is ignored here as well.
      return getTime(trimLen, requestContext);
   }
   
   /**
    * A negative year is stored as its absolute value with era BC, e.g. -44 becomes 44 BC. The year
    * field itself is changed, and the next decodeFields restores it.
    */
   private final void applyCalendarFields() {
      connection.valueCalendar.clear();
      int eraValue = GregorianCalendar.AD;

      if (year < 0) {
         year = -year;
         eraValue = GregorianCalendar.BC;
      }
      
      connection.valueCalendar.set(year, month, day, hour, minute, second);
      connection.valueCalendar.set(GregorianCalendar.ERA, eraValue);
   }
}
