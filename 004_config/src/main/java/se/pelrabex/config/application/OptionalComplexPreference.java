/*
 * Adds a DEFAULT boolean child to the editable composite, recording whether this optional group is
 * enabled. childList starts from the parent's listing, which has already dropped EDITABLE, and
 * also drops DEFAULT, so callers see only the real child preferences.
 */
package se.pelrabex.config.application;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import se.pelrabex.config.Preference;
import se.pelrabex.config.Setting;
import se.pelrabex.config.SimplePreference;
import se.pelrabex.config.application.xml.ApplicationSetting;

public class OptionalComplexPreference<T extends Preference> extends EditableComplexPreference
{
    public OptionalComplexPreference(Setting itsSetting, boolean enabled, boolean editable)
    {
        this(itsSetting, enabled, editable, false);
    }

    public OptionalComplexPreference(Setting itsSetting, boolean enabled, boolean editable, boolean unchanged)
    {
        // editable goes to the parent as the EDITABLE flag, and enabled becomes the DEFAULT child.
        super(itsSetting, editable, unchanged);
        settings.put(ApplicationSetting.DEFAULT, new SimplePreference<Boolean>(ApplicationSetting.DEFAULT, enabled, unchanged));
    }

    @Override
    public List<Map.Entry<Setting, T>> childList()
    {
        List<Map.Entry<Setting, T>> result = super.childList();
        for (Iterator<Map.Entry<Setting, T>> iterator = result.iterator(); iterator.hasNext();)
        {
            Map.Entry<Setting, T> entry = iterator.next();
            // As in the parent, the key is compared by reference against the enum constant, and
            // only the returned copy is changed.
            if(entry.getKey() == ApplicationSetting.DEFAULT)
            {
                iterator.remove();
            }
        }
        return result;
    }
}
