/*
 * Describes one refinement element as a table of columns, with per-column IDs, names, types,
 * options and defaults, plus a cardinality, cell validation and links between hidden and visible
 * columns. XMLRefinement and XMLRefinementElement consult it when parsing, filling defaults and
 * editing rows.
 */
package se.pelrabex.mt.xml.refinement;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.IntFunction;

import se.pelrabex.extensions.attribute.RefinementElement;
import se.pelrabex.extensions.attribute.RefinementOption;
import se.pelrabex.mt.xml.refinement.builder.Validator;

public interface RefinementTemplateElement {

    public String getID();

    public String getColumnID(int column);

    public String getColumnName(int index, Locale locale);

    public int getColumnSize();

    public String getDescription(Locale locale);

    /**
     * By default every row index gets an empty string; implementers can override this per column
     * to give defaults that depend on the row.
     */
    public default IntFunction<String> getDefaultFunction(int column) {
        return r -> "";
    }

    public int getCardinality();

    public List<RefinementOption> getOptions(int colum);

    public RefinementElement.Type getType(int column);

    public String validate(int row, int column, String value, boolean adding, Validator.ValueLookup lookup, Locale locale);

    public Optional<String> isDependent(String columnId);

    public RefinementElement.ColumnMapper dependencyMapper(String hidden, String visible);

    public Optional<String> hasDependent(String visible);

    public int getColumnIndex(String id);

    public boolean canReorder();

    public int getLeadColumn();

}
