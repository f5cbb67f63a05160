/*
 * Selects which limit settings apply, those for authenticated callers or those for anonymous ones.
 */
package se.pelrabex.mt.backend.web.ratelimit;

public enum RateLimitPolicy {
    AUTHENTICATED,
    ANONYMOUS
}
