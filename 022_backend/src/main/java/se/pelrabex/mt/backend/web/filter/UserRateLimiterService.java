/*
 * Application-wide rate limiter keyed by policy and caller identity. init builds one PolicyRuntime
 * per policy. Each holds a Resilience4j registry whose per-identity RateLimiter instances live in
 * a Caffeine store bounded by size and idle time, plus a separate Caffeine cache of RateLimitState
 * counters. tryAcquire asks the identity's limiter for a permit, then updates its own window
 * counter to compute the remaining count and reset time, so init must have filled policyRuntimes
 * before any call.
 */
package se.pelrabex.mt.backend.web.filter;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.github.resilience4j.core.RegistryStore;
import io.github.resilience4j.ratelimiter.RateLimiter;
import io.github.resilience4j.ratelimiter.RateLimiterConfig;
import io.github.resilience4j.ratelimiter.RateLimiterRegistry;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.time.Duration;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.backend.web.ratelimit.RateLimitInfo;
import se.pelrabex.mt.backend.web.ratelimit.RateLimitPolicy;
import se.pelrabex.mt.backend.web.ratelimit.RateLimitResult;

@ApplicationScoped
public class UserRateLimiterService {

    /**
     * Fallbacks used when a named value is injected as null; the zero timeouts mean
     * acquirePermission never waits for a permit.
     */
    public static final int DEFAULT_RATE_LIMIT_FOR_PERIOD = 3000;
    public static final int DEFAULT_RATE_LIMIT_REFRESH_SECONDS = 60;
    public static final long DEFAULT_RATE_LIMIT_TIMEOUT_MILLIS = 0L;
    public static final int DEFAULT_ANONYMOUS_RATE_LIMIT_FOR_PERIOD = 3000;
    public static final int DEFAULT_ANONYMOUS_RATE_LIMIT_REFRESH_SECONDS = 60;
    public static final long DEFAULT_ANONYMOUS_RATE_LIMIT_TIMEOUT_MILLIS = 0L;
    public static final int DEFAULT_RATE_LIMITER_CACHE_TTL_SECONDS = 900;
    public static final int DEFAULT_RATE_LIMITER_CACHE_MAX_ENTRIES = 10000;

    /**
     * Filled once in init and only read afterwards, with one runtime for each policy put there.
     */
    private final Map<RateLimitPolicy, PolicyRuntime> policyRuntimes = new EnumMap<>(RateLimitPolicy.class);

    @Inject
    Logger logger;

    @Inject
    @Named("rateLimitForPeriod")
    Integer rateLimitForPeriod;

    @Inject
    @Named("rateLimitRefreshSeconds")
    Integer rateLimitRefreshSeconds;

    @Inject
    @Named("rateLimitTimeoutMillis")
    Long rateLimitTimeoutMillis;

    @Inject
    @Named("anonymousRateLimitForPeriod")
    Integer anonymousRateLimitForPeriod;

    @Inject
    @Named("anonymousRateLimitRefreshSeconds")
    Integer anonymousRateLimitRefreshSeconds;

    @Inject
    @Named("anonymousRateLimitTimeoutMillis")
    Long anonymousRateLimitTimeoutMillis;

    @Inject
    @Named("rateLimiterCacheTtlSeconds")
    Integer rateLimiterCacheTtlSeconds;

    @Inject
    @Named("rateLimiterCacheMaxEntries")
    Integer rateLimiterCacheMaxEntries;

    @PostConstruct
    public void init() {
        final int configuredRateLimitForPeriod = Objects.requireNonNullElse(rateLimitForPeriod, DEFAULT_RATE_LIMIT_FOR_PERIOD);
        final int configuredRateLimitRefreshSeconds = Objects.requireNonNullElse(rateLimitRefreshSeconds, DEFAULT_RATE_LIMIT_REFRESH_SECONDS);
        final long configuredRateLimitTimeoutMillis = Objects.requireNonNullElse(rateLimitTimeoutMillis, DEFAULT_RATE_LIMIT_TIMEOUT_MILLIS);
        final int configuredAnonymousRateLimitForPeriod = Objects.requireNonNullElse(anonymousRateLimitForPeriod, DEFAULT_ANONYMOUS_RATE_LIMIT_FOR_PERIOD);
        final int configuredAnonymousRateLimitRefreshSeconds = Objects.requireNonNullElse(anonymousRateLimitRefreshSeconds, DEFAULT_ANONYMOUS_RATE_LIMIT_REFRESH_SECONDS);
        final long configuredAnonymousRateLimitTimeoutMillis = Objects.requireNonNullElse(anonymousRateLimitTimeoutMillis, DEFAULT_ANONYMOUS_RATE_LIMIT_TIMEOUT_MILLIS);
        final int configuredCacheTtlSeconds = Objects.requireNonNullElse(rateLimiterCacheTtlSeconds, DEFAULT_RATE_LIMITER_CACHE_TTL_SECONDS);
        final int configuredCacheMaxEntries = Objects.requireNonNullElse(rateLimiterCacheMaxEntries, DEFAULT_RATE_LIMITER_CACHE_MAX_ENTRIES);

        // Both bounds are clamped to at least 1, so a TTL of 0 or less becomes 1 second and a max
        // size of 0 becomes 1 entry.
        final Duration cacheTtl = Duration.ofSeconds(Math.max(1, configuredCacheTtlSeconds));
        final int cacheMaxEntries = Math.max(1, configuredCacheMaxEntries);

        // The two policies share the cache bounds but get separate limits, registries and counter
        // caches, so an identity's anonymous and authenticated usage never mix.
        this.policyRuntimes.put(
                RateLimitPolicy.AUTHENTICATED,
                createPolicyRuntime(
                        RateLimitPolicy.AUTHENTICATED,
                        configuredRateLimitForPeriod,
                        configuredRateLimitRefreshSeconds,
                        configuredRateLimitTimeoutMillis,
                        cacheTtl,
                        cacheMaxEntries
                )
        );

        this.policyRuntimes.put(
                RateLimitPolicy.ANONYMOUS,
                createPolicyRuntime(
                        RateLimitPolicy.ANONYMOUS,
                        configuredAnonymousRateLimitForPeriod,
                        configuredAnonymousRateLimitRefreshSeconds,
                        configuredAnonymousRateLimitTimeoutMillis,
                        cacheTtl,
                        cacheMaxEntries
                )
        );
    }

    private PolicyRuntime createPolicyRuntime(RateLimitPolicy policy,
                                              int limitForPeriod,
                                              int refreshSeconds,
                                              long timeoutMillis,
                                              Duration cacheTtl,
                                              int cacheMaxEntries) {
        logger.log(Level.INFO, "Rate limit policy {0}: {1} requests per {2} seconds",
                new Object[]{policy, limitForPeriod, refreshSeconds});

        // Every limiter this registry creates uses this config: limitForPeriod permits per refresh
        // period, with timeoutDuration as the longest acquirePermission may block.
        RateLimiterConfig config = RateLimiterConfig.custom()
                .limitForPeriod(limitForPeriod)
                .limitRefreshPeriod(Duration.ofSeconds(refreshSeconds))
                .timeoutDuration(Duration.ofMillis(timeoutMillis))
                .build();

        // Counters are evicted after cacheTtl without access or once the size bound is passed; an
        // evicted identity gets a new state and a fresh window on its next request.
        Cache<String, RateLimitState> stateCache = Caffeine.newBuilder()
                .maximumSize(cacheMaxEntries)
                .expireAfterAccess(cacheTtl)
                .build();

        final RateLimiterRegistry registry = RateLimiterRegistry.custom()
                .withRateLimiterConfig(config)
                .withRegistryStore(new CaffeineRateLimiterRegistryStore(cacheTtl, cacheMaxEntries))
                .build();

        // These listeners only log: each new limiter logs granted and refused permits at FINE, and
        // removals log at INFO.
        registry.getEventPublisher()
                .onEntryAdded(addedEvent -> {
                    RateLimiter limiter = addedEvent.getAddedEntry();
                    logger.log(Level.INFO, "RateLimiter created for {0}", policy);
                    limiter.getEventPublisher()
                            .onFailure(rateLimitEvent -> logger.log(Level.FINE,
                                    "Rate limit exceeded for {0}: {1}",
                                    new Object[]{policy, rateLimitEvent.getRateLimiterName()}))
                            .onSuccess(rateLimitEvent -> logger.log(Level.FINE,
                                    "Rate limit permit acquired for {0}: {1}",
                                    new Object[]{policy, rateLimitEvent.getRateLimiterName()}));
                })
                .onEntryRemoved(removedEvent -> logger.log(Level.INFO,
                        "RateLimiter removed/evicted for {0}", policy));

        return new PolicyRuntime(registry, stateCache, limitForPeriod, refreshSeconds);
    }

    public RateLimitResult tryAcquire(RateLimitPolicy policy, String identity) {
        PolicyRuntime runtime = this.policyRuntimes.get(policy);
        // A policy that init gave no runtime, including null, is rejected here.
        if (runtime == null) {
            throw new IllegalArgumentException("Unsupported rate limit policy: " + policy);
        }

        // The registry creates the identity's limiter on first use through the store's
        // computeIfAbsent, and returns the same instance while it stays cached.
        RateLimiter limiter = runtime.registry().rateLimiter(identity);
        // A new state starts with windowStart 0, so the first request always opens a window at the
        // current second.
        RateLimitState state = runtime.stateCache().get(identity, k -> new RateLimitState());

        // Only the limiter decides allow or deny; the state below only feeds the reported
        // remaining and reset values.
        boolean allowed = limiter.acquirePermission();
        long now = System.currentTimeMillis() / 1000;

        // Locking the per-identity state makes the window reset and the increment one step when a
        // single identity sends concurrent requests.
        synchronized (state) {
            // With refreshSeconds 60, a windowStart of 1000 and now at 1060 resets the window to
            // 1060 with count 0, while now at 1059 keeps counting.
            if ((now - state.windowStart) >= runtime.refreshSeconds()) {
                state.windowStart = now;
                state.count = 0;
            }

            if (allowed) {
                state.count++;
            }

            // Clamped at zero; with a limit of 3000 and a count of 2999 this reports 1.
            int remaining = (int) Math.max(0, runtime.limitForPeriod() - state.count);
            long resetEpoch = state.windowStart + runtime.refreshSeconds();

            return new RateLimitResult(allowed, new RateLimitInfo(runtime.limitForPeriod(), remaining, resetEpoch));
        }
    }

    /**
     * limitForPeriod and refreshSeconds repeat the limiter config, so the counter reports against
     * the same numbers the limiter enforces.
     */
    private record PolicyRuntime(RateLimiterRegistry registry,
                                 Cache<String, RateLimitState> stateCache,
                                 int limitForPeriod,
                                 int refreshSeconds) {
    }

    /**
     * Per-identity window start in epoch seconds and the permits granted in it, guarded by
     * synchronizing on the instance.
     */
    private static class RateLimitState {
        long windowStart;
        long count;
    }

    /**
     * Backs the registry with a Caffeine cache so idle or surplus per-identity limiters are
     * evicted instead of piling up. The map-style methods go through asMap, which reads and
     * changes the same cache.
     */
    private static class CaffeineRateLimiterRegistryStore implements RegistryStore<RateLimiter> {

        private final Cache<String, RateLimiter> cache;

        private CaffeineRateLimiterRegistryStore(Duration cacheTtl, int cacheMaxEntries) {
            this.cache = Caffeine.newBuilder()
                    .maximumSize(cacheMaxEntries)
                    .expireAfterAccess(cacheTtl)
                    .build();
        }

        @Override
        public RateLimiter computeIfAbsent(String key, Function<? super String, ? extends RateLimiter> mappingFunction) {
            // Caffeine computes the value atomically per key, so concurrent first requests for one
            // identity share one limiter.
            return this.cache.get(key, mappingFunction::apply);
        }

        @Override
        public RateLimiter putIfAbsent(String key, RateLimiter value) {
            // Returns the limiter already stored, or null when the new one was added.
            RateLimiter previous = this.cache.asMap().putIfAbsent(key, value);
            return previous;
        }

        @Override
        public Optional<RateLimiter> find(String key) {
            return Optional.ofNullable(this.cache.getIfPresent(key));
        }

        @Override
        public Optional<RateLimiter> remove(String name) {
            RateLimiter existing = this.cache.asMap().remove(name);
            return Optional.ofNullable(existing);
        }

        @Override
        public Optional<RateLimiter> replace(String name, RateLimiter newEntry) {
            return Optional.ofNullable(this.cache.asMap().replace(name, newEntry));
        }

        @Override
        public Collection<RateLimiter> values() {
            return this.cache.asMap().values();
        }
    }

}
