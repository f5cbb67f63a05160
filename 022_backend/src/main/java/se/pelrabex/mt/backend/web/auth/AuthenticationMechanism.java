/*
 * Runs for each HTTP request and decides whether the caller is logged in and how. It first writes
 * CORS headers that reflect any Origin header and lets OPTIONS preflights through. Then, in order,
 * it logs every caller in as an admin user when the DISABLE_AUTH feature is on, logs callers of
 * the exact public endpoints in as a plain user, and otherwise gets a credential from
 * CredentialHelper and passes it to the IdentityStoreHandler. Invalid credentials fall back to an
 * anonymous attempt; unprotected resources go on without a caller, and protected ones get a 401
 * with a JSON body.
 */
package se.pelrabex.mt.backend.web.auth;

import static se.pelrabex.mt.backend.web.auth.Constants.SESSION_USER_ACCEPT_DRAFTS;
import static se.pelrabex.mt.backend.web.auth.Constants.SESSION_USER_CONTENT_ADMIN;
import static se.pelrabex.mt.backend.web.auth.Constants.SESSION_USER_EMAIL;
import static se.pelrabex.mt.backend.web.auth.Constants.SESSION_USER_FIRST_NAME;
import static se.pelrabex.mt.backend.web.auth.Constants.SESSION_USER_GROUPS;
import static se.pelrabex.mt.backend.web.auth.Constants.SESSION_USER_LAST_NAME;
import static se.pelrabex.mt.backend.web.auth.Constants.SESSION_USER_MANAGE_REPOS;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.backend.web.auth.credentials.AnonymousCredential;
import se.pelrabex.mt.backend.web.injection.ServerFeature;
import se.pelrabex.web.java.rest.ApiErrorResponse;

@ApplicationScoped
public class AuthenticationMechanism implements HttpAuthenticationMechanism {

    private final Logger logger = Logger.getLogger(AuthenticationMechanism.class.getName());
    /**
     * The constructor sets this mapper to write java.time values as ISO-8601 strings rather than
     * numeric timestamps; here it only serializes the 401 body.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Compared by exact equality with getRequestURI, which includes the context path and excludes
     * the query string.
     */
    private static final List<String> PUBLIC_ENDPOINTS = Arrays.asList("/mt-backend/api/v1/api-docs");
    @Inject
    private IdentityStoreHandler identityStoreHandler;
    @Inject
    @Named("serverFeatures")
    private List<ServerFeature> serverFeatures;

    public AuthenticationMechanism() {
        this.objectMapper.registerModule(new JavaTimeModule());
        this.objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    @SuppressFBWarnings(
            value = "HRS_REQUEST_PARAMETER_TO_HTTP_HEADER",
            justification = "The calling origin is reflected without credentials, so a foreign page " +
                    "cannot read responses with the user's cookies."
    )
    @Override
    public AuthenticationStatus validateRequest(HttpServletRequest request, HttpServletResponse response, HttpMessageContext ctx) {

        // CORS: allow requests from the calling origin, without credentials
        var origin = request.getHeader("Origin");
        if (origin != null) {
            response.setHeader("Access-Control-Allow-Origin", origin);
            response.setHeader("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT, OPTIONS, HEAD, PATCH");
            // Include headers for JWT and API Key authentication, other specific headers, etc.
            response.setHeader("Access-Control-Allow-Headers", "origin, content-type, accept, authorization, x-api-key");

            // The CORS headers depend on the request's Origin
            response.addHeader("Vary", "Origin");
        }

        // Respond to CORS preflight requests (set by the browser to check if CORS is supported)
        if (request.getMethod().equals("OPTIONS")) {
            // Preflights return before any authentication, so the browser gets the CORS headers
            // without sending credentials.
            return ctx.doNothing();
        }

        // With auth disabled, every non-OPTIONS request, even one carrying credentials, is logged
        // in as "anonymous" in groups user and admin. The session gets every flag set, so
        // AuthenticatedUserSession reads a fully privileged user.
        if (serverFeatures.contains(ServerFeature.DISABLE_AUTH)) {
            var groups = new HashSet<String>();
            groups.add("user");
            groups.add("admin");

            var validationResult = new CredentialValidationResult("anonymous", groups);

            request.getSession().setAttribute(SESSION_USER_EMAIL, "anonymous@users.example");
            request.getSession().setAttribute(SESSION_USER_CONTENT_ADMIN, true);
            request.getSession().setAttribute(SESSION_USER_ACCEPT_DRAFTS, true);
            request.getSession().setAttribute(SESSION_USER_MANAGE_REPOS, true);
            request.getSession().setAttribute(SESSION_USER_FIRST_NAME, "Anonymous");
            request.getSession().setAttribute(SESSION_USER_LAST_NAME, "");
            request.getSession().setAttribute(SESSION_USER_GROUPS, "");

            return ctx.notifyContainerAboutLogin(validationResult);
        }

        // Check for public endpoints that should bypass authentication
        boolean isPublicEndpoint = PUBLIC_ENDPOINTS.stream().anyMatch(ep -> request.getRequestURI().equals(ep));
        if (isPublicEndpoint) {
            // Public endpoints get group "user" only, and this happens before any credential is
            // read, so a token sent to them is ignored.
            var anonymous = new CredentialValidationResult("anonymous", Set.of("user"));
            return ctx.notifyContainerAboutLogin(anonymous);
        }

        // Try to get credentials from the request
        Optional<Credential> credentialOp = CredentialHelper.getCredentials(request);
        // Try to authenticate using the provided credentials
        Optional<CredentialValidationResult> validationOp = credentialOp.flatMap(c -> authenticate(c, ctx));

        // The Optional is empty when the request held no credential, or when the handler returned
        // null or a VALID result without principal or groups.
        if (validationOp.isPresent()) {
            CredentialValidationResult validation = validationOp.get();
            if (validation.getStatus() == CredentialValidationResult.Status.VALID) {
                return ctx.notifyContainerAboutLogin(validation);
            } else {
                // The provided credentials are invalid
                // Try to authenticate as anonymous
                Optional<CredentialValidationResult> anon = authenticate(new AnonymousCredential(request), ctx);
                // Any non-VALID status leads here, including NOT_VALIDATED from stores that
                // ignored the credential; the anonymous retry succeeds only if some store accepts
                // it, as AnonymousAuthenticationStore does for its allowed endpoint.
                if (anon.isPresent() && anon.get().getStatus() == CredentialValidationResult.Status.VALID) {
                    return ctx.notifyContainerAboutLogin(anon.get());
                }
                // If anonymous is not allowed
                if (!ctx.isProtected()) {
                    // isProtected() is false when no security constraint covers the resource, so
                    // the request is served without a caller instead of getting a 401.
                    return ctx.doNothing();
                }
                return unauthorized(response);
            }
        } else if (!ctx.isProtected()) {
            return ctx.doNothing();
        } else {
            // getCookies() returns null when the request has no cookies, hence the guard; only
            // cookie names are logged, never their values.
            List<Cookie> cookies = request.getCookies() != null ? Arrays.asList(request.getCookies()) : Collections.emptyList();
            return failed(response, "No authentication provider found for protected resource, returning 401: " + request.getRequestURI() + ", cookies=" + cookies.stream().map(Cookie::getName).toList());
        }
    }

    /**
     * Normalises the handler's result. A VALID result is returned only if it has both a caller
     * principal and a groups set; a non-valid result is returned as is so the caller can try
     * anonymous access; a null result becomes empty.
     */
    private Optional<CredentialValidationResult> authenticate(Credential c, HttpMessageContext ctx) {
        CredentialValidationResult result = identityStoreHandler.validate(c);
        if (result != null && result.getStatus() == CredentialValidationResult.Status.VALID) {
            CallerPrincipal cp = result.getCallerPrincipal();
            Set<String> groups = result.getCallerGroups();
            if (cp != null && groups != null) {
                return Optional.of(result);
            } else {
                logger.severe("Credentials are valid but the validating store has not setup a proper CredentialValidationResult");
                return Optional.empty();
            }
        } else {
            if (result == null) {
                logger.severe("Authentication failed: credentials are not recognized");
                return Optional.empty();
            }
            return Optional.of(result);
        }
    }

    private AuthenticationStatus failed(HttpServletResponse response, String baseMessage, Object... params) {
        // Logs at WARNING, then sends the same 401 response as unauthorized.
        logger.log(Level.WARNING, baseMessage, params);

        return unauthorized(response);
    }

    private AuthenticationStatus unauthorized(HttpServletResponse response) {
        try {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.setContentType("application/json");
            // The body is ApiErrorResponse.unauthorized() serialized with the configured mapper; a
            // write failure is only logged, and SEND_FAILURE is still returned, so the request is
            // rejected either way.
            response.getWriter().write(objectMapper.writeValueAsString(ApiErrorResponse.unauthorized().getEntity()));
            response.getWriter().flush();
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to write unauthorized response.", e);
        }
        return AuthenticationStatus.SEND_FAILURE;
    }
}
