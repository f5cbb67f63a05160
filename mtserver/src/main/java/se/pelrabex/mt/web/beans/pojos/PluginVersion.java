/*
 * Orders plugin version strings by their numeric dotted parts and then by qualifier, and keeps
 * equals and hashCode consistent with that order. The static compare works on raw strings so that
 * PluginApiVersion can apply the same rules to its own strings.
 */
package se.pelrabex.mt.web.beans.pojos;

import java.io.Serializable;

/**
 * Version of an installed plugin, such as "1.4.2" or "2.0.0-beta1". Versions are ordered by
 * their dot separated numbers, compared as numbers; at equal numbers a version with a qualifier
 * ("-beta1") comes before the one without.
 */
public class PluginVersion implements Serializable, Comparable<PluginVersion> {

    private final String version;

    public PluginVersion(String version) {
        // A null version becomes "", which has no numeric parts and so compares equal to "0".
        this.version = version == null ? "" : version.trim();
    }

    @Override
    public int compareTo(PluginVersion other) {
        return compare(version, other.version);
    }

    /**
     * Compares two dotted version strings as described for the class.
     */
    static int compare(String a, String b) {
        String[] qa = splitQualifier(a);
        String[] qb = splitQualifier(b);
        // An empty number part gives no elements, and the loop treats every missing part as 0, so
        // "1.2" equals "1.2.0".
        String[] pa = qa[0].isEmpty() ? new String[0] : qa[0].split("\\.");
        String[] pb = qb[0].isEmpty() ? new String[0] : qb[0].split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // A part that is not a number counts as 0, so "1.x" equals "1.0".
            long na = i < pa.length ? number(pa[i]) : 0;
            long nb = i < pb.length ? number(pb[i]) : 0;
            if (na != nb) {
                return Long.compare(na, nb);
            }
        }
        // A version without a qualifier ranks after one with a qualifier: "2.0.0" > "2.0.0-beta1".
        // Two qualifiers compare as plain strings, so "beta10" sorts before "beta2".
        if (qa[1] == null) {
            return qb[1] == null ? 0 : 1;
        }
        if (qb[1] == null) {
            return -1;
        }
        return qa[1].compareTo(qb[1]);
    }

    private static String[] splitQualifier(String v) {
        // Only the first '-' splits, so "1.0-rc-1" has the qualifier "rc-1".
        int idx = v.indexOf('-');
        return idx < 0 ? new String[]{v, null} : new String[]{v.substring(0, idx), v.substring(idx + 1)};
    }

    private static long number(String part) {
        try {
            return Long.parseLong(part.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PluginVersion && compareTo((PluginVersion) obj) == 0;
    }

    @Override
    public int hashCode() {
        String[] q = splitQualifier(version);
        String[] p = q[0].isEmpty() ? new String[0] : q[0].split("\\.");
        int n = p.length;
        // Trailing zero parts are dropped so that "1.2" and "1.2.0", which compare equal, also
        // hash equal.
        while (n > 0 && number(p[n - 1]) == 0) {
            n--;
        }
        int h = q[1] == null ? 0 : q[1].hashCode();
        for (int i = 0; i < n; i++) {
            h = 31 * h + Long.hashCode(number(p[i]));
        }
        return h;
    }

    @Override
    public String toString() {
        return version;
    }
}
