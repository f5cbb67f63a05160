/*
 * Outcome of a rate-limit check: whether the request may proceed, plus the quota info.
 */
package se.pelrabex.mt.backend.web.ratelimit;

public record RateLimitResult(boolean allowed, RateLimitInfo info) {}
