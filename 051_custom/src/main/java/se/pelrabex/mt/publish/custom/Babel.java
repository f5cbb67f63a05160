/*
 * Keeps one shared instance that loads the CustomExportStrings resource bundle, Swedish for Sweden
 * by default, and looks up strings by key in the current locale.
 */
package se.pelrabex.mt.publish.custom;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Localized strings from the CustomExportStrings resource bundle.
 *
 */
public class Babel {
	private static Babel instance = new Babel();
	private ResourceBundle bundle;
	private Locale currentLocale;

	public static Babel getInstance() {
		return instance;
	}

	private Babel() {
		this.setLocale(new Locale("sv", "SE"));
	}

	public Locale getLocale() {
		return currentLocale;
	}

	public void setLocale(final Locale locale) {
		this.currentLocale = locale;
		// Later getString calls read the newly loaded bundle, and an unknown key throws
		// MissingResourceException.
		bundle = ResourceBundle.getBundle("CustomExportStrings", locale);
	}

	public String getString(final String key) {
		return bundle.getString(key);
	}
}
