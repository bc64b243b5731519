package com.jalrenor.platformfederation.client.entitlement;

/**
 * To obtain target product entitlements in order to check if a certain entitlement is activated in a JPD
 */
@FunctionalInterface
public interface EntitlementProvider {
    /**
     * Entitlement name to pass to isEntitled; as an interface field it is implicitly public,
     * static and final.
     */
    String PFED_GRID_ENTITLEMENT_NAME = "grid";

    /**
     * Check if a certain entitlement exists
     *
     * @param entitlementName The name of the entitlement you wish to check.
     * @return true if the entitlement exists, else false
     */
    @SuppressWarnings("squid:S1452")
    Boolean isEntitled(String entitlementName);
}
