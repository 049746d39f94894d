package macromedia.jdbc.db2.drda.datatypes;

import java.sql.Types;

import macromedia.jdbc.db2.drda.DrdaConnection;

/**
 * LONG VARCHAR (FD:OCA 0x34, SQLTYPE 456): a 2-byte length and the bytes, as VARCHAR reads and
 * writes them; with CCSID 65535 it is bit data, as VARCHAR FOR BIT DATA.
 */
public class LongVarCharType extends VarCharType {

    public LongVarCharType(DrdaConnection connection) {
        super(connection);
        typeCode = typeByte = 0x34;
        sqlTypeName = "LONG VARCHAR";
        jdbcType = Types.LONGVARCHAR;
    }

    @Override
    public DrdaLengthType resolveType(boolean binary, int desiredSize, int remoteRDBType) {
        // Bit data goes to the type registered under 0x2A. Other columns resolve as VARCHAR does,
        // with binary passed as false.
        return binary ? conn.getDataType(0x2A) : super.resolveType(false, desiredSize, remoteRDBType);
    }
}
