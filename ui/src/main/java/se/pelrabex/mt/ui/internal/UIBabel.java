package se.pelrabex.mt.ui.internal;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Translations for the texts of the UI widget library, read from the UITranslations bundle in
 * the default locale.
 */
public class UIBabel {

    private static final UIBabel instance = new UIBabel();

    private final ResourceBundle bundle;

    private UIBabel() {
        bundle = ResourceBundle.getBundle("UITranslations", Locale.getDefault());
    }

    public static UIBabel getInstance() {
        return instance;
    }

    /**
     * An unknown key throws MissingResourceException.
     */
    public String getString(String key) {
        return bundle.getString(key);
    }
}
