package macromedia.informixutil;

import java.io.IOException;
import java.io.InputStream;

/** Where a {@link DataReader} takes its bytes from: a byte array or a socket's input stream. */
public class ByteSource {

    private final byte[] bytes;
    private int position;
    private final InputStream in;

    public ByteSource(byte[] bytes) {
        this.bytes = bytes;
        this.in = null;
    }

    public ByteSource(InputStream in) {
        this.bytes = null;
        this.in = in;
    }

    /** Reads exactly {@code len} bytes; past the end of an array this throws 1001. */
    public void read(byte[] b, int off, int len) throws UtilException {
        if (in == null) {
            // The whole length is checked first, so a short array copies nothing and leaves
            // position unchanged.
            if (len > bytes.length - position) {
                throw new UtilException(UtilException.END_OF_DATA);
            }
            System.arraycopy(bytes, position, b, off, len);
            position += len;
            return;
        }
        try {
            // A stream may return fewer bytes than asked, so reading loops until len is met, and
            // -1 means the peer closed.
            while (len > 0) {
                int n = in.read(b, off, len);
                if (n < 0) {
                    throw new UtilException(UtilException.PEER_CLOSED);
                }
                off += n;
                len -= n;
            }
        } catch (IOException e) {
            // An IOException becomes code 1018 carrying its message.
            throw new UtilException(UtilException.IO_ERROR, e.getMessage());
        }
    }
}
