package com.jalrenor.platformfederation.client.model;

import lombok.Builder;
import lombok.Value;

/**
 * The platform token introspection information.
 *
 */
@Value
@Builder
public class TokenInfoModel {
    /**
     * Internal JPD token value
     */
    String tokenValue;

    /**
     * The timestamp (milliseconds since epoch) at which the token expires.
     */
    Long expirationTimestampMs;
}
