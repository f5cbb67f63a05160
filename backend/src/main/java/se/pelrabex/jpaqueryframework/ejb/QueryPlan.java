/*
 * Holds everything needed to query one simple resource and, in apply, turns it into the joins and
 * WHERE clause of a Criteria query through a QueryScope. apply registers aliases first: the
 * queried node and the resource name both point at the root, and each parent segment points at its
 * join. It then adds the extra and security joins, and only after that builds predicates, because
 * QueryScope resolves every attribute path through the last alias it knows. Selection, sort,
 * direction and filter are set on the plan after construction and are read by the code that runs
 * the query.
 */
package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestriction;

/**
 * Everything needed to query one simple resource: the restrictions from the path, the request and
 * the resource, the selection, the sort and the filter.
 */
final class QueryPlan {

    /**
     * A query path segment: a node name and the id that follows it, if any.
     */
    record Segment(String name, String id, ApiResource resource) {
    }

    /**
     * The sort: the attribute chain, the collection it passes through (or null) and the
     * restrictions that pick the collection element.
     */
    record Sort(List<ResourceAttribute<?, ?>> chain, ResourcePluralAttribute<?, ?> collection,
                List<QuerySortRestriction> qualifiers, boolean ascending) {

        /**
         * Assumes the chain is non-empty and ends with a single attribute; otherwise the call
         * throws.
         */
        ResourceSingleAttribute<?, ?> attribute() {
            return (ResourceSingleAttribute<?, ?>) chain.getLast();
        }
    }

    final AbstractApiResource<?> resource;
    final List<Segment> segments;
    final QueryData data;
    final MultivaluedMap<ResourceSingleAttribute<?, ?>, String> restrictions;
    final SecurityRestriction security;
    final List<ResourceAttribute<?, ?>> securityJoins;
    Selection selection;
    Sort sort;
    /**
     * Starts as true so that a plan whose direction is never set sorts ascending.
     */
    boolean ascending = true;
    /**
     * Null means no filter; apply adds a filter condition only when this is set.
     */
    String likePattern;
    List<ResourceSingleAttribute<?, ?>> filterLeaves = new ArrayList<>();

    QueryPlan(AbstractApiResource<?> resource, List<Segment> segments, QueryData data,
              MultivaluedMap<ResourceSingleAttribute<?, ?>, String> restrictions, SecurityRestriction security,
              List<ResourceAttribute<?, ?>> securityJoins) {
        this.resource = resource;
        this.segments = segments;
        this.data = data;
        this.restrictions = restrictions;
        this.security = security;
        this.securityJoins = securityJoins;
    }

    /**
     * Builds the joins and conditions of the plan in a query whose root is the resource's entity.
     */
    void apply(QueryScope scope, jakarta.persistence.criteria.AbstractQuery<?> query) {
        // Both the last segment's name and the resource's own name alias the root, so paths that
        // start with either alias resolve to the queried entity.
        scope.alias(QueryPathData.nodeAlias(segments.getLast().name()), scope.root());
        scope.alias(QueryPathData.nodeAlias(resource.getName()), scope.root());
        var current = (jakarta.persistence.criteria.From<?, ?>) scope.root();
        SimpleApiResource<?> level = resource;
        // Starts one before the last segment, because the last segment is the root itself, and
        // walks towards the first. For segments [models, revisions] it inner-joins the revisions
        // resource's parent relation and aliases that join as NODE_models.
        for (int i = segments.size() - 2; i >= 0; i--) {
            var relation = level.getParentRelationAttribute();
            if (relation == null) {
                // A root resource has no parent relation, so the walk ends even if segments
                // remain.
                break;
            }
            current = scope.join(current, relation.getName(), jakarta.persistence.criteria.JoinType.INNER);
            Segment parent = segments.get(i);
            scope.alias(QueryPathData.nodeAlias(parent.name()), current);
            // For a compound parent, the walk climbs through its main resource's parent relation.
            level = parent.resource() instanceof CompoundApiResource compound
                    ? compound.getMainResource()
                    : (SimpleApiResource<?>) parent.resource();
        }
        // Extra joins from the path data are added before the security joins.
        for (ResourceAttribute<?, ?> join : data.getPathData().joins()) {
            scope.addAliasedJoin(join);
        }
        for (ResourceAttribute<?, ?> join : securityJoins) {
            scope.addAliasedJoin(join);
        }

        List<Predicate> predicates = new ArrayList<>();
        for (QueryRestriction<String> restriction : data.getPathData().pathRestrictions()) {
            predicates.add(restriction(scope, restriction));
        }
        for (QueryRestriction<?> restriction : data.getRestrictions()) {
            predicates.add(restriction(scope, restriction));
        }
        for (var entry : restrictions.entrySet()) {
            List<String> values = new ArrayList<>();
            for (String value : entry.getValue()) {
                // One request value can hold several values: ["a, b", "c"] becomes [a, b, c], and
                // these are matched with IN.
                for (String part : value.split(",")) {
                    values.add(part.trim());
                }
            }
            predicates.add(scope.in(entry.getKey(), values));
        }
        if (security != null) {
            predicates.add(scope.security(security));
        }
        if (likePattern != null) {
            List<Predicate> matches = new ArrayList<>();
            for (ResourceSingleAttribute<?, ?> leaf : filterLeaves) {
                // The stored value is lowercased, then matched with LIKE using backslash as the
                // escape character.
                matches.add(scope.where(leaf, value -> scope.cb().like(
                        scope.cb().lower(stringOf(value)), likePattern, '\\')));
            }
            // With no filter leaves, the filter matches nothing instead of being dropped.
            predicates.add(matches.isEmpty() ? scope.cb().disjunction()
                    : scope.cb().or(matches.toArray(Predicate[]::new)));
        }
        // All predicates are combined with AND; with none, the query is unrestricted.
        query.where(predicates.toArray(Predicate[]::new));
    }

    @SuppressWarnings("unchecked")
    private static Expression<String> stringOf(Expression<?> value) {
        // The cast is not checked at runtime; it only lets lower() accept the expression.
        return (Expression<String>) value;
    }

    private Predicate restriction(QueryScope scope, QueryRestriction<?> restriction) {
        return switch (restriction.type()) {
            case IN -> scope.in(restriction.attribute(), restriction.values());
            case NOT_IN -> scope.notIn(restriction.attribute(), restriction.values());
            // MAX_EQ ignores the restriction's values and compares against the resource's identity
            // and parent.
            case MAX_EQ -> scope.maxEq(restriction.attribute(), resource);
        };
    }
}
