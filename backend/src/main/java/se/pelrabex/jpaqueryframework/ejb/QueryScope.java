package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.criteria.AbstractQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.From;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;
import jakarta.persistence.metamodel.Attribute;
import jakarta.persistence.metamodel.ManagedType;
import jakarta.persistence.metamodel.Metamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestriction;

/**
 * The joins of one Criteria query: the root, the joins named by aliases ("NODE_x", "SECURITY_x" and
 * the like) and the joins made to reach attribute paths. Paths are lists of aliases and entity
 * attribute names; the last alias in a path says which entity the rest starts from.
 */
final class QueryScope {

    private final CriteriaBuilder cb;
    private final Metamodel metamodel;
    private final AbstractQuery<?> query;
    private final Root<?> root;
    private final Map<String, From<?, ?>> aliases = new HashMap<>();
    private final Map<From<?, ?>, Map<String, Join<?, ?>>> joins = new IdentityHashMap<>();
    private boolean pluralJoined;

    QueryScope(CriteriaBuilder cb, Metamodel metamodel, AbstractQuery<?> query, Root<?> root) {
        this.cb = cb;
        this.metamodel = metamodel;
        this.query = query;
        this.root = root;
    }

    Root<?> root() {
        return root;
    }

    CriteriaBuilder cb() {
        return cb;
    }

    /**
     * True once a join to a collection was made, so that rows of the root may repeat.
     */
    boolean isPluralJoined() {
        return pluralJoined;
    }

    void alias(String alias, From<?, ?> from) {
        aliases.put(alias, from);
    }

    /**
     * Joins the attribute from the given entity, marking collections.
     */
    Join<?, ?> join(From<?, ?> from, String attributeName, JoinType type) {
        Join<?, ?> join = from.join(attributeName, type);
        if (isCollection(from, attributeName)) {
            pluralJoined = true;
        }
        return join;
    }

    /**
     * Adds a join attribute: the path without its last element locates the entity joined from, and
     * the last element becomes the alias of the join.
     */
    void addAliasedJoin(ResourceAttribute<?, ?> attribute) {
        List<String> path = attribute.getPath();
        From<?, ?> from = fromOf(path.subList(0, path.size() - 1), JoinType.LEFT);
        alias(path.getLast(), join(from, attribute.getAttribute().getName(), JoinType.LEFT));
    }

    /**
     * The entity that a list of aliases and attribute names leads to, joining as needed.
     */
    private From<?, ?> fromOf(List<String> path, JoinType type) {
        From<?, ?> current = root;
        int start = lastAliasIndex(path);
        if (start >= 0) {
            current = aliases.get(path.get(start));
        }
        for (String name : path.subList(start + 1, path.size())) {
            current = cachedJoin(current, name, type);
        }
        return current;
    }

    private Join<?, ?> cachedJoin(From<?, ?> from, String name, JoinType type) {
        Map<String, Join<?, ?>> byName = joins.computeIfAbsent(from, key -> new HashMap<>());
        Join<?, ?> join = byName.get(name);
        if (join == null) {
            join = join(from, name, type);
            byName.put(name, join);
        }
        return join;
    }

    private int lastAliasIndex(List<String> path) {
        for (int i = path.size() - 1; i >= 0; i--) {
            if (aliases.containsKey(path.get(i))) {
                return i;
            }
        }
        return -1;
    }

    private boolean isCollection(From<?, ?> from, String attributeName) {
        Attribute<?, ?> attribute = attributeOf(from.getJavaType(), attributeName);
        return attribute != null && attribute.isCollection();
    }

    private Attribute<?, ?> attributeOf(Class<?> type, String name) {
        try {
            ManagedType<?> managedType = metamodel.managedType(type);
            return managedType.getAttribute(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The entity attribute names of a value path, after the last alias, ending with the name of the
     * value itself.
     */
    private List<String> valueNames(ResourceSingleAttribute<?, ?> attribute) {
        List<String> path = attribute.getPath();
        int start = lastAliasIndex(path);
        List<String> names = new ArrayList<>(path.subList(start + 1, path.size()));
        if (names.isEmpty() && attribute.getAttribute() != null) {
            names.add(attribute.getAttribute().getName());
        }
        return names;
    }

    private From<?, ?> valueStart(ResourceSingleAttribute<?, ?> attribute) {
        int start = lastAliasIndex(attribute.getPath());
        return start >= 0 ? aliases.get(attribute.getPath().get(start)) : root;
    }

    /**
     * True when reaching the value passes through a collection that no alias stands for.
     */
    boolean crossesCollection(ResourceSingleAttribute<?, ?> attribute) {
        if (attribute instanceof ResourceCasesAttribute<?, ?> cases) {
            return cases.getCases().stream().anyMatch(this::crossesCollection);
        }
        if (attribute.getAttribute() == null) {
            return false;
        }
        List<String> names = valueNames(attribute);
        Class<?> type = valueStart(attribute).getJavaType();
        for (String name : names.subList(0, names.size() - 1)) {
            Attribute<?, ?> step = attributeOf(type, name);
            if (step == null) {
                return false;
            }
            if (step.isCollection()) {
                return true;
            }
            type = step.getJavaType();
        }
        return false;
    }

    /**
     * The expression of a single attribute in this query, joining the entities on its path.
     */
    Expression<?> valueOf(ResourceSingleAttribute<?, ?> attribute) {
        return valueOf(attribute, null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Expression<?> valueOf(ResourceSingleAttribute<?, ?> attribute, Subquery<?> subquery) {
        if (attribute instanceof ResourceCasesAttribute<?, ?> cases) {
            CriteriaBuilder.Case<Object> selectCase = cb.selectCase();
            for (ResourceSingleAttribute<?, ?> single : cases.getCases()) {
                selectCase = selectCase.when(cb.isNotNull(valueOf(single, subquery)), cb.literal(single.getConstantValue()));
            }
            return selectCase.otherwise(cb.nullLiteral((Class) Values.box(cases.getValueType())));
        }
        if (attribute.getAttribute() == null) {
            return cb.literal(attribute.getConstantValue());
        }
        List<String> names = valueNames(attribute);
        From<?, ?> current = valueStart(attribute);
        if (subquery != null) {
            current = current instanceof Root<?> rootFrom
                    ? subquery.correlate(rootFrom)
                    : subquery.correlate((Join) current);
        }
        for (String name : names.subList(0, names.size() - 1)) {
            current = subquery != null ? current.join(name, JoinType.INNER) : cachedJoin(current, name, JoinType.LEFT);
        }
        Path<?> value = current.get(names.getLast());
        if (attribute.getConstantValue() != null) {
            return cb.selectCase().when(cb.isNotNull(value), cb.literal(attribute.getConstantValue()))
                    .otherwise(cb.nullLiteral(Object.class));
        }
        return value;
    }

    /**
     * A condition on the value of an attribute. A value behind a collection is tested with EXISTS,
     * so the root rows do not repeat.
     */
    Predicate where(ResourceSingleAttribute<?, ?> attribute, Function<Expression<?>, Predicate> condition) {
        if (!crossesCollection(attribute)) {
            return condition.apply(valueOf(attribute));
        }
        Subquery<Integer> subquery = query.subquery(Integer.class);
        Expression<?> value = valueOf(attribute, subquery);
        subquery.select(cb.literal(1)).where(condition.apply(value));
        return cb.exists(subquery);
    }

    /**
     * The attribute is one of the values, converted from text to the attribute's type.
     */
    Predicate in(ResourceSingleAttribute<?, ?> attribute, List<?> values) {
        List<Object> converted = convert(attribute, values);
        return where(attribute, value -> in(value, converted));
    }

    Predicate notIn(ResourceSingleAttribute<?, ?> attribute, List<?> values) {
        List<Object> converted = convert(attribute, values);
        return where(attribute, value -> cb.not(in(value, converted)));
    }

    private Predicate in(Expression<?> value, List<Object> values) {
        if (values.isEmpty()) {
            return cb.disjunction();
        }
        if (values.size() == 1) {
            return cb.equal(value, values.getFirst());
        }
        return value.in(values);
    }

    private List<Object> convert(ResourceSingleAttribute<?, ?> attribute, List<?> values) {
        Class<?> type = attribute instanceof ResourceCasesAttribute<?, ?> || attribute.getAttribute() == null
                ? String.class
                : attribute.getValueType();
        List<Object> converted = new ArrayList<>();
        for (Object value : values) {
            converted.add(value instanceof String text ? Values.convert(text, type) : value);
        }
        return converted;
    }

    /**
     * The value equals the greatest value of the attribute among the rows of the root entity that
     * share the identifying attribute and the parent.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    Predicate maxEq(ResourceSingleAttribute<?, ?> attribute, SimpleApiResource<?> resource) {
        String name = attribute.getAttribute().getName();
        Subquery<Comparable> subquery = query.subquery(Comparable.class);
        Root<?> other = subquery.from(root.getJavaType());
        String idName = resource.getIdAttribute().getAttribute().getName();
        List<Predicate> same = new ArrayList<>();
        same.add(cb.equal(other.get(idName), root.get(idName)));
        Attribute<?, ?> parent = resource.getParentRelationAttribute();
        if (parent != null && !parent.isCollection()) {
            same.add(cb.equal(other.get(parent.getName()), root.get(parent.getName())));
        }
        subquery.select(cb.greatest((Expression) other.get(name))).where(same.toArray(Predicate[]::new));
        return cb.equal(root.get(name), subquery);
    }

    Predicate security(SecurityRestriction restriction) {
        return switch (restriction.getOperator()) {
            case VALUES -> in(restriction.getAttribute(), restriction.getValues());
            case AND -> cb.and(restriction.getRestrictions().stream().map(this::security).toArray(Predicate[]::new));
            case OR -> restriction.getRestrictions().isEmpty()
                    ? cb.disjunction()
                    : cb.or(restriction.getRestrictions().stream().map(this::security).toArray(Predicate[]::new));
        };
    }
}
