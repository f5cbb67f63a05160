package se.pelrabex.mt.ui.mapping;

import java.util.EventListener;
import java.util.List;

/**
 * Told about the changes of a {@link UIMappingModel}.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public interface UIMappingListener<K, V> extends EventListener {

    void mappingAdded(K key, V value);

    void mappingRemoved(K key, V value);

    void keySpaceChanged(List<K> newKeySpace);

    void valueSpaceChanged(List<V> newValueSpace);

    void keySpaceTitleChanged(String newTitle);

    void valueSpaceTitleChanged(String newTitle);

    /**
     * The texts shown for keys or values changed.
     */
    void stringRepresentationChanged();
}
