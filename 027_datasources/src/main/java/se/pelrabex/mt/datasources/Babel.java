package se.pelrabex.mt.datasources;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Provides easy access to localized texts.
 */
public final class Babel {

	/**
	 * Created when the class loads, so the current locale is the JVM default at that moment. Later
	 * changes to the default locale are not followed.
	 */
	private static Babel instance = new Babel();

	private ResourceBundle english = ResourceBundle.getBundle("Strings",
			new Locale("", ""));
	private ResourceBundle swedish = ResourceBundle.getBundle("Strings",
			new Locale("sv", ""));
	private ResourceBundle currentBundle;
	private Locale currentLocale;

	public static Babel getInstance() {
		return instance;
	}

	private Babel() {
		setLocale(Locale.getDefault());
	}

	/**
	 * Looks up a localized text in the current locale.
	 *
	 * @param key the resource key
	 * @return the result in English or Swedish.
	 */
	public String getString(String key) {
		// A key missing from the selected bundle throws MissingResourceException.
		return currentBundle.getString(key);
	}

	/**
	 * Looks up a localized text in the given locale.
	 *
	 * @param key the resource key
	 * @param locale the locale to use; Swedish if its language is "sv", otherwise English
	 * @return the result in English or Swedish.
	 */
	public String getString(String key, Locale locale) {
		ResourceBundle b = english;
		if (locale.getLanguage().equals("sv")) {
			b = swedish;
		}
		return b.getString(key);
	}

	public Locale getLocale() {
		return currentLocale;
	}

	/**
	 * Only the language is compared. Any "sv" locale selects Swedish, and every other language
	 * selects English.
	 */
	public void setLocale(Locale locale) {
		currentLocale = locale;
		if (locale.getLanguage().equals("sv")) {
			currentBundle = swedish;
		} else {
			currentBundle = english;
		}
	}
}
