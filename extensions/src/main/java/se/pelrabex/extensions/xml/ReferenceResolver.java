package se.pelrabex.extensions.xml;

/**
 * Finds the entities that an entity being read refers to, by entity class and key. A resolver
 * may also cache the entities it has made; one that does not keeps nothing and finds nothing in
 * its cache.
 */
public interface ReferenceResolver {

    <T> T getReferencedEntity(Class<T> entityClass, String entityKey);

    /**
     * @return the cached entity, or null if none is cached under the key
     */
    default <T> T getCachedEntity(Class<T> type, String entityKey) {
        return null;
    }

    default <T> void putEntity(Class<T> type, String entityKey, T entity) {
    }

    default <T> void removeEntity(Class<T> type, String entityKey) {
    }
}
