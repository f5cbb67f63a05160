package se.pelrabex.mt.ui.dnd;

/**
 * Told when the user moved a row of a {@link RowContainer} to another position.
 */
@FunctionalInterface
public interface RowOrderListener {

    /**
     * @param from the index the row had
     * @param to the index the row has now
     */
    void rowOrderChanged(int from, int to);
}
