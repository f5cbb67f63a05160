/*
 * Limits a string preference's DEFAULT child to the strings in the enums list. The list starts
 * empty, so every checked set of DEFAULT is rejected until the list is filled. The check happens
 * in two places. One is the anonymous SimplePreference that replaces the DEFAULT child and
 * overrides set(String). The other is set(Setting, SimplePreference), which checks before
 * delegating.
 */
package se.pelrabex.config.application;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.config.Setting;
import se.pelrabex.config.SimplePreference;
import se.pelrabex.config.application.xml.ApplicationSetting;

public abstract class EnumEditablePreference extends StringEditablePreference
{
    protected List<String> enums = new ArrayList<String>();

    public EnumEditablePreference(Setting itsSetting, boolean itsEditable, String defaultValue)
    {
        this(itsSetting, itsEditable, defaultValue, false);
    }

    public EnumEditablePreference(Setting itsSetting, boolean itsEditable, String defaultValue, boolean unchanged)
    {
        super(itsSetting, itsEditable, defaultValue, unchanged);
        // Overwrites the DEFAULT child that the StringEditablePreference constructor stored with
        // one whose set rejects values outside enums.
        settings.put(ApplicationSetting.DEFAULT, new SimplePreference<String>(ApplicationSetting.DEFAULT, defaultValue, unchanged)
        {
            @Override
            public void set(String newValue)
            {
                // Example: with enums holding "a" and "b", set("c") throws and super.set is never
                // reached, so the stored value stays as it was.
                if(enums.contains(newValue))
                {
                    super.set(newValue);
                }
                else
                {
                    throw new IllegalArgumentException(String.format("\"%s\" is not a valid element.", newValue));
                }
            }
        });
    }

    /**
     * For DEFAULT, the value is cast to String before the check, and a value not in enums, null
     * included, throws IllegalArgumentException. Other settings are passed on unchecked.
     */
    @Override
    public void set(Setting s, SimplePreference value) throws IllegalArgumentException
    {
        // If a non-String value arrives under DEFAULT, the cast throws ClassCastException before
        // the membership check.
        if(!ApplicationSetting.DEFAULT.equals(s) || enums.contains((String)value.getValue()))
        {
            super.set(s, value);
        }
        else
        {
            throw new IllegalArgumentException(String.format("\"%s\" is not a valid element.", value.getValue()));
        }
    }

}
