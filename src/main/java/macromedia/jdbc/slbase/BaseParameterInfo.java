package macromedia.jdbc.slbase;

/** The server's description of one parameter, as ParameterMetaData gives it. */
public class BaseParameterInfo {

    public int sqlType;
    public int mode;
    public int nullable;
    public boolean signed;
    public int precision;
    public int scale;
    public String nativeTypeName;
    public String typeClassName;
}
