package se.pelrabex.mt.selectors;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Manages locale specific translations of the content pickers.
 */
public class Babel {

    /**
     * Created when the class loads, so the bundle must resolve at that point or class
     * initialisation fails.
     */
    private static Babel instance = new Babel();

    private ResourceBundle bundle;
    private Locale currentLocale;

    /**
     * Get singleton instance.
     */
    public static Babel getInstance() {
        return instance;
    }

    private Babel() {
        setLocale(Locale.getDefault());
    }

    /**
     * Get current locale.
     */
    public Locale getLocale() {
        return currentLocale;
    }

    /**
     * Set current locale.
     * @param locale
     */
    public void setLocale(Locale locale) {
        this.currentLocale = locale;
        bundle = ResourceBundle.getBundle("SelectorStrings", locale);
    }

    /**
     * Get translated string.
     * @param key
     */
    public String getString(String key) {
        // An unknown key throws MissingResourceException rather than returning null.
        return bundle.getString(key);
    }

}
