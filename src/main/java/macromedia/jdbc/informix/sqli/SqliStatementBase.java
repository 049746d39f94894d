package macromedia.jdbc.informix.sqli;

/** The base of the SQLI statements. */
public abstract class SqliStatementBase {
}
