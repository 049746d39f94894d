package macromedia.jdbc.db2base;

/** One row of DatabaseMetaData.getTypeInfo: a data type the server offers. */
public class TypeInfoRow {
    public String typeName, localTypeName, literalPrefix, literalSuffix, createParams;
    /**
     * Wrapper types, so a column the server leaves NULL can stay null.
     */
    public Short dataType, nullable, searchable, minimumScale, maximumScale;
    public Integer precision, numPrecRadix;
    public Boolean caseSensitive, unsignedAttribute, fixedPrecScale, autoIncrement;
}
