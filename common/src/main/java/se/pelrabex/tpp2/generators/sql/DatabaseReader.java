package se.pelrabex.tpp2.generators.sql;

import io.zatarox.squiggle.SelectQuery;

import java.util.Collection;

import se.pelrabex.tpp2.collections.Matrix;

/**
 * Runs the selects of a {@link SqlScriptResult} against the database.
 *
 * @param <T> type of the selected values
 */
public interface DatabaseReader<T>
{

    /**
     * The values of the select's single column, one per row.
     */
    Collection<T> read(SelectQuery select) throws Exception;

    /**
     * The rows of a select with numColumn columns.
     */
    Matrix<T> readMulticolum(SelectQuery select, int numColumn) throws Exception;
}
