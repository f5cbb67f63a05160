package se.pelrabex.mt.ui.mapping;

import java.util.Collection;
import java.util.List;

/**
 * Maps each key of a key space to any number of values of a value space, for example a status to
 * the objects that have it.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public interface UIMappingModel<K, V> {

    List<K> getKeySpace();

    List<V> getValueSpace();

    String getKeySpaceTitle();

    String getValueSpaceTitle();

    String keyToString(K key);

    String valueToString(V value);

    /**
     * @return the values the key is mapped to
     */
    Collection<V> getMappings(K key);

    boolean isMapped(K key, V value);

    void map(K key, V value);

    void unmap(K key, V value);

    /**
     * Maps the key to every value of the value space.
     */
    void mapAll(K key);

    /**
     * Removes every mapping of the key.
     */
    void unmapAll(K key);

    /**
     * Gives the key back the mappings it had at the start.
     */
    void reset(K key);

    void addMappingListener(UIMappingListener<K, V> listener);

    void removeMappingListener(UIMappingListener<K, V> listener);
}
