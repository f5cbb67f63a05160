/*
 * Reads query results from the MT store as Long values by turning a Squiggle SelectQuery into SQL
 * text and running it through MTStoreImpl.runSql. Single-column reads go through read, while
 * multi-column reads use the keyed runSql overload and flatten its map into key/value rows of a
 * Matrix.
 */
package se.pelrabex.mt.store;

import io.zatarox.squiggle.SelectQuery;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.tpp2.collections.Matrix;
import se.pelrabex.tpp2.generators.sql.DatabaseReader;

/**
 * Implementation of {@link DatabaseReader} that gives an optimized
 * solution using {@link MTStore#runSql(java.lang.String, int)}.
 */
public class OptimizedDatabaseReader implements DatabaseReader<Long>{
    
    MTStoreImpl store;
    
    public OptimizedDatabaseReader(MTStoreImpl store) {
        this.store = store;
    }

    public Collection<Long> read(SelectQuery select) {
        return store.runSql(select.toString());
    }

    public Matrix<Long> readMulticolum(SelectQuery select, int numColumn) {
        Matrix<Long> matrix = new Matrix<>(numColumn);
        // With one column, each returned value goes to its own matrix.add call.
        if(numColumn == 1){
            Collection<Long> values = read(select);
            values.forEach((row)->{
                matrix.add(row);
            });
        }else{
            try{
                Map<Long, List<Long>> map = store.runSql(
                    select.toString(), 0);// TODO: check that 0 is the
                        // correct columnNum!
                for(Map.Entry<Long, List<Long>> entry: map.entrySet()){
                    Long key = entry.getKey();
                    // Each list element becomes one add(key, value) call, so a key mapped to [3,
                    // 7] gives the rows (key, 3) and (key, 7).
                    for(Long value: entry.getValue()){
                        matrix.add(key, value);
                    }
                }
            }catch(RuntimeException ex){
                // Only a ClassNotFoundException cause gets the extra log line with the SQL; every
                // RuntimeException is rethrown unchanged. The doubled apostrophe is MessageFormat
                // escaping and prints as one.
                if(ex.getCause() instanceof ClassNotFoundException){
                    Logger.getLogger(OptimizedDatabaseReader.class.getName()).log(
                        Level.SEVERE, "The following sql made the server throw an "
                            + "exception that we can''t serialize, check server "
                            + "log for more info: {0}", select.toString());
                }
                throw ex;
            }
        }
        return matrix;
    }
}
