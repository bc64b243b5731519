package com.jalrenor.platformfederation.client.options;

import lombok.Builder;
import lombok.Value;

/**
 * Options of the consume calls: the consumer id (default: the entity type) and the threads of the MT calls.
 */
@Value
@Builder
public class ConsumeOptions {
    String consumerId;
    @Builder.Default
    int threads = Runtime.getRuntime().availableProcessors();
}
