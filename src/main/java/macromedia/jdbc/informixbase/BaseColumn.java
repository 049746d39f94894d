package macromedia.jdbc.informixbase;

import macromedia.informixutil.CharacterConverter;

/** A result or parameter column as described by the server. */
public class BaseColumn {

    public String columnEncoding;
    public CharacterConverter columnConverter;
    /**
     * This is null until set; InformixColumn.readNames stores an empty name rather than null.
     */
    public String columnName;
    public String ownerName;
}
