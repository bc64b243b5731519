package com.jalrenor.platformfederation.client;

import com.jalrenor.platformfederation.client.clienttypes.EntitlementChangeDetails;
import com.jalrenor.platformfederation.client.clienttypes.EntityMessage;
import com.jalrenor.platformfederation.client.clienttypes.TopologyChangeDetails;

import java.util.List;
import java.util.function.Consumer;

/**
 * Result of a consume operation, providing fluent access to different message types and lifecycle control.
 * <p>
 * Handlers can be chained:
 * <pre>{@code
 * client.consumeEntityEvents(MyEvent.class, "artifacts", msg -> { })
 *     .onTopologyChange(details -> { })
 *     .onEntitlementChange(details -> { });
 * }</pre>
 *
 * @param <T> The entity type being consumed
 */
public interface ConsumeResult<T> extends AutoCloseable {

    /**
     * Sets the handler for entity messages.
     *
     * @param handler the handler for individual entity messages
     * @return this result for chaining
     */
    ConsumeResult<T> onEntity(Consumer<EntityMessage<T>> handler);

    /**
     * Sets the handler for batch entity messages. The default implementation ignores the handler.
     *
     * @param handler the handler for batches of entity messages
     * @return this result for chaining
     */
    default ConsumeResult<T> onEntityBatch(Consumer<List<EntityMessage<T>>> handler) {
        // The default does not store the handler, so it is dropped without error. Chaining still
        // works, but entity batches reach no handler unless an implementation overrides this.
        return this;
    }

    /**
     * Sets the handler for topology change messages. The default implementation ignores the handler.
     *
     * @param handler the handler for topology changes
     * @return this result for chaining
     */
    default ConsumeResult<T> onTopologyChange(Consumer<TopologyChangeDetails> handler) {
        // The default drops the handler and returns this so the fluent chain keeps going. Topology
        // changes then reach no handler.
        return this;
    }

    /**
     * Sets the handler for entitlement change messages. The default implementation ignores the handler.
     *
     * @param handler the handler for entitlement changes
     * @return this result for chaining
     */
    default ConsumeResult<T> onEntitlementChange(Consumer<EntitlementChangeDetails> handler) {
        // The default drops the handler and returns this, as the other defaults do.
        return this;
    }

    /**
     * Stops the consumer and releases all resources.
     */
    @Override
    void close();
}
