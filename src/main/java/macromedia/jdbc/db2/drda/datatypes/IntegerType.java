/*
 * Converts the four-byte INTEGER column between the wire and Java values. Each reader pulls one
 * int through readInt and widens, narrows or formats it. Each writer turns its argument into an
 * int and ends in writeInt, which hands it to the output buffer. The long, float, double and
 * BigDecimal writers first check that the value fits the int range, and a string is parsed.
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
 * Maps the 4-byte INTEGER column to Java; wider values are range-checked before they are narrowed,
 * and every setter funnels into writeInt.
 */
public class IntegerType extends DrdaType {

    public IntegerType(DrdaConnection conn) {
        super(conn, (short) 2, 496, "INTEGER", java.sql.Types.INTEGER);
        // maxLength and precision hold the four-byte width, while defaultPrecision carries the ten
        // decimal digits an int can need.
        maxLength = 4;
        precision = 4;
        defaultPrecision = 10;
    }

    /**
     * Ignores its length, precision and scale arguments and always overwrites the column with
     * INTEGER's fixed description, so a described length or scale is never kept.
     */
    @Override
    public final void setIndicatorDefaults(ColumnInfo row, int length, int precision, int scale, long unused) {
        // Ten digits covers 2147483647; display size adds one for the minus sign.
        row.precision = 10;
        row.displaySize = 11;
        row.length = 4;
        row.scale = 0;
    }

    @Override
    public DataValue createValue(ColumnInfo info) {
        // The value holder takes its context from the DB2ConnectionBase that owns the session;
        // info is not read.
        return new DataValue(((DB2ConnectionBase) types.owner).connection);
    }

    @Override
    public final int readInt(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        // Every other reader goes through this one, so each value costs exactly one int read from
        // the reader.
        return reader.readIntValue();
    }

    @Override
    public final boolean readBoolean(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        return readInt(reader, col) != 0;
    }

    @Override
    public final byte readByte(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        // The cast keeps only the low eight bits, so a stored 300 reads as byte 44; readShort
        // likewise turns 70000 into 4464.
        return (byte) readInt(reader, col);
    }

    @Override
    public final short readShort(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        return (short) readInt(reader, col);
    }

    @Override
    public final long readLong(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        return readInt(reader, col);
    }

    @Override
    public final float readFloat(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        // A float holds 24 significant bits, so a large int can round: 16777217 reads as
        // 16777216.0.
        return readInt(reader, col);
    }

    @Override
    public final double readDouble(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        return readInt(reader, col);
    }

    @Override
    public final BigDecimal readBigDecimal(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        return BigDecimal.valueOf(readInt(reader, col));
    }

    @Override
    public final String readString(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        return Integer.toString(readInt(reader, col));
    }

    @Override
    public final void writeInt(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, int value) throws SQLException, UtilException {
        writer.writeInt(value);
    }

    @Override
    public final void writeBoolean(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, boolean value) throws SQLException, UtilException {
        // true is sent as 1 and false as 0, matching readBoolean, which treats any nonzero value
        // as true.
        writeInt(s, writer, col, value ? 1 : 0);
    }

    @Override
    public final void writeByte(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, byte value) throws SQLException, UtilException {
        writeInt(s, writer, col, value);
    }

    @Override
    public final void writeShort(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, short value) throws SQLException, UtilException {
        writeInt(s, writer, col, value);
    }

    @Override
    public final void writeLong(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, long value) throws SQLException, UtilException {
        // The check comes before the cast because the cast would wrap silently: 2147483648L would
        // be sent as -2147483648.
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw types.errors.create(6104);
        }
        writeInt(s, writer, col, (int) value);
    }

    @Override
    public final void writeFloat(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, float value) throws SQLException, UtilException {
        // Widening to double is exact, so the float reuses the double path and its range check.
        writeDouble(s, writer, col, value);
    }

    @Override
    public final void writeDouble(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, double value) throws SQLException, UtilException {
        // Fractions are truncated toward zero once the value is in range.
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw types.errors.create(6104);
        }
        writeInt(s, writer, col, (int) value);
    }

    @Override
    public final void writeBigDecimal(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, BigDecimal value) throws SQLException, UtilException {
        // compareTo ignores scale, so 2147483647.00 passes the check. intValue then drops any
        // fraction, so 12.7 is sent as 12.
        if (value.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0 || value.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) < 0) {
            throw types.errors.create(6104);
        }
        writeInt(s, writer, col, value.intValue());
    }

    @Override
    public final void writeString(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, String value) throws SQLException, UtilException {
        try {
            // Surrounding blanks are trimmed, so " 42 " sends 42. A fraction such as "1.5" or an
            // out-of-range "3000000000" fails to parse and becomes the invalid-value error.
            writeInt(s, writer, col, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            throw createInvalidError();
        }
    }
}
