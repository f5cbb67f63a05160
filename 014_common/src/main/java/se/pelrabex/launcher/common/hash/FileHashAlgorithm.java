/*
 * Hashes a file's raw bytes, read fully into memory, with a named digest algorithm and wraps the
 * hex result in a FileHash that refers back to this instance. Instances compare equal by algorithm
 * name.
 */
package se.pelrabex.launcher.common.hash;

import java.io.IOException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Objects;

public class FileHashAlgorithm extends AbstractHashAlgorithm {

    public FileHashAlgorithm(String algorithm) {
        super(algorithm);
        // Fails fast: an unknown algorithm name throws RuntimeException during construction.
        createDigest(); // check algorithm existence
    }

    public FileHash createHash(Path file) throws IOException {
        return new FileHash(this, super.createHashString(file));
    }

    @Override
    public final MessageDigest createDigest() {
        return super.createDigest();
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 71 * hash + Objects.hashCode(algorithm);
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
        final FileHashAlgorithm other = (FileHashAlgorithm) obj;
        if (!Objects.equals(algorithm, other.algorithm)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "FileHashAlgorithm{" + getAlgorithm() + '}';
    }

}
