/*
 * Holds one element of a refinement template. Package-private setters fill in its id, description
 * key, localiser, validator, cardinality, lead column, dependency pairs and an ordered list of
 * columns, and the RefinementTemplateElement methods read that state back by column index. A
 * column's index is its position in the order addColumn first saw its ID, and getColumnIndex maps
 * an ID back to that index. canBuild reports whether the state is complete; getDescription and
 * validate dereference the localiser and validator, so they need what canBuild confirms.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.IntFunction;

import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.RefinementElement;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.RefinementOption;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.RefinementTemplateElement;

class TemplateElement implements RefinementTemplateElement {

    /**
     * Insertion-ordered and free of duplicate IDs, because addColumn skips an ID it already holds.
     */
    private final List<TemplateColumn> columns = new ArrayList<>();
    private final boolean canReorder;

    private String id;
    private String descriptionKey;
    private Localiser localiser;
    private Validator validator;
    private int cardinality;
    private String leadColumn;
    /**
     * Each entry pairs a hidden column ID with a visible one and a mapper; the lookups below
     * search it by either side.
     */
    private final List<Template.DependentColumn> dependentColumns = new ArrayList<>();

    public TemplateElement(boolean canReorder) {
        this.canReorder = canReorder;
    }

    /**
     * Copies the entries into this element's own list and drops any earlier ones, so later changes
     * to the caller's list are not seen here.
     */
    void setDependentColumns(List<Template.DependentColumn> deps) {
        dependentColumns.clear();
        dependentColumns.addAll(deps);
    }

    /**
     * Returns the first problem found, or an empty string when nothing is missing. Each column's
     * own canBuild is checked before the element's fields, so an element with an ID and localiser
     * but no validator yields "<id> missing validator" even if its description is also unset.
     */
    String canBuild() {
        for (TemplateColumn column : columns) {
            final String result = column.canBuild();
            if (!result.isEmpty()) {
                return result;
            }
        }

        if (id == null || id.isEmpty()) {
            return "element missing id";
        }

        if (localiser == null) {
            return id + " missing localiser";
        }

        if (validator == null) {
            return id + " missing validator";
        }

        if (descriptionKey == null) {
            return id + " missing description";
        }

        if (columns.isEmpty()) {
            return id + " has no columns";
        }

        return "";
    }

    void setID(String id) {
        this.id = id;
    }

    /**
     * A repeated ID is ignored, keeping the first column and its settings. The new column receives
     * the localiser set at this moment, and setLocaliser also pushes to columns already added, so
     * the two calls may come in either order.
     */
    void addColumn(String columnID) {
        for (TemplateColumn column : columns) {
            if (column.getID().equals(columnID)) {
                return;
            }
        }
        final TemplateColumn column = new TemplateColumn();
        column.setLocaliser(localiser);
        column.setID(columnID);
        columns.add(column);
    }

    /**
     * Like the other per-column setters that go through getColumn, this throws
     * IllegalArgumentException when no column has the given ID.
     */
    void setColumnName(String columnID, String name) {
        final TemplateColumn column = getColumn(columnID);
        column.setName(name);
    }

    void setDescription(String description) {
        descriptionKey = description;
    }

    void setColumnType(String columnID, RefinementElement.Type type) {
        final TemplateColumn column = getColumn(columnID);
        column.setType(type);
    }

    /**
     * Looks the column up by index instead, so an unknown ID gives index -1 and columns.get throws
     * IndexOutOfBoundsException.
     */
    void setDefaults(String columnID, IntFunction<String> defaults) {
        columns.get(getColumnIndex(columnID)).setDefaultFunction(defaults);
    }

    void setCardinality(int count) {
        cardinality = count;
    }

    void setLocaliser(Localiser localiser) {
        this.localiser = localiser;
        for (TemplateColumn column : columns) {
            column.setLocaliser(localiser);
        }
    }

    void setValidator(Validator validator) {
        this.validator = validator;
    }

    void addOptions(String columnID, List<RefinementOption> options) {
        getColumn(columnID).addOptions(options);
    }

    void setLeadColumn(String columnId) {
        leadColumn = columnId;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getColumnID(int column) {
        return columns.get(column).getID();
    }

    @Override
    public int getColumnSize() {
        return columns.size();
    }

    @Override
    public String getColumnName(int column, Locale locale) {
        return columns.get(column).getName(locale);
    }

    @Override
    public String getDescription(Locale locale) {
        return localiser.localize(locale, descriptionKey);
    }

    /**
     * A column without its own default function falls back to the interface's default for that
     * index.
     */
    @Override
    public IntFunction<String> getDefaultFunction(int column) {
        IntFunction<String> result = columns.get(column).getDefaultFunction();
        return result == null ? RefinementTemplateElement.super.getDefaultFunction(column) : result;
    }

    @Override
    public int getCardinality() {
        return cardinality;
    }

    @Override
    public List<RefinementOption> getOptions(int column) {
        return columns.get(column).getOptions();
    }

    @Override
    public RefinementElement.Type getType(int column) {
        return columns.get(column).getType();
    }

    @Override
    public String validate(int row, int column, String value, boolean isNew, Validator.ValueLookup valueLookup, Locale locale) {
        return validator.validate(row, column, value, isNew, valueLookup, locale);
    }

    /**
     * Given a hidden column ID, returns the visible column it is paired with, or empty when no
     * pair lists it as hidden; hasDependent below runs the same search in the other direction.
     */
    @Override
    public Optional<String> isDependent(String hidden) {
        return dependentColumns.stream().filter(dep -> dep.hidden.equals(hidden)).findAny().map(dep -> dep.visible);
    }

    @Override
    public Optional<String> hasDependent(String visible) {
        return dependentColumns.stream().filter(dep -> dep.visible.equals(visible)).findAny().map(dep -> dep.hidden);
    }

    /**
     * Returns the mapper only for a pair matching both IDs, and null rather than an empty Optional
     * when none does.
     */
    @Override
    public RefinementElement.ColumnMapper dependencyMapper(String hidden, String visible) {
        return dependentColumns.stream()
                .filter(dep -> dep.hidden.equals(hidden) && dep.visible.equals(visible))
                .findAny()
                .map(dep -> dep.mapper)
                .orElse(null);
    }

    @Override
    public int getColumnIndex(String id) {
        int i = 0;
        for (TemplateColumn column : columns) {
            if (column.getID().equals(id)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    @Override
    public boolean canReorder() {
        return canReorder;
    }

    /**
     * Falls back to 0 when no lead column is set or it does not name an existing column.
     */
    @Override
    public int getLeadColumn() {
        // A null lead column never equals a column ID, so it also yields -1 here and lands on
        // column 0.
        final int lead = getColumnIndex(leadColumn);
        return lead == -1 ? 0 : lead;
    }

    TemplateColumn getColumn(String columnID) {
        for (TemplateColumn column : columns) {
            if (column.getID().equals(columnID)) {
                return column;
            }
        }
        throw new IllegalArgumentException("The column " + columnID + " does not exist");
    }

}
