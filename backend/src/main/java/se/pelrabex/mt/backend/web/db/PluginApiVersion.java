package se.pelrabex.mt.backend.web.db;

import java.util.Objects;

/**
 * A plug-in API version, written "major.minor". Longer versions, such as a server version
 * "2026.1.3", are read by their first two numbers.
 */
public final class PluginApiVersion implements Comparable<PluginApiVersion> {

    private final int major;
    private final int minor;

    public PluginApiVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * @throws IllegalArgumentException when the text does not start with dot-separated numbers
     */
    public PluginApiVersion(String version) {
        int[] parts = VersionNumbers.parse(version, 2);
        this.major = parts[0];
        this.minor = parts[1];
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /**
     * True when this version is at least the minimum and below the exclusive maximum.
     */
    public boolean isCompatible(PluginApiVersion minimum, PluginApiVersion maximumExclusive) {
        return compareTo(minimum) >= 0 && compareTo(maximumExclusive) < 0;
    }

    @Override
    public int compareTo(PluginApiVersion other) {
        int result = Integer.compare(major, other.major);
        return result != 0 ? result : Integer.compare(minor, other.minor);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PluginApiVersion other && compareTo(other) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor);
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
