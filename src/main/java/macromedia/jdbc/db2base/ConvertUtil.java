package macromedia.jdbc.db2base;

public class ConvertUtil {
}
