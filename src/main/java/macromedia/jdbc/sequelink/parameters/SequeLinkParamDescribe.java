package macromedia.jdbc.sequelink.parameters;

import macromedia.sequelink.describe.VariableDescriptor;

/**
 * A parameter's description from the server's describe items: 3 java.sql.Types code, 4 type name,
 * 5 precision, 6 scale, 7 nullable, 8 signed (1), 10 Java class name, 11 character set, 12 mode.
 * With the 5.4 workaround (WABadDescribeParam54) the described character set, which such servers
 * give wrongly, is not used.
 */
public class SequeLinkParamDescribe {

    private final VariableDescriptor[] items;
    private final boolean isBadDescribeParam54;

    public SequeLinkParamDescribe(VariableDescriptor[] items, int voc, boolean isBadDescribeParam54) {
        this.items = items;
        this.isBadDescribeParam54 = isBadDescribeParam54;
    }

    /**
     * Linear search: the value of the first item with that id, or null when the server gave none.
     */
    private Object item(int id) {
        for (VariableDescriptor item : items) {
            if (item.id == id) {
                return item.value;
            }
        }
        return null;
    }

    private int number(int id) {
        Object value = item(id);
        // A missing numeric item reads as 0, so an undescribed parameter has type 0 (Types.NULL),
        // scale 0 and mode 0.
        return value == null ? 0 : (Integer) value;
    }

    public String getEncoding() {
        // null means no described character set.
        return isBadDescribeParam54 ? null : (String) item(11);
    }

    public int getType() {
        return number(3);
    }

    public String getTypeName() {
        return (String) item(4);
    }

    public int getPrecision() {
        return number(5);
    }

    public int getScale() {
        return number(6);
    }

    public int isNullable() {
        return number(7);
    }

    public boolean isSigned() {
        // Any other value, or none, reads as unsigned.
        return number(8) == 1;
    }

    public String getTypeClassName() {
        return (String) item(10);
    }

    public int getMode() {
        return number(12);
    }
}
