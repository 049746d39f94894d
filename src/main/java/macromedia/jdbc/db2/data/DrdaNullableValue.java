package macromedia.jdbc.db2.data;

/** A value whose streamed data starts with a null indicator byte. */
public interface DrdaNullableValue {
}
