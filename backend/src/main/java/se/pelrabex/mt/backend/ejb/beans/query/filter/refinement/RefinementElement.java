package se.pelrabex.mt.backend.ejb.beans.query.filter.refinement;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * One table of a {@link Refinement}: rows of string values in typed columns.
 */
public interface RefinementElement {

    /**
     * The type of the values of a column.
     */
    public enum Type {
        STRING,
        INTEGER
    }

    /**
     * Gives the value of a hidden column from the value of the visible column it depends on.
     */
    @FunctionalInterface
    public interface ColumnMapper {

        String map(String hiddenValue, String visibleValue);
    }

    public String getID();

    public String getDescription(Locale locale);

    public int getColumnSize();

    public String getColumnID(int column);

    public int getColumnIndex(String id);

    public String getColumnName(int column, Locale locale);

    public Type getType(int column);

    /**
     * @return the values the column may take, empty when any value is allowed
     */
    public List<RefinementOption> getOptions(int column);

    public int getRowSize();

    public String getValueAt(int row, int column);

    /**
     * @param isNew whether the row is being added
     */
    public void setValueAt(int row, int column, String value, boolean isNew);

    public boolean canSetAt(int row, int column, String value, boolean isNew);

    /**
     * @return why the value cannot be set, empty when it can
     */
    public String getCause(int row, int column, String value, boolean isNew, Locale locale);

    public boolean canAdd();

    public void add();

    public boolean canRemoveAt(int row);

    public void remove(int row);

    public String getRemoveHint(int row);

    public boolean canReorder();

    public void setRowOrder(int currentRow, int newRow);

    /**
     * @return the visible column that the hidden column depends on
     */
    public Optional<String> isDependent(String hidden);

    /**
     * @return the hidden column that depends on the visible column
     */
    public Optional<String> hasDependent(String visible);

    public ColumnMapper dependencyMapper(String hidden, String visible);
}
