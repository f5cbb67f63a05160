/*
 * Native-SQL lookups for symbols, with the same search-space rules as the model lookup. A symbol
 * counts as part of a model context when a vertex links it to a model that has an entry in that
 * context. uuidToId prefers the context match with the highest revision and otherwise falls back
 * to the repository-wide search, optionally limited to locked revisions.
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
public class ObjectLookupBean {
  @PersistenceContext(unitName = "mt-backend")
  private EntityManager em;

  public Long uuidToId(SearchSpace searchSpace, UUID uuid) {
    if (searchSpace.isModelContext()) {
        // A symbol used by several vertices or models in the context produces several rows here;
        // the sort below keeps the one with the highest rev.
        final String sql = """
            select s.id, s.rev from symbol s, vertex v, model_context_entry ce
            where v.fk_symbol = s.id and v.fk_model = ce.fk_model and ce.fk_context = ? and s.uuid = ?
            """;
        @SuppressWarnings("unchecked")
        List<Object[]> rows = em.createNativeQuery(sql)
            .setParameter(1, searchSpace.getModelContextId())
            .setParameter(2, uuid)
            .getResultList();

        if (!rows.isEmpty()) {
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

    // Fallback search over the whole repository, reached without a model context or when the
    // context gave no row.
    final String sql = """
        select s.id, s.rev, s.rev_locked from symbol s
        where s.fk_repository = ? and s.uuid = ?
        """;
    @SuppressWarnings("unchecked")
    List<Object[]> rows = em.createNativeQuery(sql)
        .setParameter(1, searchSpace.getRepositoryId())
        .setParameter(2, uuid)
        .getResultList();
    // Filtering comes after the descending sort, so approved mode returns the newest locked
    // revision, or null if none is locked.
    return rows.stream()
        .sorted(Comparator.comparingInt((Object[] row) -> ((Number) row[1]).intValue()).reversed())
        .filter(row -> searchSpace.isApprovedVersions() ? ((Number) row[2]).intValue() == 1 : true)
        .findFirst()
        .map(row -> ((Number) row[0]).longValue())
        .orElse(null);
  }

  public List<Long> inModelContext(List<Long> ids, long modelContext) {
    List<Long> result = new ArrayList<>();
    // DISTINCT is needed because one symbol can appear in many vertices of the context's models;
    // without it an ID would repeat in the result.
    final String sql = """
        select distinct v.fk_symbol from vertex v, model_context_entry ce
        where v.fk_model = ce.fk_model
        and ce.fk_context = ? and v.fk_symbol in ?
        """;
    JPQLResultSet rs = new NativeQuery.Longs(em, sql)
        .setParam(1, modelContext)
        .setListParam(2, ids)
        .getResultSet();
    while (rs.nextRow()) {
      result.add(rs.nextLong());
    }
    return result;
  }
}
