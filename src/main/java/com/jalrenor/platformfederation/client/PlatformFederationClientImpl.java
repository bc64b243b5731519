/*
 * Sends requests to the Router's federation API and consumes entity-type topics from the eventing
 * facade. Every Router request goes through call(). call() checks the cached grid entitlement,
 * adds auth, tenant, node and trace headers, caps concurrency with a semaphore and runs the send
 * through the tenant's circuit breaker when enabled. Consumers are EventConsumer objects kept in a
 * map by consumer id; each polls its topic on its own thread pool and dispatches each message by
 * its "type" field. An entitlement-change message empties the entitlement cache, and a full-sync
 * message posts pages back through call().
 */
package com.jalrenor.platformfederation.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.jalrenor.platformfederation.client.circuitbreaker.CircuitBreakerConfig;
import com.jalrenor.platformfederation.client.clienttypes.EntitlementChangeDetails;
import com.jalrenor.platformfederation.client.clienttypes.EntityMessage;
import com.jalrenor.platformfederation.client.clienttypes.SyncEntitiesBatch;
import com.jalrenor.platformfederation.client.clienttypes.TopologyChangeDetails;
import com.jalrenor.platformfederation.client.entitlement.EntitlementProvider;
import com.jalrenor.platformfederation.client.exception.FederationNotEnabledException;
import com.jalrenor.platformfederation.client.exception.PlatformFederationClientException;
import com.jalrenor.platformfederation.client.model.TokenInfoModel;
import com.jalrenor.platformfederation.client.options.ConsumeOptions;
import com.jalrenor.platformfederation.client.options.FullSyncOptions;
import com.jalrenor.platformfederation.client.options.ReadinessOptions;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;
import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.core.functions.CheckedSupplier;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;
import org.jfrog.access.client.token.TokenRequest;

/**
 * The client: Router calls behind the grid entitlement and a circuit breaker per tenant, and Eventing consumers.
 */
@Slf4j
class PlatformFederationClientImpl implements PlatformFederationClient {
    private final PlatformFederationClientBuilderImpl settings;
    /**
     * Extra fields are ignored: topology and entitlement messages are mapped from the whole node,
     * so their "type" field would otherwise fail the mapping.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final HttpClient http;
    /**
     * Each send holds one permit for its duration; callers beyond maxConnections block in
     * acquire().
     */
    private final Semaphore connections;
    /**
     * Caches one key, the grid entitlement name; it is cleared by every entitlement-change
     * message.
     */
    private final Cache<String, Boolean> entitlements;
    /**
     * putIfAbsent returns null only for the first refusal after each expiry, which limits the
     * error log to once per interval.
     */
    private final Cache<String, Boolean> notEnabledLogged;
    /**
     * Breakers expire after idle time since last access, so a tenant unused for that long gets a
     * fresh closed breaker and loses its counts.
     */
    private final Cache<String, CircuitBreaker> breakers;
    /**
     * Limits the open-breaker error log to once per interval per tenant, as notEnabledLogged does.
     */
    private final Cache<String, Boolean> rejectionLogged;
    /**
     * Holds at most one consumer per id, because start() closes whatever it replaces.
     */
    private final Map<String, EventConsumer<?>> consumers = new ConcurrentHashMap<>();
    /**
     * Read and replaced only inside the synchronized token().
     */
    private TokenInfoModel token;

    PlatformFederationClientImpl(PlatformFederationClientBuilderImpl settings) {
        this.settings = settings;
        http = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(settings.getConnectionTimeoutMillis())).build();
        connections = new Semaphore(settings.getMaxConnections());
        entitlements = Caffeine.newBuilder().expireAfterWrite(settings.getEntitlementCacheTtl()).build();
        notEnabledLogged = Caffeine.newBuilder()
                .expireAfterWrite(settings.getFederationNotEnabledLogInterval()).build();
        CircuitBreakerConfig breakerConfig = settings.getCircuitBreakerConfig();
        breakers = Caffeine.newBuilder().expireAfterAccess(breakerConfig.getTenantBreakerIdleTtl()).build();
        rejectionLogged = Caffeine.newBuilder().expireAfterWrite(breakerConfig.getErrorLogInterval()).build();
    }

    @Override
    public <T> ConsumeResult<T> consumeEntityEvents(Class<T> entityClass, String entityType,
            Consumer<EntityMessage<T>> handler, ConsumeOptions... options) {
        // The single-threaded variants read only the consumer id from the options; the thread
        // count applies to the MT variants.
        return consumer(entityClass, entityType, options).onEntity(handler).start(1);
    }

    @Override
    public <T> ConsumeResult<T> consumeEntityEventsBatch(Class<T> entityClass, String entityType,
            Consumer<List<EntityMessage<T>>> handler, ConsumeOptions... options) {
        return consumer(entityClass, entityType, options).onEntityBatch(handler).start(1);
    }

    @Override
    public <T> ConsumeResult<T> consumeEntityEventsMT(Class<T> entityClass, String entityType,
            Consumer<EntityMessage<T>> handler, ConsumeOptions... options) {
        // Without options the thread count is the builder default, the number of available
        // processors.
        return consumer(entityClass, entityType, options).onEntity(handler).start(options(options).getThreads());
    }

    @Override
    public <T> ConsumeResult<T> consumeEntityEventsBatchMT(Class<T> entityClass, String entityType,
            Consumer<List<EntityMessage<T>>> handler, ConsumeOptions... options) {
        return consumer(entityClass, entityType, options).onEntityBatch(handler).start(options(options).getThreads());
    }

    private <T> EventConsumer<T> consumer(Class<T> entityClass, String entityType, ConsumeOptions[] options) {
        // A null id falls back to the entity type, so consuming "repos" twice without ids closes
        // the first consumer.
        return new EventConsumer<>(entityClass, entityType,
                Objects.requireNonNullElse(options(options).getConsumerId(), entityType));
    }

    private static ConsumeOptions options(ConsumeOptions[] options) {
        // Only the first options element counts; any further ones are ignored.
        return options.length > 0 ? options[0] : ConsumeOptions.builder().build();
    }

    @Override
    public void stopConsumer(String consumerId) {
        // An unknown id does nothing.
        Optional.ofNullable(consumers.get(consumerId)).ifPresent(EventConsumer::close);
    }

    @Override
    public <T> void registerFullSyncHandler(String entityType, Supplier<Stream<SyncEntitiesBatch<T>>> batchSupplier,
            FullSyncOptions... options) {
        String consumerId = options.length > 0 ? options[0].getConsumerId() : null;
        // The "-full-sync" suffix keeps this consumer from replacing an entity consumer that uses
        // the default id. The Object entity class means any ENTITY messages it also reads map to
        // generic JSON values and reach the no-op handlers.
        new EventConsumer<>(Object.class, entityType, Objects.requireNonNullElse(consumerId, entityType + "-full-sync"))
                .fullSync(batchSupplier).start(1);
    }

    @Override
    public boolean isSource(String entityType) {
        TopologyChangeDetails topology = topology(entityType);
        // A 404 gives a null topology and so false. Otherwise the source must equal this service's
        // id, for example source "jpd-1" with service id "jpd-1" gives true.
        return topology != null && topology.getSource().equals(settings.getServiceIdSupplier().get());
    }

    @Override
    public boolean isTarget(String entityType) {
        TopologyChangeDetails topology = topology(entityType);
        return topology != null && topology.getTargets().contains(settings.getServiceIdSupplier().get());
    }

    private TopologyChangeDetails topology(String entityType) {
        // A null body means the Router answered 404 for this entity type.
        String body = call("GET", "topology/" + entityType, "", null);
        try {
            return body == null ? null : mapper.readValue(body, TopologyChangeDetails.class);
        } catch (IOException e) {
            throw new PlatformFederationClientException("Cannot read the topology of " + entityType, e);
        }
    }

    @Override
    public boolean isReady(ReadinessOptions... options) {
        try {
            // Any non-null body counts as ready, even an empty one. A 404, a refused entitlement,
            // an open breaker or any other runtime failure gives false.
            return call("GET", "system/readiness", "", options.length > 0 ? options[0].getTimeout() : null) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public void close() {
        // Each close removes its consumer from the map during this iteration, which a
        // ConcurrentHashMap's views tolerate.
        consumers.values().forEach(EventConsumer::close);
    }

    /**
     * Returns the body of a 2xx answer and null for 404, and throws for all else; a null timeout
     * means the configured request timeout.
     */
    private String call(String method, String path, String body, Duration timeout) {
        String grid = EntitlementProvider.PFED_GRID_ENTITLEMENT_NAME;
        EntitlementProvider provider = settings.getEntitlementProvider();
        // A null provider or any answer other than TRUE is cached as false. Re-enabling therefore
        // takes effect only after the cache lifetime or an entitlement-change message.
        if (!entitlements.get(grid, name -> provider != null && Boolean.TRUE.equals(provider.isEntitled(name)))) {
            String message = "Platform Federation is not enabled: no " + grid + " entitlement";
            // Every refusal throws, but only the first in each log interval is logged.
            if (notEnabledLogged.asMap().putIfAbsent(grid, true) == null) {
                log.error(message);
            }
            throw new FederationNotEnabledException(message);
        }
        String tenant = settings.getTenantProvider() != null
                ? settings.getTenantProvider().getTechnicalServerName()
                : settings.getSingleTenantTechnicalServerName();
        // The token is fetched here, before the breaker is consulted, so it may be created even
        // for a call the breaker rejects. The JDK's request builder rejects null header values, so
        // the tenant and node id must be set.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(
                        "http://" + settings.getRouterHost() + ":" + settings.getRouterPort() + "/pfed/api/v1/" + path))
                .timeout(timeout != null ? timeout : Duration.ofMillis(settings.getRequestTimeoutMillis()))
                .header("Authorization", "Bearer " + token())
                .header("User-Agent", settings.getUserAgent())
                .header("X-JFrog-Tenant", tenant)
                .header("X-JFrog-Node-Id", settings.getNodeId())
                .header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body));
        // The trace header is added only when a supplier is configured, and its value is taken
        // once per call.
        if (settings.getTraceHeaderSupplier() != null) {
            request.header("traceparent", settings.getTraceHeaderSupplier().get());
        }
        CheckedSupplier<String> send = () -> {
            connections.acquire();
            try {
                HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
                int status = response.statusCode();
                // 5xx answers and connection failures surface as IOException, which the breaker
                // records as failures.
                if (status >= 500) {
                    throw new IOException(path + " answered " + status);
                }
                // Other non-2xx answers throw PlatformFederationClientException, which the breaker
                // is configured to ignore, so client errors never open it.
                if (status / 100 != 2 && status != 404) {
                    throw new PlatformFederationClientException(path + " answered " + status);
                }
                return status == 404 ? null : response.body();
            } finally {
                connections.release();
            }
        };
        // A null breaker means breakers are disabled, and the send runs directly.
        CircuitBreaker breaker = breaker(tenant);
        try {
            return breaker == null ? send.get() : breaker.executeCheckedSupplier(send);
        } catch (CallNotPermittedException e) {
            String message = "Circuit breaker of tenant " + tenant + " is open: Router call rejected";
            if (rejectionLogged.asMap().putIfAbsent(tenant, true) == null) {
                log.error(message);
            }
            throw new PlatformFederationClientException(message, e);
        } catch (PlatformFederationClientException e) {
            // Rethrown unchanged so a status error is not wrapped a second time.
            throw e;
        } catch (Throwable e) {
            // Wraps everything else, including the IOExceptions above and an interrupted
            // acquire().
            throw new PlatformFederationClientException("Router call " + path + " failed", e);
        }
    }

    /**
     * Synchronized so concurrent calls share a single refresh. A token is replaced once its expiry
     * timestamp is at or before now, so a zero lifetime makes every call create a new one.
     */
    private synchronized String token() {
        if (token == null || token.getExpirationTimestampMs() <= System.currentTimeMillis()) {
            token = settings.getTokenProvider().createToken(
                    TokenRequest.builder().expiresIn(settings.getAuthTokenExpirySecs()).build());
        }
        return token.getTokenValue();
    }

    private CircuitBreaker breaker(String tenant) {
        CircuitBreakerConfig config = settings.getCircuitBreakerConfig();
        if (!settings.isCircuitBreakerEnabled() || !config.isEnabled()) {
            return null;
        }
        // Created lazily on the first call for each tenant.
        return breakers.get(tenant, name -> {
            CircuitBreaker breaker = CircuitBreaker.of(name,
                    io.github.resilience4j.circuitbreaker.CircuitBreakerConfig.custom()
                            .failureRateThreshold(config.getFailureRateThreshold())
                            .slidingWindowSize(config.getSlidingWindowSize())
                            .waitDurationInOpenState(config.getWaitDurationInOpenState())
                            .permittedNumberOfCallsInHalfOpenState(config.getPermittedNumberOfCallsInHalfOpenState())
                            .ignoreExceptions(PlatformFederationClientException.class)
                            .build());
            // resilience4j has no consecutive-failure threshold: count the failures in a row here
            AtomicInteger failures = new AtomicInteger();
            // Ignored exceptions publish neither success nor error events, so they leave the run
            // count as it is. A success resets it, and each recorded error adds one. With a
            // threshold of 5 and the breaker closed, the fifth error in a row forces it open
            // whatever the failure rate, and the sixth call is rejected.
            breaker.getEventPublisher()
                    .onSuccess(event -> failures.set(0))
                    .onError(event -> {
                        if (failures.incrementAndGet() >= config.getConsecutiveFailures()
                                && breaker.getState() == CircuitBreaker.State.CLOSED) {
                            breaker.transitionToOpenState();
                        }
                    });
            return breaker;
        });
    }

    /**
     * A consumer of an entity type's topic, on one or more threads: the {@link ConsumeResult} of the consume calls.
     */
    @RequiredArgsConstructor
    @Accessors(fluent = true)
    private class EventConsumer<T> implements ConsumeResult<T> {
        private final Class<T> entityClass;
        private final String entityType;
        private final String consumerId;
        private ExecutorService threads;
        /**
         * Read by every pool thread and cleared by close().
         */
        private volatile boolean running = true;
        /**
         * The handlers default to no-ops and are volatile, so a handler set after start() is seen
         * by the polling threads.
         */
        @Setter
        private volatile Consumer<EntityMessage<T>> onEntity = message -> { };
        @Setter
        private volatile Consumer<List<EntityMessage<T>>> onEntityBatch = batch -> { };
        @Setter
        private volatile Consumer<TopologyChangeDetails> onTopologyChange = details -> { };
        @Setter
        private volatile Consumer<EntitlementChangeDetails> onEntitlementChange = details -> { };
        @Setter
        private Supplier<? extends Stream<?>> fullSync;

        /**
         * Registers this consumer under its id, closing any consumer it replaces, then runs the
         * same poll loop on each pool thread. A thread count of 0 makes newFixedThreadPool throw.
         */
        EventConsumer<T> start(int threadCount) {
            Optional.ofNullable(consumers.put(consumerId, this)).ifPresent(EventConsumer::close);
            threads = Executors.newFixedThreadPool(threadCount);
            for (int i = 0; i < threadCount; i++) {
                threads.execute(this::run);
            }
            return this;
        }

        private void run() {
            // For example, service "artifactory" and id "mt" give the group "artifactory:mt".
            String group = settings.getServiceName() + ":" + consumerId;
            while (running) {
                try {
                    List<EntityMessage<T>> batch = new ArrayList<>();
                    for (String message : settings.getEventingFacade().poll(entityType, group, 100, 1000)) {
                        try {
                            handle(message, batch);
                        } catch (Exception e) {
                            log.error("Skipped a message of {} that cannot be handled: {}", entityType, message, e);
                        }
                    }
                    // The batch holds only ENTITY messages. It is handed over after their
                    // single-message handlers ran, and it is dropped if the consumer closed
                    // meanwhile.
                    if (running && !batch.isEmpty()) {
                        onEntityBatch.accept(batch);
                    }
                } catch (RuntimeException e) {
                    // A failing poll or batch handler is logged and the loop polls again; those
                    // messages are not handed over again by this code.
                    log.error("Consuming {} failed", entityType, e);
                }
            }
        }

        private void handle(String message, List<EntityMessage<T>> batch) throws IOException {
            // Messages still left in a poll when the consumer closes are dropped here.
            if (!running) {
                return;
            }
            JsonNode node = mapper.readTree(message);
            // A missing "type" reads as "" and, like any unknown type, matches no case and is
            // ignored.
            switch (node.path("type").asText()) {
                case "ENTITY" -> {
                    EntityMessage<T> entityMessage = EntityMessage.<T>builder().entityType(entityType)
                            .action(node.path("action").asText())
                            .entity(mapper.treeToValue(node.get("entity"), entityClass)).build();
                    // The message joins the batch before onEntity runs, so it is still batched
                    // even if that handler throws.
                    batch.add(entityMessage);
                    onEntity.accept(entityMessage);
                }
                case "TOPOLOGY_CHANGE" ->
                        onTopologyChange.accept(mapper.treeToValue(node, TopologyChangeDetails.class));
                case "ENTITLEMENT_CHANGE" -> {
                    // The cache is cleared before the handler runs, whatever the entitled value,
                    // so the next call asks the provider again.
                    entitlements.invalidateAll();
                    onEntitlementChange.accept(mapper.treeToValue(node, EntitlementChangeDetails.class));
                }
                case "FULL_SYNC" -> {
                    // Only consumers built by registerFullSyncHandler have a supplier. Pages are
                    // posted in stream order on the polling thread, and a failing page ends the
                    // rest, logged as a skipped message.
                    if (fullSync != null) {
                        fullSync.get().forEach(page ->
                                call("POST", "sync/" + entityType, mapper.valueToTree(page).toString(), null));
                    }
                }
            }
        }

        @Override
        public void close() {
            // running is cleared first so loops stop after their current poll, and shutdownNow
            // interrupts threads waiting in a poll. The two-argument remove leaves a successor
            // registered under the same id in place.
            running = false;
            threads.shutdownNow();
            consumers.remove(consumerId, this);
        }
    }
}
