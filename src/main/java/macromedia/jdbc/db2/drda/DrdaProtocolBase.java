package macromedia.jdbc.db2.drda;

import java.sql.SQLException;

/** The root of the DRDA request/reply processors. */
public abstract class DrdaProtocolBase {

    /** FDODSC: the group triplet's type and the SQLDTAGRP local id, ahead of the parameter triplets. */
    static final byte[] headerBytes = { 0x76, (byte) 0xD0 };
    /** FDODSC: the row layout triplet (RLO) that ends the parameter descriptor. */
    static final byte[] trailerBytes = { 0x06, 0x71, (byte) 0xE4, (byte) 0xD0, 0x00, 0x01 };

    /**
     * What the replies answer: 0 an execution, 1 an open query, 2 a prepare, 3 a prepare ahead of
     * an open query (reading stops after the SQLDARD), 4 a describe of the input parameters.
     */
    public int operation;
    /** A close was asked for while the query was still open. */
    public boolean closeRequested;
    /** The last warning the replies carried. */
    public SQLException warning;
}
