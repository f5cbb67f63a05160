/*
 * A keyed preference group: children are looked up, replaced and iterated by their Setting keys.
 */
package se.pelrabex.config;

import java.util.Map;
import java.util.Set;

public interface PreferenceContainer<T extends Preference> extends Preference<T> {

    T getSetting(Setting key) throws IllegalArgumentException;

    void set(Setting key, T value) throws IllegalArgumentException;

    Set<java.util.Map.Entry<Setting, T>> entrySet();
}
