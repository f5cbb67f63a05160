/*
 * Checked exception tagged with a Type whose message is looked up in the i18n resource bundle by
 * that type's key, so callers branch on getType rather than on the localized text.
 */
package se.pelrabex.mt.activation;

import java.util.ResourceBundle;

public class ValidationException extends Exception {

	private static final ResourceBundle bundle = ResourceBundle.getBundle("i18n");
	private final Type type;

	public static enum Type {
		CORRUPT_ACTIVATION_FILE ("corruptActivationFile"),
		NO_ACTIVATION_FOUND ("noActivationFound"),
		ACTIVATION_HAS_EXPIRED ("activationHasExpired"),
		WRONG_USERNAME ("wrongUserName"),
		WRONG_NIC ("wrongNic"),
		ACTIVATION_REMOVED ("activationRemoved"),
		PARSE_PLUGINS_FAILED ("parsePluginsFailed"),
		INVALID_PLUGINS_SIGNATURE ("invalidPluginsSignature"),
		WRONG_PRODUCT ("wrongProduct");

		final String key;

		Type(String key) {
			this.key = key;
		}

		@Override
		public String toString() {
			// ResourceBundle.getString throws MissingResourceException if the key is absent from
			// the bundle, which is loaded once when the class initialises.
			return bundle.getString(key);
		}
	}

	public ValidationException(Type type, Throwable cause) {
		super(type.toString(), cause);
		this.type = type;
	}

	public ValidationException(Type type) {
		super(type.toString());
		this.type = type;
	}

	public Type getType() {
		return type;
	}
}
