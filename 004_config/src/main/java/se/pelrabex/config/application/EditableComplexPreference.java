/*
 * Builds a composite preference that puts an EDITABLE flag child into the inherited settings map,
 * next to its other children, and lists its children without that flag. The constructor wraps the
 * flag in a SimplePreference. childList copies entrySet, removes the EDITABLE entry and returns
 * the copy, so subclasses can call it and filter further.
 */
package se.pelrabex.config.application;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import se.pelrabex.config.ComplexPreference;
import se.pelrabex.config.Preference;
import se.pelrabex.config.Setting;
import se.pelrabex.config.SimplePreference;
import se.pelrabex.config.application.xml.ApplicationSetting;

public class EditableComplexPreference<T extends Preference> extends ComplexPreference
{
    public EditableComplexPreference(Setting itsSetting, boolean value)
    {
        // The two-argument form passes unchanged as false.
        this(itsSetting, value, false);
    }

    public EditableComplexPreference(Setting itsSetting, boolean value, boolean unchanged)
    {
        super(itsSetting, unchanged);
        settings.put(ApplicationSetting.EDITABLE, new SimplePreference<Boolean>(ApplicationSetting.EDITABLE, value, unchanged));

    }

    public List<Map.Entry<Setting, T>> childList()
    {
        List<Map.Entry<Setting, T>> result = new ArrayList<Map.Entry<Setting, T>>(entrySet());
        // Remove the editable keys from the children list
        for (Iterator<Map.Entry<Setting, T>> iterator = result.iterator(); iterator.hasNext();)
        {
            Map.Entry<Setting, T> entry = iterator.next();
            // Comparing by reference works because ApplicationSetting constants are enum
            // singletons; removing from the ArrayList copy leaves the settings map untouched.
            if(entry.getKey() == ApplicationSetting.EDITABLE)
            {
                iterator.remove();
            }
        }
        return result;
    }
}
