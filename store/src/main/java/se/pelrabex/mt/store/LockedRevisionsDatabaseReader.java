package se.pelrabex.mt.store;

import io.zatarox.squiggle.SelectQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.pelrabex.tpp2.collections.Matrix;
import se.pelrabex.tpp2.generators.sql.DatabaseReader;

/**
 * A {@link DatabaseReader} for lists on locked revisions. The generated select joins the models
 * of the workspace (snapshot_model); that join is replaced by a condition that keeps the locked
 * revisions of those models, and for open revisions the locked revision they were made from. With
 * includeInitialRevisions, models that were never locked (revision 0) count as well. The SQL runs
 * through the store, like {@link OptimizedDatabaseReader}.
 */
public class LockedRevisionsDatabaseReader implements DatabaseReader<Long> {

    /** A FROM entry "snapshot_model sm1," on its own line; captures the alias. */
    private static final Pattern WS_REF = Pattern.compile("snapshot_model\\s+(smd?\\d+)(\\s?,?)?");
    /** A join of the snapshot alias with a vertex alias, "sm1.fk_model = vl2.fk_model AND". */
    private static final Pattern VERTEX_JOIN_REF = Pattern.compile(
            "(smd?\\d+)\\.fk_model\\s+=\\s+(v[lr]\\d+)\\.fk_model\\s+AND");
    /** A join of the snapshot alias with a model alias, "sm1.fk_model = m2.model_id AND". */
    private static final Pattern MODEL_JOIN_REF = Pattern.compile(
            "(smd?\\d+)\\.fk_model\\s+=\\s+(m\\d+)\\.model_id\\s+AND");
    /** The snapshot condition "sm1.fk_snapshot = 12"; captures the snapshot ID. */
    private static final Pattern WS_ID = Pattern.compile("(smd?\\d+)\\.fk_snapshot\\s+=\\s+(\\d+)(\\s+AND)?");

    private final MTStoreImpl store;
    private final boolean includeInitialRevisions;

    public LockedRevisionsDatabaseReader(MTStoreImpl store, boolean includeInitialRevisions) {
        this.store = store;
        this.includeInitialRevisions = includeInitialRevisions;
    }

    @Override
    public Collection<Long> read(SelectQuery select) {
        return store.runSql(rewriteSql(select.toString()));
    }

    /**
     * One column gives one row per value; two columns give one row per key and value pair.
     */
    @Override
    public Matrix<Long> readMulticolum(SelectQuery select, int numColumn) {
        Matrix<Long> matrix = new Matrix<>(numColumn);
        if (numColumn == 1) {
            read(select).forEach(row -> matrix.add(row));
        } else {
            Map<Long, List<Long>> map = store.runSql(rewriteSql(select.toString()), 0);
            for (Map.Entry<Long, List<Long>> entry : map.entrySet()) {
                for (Long value : entry.getValue()) {
                    matrix.add(entry.getKey(), value);
                }
            }
        }
        return matrix;
    }

    /**
     * The generated SQL has each FROM entry and condition on a line of its own. The lines of the
     * snapshot join are dropped, and one IN condition is added per joined vertex or model alias.
     */
    String rewriteSql(String sourceSql) {
        String wsRef = null;
        Long wsId = null;
        Set<String> vertices = new LinkedHashSet<>();
        Set<String> models = new LinkedHashSet<>();
        List<String> lines = new ArrayList<>(Arrays.asList(sourceSql.split("\n")));
        List<String> kept = new ArrayList<>();
        for (String originalLine : lines) {
            String line = originalLine.trim();
            Matcher m = WS_REF.matcher(line);
            if (m.matches()) {
                wsRef = m.group(1);
                continue;
            }
            m = VERTEX_JOIN_REF.matcher(line);
            if (m.matches() && m.group(1).equals(wsRef)) {
                vertices.add(m.group(2));
                continue;
            }
            m = MODEL_JOIN_REF.matcher(line);
            if (m.matches() && m.group(1).equals(wsRef)) {
                models.add(m.group(2));
                continue;
            }
            m = WS_ID.matcher(line);
            if (m.matches() && m.group(1).equals(wsRef)) {
                wsId = Long.parseLong(m.group(2));
                continue;
            }
            kept.add(originalLine);
        }
        // Dropping the snapshot_model entry can leave a comma before WHERE.
        for (int i = 1; i < kept.size(); i++) {
            String previous = kept.get(i - 1);
            if ("WHERE".equals(kept.get(i).trim()) && previous.trim().endsWith(",")) {
                kept.set(i - 1, previous.substring(0, previous.lastIndexOf(',')));
            }
        }
        String sql = String.join("\n", kept).trim();
        // Dropping the last condition leaves a dangling AND.
        if (sql.endsWith("AND")) {
            sql = sql.substring(0, sql.length() - 3);
        }
        StringBuilder result = new StringBuilder(sql);
        if (wsId != null) {
            for (String vRef : vertices) {
                result.append(modelCondition(vRef + ".fk_model", wsId));
            }
            for (String mRef : models) {
                result.append(modelCondition(mRef + ".model_id", wsId));
            }
        }
        return result.toString();
    }

    /**
     * " AND ref IN (...)": the locked (or, with initial revisions, also never revised) models of
     * the snapshot, and the revisions that its open models were made from.
     */
    private String modelCondition(String modelRef, long wsId) {
        String locked = includeInitialRevisions ? "(m.rev_locked = 1 or m.rev = 0)" : "m.rev_locked = 1";
        return " AND \n"
                + modelRef + " IN\n"
                + "(select distinct m.model_id from snapshot_model sm\n"
                + "inner join model m on m.model_id = sm.fk_model\n"
                + "where " + locked + " and\n"
                + "sm.fk_snapshot = " + wsId + "\n"
                + "union\n"
                + "select distinct m2.model_id from snapshot_model sm\n"
                + "inner join model m1 on m1.model_id = sm.fk_model\n"
                + "inner join model m2 on m1.rev_from = m2.rev and m1.uuid = m2.uuid and m1.fk_repository = m2.fk_repository\n"
                + "where m1.rev > 0 and\n"
                + "m1.rev_locked <> 1 and\n"
                + "sm.fk_snapshot = " + wsId + ")";
    }
}
