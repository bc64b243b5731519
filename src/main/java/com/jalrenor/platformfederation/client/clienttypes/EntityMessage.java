package com.jalrenor.platformfederation.client.clienttypes;

import lombok.Builder;
import lombok.Value;

/**
 * An event of a federated entity: its type, the action (CREATE, UPDATE or DELETE) and the entity.
 */
@Value
@Builder
public class EntityMessage<T> {
    String entityType;
    /**
     * Whatever the message's action says; empty when the field is missing.
     */
    String action;
    T entity;
}
