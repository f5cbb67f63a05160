package se.pelrabex.mt.tools.text;

import java.nio.charset.StandardCharsets;

/**
 * Base64 (RFC 4648 alphabet) for binary data stored in XML. Encoded text is broken into lines of
 * 76 characters; decoding ignores white space.
 */
public final class Base64 {

    private static final int LINE_LENGTH = 76;

    private Base64() {
    }

    public static String encodeBytes(byte[] data) {
        return java.util.Base64.getMimeEncoder(LINE_LENGTH, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(data);
    }

    /**
     * @throws IllegalArgumentException when the text holds characters outside the Base64 alphabet
     */
    public static byte[] decode(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        return java.util.Base64.getDecoder().decode(sb.toString());
    }
}
