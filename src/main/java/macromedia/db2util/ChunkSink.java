package macromedia.db2util;

/** Encodes chars that arrive in pieces into bytes. */
public interface ChunkSink {

    /**
     * Encodes up to count chars into at most room bytes at target[offset]; consumed[0] gets the
     * chars taken. Returns the bytes written.
     */
    int convert(char[] chars, int start, int count, byte[] target, int offset, int room, int[] consumed);
}
