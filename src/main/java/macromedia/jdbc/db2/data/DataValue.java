package macromedia.jdbc.db2.data;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

import macromedia.db2util.BinaryBuffer;
import macromedia.db2util.CharacterBuffer;
import macromedia.db2util.CharacterConverter;
import macromedia.db2util.LobValue;
import macromedia.db2util.UtilException;
import macromedia.db2util.ValueConverter;
import macromedia.jdbc.db2.drda.ColumnInfo;
import macromedia.jdbc.db2.drda.DRDAStatement;
import macromedia.jdbc.db2.drda.DrdaOutputBuffer;
import macromedia.jdbc.db2.drda.DrdaReader;
import macromedia.jdbc.db2.drda.datatypes.DrdaType;
import macromedia.jdbc.db2base.DB2ConnectionBase;
import macromedia.jdbc.db2base.DrdaValue;

/**
 * A column or parameter value of the DRDA layer. A parameter holds the application's Java object
 * and writes it through its column's type. A column value keeps the bytes its row carried; every
 * getter reads them again through the column type's own conversion (readString, readInt, ...).
 * Streamed character data is decoded through the converter into the character buffer; other
 * streamed data goes into the binary buffer.
 */
public class DataValue extends DrdaValue implements Cloneable {

    /** FD:OCA types whose values come as a 2-byte length and the data. */
    private static final int[] LENGTH_PREFIXED = { 0x1E, 0x28, 0x2A, 0x32, 0x34, 0x38, 0x3A, 0x3E, 0x40, 0xB6, 0xC2 };

    protected final DB2ConnectionBase context;
    protected CharacterConverter converter;
    protected CharacterBuffer characterBuffer;
    protected BinaryBuffer binaryBuffer;
    protected boolean isNull;
    /** The application's value, or the date-time a column type decoded. */
    protected Object object;
    /** The bytes a row carried for this column, and that column. */
    protected byte[] bytes;
    protected ColumnInfo column;
    private LobValue lobValue;
    private boolean pending;
    private boolean consumed;
    private byte[] paramBytes;
    private boolean lastBlock;

    public DataValue(DB2ConnectionBase context) {
        this.context = context;
    }

    public DataValue(DB2ConnectionBase context, Object object) {
        this(context);
        // Goes through setObject so the null flag and the kept bytes are set together.
        setObject(object);
    }

    public void setObject(Object object) {
        this.object = object;
        // A null object makes the value SQL NULL; any object drops the row's bytes, so the getters
        // return the object from then on.
        this.isNull = object == null;
        this.bytes = null;
    }

    /** The column the value was read for. */
    public ColumnInfo getColumn() {
        return column;
    }

    public CharacterConverter getConverter() {
        return converter;
    }

    public CharacterBuffer getCharacterBuffer() {
        return characterBuffer;
    }

    public void setCharacterBuffer(CharacterBuffer buffer) {
        characterBuffer = buffer;
    }

    public BinaryBuffer getBinaryBuffer() {
        return binaryBuffer;
    }

    public void setBinaryBuffer(BinaryBuffer buffer) {
        binaryBuffer = buffer;
    }

    @Override
    public boolean isNull() {
        return isNull;
    }

    public void setNullFlag(boolean isNull) {
        this.isNull = isNull;
    }

    /**
     * Reads this column's value of the current row: the null indicator of a nullable column, then
     * the value's bytes, which are kept for the getters (a LOB's type reads a LOB value itself).
     */
    public void readFrom(DRDAStatement statement, DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
        column = col;
        // Only nullable columns carry the indicator byte, and 0xFF marks NULL; the bytes are then
        // left as they were, because the getters check isNull first.
        if (col.nullable && reader.readUnsignedByte() == 0xFF) {
            isNull = true;
            return;
        }
        isNull = false;
        if (this instanceof DataStream) {
            // a LOB: its type reads the length (and locator) and queues the data that follows the row
            col.columnType.readValue(statement, reader, col, (DataStream) this);
        } else if (Arrays.binarySearch(LENGTH_PREFIXED, col.columnType.typeByte & 0xFE) >= 0) {
            // The mask drops the low bit, so both type codes that differ only in it match one
            // entry; LENGTH_PREFIXED must stay sorted for binarySearch.
            int length = reader.readShort() & 0xFFFF;
            // The 2-byte length is kept big-endian in front of the data so the column type can
            // read the same layout again; a 5-byte value is kept as 00 05 and its 5 bytes, 7 in
            // all.
            bytes = new byte[length + 2];
            bytes[0] = (byte) (length >> 8);
            bytes[1] = (byte) length;
            reader.readBytes(bytes, 2, length);
        } else {
            // Every other type takes a fixed col.length bytes.
            bytes = new byte[col.length];
            reader.readBytes(bytes, 0, col.length);
        }
    }

    /**
     * Writes this parameter's value for its column: the null indicator of a nullable column, then
     * the value through the column type's writer for the value's Java class.
     */
    public void writeTo(DRDAStatement statement, DrdaOutputBuffer writer, ColumnInfo col) throws SQLException, UtilException {
        if (col.nullable) {
            // Writes 0, the not-null indicator, ahead of the value.
            writer.writeByte(0);
        }
        DrdaType type = col.columnType;
        Object value = object;
        // An object of any class not tested here, or null, ends in the column type's unsupported
        // error.
        if (value instanceof String) {
            type.writeString(statement, writer, col, (String) value);
        } else if (value instanceof byte[]) {
            byte[] b = (byte[]) value;
            type.writeBytes(statement, writer, col, b, 0, b.length);
        } else if (value instanceof Integer) {
            type.writeInt(statement, writer, col, (Integer) value);
        } else if (value instanceof Short) {
            type.writeShort(statement, writer, col, (Short) value);
        } else if (value instanceof Long) {
            type.writeLong(statement, writer, col, (Long) value);
        } else if (value instanceof Byte) {
            type.writeByte(statement, writer, col, (Byte) value);
        } else if (value instanceof Float) {
            type.writeFloat(statement, writer, col, (Float) value);
        } else if (value instanceof Double) {
            type.writeDouble(statement, writer, col, (Double) value);
        } else if (value instanceof BigDecimal) {
            type.writeBigDecimal(statement, writer, col, (BigDecimal) value);
        } else if (value instanceof Boolean) {
            type.writeBoolean(statement, writer, col, (Boolean) value);
        } else if (value instanceof java.sql.Timestamp) {
            type.writeTimestamp(statement, writer, col, this);
        } else if (value instanceof java.sql.Time) {
            type.writeTime(statement, writer, col, this);
        } else if (value instanceof java.sql.Date) {
            type.writeDate(statement, writer, col, this);
        } else {
            throw type.createUnsupportedError();
        }
    }

    @Override
    public Object getObject() throws SQLException {
        // Without a row's bytes the value is a parameter, so it returns its object, or null when
        // it is NULL.
        if (isNull || bytes == null) {
            return isNull ? null : object;
        }
        // The JDBC type picks the Java class; any type not listed here, BOOLEAN among them, comes
        // back as byte[].
        switch (column.getJdbcType()) {
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR:
                return getObject(String.class);
            case Types.SMALLINT: case Types.INTEGER:
                return getObject(Integer.class);
            case Types.BIGINT:
                return getObject(Long.class);
            case Types.REAL:
                return getObject(Float.class);
            case Types.FLOAT: case Types.DOUBLE:
                return getObject(Double.class);
            case Types.DECIMAL: case Types.NUMERIC:
                return getObject(BigDecimal.class);
            case Types.DATE:
                return getObject(java.sql.Date.class);
            case Types.TIME:
                return getObject(java.sql.Time.class);
            case Types.TIMESTAMP:
                return getObject(java.sql.Timestamp.class);
            default:
                return getObject(byte[].class);
        }
    }

    /** Reads the kept bytes again through the column type's conversion to the given class. */
    @Override
    public Object getObject(Class<?> type) throws SQLException {
        if (isNull) {
            return null;
        }
        if (bytes == null) {
            // A parameter answers only when its object is already of the class asked for; nothing
            // is converted, so an Integer asked for as Long gives null.
            return type.isInstance(object) ? object : null;
        }
        if (type == Object.class) {
            return getObject();
        }
        DrdaType t = column.columnType;
        // Each getter replays the kept bytes from the start, so the getters can be called in any
        // order and more than once.
        DrdaReader r = column.session.replay(bytes);
        try {
            if (type == String.class) return t.readString(r, column);
            if (type == Integer.class) return t.readInt(r, column);
            if (type == Long.class) return t.readLong(r, column);
            if (type == Short.class) return t.readShort(r, column);
            if (type == Byte.class) return t.readByte(r, column);
            if (type == Boolean.class) return t.readBoolean(r, column);
            if (type == Float.class) return t.readFloat(r, column);
            if (type == Double.class) return t.readDouble(r, column);
            if (type == BigDecimal.class) return t.readBigDecimal(r, column);
            if (type == java.sql.Date.class) return t.readDate(r, column).getObject();
            if (type == java.sql.Time.class) return t.readTime(r, column).getObject();
            if (type == java.sql.Timestamp.class) return t.readTimestamp(r, column).getObject();
            if (type == byte[].class) {
                byte[] b = new byte[bytes.length];
                // The buffer is as long as the kept bytes and is trimmed to the count readBytes
                // returns.
                return Arrays.copyOf(b, t.readBytes(r, column, b, 0, b.length));
            }
        } catch (UtilException e) {
            throw context.exceptions.wrap(e);
        }
        // Any class not listed here fails with the column type's unsupported error.
        throw t.createUnsupportedError();
    }

    @Override
    public String toString() {
        return String.valueOf(object);
    }

    @Override
    public String toTimeString() {
        if (object instanceof java.util.Date) {
            // Any java.util.Date prints as java.sql.Time does, hh:mm:ss in the default time zone,
            // and its date part is dropped.
            return new java.sql.Time(((java.util.Date) object).getTime()).toString();
        }
        return String.valueOf(object);
    }

    /** The length of the value as set: chars of a string, bytes of a byte array; -1 when unknown. */
    public int getLength() {
        if (object instanceof String) {
            return ((String) object).length();
        }
        if (object instanceof byte[]) {
            return ((byte[]) object).length;
        }
        return -1;
    }

    /** The bytes the value takes once encoded by converter (raw bytes without one). */
    public int computeLength(ValueConverter converter) {
        if (object instanceof byte[]) {
            return ((byte[]) object).length;
        }
        String text = String.valueOf(object);
        // Without a converter the char count stands for the byte count; with one, the encoded
        // length counts, so "é" is 1 char but 2 bytes in UTF-8.
        return converter == null ? text.length() : converter.toBytes(text, new int[1]).length;
    }

    public int getEncodedLength(ValueConverter converter) {
        return computeLength(converter);
    }

    public int lengthUsing(ValueConverter converter) {
        return computeLength(converter);
    }

    /** A stream whose length is only known once it is read. */
    public boolean isStream() {
        return object instanceof java.io.InputStream || object instanceof java.io.Reader;
    }

    /** Streams are the values that may go to the server as LOB locators. */
    public boolean isLocator() {
        return isStream();
    }

    public boolean isLocatorCapable() {
        return isStream();
    }

    public boolean canUseLocator() {
        return isStream();
    }

    /** Closes a stream the value was set from, before the value is sent again. */
    public void close() throws SQLException {
        // Only a Closeable object is closed and any other value is left alone; an IOException is
        // wrapped through the connection's exceptions.
        if (object instanceof Closeable) {
            try {
                ((Closeable) object).close();
            } catch (IOException e) {
                throw context.exceptions.wrap(e);
            }
        }
    }

    /** Values whose data follows the row as EXTDTA are the LOB values. */
    public boolean isStreaming() {
        // pending alone is not enough, because only DataStream values count as streaming.
        return this instanceof DataStream && pending;
    }

    /** 3 for a value held by a locator, 1 for data in line. */
    public int getType() {
        // Any locator bytes that are set make the value a locator value (3).
        return paramBytes != null ? 3 : 1;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public LobValue getLobValue() {
        return lobValue;
    }

    public void setLobValue(LobValue lobValue) {
        this.lobValue = lobValue;
    }

    public byte[] getParamBytes() {
        return paramBytes;
    }

    public void setParamBytes(byte[] paramBytes) {
        this.paramBytes = paramBytes;
    }

    public void setLastBlock(boolean lastBlock) {
        this.lastBlock = lastBlock;
    }

    /** A copy for the next row, so a value handed out keeps its data. */
    public DataValue copy() {
        try {
            // This class declares Cloneable, so the catch only satisfies the checked exception.
            return (DataValue) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
