/*
 * Parses "major.minor" strings into comparable values and decides whether a file of one version
 * can be read by a reader of another: same major, minor not above the reader's.
 */
package se.pelrabex.launcher.common;

/**
 * A "major.minor" format version. A reader of version X reads files of the same major version
 * that are not newer than X.
 */
public final class Version implements Comparable<Version> {

    private final int major;
    private final int minor;

    private Version(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public static Version parseVersion(String version) {
        // A missing minor counts as 0, so "3" equals "3.0"; parts after the second are ignored,
        // and a non-numeric part throws NumberFormatException.
        String[] parts = version.trim().split("\\.");
        int major = Integer.parseInt(parts[0]);
        int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        return new Version(major, minor);
    }

    public boolean isCompatible(Version other) {
        // Here this is the reader and other is the file: 2.3 accepts 2.0 up to 2.3, but not 2.4 or
        // 3.0.
        return other.major == major && other.compareTo(this) <= 0;
    }

    @Override
    public int compareTo(Version other) {
        return major != other.major ? Integer.compare(major, other.major) : Integer.compare(minor, other.minor);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Version other && other.major == major && other.minor == minor;
    }

    @Override
    public int hashCode() {
        return 31 * major + minor;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
