package macromedia.jdbc.db2base;

/** What a column type reads of a described column or parameter. */
public interface ColumnMetadata {

    /**
     * Read together with getTypeCode by the column types.
     */
    int getPrecision();

    int getScale();

    /** The FD:OCA type code or length code the column was described with. */
    int getTypeCode();
}
