/*
 * Process-wide holder of the report string bundle and its locale, created eagerly for the Swedish
 * (Sweden) locale. setLocale replaces the locale and the bundle together, so getString always
 * reads from the bundle of the most recently set locale.
 */
package se.pelrabex.mt.publish.report;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * <strong>Internal use only!</strong> provides common functionality for publish engines.
 */
public class Babel {
    private static Babel instance = new Babel();
    private ResourceBundle bundle;
    private Locale currentLocale;
    
    
    public static Babel getInstance() {
        return instance;
    }

    private Babel() {
        super();
        setLocale(new Locale("sv","SE"));
    }
    
    public ResourceBundle getBundle() {
        return bundle;
    }
    
    public Locale getLocale() {
        return currentLocale;
    }
    
    public void setLocale(Locale locale) {
        currentLocale = locale;
        bundle = ResourceBundle.getBundle("/ReportProfileStrings", locale);
    }
    
    public String getString(String key) {
        // ResourceBundle.getString throws MissingResourceException for a key absent from the
        // bundle.
        return bundle.getString(key);
    }
}
