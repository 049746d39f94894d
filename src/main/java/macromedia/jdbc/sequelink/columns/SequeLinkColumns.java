package macromedia.jdbc.sequelink.columns;

import java.sql.SQLException;
import java.util.List;

import macromedia.jdbc.slbase.BaseColumn;
import macromedia.jdbc.slbase.BaseColumns;
import macromedia.jdbc.slbase.BaseData;
import macromedia.sequelink.ssp.DiagnosticList;
import macromedia.sequelink.util.UnSyncVector;

/** The columns of a result; the normal ones in voc order are those defined on the server. */
public class SequeLinkColumns extends BaseColumns {

    private SequeLinkColumn column(int voc) {
        // Every column of this set is cast to SequeLinkColumn, here and in the loops below.
        return (SequeLinkColumn) get(voc);
    }

    public void cleanUp() {
        // Drops both the block's values and the current row's cached value.
        clearData();
        clearCache();
    }

    public void clearCache() {
        for (BaseColumn c : columns) {
            ((SequeLinkColumn) c).clearCache();
        }
    }

    public void clearData() {
        for (BaseColumn c : columns) {
            ((SequeLinkColumn) c).clearData();
        }
    }

    public boolean containsLongColumns() {
        // True when rows need GET_LONG calls in addition to the fetch.
        return columns.stream().anyMatch(c -> ((SequeLinkColumn) c).isLong());
    }

    public boolean containsNormalColumns() {
        return columns.stream().anyMatch(c -> ((SequeLinkColumn) c).isNormal());
    }

    public UnSyncVector getNormalColumns() {
        // Long and pseudo columns are left out, since their values do not come with the fetched
        // rows.
        UnSyncVector normal = new UnSyncVector();
        for (BaseColumn c : columns) {
            if (((SequeLinkColumn) c).isNormal()) {
                normal.addElement(c);
            }
        }
        return normal;
    }

    /** A fetched block: per normal column (in voc order) its values. */
    public void setData(List<List<Object>> rows) {
        UnSyncVector normal = getNormalColumns();
        // rows needs one list per normal column, in getNormalColumns order. Too few lists throws
        // IndexOutOfBoundsException; extra lists are ignored.
        for (int i = 0; i < normal.size(); i++) {
            ((SequeLinkColumn) normal.elementAt(i)).setRows(rows.get(i));
        }
    }

    public void cacheData(int voc, int row, DiagnosticList diagnostics) throws SQLException {
        column(voc).cacheData(row, diagnostics);
    }

    /** The value of column voc in row {@code row} of the block; fpos is the column's position in the result, here voc. */
    public BaseData getData(int voc, int fpos, int row, DiagnosticList diagnostics) throws SQLException {
        return column(voc).getData(row, diagnostics);
    }
}
