package macromedia.jdbc.sequelink.columns;

import java.sql.Types;

import macromedia.jdbc.sequelink.SequeLinkImplConnection;
import macromedia.jdbc.slbase.BaseColumn;
import macromedia.sequelink.describe.VariableDescriptor;

/**
 * A column's description: from the server's describe items (1 name, 2 label, 3 java.sql.Types code,
 * 4 type name, 5 precision, 6 scale), or from the framework's description of a catalog result.
 */
public class SequeLinkColumnDescribe extends BaseColumn {

    final int voc;

    /**
     * A NUMERIC or DECIMAL without precision (an Oracle NUMBER) is a DOUBLE unless
     * oraNumber0IsNumeric.
     */
    public SequeLinkColumnDescribe(SequeLinkImplConnection implCon, VariableDescriptor[] items, int voc,
            boolean oraNumber0IsNumeric) {
        this.voc = voc;
        String label = null;
        for (VariableDescriptor item : items) {
            // Unknown item ids are skipped. A later item with the same id overwrites an earlier
            // one.
            switch (item.id) {
                case 1: name = (String) item.value; break;
                case 2: label = (String) item.value; break;
                case 3: type = (Integer) item.value; break;
                case 4: typeName = (String) item.value; break;
                case 5: precision = (Integer) item.value; break;
                case 6: scale = (Integer) item.value; break;
                default: break;
            }
        }
        // A label, when given, replaces the name.
        if (label != null) {
            name = label;
        }
        // Runs after all items are read, so their order does not matter. For example, NUMERIC with
        // precision 0 becomes DOUBLE unless oraNumber0IsNumeric; NUMERIC(10,2) stays NUMERIC.
        if ((type == Types.NUMERIC || type == Types.DECIMAL) && precision == 0 && !oraNumber0IsNumeric) {
            type = Types.DOUBLE;
        }
    }

    public SequeLinkColumnDescribe(SequeLinkImplConnection implCon, BaseColumn description, int voc) {
        super(description);
        this.voc = voc;
    }

    public int getType() {
        return type;
    }

    public int getPrecision() {
        return precision;
    }
}
