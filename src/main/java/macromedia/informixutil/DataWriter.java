package macromedia.informixutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Buffers big-endian numbers and strings; {@link #flush()} sends them to the stream. */
public class DataWriter {

    private final OutputStream out;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private CharacterConverter converter = new CharacterConverter();

    public DataWriter(OutputStream out) {
        this.out = out;
    }

    public void setConverter(CharacterConverter converter) {
        this.converter = converter;
    }

    private void write(long value, int n) {
        for (int i = n - 1; i >= 0; i--) {
            // The most significant byte goes first, and write keeps only the low 8 bits, e.g.
            // writeShort(0x1234) writes 0x12, then 0x34.
            buffer.write((int) (value >>> (i * 8)));
        }
    }

    public void writeByte(int value) {
        write(value, 1);
    }

    public void writeShort(int value) {
        write(value, 2);
    }

    public void writeInt(int value) {
        write(value, 4);
    }

    public void writeLong(long value) {
        write(value, 8);
    }

    public void writeBytes(byte[] b) {
        buffer.write(b, 0, b.length);
    }

    /** Writes the text's bytes in the converter's character set, with no length. */
    public void writeChars(String text) {
        // Nothing reaches the stream until flush.
        writeBytes(converter.toBytes(text));
    }

    /** Writes a short byte length, then the text's bytes. */
    public void writePrefixedString(String text) {
        byte[] b = converter.toBytes(text);
        // The prefix is the byte count in the converter's character set, not the char count.
        writeShort(b.length);
        writeBytes(b);
    }

    public void flush() throws UtilException {
        try {
            buffer.writeTo(out);
            // The buffer is emptied only after writeTo succeeds, so on failure the bytes stay
            // buffered.
            buffer.reset();
            out.flush();
        } catch (IOException e) {
            throw new UtilException(UtilException.IO_ERROR, e.getMessage());
        }
    }
}
