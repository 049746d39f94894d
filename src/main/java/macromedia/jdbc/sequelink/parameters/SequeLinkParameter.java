package macromedia.jdbc.sequelink.parameters;

import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import macromedia.jdbc.base.Values;
import macromedia.jdbc.slbase.BaseParameter;
import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Message;
import macromedia.sequelink.ssp.Ssp;

/**
 * One parameter marker: its type and mode (2 in, 5 out, 6 in/out), the input values to send (one
 * per parameter set of a batch) and the output registration its value is returned to. Each class
 * converts and encodes the values of its type.
 */
public abstract class SequeLinkParameter {

    protected final StatementContext stmtCtxt;
    public final int voc;
    public final int mode;
    protected final Message exceptions;
    public int type;
    public int scale;
    private String encoding;
    private boolean batch;
    /**
     * One entry per parameter set, null for an input NULL; outside a batch it holds at most one
     * value.
     */
    private final List<Object> dataIn = new ArrayList<>();
    private BaseParameter dataOut;

    protected SequeLinkParameter(StatementContext stmtCtxt, int voc, int mode, Message exceptions, int type) {
        this.stmtCtxt = stmtCtxt;
        this.voc = voc;
        this.mode = mode;
        this.exceptions = exceptions;
        this.type = type;
    }

    /** Sends another type than the class's own (e.g. SMALLINT for an integer parameter). */
    public void setType(int type) {
        this.type = type;
    }

    /** The character set of character data for the server; empty or null: the connection's. */
    public void overrideEncoding(String encoding) {
        this.encoding = encoding;
    }

    protected byte[] encode(String value) {
        // Charset.forName throws an unchecked exception for an unknown or illegal name, so a bad
        // override fails only when a value is encoded.
        return encoding == null || encoding.isEmpty() ? stmtCtxt.getSsp().transliterate(value) : value.getBytes(Charset.forName(encoding));
    }

    /** The values that follow, up to the next execution, are the parameter sets of one batch. */
    public void setBatch() {
        batch = true;
        // A batch starts empty, whatever single value was set before.
        dataIn.clear();
    }

    public void setDataIn(BaseParameter in) throws SQLException {
        if (!batch) {
            // Outside a batch a new value replaces the last, so index 0 is always the current one.
            dataIn.clear();
        }
        // The conversion runs when the value is given, so a refused value fails this call, not the
        // execute.
        dataIn.add(in.value == null ? null : convert(in.value));
    }

    public void setDataOut(BaseParameter out) {
        dataOut = out;
    }

    public boolean isLong() {
        return false;
    }

    public boolean isInput() {
        // Mode 6 (in/out) counts as both input and output.
        return mode != 5;
    }

    public boolean isOutput() {
        return mode != 2;
    }

    /** The input value of the last set given. */
    protected Object lastDataIn() {
        // Throws IndexOutOfBoundsException when no value was given since the last clear.
        return dataIn.get(dataIn.size() - 1);
    }

    /** The value as the Java class the type sends; one the type cannot take is refused (7369). */
    protected Object convert(Object value, Class<?> javaClass) throws SQLException {
        try {
            return Values.convert(value, javaClass);
        } catch (SQLException e) {
            SQLException refused = exceptions.getSqlException(7369);
            // The converter's own exception stays reachable as the cause.
            refused.initCause(e);
            throw refused;
        }
    }

    protected abstract Object convert(Object value) throws SQLException;

    /** The input value of parameter set {@code set}: a byte 0 for NULL, else 1 and the value. */
    public void writeData(Ssp ssp, int set) throws IOException {
        // set indexes the values in the order they were given; outside a batch only 0 exists.
        Object value = dataIn.get(set);
        ssp.writeByte(value == null ? 0 : 1);
        if (value != null) {
            writeValue(ssp, value);
        }
    }

    protected abstract void writeValue(Ssp ssp, Object value) throws IOException;

    /** The values went to the server: the next execution starts anew. */
    public void clearData() {
        dataIn.clear();
        batch = false;
    }

    /** The output value the server returned, into the output registration. */
    public void readData(Ssp ssp) throws IOException {
        // The indicator byte is read even with no registration, so the stream stays in step for
        // the next parameter.
        Object value = ssp.readByte() == 0 ? null : readValue(ssp);
        if (dataOut != null) {
            dataOut.value = value;
        }
    }

    protected abstract Object readValue(Ssp ssp) throws IOException;
}
