package macromedia.jdbc.db2.drda.datatypes;

import java.sql.Types;

import macromedia.jdbc.db2.drda.DrdaConnection;

/**
 * LONG VARCHAR FOR BIT DATA (FD:OCA 0x2A): a 2-byte length and the bytes, as VARCHAR FOR BIT
 * DATA reads and writes them.
 */
public class LongVarCharForBitDataType extends VarCharForBitDataType {

    public LongVarCharForBitDataType(DrdaConnection connection) {
        super(connection);
        // Replaces the codes VarCharForBitDataType set; everything else is inherited.
        typeCode = typeByte = 0x2A;
        sqlTypeName = "LONG VARCHAR FOR BIT DATA";
        jdbcType = Types.LONGVARBINARY;
    }
}
