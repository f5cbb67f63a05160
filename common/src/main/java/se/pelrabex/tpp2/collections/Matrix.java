package se.pelrabex.tpp2.collections;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of values with a fixed number of columns, as read from a multi-column select.
 *
 * @param <T> type of the values
 */
public class Matrix<T>
{

    private final int columnCount;
    private final List<Object[]> rows = new ArrayList<>();

    public Matrix(int columnCount)
    {
        if (columnCount < 1)
            throw new IllegalArgumentException("A matrix needs at least one column");
        this.columnCount = columnCount;
    }

    /**
     * Adds one row; it must have exactly one value per column.
     */
    @SafeVarargs
    public final void add(T... row)
    {
        if (row.length != columnCount)
            throw new IllegalArgumentException("Expected " + columnCount + " values but got " + row.length);
        Object[] copy = new Object[row.length];
        for (int i = 0; i < row.length; i++)
            copy[i] = row[i];
        rows.add(copy);
    }

    public int getColumnCount()
    {
        return columnCount;
    }

    public int getRowCount()
    {
        return rows.size();
    }

    @SuppressWarnings("unchecked")
    public T get(int row, int column)
    {
        return (T) rows.get(row)[column];
    }
}
