/*
 * Response filter that adds X-RateLimit-Limit, -Remaining and -Reset headers from the
 * RateLimitInfo that RateLimitFilter stored on the request. Requests that bypassed limiting have
 * no such property and get no headers.
 */
package se.pelrabex.mt.backend.web.filter;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.ext.Provider;

import se.pelrabex.mt.backend.web.ratelimit.RateLimitInfo;

@Provider
@Priority(Priorities.AUTHENTICATION + 2000)
public class RateLimitResponseFilter implements ContainerResponseFilter {

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        RateLimitInfo info = (RateLimitInfo) requestContext.getProperty("rateLimitInfo");
        if (info == null) {
            return;
        }

        responseContext.getHeaders().putSingle("X-RateLimit-Limit", info.limit());
        // A 429 response reports 0 remaining, matching the headers RateLimitFilter set on the
        // aborted response.
        responseContext.getHeaders().putSingle("X-RateLimit-Remaining",
                responseContext.getStatus() == 429 ? 0 : info.remaining());
        responseContext.getHeaders().putSingle("X-RateLimit-Reset", info.resetEpochSeconds());
    }

}
