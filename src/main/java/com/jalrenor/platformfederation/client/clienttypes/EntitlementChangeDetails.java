package com.jalrenor.platformfederation.client.clienttypes;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A change of the grid entitlement of this JPD.
 */
@Value
@Builder
@Jacksonized
public class EntitlementChangeDetails {
    /**
     * Read from the whole ENTITLEMENT_CHANGE message; its "type" is skipped.
     */
    boolean entitled;
}
