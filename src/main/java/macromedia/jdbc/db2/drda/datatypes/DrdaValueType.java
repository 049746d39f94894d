package macromedia.jdbc.db2.drda.datatypes;

/** A DRDA column type, as the type table hands it out. */
public interface DrdaValueType {
}
