package macromedia.db2util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/** The converter the column types and values use: one CCSID's character set, both ways. */
public class ValueConverter extends DrdaConverter {

    public ValueConverter(Charset charset) {
        super(charset);
    }

    /** The converter of a Java character set name. */
    public static ValueConverter forEncoding(String encoding, Object context) throws UtilException {
        try {
            return new ValueConverter(Charset.forName(encoding));
        } catch (IllegalArgumentException e) {
            // A null, illegal or unsupported name becomes UtilException 7121 carrying the name.
            throw new UtilException(7121, encoding);
        }
    }

    /** Encodes count chars into target at offset, which has room for maxBytesPerChar each. */
    public int encode(char[] chars, int start, int count, byte[] target, int offset) {
        return encodeCharsInto(chars, start, count, target, offset);
    }

    public int bytesPerChar() {
        // The rounded average is exact only for fixed-width sets and an estimate for the rest.
        return Math.round(charset.newEncoder().averageBytesPerChar());
    }

    /** Every char takes the same number of bytes. */
    public boolean isFixedWidth() {
        CharsetEncoder encoder = charset.newEncoder();
        // Fixed width means the average and maximum bytes per char are equal.
        return encoder.averageBytesPerChar() == encoder.maxBytesPerChar();
    }

    public ChunkSink chunkSink() {
        return newEncoder();
    }

    /**
     * An encoder that fills each room to the last byte: the bytes of a character that do not fit
     * start the next room.
     */
    public ChunkSink newEncoder() {
        CharsetEncoder encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        // flip leaves the carry empty until a split character is stored in it.
        ByteBuffer carry = ByteBuffer.allocate(16).flip();
        return (chars, start, count, target, offset, room, consumed) -> {
            ByteBuffer out = ByteBuffer.wrap(target, offset, room);
            // Bytes left from a character split at the last room go out before any new char.
            while (carry.hasRemaining() && out.hasRemaining()) {
                out.put(carry.get());
            }
            CharBuffer in = CharBuffer.wrap(chars, start, count);
            encoder.encode(in, out, false);
            // This runs only when the next char did not fit whole in the room's last bytes and no
            // earlier carry is pending; its bytes then span this room and the next.
            if (in.hasRemaining() && out.hasRemaining() && !carry.hasRemaining()) {
                // A surrogate pair is encoded as one unit, because a lone high surrogate would be
                // malformed.
                int n = Character.isHighSurrogate(in.get(in.position())) && in.remaining() > 1 ? 2 : 1;
                carry.clear();
                encoder.encode(CharBuffer.wrap(chars, in.position(), n), carry, false);
                carry.flip();
                while (out.hasRemaining()) {
                    out.put(carry.get());
                }
                // The char counts as consumed even though some of its bytes wait in carry.
                in.position(in.position() + n);
            }
            // For example, room 5 and three 2-byte chars: two fit, the third puts 1 byte here and
            // 1 in carry, 3 are consumed and 5 returned.
            consumed[0] = in.position() - start;
            return out.position() - offset;
        };
    }

    public ChunkSource newDecoder() {
        CharacterDecoder decoder = acquireDecoder();
        return new ChunkSource() {
            public int convert(byte[] bytes, int offset, int count, char[] target, int targetOffset, int room, boolean flush) {
                // Bytes of a split character stay in the decoder between calls.
                decoder.decode(bytes, offset, count, target, targetOffset, room, flush);
                return decoder.charsProduced();
            }

            public int consumed() {
                return decoder.bytesConsumed();
            }
        };
    }

    public void releaseDecoder(ChunkSource decoder) {
        // A null target with flush ends the stream and drops any held-back bytes.
        decoder.convert(null, 0, 0, null, 0, 0, true);
    }
}
