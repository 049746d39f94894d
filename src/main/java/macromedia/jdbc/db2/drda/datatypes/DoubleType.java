/*
 * Reads and writes the 8-byte binary double of the row and parameter data, and fixes the column's
 * description regardless of what the server describes. Every typed getter reads once through
 * readDouble and converts with a Java cast or a library call. Every typed setter converts first
 * and sends through writeDouble, so the wire format lives in those two methods alone.
 */
package macromedia.jdbc.db2.drda.datatypes;

import java.math.BigDecimal;
import java.sql.SQLException;

import macromedia.db2util.UtilException;
import macromedia.jdbc.db2.data.DataValue;
import macromedia.jdbc.db2.drda.ColumnInfo;
import macromedia.jdbc.db2.drda.DRDAStatement;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2.drda.DrdaOutputBuffer;
import macromedia.jdbc.db2.drda.DrdaReader;
import macromedia.jdbc.db2base.DB2ConnectionBase;

/**
 * Maps the 8-byte double-precision FLOAT (DOUBLE) column to Java; integer getters truncate, and
 * every setter funnels into writeDouble.
 */
public class DoubleType extends DrdaType {

    public DoubleType(DrdaConnection conn) {
        super(conn, (short) 10, 480, "DOUBLE", java.sql.Types.DOUBLE);
        // maxLength is the eight bytes a value takes on the wire.
        maxLength = 8;
        precision = 8;
        defaultPrecision = 15;
    }

    /**
     * Every argument is ignored, so each DOUBLE column gets the same description.
     */
    @Override
    public final void setIndicatorDefaults(ColumnInfo row, int length, int precision, int scale, long unused) {
        // Fifteen significant decimal digits is what an 8-byte double holds; display size leaves
        // room for sign, point and exponent.
        row.precision = 15;
        row.displaySize = 22;
        row.length = 8;
        row.scale = 0;
    }

    @Override
    public DataValue createValue(ColumnInfo info) {
        return new DataValue(((DB2ConnectionBase) types.owner).connection);
    }

    @Override
    public final double readDouble(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        return reader.readDouble();
    }

    @Override
    public final boolean readBoolean(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        return readDouble(reader, col) != 0;
    }

    @Override
    public final byte readByte(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        // Casts truncate toward zero and clamp: 3.9 gives 3, -3.9 gives -3, NaN gives 0, and 1e10
        // as an int gives Integer.MAX_VALUE. A byte or short goes through int first, so 1e10 as a
        // short is (short) 2147483647, which is -1.
        return (byte) readDouble(reader, col);
    }

    @Override
    public final short readShort(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        return (short) readDouble(reader, col);
    }

    @Override
    public final int readInt(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        return (int) readDouble(reader, col);
    }

    @Override
    public final long readLong(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        // For a long the clamp is at Long.MAX_VALUE and Long.MIN_VALUE.
        return (long) readDouble(reader, col);
    }

    @Override
    public final float readFloat(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        // Rounds to the nearest float; a magnitude beyond the float range becomes infinity.
        return (float) readDouble(reader, col);
    }

    @Override
    public final BigDecimal readBigDecimal(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        // valueOf uses Double.toString, so 0.1 gives 0.1 and not the exact binary value; NaN or
        // infinity makes it throw NumberFormatException.
        return BigDecimal.valueOf(readDouble(reader, col));
    }

    @Override
    public final String readString(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        // Double.toString switches to exponent form below 0.001 and from 10^7 up, so 1e7 reads as
        // "1.0E7".
        return Double.toString(readDouble(reader, col));
    }

    @Override
    public final void writeDouble(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, double value) throws SQLException, UtilException {
        writer.writeDouble(value);
    }

    @Override
    public final void writeBoolean(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, boolean value) throws SQLException, UtilException {
        writeDouble(s, writer, col, value ? 1 : 0);
    }

    @Override
    public final void writeByte(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, byte value) throws SQLException, UtilException {
        writeDouble(s, writer, col, value);
    }

    @Override
    public final void writeShort(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, short value) throws SQLException, UtilException {
        writeDouble(s, writer, col, value);
    }

    @Override
    public final void writeInt(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, int value) throws SQLException, UtilException {
        writeDouble(s, writer, col, value);
    }

    @Override
    public final void writeLong(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, long value) throws SQLException, UtilException {
        // Above 2^53 a double can't hold every long exactly: 2^53 + 1 is sent as 2^53.
        writeDouble(s, writer, col, value);
    }

    @Override
    public final void writeFloat(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, float value) throws SQLException, UtilException {
        // Widening a float is exact, so 0.1f is sent as 0.10000000149011612.
        writeDouble(s, writer, col, value);
    }

    @Override
    public final void writeBigDecimal(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, BigDecimal value) throws SQLException, UtilException {
        // doubleValue rounds to the nearest double; a value beyond the double range becomes
        // infinity.
        writeDouble(s, writer, col, value.doubleValue());
    }

    @Override
    public final void writeString(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, String value) throws SQLException, UtilException {
        try {
            // Blanks are trimmed first. parseDouble also accepts forms such as "1e3", "NaN" and
            // "Infinity", and anything it rejects becomes the invalid-value error.
            writeDouble(s, writer, col, Double.parseDouble(value.trim()));
        } catch (NumberFormatException e) {
            throw createInvalidError();
        }
    }
}
