package se.pelrabex.security;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

/**
 * Random bytes mixed into a password hash so equal passwords get different hashes. Stored as
 * Base64 text beside the hash.
 */
public final class Salt {

    private static final int LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] bytes;

    private Salt(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    /**
     * @return a new random salt
     */
    public static Salt random() {
        byte[] bytes = new byte[LENGTH];
        RANDOM.nextBytes(bytes);
        return new Salt(bytes);
    }

    /**
     * @throws IllegalArgumentException when the text is not Base64
     */
    public static Salt fromBase64(String text) {
        return new Salt(Base64.getDecoder().decode(text.trim()));
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Salt && Arrays.equals(bytes, ((Salt) obj).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
