/*
 * Quota snapshot of limit, remaining requests and reset time in epoch seconds, with a shared
 * string key constant.
 */
package se.pelrabex.mt.backend.web.ratelimit;

public record RateLimitInfo(int limit, int remaining, long resetEpochSeconds) {

    public static final String RATE_LIMIT_INFO = "rateLimitInfo";

}
