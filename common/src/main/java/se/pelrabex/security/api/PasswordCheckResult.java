package se.pelrabex.security.api;

/**
 * The outcome of a password check. When the check succeeds, {@code hashedPassword} is the hash
 * to keep: the stored one, or a new one when the password asked for a newer hash version.
 */
public record PasswordCheckResult(boolean ok, HashedPassword hashedPassword) {
}
