package se.pelrabex.versionbumper.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version "MAJOR.MINOR.TINY" or "MAJOR.MINOR-uTINY", optionally followed by a "-qualifier",
 * for example "2026.1.10" or "2026.1-u3". The text form is the text it was parsed from.
 */
public final class Version {

    private static final Pattern FORMAT = Pattern.compile("(\\d+)\\.(\\d+)(?:(?:\\.|-u)(\\d+))?(-.+)?");

    private final int major;
    private final int minor;
    private final int tiny;
    private final String text;

    private Version(int major, int minor, int tiny, String text) {
        this.major = major;
        this.minor = minor;
        this.tiny = tiny;
        this.text = text;
    }

    /**
     * A missing tiny number reads as 0.
     *
     * @throws IllegalArgumentException if the text is null or not a version.
     */
    public static Version parseVersion(String text) {
        Matcher m = text == null ? null : FORMAT.matcher(text.trim());
        if (m == null || !m.matches()) {
            throw new IllegalArgumentException("Not a version: " + text);
        }
        int tiny = m.group(3) != null ? Integer.parseInt(m.group(3)) : 0;
        return new Version(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), tiny, text.trim());
    }

    public int getMajorNumber() {
        return major;
    }

    public int getMinorNumber() {
        return minor;
    }

    public int getTinyNumber() {
        return tiny;
    }

    @Override
    public String toString() {
        return text;
    }
}
