package macromedia.jdbc.db2;

public class DB2ExtendedStatement extends DB2BaseStatement {
}
