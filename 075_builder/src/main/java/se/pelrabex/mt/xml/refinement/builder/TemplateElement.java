/*
 * Holds a mutable description of one refinement element (its id, description key, cardinality,
 * localiser, validator, ordered columns and hidden/visible column pairs) and serves it back
 * through the read-only RefinementTemplateElement view. A builder fills it through the
 * package-private setters, then calls canBuild, which returns the first problem as a message or an
 * empty string when the element is complete. Columns are found by id with linear scans, and a
 * column's position in the list is the index the interface getters take. Column names and the
 * description are localised by the shared localiser, which the element pushes into every column.
 */
package se.pelrabex.mt.xml.refinement.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.IntFunction;

import se.pelrabex.extensions.attribute.RefinementElement;
import se.pelrabex.extensions.attribute.RefinementOption;
import se.pelrabex.mt.xml.refinement.RefinementTemplateElement;

/**
 * Implementation of a {@link RefinementTemplateElement} that can be configured
 * through setters.
 */
class TemplateElement 
    implements RefinementTemplateElement {
    
    /**
     * Insertion order defines column indices, and addColumn keeps ids unique, so lookups by id
     * find at most one column.
     */
    private final List<TemplateColumn> columns = new ArrayList<>();
    private String id;
    private String descriptionKey;
    private Localiser localiser;
    private Validator validator;
    private int cardinality;
    private final List<Template.DependentColumn> dependentColumns
        = new ArrayList<>();
    
    public TemplateElement () {}
    
    /**
     * Replaces the current pairs rather than appending to them, and since the elements are copied
     * into this element's own list, later changes to deps do not reach it.
     */
    void setDependentColumns (List<Template.DependentColumn> deps) {
        this.dependentColumns.clear();
        this.dependentColumns.addAll(deps);
    }
    
    /**
     * Columns are checked first, so a column's message is returned even when, for example, the
     * element id is also null; the empty string comes back only when every field is set and at
     * least one column exists.
     */
    String canBuild() {
        for (final TemplateColumn column : this.columns) {
            final String result = column.canBuild();
            if (!result.isEmpty()) return result;
        }
        if (this.id == null || this.id.isEmpty()) return "element missing id";
        if (this.localiser == null) return this.id + " missing localiser";
        if (this.validator == null) return this.id + " missing validator";
        if (this.descriptionKey == null) return this.id + " missing description";
        if (this.columns.isEmpty()) return this.id + " has no columns";
        return "";
    }
    
    void setID (String id) {
        this.id = id;
    }
    
    /**
     * A repeated id is ignored, keeping any name, type or options already set on the existing
     * column. The new column gets the current localiser, which may still be null until
     * setLocaliser is called.
     */
    void addColumn (String columnID) {
        for (final TemplateColumn column: this.columns) {
            if (column.getID().equals(columnID)) return;
        }
        final TemplateColumn column = new TemplateColumn();
        column.setLocaliser(this.localiser);
        column.setID(columnID);
        this.columns.add(column);
    }
    
    /**
     * getColumn throws IllegalArgumentException for an unknown id.
     */
    void setColumnName (String columnID, String name) {
        final TemplateColumn column = this.getColumn(columnID);
        column.setName(name);
    }
    
    void setDescription (String description) {
        this.descriptionKey = description;
    }
    
    void setColumnType (String columnID, RefinementElement.Type type) {
        final TemplateColumn column = this.getColumn(columnID);
        column.setType(type);
    }
    
    /**
     * An unknown id yields index -1 here, so the list access throws IndexOutOfBoundsException.
     */
    void setDefaults (String columnID, IntFunction<String> defaults) {
        this.columns.get(this.getColumnIndex(columnID)).setDefaultFunction(defaults);
    }
    
    void setCardinality (int i) {
        this.cardinality = i;
    }

    /**
     * Updating existing columns as well means addColumn and setLocaliser may be called in either
     * order.
     */
    void setLocaliser (Localiser l) {
        this.localiser = l;
        for (final TemplateColumn column: this.columns) {
            column.setLocaliser(this.localiser);
        }
    }

    void setValidator (Validator v) {
        this.validator = v;
    }

    void addOptions (String columnID, List<RefinementOption> options) {
        this.getColumn(columnID).addOptions(options);
    }
    

    @Override
    public String getID() {
        return this.id;
    }

    @Override
    public String getColumnID (int column) {
        return this.columns.get(column).getID();
    }

    @Override
    public int getColumnSize() {
        return this.columns.size();
    }

    @Override
    public String getColumnName(int column, Locale locale) {
        return this.columns.get(column).getName(locale);
    }

    @Override
    public String getDescription(Locale locale) {
        return this.localiser.localize(locale, this.descriptionKey);
    }
    
    /**
     * Falls back to the interface's default method when the column has no function of its own.
     */
    @Override
    public IntFunction<String> getDefaultFunction (int column) {
        final IntFunction<String> result = this.columns.get(column).getDefaultFunction();
        return result == null ? RefinementTemplateElement.super.getDefaultFunction(column) : result;
    }

    @Override
    public int getCardinality() {
        return this.cardinality;
    }

    @Override
    public List<RefinementOption> getOptions(int column) {
        return this.columns.get(column).getOptions();
    }

    @Override
    public RefinementElement.Type getType(int column) {
        return this.columns.get(column).getType();
    }

    @Override
    public String validate(int row, int column, String value, boolean isNew,
                    Validator.ValueLookup valueLookup, Locale locale) {
        return this.validator.validate(row, column, value, isNew, valueLookup, locale);
    }

    /**
     * Maps a hidden column id to its visible partner, so the pair hidden "code" and visible "name"
     * makes isDependent("code") return "name" and hasDependent("name") return "code"; if several
     * pairs share the id, findAny may pick any of them.
     */
    @Override
    public Optional<String> isDependent (String hidden) {
        return this.dependentColumns.stream()
            .filter(dep -> dep.hidden.equals(hidden))
            .findAny()
            .map(dep -> dep.visible);
    }

    @Override
    public Optional<String> hasDependent (String visible) {
        return this.dependentColumns.stream()
            .filter(dep -> dep.visible.equals(visible))
            .findAny()
            .map(dep -> dep.hidden);
    }

    /**
     * Returns null, not an empty Optional, when no pair matches both ids.
     */
    @Override
    public RefinementElement.ColumnMapper dependencyMapper (String hidden, String visible) {
        return this.dependentColumns.stream()
            .filter(dep -> dep.hidden.equals(hidden) && dep.visible.equals(visible))
            .findAny()
            .map(dep -> dep.mapper)
            .orElse(null);
    }

    /**
     * Returns -1 when no column has the id.
     */
    @Override
    public int getColumnIndex (String id) {
        int i = 0;
        for (final TemplateColumn col: this.columns) {
            if (col.getID().equals(id)) return i;
            i++;
        }
        return -1;
    }
    
    TemplateColumn getColumn (String columnID) {
        for (final TemplateColumn column: this.columns) {
            if (column.getID().equals(columnID)) return column;
        }
        throw new IllegalArgumentException("The column " + columnID + " does not exist");
    }
}
