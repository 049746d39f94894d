package macromedia.jdbc.db2.drda.datatypes;

import java.sql.SQLException;

import macromedia.db2util.UtilException;
import macromedia.db2util.ValueConverter;
import macromedia.jdbc.db2.data.CharDataStream;
import macromedia.jdbc.db2.data.DataStream;
import macromedia.jdbc.db2.data.DataValue;
import macromedia.jdbc.db2.drda.ColumnInfo;
import macromedia.jdbc.db2.drda.DRDAStatement;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2.drda.DrdaOutputBuffer;
import macromedia.jdbc.db2.drda.DrdaReader;
import macromedia.jdbc.db2base.DB2ConnectionBase;

/**
 * CLOB columns and parameters (SQLTYPE 408), single-byte (0xCA) or mixed (0xCE): the row or the
 * parameter data holds a 4-byte length (0x8004), and the characters follow as EXTDTA.
 */
public class ClobType extends DrdaType {

    /** The length word of the descriptor: a 4-byte length follows in the data. */
    static final int LENGTH_WORD = 0x8004;

    public ClobType(DrdaConnection connection, short code) {
        super(connection, code, 408, "CLOB", java.sql.Types.CLOB);
        isLob = true;
        isCharacter = true;
        // 0xCA picks the single-byte converter; any other code, 0xCE included, gets the mixed one.
        converter = code == 0xCA ? connection.sbcsConverter : connection.mbcsConverter;
        valueAccessor = converter;
    }

    @Override
    public void setIndicatorDefaults(ColumnInfo info, int length, int precision, int scale, long lobLength) {
        info.type = LENGTH_WORD;
        // The length word itself is a marker, not a size, so it never replaces the column's
        // length.
        if (length != LENGTH_WORD) {
            info.length = length;
        }
        info.scale = 0;
    }

    @Override
    public DataValue createValue(ColumnInfo info) {
        // A ValueConverter set on the column wins; otherwise the one chosen by the type code is
        // used.
        return new CharDataStream(((DB2ConnectionBase) connection.baseConnection).context, connection,
                info.converter instanceof ValueConverter ? (ValueConverter) info.converter : converter);
    }

    /** The length in the row; a value of any length but 0 follows the row as EXTDTA. */
    @Override
    public void readValue(DRDAStatement statement, DrdaReader reader, ColumnInfo info, DataStream value)
            throws SQLException, UtilException {
        CharDataStream chars = (CharDataStream) value;
        chars.expect(reader.readInt());
        // A streaming value's characters come later, as EXTDTA, so the column waits in the
        // statement's pending list.
        if (chars.isStreaming()) {
            statement.addPendingColumn(info);
        }
    }

    /** The characters go as EXTDTA after the parameter data, which holds their count. */
    @Override
    public void writeString(DRDAStatement statement, DrdaOutputBuffer writer, ColumnInfo info, String value)
            throws SQLException, UtilException {
        CharDataStream chars = (CharDataStream) createValue(info);
        chars.setString(value);
        // The count is the string's length in Java chars and is written even for an empty string;
        // only a non-empty one is queued for EXTDTA.
        statement.writer.writeInt(value.length());
        if (!value.isEmpty()) {
            info.lobValue = chars;
            statement.addPendingColumn(info);
        }
    }

    @Override
    public void writeValueWithLength(DRDAStatement statement, DrdaOutputBuffer writer, ColumnInfo info, DataStream value,
            short flags, int correlation) throws SQLException, UtilException {
        writeClobData(writer, value, flags, correlation);
    }

    /** The triplet: the type (+1 when nullable) and the length word. */
    @Override
    public boolean decodeValue(DRDAStatement statement, ColumnInfo info, DataValue value, byte[] data, int offset, boolean copy) {
        data[offset] = (byte) (typeByte + (info.hasNullIndicator ? 1 : 0));
        // The length word goes big-endian: 0x80, then 0x04.
        data[offset + 1] = (byte) (LENGTH_WORD >> 8);
        data[offset + 2] = (byte) LENGTH_WORD;
        return false;
    }
}
