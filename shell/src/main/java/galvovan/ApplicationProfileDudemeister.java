package galvovan;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.config.PreferenceContainer;
import se.pelrabex.config.SimplePreference;
import se.pelrabex.config.application.ApplicationProfile;
import se.pelrabex.config.application.xml.ApplicationProfileParser;
import se.pelrabex.config.application.xml.ApplicationSetting;

/**
 * Keeps the application profile of this installation: the {@code profile.xml} file in the user's
 * configuration folder when there is one, otherwise the default profile. Changes last for the
 * session.
 */
public final class ApplicationProfileDudemeister {

    private static final Logger LOG = Logger.getLogger(ApplicationProfileDudemeister.class.getName());

    private static final String PROFILE_FILE = "profile.xml";

    private static ApplicationProfileDudemeister instance;

    private final ApplicationProfile profile;

    private ApplicationProfileDudemeister(ApplicationProfile profile) {
        this.profile = profile;
    }

    public static synchronized ApplicationProfileDudemeister instance() {
        if (instance == null) {
            instance = new ApplicationProfileDudemeister(loadProfile());
        }
        return instance;
    }

    /**
     * @return whether the profile lets the user change the preference
     */
    public synchronized boolean getEditability(ApplicationPreference preference) {
        return (Boolean) profile.getSettingValue(preference.getSetting(), ApplicationSetting.EDITABLE);
    }

    public synchronized void setDrawShadows(boolean drawShadows) {
        setValue(ApplicationPreference.DrawShadows, drawShadows);
    }

    public synchronized void setDrawNonownedTransparent(boolean transparent) {
        setValue(ApplicationPreference.DrawNonownedTransparent, transparent);
    }

    /**
     * @return whether the profile allows local repositories
     */
    public synchronized boolean isLocalRepositoryEnabled() {
        return (Boolean) profile.getSettingValue(ApplicationSetting.LOCAL_REPOSITORY, ApplicationSetting.DEFAULT);
    }

    @SuppressWarnings("unchecked")
    private void setValue(ApplicationPreference preference, boolean value) {
        PreferenceContainer<?> container = (PreferenceContainer<?>) profile.getSetting(preference.getSetting());
        ((SimplePreference<Boolean>) container.getSetting(ApplicationSetting.DEFAULT)).set(value);
    }

    private static ApplicationProfile loadProfile() {
        File file = new File(ApplicationProperties.getSettingsFolder(), PROFILE_FILE);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                return new ApplicationProfileParser(in).getRootPreference();
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Cannot read the application profile " + file + "; the default is used", ex);
            }
        }
        return new ApplicationProfile();
    }
}
