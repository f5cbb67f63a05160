package se.pelrabex.mt.infomodeling;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Process-wide holder of the current locale and its "Strings" bundle.
 */
public final class Babel {

	private static Babel instance = new Babel();

	/**
	 * Return an instance of this class. Ensures only one instance is used
	 * 
	 * @return an instance of this class.
	 */
	public static Babel getInstance() {
		return instance;
	}

	private ResourceBundle english;
	private ResourceBundle swedish;

	private ResourceBundle currentBundle;
	private Locale currentLocale;

	private Babel() {
		english = ResourceBundle.getBundle("Strings", new Locale("", ""));
		swedish = ResourceBundle.getBundle("Strings", new Locale("sv", ""));
		// Runs after both bundles are loaded, because setLocale only picks one of them.
		setLocale(Locale.getDefault());
	}

	/**
	 * Return a string corresponding to the input key in the current locale.
	 * 
	 * @param key
	 *            the key of the string to be returned
	 * @return the corresponding string
	 */
	public String getString(final String key) {
		return currentBundle.getString(key);
	}

	/**
	 * Return a string corresponding to the input key in the input locale.
	 * 
	 * @param key
	 *            the key of the string to be returned
	 * @param locale
	 *            the locale to be used
	 * @return the corresponding string
	 */
	public String getString(final String key, final Locale locale) {
		// Only the language part counts: any locale but Swedish gets the base bundle. A null
		// locale throws NullPointerException.
		ResourceBundle b = english;
		if (locale.getLanguage().equals("sv"))
			b = swedish;
		return b.getString(key);
	}

	/**
	 * Return the current locale used to return strings.
	 * 
	 * @return the current locale
	 */
	public Locale getLocale() {
		return this.currentLocale;
	}

	/**
	 * Set the locale to be used to return strings.
	 * 
	 * @param locale
	 *            the new locale to use
	 */
	public void setLocale(final Locale locale) {
		currentLocale = locale;

		// Same rule as getString(key, locale), so both lookups agree for the same locale.
		if (locale.getLanguage().equals("sv"))
			currentBundle = swedish;
		else
			currentBundle = english;
	}
}
