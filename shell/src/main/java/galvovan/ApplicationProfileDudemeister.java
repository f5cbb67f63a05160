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
import se.pelrabex.config.application.xml.Language;
import se.pelrabex.extensions.configuration.ApplicationSettings;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.profiles.DefaultProfiles;

/**
 * Keeps the application profile of this installation: the {@code profile.xml} file in the user's
 * configuration folder when there is one, otherwise the default profile. Changes last for the
 * session. The plug-ins read it as the {@link ApplicationSettings} of the application.
 */
public final class ApplicationProfileDudemeister implements ApplicationSettings {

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

    /**
     * @return the default colour profile of the installation's profiles folder, or null
     */
    @Override
    public File getDefaultColorProfile() {
        return new DefaultProfiles().getDefaultProfile(DefaultProfiles.ProfileType.COLOR_PROFILE);
    }

    @Override
    public synchronized boolean isInternationalFont() {
        return (Boolean) profile.getSettingValue(ApplicationSetting.INTERNATIONAL_FONT, ApplicationSetting.DEFAULT);
    }

    /**
     * @return the name of the profile's language, for example "English"
     */
    @Override
    public String getApplicationLanguageName() {
        return getLanguage().getLang();
    }

    /**
     * @return the flag of the profile's language
     */
    @Override
    public MTLocale getApplicationLocale() {
        return switch (getLanguage()) {
            case sv -> MTLocale.FLAG_SWEDEN;
            case en -> MTLocale.FLAG_GREAT_BRITAIN;
        };
    }

    private synchronized Language getLanguage() {
        return Language.valueOf((String) profile.getSettingValue(ApplicationSetting.LANGUAGE, ApplicationSetting.DEFAULT));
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
