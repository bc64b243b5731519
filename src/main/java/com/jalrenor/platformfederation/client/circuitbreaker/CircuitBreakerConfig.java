/*
 * Holds the circuit breaker settings as an immutable value: every field is final and set once from
 * a Builder. A Builder starts from the DEFAULT_ constants, and callers change only what they need
 * before calling build(). Copies of an existing config come from toBuilder(), and the with*
 * methods use it to return a new instance with one field changed. Nothing here checks ranges or
 * nulls, so each value reaches users of the config exactly as it was set.
 */
package com.jalrenor.platformfederation.client.circuitbreaker;

import java.time.Duration;

/**
 * Configuration for the Circuit Breaker pattern.
 */
public class CircuitBreakerConfig {

    // Default values
    private static final boolean DEFAULT_ENABLED = true;
    /**
     * These defaults seed the Builder fields, so defaults() carries exactly these values: for
     * example a 10 second open-state wait, a window size of 10 and a failure rate threshold of 50.
     */
    private static final int DEFAULT_CONSECUTIVE_FAILURES = 5;
    private static final Duration DEFAULT_WAIT_DURATION_IN_OPEN_STATE = Duration.ofSeconds(10);
    private static final int DEFAULT_PERMITTED_CALLS_IN_HALF_OPEN = 3;
    private static final int DEFAULT_SLIDING_WINDOW_SIZE = 10;
    private static final int DEFAULT_FAILURE_RATE_THRESHOLD = 50;
    private static final Duration DEFAULT_ERROR_LOG_INTERVAL = Duration.ofHours(1);
    private static final Duration DEFAULT_TENANT_BREAKER_IDLE_TTL = Duration.ofMinutes(30);

    // Configuration fields
    private final boolean enabled;
    /**
     * Each field is copied from the Builder in the constructor and never reassigned, so an
     * instance can be shared without coordination.
     */
    private final int failureRateThreshold;
    private final int consecutiveFailures;
    private final Duration waitDurationInOpenState;
    private final int permittedNumberOfCallsInHalfOpenState;
    private final int slidingWindowSize;
    private final Duration errorLogInterval;
    private final Duration tenantBreakerIdleTtl;

    /**
     * Reads the Builder's values at build time, so changing the Builder afterwards does not affect
     * an instance that was already built.
     */
    private CircuitBreakerConfig(Builder builder) {
        this.enabled = builder.enabled;
        this.failureRateThreshold = builder.failureRateThreshold;
        this.consecutiveFailures = builder.consecutiveFailures;
        this.waitDurationInOpenState = builder.waitDurationInOpenState;
        this.permittedNumberOfCallsInHalfOpenState = builder.permittedNumberOfCallsInHalfOpenState;
        this.slidingWindowSize = builder.slidingWindowSize;
        this.errorLogInterval = builder.errorLogInterval;
        this.tenantBreakerIdleTtl = builder.tenantBreakerIdleTtl;
    }

    public static CircuitBreakerConfig defaults() {
        return builder().build();
    }


    /**
     * Changes only the enabled flag, so the other fields keep their defaults;
     * disabled().withEnabled(true) therefore gives the same settings as defaults().
     */
    public static CircuitBreakerConfig disabled() {
        return builder().enabled(false).build();
    }

    public static Builder builder() {
        return new Builder();
    }


    public boolean isEnabled() {
        return enabled;
    }

    public int getFailureRateThreshold() {
        return failureRateThreshold;
    }

    public int getConsecutiveFailures() {
        return consecutiveFailures;
    }

    public Duration getWaitDurationInOpenState() {
        return waitDurationInOpenState;
    }

    public int getPermittedNumberOfCallsInHalfOpenState() {
        return permittedNumberOfCallsInHalfOpenState;
    }

    public int getSlidingWindowSize() {
        return slidingWindowSize;
    }

    public Duration getErrorLogInterval() {
        return errorLogInterval;
    }

    public Duration getTenantBreakerIdleTtl() {
        return tenantBreakerIdleTtl;
    }

    /**
     * Copies all eight fields. A new field must be added here, in the constructor and in Builder;
     * otherwise every with* call would quietly reset that field to its default.
     */
    public Builder toBuilder() {
        return builder()
                .enabled(this.enabled)
                .failureRateThreshold(this.failureRateThreshold)
                .consecutiveFailures(this.consecutiveFailures)
                .waitDurationInOpenState(this.waitDurationInOpenState)
                .permittedNumberOfCallsInHalfOpenState(this.permittedNumberOfCallsInHalfOpenState)
                .slidingWindowSize(this.slidingWindowSize)
                .errorLogInterval(this.errorLogInterval)
                .tenantBreakerIdleTtl(this.tenantBreakerIdleTtl);
    }

    /**
     * Leaves this instance unchanged and returns a new one. For example,
     * defaults().withConsecutiveFailures(3) has consecutiveFailures 3 and every other value at its
     * default. failureRateThreshold, permitted half-open calls and slidingWindowSize have no with*
     * method, so change those through toBuilder().
     */
    public CircuitBreakerConfig withEnabled(boolean enabled) {
        return toBuilder().enabled(enabled).build();
    }

    public CircuitBreakerConfig withConsecutiveFailures(int consecutiveFailures) {
        return toBuilder().consecutiveFailures(consecutiveFailures).build();
    }

    public CircuitBreakerConfig withWaitDurationInOpenState(Duration waitDuration) {
        return toBuilder().waitDurationInOpenState(waitDuration).build();
    }

    public CircuitBreakerConfig withErrorLogInterval(Duration errorLogInterval) {
        return toBuilder().errorLogInterval(errorLogInterval).build();
    }

    public CircuitBreakerConfig withTenantBreakerIdleTtl(Duration ttl) {
        return toBuilder().tenantBreakerIdleTtl(ttl).build();
    }


    /**
     * A mutable builder whose fields start at the defaults; each setter returns this for chaining.
     * build() can be called more than once, and each call yields a separate instance holding the
     * values set at that moment.
     */
    public static class Builder {
        private boolean enabled = DEFAULT_ENABLED;
        private int failureRateThreshold = DEFAULT_FAILURE_RATE_THRESHOLD;
        private int consecutiveFailures = DEFAULT_CONSECUTIVE_FAILURES;
        private Duration waitDurationInOpenState = DEFAULT_WAIT_DURATION_IN_OPEN_STATE;
        private int permittedNumberOfCallsInHalfOpenState = DEFAULT_PERMITTED_CALLS_IN_HALF_OPEN;
        private int slidingWindowSize = DEFAULT_SLIDING_WINDOW_SIZE;
        private Duration errorLogInterval = DEFAULT_ERROR_LOG_INTERVAL;
        private Duration tenantBreakerIdleTtl = DEFAULT_TENANT_BREAKER_IDLE_TTL;

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder failureRateThreshold(int failureRateThreshold) {
            this.failureRateThreshold = failureRateThreshold;
            return this;
        }

        public Builder consecutiveFailures(int consecutiveFailures) {
            this.consecutiveFailures = consecutiveFailures;
            return this;
        }

        public Builder waitDurationInOpenState(Duration waitDuration) {
            this.waitDurationInOpenState = waitDuration;
            return this;
        }

        public Builder permittedNumberOfCallsInHalfOpenState(int permittedCalls) {
            this.permittedNumberOfCallsInHalfOpenState = permittedCalls;
            return this;
        }

        public Builder slidingWindowSize(int slidingWindowSize) {
            this.slidingWindowSize = slidingWindowSize;
            return this;
        }

        public Builder errorLogInterval(Duration errorLogInterval) {
            this.errorLogInterval = errorLogInterval;
            return this;
        }

        public Builder tenantBreakerIdleTtl(Duration ttl) {
            this.tenantBreakerIdleTtl = ttl;
            return this;
        }

        /**
         * Passes this builder to the private constructor, which is the only way to create a
         * CircuitBreakerConfig.
         */
        public CircuitBreakerConfig build() {
            return new CircuitBreakerConfig(this);
        }
    }
}
