package se.pelrabex.versionbumper.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A server version "MAJOR.MINOR.UPDATE" or "MAJOR.MINOR-uUPDATE", optionally followed by a
 * "-qualifier". The text form is the text it was parsed from.
 */
public final class ServerVersion {

    private static final Pattern FORMAT = Pattern.compile("(\\d+)\\.(\\d+)(?:(?:\\.|-u)(\\d+))?(-.+)?");

    public final int major;
    public final int minor;
    public final int update;
    private final String text;

    private ServerVersion(int major, int minor, int update, String text) {
        this.major = major;
        this.minor = minor;
        this.update = update;
        this.text = text;
    }

    /**
     * A missing update number reads as 0.
     *
     * @throws IllegalArgumentException if the text is not a server version.
     */
    public static ServerVersion valueOf(String text) {
        Matcher m = text == null ? null : FORMAT.matcher(text.trim());
        if (m == null || !m.matches()) {
            throw new IllegalArgumentException("Not a server version: " + text);
        }
        int update = m.group(3) != null ? Integer.parseInt(m.group(3)) : 0;
        return new ServerVersion(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), update, text.trim());
    }

    @Override
    public String toString() {
        return text;
    }
}
