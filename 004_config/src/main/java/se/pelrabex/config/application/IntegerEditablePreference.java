/*
 * Holds an integer setting as a composite with two simple children, an EDITABLE boolean and an
 * Integer DEFAULT. Both go into the inherited settings map with the same unchanged flag. The
 * shorter constructor passes unchanged as false.
 */
package se.pelrabex.config.application;

import se.pelrabex.config.ComplexPreference;
import se.pelrabex.config.Setting;
import se.pelrabex.config.SimplePreference;
import se.pelrabex.config.application.xml.ApplicationSetting;

public class IntegerEditablePreference extends ComplexPreference<SimplePreference>
{
    public IntegerEditablePreference(Setting itsSetting, boolean itsEditable, Integer defaultValue)
    {
        this(itsSetting, itsEditable, defaultValue, false);
    }

    public IntegerEditablePreference(Setting itsSetting, boolean itsEditable, Integer defaultValue, boolean unchanged)
    {
        super(itsSetting, unchanged);
        settings.put(ApplicationSetting.EDITABLE, new SimplePreference<Boolean>(ApplicationSetting.EDITABLE, itsEditable, unchanged));
        settings.put(ApplicationSetting.DEFAULT, new SimplePreference<Integer>(ApplicationSetting.DEFAULT, defaultValue, unchanged));
    }

}
