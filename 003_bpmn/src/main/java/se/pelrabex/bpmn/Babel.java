/*
 * Keeps one shared instance that maps message keys to text from the BPMNStrings bundles. It picks
 * the Swedish bundle for any "sv" locale and the base bundle for every other locale.
 */
package se.pelrabex.bpmn;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Language strings for the BPMN plugin, loaded from the BPMNStrings resource
 * bundle.
 * 
 */
public class Babel {

	private static Babel instance = new Babel();

	private ResourceBundle english = ResourceBundle.getBundle(
			"BPMNStrings", new Locale("", ""));
	private ResourceBundle swedish = ResourceBundle.getBundle("BPMNStrings",
			new Locale("sv", ""));
	private ResourceBundle currentBundle;

	public static Babel getInstance() {
		return instance;
	}

	/**
	 * Both bundle fields are initialised before this body runs, so setLocale has a bundle to pick;
	 * the default locale is read only once, here.
	 */
	private Babel() {
		setLocale(Locale.getDefault());
	}

	public void setLocale(Locale locale) {
		if (locale.getLanguage().equals("sv")) {
			currentBundle = swedish;
		} else {
			currentBundle = english;
		}
	}

	public String getString(String string) {
		return currentBundle.getString(string);
	}

	public String getString(String string, Locale locale) {
		ResourceBundle rb = english;
		if (locale.getLanguage().equals("sv")) {
			rb = swedish;
		}
		return rb.getString(string);
	}

}
