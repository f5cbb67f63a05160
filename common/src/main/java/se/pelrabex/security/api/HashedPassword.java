package se.pelrabex.security.api;

import se.pelrabex.security.Salt;

/**
 * A password hash (Base64) with the salt and the hash version it was made with.
 */
public record HashedPassword(String hash, Salt salt, int hashVersion) {
}
