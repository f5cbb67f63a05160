package se.pelrabex.mt.server;

import java.security.SecureRandom;

/**
 * Random strings for tokens.
 */
public class RandomStringUtils {

    private static final String ALPHANUMERIC =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomStringUtils() {
    }

    /**
     * @param count Number of characters
     * @return A string of count characters, each picked at random from A-Z, a-z and 0-9
     */
    public static String randomAlphanumeric(int count) {
        if (count < 0) {
            throw new IllegalArgumentException("Negative length " + count);
        }
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            sb.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }
}
