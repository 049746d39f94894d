package macromedia.jdbc.db2.drda.datatypes;

import java.sql.SQLException;
import java.util.Arrays;

import macromedia.db2util.UtilException;
import macromedia.db2util.ValueConverter;
import macromedia.jdbc.db2.data.DataValue;
import macromedia.jdbc.db2.drda.ColumnInfo;
import macromedia.jdbc.db2.drda.DRDAStatement;
import macromedia.jdbc.db2.drda.DrdaConnection;

/**
 * The common ground of the DRDA column types: their sizes and wire properties, the converters
 * they read and write with, padding, their errors, and the default parameter descriptor.
 */
public abstract class DrdaType extends DrdaLengthType {

    /** The session the type belongs to, under the names the types use. */
    protected DrdaConnection types;
    /**
     * Both fields hold the same session, set from the one constructor argument.
     */
    protected DrdaConnection conn;

    public int maxLength;
    public int defaultLength;
    public int absoluteMaxLength;
    public boolean lengthPrefixed = true;
    public boolean variableLength;
    public boolean fixed;
    public boolean varying;
    /** The type code already is the nullable one (no +1 for a null indicator). */
    public boolean nullable;
    public boolean neverNullable;
    public boolean noNullIndicator;
    public boolean hasPadding = true;
    public boolean binaryMode;
    public boolean hasLob;
    /**
     * By default a value is length-prefixed with a 2-byte length; subclasses change these.
     */
    public int lengthSize = 2;
    public int lengthPrefixSize;
    public int lengthMultiplier;
    public int rank;
    public boolean supportsCompare;
    public int conversionMode;
    protected byte[] paddingBytes;
    protected byte[] blankBytes;
    public ValueConverter charConverter;
    public ValueConverter byteConverter;
    public ValueConverter defaultCharConverter;
    public ValueConverter converterOverride;
    public ValueConverter encoder;
    public ValueConverter decoder;
    public ValueConverter byteEncoder;
    public ValueConverter columnDecoder;
    public ValueConverter columnEncoder;
    public ValueConverter paramDecoder;
    public ValueConverter paramEncoder;
    public Object readers;
    public Object writers;
    public Object lengthCodec;

    public DrdaType(DrdaConnection conn, short t, int p, String sqln, int jdbcType) {
        super(conn, t, p, sqln, jdbcType);
        // Both names refer to the same session, so subclasses may read either one.
        this.types = conn;
        this.conn = conn;
    }

    /** The type a described column really has; most types stay themselves. */
    public DrdaLengthType resolveType(boolean binary, int length, int ccsid) {
        return this;
    }

    /** maxLength zero bytes, the padding of binary values. */
    protected void allocatePadding() {
        // Call this only after maxLength is set; a later change of maxLength leaves the padding at
        // the old size.
        paddingBytes = new byte[maxLength];
    }

    /** maxLength blanks encoded by the type's converter, the padding of character values. */
    protected void fillBlanks() {
        // Needs maxLength and the converter set first. The encoded length depends on the converter
        // and need not equal maxLength.
        char[] blanks = new char[maxLength];
        Arrays.fill(blanks, ' ');
        blankBytes = converter.encode(blanks, 0, maxLength);
    }

    protected void fillBlankPadding() {
        fillBlanks();
        // After this, paddingBytes and blankBytes are the same array.
        paddingBytes = blankBytes;
    }

    /**
     * The parameter descriptor (FD:OCA triplet): the type code, plus one when the column carries
     * a null indicator, and the length in two bytes, high byte first.
     */
    @Override
    public boolean decodeValue(DRDAStatement s, ColumnInfo col, DataValue value, byte[] data, int offset, boolean copy)
            throws UtilException, SQLException {
        // Example: typeCode 0x32 on a nullable column gives 0x33; length 300 is written as 0x01,
        // 0x2C.
        data[offset] = (byte) (typeCode + (!noNullIndicator && col.nullable ? 1 : 0));
        data[offset + 1] = (byte) (col.length >> 8);
        data[offset + 2] = (byte) col.length;
        return false;
    }

    /**
     * The four length errors all return the same overflow error; they differ only in name.
     */
    protected SQLException lengthError() {
        return createOverflowError();
    }

    protected SQLException truncationError() {
        return createOverflowError();
    }

    protected SQLException valueTooLong() {
        return createOverflowError();
    }

    protected SQLException createTooLongError() {
        return createOverflowError();
    }

    /**
     * Both return the unsupported-conversion error.
     */
    protected SQLException unsupportedConversion() {
        return createUnsupportedError();
    }

    protected SQLException nullConverterError() {
        return createUnsupportedError();
    }

    protected void notImplemented(String what) throws SQLException {
        // Always throws; message 6008 takes what as its only argument.
        throw connection.errorFactory.create(6008, new String[] { what });
    }
}
