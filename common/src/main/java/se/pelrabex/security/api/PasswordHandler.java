package se.pelrabex.security.api;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import se.pelrabex.security.Salt;

/**
 * Hashes and checks passwords and keys with a salted, iterated key derivation function.
 * <p>
 * Hash versions: 2 is PBKDF2 with HMAC-SHA256, 210000 iterations and a 256 bit result, over a
 * 16 byte random salt; the hash is stored as Base64.
 */
public final class PasswordHandler {

    private static final Logger LOG = Logger.getLogger(PasswordHandler.class.getName());
    private static final int VERSION_2 = 2;
    private static final String V2_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int V2_ITERATIONS = 210_000;
    private static final int V2_KEY_BITS = 256;

    private PasswordHandler() {
    }

    /**
     * Hashes the password with a new random salt, using the password's hash version.
     *
     * @return the hash, or empty when the hash version is not supported or hashing fails
     */
    public static Optional<HashedPassword> createNewHash(UnhashedPassword password) {
        return hash(password.password(), Salt.random(), password.hashVersion());
    }

    /**
     * Checks a password against a stored hash, hashing it the way the stored hash was made. When
     * it matches and the password asks for another hash version than the stored one, a new hash
     * in that version is returned so the caller can store it.
     */
    public static PasswordCheckResult checkPassword(UnhashedPassword actual, HashedPassword expected) {
        if (actual == null || expected == null || actual.password() == null || expected.hash() == null
                || expected.salt() == null) {
            return new PasswordCheckResult(false, null);
        }
        Optional<HashedPassword> computed = hash(actual.password(), expected.salt(), expected.hashVersion());
        if (computed.isEmpty()) {
            return new PasswordCheckResult(false, null);
        }
        byte[] a = computed.get().hash().getBytes(StandardCharsets.US_ASCII);
        byte[] b = expected.hash().getBytes(StandardCharsets.US_ASCII);
        if (!MessageDigest.isEqual(a, b)) {
            return new PasswordCheckResult(false, null);
        }
        if (actual.hashVersion() != expected.hashVersion()) {
            Optional<HashedPassword> upgraded = createNewHash(actual);
            if (upgraded.isPresent()) {
                return new PasswordCheckResult(true, upgraded.get());
            }
        }
        return new PasswordCheckResult(true, expected);
    }

    private static Optional<HashedPassword> hash(String password, Salt salt, int version) {
        if (password == null) {
            return Optional.empty();
        }
        if (version != VERSION_2) {
            LOG.log(Level.WARNING, "Unsupported password hash version {0}", version);
            return Optional.empty();
        }
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), V2_ITERATIONS, V2_KEY_BITS);
        try {
            byte[] hash = SecretKeyFactory.getInstance(V2_ALGORITHM).generateSecret(spec).getEncoded();
            return Optional.of(new HashedPassword(Base64.getEncoder().encodeToString(hash), salt, version));
        } catch (GeneralSecurityException ex) {
            LOG.log(Level.SEVERE, "Password hashing failed", ex);
            return Optional.empty();
        } finally {
            spec.clearPassword();
        }
    }
}
