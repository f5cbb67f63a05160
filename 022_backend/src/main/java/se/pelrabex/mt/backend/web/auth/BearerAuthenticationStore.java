/*
 * Validates JWTCredential tokens by trying a chain of keys. First come the server's own public key
 * from getServerPublicKey(true) and then from getServerPublicKey(false), each with the AS issuer.
 * If both fail, or no server key exists, the identity provider's key is tried with the IDP issuer
 * and the server id as required audience. A server-signed token gives groups user and possibly
 * admin and config, and copies its claims into the HTTP session. An IDP-signed token gives at most
 * one of admin or config and writes no session attributes. In both cases the caller is the token
 * subject.
 */
package se.pelrabex.mt.backend.web.auth;

import static se.pelrabex.mt.backend.web.auth.Constants.JWT_ACCEPT_DRAFTS;
import static se.pelrabex.mt.backend.web.auth.Constants.JWT_CONTENT_ADMIN;
import static se.pelrabex.mt.backend.web.auth.Constants.JWT_GROUP_LIST;
import static se.pelrabex.mt.backend.web.auth.Constants.JWT_LOGIN_NAME;
import static se.pelrabex.mt.backend.web.auth.Constants.JWT_MANAGE_REPOS;
import static se.pelrabex.mt.backend.web.auth.Constants.JWT_USER_FIRST_NAME;
import static se.pelrabex.mt.backend.web.auth.Constants.JWT_USER_LAST_NAME;
import static se.pelrabex.mt.backend.web.auth.Constants.SESSION_APPLICATION_API_KEY;
import static se.pelrabex.mt.backend.web.auth.Constants.SESSION_USER_ACCEPT_DRAFTS;
import static se.pelrabex.mt.backend.web.auth.Constants.SESSION_USER_CONTENT_ADMIN;
import static se.pelrabex.mt.backend.web.auth.Constants.SESSION_USER_EMAIL;
import static se.pelrabex.mt.backend.web.auth.Constants.SESSION_USER_FIRST_NAME;
import static se.pelrabex.mt.backend.web.auth.Constants.SESSION_USER_GROUPS;
import static se.pelrabex.mt.backend.web.auth.Constants.SESSION_USER_LAST_NAME;
import static se.pelrabex.mt.backend.web.auth.Constants.SESSION_USER_MANAGE_REPOS;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.security.enterprise.credential.Credential;
import jakarta.security.enterprise.identitystore.CredentialValidationResult;
import jakarta.security.enterprise.identitystore.IdentityStore;
import jakarta.servlet.http.HttpServletRequest;

import java.security.PublicKey;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.backend.ejb.beans.ServerBean;
import se.pelrabex.mt.backend.web.auth.credentials.JWTCredential;
import se.pelrabex.mt.backend.web.injection.AsIssuer;
import se.pelrabex.mt.backend.web.injection.IdpIssuer;

@ApplicationScoped
public class BearerAuthenticationStore implements IdentityStore {

    private final Logger logger = Logger.getLogger(BearerAuthenticationStore.class.getName());

    @Inject
    private ServerBean serverBean;
    /**
     * as and idp below supply the issuer that each parser requires for server-issued and
     * IDP-issued tokens.
     */
    @Inject
    private AsIssuer as;
    @Inject
    private IdpIssuer idp;

    @Inject
    private HttpServletRequest httpRequest;

    /**
     * Login names that get the "config" group when a token's login-name claim matches one of them.
     */
    @Inject
    @Named("configAccounts")
    private List<String> configAccounts;

    @Override
    public CredentialValidationResult validate(Credential credential) {
        if (credential instanceof JWTCredential) {
            String token = ((JWTCredential) credential).getToken();
            TokenValidation tokenValidation = validateToken(token);

            if (!tokenValidation.valid) {
                return invalid("Token is not valid");
            }

            String claimedUserId = tokenValidation.userId;
            // A token whose signature checks out but which has no subject is still refused.
            if (claimedUserId == null) {
                return invalid("Token is not valid");
            }

            // Groups come straight from the validation; for an IDP token the set may be empty.
            return new CredentialValidationResult(claimedUserId, tokenValidation.groups);
        } else {
            return CredentialValidationResult.NOT_VALIDATED_RESULT;
        }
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
        logger.log(Level.FINE, message);
        return CredentialValidationResult.INVALID_RESULT;
    }

    private TokenValidation validateToken(String token) {
        // A null key from the first call skips both server-key attempts and goes straight to the
        // IDP path.
        PublicKey serverKey = serverBean.getServerPublicKey(true);
        if (serverKey == null) {
            // No server public key available: fall back to static accounts
            return validateStaticAccounts(token);
        } else {
            try {
                return validateToken(token, serverKey);
            } catch (JwtException | IllegalArgumentException ex) {
                // jjwt reports a null or empty token, or a missing key, with
                // IllegalArgumentException, so both exception kinds move on to the next key.
                try {
                    return validateToken(token, serverBean.getServerPublicKey(false));
                } catch (JwtException | IllegalArgumentException ex1) {
                    // Fall back to static accounts
                    return validateStaticAccounts(token);
                }
            }
        }
    }

    /**
     * Verifies signature and issuer, then reads the claims. The content-admin, manage-repositories
     * and accept-drafts flags are true only when the claim is the String "true", and "user" is
     * added to every result.
     */
    private TokenValidation validateToken(String token, PublicKey serverKey) throws JwtException {
        Jws<Claims> claims = Jwts
                .parser()
                .requireIssuer(as.getIssuer())
                .setSigningKey(serverKey)
                .parseClaimsJws(token);
        String userId = claims.getBody().getSubject();
        String email = (String) claims.getBody().get(JWT_LOGIN_NAME);
        Object contentAdmin = claims.getBody().get(JWT_CONTENT_ADMIN);
        boolean manageRepos = "true".equals(claims.getBody().get(JWT_MANAGE_REPOS));
        boolean acceptDrafts = "true".equals(claims.getBody().get(JWT_ACCEPT_DRAFTS));
        String firstName = (String) claims.getBody().get(JWT_USER_FIRST_NAME);
        String lastName = (String) claims.getBody().get(JWT_USER_LAST_NAME);
        String groupList = (String) claims.getBody().get(JWT_GROUP_LIST);
        Set<String> groups = new HashSet<>();
        groups.add("user");
        // Example: content-admin "true" and a login name listed in configAccounts give {user,
        // admin, config}.
        if ("true".equals(contentAdmin)) {
            groups.add("admin");
        }
        if (configAccounts.contains(email)) {
            groups.add("config");
        }

        // These writes run only after parsing succeeded, so a failed key attempt leaves the
        // session untouched; getSession() creates a session when none exists.
        httpRequest.getSession().setAttribute(SESSION_USER_EMAIL, email);
        httpRequest.getSession().setAttribute(SESSION_USER_CONTENT_ADMIN, "true".equals(contentAdmin));
        httpRequest.getSession().setAttribute(SESSION_USER_ACCEPT_DRAFTS, acceptDrafts);
        httpRequest.getSession().setAttribute(SESSION_USER_MANAGE_REPOS, manageRepos);
        httpRequest.getSession().setAttribute(SESSION_USER_FIRST_NAME, firstName);
        httpRequest.getSession().setAttribute(SESSION_USER_LAST_NAME, lastName);
        // The raw comma-separated groups claim is stored unchanged; AuthenticatedUserSession
        // splits it when reading.
        httpRequest.getSession().setAttribute(SESSION_USER_GROUPS, groupList);
        // Every server-token login stores Boolean false under the API-key attribute.
        httpRequest.getSession().setAttribute(SESSION_APPLICATION_API_KEY, false);

        return new TokenValidation(true, userId, groups);
    }

    /**
     * Tries getIdpPublicKey(true) and, only if that fails, getIdpPublicKey(false), whose outcome
     * is returned whatever it is.
     */
    private TokenValidation validateStaticAccounts(String token) {
        TokenValidation tokenValidation = validateStaticAccounts(token, true);
        if (!tokenValidation.valid) {
            tokenValidation = validateStaticAccounts(token, false);
        }
        return tokenValidation;
    }

    private TokenValidation validateStaticAccounts(String token, boolean useCachedIdpKey) {
        try {
            Jws<Claims> claims = Jwts
                    .parser()
                    .requireIssuer(idp.getIssuer())
                    .requireAudience(serverBean.getServerId())
                    .setSigningKey(serverBean.getIdpPublicKey(useCachedIdpKey))
                    .parseClaimsJws(token);
            String userId = claims.getBody().getSubject();
            String loginName = (String) claims.getBody().get(JWT_LOGIN_NAME);
            Set<String> groups = new HashSet<>();
            // Admin and config exclude each other here: an admin listed in configAccounts gets
            // only admin, and a user who is neither is still valid with an empty group set.
            if (serverBean.isAdmin(userId)) {
                groups.add("admin");
            } else if (configAccounts.contains(loginName)) {
                groups.add("config");
            }

            return new TokenValidation(true, userId, groups);
        } catch (JwtException | IllegalArgumentException ex) {
            // Parse, signature, issuer and audience failures all give the invalid default instead
            // of an exception.
            return new TokenValidation();
        }
    }

    /**
     * Outcome of one validation attempt: the no-argument constructor is the invalid value with a
     * null user and an empty set, and a null groups argument is replaced by an empty set.
     */
    private static final class TokenValidation {

        private final boolean valid;
        private final String userId;
        private final Set<String> groups;

        public TokenValidation() {
            this.valid = false;
            this.userId = null;
            this.groups = new HashSet<>();
        }

        public TokenValidation(boolean valid, String userId, Set<String> groups) {
            this.valid = valid;
            this.userId = userId;
            this.groups = groups == null ? Collections.EMPTY_SET : groups;
        }
    }

}
