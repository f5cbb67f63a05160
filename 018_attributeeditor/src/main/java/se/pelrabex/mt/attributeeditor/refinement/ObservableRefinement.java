package se.pelrabex.mt.attributeeditor.refinement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.extensions.attribute.Refinement;
import se.pelrabex.extensions.attribute.RefinementElement;

/**
 * A refinement suplemented with observing.
 */
public class ObservableRefinement implements Refinement {

    /**
     * The wrapped elements are created once, in observed's order. Later changes to observed's
     * element list are not reflected.
     */
    private final Refinement observed;
    private final List<RefinementListener> listeners;
    private final List<ObservableRefinementElement> elems;

    /**
     * Various kinds of changes
     */
    public enum ChangeAction {

        /**
         * ADD and REMOVE are fired with a null column and value; only SET carries both.
         */
        ADD, REMOVE, SET
    }

    /**
     * Fired when a refinement changes.
     *
     */
    public interface RefinementListener {

        /**
         * The refinement was changed. The cause is one of ChangeAction and
         * column and value may then be null
         *
         * @param refinement - The refinement that changed
         * @param cause - What changed
         * @param elementID - The element that was edited
         * @param row - The row the change was made in
         * @param column - The column the change was made in
         * @param value - The new value
         */
        public void refinementChanged(ObservableRefinement refinement, ChangeAction cause, String elementID, int row, Integer column, String value);

        /**
         * A row of an element was moved from currentRow to newRow.
         */
        public void refinementOrderChanged(ObservableRefinement refinement, String elementID, int currentRow, int newRow);
    }

    /**
     * Creates a new observable refinement from an old one, with a new
     * Refinement
     *
     * @param copyFreshness - A reference to the Refinement to copy row
     * freshness from
     * @param observed - The new observed Refinement, which should be consistent
     * with said freshness in as many points as feasible
     */
    public ObservableRefinement(ObservableRefinement copyFreshness, Refinement observed) {
        this.observed = observed;
        this.listeners = new ArrayList<>();
        this.elems = new ArrayList<>();
        // Maps element ID to the row indices that were new in copyFreshness. Collectors.toMap
        // throws IllegalStateException if two elements share an ID.
        Map<String, Set<Integer>> freshnessMap = copyFreshness.getElements().stream().collect(
                Collectors.toMap(
                        (ObservableRefinementElement elem) -> elem.getID(),
                        (ObservableRefinementElement elem) -> {
                            Set<Integer> freshRows = new HashSet<>();
                            for (int i = 0; i < elem.getRowSize(); i++) {
                                if (elem.isRowNew(i)) {
                                    freshRows.add(i);
                                }
                            }
                            return freshRows;
                        }
                )
        );
        for (RefinementElement elem : observed.getElements()) {
            // Elements unknown to copyFreshness get no fresh rows. Rows are matched by index only,
            // and indices beyond the new row count are ignored.
            Set<Integer> freshness = freshnessMap.getOrDefault(elem.getID(), new HashSet<>());
            elems.add(new ObservableRefinementElement(elem, this, freshness));
        }
    }

    /**
     * Creates a new observable from its observed Refinement
     *
     * @param observed - The observed Refinement
     * @param treatAsFresh - Whether all existing rows count as new
     */
    public ObservableRefinement(Refinement observed, boolean treatAsFresh) {
        this.observed = observed;
        this.listeners = new ArrayList<>();
        this.elems = new ArrayList<>();
        // Every existing row index 0..rowSize-1 counts as new.
        if (treatAsFresh) {
            for (RefinementElement elem : observed.getElements()) {
                Set<Integer> freshness = new HashSet<>();
                for (int i = 0; i < elem.getRowSize(); i++) {
                    freshness.add(i);
                }
                elems.add(new ObservableRefinementElement(elem, this, freshness));
            }
        } else {
            for (RefinementElement elem : observed.getElements()) {
                // The element only reads this set while filling its own list, so a shared empty
                // set is sufficient.
                elems.add(new ObservableRefinementElement(elem, this, Collections.EMPTY_SET));
            }
        }
    }

    /**
     * Adds a listener to the Observable
     *
     * @param listener - The listener to be called
     */
    public void addRefinementListener(RefinementListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Removes a listener from this ObservableRefinement
     *
     * @param listener - The listener to remove
     */
    public void removeRefinementListener(RefinementListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Fires a change to the listeners
     *
     * @param cause - The cause of the change
     * @param elementID - The Elements ID
     * @param row - The row to fire on
     * @param column - The column to fire on, optional
     * @param value - The value to fire, optional
     */
    void fireChange(ChangeAction cause, String elementID, int row, Integer column, String value) {
        // Listeners are called in the order added, and a listener added twice is called twice.
        // Adding or removing a listener from inside a callback modifies the list during iteration
        // and throws ConcurrentModificationException.
        for (RefinementListener listener : listeners) {
            listener.refinementChanged(ObservableRefinement.this, cause, elementID, row, column, value);
        }
    }

    @Override
    public String getRefinementString() {
        return observed.getRefinementString();
    }

    @Override
    public List<ObservableRefinementElement> getElements() {
        // Returns the live internal list, not a copy.
        return elems;
    }

    @Override
    public String getID() {
        return observed.getID();
    }

    @Override
    public String getName(Locale l) {
        return observed.getName(l);
    }

    @Override
    public String getDescription(Locale l) {
        return observed.getDescription(l);
    }

}
