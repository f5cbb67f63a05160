/*
 * A boolean setting stored as a group of two SimplePreference children, EDITABLE and DEFAULT,
 * keyed by ApplicationSetting entries. Readers get the editable flag or the default value by
 * looking up the matching child.
 */
package se.pelrabex.config.application;

import se.pelrabex.config.ComplexPreference;
import se.pelrabex.config.Setting;
import se.pelrabex.config.SimplePreference;
import se.pelrabex.config.application.xml.ApplicationSetting;

public class BooleanEditablePreference extends ComplexPreference<SimplePreference> {

    /**
     * The three-argument form marks the group and both children non-default, so the writer always
     * emits them.
     */
    public BooleanEditablePreference(Setting setting, boolean editable, boolean defaultValue) {
        this(setting, editable, defaultValue, false);
    }

    /**
     * Both children share the group's isDefault flag. For example, GRID's arguments (true, false,
     * true) give EDITABLE true and DEFAULT false, with everything flagged default.
     */
    public BooleanEditablePreference(Setting setting, boolean editable, boolean defaultValue, boolean isDefault) {
        super(setting, isDefault);
        settings.put(ApplicationSetting.EDITABLE, new SimplePreference(ApplicationSetting.EDITABLE, editable, isDefault));
        settings.put(ApplicationSetting.DEFAULT, new SimplePreference(ApplicationSetting.DEFAULT, defaultValue, isDefault));
    }
}
