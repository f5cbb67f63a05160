package se.pelrabex.core.diagrams;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The Babel is ready speak {@code Locale}'s language for you.
 *
 */
public class Babel {

    /**
     * Created when the class loads, so the constructor reads the default locale only once. Later
     * changes to the default take effect only through setLocale.
     */
    private static Babel instance = new Babel();

    /**
     * Both bundles load when the instance is created. If a bundle cannot be found, getBundle
     * throws and class initialisation fails.
     */
    private ResourceBundle english = ResourceBundle.getBundle("CoreModelStrings", new Locale("", ""));
    private ResourceBundle swedish = ResourceBundle.getBundle("CoreModelStrings", new Locale("sv", ""));

    private ResourceBundle currentBundle;

    /**
     * Get the shared {@code Babel} instance.
     * @return the shared {@code Babel}
     */
    public static Babel getInstance() {
        return instance;
    }

    private Babel() {
        setLocale(Locale.getDefault());
    }

    /**
     * Set {@code Babel}'s idea of the default locale to the given {@code Locale}.
     * @param locale the default {@code Locale}
     */
    public void setLocale(Locale locale) {
        // Only the language is compared, so any Swedish locale picks the Swedish bundle and every
        // other language gets English. A null locale throws.
        if (locale.getLanguage().equals("sv")) {
            currentBundle = swedish;
        } else {
            currentBundle = english;
        }
    }

    /**
     * Get an internationalized string with (hopefully) the right locale.
     * @param key the key for the internationalized string
     * @return the internationalized string
     */
    public String getString(String key) {
        // Throws if the key is missing from the current bundle.
        return currentBundle.getString(key);
    }

    /**
     * Get an internationalized string with the right locale. You should
     * prefer {@link #getString(java.lang.String)} to using multiple
     * resource bundles.
     * @param key the key for the internationalized string
     * @param locale the locale to look the string up for
     * @return the internationalized string
     */
    public String getString(String key, Locale locale) {
        // A one-off lookup; the current bundle is left unchanged.
        ResourceBundle b = english;
        if (locale.getLanguage().equals("sv")) {
            b = swedish;
        }
        return b.getString(key);
    }

}
