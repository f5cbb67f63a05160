/*
 * A leaf preference holding one value of type T, together with its Setting and a default flag. set
 * replaces the value and clears the flag, so the leaf then counts as changed.
 */
package se.pelrabex.config;

import java.util.Collections;
import java.util.List;

public class SimplePreference<T> implements PreferenceValue<T>{

    private Setting setting;
    private boolean isDefault;
    private T value;

    public SimplePreference(Setting setting, T value) {
        // The two-argument form creates a non-default value.
        this(setting, value, false);
    }

    public SimplePreference(Setting setting, T value, boolean isDefault) {
        this.setting = setting;
        this.value = value;
        this.isDefault = isDefault;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public void set(T value) {
        this.value = value;
        isDefault = false;
    }

    @Override
    public Class getPreferenceType() {
        // Returns the runtime class of the current value, so value must be non-null; a Boolean
        // value gives Boolean.class.
        return value.getClass();
    }

    @Override
    public Setting getSetting() {
        return setting;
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
