package se.pelrabex.tpp2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zatarox.squiggle.SelectQuery;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.pelrabex.tpp2.collections.Matrix;
import se.pelrabex.tpp2.generators.sql.DatabaseReader;
import se.pelrabex.tpp2.generators.sql.SqlGenerator;
import se.pelrabex.tpp2.generators.sql.SqlScriptResult;
import se.pelrabex.tpp2.generators.sql.SqlScriptResult.PreparedStatementMarkers;
import se.pelrabex.tpp2.interpreter.TppInterpreter;

/**
 * A list script as the store runs it: interpreted into selects, given the ids of the moment and
 * read from the store tables. Repository 1, workspace 10 holds models 100 and 101; model 200 is
 * another workspace's. Symbol 1 is a business object; processes 2..5 are tied to it in different
 * ways, and process 6 to business object 7.
 */
class ListScriptTest {

    private static final String PROCESSES_FLOWING_TO_ACTION_OBJECT = "list { actionobject is business_object; "
            + "show all matching (f); filter f { sequence selecting process: [ [flow, actionobject] ] } }";

    private Connection db;

    @BeforeEach
    void createStore() throws SQLException {
        db = DriverManager.getConnection("jdbc:h2:mem:");
        try (Statement st = db.createStatement()) {
            st.execute("create table snapshot_model (fk_snapshot bigint, fk_model bigint)");
            st.execute("create table model (model_id bigint, fk_repository bigint, model_type varchar(64), uuid varchar(36))");
            st.execute("create table symbol (id bigint, fk_repository bigint, discriminator varchar(64), uuid varchar(36))");
            st.execute("create table vertex (id bigint, fk_model bigint, fk_symbol bigint)");
            st.execute("create table edge (id bigint, from_vertex bigint, to_vertex bigint, edge_type varchar(64))");
            st.execute("insert into snapshot_model values (10, 100), (10, 101), (11, 200)");
            st.execute("insert into model values (100, 1, 'PROCESS_MODEL', 'm100'), (101, 1, 'PROCESS_MODEL', 'm101'), "
                    + "(200, 1, 'PROCESS_MODEL', 'm200')");
            st.execute("insert into symbol values (1, 1, 'BUSINESS_OBJECT', 's1'), (2, 1, 'PROCESS', 's2'), "
                    + "(3, 1, 'PROCESS', 's3'), (4, 1, 'PROCESS', 's4'), (5, 1, 'PROCESS', 's5'), "
                    + "(6, 1, 'PROCESS', 's6'), (7, 1, 'BUSINESS_OBJECT', 's7')");
            // 2 -flow-> 1 in model 100; 3 -flow-> 1 only in model 200; 4 -is_followed_by-> 1; 1 -flow-> 5;
            // 6 -flow-> 7 in model 101
            st.execute("insert into vertex values (11, 100, 1), (12, 100, 2), (14, 100, 4), (15, 100, 5), "
                    + "(21, 200, 1), (23, 200, 3), (33, 100, 3), (36, 101, 6), (37, 101, 7)");
            st.execute("insert into edge values (1, 12, 11, 'FLOW'), (2, 23, 21, 'FLOW'), (3, 14, 11, 'IS_FOLLOWED_BY'), "
                    + "(4, 11, 15, 'FLOW'), (5, 36, 37, 'FLOW')");
        }
    }

    @AfterEach
    void closeStore() throws SQLException {
        db.close();
    }

    @Test
    void listShowsTheSymbolsTheScriptSelects() {
        TppInterpreter interpreter = new TppInterpreter(PROCESSES_FLOWING_TO_ACTION_OBJECT);
        SqlScriptResult result = interpreter.interpret(new SqlGenerator());
        assertFalse(interpreter.hasErrors(), interpreter.getErrorsAsString());
        assertEquals(SqlScriptResult.ResultType.SYMBOL, result.getResultType());
        assertTrue(result.getNeededMarkers().contains(PreparedStatementMarkers.ACTION_OBJECT_ID));

        result.prepare(Map.of(PreparedStatementMarkers.ACTION_OBJECT_ID, "1",
                PreparedStatementMarkers.SNAPSHOT_ID, "10", PreparedStatementMarkers.REPOSITORY_ID, "1"));
        assertEquals(List.of(2L), new ArrayList<>(result.evaluate(new H2Reader())));
    }

    @Test
    void cachedListHoldsTheSymbolsOfEveryActionObject() {
        SqlScriptResult result = new TppInterpreter(PROCESSES_FLOWING_TO_ACTION_OBJECT).interpret(new SqlGenerator());
        result.prepareForBatch("1", "10");
        Map<Long, Collection<Long>> byActionObject = result.evaluateAsBatch(new H2Reader());
        assertEquals(List.of(2L), new ArrayList<>(byActionObject.get(1L)));
        assertEquals(List.of(6L), new ArrayList<>(byActionObject.get(7L)));
    }

    @Test
    void invalidScriptsAreReportedNotRun() {
        for (String script : new String[] {
                "list { actionobject is business_object; show all matching (g); filter f { sequence selecting process } }",
                "list { actionobject is static; show all matching (f); "
                        + "filter f { sequence selecting process or sequence selecting process_model } }",
                "list { actionobject is static; show all matching (f); filter f { sequence selecting process: [ [flow, actionobject] ] } }"}) {
            TppInterpreter interpreter = new TppInterpreter(script);
            assertNull(interpreter.interpret(new SqlGenerator()), script);
            assertTrue(interpreter.hasErrors());
            assertFalse(interpreter.getErrorsAsString().isBlank());
        }
    }

    /**
     * Reads the selects as the store's database reader does.
     */
    private final class H2Reader implements DatabaseReader<Long> {

        @Override
        public Collection<Long> read(SelectQuery select) throws SQLException {
            List<Long> values = new ArrayList<>();
            try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(select.toString())) {
                while (rs.next()) {
                    values.add(rs.getLong(1));
                }
            }
            return values;
        }

        @Override
        public Matrix<Long> readMulticolum(SelectQuery select, int numColumn) throws SQLException {
            Matrix<Long> matrix = new Matrix<>(numColumn);
            try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(select.toString())) {
                while (rs.next()) {
                    Long[] row = new Long[numColumn];
                    for (int i = 0; i < numColumn; i++) {
                        row[i] = rs.getLong(i + 1);
                    }
                    matrix.add(row);
                }
            }
            return matrix;
        }
    }
}
