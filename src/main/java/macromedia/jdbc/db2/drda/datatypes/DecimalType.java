/*
 * Packs and unpacks DECIMAL values in the row and parameter data, and describes the column in the
 * parameter descriptor. setIndicatorDefaults fixes precision, scale and byte length on the
 * ColumnInfo, and every reader and writer after it relies on col.length and col.scale from there.
 * Each typed getter reads through readBigDecimal and narrows the result. Each typed setter widens
 * to BigDecimal and goes through writeBigDecimal, so the packing rules live in those two methods
 * alone.
 */
package macromedia.jdbc.db2.drda.datatypes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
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
 * Maps the packed DECIMAL column to Java: precision / 2 + 1 bytes of digits, two to a byte, the
 * last half byte the sign (0xD negative). Its descriptor carries precision and scale, not a length.
 */
public class DecimalType extends DrdaType {

    public DecimalType(DrdaConnection conn) {
        super(conn, (short) 14, 484, "DECIMAL", java.sql.Types.DECIMAL);
        // Sixteen bytes is what the default precision packs into: 31 / 2 + 1 = 16.
        maxLength = 16;
        defaultPrecision = 31;
    }

    /** Precision and scale as described, or from the descriptor's two bytes (len). */
    @Override
    public final void setIndicatorDefaults(ColumnInfo col, int len, int precision, int scale, long unused) {
        // With no described precision, the two bytes of len hold precision high and scale low. len
        // 0x0502 gives precision 5, scale 2, length 5 / 2 + 1 = 3 bytes and display size 7. An
        // even precision such as 4 also takes 3 bytes, with its first half byte unused.
        if (precision == 0) {
            precision = len >> 8;
            scale = len & 0xFF;
        }
        col.precision = precision;
        col.scale = scale;
        col.length = precision / 2 + 1;
        col.displaySize = precision + 2;
    }

    @Override
    public DataValue createValue(ColumnInfo info) {
        return new DataValue(((DB2ConnectionBase) types.owner).connection);
    }

    @Override
    public boolean decodeValue(DRDAStatement s, ColumnInfo col, DataValue value, byte[] data, int offset, boolean copy) {
        // The descriptor's three bytes are the type code (one higher for a nullable column), then
        // precision, then scale: the same pair that setIndicatorDefaults splits out of len.
        data[offset] = (byte) (typeCode + (col.nullable ? 1 : 0));
        data[offset + 1] = (byte) col.precision;
        data[offset + 2] = (byte) col.scale;
        return false;
    }

    @Override
    public final BigDecimal readBigDecimal(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        byte[] packed = new byte[col.length];
        reader.readBytes(packed, 0, packed.length);
        StringBuilder digits = new StringBuilder();
        // All half bytes but the last are digits, high half first; the last is the sign, and only
        // 0xD makes the value negative. Bytes 0x12 0x34 0x5D at scale 2 read as digits 12345, so
        // the value is -123.45.
        for (int i = 0; i < packed.length * 2 - 1; i++) {
            digits.append((char) ('0' + ((packed[i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0F)));
        }
        BigInteger unscaled = new BigInteger(digits.toString());
        return new BigDecimal((packed[packed.length - 1] & 0x0F) == 0x0D ? unscaled.negate() : unscaled, col.scale);
    }

    @Override
    public final String readString(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        // toPlainString never uses exponent notation.
        return readBigDecimal(reader, col).toPlainString();
    }

    @Override
    public final boolean readBoolean(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        return readBigDecimal(reader, col).signum() != 0;
    }

    @Override
    public final byte readByte(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        // Narrowing follows BigDecimal: the fraction is dropped and high-order bits are lost, so
        // 300.7 becomes 44 as a byte.
        return readBigDecimal(reader, col).byteValue();
    }

    @Override
    public final short readShort(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        return readBigDecimal(reader, col).shortValue();
    }

    @Override
    public final int readInt(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        return readBigDecimal(reader, col).intValue();
    }

    @Override
    public final long readLong(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        return readBigDecimal(reader, col).longValue();
    }

    @Override
    public final float readFloat(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        return readBigDecimal(reader, col).floatValue();
    }

    @Override
    public final double readDouble(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        return readBigDecimal(reader, col).doubleValue();
    }

    /** The value at the column's scale, fraction digits past it cut off; 6104 when it has too many digits. */
    @Override
    public final void writeBigDecimal(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, BigDecimal value) throws SQLException, UtilException {
        // RoundingMode.DOWN cuts toward zero, so at scale 2 the value 12.349 becomes 12.34 and
        // -12.349 becomes -12.34. The digit count checked next is that of the cut value.
        BigInteger unscaled = value.setScale(col.scale, RoundingMode.DOWN).unscaledValue();
        String digits = unscaled.abs().toString();
        if (digits.length() > col.precision) {
            throw types.errors.create(6104);
        }
        byte[] packed = new byte[col.length];
        int nibbles = packed.length * 2 - 1;
        // Digits are right-aligned against the sign half byte, and the array starts zeroed, so
        // leading half bytes stay 0. With precision 5, scale 2 and value -12.34, the unscaled
        // value is -1234; its digits fill positions 1 to 4 of five digit half bytes, giving bytes
        // 0x01 0x23 0x4D. The precision check above keeps every position inside the array.
        for (int i = 0; i < digits.length(); i++) {
            int at = nibbles - digits.length() + i;
            packed[at / 2] |= (digits.charAt(i) - '0') << (at % 2 == 0 ? 4 : 0);
        }
        // 0xC marks zero and positive values, 0xD negative ones.
        packed[packed.length - 1] |= unscaled.signum() < 0 ? 0x0D : 0x0C;
        writer.writeBytes(packed);
    }

    @Override
    public final void writeString(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, String value) throws SQLException, UtilException {
        try {
            // Surrounding blanks are trimmed before parsing; text that BigDecimal can't parse
            // becomes the invalid-value error.
            writeBigDecimal(s, writer, col, new BigDecimal(value.trim()));
        } catch (NumberFormatException e) {
            throw createInvalidError();
        }
    }

    @Override
    public final void writeBoolean(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, boolean value) throws SQLException, UtilException {
        writeBigDecimal(s, writer, col, value ? BigDecimal.ONE : BigDecimal.ZERO);
    }

    @Override
    public final void writeByte(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, byte value) throws SQLException, UtilException {
        writeBigDecimal(s, writer, col, BigDecimal.valueOf(value));
    }

    @Override
    public final void writeShort(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, short value) throws SQLException, UtilException {
        writeBigDecimal(s, writer, col, BigDecimal.valueOf(value));
    }

    @Override
    public final void writeInt(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, int value) throws SQLException, UtilException {
        writeBigDecimal(s, writer, col, BigDecimal.valueOf(value));
    }

    @Override
    public final void writeLong(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, long value) throws SQLException, UtilException {
        writeBigDecimal(s, writer, col, BigDecimal.valueOf(value));
    }

    @Override
    public final void writeFloat(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, float value) throws SQLException, UtilException {
        // Float.toString gives the shortest decimal that maps back to the float, so 0.1f is sent
        // as 0.1 rather than its binary expansion 0.100000001490116...
        writeBigDecimal(s, writer, col, new BigDecimal(Float.toString(value)));
    }

    @Override
    public final void writeDouble(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, double value) throws SQLException, UtilException {
        // BigDecimal.valueOf goes through Double.toString, with the same effect as for floats; NaN
        // or an infinite value makes it throw NumberFormatException.
        writeBigDecimal(s, writer, col, BigDecimal.valueOf(value));
    }
}
