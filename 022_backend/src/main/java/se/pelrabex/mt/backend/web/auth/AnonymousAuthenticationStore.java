/*
 * Accepts an AnonymousCredential only when its endpoint is on a fixed allow-list, and then gives
 * the caller "anonymous" in group "anonymous". Any other credential type gets
 * NOT_VALIDATED_RESULT, so the store handler can let the other identity stores decide.
 */
package se.pelrabex.mt.backend.web.auth;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.security.enterprise.credential.Credential;
import jakarta.security.enterprise.identitystore.CredentialValidationResult;
import jakarta.security.enterprise.identitystore.IdentityStore;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.backend.web.auth.credentials.AnonymousCredential;

@ApplicationScoped
public class AnonymousAuthenticationStore implements IdentityStore {

    /**
     * The endpoint string must equal "/versions" exactly; no prefix or pattern matching is done.
     */
    private static final List<String> anonymousEndpoints = Collections.singletonList("/versions");

    @Inject
    private Logger logger;

    @Override
    public CredentialValidationResult validate(Credential credential) {
        if (credential instanceof AnonymousCredential) {
            String endpoint = ((AnonymousCredential) credential).getEndpoint();
            // A disallowed endpoint is logged at SEVERE and yields INVALID_RESULT rather than
            // NOT_VALIDATED, so the anonymous attempt counts as failed.
            if (!anonymousEndpoints.contains(endpoint)) {
                logger.log(Level.SEVERE, String.format("URI '%s' is not allowed anonymous access.", endpoint));
                return CredentialValidationResult.INVALID_RESULT;
            }
            return new CredentialValidationResult("anonymous", Set.of("anonymous"));
        }
        return CredentialValidationResult.NOT_VALIDATED_RESULT;
    }

    @Override
    public Set<String> getCallerGroups(CredentialValidationResult validationResult) {
        // A null result gives an empty group set instead of throwing.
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
}
