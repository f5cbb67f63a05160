/*
 * Runs generated SELECT statements through SqlBean after rewriting them, replacing the
 * snapshot_model join with a restriction to locked model revisions of one snapshot. Both read and
 * readMulticolum pass the query text through rewriteSql. That method scans the text line by line
 * with four patterns and drops the snapshot table along with its join and id conditions. It then
 * appends an IN subselect for each vertex or model alias that was joined to the snapshot. The
 * includeInitialRevisions flag, set once in the constructor, decides whether revision 0 models
 * also count.
 */
package se.pelrabex.mt.backend.ejb.beans.relations;

import io.zatarox.squiggle.SelectQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.pelrabex.mt.backend.ejb.beans.SqlBean;
import se.pelrabex.tpp2.collections.Matrix;
import se.pelrabex.tpp2.generators.sql.DatabaseReader;

public class LockedRevisionsDatabaseReader
        implements DatabaseReader<Long>
{

    /**
     * When true, the appended subselect also admits models with rev = 0 next to those with
     * rev_locked = 1.
     */
    private final boolean includeInitialRevisions;
    private final SqlBean sqlBean;

    public LockedRevisionsDatabaseReader(SqlBean sqlBean,
            boolean includeInitialRevisions)
    {
        this.sqlBean = sqlBean;
        this.includeInitialRevisions = includeInitialRevisions;
    }

    @Override
    public Collection<Long> read(SelectQuery select)
            throws Exception
    {
        // The text is rewritten before execution, and the single column SqlBean returns is passed
        // back unchanged.
        String sql = rewriteSql(select.toString());
        return sqlBean.runSql(sql);
    }

    @Override
    public Matrix<Long> readMulticolum(SelectQuery select, int numColumn)
            throws Exception
    {
        Matrix<Long> matrix = new Matrix<>(numColumn);

        // With one column, read is reused and each value becomes a one-element row.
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
            String sql =  rewriteSql(select.toString()); 
            // The two-argument runSql groups results by key; each key and value pair becomes a
            // row, so a key k with values [7, 9] gives rows {k, 7} and {k, 9}.
            Map<Long, List<Long>> map = sqlBean.runSql(sql, 0);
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
        }
        return matrix;
    }

    /**
     * Matches a FROM-list line that names snapshot_model with an alias such as sm1 or smd2,
     * optionally followed by a comma; group 1 is the alias.
     */
    private final Pattern WS_REF = Pattern.compile(
            "snapshot_model\\s+(smd?\\d+)(\\s?,?)?");
    /**
     * Matches a join line that ties the snapshot alias's fk_model to a vertex alias's fk_model and
     * ends in AND; group 2 is the vertex alias.
     */
    private final Pattern VERTEX_JOIN_REF = Pattern.compile(
            "(smd?\\d+)\\.fk_model\\s+=\\s+(v[l|r]\\d+)\\.fk_model\\s+AND");
    /**
     * Matches a join line that ties the snapshot alias's fk_model to a model alias's model_id;
     * group 2 is that model alias.
     */
    private final Pattern MODEL_JOIN_REF = Pattern.compile(
            "(smd?\\d+)\\.fk_model\\s+=\\s+(m\\d+)\\.model_id\\s+AND");

    /**
     * Matches the snapshot id condition, for example "sm1.fk_snapshot = 42 AND"; group 2 gives the
     * id 42.
     */
    private final Pattern WS_ID = Pattern.compile(
            "(smd?\\d+)\\.fk_snapshot\\s+=\\s+(\\d+)(\\s+AND)?");

    private String rewriteSql(String sourceSql)
    {
        // Make the SQL have a canonical representation...
        // remove all the sql from the WS reference to the first WS and 
        // add condition for locked snapshot_model origin.

        String wsRef = null;
        Long wsId = null;
        Set<String> vertices = new HashSet<>();
        Set<String> models = new HashSet<>();

        // Each line is trimmed before matching, and matches() requires the whole trimmed line to
        // fit a pattern. Join and id lines count only after an earlier snapshot_model line has set
        // wsRef, and only when their alias equals it. For example, after "snapshot_model sm1," the
        // line "sm1.fk_model = vl2.fk_model AND" records vl2.
        List<String> lines = new ArrayList<>(Arrays.asList(sourceSql.split("\n")));
        Set<String> removed = new HashSet<>();
        for (int i = 0; i < lines.size(); i++)
        {
            String originalLine = lines.get(i);
            String line = originalLine.trim();
            String previous = i == 0 ? null : lines.get(i - 1);

            Matcher m = WS_REF.matcher(line);
            if (m.matches())
            {
                wsRef = m.group(1);
                removed.add(originalLine);
            } else
            {
                m = VERTEX_JOIN_REF.matcher(line);
                if (m.matches()
                        && m.group(1).equals(wsRef))
                {
                    vertices.add(m.group(2));
                    removed.add(originalLine);
                } else
                {
                    m = MODEL_JOIN_REF.matcher(line);
                    if (m.matches()
                            && m.group(1).equals(wsRef))
                    {
                        models.add(m.group(2));
                        removed.add(originalLine);
                    } else
                    {
                        m = WS_ID.matcher(line);
                        if (m.matches()
                                && m.group(1).equals(wsRef))
                        {
                            wsId = Long.parseLong(m.group(2));
                            removed.add(originalLine);
                        }
                    }
                }
            }
        }
        // removeAll drops every line whose text equals a recognised line, so an identical line
        // elsewhere in the query is removed as well.
        lines.removeAll(removed);

        for (int i = 0; i < lines.size(); i++)
        {
            String line = lines.get(i);
            String previous = i == 0 ? null : lines.get(i - 1);
            // Removing the snapshot_model entry can leave the preceding FROM item ending in a
            // comma just before WHERE, so that comma is cut. Only a line that is exactly "WHERE",
            // untrimmed, triggers this.
            if ("WHERE".equals(line)
                    && previous.trim().endsWith(","))
            {
                lines.set(i - 1, previous.substring(0, previous.lastIndexOf(",")));
            }
        }

        StringBuilder sql = new StringBuilder(String.join("\n", lines));

        // If the last remaining condition still ends in AND, its final three characters are cut,
        // so "x = 1 AND" becomes "x = 1 ". The appended conditions supply their own leading AND.
        if (sql.toString().trim().endsWith("AND"))
        {
            sql = new StringBuilder(sql.toString().trim().substring(0, sql.toString().trim().length() - 3));
        }

        // Each distinct vertex alias gets a condition on fk_model, and each model alias gets one
        // on model_id, all using the same snapshot id. Because these are HashSets, the order of
        // the appended conditions is not fixed.
        for (String vRef : vertices)
        {
            sql.append(
                    addModelCondition(vRef + ".fk_model", wsId, includeInitialRevisions));
        }
        for (String mRef : models)
        {
            sql.append(addModelCondition(mRef + ".model_id", wsId, includeInitialRevisions));
        }
        return sql.toString();
    }

    /**
     * Returns " AND <ref> IN (...)". The subselect is the union of two sets. The first holds the
     * snapshot's models with rev_locked = 1, or also rev = 0 when the flag is set. The second
     * holds, for each unlocked model in the snapshot with rev > 0, the model row with the same
     * uuid and repository whose rev equals its rev_from. The snapshot id is concatenated into the
     * text.
     */
    private String addModelCondition(String modelRef, Long wsId, boolean includeInitialRevisions)
    {
        if (includeInitialRevisions)
        {
            return " AND \n"
                    + modelRef
                    + " IN\n"
                    + "(select distinct m.model_id from snapshot_model sm\n"
                    + "inner join model m on m.model_id = sm.fk_model\n"
                    + "where (m.rev_locked = 1 or m.rev = 0) and\n"
                    + "sm.fk_snapshot = " + wsId + "\n"
                    + "union\n"
                    + "select distinct m2.model_id from snapshot_model sm\n"
                    + "inner join model m1 on m1.model_id = sm.fk_model\n"
                    + "inner join model m2 on m1.rev_from = m2.rev and m1.uuid = m2.uuid and m1.fk_repository = m2.fk_repository\n"
                    + "where m1.rev > 0 and\n"
                    + "m1.rev_locked <> 1 and\n"
                    + "sm.fk_snapshot = " + wsId + ")";
        } else
        {
            return " AND \n"
                    + modelRef + " IN\n"
                    + "(select distinct m.model_id from snapshot_model sm\n"
                    + "inner join model m on m.model_id = sm.fk_model\n"
                    + "where m.rev_locked = 1 and\n"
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

}
