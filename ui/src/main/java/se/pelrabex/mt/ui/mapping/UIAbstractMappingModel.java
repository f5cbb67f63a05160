package se.pelrabex.mt.ui.mapping;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base for mapping models: keeps the listeners and builds the bulk operations on map, unmap and
 * getMappings. {@link #reset(Object)} removes all mappings of the key; subclasses that know the
 * starting mappings add them again.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public abstract class UIAbstractMappingModel<K, V> implements UIMappingModel<K, V> {

    private final List<UIMappingListener<K, V>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public boolean isMapped(K key, V value) {
        return getMappings(key).contains(value);
    }

    @Override
    public void mapAll(K key) {
        for (V value : getValueSpace()) {
            if (!isMapped(key, value)) {
                map(key, value);
            }
        }
    }

    @Override
    public void unmapAll(K key) {
        for (V value : new ArrayList<>(getMappings(key))) {
            unmap(key, value);
        }
    }

    @Override
    public void reset(K key) {
        unmapAll(key);
    }

    @Override
    public void addMappingListener(UIMappingListener<K, V> listener) {
        listeners.add(listener);
    }

    @Override
    public void removeMappingListener(UIMappingListener<K, V> listener) {
        listeners.remove(listener);
    }

    protected void fireMappingAdded(K key, V value) {
        for (UIMappingListener<K, V> l : listeners) {
            l.mappingAdded(key, value);
        }
    }

    protected void fireMappingRemoved(K key, V value) {
        for (UIMappingListener<K, V> l : listeners) {
            l.mappingRemoved(key, value);
        }
    }
}
