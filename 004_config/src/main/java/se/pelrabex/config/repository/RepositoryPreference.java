/*
 * Base preference for repository settings: it always reports default and has no attributes.
 * getSetting builds a new anonymous Setting on each call, and its code is the fixed string
 * repositorySetting.
 */
package se.pelrabex.config.repository;

import java.util.Collections;
import java.util.List;

import se.pelrabex.config.Preference;
import se.pelrabex.config.Setting;

public class RepositoryPreference implements Preference {

    @Override
    public Setting getSetting() {
        return new Setting() {
            @Override
            public String getCode() {
                return "repositorySetting";
            }
        };
    }

    @Override
    public boolean isDefault() {
        return true;
    }

    @Override
    public List getAttributes() {
        return Collections.EMPTY_LIST;
    }
}
