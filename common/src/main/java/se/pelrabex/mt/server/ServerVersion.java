package se.pelrabex.mt.server;

import java.io.Serializable;

/**
 * Server version MAJOR.MINOR.UPDATE, with BETA and RC numbers for test builds (0 means not a
 * beta or not a release candidate). The text form is "MAJOR.MINOR.UPDATE", followed by
 * "-betaN" and/or "-rcN" when those are set; fromString reads the same form back.
 */
public class ServerVersion implements Serializable, Comparable<ServerVersion> {

    private final int major;
    private final int minor;
    private final int update;
    private final int beta;
    private final int rc;

    public ServerVersion(int major, int minor, int update) {
        this(major, minor, update, 0, 0);
    }

    public ServerVersion(int major, int minor, int update, int beta, int rc) {
        this.major = major;
        this.minor = minor;
        this.update = update;
        this.beta = beta;
        this.rc = rc;
    }

    /**
     * Parses "MAJOR[.MINOR[.UPDATE]][-betaN][-rcN]". Missing parts are 0.
     *
     * @throws IllegalArgumentException if the text is null or not in that form
     */
    public static ServerVersion fromString(String text) {
        if (text == null) {
            throw new IllegalArgumentException("No version");
        }
        String s = text.trim();
        int beta = 0;
        int rc = 0;
        int idx = s.indexOf("-rc");
        if (idx >= 0) {
            rc = parse(s.substring(idx + 3), text);
            s = s.substring(0, idx);
        }
        idx = s.indexOf("-beta");
        if (idx >= 0) {
            beta = parse(s.substring(idx + 5), text);
            s = s.substring(0, idx);
        }
        String[] parts = s.split("\\.");
        if (parts.length == 0 || parts.length > 3) {
            throw new IllegalArgumentException("Not a server version: " + text);
        }
        int major = parse(parts[0], text);
        int minor = parts.length > 1 ? parse(parts[1], text) : 0;
        int update = parts.length > 2 ? parse(parts[2], text) : 0;
        return new ServerVersion(major, minor, update, beta, rc);
    }

    private static int parse(String part, String text) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Not a server version: " + text, ex);
        }
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getUpdate() {
        return update;
    }

    public int getBeta() {
        return beta;
    }

    public int getRc() {
        return rc;
    }

    /**
     * A client and a server can talk to each other when their major and minor versions match;
     * updates within one minor version keep the service interfaces.
     */
    public boolean isCompatibleWith(ServerVersion other) {
        return other != null && major == other.major && minor == other.minor;
    }

    /**
     * Orders by major, minor and update. A beta or release candidate comes before the release it
     * leads to (beta before rc before release).
     */
    @Override
    public int compareTo(ServerVersion o) {
        int c = Integer.compare(major, o.major);
        if (c == 0) {
            c = Integer.compare(minor, o.minor);
        }
        if (c == 0) {
            c = Integer.compare(update, o.update);
        }
        if (c == 0) {
            c = Integer.compare(stage(), o.stage());
        }
        if (c == 0) {
            c = Integer.compare(beta, o.beta);
        }
        if (c == 0) {
            c = Integer.compare(rc, o.rc);
        }
        return c;
    }

    // 0 for a beta, 1 for a release candidate, 2 for a release
    private int stage() {
        if (beta > 0) {
            return 0;
        }
        return rc > 0 ? 1 : 2;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ServerVersion)) {
            return false;
        }
        return compareTo((ServerVersion) obj) == 0;
    }

    @Override
    public int hashCode() {
        return ((((major * 31) + minor) * 31 + update) * 31 + beta) * 31 + rc;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(major).append('.').append(minor).append('.').append(update);
        if (beta > 0) {
            sb.append("-beta").append(beta);
        }
        if (rc > 0) {
            sb.append("-rc").append(rc);
        }
        return sb.toString();
    }
}
