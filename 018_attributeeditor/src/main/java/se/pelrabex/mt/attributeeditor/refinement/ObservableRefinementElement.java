/*
 * Wraps a RefinementElement: reads and checks pass straight through, while add, remove and
 * setValueAt change the wrapped element and then report to the owning ObservableRefinement through
 * fireChange. Beside the wrapped rows it keeps a list of freshness flags, built from the given set
 * of fresh row indices. The list is appended to on add and shortened on remove, so the flags stay
 * aligned with the rows as long as rows change through this wrapper. Callers pass isRowNew into
 * canSetAt and setValueAt.
 */
package se.pelrabex.mt.attributeeditor.refinement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import se.pelrabex.extensions.attribute.RefinementElement;
import se.pelrabex.extensions.attribute.RefinementOption;

/**
 * An ObservableElement that fires various events
 */
public class ObservableRefinementElement implements RefinementElement {

    private final RefinementElement observed;
    private final ObservableRefinement toFireOn;
    /**
     * One flag per row, index-aligned with the wrapped element's rows; true marks a row counted as
     * new.
     */
    private final List<Boolean> newRows = new ArrayList<>();

    /**
     * Creates a new Observable RefinementElement
     *
     * @param observed - The observed element
     * @param toFireOn - The refinement to fire changes on
     * @param freshRows - The indices of rows that count as new
     */
    public ObservableRefinementElement(RefinementElement observed, ObservableRefinement toFireOn, Set<Integer> freshRows) {
        this.observed = observed;
        this.toFireOn = toFireOn;
        // Indices in freshRows outside the current row range are ignored. Example: three rows and
        // freshRows {1} give [false, true, false]. An empty set makes every row old.
        for (int i = 0; i < observed.getRowSize(); i++) {
            if (freshRows.contains(i)) {
                newRows.add(true);
            } else {
                newRows.add(false);
            }
        }
    }

    @Override
    public Type getType(int column) {
        return observed.getType(column);
    }

    @Override
    public String getColumnName(int column, Locale l) {
        return observed.getColumnName(column, l);
    }

    @Override
    public String getID() {
        return observed.getID();
    }

    @Override
    public String getColumnID(int column) {
        return observed.getColumnID(column);
    }

    @Override
    public String getDescription(Locale l) {
        return observed.getDescription(l);
    }

    @Override
    public int getRowSize() {
        return observed.getRowSize();
    }

    @Override
    public int getColumnSize() {
        return observed.getColumnSize();
    }

    @Override
    public String getValueAt(int row, int column) {
        return observed.getValueAt(row, column);
    }

    @Override
    public List<RefinementOption> getOptions(int column) {
        return observed.getOptions(column);
    }

    @Override
    public void remove(int row) {
        // With an int argument, List.remove removes by index rather than by Boolean value, so
        // later flags shift in step with the removed row. The event is fired after both changes so
        // listeners see the new state.
        this.newRows.remove(row);
        observed.remove(row);
        toFireOn.fireChange(ObservableRefinement.ChangeAction.REMOVE, getID(), row, null, null);
    }

    @Override
    public void add() {
        observed.add();
        // Example: with two rows before add, the new row's index is 2 (the size after adding,
        // minus one), and its flag is true.
        this.newRows.add(true);
        //The row is added as a last entry to the table
        toFireOn.fireChange(ObservableRefinement.ChangeAction.ADD, getID(), observed.getRowSize() - 1, null, null);
    }

    @Override
    public void setValueAt(int row, int column, String value, boolean isNew) {
        observed.setValueAt(row, column, value, isNew);
        // No check is made here, so callers are expected to call canSetAt first, as the panel
        // does. Listeners receive the row, column and value just written.
        toFireOn.fireChange(ObservableRefinement.ChangeAction.SET, getID(), row, column, value);
    }

    @Override
    public String getCause(int row, int column, String value, boolean isNew, Locale l) {
        return observed.getCause(row, column, value, isNew, l);
    }

    @Override
    public boolean canSetAt(int row, int column, String value, boolean isNew) {
        return observed.canSetAt(row, column, value, isNew);
    }

    @Override
    public boolean canAdd() {
        return observed.canAdd();
    }

    @Override
    public boolean canRemoveAt(int row) {
        return observed.canRemoveAt(row);
    }

    @Override
    public ColumnMapper dependencyMapper(String hidden, String visible) {
        return observed.dependencyMapper(hidden, visible);
    }

    @Override
    public Optional<String> hasDependent(String visible) {
        return observed.hasDependent(visible);
    }

    @Override
    public Optional<String> isDependent(String hidden) {
        return observed.isDependent(hidden);
    }

    @Override
    public int getColumnIndex(String id) {
        return observed.getColumnIndex(id);
    }

    /**
     * @return - true if the row is a new row
     */
    public boolean isRowNew(int row) {
        // Returns the stored flag. A row index past the end of the flags list throws
        // IndexOutOfBoundsException.
        return newRows.get(row);
    }
}
