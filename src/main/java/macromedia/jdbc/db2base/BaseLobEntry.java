package macromedia.jdbc.db2base;

/** A binary LOB value of a result that can be spilled to a file and read back. */
public abstract class BaseLobEntry {
}
