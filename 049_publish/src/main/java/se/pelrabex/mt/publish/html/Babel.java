/*
 * Keeps one shared set of HTML profile strings, loaded for Swedish (Sweden) when the class
 * initialises; setLocale swaps the locale and the bundle together, and getString reads keys from
 * that bundle.
 */
package se.pelrabex.mt.publish.html;

import java.util.Locale;
import java.util.ResourceBundle;

public class Babel {

    private static Babel instance = new Babel();
    private ResourceBundle bundle;
    private Locale        currentLocale;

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
        bundle = ResourceBundle.getBundle("/resources/HTMLProfileStrings",
                locale);
    }

    public String getString(String key) {

        return bundle.getString(key);
    }

}
