package macromedia.jdbc.db2.drda.datatypes;

import macromedia.jdbc.db2.drda.DrdaConnection;

/**
 * The single-byte VARCHAR (FD:OCA 0x32): a 2-byte length and the bytes, as the mixed VARCHAR
 * reads and writes them.
 */
public class SbcsVarCharType extends VarCharType {

    public SbcsVarCharType(DrdaConnection connection) {
        super(connection);
        // Only the type codes change; the name and JDBC type stay as VarCharType sets them.
        typeCode = typeByte = 0x32;
    }
}
