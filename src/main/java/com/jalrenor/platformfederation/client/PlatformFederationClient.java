package com.jalrenor.platformfederation.client;

import com.jalrenor.platformfederation.client.clienttypes.EntityMessage;
import com.jalrenor.platformfederation.client.clienttypes.SyncEntitiesBatch;
import com.jalrenor.platformfederation.client.options.ConsumeOptions;
import com.jalrenor.platformfederation.client.options.FullSyncOptions;
import com.jalrenor.platformfederation.client.options.ReadinessOptions;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Main facade for the Platform Federation SDK.
 */
public interface PlatformFederationClient {

    // Loads the builder implementation reflectively
    static PlatformFederationClientBuilder builder() {
        try {
            // The builder implementation is looked up by name at runtime, so that class must be on
            // the classpath under exactly this name.
            Class<?> implClass = Class.forName(
                "com.jalrenor.platformfederation.client.PlatformFederationClientBuilderImpl");
            // Passing null to invoke only works because newBuilder is looked up as a static,
            // public, no-argument method. A ClassCastException from a wrong return type is not
            // caught here.
            return (PlatformFederationClientBuilder) implClass.getMethod("newBuilder").invoke(null);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | 
                 InvocationTargetException e) {
            // The checked reflection failures are wrapped in an unchecked exception, so callers of
            // builder() handle no checked exception.
            throw new RuntimeException("Failed to create PlatformFederationClient builder", e);
        }
    }

    /**
     * Consumes entity events of the given type, one message at a time.
     */
    <T> ConsumeResult<T> consumeEntityEvents(
            Class<T> entityClass,
            String entityType,
            Consumer<EntityMessage<T>> handler,
            ConsumeOptions... options);

    /**
     * Consumes entity events of the given type in batches.
     */
    default <T> ConsumeResult<T> consumeEntityEventsBatch(
            Class<T> entityClass,
            String entityType,
            Consumer<List<EntityMessage<T>>> handler,
            ConsumeOptions... options) {
        // Clients that do not override this fail as soon as it is called, not when messages
        // arrive.
        throw new UnsupportedOperationException("Batch consumption is not supported by this client");
    }
    
    <T> ConsumeResult<T> consumeEntityEventsMT(
            Class<T> entityClass,
            String entityType,
            Consumer<EntityMessage<T>> handler,
            ConsumeOptions... options);

    /**
     * This is the batch form of consumeEntityEventsMT. By default it is unsupported, as
     * consumeEntityEventsBatch is.
     */
    default <T> ConsumeResult<T> consumeEntityEventsBatchMT(
            Class<T> entityClass,
            String entityType,
            Consumer<List<EntityMessage<T>>> handler,
            ConsumeOptions... options) {
        // This throws at call time unless an implementation overrides it.
        throw new UnsupportedOperationException("Batch MT consumption is not supported by this client");
    }

    /**
     * Stops a background consumer by its consumer id.
     *
     * @param consumerId the id of the consumer
     */
    void stopConsumer(String consumerId);

    /**
     * Registers a full sync handler using a paged supplier.
     * <p>
     * The supplier returns a Stream of SyncEntitiesBatch objects, each batch representing
     * a page of entities.
     *
     * @param entityType the entity type to register for
     * @param batchSupplier supplier providing the sync batches
     * @param options optional sync options
     */
    <T> void registerFullSyncHandler(
            String entityType,
            Supplier<Stream<SyncEntitiesBatch<T>>> batchSupplier,
            FullSyncOptions... options);

    /**
     * Checks if the current server is the source for the given entity type.
     */
    boolean isSource(String entityType);

    /**
     * Checks if the current server is a target for the given entity type.
     */
    boolean isTarget(String entityType);

    /**
     * Checks if the system is ready.
     */
     boolean isReady(ReadinessOptions... options);

    /**
     * Closes the client and releases all resources.
     */
    void close();
}
