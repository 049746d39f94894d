package macromedia.jdbc.slbase;

/** The order a catalog result must have; a statement whose server gives that order marks it satisfied. */
public interface BaseSortDescriptor {

    void setSatisfied();
}
