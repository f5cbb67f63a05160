package se.pelrabex.security.api;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.Normalizer;
import java.util.Base64;
import java.util.Locale;

/**
 * Reads RSA keys from their stored text form and normalizes identifiers such as e-mail
 * addresses.
 */
public final class Security {

    private Security() {
    }

    /**
     * Reads a public key from Base64 X.509 data. PEM markers and white space are ignored.
     *
     * @throws IllegalArgumentException when the text is not such a key
     */
    public static PublicKey getPublicKey(String keyData) {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decode(keyData)));
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException("Not an RSA public key", ex);
        }
    }

    /**
     * Reads a private key from Base64 PKCS#8 data. PEM markers and white space are ignored.
     *
     * @throws IllegalArgumentException when the text is not such a key
     */
    public static PrivateKey getPrivateKey(String keyData) {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(decode(keyData)));
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException("Not an RSA private key", ex);
        }
    }

    /**
     * Unicode-normalized (NFKC), trimmed and lower-cased text, so that two spellings of the same
     * address compare equal. Null stays null.
     */
    public static String normalizeAndTrim(String text) {
        if (text == null) {
            return null;
        }
        return Normalizer.normalize(text, Normalizer.Form.NFKC).trim().toLowerCase(Locale.ROOT);
    }

    private static byte[] decode(String keyData) {
        if (keyData == null) {
            throw new IllegalArgumentException("No key data");
        }
        String base64 = keyData.replaceAll("-----(BEGIN|END)[A-Z ]*-----", "").replaceAll("\\s", "");
        return Base64.getDecoder().decode(base64);
    }
}
