package macromedia.jdbc.db2.drda;

/**
 * A type override of a query descriptor (an MDD with its SDA): the columns described with local
 * id localId have the FD:OCA type type and the CCSID ccsid.
 */
public class DrdaColumnOverride {

    /**
     * Fields only; nothing here checks or defaults them, so each starts at zero.
     */
    public short type;
    public short localId;
    public int protocolType;
    public int ccsid;
    public byte flags;
    public byte options;
    public int attributes;
}
