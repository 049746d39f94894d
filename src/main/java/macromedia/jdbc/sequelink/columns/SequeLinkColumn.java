package macromedia.jdbc.sequelink.columns;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import macromedia.jdbc.slbase.BaseColumn;
import macromedia.jdbc.slbase.BaseData;
import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.DiagnosticList;
import macromedia.sequelink.ssp.Ssp;

/**
 * One result column: its description, the values of the fetched block and the value of the current
 * row once read. A normal column is defined on the server and its values come with each fetched
 * row; each class decodes the value of its type.
 */
public abstract class SequeLinkColumn extends BaseColumn {

    protected final StatementContext stmtCtxt;
    public final int voc;
    protected final int maxFieldSize;
    /**
     * Starts empty, so value() before any setRows throws IndexOutOfBoundsException rather than
     * NullPointerException.
     */
    private List<Object> rows = new ArrayList<>();
    private Object cache;
    private boolean cached;

    protected SequeLinkColumn(StatementContext stmtCtxt, SequeLinkColumnDescribe d, int maxFieldSize) {
        super(d);
        this.stmtCtxt = stmtCtxt;
        this.voc = d.voc;
        this.maxFieldSize = maxFieldSize;
    }

    /** Reports another type than the class's own (e.g. SMALLINT for an integer column). */
    public void setType(int type) {
        this.type = type;
    }

    public boolean isNormal() {
        return !isLong();
    }

    /** Read row by row through GET_LONG instead of coming with the fetched rows. */
    public boolean isLong() {
        return false;
    }

    /** The longest value the server sends (it cuts character and binary data), 0 for no limit. */
    public int getLength() {
        return maxFieldSize;
    }

    /** One value of a fetched row: a byte 0 for NULL, else 1 and the value. */
    public Object readData(Ssp ssp) throws IOException {
        // The flag byte is always read first. A subclass that skipped it would shift every later
        // value of the row.
        return ssp.readByte() == 0 ? null : readValue(ssp);
    }

    /**
     * Default decoding is a string; subclasses override this for their own types.
     */
    protected Object readValue(Ssp ssp) throws IOException {
        return ssp.readString();
    }

    void setRows(List<Object> rows) {
        this.rows = rows;
    }

    /** The value of row {@code row} of the fetched block. */
    protected Object value(int row, DiagnosticList diagnostics) throws SQLException {
        return rows.get(row);
    }

    /**
     * Reads only once. After the first call the row argument is ignored until clearCache, so the
     * cache must be cleared before moving to another row. This also keeps a long column to one
     * GET_LONG per row.
     */
    void cacheData(int row, DiagnosticList diagnostics) throws SQLException {
        if (!cached) {
            cache = value(row, diagnostics);
            cached = true;
        }
    }

    BaseData getData(int row, DiagnosticList diagnostics) throws SQLException {
        cacheData(row, diagnostics);
        // Each call wraps the same cached object in a new BaseData.
        return new BaseData(cache);
    }

    void clearCache() {
        cache = null;
        cached = false;
    }

    void clearData() {
        // Assigns a new list rather than clearing, so a list handed to setRows is left intact.
        rows = new ArrayList<>();
    }
}
