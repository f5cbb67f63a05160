/*
 * A preference holding a list of entries, each pairing a child preference with a Setting.
 */
package se.pelrabex.config;

import java.util.List;

public interface PreferenceListContainer<T extends Preference> extends Preference<T> {

    public void addPreference(PreferenceListEntry<? extends Preference> entry) throws IllegalArgumentException ;

    List<PreferenceListEntry<? extends Preference>> getList();
}
