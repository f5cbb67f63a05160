/*
 * Base contract: every preference exposes attributes, its Setting and a default flag.
 */
package se.pelrabex.config;

import java.util.List;

public interface Preference<T> {

    List<PreferenceValue> getAttributes();

    Setting getSetting();

    boolean isDefault();
}
