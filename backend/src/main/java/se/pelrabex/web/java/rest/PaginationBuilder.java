/*
 * Collects paging, sort, filter and mapping settings through chained setters and, in build, runs
 * two Criteria queries: a count of all matching rows and one page of rows, optionally ordered by
 * one attribute. Each query gets its own root, so the predicate function is called once per query
 * and must build its predicates from the root it is handed. The entity manager and mapper have to
 * be set before build, which maps the page's entities to D and returns them with the total in a
 * 200 response.
 */
package se.pelrabex.web.java.rest;

import jakarta.persistence.EntityManager;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Runs a paged Criteria query over one entity type and answers with a {@link PageDto} of mapped
 * items. The predicates supplied are combined with AND, for the page and for the total alike.
 */
public final class PaginationBuilder<E, D> {

    private final Class<E> entityClass;
    private EntityManager entityManager;
    /**
     * Without offset or count calls, build returns the first ten rows.
     */
    private int offset = 0;
    private int count = 10;
    private boolean ascending = true;
    private String sort;
    /**
     * The default gives no predicates, so the where clauses leave every row of the entity in both
     * queries.
     */
    private BiFunction<CriteriaBuilder, Root<E>, List<Predicate>> predicate = (cb, root) -> List.of();
    private Function<E, D> mapper;

    public PaginationBuilder(Class<E> entityClass) {
        this.entityClass = entityClass;
    }

    public PaginationBuilder<E, D> entityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
        return this;
    }

    public PaginationBuilder<E, D> offset(int offset) {
        this.offset = offset;
        return this;
    }

    public PaginationBuilder<E, D> count(int count) {
        this.count = count;
        return this;
    }

    /**
     * "asc" or "desc", case-insensitive.
     */
    public PaginationBuilder<E, D> order(String order) {
        // A null argument matches neither branch and ends in the exception below.
        if ("asc".equalsIgnoreCase(order)) {
            ascending = true;
        } else if ("desc".equalsIgnoreCase(order)) {
            ascending = false;
        } else {
            // BadRequestException is the JAX-RS exception that maps to a 400 response.
            throw new BadRequestException("Order must be 'asc' or 'desc'.");
        }
        return this;
    }

    /**
     * Name of the entity attribute to sort by.
     */
    public PaginationBuilder<E, D> sort(String sort) {
        // Left null, the page query has no order by clause.
        this.sort = sort;
        return this;
    }

    public PaginationBuilder<E, D> predicate(BiFunction<CriteriaBuilder, Root<E>, List<Predicate>> predicate) {
        this.predicate = predicate;
        return this;
    }

    public PaginationBuilder<E, D> mapper(Function<E, D> mapper) {
        this.mapper = mapper;
        return this;
    }

    public Response build() {
        // Checked at build rather than in the setters, so the setters may be called in any order.
        if (offset < 0) {
            throw new BadRequestException("startAt must be a non-negative integer.");
        }
        if (count <= 0) {
            throw new BadRequestException("MaxResults query parameter must contain a positive integer value");
        }
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();

        // A root belongs to one query, so the count query builds its own from the same entity
        // class.
        CriteriaQuery<Long> countQuery = cb.createQuery(Long.class);
        Root<E> countRoot = countQuery.from(entityClass);
        countQuery.select(cb.count(countRoot))
                .where(predicate.apply(cb, countRoot).toArray(Predicate[]::new));
        // The total counts every matching row, regardless of offset and count.
        long total = entityManager.createQuery(countQuery).getSingleResult();

        CriteriaQuery<E> query = cb.createQuery(entityClass);
        Root<E> root = query.from(entityClass);
        query.select(root).where(predicate.apply(cb, root).toArray(Predicate[]::new));
        if (sort != null) {
            try {
                // Path.get throws IllegalArgumentException for an attribute name the entity does
                // not have; that is turned into a 400 naming the attribute.
                query.orderBy(ascending ? cb.asc(root.get(sort)) : cb.desc(root.get(sort)));
            } catch (IllegalArgumentException e) {
                throw new BadRequestException("Cannot sort by '%s'.".formatted(sort));
            }
        }
        // With offset 20 and count 10 this returns matching rows 21 to 30; an offset past the
        // total yields an empty list.
        List<E> entities = entityManager.createQuery(query)
                .setFirstResult(offset)
                .setMaxResults(count)
                .getResultList();

        PageDto<D> page = new PageDto<>();
        // The page echoes the requested offset and count, not the number of rows actually
        // returned.
        page.setStartAt(offset);
        page.setMaxResults(count);
        page.setTotal(total);
        // toList gives an unmodifiable list, so later changes to the page's data through the
        // getter fail.
        page.setData(entities.stream().map(mapper).toList());
        return Response.ok(page).build();
    }
}
