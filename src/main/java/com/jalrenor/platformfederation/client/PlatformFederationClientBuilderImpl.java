/*
 * Holds every client setting, most with a default, and lets callers set them through Lombok's
 * fluent setters, which return the builder so calls chain. create() hands this builder itself to
 * the client, which keeps it. The client reads some settings once in its constructor: connect
 * timeout, connection cap, cache lifetimes and breaker idle and log intervals. It reads the rest
 * on each Router call or poll, so setters called after create() change only those later reads.
 */
package com.jalrenor.platformfederation.client;

import com.jalrenor.platformfederation.client.circuitbreaker.CircuitBreakerConfig;
import com.jalrenor.platformfederation.client.entitlement.EntitlementProvider;

import java.time.Duration;
import java.util.function.Supplier;

import lombok.Setter;
import lombok.experimental.Accessors;
import org.jfrog.access.multitenant.TenantContextProvider;
import org.jfrog.eventing.facade.EventingFacade;

/**
 * The builder that {@link PlatformFederationClient#builder()} loads: each setting with its default.
 */
@Setter
@Accessors(fluent = true)
public class PlatformFederationClientBuilderImpl implements PlatformFederationClientBuilder {
    private String routerHost = "localhost";
    private int routerPort = 8046;
    private EventingFacade eventingFacade;
    /**
     * Passed as the token request's expiresIn when the client needs a new token; 3600 seconds is
     * one hour.
     */
    private long authTokenExpirySecs = 3600;
    /**
     * Has no default; isSource and isTarget call get() on it whenever a topology is found.
     */
    private Supplier<String> serviceIdSupplier;
    private String serviceName;
    private String nodeId;
    /**
     * Has no default; every Router call asks it for a token when none is cached or the cached one
     * has expired.
     */
    private TokenProvider tokenProvider;
    private int connectionTimeoutMillis = 5000;
    /**
     * Used for each request unless a readiness check passes its own timeout.
     */
    private int requestTimeoutMillis = 30000;
    /**
     * Becomes the number of semaphore permits, so at most 50 requests are in flight by default and
     * further callers wait.
     */
    private int maxConnections = 50;
    private Supplier<String> traceHeaderSupplier;
    /**
     * When set, it wins over singleTenantTechnicalServerName, which is used only while this is
     * null.
     */
    private TenantContextProvider tenantProvider;
    private String singleTenantTechnicalServerName;
    private String userAgent = "platform-federation-client";
    /**
     * The breaker runs only when both this flag and the config's own enabled flag are true.
     */
    private boolean circuitBreakerEnabled = true;
    private CircuitBreakerConfig circuitBreakerConfig = CircuitBreakerConfig.defaults();
    /**
     * A null provider makes every Router call fail as not entitled.
     */
    private EntitlementProvider entitlementProvider;
    /**
     * Time after writing that a cached entitlement answer expires, so a changed entitlement is
     * noticed within five minutes at most.
     */
    private Duration entitlementCacheTtl = Duration.ofMinutes(5);
    /**
     * At most one "not enabled" error log per interval, one hour by default.
     */
    private Duration federationNotEnabledLogInterval = Duration.ofHours(1);

    public static PlatformFederationClientBuilder newBuilder() {
        return new PlatformFederationClientBuilderImpl();
    }

    @Override
    public PlatformFederationClient create() {
        return new PlatformFederationClientImpl(this);
    }

    public String getRouterHost() {
        return routerHost;
    }

    public int getRouterPort() {
        return routerPort;
    }

    public EventingFacade getEventingFacade() {
        return eventingFacade;
    }

    public long getAuthTokenExpirySecs() {
        return authTokenExpirySecs;
    }

    public Supplier<String> getServiceIdSupplier() {
        return serviceIdSupplier;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getNodeId() {
        return nodeId;
    }

    public TokenProvider getTokenProvider() {
        return tokenProvider;
    }

    public int getConnectionTimeoutMillis() {
        return connectionTimeoutMillis;
    }

    public int getRequestTimeoutMillis() {
        return requestTimeoutMillis;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public Supplier<String> getTraceHeaderSupplier() {
        return traceHeaderSupplier;
    }

    public TenantContextProvider getTenantProvider() {
        return tenantProvider;
    }

    public String getSingleTenantTechnicalServerName() {
        return singleTenantTechnicalServerName;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public boolean isCircuitBreakerEnabled() {
        return circuitBreakerEnabled;
    }

    public CircuitBreakerConfig getCircuitBreakerConfig() {
        return circuitBreakerConfig;
    }

    public EntitlementProvider getEntitlementProvider() {
        return entitlementProvider;
    }

    public Duration getEntitlementCacheTtl() {
        return entitlementCacheTtl;
    }

    public Duration getFederationNotEnabledLogInterval() {
        return federationNotEnabledLogInterval;
    }
}
