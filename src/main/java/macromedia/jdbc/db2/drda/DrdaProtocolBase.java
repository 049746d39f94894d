package macromedia.jdbc.db2.drda;

/** The root of the DRDA request/reply processors. */
public abstract class DrdaProtocolBase {
}
