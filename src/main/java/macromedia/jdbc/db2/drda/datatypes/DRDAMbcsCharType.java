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
 * Fixed-length CHAR type whose text goes through the connection's multi-byte converters; written
 * values are padded with encoded blanks to ci.length bytes.
 */
public class DRDAMbcsCharType extends DrdaType {

  private static String revisionTag = "$Revision: #2 $";

  /**
   * Starts as the shared blank array; writeDouble replaces it with a private 32-char buffer before
   * writing into it.
   */
  private char[] charBuffer = DrdaConstants.blankChars;

  //--------------------------- constructors -----------------------------

  public DRDAMbcsCharType(DrdaConnection connection) {
    super(connection, (short) 48, 452,
        "CHAR", Types.CHAR);
    
    fixed = true;
    varying = false;
    
    // Extended-length connections allow 32765 bytes per CHAR; otherwise the limit is 254.
    if (connection.isExtendedLength())
      maxLength = 32765;
    else
      maxLength = 254;
    
    defaultLength = maxLength;

    // All codecs come from the multi-byte set; writes use this converter, while reads use the one
    // stored on the ColumnInfo.
    encoder = connection.mbcsEncoder;
    decoder = connection.mbcsDecoder;
    byteEncoder = connection.mbcsByteEncoder;

    converter = connection.mbcsConverter;
  }

  //--------------------- internal methods -------------------------------

  /**
   * Fill the blankBytes array with blanks for the CCSID of the current character converter.
   */
  @Override
  protected void fillBlanks() {
    // One blank run of maxLength covers every padding length as a prefix.
    try {
      CharsetConverter enc = converter;
      char[] blanks = new char[maxLength];
      Arrays.fill(blanks, ' ');

      // Blanks are encoded for the converter's CCSID, because the blank byte differs between
      // encodings.
      blankBytes = enc.encode(blanks, 0, maxLength);
    } catch (Exception e) {
      // If encoding fails, ASCII spaces are used so padding still has the right length.
      blankBytes = new byte[maxLength];
      Arrays.fill(blankBytes, (byte) ' ');
    }
  }

  //--------------------------------------------------------------------

  @Override
  public DrdaLengthType resolveType(boolean isBinary, int sqlType, int ccsid) {
    if (isBinary)
      return connection.getDataType(38);
    // CCSID 1200 moves to type 54; CCSIDs 1208 and 1386 move to type 60; any other CCSID stays
    // with this type.
    switch (ccsid) {
    case 1200:
      return connection.getDataType(54);
    case 1208:
      return connection.getDataType(60);
    case 1386:
      return connection.getDataType(60);
    }
    return this;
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
    // Overflow is detected only after the encoded string is already in the buffer.
    int bytesWritten = out.writeStringWithConverter(value, converter);
    // Example: length 8 with 5 bytes written leaves 3 blank bytes; 9 bytes written throws
    // truncation.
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
    // The check is on raw byte count, before anything is written.
    if (len > ci.length) {
      throw truncationError();
    }
    out.writeBytesRange(value, off, len);
    int c = ci.length - len; // resid
    if (c > 0) {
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
    // More chars than bytes can never fit; the encoded byte count is checked once written.
    if (len > ci.length) {
      throw truncationError();
    }
    int bytesWritten = out.writeCharsWithConverter(value, off, len, converter);
    // Chars that encode to more than ci.length bytes throw truncation, as in writeString.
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

  /** Write the first ten characters of the value's text to an output buffer. */
  @Override
  public final void writeDate(DRDAStatement ps, DrdaOutputBuffer out, ColumnInfo ci, DrdaValue dv)
      throws SQLException, UtilException {
    // substring(0, 10) throws when the text has fewer than 10 characters.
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
    // Lengths under 5 cannot hold "true", so one letter is written instead.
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
    if (((DB2ConnectionBase) connection.baseConnection).context.useDoubleToString()) {
      writeString(ps, out, ci, Double.toString(x));
    } else {
      // The first use replaces the shared blank array with a private 32-char buffer.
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
    boolean setMaxLength = false;
    // With withoutDefaults false the declared CHAR descriptor is written unchanged.
    if (withoutDefaults) {
      if (connection.omitLength) {
        setMaxLength = true;
      } else if (dv != null && !dv.isNull()) {
        int len = dv.getLength();
        // -1 means an unknown length: use a locator type if one is allowed, otherwise measure the
        // length in converter bytes.
        if (len == -1) {
          if (connection.useLocators && dv.isLocator() && !(ps instanceof DrdaExecuteCommand)) {
            ci.columnType = ps.session.getDataType(203);
            ci.columnType.setIndicatorDefaults(ci, ci.columnType.defaultLength, 0 /* scale */, 0 /* precision */, len);
            ci.columnType.decodeValue(ps, ci, dv, buffer, offset, withoutDefaults);
            return true;
          }
          len = dv.lengthUsing(converter);
        }
        // Empty values, and values longer than the column, fall back to type 51, which writes its
        // own descriptor.
        if (len < 1 || len > ci.length)
          setMaxLength = true;
      } else
        setMaxLength = true;
    }
    if (setMaxLength) {
      ci.columnType = ps.session.getDataType(51);
      ci.columnType.decodeValue(ps, ci, dv, buffer, offset, withoutDefaults);
      return true;
    }
    // Three bytes: type code (plus 1 when nullable), then the two-byte length.
    buffer[offset++] = (byte) ci.columnType.typeCode;
    if (!noNullIndicator && ci.nullable)
      buffer[offset - 1]++;
    buffer[offset++] = (byte) (ci.length >> 8);
    buffer[offset++] = (byte) ci.length;
    return false;
  }

}
