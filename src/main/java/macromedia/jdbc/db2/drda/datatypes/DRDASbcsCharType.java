package macromedia.jdbc.db2.drda.datatypes;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

import macromedia.db2util.CharsetConverter;
import macromedia.db2util.UtilException;
import macromedia.jdbc.db2.data.DataValue;
import macromedia.jdbc.db2.data.StringValue;
import macromedia.jdbc.db2.drda.ColumnInfo;
import macromedia.jdbc.db2.drda.DRDAStatement;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2.drda.DrdaConstants;
import macromedia.jdbc.db2.drda.DrdaExecuteCommand;
import macromedia.jdbc.db2.drda.DrdaOutputBuffer;
import macromedia.jdbc.db2.drda.DrdaReader;
import macromedia.jdbc.db2base.DB2ConnectionBase;
import macromedia.jdbc.db2base.DoubleFormatter;
import macromedia.jdbc.db2base.DrdaValue;

/**
 * Fixed-length CHAR type whose text goes through the connection's single-byte converters; every
 * value written is padded with encoded blanks to exactly ci.length bytes.
 */
public class DRDASbcsCharType extends DrdaType {

  private static String revisionTag = "$Revision: #2 $";

  /**
   * Starts as the shared blank array and is replaced by a private 32-char buffer the first time
   * writeDouble needs one, so the shared array is never written through this field.
   */
  private char[] charBuffer = DrdaConstants.blankChars;

  //--------------------------- constructors -----------------------------

  public DRDASbcsCharType(DrdaConnection connection) {
    super(connection, (short) 60, 452,
        "CHAR", Types.CHAR);
    fixed = true;
    varying = false;

    // Extended-length connections allow 32765 bytes per CHAR; otherwise the limit is 254.
    if (connection.isExtendedLength())
      maxLength = 32765;
    else
      maxLength = 254;

    // The default length equals the maximum, so a column with no stated length is sized to the
    // largest CHAR the connection accepts.
    defaultLength = maxLength;

    // Encoders, decoder and converter all come from the single-byte set; writes use this
    // converter, while reads use the one stored on the ColumnInfo.
    encoder = connection.sbcsEncoder;
    decoder = connection.sbcsDecoder;
    byteEncoder = connection.sbcsByteEncoder;

    converter = connection.sbcsConverter;
  }

  //--------------------- internal methods -------------------------------

  /**
   * Fill the blankBytes array with blanks for the CCSID of the current
   * character converter.
   */
  @Override
  protected void fillBlanks() {
    // Builds maxLength blanks once so any padding length from 1 to maxLength can be taken as a
    // prefix of one array.
    try {
      CharsetConverter enc = converter;
      char[] blanks = new char[maxLength];
      Arrays.fill(blanks, ' ');

      // The blank is encoded through the converter because its byte value depends on the CCSID, so
      // the ASCII space is not always right.
      blankBytes = enc.encode(blanks, 0, maxLength);
    } catch (Exception e) {
      // If encoding fails for any reason, ASCII spaces are used so padding still yields the right
      // byte count.
      blankBytes = new byte[maxLength];
      Arrays.fill(blankBytes, (byte) ' ');
    }
  }

  //--------------------------------------------------------------------

  /**
   * Create an empty StringValue with the length in ci.
   */
  @Override
  public DataValue createValue(ColumnInfo ci) {
    return new StringValue(((DB2ConnectionBase) connection.baseConnection).context, ci.length);
  }

  //--------------------------------------------------------------------

  @Override
  public DrdaLengthType resolveType(boolean isBinary, int sqlType, int ccsid) {
    // Binary data moves to type 38; CCSID 1200 or 1386 cannot use the single-byte path and moves
    // to type 54; all else stays here.
    if (isBinary)
      return connection.getDataType(38);
    else if (ccsid == 1200 || ccsid == 1386)
      return connection.getDataType(54);
    else
      return this;
  }

  //--------------------------------------------------------------------

  /** Return value as a String. */
  @Override
  public final String readString(DrdaReader reader, ColumnInfo ci) throws UtilException,
      SQLException {
    return reader.readStringUsing(ci.length, ci.converter);
  }

  //--------------------------------------------------------------------

  /** Write a string to an output buffer. */
  @Override
  public final void writeString(DRDAStatement ps, DrdaOutputBuffer out, ColumnInfo ci,
      String value) throws UtilException, SQLException {
    // The length check is made on encoded bytes, not chars, after the string is already in the
    // buffer; on overflow the bytes stay written and an error is thrown.
    int bytesWritten = out.writeStringWithConverter(value, converter);
    // Example: ci.length 10 and 7 bytes written leaves 3 bytes of blank padding; 12 bytes written
    // gives -2 and a truncation error.
    int c = ci.length - bytesWritten; // resid
    if (c < 0) {
      throw truncationError();
    } else if (c > 0) {
      // blankBytes is filled lazily on first padding and reused after that.
      if (blankBytes == null)
        fillBlanks();
      out.writeBytesRange(blankBytes, 0, c);
    }
  }

  //--------------------------------------------------------------------

  /** Read the value into a char array. */
  @Override
  public final int readChars(DrdaReader reader, ColumnInfo ci, char[] dst, int off, int maxLen)
      throws UtilException, SQLException {
    return reader.readCharsUsing(dst, off, ci.length, ci.converter);
  }

  //--------------------------------------------------------------------

  /** Write chars to an output buffer. */
  @Override
  public final void writeChars(DRDAStatement ps, DrdaOutputBuffer out, ColumnInfo ci, char[] value,
      int off, int len) throws UtilException, SQLException {
    // As in writeString, the check is on encoded bytes and runs after the chars are written.
    int bytesWritten = out.writeCharsWithConverter(value, off, len, converter);
    int c = ci.length - bytesWritten; // resid
    if (c < 0) {
      throw truncationError();
    } else if (c > 0) {
      if (blankBytes == null)
        fillBlanks();
      out.writeBytesRange(blankBytes, 0, c);
    }
  }

  //--------------------------------------------------------------------

  /** Read the value into a byte array. */
  @Override
  public final int readBytes(DrdaReader reader, ColumnInfo ci, byte[] dst, int off, int maxLen)
      throws UtilException, SQLException {
    return reader.readBytes(dst, off, ci.length);
  }

  //--------------------------------------------------------------------

  /** Write byte array to an output buffer. */
  @Override
  public final void writeBytes(DRDAStatement ps, DrdaOutputBuffer out, ColumnInfo ci, byte[] value,
      int off, int len) throws UtilException, SQLException {
    // Raw bytes are checked before writing, so nothing reaches the buffer when they are too long.
    if (len > ci.length) {
      throw truncationError();
    }
    out.writeBytesRange(value, off, len);
    // Bytes are not converted, but padding still uses the encoded blank; for example 4 bytes into
    // a length of 6 adds 2 blank bytes.
    int c = ci.length - len; // resid
    if (c > 0) {
      if (blankBytes == null)
        fillBlanks();
      out.writeBytesRange(blankBytes, 0, c);
    }
  }

  //--------------------------------------------------------------------

  /** Write the first ten characters of the value's text to an output buffer. */
  @Override
  public final void writeDate(DRDAStatement ps, DrdaOutputBuffer out, ColumnInfo ci, DrdaValue dv)
      throws SQLException, UtilException {
    // substring(0, 10) throws StringIndexOutOfBoundsException when the text is shorter than 10
    // characters.
    writeString(ps, out, ci, dv.toString().substring(0, 10));
  }

  //--------------------------------------------------------------------

  /** Write the value's time text to an output buffer. */
  @Override
  public final void writeTime(DRDAStatement ps, DrdaOutputBuffer out, ColumnInfo ci,
      DrdaValue dv) throws SQLException, UtilException {
    writeString(ps, out, ci, dv.toTimeString());
  }

  //--------------------------------------------------------------------
  /** Write the value's full text to an output buffer. */
  @Override
  public final void writeTimestamp(DRDAStatement ps, DrdaOutputBuffer out, ColumnInfo ci,
      DrdaValue dv) throws SQLException, UtilException {
    writeString(ps, out, ci, dv.toString());
  }

  //--------------------------------------------------------------------

  /** Write a boolean to an output buffer. */
  @Override
  public final void writeBoolean(DRDAStatement ps, DrdaOutputBuffer out, ColumnInfo ci,
      boolean value) throws SQLException, UtilException {
    // Below 5 bytes "true" cannot fit, so one letter is sent; at 5 or more "false" fits in full.
    if (ci.length < 5)
      writeString(ps, out, ci, value ? "t" : "f");
    else
      writeString(ps, out, ci, Boolean.toString(value));
  }

  //--------------------------------------------------------------------

  /**
   * Write a byte to an output buffer.
   */
  @Override
  public final void writeByte(DRDAStatement ps, DrdaOutputBuffer out, ColumnInfo ci, byte x)
      throws SQLException, UtilException {
    writeString(ps, out, ci, Byte.toString(x));
  }

  //--------------------------------------------------------------------

  /**
   * Write a short to an output buffer.
   */
  @Override
  public final void writeShort(DRDAStatement ps, DrdaOutputBuffer out, ColumnInfo ci, short x)
      throws SQLException, UtilException {
    writeString(ps, out, ci, Short.toString(x));
  }

  //--------------------------------------------------------------------

  /**
   * Write an int to an output buffer.
   */
  @Override
  public final void writeInt(DRDAStatement ps, DrdaOutputBuffer out, ColumnInfo ci, int x)
      throws SQLException, UtilException {
    writeString(ps, out, ci, Integer.toString(x));
  }

  //--------------------------------------------------------------------

  /**
   * Write a long to an output buffer.
   */
  @Override
  public final void writeLong(DRDAStatement ps, DrdaOutputBuffer out, ColumnInfo ci, long x)
      throws SQLException, UtilException {
    writeString(ps, out, ci, Long.toString(x));
  }

  //--------------------------------------------------------------------

  /**
   * Write a float to an output buffer.
   */
  @Override
  public final void writeFloat(DRDAStatement ps, DrdaOutputBuffer out, ColumnInfo ci, float x)
      throws SQLException, UtilException {
    writeString(ps, out, ci, Float.toString(x));
  }

  //--------------------------------------------------------------------

  /**
   * Write a double to an output buffer.
   */
  @Override
  public final void writeDouble(DRDAStatement ps, DrdaOutputBuffer out, ColumnInfo ci, double x)
      throws SQLException, UtilException {
    // The context chooses between Double.toString and DoubleFormatter; both results still go
    // through the same length check.
    if (((DB2ConnectionBase) connection.baseConnection).context.useDoubleToString()) {
      writeString(ps, out, ci, Double.toString(x));
    } else {
      // Resized only once, because the first growth replaces the shared blank array, which may be
      // shorter than 32.
      if (charBuffer.length < 32)
        charBuffer = new char[32];
      writeString(ps, out, ci, DoubleFormatter.format(x, charBuffer));
    }
  }

  //--------------------------------------------------------------------

  /**
   * Write a BigDecimal to an output buffer.
   */
  @Override
  public final void writeBigDecimal(DRDAStatement ps, DrdaOutputBuffer out, ColumnInfo ci,
      BigDecimal x) throws SQLException, UtilException {
    writeString(ps, out, ci, x.toString());
  }

  //--------------------------------------------------------------------

  /**
   * Write the column info descriptor to an output buffer. If withoutDefaults is true, a
   * different type may have to be sent.
   * 
   * @return true if another type wrote the descriptor.
   */
  @Override
  public final boolean decodeValue(DRDAStatement ps, ColumnInfo ci, DataValue dv, byte[] buffer,
      int offset, boolean withoutDefaults) throws UtilException, SQLException {
    // With withoutDefaults false the declared CHAR descriptor is always written here.
    boolean setMaxLength = false;
    if (withoutDefaults) {
      // omitLength means the value length is not used, so the maximum-length type always describes
      // the column.
      if (connection.omitLength) {
        setMaxLength = true;
      } else if (dv != null && !dv.isNull()) {
        int len = dv.getLength();
        // -1 means the value does not know its length: a locator may be re-described, otherwise
        // the length is measured in converter bytes.
        if (len == -1) {
          // DrdaExecuteCommand statements never take a locator descriptor.
          if (connection.useLocators && dv.isLocator() && !(ps instanceof DrdaExecuteCommand)) {
            ci.columnType = ps.session.getDataType(207);
            ci.columnType.setIndicatorDefaults(ci, ci.columnType.defaultLength, 0 /* scale */, 0 /* precision */, len);
            ci.columnType.decodeValue(ps, ci, dv, buffer, offset, withoutDefaults);
            return true;
          }
          len = dv.lengthUsing(converter);
        }
        // Empty values, and values longer than the column, cannot use the fixed CHAR descriptor
        // and switch to type 63.
        if (len < 1 || len > ci.length)
          setMaxLength = true;
      } else
        setMaxLength = true;
    }
    if (setMaxLength) {
      ci.columnType = ps.session.getDataType(63);
      ci.columnType.decodeValue(ps, ci, dv, buffer, offset, withoutDefaults);
      return true;
    }
    // The descriptor is three bytes: type code, then two length bytes; adding 1 to the code marks
    // a nullable column.
    buffer[offset++] = (byte) ci.columnType.typeCode;
    if (!noNullIndicator && ci.nullable)
      buffer[offset - 1]++;
    // The length goes high byte first, so a CHAR longer than 255 bytes comes out as stated.
    buffer[offset++] = (byte) (ci.length >> 8);
    buffer[offset++] = (byte) ci.length;
    return false;
  }
}
