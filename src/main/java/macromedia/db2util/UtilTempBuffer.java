package macromedia.db2util;

/** A scratch area of bytes that outgrows a packet buffer. */
public class UtilTempBuffer {

    private byte[] bytes = new byte[0];
    private int length;

    /** Empties the buffer; release also gives its memory back. */
    public void reset(boolean release) {
        length = 0;
        if (release) {
            // Without release the array stays, so later use reuses its memory.
            bytes = new byte[0];
        }
    }
}
