package se.pelrabex.mt.web.beans.pojos;

import java.io.Serializable;

/**
 * Version of the client plugin API, such as "3.2". Ordered like PluginVersion.
 */
public class PluginApiVersion implements Serializable, Comparable<PluginApiVersion> {

    private final String version;

    public PluginApiVersion(String version) {
        this.version = version == null ? "" : version.trim();
    }

    /**
     * @param min Lowest supported API version, inclusive; empty or null means no lower bound
     * @param maxExclusive First unsupported API version; empty or null means no upper bound
     * @return True if this API version lies in [min, maxExclusive)
     */
    public boolean isCompatible(PluginApiVersion min, PluginApiVersion maxExclusive) {
        if (min != null && !min.version.isEmpty() && compareTo(min) < 0) {
            return false;
        }
        return maxExclusive == null || maxExclusive.version.isEmpty() || compareTo(maxExclusive) < 0;
    }

    @Override
    public int compareTo(PluginApiVersion other) {
        return PluginVersion.compare(version, other.version);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PluginApiVersion && compareTo((PluginApiVersion) obj) == 0;
    }

    @Override
    public int hashCode() {
        return new PluginVersion(version).hashCode();
    }

    @Override
    public String toString() {
        return version;
    }
}
