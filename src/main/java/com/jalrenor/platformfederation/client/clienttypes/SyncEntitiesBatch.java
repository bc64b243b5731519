package com.jalrenor.platformfederation.client.clienttypes;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * One page of entities sent in a full sync.
 */
@Value
@Builder
public class SyncEntitiesBatch<T> {
    /**
     * Sent as {"entities":[...]}, one sync request per page.
     */
    List<T> entities;
}
