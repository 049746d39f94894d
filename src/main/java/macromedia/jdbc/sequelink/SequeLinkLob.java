/*
 * Serves both the Blob and the Clob operations over one server LOB locator, each call going to the
 * connection's ConnectionContext with a fresh DiagnosticList. CLOB text travels as UTF-16BE bytes,
 * so each character takes two bytes in buffers, search patterns and writes.
 */
package macromedia.jdbc.sequelink;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Arrays;

import macromedia.jdbc.base.ImplBlob;
import macromedia.jdbc.base.ImplClob;
import macromedia.sequelink.ctxt.conn.ConnectionContext;
import macromedia.sequelink.ssp.DiagnosticList;
import macromedia.sequelink.ssp.SspLob;

/**
 * A LOB on the server, reached through its locator with the connection's LOB operations: a BLOB's
 * bytes, or a CLOB's characters, which go as UTF-16BE (positions and lengths count characters).
 */
public final class SequeLinkLob implements ImplBlob, ImplClob {

    private final ConnectionContext conCtxt;
    private final SspLob lob;

    public SequeLinkLob(SequeLinkImplConnection implCon, SspLob lob) {
        this.conCtxt = implCon.conCtxt;
        this.lob = lob;
    }

    @Override
    public long length() throws SQLException {
        // lob.length is read only after getLobLength has been called on the same locator.
        conCtxt.getLobLength(lob, new DiagnosticList());
        return lob.length;
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        byte[] buffer = new byte[length];
        // getLobData returns a count, and copyOf trims the buffer to it, so a read that comes back
        // short gives a shorter array.
        return Arrays.copyOf(buffer, conCtxt.getLobData(lob, buffer, 0, pos, length, new DiagnosticList()));
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException {
        // A UTF-16BE character takes two bytes, so length 3 needs a 6-byte buffer; the count
        // getLobData returns decides how many of those bytes are decoded.
        byte[] buffer = new byte[2 * length];
        return new String(buffer, 0, conCtxt.getLobData(lob, buffer, 0, pos, length, new DiagnosticList()), StandardCharsets.UTF_16BE);
    }

    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        return conCtxt.getLobPosition(lob, pattern, start, new DiagnosticList());
    }

    @Override
    public long position(String searchstr, long start) throws SQLException {
        // The search text is encoded the same way, so it is matched as UTF-16BE bytes.
        return position(searchstr.getBytes(StandardCharsets.UTF_16BE), start);
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        return conCtxt.setLobData(lob, bytes, offset, pos, len, new DiagnosticList());
    }

    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException {
        // Only the chars of str from offset up to offset+len are encoded; substring throws if that
        // range falls outside str.
        byte[] chars = str.substring(offset, offset + len).getBytes(StandardCharsets.UTF_16BE);
        return setBytes(pos, chars, 0, chars.length);
    }

    @Override
    public void truncate(long len) throws SQLException {
        conCtxt.lobTruncate(lob, len, new DiagnosticList());
    }
}
