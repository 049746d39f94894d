package macromedia.jdbc.db2.drda;

public class DrdaDirectCommand extends DRDAStatement {
}
