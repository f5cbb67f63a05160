/*
 * Describes one table of a refinement template: its columns by index and id, the most rows it may
 * hold, and which hidden columns are derived from visible ones. XMLRefinement uses its column ids,
 * dependency mappers and defaults to rebuild rows from stored XML.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter.refinement;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.IntFunction;

import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.builder.Validator;

/**
 * The columns, defaults, options and validation of one element of a {@link RefinementTemplate}.
 */
public interface RefinementTemplateElement {

    public String getID();

    public String getColumnID(int column);

    public String getColumnName(int column, Locale locale);

    public int getColumnSize();

    public String getDescription(Locale locale);

    /**
     * Returns an empty string for every row unless overridden; XMLRefinement calls it for a column
     * that is missing from the XML and depends on no other column.
     */
    public default IntFunction<String> getDefaultFunction(int column) {
        return row -> "";
    }

    /**
     * The absolute value is the largest number of rows.
     */
    public int getCardinality();

    public List<RefinementOption> getOptions(int column);

    public RefinementElement.Type getType(int column);

    public String validate(int row, int column, String value, boolean isNew, Validator.ValueLookup valueLookup, Locale locale);

    public Optional<String> isDependent(String hidden);

    public RefinementElement.ColumnMapper dependencyMapper(String hidden, String visible);

    public Optional<String> hasDependent(String visible);

    public int getColumnIndex(String id);

    public boolean canReorder();

    public int getLeadColumn();
}
