package com.jalrenor.platformfederation.client.options;

import lombok.Builder;
import lombok.Value;

/**
 * Options of a full sync handler: the consumer id (default: the entity type + "-full-sync").
 */
@Value
@Builder
public class FullSyncOptions {
    /**
     * Forms the consumer group name, as serviceName:consumerId.
     */
    String consumerId;
}
