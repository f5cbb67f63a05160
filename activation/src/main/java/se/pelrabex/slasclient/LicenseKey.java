package se.pelrabex.slasclient;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A licence key as the user types it: four groups of four letters or digits and a group of two
 * that tells the licence type, joined by dashes, for example "ABCD-1234-EFGH-5678-01". Letters are
 * taken in either case. Only the form is checked here; whether the key exists is for the licence
 * server to say.
 */
public class LicenseKey {

    private static final Pattern FORMAT =
            Pattern.compile("[0-9A-Z]{4}-[0-9A-Z]{4}-[0-9A-Z]{4}-[0-9A-Z]{4}-[0-9A-Z]{2}");

    private final String key;
    private final LicenseType type;

    /**
     * @throws IllegalArgumentException when the key is not well formed
     */
    public LicenseKey(String key) {
        if (!isValid(key)) {
            throw new IllegalArgumentException("Invalid license key '" + key + "'");
        }
        this.key = normalize(key);
        this.type = LicenseType.fromCode(this.key.substring(this.key.lastIndexOf('-') + 1));
    }

    /**
     * @return whether the key is well formed and of a known licence type; false for null
     */
    public static boolean isValid(String key) {
        if (key == null) {
            return false;
        }
        String normalized = normalize(key);
        return FORMAT.matcher(normalized).matches()
                && LicenseType.fromCode(normalized.substring(normalized.lastIndexOf('-') + 1)) != null;
    }

    public LicenseType getType() {
        return type;
    }

    private static String normalize(String key) {
        return key.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * @return the key in upper case, without surrounding blanks
     */
    @Override
    public String toString() {
        return key;
    }
}
