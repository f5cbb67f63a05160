/*
 * Checks ApiKeyCredential values against stored key records and maps a valid key to a caller named
 * by the record's application UUID, in group "application". Each call first rejects keys that
 * ApiKeyBean reports as blacklisted, then looks in a static in-memory cache of successful results
 * keyed by the raw key. Only on a miss or an expired entry does it load the record, require it to
 * be ACTIVE and unexpired, and verify the key against the stored hash. When verification yields a
 * different hash version, the stored hash is rewritten. The cache is shared by all instances and
 * holds only successes.
 */
package se.pelrabex.mt.backend.web.auth;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.security.enterprise.credential.Credential;
import jakarta.security.enterprise.identitystore.CredentialValidationResult;
import jakarta.security.enterprise.identitystore.IdentityStore;
import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.backend.ejb.beans.ApiKeyBean;
import se.pelrabex.mt.backend.web.auth.credentials.ApiKeyCredential;
import se.pelrabex.mt.backend.web.db.entities.ApiKeyEntity;
import se.pelrabex.security.Salt;
import se.pelrabex.security.api.HashedPassword;
import se.pelrabex.security.api.PasswordCheckResult;
import se.pelrabex.security.api.PasswordHandler;
import se.pelrabex.security.api.UnhashedPassword;

@ApplicationScoped
public class ApiKeyAuthenticationStore implements IdentityStore {

    /**
     * Cache lifetime in milliseconds: 5 × 60 × 1000 = 300000, counted from the moment the entry is
     * put.
     */
    private static final int CACHE_TIMEOUT = 5 * 60 * 1000;
    /**
     * Static and concurrent, so every request thread sees the same entries; an entry is removed
     * only when a later lookup for the same key finds it expired.
     */
    private static final ConcurrentHashMap<String, ApiKeyCacheEntry> cache = new ConcurrentHashMap<>();
    private final Logger logger = Logger.getLogger(ApiKeyAuthenticationStore.class.getName());
    @Inject
    private ApiKeyBean apiKeyBean;
    @Inject
    private HttpServletRequest httpRequest;

    @Override
    public CredentialValidationResult validate(Credential credential) {
        if (credential instanceof ApiKeyCredential) {
            String apiKey = ((ApiKeyCredential) credential).getApiKey();

            // Short-circuit: reject blacklisted (suspended/revoked) keys
            if (apiKeyBean.isBlacklisted(apiKey)) {
                return invalid("Token has been suspended or revoked.");
            }

            // Check cache first
            var cacheEntry = cache.get(apiKey);
            // The blacklist check runs before the cache, so a key suspended after it was cached is
            // refused at once instead of when its entry expires.
            if (cacheEntry != null) {
                if (!cacheEntry.isExpired()) {
                    return cacheEntry.getCredentials();
                } else {
                    // An expired entry is dropped and the key is verified again below; a fresh
                    // success puts it back with a new expiry.
                    cache.remove(apiKey);
                }
            }

            ApiKeyValidation apiKeyValidation;
            // Any exception from the lookup, salt decoding or hashing becomes INVALID_RESULT, so a
            // failing database call fails this login instead of propagating.
            try {
                apiKeyValidation = validateApiKey(apiKey);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception during validation of Api Key: " + e.getMessage(), e);
                return invalid("Token is not valid");
            }

            if (!apiKeyValidation.valid) {
                return invalid("Token is not valid");
            }

            String applicationUuid = apiKeyValidation.uuid;
            // A matching record without a UUID cannot supply a caller principal, so it is refused
            // and not cached.
            if (applicationUuid == null) {
                return invalid("Token is not valid");
            }

            CredentialValidationResult validCredentials = new CredentialValidationResult(applicationUuid, Set.of("application"));

            // Cache successful validations
            cache.put(apiKey, new ApiKeyCacheEntry(validCredentials, CACHE_TIMEOUT));

            return validCredentials;
        }

        return CredentialValidationResult.NOT_VALIDATED_RESULT;
    }

    @Override
    public Set<String> getCallerGroups(CredentialValidationResult validationResult) {
        if (validationResult == null) {
            logger.severe("The validation result is null, cannot get caller groups.");
            return Collections.emptySet();
        }
        return validationResult.getCallerGroups();
    }

    @Override
    public Set<ValidationType> validationTypes() {
        return Set.of(ValidationType.VALIDATE, ValidationType.PROVIDE_GROUPS);
    }

    @Override
    public int priority() {
        return 10;
    }

    private CredentialValidationResult invalid(String message, Object... params) {
        logger.log(Level.SEVERE, message);
        return CredentialValidationResult.INVALID_RESULT;
    }

    /**
     * Returns a valid result only when a record exists, is ACTIVE, expires strictly after now and
     * matches the supplied key's hash; every other path, including a null record, falls through to
     * the invalid default.
     */
    private ApiKeyValidation validateApiKey(String apiKey) throws Exception {
        var apiKeyEntity = apiKeyBean.getApiKeyByApiKey(apiKey);

        if (apiKeyEntity != null) {
            if (apiKeyEntity.getStatus() == ApiKeyEntity.KeyStatus.ACTIVE && apiKeyEntity.getExpiresAt().isAfter(Instant.now())) {
                String expectedPassword = apiKeyEntity.getApiKey();
                int hashVersion = apiKeyEntity.getHashVersion();
                String saltString = apiKeyEntity.getSalt();
                Salt salt = Salt.fromBase64(saltString);
                HashedPassword expected = new HashedPassword(expectedPassword, salt, hashVersion);
                UnhashedPassword actual = new UnhashedPassword(apiKey, 2);
                PasswordCheckResult pwdResult = PasswordHandler.checkPassword(actual, expected);
                if (pwdResult.ok()) {
                    // This returned hash, not the stored one, is what the upgrade below persists;
                    // its salt is written back in Base64, the same form Salt.fromBase64 reads.
                    HashedPassword pwd = pwdResult.hashedPassword();
                    if (pwd.hashVersion() != hashVersion) { // Hash upgrade: store the key with the new hash version
                        apiKeyBean.updateApiKey(apiKeyEntity.getId(), pwd.hashVersion(), pwd.hash(), pwd.salt().toBase64());
                    }
                    return new ApiKeyValidation(true, apiKeyEntity.getUuid(), apiKeyEntity.getApplicationName());
                }
                logger.log(Level.SEVERE, "Login failed. API Key validation failed.");
            }
        }

        return new ApiKeyValidation();
    }

    /**
     * Outcome of validateApiKey; the no-argument constructor is the invalid value with null
     * fields.
     */
    private static final class ApiKeyValidation {

        private final boolean valid;
        private final String uuid;
        private final String applicationName;

        public ApiKeyValidation() {
            this.valid = false;
            this.uuid = null;
            this.applicationName = null;
        }

        public ApiKeyValidation(boolean valid, String uuid, String applicationName) {
            this.valid = valid;
            this.uuid = uuid;
            this.applicationName = applicationName;
        }
    }

    /**
     * Pairs a successful result with an absolute expiry fixed when it is built; created at time t
     * with ttl 300000, isExpired stays false through t+300000 because it uses strict greater-than,
     * and turns true just after.
     */
    private static final class ApiKeyCacheEntry {
        private final long expiryTimeMillis;
        private final CredentialValidationResult credentials;

        public ApiKeyCacheEntry(CredentialValidationResult credentials, long ttlMillis) {
            this.credentials = credentials;
            this.expiryTimeMillis = System.currentTimeMillis() + ttlMillis;
        }

        public CredentialValidationResult getCredentials() {
            return credentials;
        }

        public boolean isExpired() {
            return System.currentTimeMillis() > expiryTimeMillis;
        }
    }

}
