package macromedia.jdbc.oracle;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import macromedia.jdbc.oraclebase.BaseConnection;
import macromedia.jdbc.oraclebase.BaseValue;
import macromedia.jdbc.oraclebase.MessageReader;
import macromedia.jdbc.oraclebase.MessageWriter;
import macromedia.jdbc.oraclebase.RequestContext;
import macromedia.jdbc.oraclebase.TypeDescription;
import macromedia.oracleutil.DigitWriter;

/**
 * Decoder for TIMESTAMP WITH TIME ZONE
 */
public class OffsetDateTimeValue extends DateTimeValue {
   private static String footprint = "$Revision: #4 $";

   int hourOffset;
   int minuteOffset;
   int fractionDigits;
   /**
    * Instance calendar in the JVM default time zone; the getters without a calendar argument
    * rebuild wall fields in it to get their millis.
    */
   Calendar calendar = new GregorianCalendar();

   /**
    * Entry n is 10^(9-n), so nanos / fractionDivisors[n] keeps the leading n of the 9 digits; e.g.
    * n = 6 divides by 1000.
    */
   static int[] fractionDivisors = { 1000000000, 100000000, 10000000, 1000000,
         100000, 10000, 1000, 100, 10, 1 };

   /**
    * Constructor -- copy constructor.
    * 
    * @param  dv  value to copy
    */
   public OffsetDateTimeValue(OffsetDateTimeValue dv) {
      super(dv);
      // Offsets are not copied because decodeFields sets them again before every use.
      fractionDigits = dv.fractionDigits;
   }

   /**
    * Constructor -- constructs from a type description.
    * 
    * @param  oire  connection
    * @param  d  type description
    */
   public OffsetDateTimeValue(OracleImplConnection oire, TypeDescription d) {
      super(oire, 158, d, 13);
      super.sqlType = d.getType();
      // setFractionDigits is overridable, so a subclass override runs here before the subclass
      // constructor body; it may use only its parameters and fields set so far.
      setFractionDigits(d.getType(), d.getPrecision(), d.getScale());
   }

   /**
    * Constructor -- constructs from a type description.
    * Used by LocalDateTimeValue.
    * 
    * @param  oire  connection
    * @param  type  value type
    * @param  d  type description
    * @param  bytelen  length of the encoded value
    */
   public OffsetDateTimeValue(OracleImplConnection oire, int type, TypeDescription d, int bytelen) {
      super(oire, type, d, bytelen);
      super.sqlType = d.getType();
      setFractionDigits(d.getType(), d.getPrecision(), d.getScale());
   }

   /**
    * Returns a Calendar with GMT timezone.
    *
    * @return Calendar.
    */
   @Override
   final Calendar newGmtCalendar() {
      // Each call builds a new GMT calendar, so callers never share it.
      return Calendar.getInstance(TimeZone.getTimeZone("GMT"));      
   }

   /**
    * Sets fraction digits properties
    *
    * @param type    this is the type of the value.
    * @param precision    this is the precision of the value. 
    * @param scale    this is the scale of the value.
    */
   protected void setFractionDigits(int type, int precision, int scale) {
      int extra = 0;
      // Types other than Types.TIMESTAMP take off 7 more; e.g. precision 33 gives 33-20-7 = 6
      // digits, and Types.TIMESTAMP with precision 26 also gives 6.
      if (type != Types.TIMESTAMP) {
         extra += 7;
      }
      fractionDigits = precision - 20 - extra;
      // Clamped to 0 so fractionDivisors is never indexed below 0.
      if (fractionDigits < 0) {
         fractionDigits = 0;
      }
   }   

   /**
    * Writes this value to the message buffer.
    * 
    * @param  mmb  buffer to write to
    * @throws  SQLException  if writing fails
    */
   @Override
   public void writeTo(MessageWriter mmb) throws SQLException {
      super.writeTo(mmb);
      // Written after the superclass fields; readFrom must read them back in the same order.
      mmb.writeInt(fractionDigits);
   }   

   /**
    * Reads this value from the message buffer.
    * 
    * @param  mmb  buffer to read from
    * @throws  SQLException  if reading fails
    */
   @Override
   public void readFrom(MessageReader mmb) throws SQLException {
      super.readFrom(mmb);
      fractionDigits = mmb.readInt();
   }   

   /**
    * Copies data from another value.
    * 
    * @param  value  value to copy from
    */
   @Override
   public void copyFrom(BaseValue value) throws SQLException {
      super.copyFrom(value);
      // value must be an OffsetDateTimeValue or this cast throws ClassCastException.
      fractionDigits = ((OffsetDateTimeValue)value).fractionDigits;
   }   

   /**
    * Returns a copy of this value.
    *
    * @return copy of this value.      
    */
   @Override
   public BaseValue duplicate() throws SQLException {
      return new OffsetDateTimeValue(this);
   }

   /**
    * Sets fields for supplied parameters.
    */
   @Override
   void decodeFields() {
      // Offset dates by 100 and times by 1 for Java to understand
      year = (((int) ((bytes[0] >= 0) ? bytes[0] : 256 + bytes[0])) - 100) * 100
            + ((int) ((bytes[1] >= 0) ? bytes[1] : 256 + bytes[1])) - 100;

      month = bytes[2] - 1;
      day = bytes[3];
      hour = bytes[4] - 1; // ranges from 0 to 23
      minute = bytes[5] - 1;
      second = bytes[6] - 1;

      // Bytes 7 to 10 are always read here, and bytes 11 and 12 below, so the encoded value must
      // be at least 13 bytes.
      super.nanos = (((int) ((bytes[7] >= 0) ? bytes[7] : 256 + bytes[7])) << 24)
            + (((int) ((bytes[8] >= 0) ? bytes[8] : 256 + bytes[8])) << 16)
            + (((int) ((bytes[9] >= 0) ? bytes[9] : 256 + bytes[9])) << 8)
            + ((int) ((bytes[10] >= 0) ? bytes[10] : 256 + bytes[10]));

      // High bit of the hour offset byte marks a region-based time zone
      if ((bytes[11] & 0x80) != 0) {
         owner.connection.convertTimeZoneRegion(bytes);
      }

      // Offsets are read only after bytes has been passed to convertTimeZoneRegion. Hour is stored
      // plus 20 and minute plus 60; e.g. 25 and 90 give +5:30, 15 and 30 give -5:-30.
      hourOffset = ((int) bytes[11]) - 20;
      minuteOffset = ((int) bytes[12] - 60);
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
      if (super.isNull) {
         return null;
      }
      String result;

      trimLen &= 0x7FFFFFFF;

      // Only the untrimmed string is cached; a cached string is trimmed below as needed.
      if (trimLen == Integer.MAX_VALUE) {
         if (super.cacheType == 10) {
            return ((String) super.cachedValue);
         } else {
            result = formatDateTime();
            super.cachedValue = result;
            super.cacheType = 10;
            return (result);
         }
      }

      if (super.cacheType == 10) {
         result = (String) super.cachedValue;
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
   String formatDateTime() {
      // Decodes the byte array containing timestamp info for getXXX() methods of ResultSet.
      decodeFields();
      // Apply the stored offset to the decoded fields
      Calendar calendar = getWorkCalendar();
      calendar.clear();
      // For BC the calendar takes a positive year with era BC; the '-' is written separately
      // below.
      if (year < 0) {
         calendar.set(GregorianCalendar.ERA, GregorianCalendar.BC);
         calendar.set(-year, month, day, hour, minute, second);
      } else {
         calendar.set(year, month, day, hour, minute, second);
      }
      // Calendar.add carries across day, month and year, e.g. 22:00 with +5:00 becomes 03:00 on
      // the next day.
      calendar.add(GregorianCalendar.HOUR, hourOffset);
      calendar.add(GregorianCalendar.MINUTE, minuteOffset);

      // Scales nanos to fractionDigits digits; this overwrites nanos until the next decodeFields.
      int divisor = fractionDivisors[fractionDigits];

      if (super.nanos != 0) {
         super.nanos /= divisor;
      }

      char[] dest = connection.charBuffer;
      int pos = 0;

      if (year < 0) {
         dest[pos++] = '-';
      }

      pos = DigitWriter.writePadded(dest, pos, calendar.get(GregorianCalendar.YEAR), 4);
      dest[pos++] = '-';
      pos = DigitWriter.writePadded(dest, pos, calendar.get(GregorianCalendar.MONTH) + 1, 2);
      dest[pos++] = '-';
      pos = DigitWriter.writePadded(dest, pos, calendar.get(GregorianCalendar.DATE), 2);
      dest[pos++] = ' ';
      pos = DigitWriter.writePadded(dest, pos, calendar.get(GregorianCalendar.HOUR_OF_DAY), 2);
      dest[pos++] = ':';
      pos = DigitWriter.writePadded(dest, pos, calendar.get(GregorianCalendar.MINUTE), 2);
      dest[pos++] = ':';
      pos = DigitWriter.writePadded(dest, pos, calendar.get(GregorianCalendar.SECOND), 2);
      dest[pos++] = '.';
      // Unlike the local-zone subclass, the fraction is written at its full width, trailing zeros
      // included.
      pos = DigitWriter.writePadded(dest, pos, super.nanos, fractionDigits);
      dest[pos++] = ' ';
      // A zero offset gets no sign; a negative hour or minute offset gets '-'. The field is made
      // positive here, and the next decodeFields restores it.
      if (hourOffset < 0 || minuteOffset < 0) {
         dest[pos++] = '-';
         hourOffset = Math.abs(hourOffset);
      } else if (hourOffset > 0) {
         dest[pos++] = '+';
      }
      pos = DigitWriter.writePadded(dest, pos, hourOffset, 2);
      dest[pos++] = ':';
      // The sign is written once; e.g. -5 and -30 print "-05:30", 0 and -30 print "-00:30".
      pos = DigitWriter.writePadded(dest, pos, Math.abs(minuteOffset), 2);

      return (new String(dest,0,pos));
   }
   
   /**
    * Convert this value to a Date object.
    *
    * @param  trimLen  trim length
    * @param  requestContext  request context
    * @return  Date
    * @throws  SQLException  if the value cannot be read
    */
   @Override
   public Date getDate(int trimLen, RequestContext requestContext) throws SQLException {
      if (super.isNull) {
         return null;
      }
      if (super.cacheType == 11) {
         return ((Date) super.cachedValue);
      }
      decodeFields();
      Calendar calendar = getWorkCalendar();
      calendar.clear();
      calendar.set(year, month, day, hour, minute, second);
      calendar.add(GregorianCalendar.HOUR, hourOffset);
      calendar.add(GregorianCalendar.MINUTE, minuteOffset);

      // Copying the shifted wall fields into this.calendar reads them as wall time in the JVM
      // default zone.
      this.calendar.clear();
      this.calendar.set(calendar.get(GregorianCalendar.YEAR),
            calendar.get(GregorianCalendar.MONTH), 
            calendar.get(GregorianCalendar.DATE),
            calendar.get(GregorianCalendar.HOUR_OF_DAY), 
            calendar.get(GregorianCalendar.MINUTE),
            calendar.get(GregorianCalendar.SECOND));

      Date date = new Date(this.calendar.getTimeInMillis());
      // Cache tag 11 holds a Date; the calendar overload below neither reads nor writes the cache.
      super.cachedValue = date;
      super.cacheType = 11;
      return (date);
   }

   /**
    * Returns date in java date format.
    *
    * @param  trimLen  trim length
    * @param  cal  calendar to build the date in
    * @param  requestContext  request context
    * @return  Date
    * @throws  SQLException  if the value cannot be read
    */
   @Override
   public Date getDate(int trimLen, Calendar cal, RequestContext requestContext) throws SQLException {
      if (super.isNull) {
         return null;
      }
      decodeFields();
      Calendar calendar = getWorkCalendar();
      calendar.clear();
      calendar.set(year, month, day, hour, minute, second);
      calendar.add(GregorianCalendar.HOUR, hourOffset);
      calendar.add(GregorianCalendar.MINUTE, minuteOffset);

      // The caller's cal is changed by this call, and its time zone decides the resulting millis;
      // it is cleared first so none of its own fields (milliseconds, era) stay.
      cal.clear();
      cal.set(calendar.get(GregorianCalendar.YEAR),
            calendar.get(GregorianCalendar.MONTH), 
            calendar.get(GregorianCalendar.DATE),
            calendar.get(GregorianCalendar.HOUR_OF_DAY), 
            calendar.get(GregorianCalendar.MINUTE),
            calendar.get(GregorianCalendar.SECOND));

      return new Date(cal.getTimeInMillis());
   }

   /**
    * Convert this date value to a Time object.
    *
    * @param  trimLen  trim length
    * @param  requestContext  request context
    * @return  Time
    * @throws  SQLException  if the value cannot be read
    */
   @Override
   public Time getTime(int trimLen, RequestContext requestContext) throws SQLException {
      if (super.isNull) {
         return null;
      }
      
      if (super.cacheType == 12) {
         return ((Time) super.cachedValue);
      }
      decodeFields();
      Calendar calendar = getWorkCalendar();
      calendar.clear();
      calendar.set(year, month, day, hour, minute, second);
      calendar.add(GregorianCalendar.HOUR, hourOffset);
      calendar.add(GregorianCalendar.MINUTE, minuteOffset);

      this.calendar.clear();
      this.calendar.set(calendar.get(GregorianCalendar.YEAR),
            calendar.get(GregorianCalendar.MONTH), 
            calendar.get(GregorianCalendar.DATE),
            calendar.get(GregorianCalendar.HOUR_OF_DAY), 
            calendar.get(GregorianCalendar.MINUTE),
            calendar.get(GregorianCalendar.SECOND));

      Time time = new Time(this.calendar.getTimeInMillis());
      // Cache tag 12 holds a Time.
      super.cachedValue = time;
      super.cacheType = 12;
      return (time);
   }

   /**
    * Convert this date value to a Time object built in the given calendar.
    *
    * @param  trimLen  trim length
    * @param  cal  calendar to build the time in
    * @param  requestContext  request context
    * @return  Time
    * @throws  SQLException  if the value cannot be read
    */
   @Override
   public Time getTime(int trimLen, Calendar cal, RequestContext requestContext) throws SQLException {
      if (super.isNull) {
         return null;
      }

      decodeFields();
      Calendar calendar = getWorkCalendar();
      calendar.clear();
      calendar.set(year, month, day, hour, minute, second);
      calendar.add(GregorianCalendar.HOUR, hourOffset);
      calendar.add(GregorianCalendar.MINUTE, minuteOffset);

      // The caller's cal is changed by this call, and its time zone decides the resulting millis;
      // it is cleared first so none of its own fields (milliseconds, era) stay.
      cal.clear();
      cal.set(calendar.get(GregorianCalendar.YEAR),
            calendar.get(GregorianCalendar.MONTH), 
            calendar.get(GregorianCalendar.DATE),
            calendar.get(GregorianCalendar.HOUR_OF_DAY), 
            calendar.get(GregorianCalendar.MINUTE),
            calendar.get(GregorianCalendar.SECOND));

      return new Time(cal.getTimeInMillis());
   }

   /**
    * Convert this value to a Timestamp object.
    * 
    * @param  requestContext  request context
    * @return  Timestamp
    */
   @Override
   public Timestamp getTimestamp(RequestContext requestContext) {
      if (super.isNull) {
         return null;
      }
      if (super.cacheType == 13) {
         return (Timestamp) super.cachedValue;
      }
      decodeFields();
      Calendar calendar = getWorkCalendar();
      calendar.clear();
      int eraValue = GregorianCalendar.AD;
      if (year < 0) {
         // The year field is negated here; the next decodeFields restores it.
         year = -year;
         eraValue = GregorianCalendar.BC;
      }
      calendar.set(year, month, day, hour, minute, second);
      calendar.set(GregorianCalendar.ERA, eraValue);
      calendar.add(GregorianCalendar.HOUR, hourOffset);
      calendar.add(GregorianCalendar.MINUTE, minuteOffset);

      this.calendar.clear();
      this.calendar.set(calendar.get(GregorianCalendar.YEAR),
            calendar.get(GregorianCalendar.MONTH), 
            calendar.get(GregorianCalendar.DATE),
            calendar.get(GregorianCalendar.HOUR_OF_DAY), 
            calendar.get(GregorianCalendar.MINUTE),
            calendar.get(GregorianCalendar.SECOND));
      // The era is copied separately because YEAR is positive for BC dates.
      this.calendar.set(GregorianCalendar.ERA,
            calendar.get(GregorianCalendar.ERA));

      Timestamp timestamp = new Timestamp(this.calendar.getTimeInMillis());
      // nanos has full nine-digit precision here because decodeFields has just run; only
      // formatDateTime scales it.
      timestamp.setNanos(super.nanos);

      super.cachedValue = timestamp;
      super.cacheType = 13;
      return (timestamp);
   }
   
   /**
    * Returns timestamp in java timestamp format.
    * 
    * @param  cal  calendar to build the timestamp in
    * @param  requestContext  request context
    * @return  Timestamp
    */
   @Override
   public Timestamp getTimestamp(Calendar cal, RequestContext requestContext) throws SQLException {
      if (super.isNull) {
         return null;
      }
      decodeFields();
      Calendar calendar = getWorkCalendar();
      calendar.clear();
      calendar.set(year, month, day, hour, minute, second);
      calendar.add(GregorianCalendar.HOUR, hourOffset);
      calendar.add(GregorianCalendar.MINUTE, minuteOffset);

      // The caller's cal is changed by this call; no era is set, and the result is not cached.
      cal.set(calendar.get(GregorianCalendar.YEAR),
            calendar.get(GregorianCalendar.MONTH), 
            calendar.get(GregorianCalendar.DATE),
            calendar.get(GregorianCalendar.HOUR_OF_DAY), 
            calendar.get(GregorianCalendar.MINUTE),
            calendar.get(GregorianCalendar.SECOND));

      Timestamp timestamp = new Timestamp(cal.getTimeInMillis());
      timestamp.setNanos(super.nanos);
      return (timestamp);
   }
   
   /**
    * Get an object value. Returns a Timestamp for TIMESTAMP values, a String
    * for VARCHAR values, and otherwise defers to the superclass.
    * @param columnIndex    Position of column in table to be accessed. 
    * @param javaType    java type mapping to be returned.
    * @param typeCode    used as trim length for String results.
    * @param otce    the connection
    * @param requestContext    request context
    * @return Object    Value of given java type.         
    */
   @Override
   public Object getObject(int columnIndex, int javaType, int typeCode,
         BaseConnection otce, RequestContext requestContext) throws SQLException {

      // sqlType comes from the type description. For TIMESTAMP, javaType is ignored; for VARCHAR,
      // typeCode is used as the trim length.
      if (super.sqlType == Types.TIMESTAMP) {
         return getTimestamp(requestContext);
      } else if (super.sqlType == Types.VARCHAR) {
         return getString(typeCode, requestContext);
      } else {
         return super.getObject(columnIndex, javaType, typeCode, otce, requestContext);
      }
   }
}
