/*
 * Error body holding a code, a message and the seconds to wait before retrying.
 */
package se.pelrabex.mt.backend.web.ratelimit;

public record RateLimitErrorResponse(String error, String message, long retryAfterSeconds) {}
