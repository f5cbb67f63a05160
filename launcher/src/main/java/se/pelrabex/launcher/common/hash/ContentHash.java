/*
 * Value object pairing a hash string with the algorithm that produced it; two instances are equal
 * only when both parts match.
 */
package se.pelrabex.launcher.common.hash;

import java.util.Objects;

/**
 * A hex hash of a jar's content paired with the algorithm that produced it.
 */
public class ContentHash {

    private final String hash;
    private final ContentHashAlgorithm algorithm;

    public ContentHash(ContentHashAlgorithm algorithm, String hash) {
        this.hash = hash;
        this.algorithm = algorithm;
    }

    public String getHash() {
        return hash;
    }

    public ContentHashAlgorithm getAlgorithm() {
        return algorithm;
    }

    @Override
    public int hashCode() {
        // Hashing only the string still agrees with equals, since equal objects have equal
        // strings; the same string under two algorithms just lands in the same bucket.
        return Objects.hashCode(hash);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final ContentHash other = (ContentHash) obj;
        return Objects.equals(hash, other.hash) && Objects.equals(algorithm, other.algorithm);
    }

    @Override
    public String toString() {
        return "ContentHash{hash=" + hash + ", algorithm=" + algorithm + '}';
    }
}
