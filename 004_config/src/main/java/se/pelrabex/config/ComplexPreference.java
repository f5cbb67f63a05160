/*
 * Groups child preferences under one Setting, storing them in a LinkedHashMap keyed by Setting so
 * that iteration follows insertion order. getSetting looks a child up and rejects unknown keys.
 * set replaces or adds a child and marks the group non-default. entrySet exposes the live entries
 * for traversal.
 */
package se.pelrabex.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * @param <T> the type of the contained preferences
 */
public class ComplexPreference<T extends Preference> implements PreferenceContainer<T> {

    private Setting setting;
    private boolean isDefault;
    /**
     * Insertion order here is the order entrySet yields, and ApplicationProfile writes XML
     * children in that order.
     */
    protected Map<Setting, T> settings = new LinkedHashMap<Setting, T>();

    public ComplexPreference(Setting setting, boolean isDefault) {
        this.setting = setting;
        this.isDefault = isDefault;
    }

    @Override
    public T getSetting(Setting key) throws IllegalArgumentException{
        // The containsKey check turns an absent key into an exception rather than a null result.
        if (!settings.containsKey(key)){
            throw new IllegalArgumentException("Preference container does not contain setting: " + key.getCode());
        }
        return settings.get(key);
    }

    @Override
    public void set(Setting key, T value) throws IllegalArgumentException{
        settings.put(key, value);
        
        // Only this group's flag is cleared; the containers above it keep theirs.
        isDefault = false;
    }

    @Override
    public Set<Map.Entry<Setting, T>> entrySet() {
        return settings.entrySet();
    }

    @Override
    public Setting getSetting() {
        return setting;
    }

    protected void addPreference(T preference){
        settings.put(preference.getSetting(), preference);
    }

    @Override
    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public List<PreferenceValue> getAttributes() {
        return Collections.EMPTY_LIST;
    }
}
