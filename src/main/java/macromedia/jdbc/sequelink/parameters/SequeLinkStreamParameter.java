package macromedia.jdbc.sequelink.parameters;

import java.io.IOException;
import java.sql.SQLException;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.DiagnosticList;
import macromedia.sequelink.ssp.Message;
import macromedia.sequelink.ssp.Ssp;

/**
 * A long parameter: its value goes to the server in chunks (PUT_LONG) before the statement runs,
 * one value per parameter set, instead of with the execute.
 */
public abstract class SequeLinkStreamParameter extends SequeLinkParameter {

    protected SequeLinkStreamParameter(StatementContext stmtCtxt, int voc, int mode, Message exceptions, int type) {
        super(stmtCtxt, voc, mode, exceptions, type);
    }

    @Override
    public boolean isLong() {
        return true;
    }

    /** The next chunk of at most {@code length} bytes of the value; empty at its end. */
    protected abstract byte[] nextChunk(Object value, int length) throws IOException;

    /** Sends the value of the last parameter set given, NULL as a null chunk. */
    public void xfer(DiagnosticList diagnostics) throws SQLException {
        Object value = lastDataIn();
        // The chunk size this statement's context allows for each PUT_LONG.
        int length = stmtCtxt.getLongDataLength();
        try {
            // A NULL sends a single null first chunk and nothing more.
            byte[] chunk = value == null ? null : nextChunk(value, length);
            // Only the first chunk is flagged true; an empty value still sends one empty first
            // chunk.
            stmtCtxt.putLongData(voc, type, true, chunk, diagnostics);
            while (chunk != null && chunk.length > 0) {
                chunk = nextChunk(value, length);
                // The empty chunk that marks the end is never sent.
                if (chunk.length > 0) {
                    stmtCtxt.putLongData(voc, type, false, chunk, diagnostics);
                }
            }
        } catch (IOException e) {
            // HY000 is the general-error SQLState; the read failure is kept as the cause.
            throw new SQLException("Cannot read the value of parameter " + voc + ": " + e.getMessage(), "HY000", e);
        }
    }

    @Override
    protected void writeValue(Ssp ssp, Object value) throws IOException {
        // A non-NULL long value never goes inline with the execute.
        throw new IOException("long data goes before the execute");
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        throw new IOException("long output parameters are not returned");
    }
}
