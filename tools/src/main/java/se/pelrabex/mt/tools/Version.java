package se.pelrabex.mt.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A dotted version number such as "5", "5.2" or "5.2.14", optionally followed by a beta or
 * release candidate qualifier such as "5.3.0 Beta 2", "5.3.0-beta2" or "5.3.0 RC1". Missing parts
 * count as 0, so "1" and "1.0" are equal. A release is newer than its release candidates, which
 * are newer than its betas.
 */
public final class Version implements Comparable<Version> {

    private static final Pattern FORMAT = Pattern.compile(
            "(\\d+(?:\\.\\d+)*)\\s*(?:[-_ ]?\\s*(beta|rc)\\s*[-_ ]?\\s*(\\d*))?.*",
            Pattern.CASE_INSENSITIVE);

    private final String text;
    private final int[] parts;
    private final int beta;
    private final int rc;

    private Version(String text, int[] parts, int beta, int rc) {
        this.text = text;
        this.parts = parts;
        this.beta = beta;
        this.rc = rc;
    }

    /**
     * @return the version, or null when the text is null or does not start with a number
     */
    public static Version valueOf(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        Matcher m = FORMAT.matcher(trimmed);
        if (!m.matches()) {
            return null;
        }
        String[] numbers = m.group(1).split("\\.");
        List<Integer> values = new ArrayList<>();
        try {
            for (String number : numbers) {
                values.add(Integer.parseInt(number));
            }
        } catch (NumberFormatException ex) {
            return null;
        }
        int beta = 0;
        int rc = 0;
        if (m.group(2) != null) {
            int number = m.group(3).isEmpty() ? 1 : Integer.parseInt(m.group(3));
            if (m.group(2).toLowerCase(Locale.ROOT).startsWith("r")) {
                rc = number;
            } else {
                beta = number;
            }
        }
        int[] parts = values.stream().mapToInt(Integer::intValue).toArray();
        return new Version(trimmed, parts, beta, rc);
    }

    public int getMajor() {
        return getPart(0);
    }

    public int getMinor() {
        return getPart(1);
    }

    /**
     * @return the number at the given position (0 is major), or 0 when the version has fewer parts
     */
    public int getPart(int index) {
        return index < parts.length ? parts[index] : 0;
    }

    public boolean isBeta() {
        return beta > 0;
    }

    /**
     * @return the beta number, or 0 when this is not a beta
     */
    public int getBetaNumber() {
        return beta;
    }

    public boolean isRc() {
        return rc > 0;
    }

    /**
     * @return the release candidate number, or 0 when this is not a release candidate
     */
    public int getRcNumber() {
        return rc;
    }

    @Override
    public int compareTo(Version other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int c = Integer.compare(getPart(i), other.getPart(i));
            if (c != 0) {
                return c;
            }
        }
        int c = Integer.compare(stage(), other.stage());
        if (c != 0) {
            return c;
        }
        return isBeta() ? Integer.compare(beta, other.beta) : Integer.compare(rc, other.rc);
    }

    /**
     * 0 for a beta, 1 for a release candidate, 2 for a release.
     */
    private int stage() {
        return isBeta() ? 0 : isRc() ? 1 : 2;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Version && compareTo((Version) obj) == 0;
    }

    @Override
    public int hashCode() {
        int length = parts.length;
        while (length > 0 && parts[length - 1] == 0) {
            length--;
        }
        return 31 * Arrays.hashCode(Arrays.copyOf(parts, length)) + 7 * beta + rc;
    }

    /**
     * @return the text the version was read from
     */
    @Override
    public String toString() {
        return text;
    }
}
