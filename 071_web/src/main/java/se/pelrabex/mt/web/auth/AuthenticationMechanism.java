/*
 * Authenticates each HTTP request for the container. It first reflects the caller's Origin into
 * CORS headers and lets OPTIONS requests through untouched. It then takes a token credential from
 * the request via CredentialHelper and hands it to the injected IdentityStoreHandler. Only a
 * result that is VALID and carries both a caller principal and a group set logs the caller in.
 * Anything else leaves unprotected resources open and answers 401 on protected ones, logging the
 * URI and cookies when no accepted credential was found.
 */
package se.pelrabex.mt.web.auth;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.security.enterprise.AuthenticationException;
import jakarta.security.enterprise.AuthenticationStatus;
import jakarta.security.enterprise.CallerPrincipal;
import jakarta.security.enterprise.authentication.mechanism.http.HttpAuthenticationMechanism;
import jakarta.security.enterprise.authentication.mechanism.http.HttpMessageContext;
import jakarta.security.enterprise.credential.Credential;
import jakarta.security.enterprise.identitystore.CredentialValidationResult;
import jakarta.security.enterprise.identitystore.IdentityStoreHandler;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

@ApplicationScoped
public class AuthenticationMechanism implements HttpAuthenticationMechanism {
    @Inject
    private Logger LOG;
    @Inject
    private IdentityStoreHandler identityStoreHandler;

    @Override
    public AuthenticationStatus validateRequest(HttpServletRequest request, HttpServletResponse response, HttpMessageContext ctx) throws AuthenticationException {
        
        String origin = request.getHeader("Origin");
        if (origin != null) {
            response.setHeader("Access-Control-Allow-Origin", origin);
            response.setHeader("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT, OPTIONS, HEAD, PATCH");
            response.setHeader("Access-Control-Allow-Headers", "origin, content-type, accept, authorization");            
        }
        // Preflight requests end here, after the CORS headers above are set, so they never need
        // credentials.
        if (request.getMethod().equals("OPTIONS")) return ctx.doNothing();

        Optional<Credential> credentialOp = CredentialHelper.getCredentials(request);               
          
        // An empty Optional here covers both a request with no credential and one the identity
        // stores did not accept; only accepted results reach the branch below.
        Optional<CredentialValidationResult> validationOp = credentialOp.flatMap(c -> authenticate(c, ctx));
        
        if (validationOp.isPresent()) {
            CredentialValidationResult validation = validationOp.get();

            if (validation.getStatus() == CredentialValidationResult.Status.VALID) {
                // Registers the caller principal and groups with the container for this request.
                return ctx.notifyContainerAboutLogin(validation);
            }
            
            if (!ctx.isProtected()) return ctx.doNothing();
            else return ctx.responseUnauthorized();
        } else {
            //no validation provider found, return 401 (want login) in case 
            //of protected resources.
            if (!ctx.isProtected()) 
                return ctx.doNothing();
            else {            
                // getCookies can return null when the request carries none; the empty list keeps
                // the log message printing "[]" instead of throwing.
                List<Cookie> cookies = request.getCookies() != null ? 
                        Arrays.asList(request.getCookies()) : Collections.emptyList();
                return failed(ctx, "No authentication provider found for protected resource, "
                        + "returning 401: " + request.getRequestURI() + ", cookies=" + cookies);            
            }
        }
    }
    
    /**
     * Returns the result only when the handler reports VALID and both the principal and the group
     * set are non-null. An invalid or not-validated result, or a VALID one lacking either part,
     * comes back empty.
     */
    private Optional<CredentialValidationResult> authenticate(Credential credential, HttpMessageContext ctx) {
        CredentialValidationResult result = identityStoreHandler.validate(credential);

        if (result != null && result.getStatus() == CredentialValidationResult.Status.VALID) {
            CallerPrincipal cp = result.getCallerPrincipal();
            Set<String> groups = result.getCallerGroups();

            if (cp != null && groups != null) {
                return Optional.of(result);
                
            } else {
                LOG.severe("Credentials are valid but the validating store has not setup a proper CredentialValidationResult");
            }
        } else if (result == null) {
            LOG.severe("Authentication failed: credentials are not recognized");
        }
        return Optional.empty();
    }
       
    private AuthenticationStatus failed(HttpMessageContext ctx, String baseMessage, Object ... params) {
        // Any params fill {0}-style placeholders in the message through java.util.logging
        // formatting; the caller here passes none, so the text is logged as built.
        LOG.log(Level.WARNING, baseMessage, params);
        return ctx.responseUnauthorized();
    }
}
