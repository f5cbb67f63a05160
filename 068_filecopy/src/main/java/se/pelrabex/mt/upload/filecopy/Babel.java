/*
 * Process-wide holder of localized UI strings: one shared instance loads the
 * FileCopyProfileStrings bundle for Swedish (Sweden) at start, and setLocale swaps both locale and
 * bundle so later getString calls use the new language.
 */
package se.pelrabex.mt.upload.filecopy;

import java.util.Locale;
import java.util.ResourceBundle;

public class Babel {
    private static Babel instance = new Babel();
    private ResourceBundle bundle;
    private Locale currentLocale;

    public static Babel getInstance() {
        return instance;
    }

    private Babel() {
        setLocale(new Locale("sv", "SE"));
    }

    public Locale getLocale() {
        return currentLocale;
    }

    public void setLocale(Locale locale) {
        currentLocale = locale;
        bundle = ResourceBundle.getBundle("resources.FileCopyProfileStrings", locale);
    }

    public String getString(String key) {
        return bundle.getString(key);
    }
}
