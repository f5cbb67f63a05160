package se.pelrabex.extensions.attribute;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * One table of a {@link Refinement}: rows of values in typed columns.
 */
public interface RefinementElement {

    /**
     * The type of the values of a column.
     */
    public enum Type {
        STRING,
        INTEGER,
        BOOLEAN,
        BYTE,
        DOUBLE,
        FLOAT,
        LONG,
        SHORT
    }

    /**
     * Gives the value of a hidden column from the value of the visible column it depends on.
     */
    @FunctionalInterface
    public interface ColumnMapper {

        String map(String hiddenValue, String visibleValue);
    }

    String getID();

    String getDescription(Locale locale);

    int getColumnSize();

    String getColumnID(int column);

    int getColumnIndex(String id);

    String getColumnName(int column, Locale locale);

    Type getType(int column);

    /**
     * @return the values the column may take, empty when any value is allowed
     */
    List<RefinementOption> getOptions(int column);

    int getRowSize();

    String getValueAt(int row, int column);

    /**
     * @param isNew whether the row is being added
     */
    void setValueAt(int row, int column, String value, boolean isNew);

    boolean canSetAt(int row, int column, String value, boolean isNew);

    /**
     * @return why the value cannot be set, for the user, or null
     */
    String getCause(int row, int column, String value, boolean isNew, Locale locale);

    boolean canAdd();

    void add();

    boolean canRemoveAt(int row);

    void remove(int row);

    /**
     * @return why the row cannot be removed, for the user, or null
     */
    default String getRemoveHint(int row) {
        return null;
    }

    default boolean canReorder() {
        return false;
    }

    /**
     * Moves the row; only where {@link #canReorder()} allows it.
     */
    default void setRowOrder(int currentRow, int newRow) {
        throw new UnsupportedOperationException("The rows of " + getID() + " cannot be reordered");
    }

    /**
     * @return the visible column that the hidden column depends on
     */
    Optional<String> isDependent(String hidden);

    /**
     * @return the hidden column that depends on the visible column
     */
    Optional<String> hasDependent(String visible);

    ColumnMapper dependencyMapper(String hidden, String visible);
}
