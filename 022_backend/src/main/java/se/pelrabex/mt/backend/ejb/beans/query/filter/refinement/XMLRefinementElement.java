/*
 * Holds the editable rows of one refinement element as lists of strings, one string per column.
 * Column count, ids, names, types, options, defaults and validation all come from the wrapped
 * template element. Edits go through the template's validate call, which reads current cells
 * through a lookup view over the same rows; an empty cause string from it means the change is
 * allowed. The element starts with at least one row, and removals never take it below one.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter.refinement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.builder.Validator;

class XMLRefinementElement implements RefinementElement {

    private final RefinementTemplateElement template;
    /**
     * The outer list is a copy of the rows passed in, but the inner row lists are the caller's own
     * and are edited in place by setValueAt.
     */
    private final List<List<String>> values;
    private final Validator.ValueLookup valueLookup;

    public XMLRefinementElement(RefinementTemplateElement template, List<List<String>> rows) {
        this.template = template;
        this.values = new ArrayList<>(rows);
        // An empty input gets one default row built for index 0, so the element never starts
        // empty.
        if (values.isEmpty()) {
            values.add(createDefault(0));
        }
        // Reads the live rows list rather than a snapshot, so validators see rows added, removed
        // or reordered after construction.
        valueLookup = new Validator.ValueLookup() {
            @Override
            public String lookup(int row, int col) {
                return values.get(row).get(col);
            }

            @Override
            public int columnSize() {
                return getColumnSize();
            }

            @Override
            public int rowSize() {
                return getRowSize();
            }
        };
    }

    @Override
    public Type getType(int column) {
        return template.getType(column);
    }

    @Override
    public int getColumnSize() {
        return template.getColumnSize();
    }

    @Override
    public String getColumnID(int column) {
        return template.getColumnID(column);
    }

    @Override
    public String getColumnName(int column, Locale locale) {
        return template.getColumnName(column, locale);
    }

    @Override
    public String getID() {
        return template.getID();
    }

    @Override
    public String getDescription(Locale locale) {
        return template.getDescription(locale);
    }

    @Override
    public int getRowSize() {
        return values.size();
    }

    @Override
    public String getValueAt(int row, int column) {
        return values.get(row).get(column);
    }

    @Override
    public List<RefinementOption> getOptions(int column) {
        return template.getOptions(column);
    }

    @Override
    public void remove(int index) {
        // A refused index throws rather than being ignored, so callers check canRemoveAt first.
        if (canRemoveAt(index)) {
            values.remove(index);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void add() {
        List<String> theDefault = createDefault(values.size());
        values.add(theDefault);
    }

    @Override
    public void setValueAt(int row, int column, String value, boolean isNew) {
        // The default locale is used because only the emptiness of the cause matters here; a
        // non-empty cause leaves the cell unchanged and throws.
        if (template.validate(row, column, value, isNew, valueLookup, Locale.getDefault()).isEmpty()) {
            values.get(row).set(column, value);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public String getCause(int row, int column, String value, boolean isNew, Locale l) {
        return template.validate(row, column, value, isNew, valueLookup, l);
    }

    @Override
    public boolean canSetAt(int row, int column, String value, boolean isNew) {
        return template.validate(row, column, value, isNew, valueLookup, Locale.getDefault()).isEmpty();
    }

    @Override
    public boolean canAdd() {
        // The sign of the cardinality is ignored: both 3 and -3 allow adding while fewer than 3
        // rows exist, and 0 never allows adding.
        int cardinality = Math.abs(template.getCardinality());
        return values.size() < cardinality;
    }

    @Override
    public boolean canRemoveAt(int index) {
        // An in-range index is removable only while more than one row remains, whatever the
        // cardinality's sign.
        if (index >= 0 && index < values.size()) {
            int cardinality = template.getCardinality();
            if (cardinality >= 0) {
                return values.size() > 1;
            } else {
                return values.size() > 1;
            }
        }

        return false;
    }

    @Override
    public String getRemoveHint(int index) {
        if (index >= 0 && index < values.size()) {
            if (canRemoveAt(index)) {
                // The hint is the row's value in the template's lead column; an index in range but
                // not removable throws IllegalArgumentException, one out of range
                // IndexOutOfBoundsException.
                int leadColumn = template.getLeadColumn();
                return getValueAt(index, leadColumn);
            } else {
                throw new IllegalArgumentException("Cannot remove at index: " + index);
            }
        } else {
            throw new IndexOutOfBoundsException(index);
        }
    }

    @Override
    public boolean canReorder() {
        return template.canReorder();
    }

    @Override
    public void setRowOrder(int currentRow, int newRow) {
        // newRow indexes the list after removal: rows [a, b, c] with setRowOrder(0, 2) become [b,
        // c] and then [b, c, a].
        List<String> columns = values.remove(currentRow);
        values.add(newRow, columns);
    }

    @Override
    public Optional<String> isDependent(String hidden) {
        return template.isDependent(hidden);
    }

    @Override
    public Optional<String> hasDependent(String visible) {
        return template.hasDependent(visible);
    }

    @Override
    public ColumnMapper dependencyMapper(String hidden, String visible) {
        return template.dependencyMapper(hidden, visible);
    }

    @Override
    public int getColumnIndex(String id) {
        return template.getColumnIndex(id);
    }

    /**
     * Builds one row in two passes: first every column gets its template default for the given row
     * index, then each column that depends on another is overwritten by the mapper applied to an
     * empty string and the value currently held for its source column.
     */
    private List<String> createDefault(int row) {
        List<String> result = new ArrayList<>();

        for (int column = 0; column < template.getColumnSize(); column++) {
            String theDefault = template.getDefaultFunction(column).apply(row);

            result.add(theDefault);
        }

        for (int column = 0; column < getColumnSize(); column++) {
            Optional<String> depend = isDependent(getColumnID(column));
            if (depend.isPresent()) {
                String id = depend.get();
                int col = getColumnIndex(id);
                String toSet = result.get(col);
                toSet = template.dependencyMapper(getColumnID(column), id).map("", toSet);
                result.set(column, toSet);
            }
        }

        return result;
    }
}
