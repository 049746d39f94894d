package macromedia.jdbc.informix;

import java.sql.Types;

import macromedia.informixutil.CharacterConverter;
import macromedia.informixutil.DataReader;
import macromedia.informixutil.UtilException;
import macromedia.jdbc.informix.sqli.SqliContext;
import macromedia.jdbc.informixbase.BaseColumn;
import macromedia.jdbc.informixbase.BaseTypeInfo;

/**
 * One column of a description and the value of the current row. A descriptor is: short name
 * offset, short start position, short type (low byte the code, 0x100 NOT NULL), int extended id,
 * the owner and extended name when the id is not 0, int encoded length.
 */
public class InformixColumn extends BaseColumn {

    public int typeCode;
    public int encodedLength;
    public int extendedId;
    public String extendedName;
    /** For DATETIME: 11 when the value is a date, 12 when it is a time, else 0. */
    public int targetType;
    public Object value;
    private int fieldIndex;
    private BaseTypeInfo typeInfo;

    public void readDescriptor(SqliContext context) throws UtilException {
        DataReader reader = context.getReader();
        fieldIndex = reader.readShort();
        // The start position is not used, but it must still be read so the type field that follows
        // lines up.
        reader.readShort();
        int type = reader.readShort();
        // Only the low byte is kept as the code, so the 0x100 NOT NULL flag never reaches
        // typeCode.
        typeCode = type & 0xFF;
        extendedId = reader.readInt();
        // The owner and extended name are on the wire only for a positive id; reading them
        // otherwise would misalign the length that follows.
        if (extendedId > 0) {
            ownerName = context.readChars();
            extendedName = context.readChars();
        }
        encodedLength = reader.readInt();
        if (typeCode == 10) {
            // For example, 0x6A gives start 6 and end 10, so the target is 12; 0x24 gives start 2
            // and end 4, so the target is 11.
            int start = (encodedLength >> 4) & 0xF;
            int end = encodedLength & 0xF;
            targetType = start >= 6 && end <= 10 ? 12 : end <= 4 ? 11 : 0;
        }
    }

    /** An output parameter's descriptor has the same layout. */
    public void readOutputDescriptor(SqliContext context) throws UtilException {
        readDescriptor(context);
    }

    public void setTypeInfo(BaseTypeInfo typeInfo) {
        this.typeInfo = typeInfo;
    }

    /** Takes the name from the name table: from this column's offset up to the NUL. */
    public void readNames(CharacterConverter converter, byte[] names) {
        int end = fieldIndex;
        // The scan stops at the table's end too, so a name without a trailing NUL runs to the last
        // byte.
        while (end < names.length && names[end] != 0) {
            end++;
        }
        // An offset at or past the end, or one pointing at a NUL, gives an empty name, never null.
        columnName = fieldIndex < end ? converter.toString(names, fieldIndex, end - fieldIndex) : "";
    }

    public int getSqlType() {
        int type = typeInfo.getSqlType(typeCode);
        // Only a TIMESTAMP mapping is narrowed; every other type is returned as the table gives
        // it.
        return type == Types.TIMESTAMP && targetType == 11 ? Types.DATE
                : type == Types.TIMESTAMP && targetType == 12 ? Types.TIME : type;
    }

    public String getTypeName() {
        return typeInfo.getName(typeCode);
    }
}
