package se.pelrabex.profiles;

import java.io.File;

/**
 * The default profiles that an administrator places in the {@code profiles} folder of the user's
 * configuration folder (the {@code 2c8.appdata.settings} system property, otherwise {@code .2c8}
 * in the user's home folder): new repositories start from them.
 */
public class DefaultProfiles {

    /**
     * A kind of default profile, with the name of its file.
     */
    public enum ProfileType {
        COLOR_PROFILE("default.clr"),
        REPOSITORY_CONFIGURATION("default.mtc");

        private final String fileName;

        private ProfileType(String fileName) {
            this.fileName = fileName;
        }
    }

    /**
     * @return the default profile of the kind, or null when there is none
     */
    public File getDefaultProfile(ProfileType type) {
        File file = new File(getProfilesFolder(), type.fileName);
        return file.isFile() ? file : null;
    }

    private static File getProfilesFolder() {
        String settings = System.getProperty("2c8.appdata.settings");
        File folder = settings != null ? new File(settings)
                : new File(System.getProperty("user.home"), ".2c8");
        return new File(folder, "profiles");
    }
}
