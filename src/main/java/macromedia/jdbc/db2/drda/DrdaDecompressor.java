package macromedia.jdbc.db2.drda;

import macromedia.db2util.UtilException;

/**
 * The codec of encrypted data DSSes (DSS type 4). The handshake does not negotiate it (host-only
 * option, off), so a server that sends such a DSS, or a request that asks for one, is refused.
 */
public class DrdaDecompressor {

    public byte[] firstTable;
    public byte[] secondTable;

    public DrdaDecompressor(DrdaConnection connection, int direction) {
    }

    /**
     * The first table is kept; every later table replaces the second.
     */
    public void addTable(byte[] table) {
        if (firstTable == null) {
            firstTable = table;
        } else {
            secondTable = table;
        }
    }

    /**
     * Every codec operation throws error 7019, so none of them ever returns a length.
     */
    public int maxCompressedLength(int length) throws UtilException {
        throw notNegotiated();
    }

    public int compress(byte[] src, int offset, int length, byte[] target, int targetOffset) throws UtilException {
        throw notNegotiated();
    }

    public int decompress(byte[] src, int offset, int length, byte[] target, int targetOffset) throws UtilException {
        throw notNegotiated();
    }

    public int decompressFinal(byte[] src, int offset, int length, byte[] target, int targetOffset) throws UtilException {
        throw notNegotiated();
    }

    public int decompressContinued(byte[] src, int offset, int length, byte[] target, int targetOffset) throws UtilException {
        throw notNegotiated();
    }

    private static UtilException notNegotiated() {
        return new UtilException(7019);
    }
}
