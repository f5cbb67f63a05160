package galvovan;

import se.pelrabex.config.Setting;
import se.pelrabex.config.application.xml.ApplicationSetting;

/**
 * The preferences of the application profile that the user may be allowed to change.
 */
public enum ApplicationPreference {
    DrawShadows(ApplicationSetting.DRAW_SHADOWS),
    DrawNonownedTransparent(ApplicationSetting.DRAW_NONOWNED_SYMBOLS_TRANSPARENT);

    private final Setting setting;

    private ApplicationPreference(Setting setting) {
        this.setting = setting;
    }

    /**
     * @return the setting of the profile that holds the preference
     */
    Setting getSetting() {
        return setting;
    }
}
