package macromedia.db2util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;

/**
 * Decodes a byte stream that arrives in pieces. A character split across two pieces is held back
 * and completed by the next call, so every byte offered is consumed unless the target is full.
 */
public class CharacterDecoder {

    private final CharsetDecoder decoder;
    private byte[] pending = new byte[0];
    private int consumed;
    private int produced;

    public CharacterDecoder(Charset charset) {
        // Bad or unmappable input becomes the replacement character instead of ending the decode
        // with an error.
        decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    /** Decodes up to length bytes into at most capacity chars; flush ends the stream. */
    public void decode(byte[] src, int offset, int length, char[] target, int targetOffset, int capacity, boolean flush) {
        // Held-back bytes come first, so a character split across pieces decodes whole.
        byte[] in = new byte[pending.length + length];
        System.arraycopy(pending, 0, in, 0, pending.length);
        if (length > 0) {
            System.arraycopy(src, offset, in, pending.length, length);
        }
        ByteBuffer bytes = ByteBuffer.wrap(in);
        // With no target the chars go to a scratch buffer and are dropped, so a null target with
        // flush just ends the stream.
        CharBuffer chars = target == null ? CharBuffer.allocate(in.length + 1) : CharBuffer.wrap(target, targetOffset, capacity);
        boolean full = decoder.decode(bytes, chars, flush).isOverflow();
        if (flush) {
            decoder.flush(chars);
            decoder.reset();
        }
        // Counts only the chars this call wrote, from targetOffset on.
        produced = target == null ? 0 : chars.position() - targetOffset;
        int used = bytes.position();
        if (full) {
            // the target is full: the bytes not decoded stay with the caller
            consumed = Math.max(0, used - pending.length);
            pending = Arrays.copyOfRange(in, Math.min(used, pending.length), pending.length);
        } else {
            // what is left is the start of a character that the next piece completes
            consumed = length;
            // With flush nothing is held back for a later call.
            pending = flush ? new byte[0] : Arrays.copyOfRange(in, used, in.length);
        }
    }

    public int bytesConsumed() {
        return consumed;
    }

    public int charsProduced() {
        return produced;
    }

    void reset() {
        decoder.reset();
        pending = new byte[0];
    }
}
