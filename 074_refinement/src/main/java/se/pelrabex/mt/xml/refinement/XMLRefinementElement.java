/*
 * Holds the rows of one refinement element as a list of string lists, one inner list per row with
 * one value per template column. Column metadata, options, validation and dependencies are
 * delegated to the RefinementTemplateElement. Edits go through setValueAt, add, remove and
 * setRowOrder, and the validator sees the live rows through an inner ValueLookup. New rows come
 * from createDefault, which fills in template defaults and then overwrites dependent columns.
 */
package se.pelrabex.mt.xml.refinement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import se.pelrabex.extensions.attribute.RefinementElement;
import se.pelrabex.extensions.attribute.RefinementOption;
import se.pelrabex.mt.xml.refinement.builder.Validator;

class XMLRefinementElement implements RefinementElement {

    private final RefinementTemplateElement template;
    private final List<List<String>> values;
    private final Validator.ValueLookup valueLookup;

    public XMLRefinementElement(RefinementTemplateElement template, List<List<String>> values) {
        this.template = template;

        // Copies the outer list, so adding or removing rows leaves the caller's list untouched,
        // while the inner row lists stay shared. Empty input still gets one default row, so every
        // element starts with at least one row.
        this.values = new ArrayList<>(values);
        if (this.values.isEmpty()) {
            this.values.add(createDefault(0));
        }

        // Reads the current rows on each call, so validating a cell can take into account values
        // already set in this row or in others.
        this.valueLookup = new Validator.ValueLookup() {
            @Override
            public String lookup(int row, int col) {
                return XMLRefinementElement.this.values.get(row).get(col);
            }

            @Override
            public int columnSize() {
                return XMLRefinementElement.this.getColumnSize();
            }

            @Override
            public int rowSize() {
                return XMLRefinementElement.this.getRowSize();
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
    public String getColumnName(int index, Locale locale) {
        return template.getColumnName(index, locale);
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
    public List<RefinementOption> getOptions(int colum) {
        return template.getOptions(colum);
    }

    @Override
    public void remove(int index) {
        if (canRemoveAt(index)) {
            values.remove(index);
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void add() {
        // Appends a default row built for the next index, without checking canAdd.
        List<String> theDefault = createDefault(values.size());
        values.add(theDefault);
    }

    @Override
    public void setValueAt(int row, int column, String value, boolean finalize) {
        // An empty validation message means the value is accepted; any other message rejects it
        // and leaves the row unchanged. The default locale only affects the message, which is
        // discarded here.
        if (template.validate(row, column, value, finalize, valueLookup, Locale.getDefault()).isEmpty()) {
            values.get(row).set(column, value);
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public String getCause(int row, int column, String value, boolean finalize, Locale locale) {
        return template.validate(row, column, value, finalize, valueLookup, locale);
    }

    @Override
    public boolean canSetAt(int row, int column, String value, boolean finalize) {
        return template.validate(row, column, value, finalize, valueLookup, Locale.getDefault()).isEmpty();
    }

    @Override
    public boolean canAdd() {
        // The sign of the cardinality is ignored: -3 and 3 both allow up to three rows, and 0
        // allows no additions.
        int cardinality = Math.abs(template.getCardinality());
        return values.size() < cardinality;
    }

    @Override
    public boolean canRemoveAt(int index) {
        if (index < 0 || index >= values.size()) {
            return false;
        }
        // Both signs give the same answer, so any in-range row can be removed as long as at least
        // one row remains.
        int cardinality = template.getCardinality();
        if (cardinality >= 0) {
            return values.size() > 1;
        } else {
            return values.size() > 1;
        }
    }

    @Override
    public String getRemoveHint(int index) {
        if (index < 0 || index >= values.size()) {
            throw new IndexOutOfBoundsException(index);
        }
        if (!canRemoveAt(index)) {
            throw new IllegalArgumentException("Cannot remove at index: " + index);
        }
        // The hint is the row's value in the template's lead column, given only after the same
        // checks that remove relies on.
        int leadColumn = template.getLeadColumn();
        return getValueAt(index, leadColumn);
    }

    @Override
    public boolean canReorder() {
        return template.canReorder();
    }

    @Override
    public void setRowOrder(int currentRow, int newRow) {
        // newRow indexes the list after the removal; for example, moving row 0 to 2 in [a, b, c]
        // gives [b, c, a].
        List<String> old = values.remove(currentRow);
        values.add(newRow, old);
    }

    @Override
    public Optional<String> isDependent(String columnID) {
        return template.isDependent(columnID);
    }

    @Override
    public Optional<String> hasDependent(String columnID) {
        return template.hasDependent(columnID);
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
     * First fills every column from the template's default function for this row index, then
     * replaces each dependent column with its source column's value passed through the
     * ColumnMapper. The second pass reads result, so a source column that is itself dependent and
     * comes earlier has already been mapped.
     */
    private List<String> createDefault(int row) {
        List<String> result = new ArrayList<>();
        for (int col = 0; col < template.getColumnSize(); col++) {
            String theDefault = template.getDefaultFunction(col).apply(row);
            result.add(theDefault);
        }
        for (int col = 0; col < getColumnSize(); col++) {
            Optional<String> dependenceColumn = isDependent(getColumnID(col));
            if (dependenceColumn.isPresent()) {
                String dependent = dependenceColumn.get();
                int depIndex = getColumnIndex(dependent);
                String depValue = result.get(depIndex);
                depValue = template.dependencyMapper(getColumnID(col), dependent)
                        .map("", depValue);
                result.set(col, depValue);
            }
        }
        return result;
    }
}
