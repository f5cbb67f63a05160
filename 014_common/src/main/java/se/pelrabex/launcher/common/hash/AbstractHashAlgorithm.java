/*
 * Turns a named java.security digest algorithm into lowercase hex strings and checks strings
 * against that form. Subclasses take a fresh MessageDigest from createDigest for each hash and
 * feed it bytes. They then pass it to toString, which finishes the digest and renders it.
 */
package se.pelrabex.launcher.common.hash;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public abstract class AbstractHashAlgorithm {

    /**
     * Matches exactly 64 lowercase hex characters, which is what a 32-byte digest renders to;
     * uppercase text or any other length fails validate.
     */
    private static final Pattern HASH_PATTERN = Pattern.compile("[0-9a-f]{64}");

    protected final String algorithm;

    protected AbstractHashAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public boolean validate(String hash) {
        return HASH_PATTERN.matcher(hash).matches();
    }

    public String toString(MessageDigest digest) {

        byte[] hash = digest.digest();

        //convert the byte to hex format
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < hash.length; i++) {
            // Masking with 0xff stops negative bytes from sign-extending: byte -1 gives "ff",
            // while byte 10 gives "a", which the padding below turns into "0a".
            String hex = Integer.toHexString(0xff & hash[i]);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }

        return hexString.toString();
    }

    protected MessageDigest createDigest() {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(String.format("'%s' is missing", algorithm));
        }
    }

    protected String createHashString(Path file) throws IOException {
        MessageDigest digest = createDigest();
        // Loads the whole file into memory before hashing it.
        byte[] content = Files.readAllBytes(file);
        digest.update(content);
        return toString(digest);

    }
}
