/*
 * Validates JWT bearer tokens as a Jakarta identity store and derives the caller's groups. A token
 * is first checked against this server's own issuer and public key, and retried with a second key
 * lookup if that fails. Only then is it checked as an IdP-issued token, which must also name this
 * server as its audience. Server-issued tokens grant USER plus claim-driven groups and copy
 * profile claims into the HTTP session, while IdP tokens grant only ADMIN or CONFIG from
 * server-side lookups. Parse failures end in an invalid result rather than an exception.
 */
package se.pelrabex.mt.web.auth;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.Resource;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.security.enterprise.credential.Credential;
import jakarta.security.enterprise.identitystore.CredentialValidationResult;
import jakarta.security.enterprise.identitystore.IdentityStore;
import jakarta.servlet.http.HttpServletRequest;

import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.web.auth.credentials.JWTCredential;
import se.pelrabex.mt.web.beans.store.MTServerLocal;
import se.pelrabex.mt.web.injection.AsIssuer;
import se.pelrabex.mt.web.injection.IdpIssuer;

@ApplicationScoped
public class BearerAuthenticationStore implements IdentityStore {    
    @Inject
    private MTServerLocal serverBean;
    
    @Inject
    private AsIssuer as;
    
    @Inject
    private IdpIssuer idp;
    
    @Inject
    private Logger LOG;
        
    @Inject
    private HttpServletRequest httpRequest;    
        
    @Resource(lookup = "configAccounts")
    private String configAccountProperty;
    /**
     * Login names from the comma-separated configAccounts resource; a match grants the CONFIG
     * group.
     */
    private Set<String> configAccounts;
    
    @PostConstruct
    public void init() {
        // Set.of throws IllegalArgumentException on duplicate entries, so the configured list must
        // not repeat a name. Entries are not trimmed, so "a, b" holds " b".
        configAccounts = Set.of(Objects.toString(configAccountProperty,"").split(","));
    }
    
    @Override
    public CredentialValidationResult validate(Credential credential) {
        // Credentials of other types get NOT_VALIDATED_RESULT, so the handler can let other stores
        // try them instead of treating them as rejected.
        if (!(credential instanceof JWTCredential)) {
            return CredentialValidationResult.NOT_VALIDATED_RESULT;
        }

        String token = ((JWTCredential) credential).getToken();
        if (token == null) {
            return invalid("Received null token.");
        }
        
        TokenValidation tokenValidation = validateToken(token);
        if (!tokenValidation.valid) {
            return invalid("Token is not valid");
        }
        
        String claimedUserId = tokenValidation.userId;
        if (claimedUserId == null) {
            return invalid("Token is not valid");
        }

        // The group set passed here is what getCallerGroups later hands back.
        return new CredentialValidationResult(claimedUserId, tokenValidation.groups);
    }
        
    @Override
    public Set<String> getCallerGroups(CredentialValidationResult validationResult) {
        if (validationResult == null) {
            LOG.severe("The validation result is null, cannot get caller groups.");
            return Collections.emptySet();
        }
        return validationResult.getCallerGroups();
    }
    
    @Override
    public Set<ValidationType> validationTypes() {
        return Set.of(
                ValidationType.VALIDATE, 
                ValidationType.PROVIDE_GROUPS);
    }
    
    @Override
    public int priority() {
        // The handler consults stores in ascending priority order, so stores with values below 10
        // are asked first.
        return 10;
    }

    private CredentialValidationResult invalid(String message, Object ... params) {
        LOG.log(Level.SEVERE, message);
        return CredentialValidationResult.INVALID_RESULT;
    }

    private TokenValidation validateToken(String token) {
        // Trace: with no key from the server bean, only the IdP path is tried. Otherwise the
        // server issuer is tried with the key fetched with true, then with false, and only if both
        // throw JwtException does the IdP path run.
        PublicKey serverKey = serverBean.getServerPublicKey(true);
        if (serverKey == null) return validateStaticAccounts(token);

        try {
            return validateToken(token, serverBean.getServerPublicKey(true));
            
        } catch (JwtException ex) {
            try {
                return validateToken(token, serverBean.getServerPublicKey(false));
            } catch (JwtException ex2) {
                return validateStaticAccounts(token);
            }
        }
    }
    
    private TokenValidation validateToken(String token, PublicKey serverKey) throws JwtException {

        // requireIssuer makes a token from any other issuer fail with a JwtException, which the
        // caller treats as a reason to try the next key.
        Jws<Claims> claims = Jwts.parser()
                .requireIssuer(as.getIssuer())
                .setSigningKey(serverKey)
                .parseClaimsJws(token);
                
        String userId = claims.getBody().getSubject();
        String email = (String)claims.getBody().get("login-name");        
        Object contentAdmin = claims.getBody().get("content-admin");
        // Only claims equal to the string "true" set these flags or, below, the ADMIN group; any
        // other value or a missing claim leaves them off.
        boolean manageRepos = "true".equals(claims.getBody().get("manage-repositories"));
        boolean acceptDrafts = "true".equals(claims.getBody().get("accept-drafts"));
        String firstName = (String)claims.getBody().get("user-first-name");
        String lastName = (String)claims.getBody().get("user-last-name");
        String groupList = (String)claims.getBody().get("groups");
                
        // Example: content-admin "true" and groups "EDITOR,REVIEWER" give {USER, ADMIN, EDITOR,
        // REVIEWER}, plus CONFIG when login-name is listed in configAccounts. The split pieces are
        // not trimmed.
        Set<String> groups = new HashSet<>();
        groups.add("USER");
        if ("true".equals(contentAdmin)) groups.add("ADMIN");
        if (groupList!= null) {
            Arrays.stream(groupList.split(","))
                .forEach(g -> {
                    groups.add(g);
                });
        }
        
        if (configAccounts.contains(email))
            groups.add("CONFIG");
        
        // getSession() creates a session when none exists, so every successful server-token check
        // leaves these profile attributes in the session; the IdP path writes none.
        httpRequest.getSession().setAttribute("user.email", email);                        
        httpRequest.getSession().setAttribute("user.accept-drafts", acceptDrafts);
        httpRequest.getSession().setAttribute("user.manage-repos", manageRepos);
        httpRequest.getSession().setAttribute("user.first-name", firstName);
        httpRequest.getSession().setAttribute("user.last-name", lastName);       
        httpRequest.getSession().setAttribute("user.groups", groupList);
                
        return new TokenValidation(true, userId, groups);   
    }
    
    private TokenValidation validateStaticAccounts(String token) {
        // The cached IdP key is tried first; a failure, logged below, triggers one retry with
        // useCachedIdpKey false.
        TokenValidation tokenValidation = validateStaticAccounts(token, true);
        
        if (!tokenValidation.valid) /* try with "new" idp key */
            tokenValidation = validateStaticAccounts(token, false);
        
        return tokenValidation;
    }
    
    private TokenValidation validateStaticAccounts(String token, boolean useCachedIdpKey) {
        try {            
            // Besides the IdP issuer, the token's audience must match this server's id.
            Jws<Claims> claims = Jwts.parser()
                    .requireIssuer(idp.getIssuer())
                    .requireAudience(serverBean.getServerId())
                    .setSigningKey(serverBean.getIdpPublicKey(useCachedIdpKey))
                    .parseClaimsJws(token);
                        
            
            String userId = claims.getBody().getSubject();
            String loginName = (String)claims.getBody().get("login-name");
            Set<String> groups = new HashSet<>();
            // ADMIN and CONFIG are exclusive here: an admin user never also gets CONFIG, and no
            // token on this path gets USER.
            if (serverBean.isAdmin(userId))
                groups.add("ADMIN");
            else if (configAccounts.contains(loginName))
                groups.add("CONFIG");
            
            return new TokenValidation(true, userId, groups);

        } catch (JwtException ex) {
            LOG.log(Level.SEVERE, "Failed to validate token: " + ex.getMessage());
            return new TokenValidation();
        }
    }
        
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
            // A null group set becomes the shared immutable empty set, so readers never see null.
            this.groups = groups == null ? Collections.EMPTY_SET : groups;
        }        
    }
}
