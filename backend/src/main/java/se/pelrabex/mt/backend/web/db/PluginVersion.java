/*
 * A four-number plug-in version, parsed from text through VersionNumbers.parse and ordered number
 * by number. equals is defined through compareTo, and hashCode uses the same four fields, so equal
 * versions also hash alike.
 */
package se.pelrabex.mt.backend.web.db;

import java.util.Objects;

/**
 * A plug-in version of four numbers, written "1.2.3.4". Missing trailing numbers read as 0.
 */
public final class PluginVersion implements Comparable<PluginVersion> {

    private final int first;
    private final int second;
    private final int third;
    private final int fourth;

    public PluginVersion(int first, int second, int third, int fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * @throws IllegalArgumentException when the text is not up to four dot-separated numbers
     */
    public PluginVersion(String version) {
        int[] parts = VersionNumbers.parse(version, 4);
        this.first = parts[0];
        this.second = parts[1];
        this.third = parts[2];
        this.fourth = parts[3];
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    public int getThird() {
        return third;
    }

    public int getFourth() {
        return fourth;
    }

    @Override
    public int compareTo(PluginVersion other) {
        int result = Integer.compare(first, other.first);
        if (result == 0) {
            result = Integer.compare(second, other.second);
        }
        if (result == 0) {
            result = Integer.compare(third, other.third);
        }
        if (result == 0) {
            result = Integer.compare(fourth, other.fourth);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PluginVersion other && compareTo(other) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second, third, fourth);
    }

    @Override
    public String toString() {
        return first + "." + second + "." + third + "." + fourth;
    }
}
