package com.jalrenor.platformfederation.client.options;

import java.time.Duration;

import lombok.Builder;
import lombok.Value;

/**
 * Options of the readiness check: its timeout (default: the request timeout).
 */
@Value
@Builder
public class ReadinessOptions {
    /**
     * Bounds only isReady's request; the connect timeout stays client-wide.
     */
    Duration timeout;
}
