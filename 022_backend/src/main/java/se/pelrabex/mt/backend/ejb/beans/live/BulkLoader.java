package se.pelrabex.mt.backend.ejb.beans.live;

import jakarta.persistence.EntityManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Utility class for performing batch fetching of child entities to avoid N+1 queries.
 */
public final class BulkLoader {

    /**
     * Batch-loads children for a collection of parents.
     *
     * @param em Entity manager.
     * @param parents Collection of parent entities.
     * @param parentKey Extractor for the parent's ID.
     * @param childClass The class of the child entities.
     * @param childFkPath Path to the child foreign key.
     * @param childKeyExtractor Extractor for the child's foreign key ID.
     * @param setterField The field in the parent to set the result into.
     * @param fetchJoins Optional paths to perform LEFT JOIN FETCH on the child.
     */
    public static <P, C, K> void load(
            EntityManager em,
            Collection<P> parents,
            Function<P, K> parentKey,
            Class<C> childClass,
            String childFkPath,
            Function<C, K> childKeyExtractor,
            String setterField,
            String... fetchJoins
    ) {
        // Extract distinct non-null keys
        List<K> keys = parents.stream()
                .map(parentKey)
                .filter(Objects::nonNull)
                .distinct()
                .toList();

        // Return before querying, since a JPQL IN list needs at least one element. In that case no
        // parent's field is touched, not even set to an empty list.
        if (keys.isEmpty()) return;

        // Build JPQL
        StringBuilder ql = new StringBuilder()
                .append("SELECT c FROM ").append(childClass.getSimpleName()).append(" c");

        // 1. Add JOIN FETCH for eager loading
        // We use LEFT JOIN FETCH so children without the joined relation are kept
        for (String join : fetchJoins) {
            // Join paths and childFkPath go into the query text verbatim and must be attribute
            // paths of the child entity. The entity name is taken to be the class's simple name.
            ql.append(" LEFT JOIN FETCH c.").append(join);
        }

        // 2. Add WHERE clause
        ql.append(" WHERE c.").append(childFkPath).append(" IN :keys");

        // Execute query
        List<C> children = em.createQuery(ql.toString(), childClass)
                .setParameter("keys", keys)
                .getResultList();

        // Group by child key
        Map<K, List<C>> grouped = children.stream()
                .collect(Collectors.groupingBy(childKeyExtractor));

        // Reflective assignment
        for (P parent : parents) {
            K key = parentKey.apply(parent);
            // Parents with no children, including those with a null key, get the shared immutable
            // empty list, and adding to it throws. The child key must equal the parent key by
            // equals: a Long key never matches an Integer.
            List<C> list = grouped.getOrDefault(key, Collections.emptyList());
            setField(parent, setterField, list);
        }
    }

    /**
     * Batch-loads children for a collection of parents via a many-to-many relationship.
     *
     * @param em Entity manager.
     * @param parentClass The class of the parent entities.
     * @param parents Collection of parent entities.
     * @param parentKeyExtractor Extractor for the parent's ID.
     * @param collectionName The name of the collection field in the parent entity.
     * @param fetchJoins Optional paths to perform LEFT JOIN FETCH on the child entities.
     */
    @SuppressWarnings("unchecked")
    public static <P, C, K> void loadManyToMany(
            EntityManager em,
            Class<P> parentClass,
            Collection<P> parents,
            Function<P, K> parentKeyExtractor,
            String collectionName,
            String... fetchJoins
    ) {
        List<K> keys = parents.stream()
                .map(parentKeyExtractor)
                .filter(Objects::nonNull)
                .distinct()
                .toList();

        if (keys.isEmpty()) return;

        // Build JPQL:
        // SELECT DISTINCT p.id, c FROM Parent p JOIN p.collection c [FETCH JOINS] WHERE p.id IN :keys
        StringBuilder ql = new StringBuilder();
        // The parent's ID attribute must be named "id", and parentKeyExtractor must return that
        // same value. DISTINCT drops repeated pairs that collection fetch joins can produce.
        ql.append("SELECT DISTINCT p.id, c")
                .append(" FROM ").append(parentClass.getSimpleName()).append(" p")
                .append(" JOIN p.").append(collectionName).append(" c");

        for (String join : fetchJoins) {
            ql.append(" LEFT JOIN FETCH c.").append(join);
        }

        ql.append(" WHERE p.id IN :keys");

        List<Object[]> rows = em.createQuery(ql.toString(), Object[].class)
                .setParameter("keys", keys)
                .getResultList();

        // Group by parent key
        Map<K, List<C>> grouped = new HashMap<>();
        for (Object[] row : rows) {
            // Unchecked casts: a wrong K or C surfaces only where the list is later used.
            K id = (K) row[0];
            C child = (C) row[1];
            grouped.computeIfAbsent(id, k -> new ArrayList<>()).add(child);
        }

        for (P parent : parents) {
            List<C> list = grouped.getOrDefault(parentKeyExtractor.apply(parent), Collections.emptyList());
            // The collection field is replaced by a new list, not filled in place.
            setField(parent, collectionName, list);
        }
    }

    public static void setField(Object entity, String fieldName, Object value) {
        try {
            Field field = findField(entity.getClass(), fieldName);
            field.setAccessible(true);
            field.set(entity, value);
        } catch (Exception ex) {
            // Any reflection failure, including a missing field, is rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }

    private static Field findField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        Class<?> current = clazz;
        // Searches the class and then each superclass, so inherited private fields are found.
        while (current != null) {
            try {
                Field f = current.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException("No such field: " + fieldName + " on " + clazz.getName());
    }
}
