/*
 * Value object that pairs a hash string with the FileHashAlgorithm that produced it; equals
 * requires both to match.
 */
package se.pelrabex.launcher.common.hash;

import java.util.Objects;

public class FileHash {

    private final String hash;
    private final FileHashAlgorithm algorithm;

    public FileHash(FileHashAlgorithm algorithm, String hash) {
        // Neither argument is checked, so a null or malformed hash string is stored as given.
        this.hash = hash;
        this.algorithm = algorithm;
    }

    public String getHash() {
        return hash;
    }

    public FileHashAlgorithm getAlgorithm() {
        return algorithm;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // hashCode uses only the hash text. Objects that are equal under equals share that text,
        // so the contract holds, and the same text under different algorithms only collides.
        hash = 89 * hash + Objects.hashCode(this.hash);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FileHash other = (FileHash) obj;
        if (!Objects.equals(this.hash, other.hash)) {
            return false;
        }
        if (!Objects.equals(this.algorithm, other.algorithm)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "FileHash{"
                + "hash=" + hash
                + ", algorithm=" + algorithm
                + '}';
    }
}
