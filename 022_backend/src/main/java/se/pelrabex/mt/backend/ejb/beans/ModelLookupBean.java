/*
 * Native-SQL lookups that turn a model UUID into a model row ID and filter model IDs by membership
 * in a model context. When the search space names a model context, modelUuidToId searches that
 * context first and takes the highest revision found. Otherwise, or when nothing matches there, it
 * searches the whole repository, optionally limited to rows whose rev_locked is 1.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import se.pelrabex.mt.backend.web.utils.JPQLResultSet;
import se.pelrabex.mt.backend.web.utils.NativeQuery;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class ModelLookupBean {
  @PersistenceContext(unitName = "mt-backend")
  private EntityManager em;

  /**
   * Returns the subset of ids that have an entry in the given context, in the order the database
   * returns them; IDs not in the context are dropped.
   */
  public List<Long> inModelContext(List<Long> ids, long modelContext) {
    List<Long> result = new ArrayList<>();
    String sql = "select ce.fk_model from model_context_entry ce "
        + "where ce.fk_context = ? and ce.fk_model in ?";
    JPQLResultSet rs = new NativeQuery.Longs(em, sql)
        .setParam(1, modelContext)
        .setListParam(2, ids)
        .getResultSet();
    while (rs.nextRow()) {
      result.add(rs.nextLong());
    }
    return result;
  }

  public Long modelUuidToId(SearchSpace searchSpace, UUID model) {
    if (searchSpace.isModelContext()) {
        final String sql = """
            select m.model_id, m.rev from model m, model_context_entry ce
            where m.model_id = ce.fk_model and ce.fk_context = ? and m.uuid = ?
            """;
        @SuppressWarnings("unchecked")
        List<Object[]> rows = em.createNativeQuery(sql)
            .setParameter(1, searchSpace.getModelContextId())
            .setParameter(2, model.toString())
            .getResultList();

        if (!rows.isEmpty()) {
            // Rows are sorted by rev in descending order and the first is taken; for revs 1, 3 and
            // 2 the row with rev 3 wins.
            Long objectId = rows.stream()
                .sorted(Comparator.comparingInt((Object[] row) -> ((Number) row[1]).intValue()).reversed())
                .findFirst()
                .map(row -> ((Number) row[0]).longValue())
                .orElse(null);
            if (objectId != null) {
                return objectId;
            }
        }
    }

    // Reached when the search space has no model context or the context held no model with this
    // UUID.
    final String sql = """
        select m.model_id, m.rev, m.rev_locked from model m
        where m.fk_repository = ? and m.uuid = ?
        """;
    @SuppressWarnings("unchecked")
    List<Object[]> rows = em.createNativeQuery(sql)
        .setParameter(1, searchSpace.getRepositoryId())
        .setParameter(2, model.toString())
        .getResultList();
    // Sorting happens before the approved filter, so the highest locked revision wins. For rev 5
    // unlocked and rev 4 locked, approved mode returns rev 4. With no match the method returns
    // null.
    return rows.stream()
        .sorted(Comparator.comparingInt((Object[] row) -> ((Number) row[1]).intValue()).reversed())
        .filter(row -> searchSpace.isApprovedVersions() ? ((Number) row[2]).intValue() == 1 : true)
        .findFirst()
        .map(row -> ((Number) row[0]).longValue())
        .orElse(null);
  }
}
