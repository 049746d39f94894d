/*
 * Reads big-endian integers and strings from a ByteSource: each number pulls exactly its width
 * into scratch and folds it into a long, then narrows it; strings decode through the settable
 * converter, ISO 8859-1 by default.
 */
package macromedia.informixutil;

/** Reads big-endian numbers and strings from a {@link ByteSource}. */
public class DataReader {

    private final ByteSource source;
    private final byte[] scratch = new byte[8];
    private CharacterConverter converter = new CharacterConverter();

    public DataReader(ByteSource source) {
        this.source = source;
    }

    public void setConverter(CharacterConverter converter) {
        this.converter = converter;
    }

    private long read(int n) throws UtilException {
        source.read(scratch, 0, n);
        long value = 0;
        for (int i = 0; i < n; i++) {
            // Shifts each byte in high first; & 0xFF stops sign extension, e.g. bytes 0x01 0xFF
            // give 0x01FF = 511.
            value = (value << 8) | (scratch[i] & 0xFF);
        }
        return value;
    }

    public byte readByte() throws UtilException {
        return (byte) read(1);
    }

    public short readUnsignedByte() throws UtilException {
        // A short keeps 128 to 255 positive.
        return (short) read(1);
    }

    public short readShort() throws UtilException {
        return (short) read(2);
    }

    public int readInt() throws UtilException {
        return (int) read(4);
    }

    public long readUnsignedInt() throws UtilException {
        // A long keeps 0xFFFFFFFF as 4294967295, not -1.
        return read(4);
    }

    public long readLong() throws UtilException {
        return read(8);
    }

    public void readBytes(byte[] b, int off, int len) throws UtilException {
        source.read(b, off, len);
    }

    /** Reads {@code nBytes} bytes and decodes them with the converter. */
    public String readString(int nBytes) throws UtilException {
        byte[] b = new byte[nBytes];
        source.read(b, 0, nBytes);
        return converter.toString(b, 0, nBytes);
    }

    public void skip(int n) throws UtilException {
        // Zero or negative n reads nothing.
        if (n > 0) {
            source.read(new byte[n], 0, n);
        }
    }
}
