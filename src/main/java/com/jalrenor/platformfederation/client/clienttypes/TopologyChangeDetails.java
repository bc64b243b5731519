package com.jalrenor.platformfederation.client.clienttypes;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * The topology of an entity type: the source service id and the target service ids.
 */
@Value
@Builder
@Jacksonized
public class TopologyChangeDetails {
    /**
     * Read from the topology answer and from TOPOLOGY_CHANGE messages.
     */
    String source;
    List<String> targets;
}
