/*
 * Generates a fresh API key for ApiKeyStore to save. generate draws 64 random bytes, encodes them
 * as unpadded URL-safe Base64 and hashes that text through PasswordHandler at hash version 2. The
 * record carries the plaintext together with the hash, salt and version, a fixed application name,
 * ACTIVE status and an expiry fifty years ahead.
 */
package se.pelrabex.mt.server.installer;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Base64;

import se.pelrabex.security.api.HashedPassword;
import se.pelrabex.security.api.PasswordHandler;
import se.pelrabex.security.api.UnhashedPassword;

/**
 * This class generates the API key components and ApiKeyStore saves it to the database.
 */
public record ApiKey(
		String applicationName, String fingerprint, String apiKey, String plainTextApiKey, String salt, int hashVersion,
		LocalDateTime expiresAt, String status) {

	private static final SecureRandom RAND = new SecureRandom();

	public static void main(String[] args) throws Exception {
		ApiKey key = generate();

		System.out.println(key);

	}

	public static ApiKey generate() {
		byte[] k = new byte[64];
		RAND.nextBytes(k);

		String plainTextApiKey = Base64.getUrlEncoder().withoutPadding().encodeToString(k);

		LocalDateTime expiresAt = LocalDateTime.now().plusYears(50);
		String status = "ACTIVE";
		String applicationName = "2c8 Live";

		// The fingerprint is the first ten characters of the plaintext key; 64 bytes encode to 86
		// characters without padding, so the substring always fits.
		var fingerPrint = plainTextApiKey.substring(0, 10);
		UnhashedPassword pw = new UnhashedPassword(plainTextApiKey, 2);
		HashedPassword p = PasswordHandler.createNewHash(pw)
				.orElseThrow(() -> new RuntimeException("Failed to create hash, version: " + 2));
		String passwordHash = p.hash();
		String salt = p.salt().toBase64();
		int hashVersion = p.hashVersion();

		return new ApiKey(applicationName, fingerPrint, passwordHash, plainTextApiKey, salt, hashVersion, expiresAt,
				status);
	}

}
