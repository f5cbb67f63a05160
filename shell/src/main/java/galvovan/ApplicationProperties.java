package galvovan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings of the application that are kept between sessions, in a properties file in the user's
 * configuration folder: the folder named by the {@code 2c8.appdata.settings} system property when
 * it is set, otherwise {@code .2c8} in the user's home folder. Values set are written to the file
 * by {@link #storeProperties()}.
 */
public final class ApplicationProperties {

    private static final Logger LOG = Logger.getLogger(ApplicationProperties.class.getName());

    private static final String FILE_NAME = "application.properties";

    private static Properties properties;

    private ApplicationProperties() {
    }

    /**
     * @return the value, or null when it is not set
     */
    public static synchronized String getProperty(String key) {
        return getProperties().getProperty(key);
    }

    /**
     * @return the value, or the default when it is not set
     */
    public static synchronized String getProperty(String key, String defaultValue) {
        return getProperties().getProperty(key, defaultValue);
    }

    /**
     * Sets the value for this session; a null value removes it.
     */
    public static synchronized void setProperty(String key, String value) {
        if (value == null) {
            getProperties().remove(key);
        } else {
            getProperties().setProperty(key, value);
        }
    }

    /**
     * Writes all values to the properties file.
     */
    public static synchronized void storeProperties() {
        File file = getFile();
        File folder = file.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            LOG.log(Level.WARNING, "Cannot create the settings folder {0}", folder);
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            getProperties().store(out, null);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Cannot write " + file, ex);
        }
    }

    /**
     * @return the user's configuration folder
     */
    static File getSettingsFolder() {
        String settings = System.getProperty("2c8.appdata.settings");
        if (settings != null) {
            return new File(settings);
        }
        return new File(System.getProperty("user.home"), ".2c8");
    }

    private static File getFile() {
        return new File(getSettingsFolder(), FILE_NAME);
    }

    private static Properties getProperties() {
        if (properties == null) {
            properties = new Properties();
            File file = getFile();
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                } catch (IOException ex) {
                    LOG.log(Level.WARNING, "Cannot read " + file, ex);
                }
            }
        }
        return properties;
    }
}
