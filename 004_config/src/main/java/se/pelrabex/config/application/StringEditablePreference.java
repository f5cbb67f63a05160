/*
 * Holds a string setting as a composite with an EDITABLE boolean child and a String DEFAULT child,
 * both created with the same unchanged flag. EnumEditablePreference builds on this class and
 * replaces the DEFAULT child with one that checks its values.
 */
package se.pelrabex.config.application;

import se.pelrabex.config.ComplexPreference;
import se.pelrabex.config.Setting;
import se.pelrabex.config.SimplePreference;
import se.pelrabex.config.application.xml.ApplicationSetting;

public class StringEditablePreference extends ComplexPreference<SimplePreference>
{
    public StringEditablePreference(Setting itsSetting, boolean itsEditable, String defaultValue)
    {
        this(itsSetting, itsEditable, defaultValue, false);
    }

    public StringEditablePreference(Setting itsSetting, boolean itsEditable, String defaultValue, boolean unchanged)
    {
        super(itsSetting, unchanged);
        settings.put(ApplicationSetting.EDITABLE, new SimplePreference<Boolean>(ApplicationSetting.EDITABLE, itsEditable, unchanged));
        settings.put(ApplicationSetting.DEFAULT, new SimplePreference<String>(ApplicationSetting.DEFAULT, defaultValue, unchanged));
    }

}
