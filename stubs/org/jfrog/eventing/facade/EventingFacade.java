package org.jfrog.eventing.facade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's Eventing facade: in-memory topics, where each consumer group reads each
 * message once; a poll waits up to its timeout for messages.
 */
public class EventingFacade {
    private final Map<String, List<String>> topics = new HashMap<>();
    private final Map<String, Integer> offsets = new HashMap<>();

    public synchronized void publish(String topic, String message) {
        topics.computeIfAbsent(topic, t -> new ArrayList<>()).add(message);
        notifyAll();
    }

    public synchronized List<String> poll(String topic, String group, int max, long timeoutMillis) {
        List<String> messages = topics.computeIfAbsent(topic, t -> new ArrayList<>());
        String key = topic + "/" + group;
        try {
            if (offsets.getOrDefault(key, 0) >= messages.size()) {
                wait(timeoutMillis);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return List.of();
        }
        int offset = offsets.getOrDefault(key, 0);
        int next = Math.min(messages.size(), offset + max);
        offsets.put(key, next);
        return new ArrayList<>(messages.subList(offset, next));
    }
}
