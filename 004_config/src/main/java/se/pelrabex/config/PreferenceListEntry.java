/*
 * Wraps a preference together with a Setting that may differ from the wrapped preference's own.
 * ApplicationProfile names the XML element for a list entry after the wrapper's Setting.
 */
package se.pelrabex.config;

import java.util.Collections;
import java.util.List;

public class PreferenceListEntry<T extends Preference> implements Preference<T> {

    private T entry;
    private Setting setting;

    public PreferenceListEntry(T entry, Setting setting) {
        this.entry = entry;
        this.setting = setting;
    }

    public T getEntry() {
        return entry;
    }

    public void setEntry(T entry) {
        this.entry = entry;
    }

    @Override
    public Setting getSetting() {
        return setting;
    }

    public void setSetting(Setting setting) {
        this.setting = setting;
    }

    @Override
    public List<PreferenceValue> getAttributes() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public boolean isDefault() {
        // Always reports non-default; when writing XML, ApplicationProfile reads the wrapped
        // preference's flag instead.
        return false;
    }
}
