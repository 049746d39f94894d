package macromedia.db2util;

/** Decodes bytes that arrive in pieces into chars; a character split between pieces is kept. */
public interface ChunkSource {

    /** Decodes count bytes into at most room chars; flush ends the stream. Returns the chars written. */
    int convert(byte[] bytes, int offset, int count, char[] target, int targetOffset, int room, boolean flush);

    /** The bytes the last convert took. */
    int consumed();
}
