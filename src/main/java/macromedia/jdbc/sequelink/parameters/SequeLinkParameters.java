/*
 * Keeps the statement's parameters in the order they were added and hands out filtered selections:
 * normal or long (stream), input or output. Each getter builds a new vector on every call, so
 * adding to or removing from a selection leaves the stored list unchanged.
 */
package macromedia.jdbc.sequelink.parameters;

import java.util.function.Predicate;

import macromedia.sequelink.util.UnSyncVector;

/**
 * The parameters of a statement in voc order; the normal ones (not long) are defined on the server
 * and their values go with the execute.
 */
public class SequeLinkParameters {

    private final UnSyncVector parameters = new UnSyncVector();

    public void add(SequeLinkParameter parameter) {
        parameters.addElement(parameter);
    }

    private UnSyncVector select(Predicate<SequeLinkParameter> wanted) {
        UnSyncVector selected = new UnSyncVector();
        // Each parameter is tested with the predicate in stored order, so a selection keeps the
        // voc order.
        for (Object p : parameters) {
            if (wanted.test((SequeLinkParameter) p)) {
                selected.addElement(p);
            }
        }
        return selected;
    }

    public boolean containsNormalParameters() {
        // Builds the whole normal selection only to test it for emptiness; false when there are no
        // parameters or every one is long.
        return !getNormalParams().isEmpty();
    }

    public UnSyncVector getNormalParams() {
        return select(p -> !p.isLong());
    }

    public UnSyncVector getNormalInputParams() {
        // An in/out parameter (mode 6) falls in both the input and the output selections, because
        // isInput only excludes mode 5 and isOutput only excludes mode 2.
        return select(p -> !p.isLong() && p.isInput());
    }

    public UnSyncVector getNormalOutputParams() {
        return select(p -> !p.isLong() && p.isOutput());
    }

    public UnSyncVector getInputParams() {
        return select(SequeLinkParameter::isInput);
    }

    public UnSyncVector getOutputParams() {
        return select(SequeLinkParameter::isOutput);
    }
}
