package com.jalrenor.platformfederation.client;

import com.jalrenor.platformfederation.client.circuitbreaker.CircuitBreakerConfig;
import com.jalrenor.platformfederation.client.entitlement.EntitlementProvider;

import java.time.Duration;
import java.util.function.Supplier;

import org.jfrog.access.multitenant.TenantContextProvider;
import org.jfrog.eventing.facade.EventingFacade;

/**
 * Builder for creating PlatformFederationClient instances.
 */
public interface PlatformFederationClientBuilder {
    /**
     * This builds a client from the values set through the setters below. Each setter returns this
     * builder, so calls can be chained before create().
     */
    PlatformFederationClient create();

    // Port of Router service
    PlatformFederationClientBuilder routerPort(int routerPort);
    /**
     * Each getter returns the value last set through its setter, so the implementation can read
     * the configuration back.
     */
    int getRouterPort();

    // Host of Router service
    PlatformFederationClientBuilder routerHost(String routerHost);
    String getRouterHost();

	// The Eventing client facade
	PlatformFederationClientBuilder eventingFacade(EventingFacade eventingFacade);
	EventingFacade getEventingFacade();

    // Expiration time of the authentication token in seconds
    PlatformFederationClientBuilder authTokenExpirySecs(long authTokenExpirySecs);
    /**
     * The expiry is in seconds, while the two timeouts below are in milliseconds.
     */
    long getAuthTokenExpirySecs();

	// Supplier for the serviceId (JPD ID)
    PlatformFederationClientBuilder serviceIdSupplier(Supplier<String> serviceIdSupplier);
    /**
     * A supplier is passed instead of a fixed string, so the value is only obtained when the
     * supplier is called.
     */
    Supplier<String> getServiceIdSupplier();

    // The serviceName
    PlatformFederationClientBuilder serviceName(String serviceName);
    String getServiceName();

	// The node id, identifying the running service instance
	PlatformFederationClientBuilder nodeId(String nodeId);
	String getNodeId();

    // The Token provider
    PlatformFederationClientBuilder tokenProvider(TokenProvider tokenProvider);
    TokenProvider getTokenProvider();

    // The connection timeout in millis
    PlatformFederationClientBuilder connectionTimeoutMillis(int connectionTimeoutMillis);
    /**
     * This value is in milliseconds and is an int.
     */
    int getConnectionTimeoutMillis();
    
    // The request timeout in millis
    PlatformFederationClientBuilder requestTimeoutMillis(int requestTimeoutMillis);
    int getRequestTimeoutMillis();
    
    // Maximum connections
    PlatformFederationClientBuilder maxConnections(int maxConnections);
    int getMaxConnections();
    
    // Supplier for the trace header
    PlatformFederationClientBuilder traceHeaderSupplier(Supplier<String> traceHeaderSupplier);
    /**
     * The trace header comes from a supplier, so it can differ from one call to the next.
     */
    Supplier<String> getTraceHeaderSupplier();
    
    // Tenant context provider for multi-tenant environments
    PlatformFederationClientBuilder tenantProvider(TenantContextProvider tenantProvider);
    TenantContextProvider getTenantProvider();

    // Technical server name for single-tenant mode
    PlatformFederationClientBuilder singleTenantTechnicalServerName(String technicalServerName);
    /**
     * This name is used in single-tenant mode; getTenantProvider covers multi-tenant environments.
     */
    String getSingleTenantTechnicalServerName();

    // User-Agent header value
    PlatformFederationClientBuilder userAgent(String userAgent);
    String getUserAgent();

    // Circuit Breaker enablement
    PlatformFederationClientBuilder circuitBreakerEnabled(boolean circuitBreakerEnabled);
    /**
     * This flag is separate from CircuitBreakerConfig.isEnabled, so both values can be set on
     * their own.
     */
    boolean isCircuitBreakerEnabled();

    // Circuit Breaker configuration
    PlatformFederationClientBuilder circuitBreakerConfig(CircuitBreakerConfig circuitBreakerConfig);
    CircuitBreakerConfig getCircuitBreakerConfig();

    // Entitlement provider
    PlatformFederationClientBuilder entitlementProvider(EntitlementProvider entitlementProvider);
    EntitlementProvider getEntitlementProvider();

    // Entitlement cache TTL
    PlatformFederationClientBuilder entitlementCacheTtl(Duration ttl);
    Duration getEntitlementCacheTtl();

    /**
     * Configures how often "Federation not enabled" errors should be logged.
     * 
     * @param interval the logging interval
     * @return this builder
     */
    PlatformFederationClientBuilder federationNotEnabledLogInterval(Duration interval);
    /**
     * This sets how often the "Federation not enabled" error is logged, not whether it is logged.
     */
    Duration getFederationNotEnabledLogInterval();

}
