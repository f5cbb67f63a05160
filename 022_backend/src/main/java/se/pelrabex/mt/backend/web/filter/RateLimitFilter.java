/*
 * Request filter that charges each request carrying a principal against UserRateLimiterService and
 * rejects it with 429 when no permit is left. Callers in the anonymous role are counted per remote
 * address under the ANONYMOUS policy; others are counted per principal name under AUTHENTICATED.
 * API-key callers are counted only when ApiKeyBean flags them. The RateLimitInfo from the result
 * is stored as a request property, so RateLimitResponseFilter can add X-RateLimit headers to
 * normal responses as well.
 */
package se.pelrabex.mt.backend.web.filter;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.ext.Provider;

import java.security.Principal;
import java.time.Instant;
import java.util.logging.Logger;

import se.pelrabex.mt.backend.ejb.beans.ApiKeyBean;
import se.pelrabex.mt.backend.web.ratelimit.RateLimitErrorResponse;
import se.pelrabex.mt.backend.web.ratelimit.RateLimitInfo;
import se.pelrabex.mt.backend.web.ratelimit.RateLimitPolicy;
import se.pelrabex.mt.backend.web.ratelimit.RateLimitResult;

@Provider
@Priority(Priorities.AUTHENTICATION + 1000)
public class RateLimitFilter implements ContainerRequestFilter {

    @Inject
    UserRateLimiterService userRateLimiterService;

    @Inject
    ApiKeyBean apiKeyBean;

    @Inject
    Logger logger;

    @Inject
    HttpServletRequest httpRequest;

    @Context
    @SuppressWarnings("CdiInjectionPointsInspection")
    SecurityContext securityContext;

    @Override
    public void filter(ContainerRequestContext req) {
        // OPTIONS requests pass through uncounted, so they never use up a permit.
        if ("OPTIONS".equals(req.getMethod())) {
            return;
        }

        Principal principal = securityContext.getUserPrincipal();
        // Without a principal there is no identity to key on, so the request is not limited at
        // all.
        if (principal == null) {
            return;
        }

        String principalIdentity = principal.getName();
        if (isApiKeyRequest() && !apiKeyBean.isRateLimited(principalIdentity)) {
            // API keys not flagged as rate limited skip the limit.
            return;
        }

        RateLimitPolicy policy = isAnonymousRequest() ? RateLimitPolicy.ANONYMOUS : RateLimitPolicy.AUTHENTICATED;
        // Anonymous requests are keyed by remote address instead of principal name, so each
        // address gets its own limiter.
        String identity = (policy == RateLimitPolicy.ANONYMOUS) ? httpRequest.getRemoteAddr() : principalIdentity;
        RateLimitResult result = userRateLimiterService.tryAcquire(policy, identity);

        // Set before the allowed check, so refused and granted requests both carry the info for
        // the response filter.
        req.setProperty("rateLimitInfo", result.info());

        if (!result.allowed()) {
            RateLimitInfo info = result.info();
            // Seconds until the window resets, clamped at zero: a reset of 1000 with now at 990
            // gives 10, and a reset already passed gives 0.
            long retryAfterSeconds = Math.max(0, info.resetEpochSeconds() - Instant.now().getEpochSecond());
            RateLimitErrorResponse body = new RateLimitErrorResponse(
                    "Rate limit exceeded",
                    String.format("Maximum %d requests", info.limit()),
                    retryAfterSeconds
            );

            logger.info(() -> String.format("Rate limit exceeded for %s policy", policy));

            // Remaining is sent as 0 because this request was refused.
            req.abortWith(Response.status(Response.Status.TOO_MANY_REQUESTS)
                    .type(MediaType.APPLICATION_JSON)
                    .header("Retry-After", retryAfterSeconds)
                    .header("X-RateLimit-Limit", info.limit())
                    .header("X-RateLimit-Remaining", 0)
                    .header("X-RateLimit-Reset", info.resetEpochSeconds())
                    .entity(body)
                    .build());
        }
    }

    private boolean isApiKeyRequest() {
        return securityContext.isUserInRole("application");
    }

    private boolean isAnonymousRequest() {
        return securityContext.isUserInRole("anonymous");
    }

}
