package se.pelrabex.mt.browser;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Localized texts of the browser, read from the BrowserStrings resource bundle in the default
 * locale of the JVM when the class loads.
 */
public final class Babel {

    private static Babel instance = new Babel();

    private final ResourceBundle bundle;

    public static Babel getInstance() {
        return instance;
    }

    private Babel() {
        bundle = ResourceBundle.getBundle("BrowserStrings", Locale.getDefault());
    }

    /**
     * @param key the resource key
     * @return the text; a missing key throws MissingResourceException
     */
    public String getString(String key) {
        return bundle.getString(key);
    }
}
