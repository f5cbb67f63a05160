/*
 * Runs generated SELECT statements through SqlBean exactly as the generator wrote them, with no
 * rewriting. read returns the single result column. readMulticolum builds a Matrix either from
 * that column or from SqlBean's grouping of keys to values.
 */
package se.pelrabex.mt.backend.ejb.beans.relations;

import io.zatarox.squiggle.SelectQuery;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.backend.ejb.beans.SqlBean;
import se.pelrabex.tpp2.collections.Matrix;
import se.pelrabex.tpp2.generators.sql.DatabaseReader;

/**
 * Reads query results by running the generated sql directly.
 */
public class OptimizedDatabaseReader
        implements DatabaseReader<Long>
{

    private static final Logger LOG = Logger.getLogger(
            OptimizedDatabaseReader.class.getName());

    /**
     * Set once in the constructor and used for every query.
     */
    private SqlBean sqlBean;

    public OptimizedDatabaseReader(SqlBean sqlBean)
    {
        this.sqlBean = sqlBean;
    }

    @Override
    public Collection<Long> read(SelectQuery select)
    {
        return sqlBean.runSql(select.toString());
    }

    @Override
    public Matrix<Long> readMulticolum(SelectQuery select, int numColumn)
    {
        Matrix<Long> matrix = new Matrix<>(numColumn);

        // With one column, each value becomes a one-element row.
        if (numColumn == 1)
        {
            read(select).forEach(row
                    ->
            {
                matrix.add(new Long[]
                {
                    row
                });
            });
        } else
        {
            try
            {

                // Each key is paired with each of its values, giving one two-element row {key,
                // value} per pair.
                Map<Long, List<Long>> map = sqlBean.runSql(select.toString(), 0);
                for (Map.Entry<Long, List<Long>> entry : map.entrySet())
                {
                    Long key = entry.getKey();
                    for (Long value : entry.getValue())
                    {
                        matrix.add(new Long[]
                        {
                            key,
                            value
                        });
                    }
                }
            } catch (RuntimeException ex)
            {
                // When the cause is a ClassNotFoundException, the SQL is logged at SEVERE before
                // the exception is rethrown. The doubled quote is needed because java.util.logging
                // formats parameterised messages with MessageFormat, where '' prints a single
                // quote. Any other RuntimeException is rethrown without logging.
                if (ex.getCause() instanceof ClassNotFoundException)
                {
                    LOG.log(Level.SEVERE,
                            "The following sql made the server throw an exception that we can''t serialize, check server log for more info: {0}",
                            select.toString());
                }
                throw ex;
            }
        }

        return matrix;
    }

}
