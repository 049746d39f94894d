package macromedia.jdbc.db2.drda;

import macromedia.db2util.CharacterConverter;
import macromedia.db2util.LobValue;
import macromedia.jdbc.db2.DrdaResultColumn;
import macromedia.jdbc.db2.data.DataValue;
import macromedia.jdbc.db2.drda.datatypes.DrdaType;
import macromedia.jdbc.db2base.ColumnMetadata;
import macromedia.jdbc.db2base.DrdaSqlVariable;
import macromedia.jdbc.db2base.DrdaValue;

/**
 * A described result column or parameter: its DRDA type, sizes, names and converter, and the value
 * its rows are read into (or its parameter value is written from).
 */
public class ColumnInfo implements ColumnMetadata {

    public final DrdaConnection session;
    /** The type the column's data comes in; its FD:OCA code is columnType.typeByte (+1 when nullable). */
    public DrdaType columnType;
    /** The type the server described the column with (its SQLDARD entry), reported as its metadata. */
    public DrdaType dataType;
    /** A length word of the LOB and CHAR FOR BIT DATA types. */
    public int type;
    /**
     * nullable and hasNullIndicator are always set together from the low bit of the type code.
     */
    public boolean nullable;
    public boolean hasNullIndicator;
    public CharacterConverter converter;
    public String errorCodeName;
    public int length;
    public long lengthValue;
    public boolean lengthRead;
    public int displayLength;
    public int displaySize;
    public int maxLength;
    public int maxByteLength;
    public int maxWidth;
    public int size;
    public int precision;
    public int scale;
    public int fractionDigits;
    public int flags;
    public int offset;
    public short parameterMode;
    public boolean outputParameter;
    public String name;
    public String label;
    public String schema;
    public String tableName;
    public String catalogName;
    public String baseName;
    public String typeName;
    public boolean searchable;
    public boolean updatable;
    public boolean lob;
    public DrdaSqlVariable sqlVariable;
    /** The column as described (SQLDARD): its precision and scale, which its data's descriptor may not repeat. */
    public DrdaResultColumn descriptor;
    /** The value of the column: read into (binder), cached for the row (cachedValue). */
    public DataValue dataValue;
    public DataValue value;
    public DataValue binder;
    public DrdaValue cachedValue;
    public LobValue lobValue;
    public DataValue lobHolder;
    public DataValue lobSource;

    /**
     * Starts with a fresh descriptor; the other constructor replaces it.
     */
    public ColumnInfo(DrdaConnection session, DrdaSqlVariable variable) {
        this.session = session;
        this.sqlVariable = variable;
        this.descriptor = new DrdaResultColumn();
    }

    public ColumnInfo(DrdaConnection session, DrdaResultColumn descriptor) {
        // The cast picks the variable constructor with no variable; its fresh descriptor is then
        // replaced by the given one.
        this(session, (DrdaSqlVariable) null);
        this.descriptor = descriptor;
    }

    /**
     * Takes the description of an SQLDARD entry: the type of the SQLTYPE (odd when nullable), a
     * FOR BIT DATA (CCSID 65535 or none) or other CCSID resolving character types, and the sizes
     * as the type sets them, kept in the descriptor for the metadata. Only a DECIMAL has an
     * SQLPRECISION of its own; the precision of the others is their length.
     */
    public void initialize(short sqlType, boolean binary, int length, short precision, short scale, short ccsid, boolean parameter) {
        // The low bit of an SQLTYPE marks it nullable; it is cleared for the lookup and put back
        // on the FD:OCA code, so 497 becomes 0x02 | 1 = 0x03.
        setJdbcType(typeCodeOf(sqlType & ~1) | (sqlType & 1));
        // A character column without a CCSID holds bit data, as Derby describes FOR BIT DATA.
        columnType = dataType = (DrdaType) columnType.resolveType(binary || ccsid == 0, length, ccsid & 0xFFFF);
        this.length = length;
        // 484 is the only SQLTYPE whose precision argument is used; for every other type the
        // length stands in, and displaySize copies the result.
        this.precision = (sqlType & ~1) == 484 ? precision : length;
        this.scale = scale;
        this.displaySize = this.precision;
        columnType.setIndicatorDefaults(this, length, this.precision, scale, 0L);
        // The descriptor gets the same precision and scale, so metadata read from it matches this
        // column.
        descriptor.precision = this.precision;
        descriptor.scale = this.scale;
    }

    /** The FD:OCA type code of an SQLTYPE. */
    private static int typeCodeOf(int sqlType) {
        // SQLTYPEs with no case come back unchanged and are looked up as FD:OCA codes as they
        // stand.
        switch (sqlType) {
            case 384: return 0x20;
            case 388: return 0x22;
            case 392: return 0x24;
            case 404: return 0xC8;
            case 408: return 0xCE;
            case 448: return 0x3E;
            case 452: return 0x30;
            case 456: return 0x34;
            case 480: return 0x0C;
            case 484: return 0x0E;
            case 492: return 0x16;
            case 496: return 0x02;
            case 500: return 0x04;
            case 904: return 0x1E;
            case 908: return 0xC2;
            case 912: return 0xC0;
            case 964: return 0x1A;
            case 2448: return 0xB6;
            default: return sqlType;
        }
    }

    /** Gives the column the type of an FD:OCA code; an odd code is nullable. */
    public void setJdbcType(int typeCode) {
        columnType = session.getDataType(typeCode);
        nullable = hasNullIndicator = (typeCode & 1) != 0;
        // Only a nullable LOB type marks the descriptor scrollable; a code with no registered type
        // leaves it false.
        descriptor.scrollable = nullable && columnType != null && columnType.isLob;
    }

    /** The type an override (MDD) names, re-resolved as binary data when its CCSID is 65535. */
    public void setOverrideType(short typeCode, boolean binary) {
        setJdbcType(typeCode);
        // Reads this.length, so initialize must have set it first; CCSID 0 leaves the binary flag
        // and length to steer the resolution.
        columnType = (DrdaType) columnType.resolveType(binary, length, 0);
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isXml() {
        // Masking the low bit lets the nullable code 0xC7 match as well.
        return (columnType.typeByte & 0xFE) == 0xC6;
    }

    public boolean isClob() {
        // 0xCA, 0xCE and 0x1A count as CLOB in both their even and odd, nullable forms.
        int code = columnType.typeByte & 0xFE;
        return code == 0xCA || code == 0xCE || code == 0x1A;
    }

    public int getJdbcType() {
        return columnType.getJdbcType(this);
    }

    @Override
    public int getPrecision() {
        return precision;
    }

    @Override
    public int getScale() {
        return scale;
    }

    @Override
    public int getTypeCode() {
        return columnType.typeByte;
    }

    public int getDisplaySize() {
        return displaySize;
    }

    /** The value the column's rows are read into. */
    public void setDataValue(DataValue dataValue) {
        // All four value fields then hold the same object; replacing one alone later leaves the
        // others on the old value.
        this.dataValue = this.value = this.binder = dataValue;
        this.cachedValue = dataValue;
    }

    public LobValue getLobValue() {
        return lobValue;
    }

    public void setLobValue(LobValue lobValue) {
        this.lobValue = lobValue;
    }
}
