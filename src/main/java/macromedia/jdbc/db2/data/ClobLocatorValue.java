package macromedia.jdbc.db2.data;

import macromedia.db2util.CharacterConverter;
import macromedia.db2util.ClobValue;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2base.DB2ConnectionBase;

/** The value of a CLOB locator column, its characters decoded through converter. */
public class ClobLocatorValue extends ClobValue {

    public ClobLocatorValue(DB2ConnectionBase context, DrdaConnection session, CharacterConverter converter) {
        // Sets ClobValue's converter field, which the characters are decoded through.
        this.converter = converter;
    }
}
