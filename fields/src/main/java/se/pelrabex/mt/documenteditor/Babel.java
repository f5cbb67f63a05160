package se.pelrabex.mt.documenteditor;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Provides easy access to the localized texts of the document editor.
 */
public final class Babel {

    /**
     * Created when the class loads, so the bundle follows the default locale of that moment.
     */
    private static Babel instance = new Babel();

    private final ResourceBundle bundle;

    public static Babel getInstance() {
        return instance;
    }

    private Babel() {
        bundle = ResourceBundle.getBundle("DocumentEditorStrings", Locale.getDefault());
    }

    /**
     * Looks up a localized text.
     *
     * @param key the resource key
     * @return the text; a missing key throws MissingResourceException
     */
    public String getString(String key) {
        return bundle.getString(key);
    }
}
