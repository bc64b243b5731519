/*
 * Tests the client end to end against the in-process RouterStub and the in-memory EventingFacade.
 * JUnit's default per-method instances give each test a fresh client, router, queue and counters.
 * Tokens are numbered by a counter and given a lifetime the test can change, and the entitlement
 * follows the volatile flag. Handlers push what they receive onto a blocking queue, which next()
 * reads.
 */
package com.jalrenor.platformfederation.client;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import com.jalrenor.platformfederation.client.circuitbreaker.CircuitBreakerConfig;
import com.jalrenor.platformfederation.client.clienttypes.SyncEntitiesBatch;
import com.jalrenor.platformfederation.client.exception.FederationNotEnabledException;
import com.jalrenor.platformfederation.client.exception.PlatformFederationClientException;
import com.jalrenor.platformfederation.client.model.TokenInfoModel;
import com.jalrenor.platformfederation.client.options.ConsumeOptions;
import com.jalrenor.platformfederation.stub.RouterStub;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.jfrog.eventing.facade.EventingFacade;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PlatformFederationClientTest {
    record Repo(String name) { }

    private final EventingFacade eventing = new EventingFacade();
    private final RouterStub router = new RouterStub();
    private final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<>();
    private final AtomicInteger tokens = new AtomicInteger();
    private volatile long tokenLifetimeMs = 60_000;
    private volatile boolean entitled = true;
    private final PlatformFederationClient client = PlatformFederationClient.builder()
            .routerPort(router.port())
            .eventingFacade(eventing)
            .serviceName("artifactory")
            .serviceIdSupplier(() -> "jpd-1")
            .nodeId("node-1")
            .singleTenantTechnicalServerName("tenant-1")
            .traceHeaderSupplier(() -> "00-trace-01")
            .tokenProvider(request -> TokenInfoModel.builder().tokenValue("token-" + tokens.incrementAndGet())
                    .expirationTimestampMs(System.currentTimeMillis() + tokenLifetimeMs).build())
            .entitlementProvider(name -> entitled && name.equals("grid"))
            .create();

    @AfterEach
    void tearDown() {
        // The client is closed first so its consumers stop before the router goes away.
        client.close();
        router.close();
    }

    private static String entity(String name) {
        return "{\"type\":\"ENTITY\",\"action\":\"CREATE\",\"entity\":{\"name\":\"" + name + "\"}}";
    }

    private String next() throws InterruptedException {
        // The wait lasts up to five seconds; a timeout yields the string "null", which the batch
        // test asserts against.
        return String.valueOf(received.poll(5, SECONDS));
    }

    @Test
    void consumesEntitiesTopologyAndEntitlementChangesPastABadMessageAndAFailedBatch() throws Exception {
        client.consumeEntityEvents(Repo.class, "repos", received::add)
                .onEntityBatch(batch -> { throw new IllegalStateException(); })
                .onTopologyChange(received::add)
                .onEntitlementChange(received::add);
        // This call caches the entitlement as true, so flipping the flag alone changes nothing
        // until the entitlement-change message below empties the cache.
        assertTrue(client.isReady());
        entitled = false;
        // The unparsable message and the throwing batch handler must not stop the consumer, which
        // the last message checks.
        eventing.publish("repos", "not json");
        eventing.publish("repos", entity("libs"));
        eventing.publish("repos", "{\"type\":\"TOPOLOGY_CHANGE\",\"source\":\"jpd-1\",\"targets\":[\"jpd-2\"]}");
        eventing.publish("repos", "{\"type\":\"ENTITLEMENT_CHANGE\",\"entitled\":false}");
        assertEquals("EntityMessage(entityType=repos, action=CREATE, entity=Repo[name=libs])", next());
        assertEquals("TopologyChangeDetails(source=jpd-1, targets=[jpd-2])", next());
        // next() returns only after the handler ran, and handle() empties the cache before calling
        // it, so the checks below see the new entitlement.
        assertEquals("EntitlementChangeDetails(entitled=false)", next());
        // the change emptied the entitlement cache
        assertThrows(FederationNotEnabledException.class, () -> client.isSource("repos"));
        assertFalse(client.isReady());
        eventing.publish("repos", entity("after"));
        assertTrue(next().contains("after"));
    }

    @Test
    void consumesBatchesOnSeveralThreadsEachMessageOnceUntilStopped() throws Exception {
        // Three threads share the group "artifactory:mt".
        client.consumeEntityEventsBatchMT(Repo.class, "repos", received::addAll,
                ConsumeOptions.builder().consumerId("mt").threads(3).build());
        for (int i = 0; i < 20; i++) {
            eventing.publish("repos", entity("repo-" + i));
        }
        for (int i = 0; i < 20; i++) {
            assertNotEquals("null", next());
        }
        client.stopConsumer("mt");
        eventing.publish("repos", entity("late"));
        // Waits 1.5 seconds, longer than the 1000 passed to each poll, so a consumer that survived
        // stopConsumer would have delivered the late message.
        assertNull(received.poll(1500, MILLISECONDS));
    }

    @Test
    void sendsEachPageOfAFullSyncToTheService() throws Exception {
        // Uses the default consumer id "repos-full-sync".
        client.registerFullSyncHandler("repos", () -> Stream.of("a", "b")
                .map(name -> SyncEntitiesBatch.builder().entities(List.of(new Repo(name))).build()));
        eventing.publish("repos", "{\"type\":\"FULL_SYNC\"}");
        // Waits up to 50 × 100 ms = 5 seconds for both pages.
        for (int i = 0; i < 50 && router.syncBatches.size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals("[{\"entities\":[{\"name\":\"a\"}]}, {\"entities\":[{\"name\":\"b\"}]}]",
                router.syncBatches.toString());
    }

    @Test
    void answersRolesFromTheTopologyWithEveryHeader() {
        // Unknown types get 404 from the stub, so isSource("unknown") is false.
        router.topologies.put("repos", "{\"source\":\"jpd-1\",\"targets\":[\"jpd-2\"]}");
        router.topologies.put("builds", "{\"source\":\"jpd-2\",\"targets\":[\"jpd-1\"]}");
        assertTrue(client.isSource("repos") && client.isTarget("builds"));
        assertFalse(client.isTarget("repos") || client.isSource("builds") || client.isSource("unknown"));
        // The headers are those of the last request; "token-1" shows the first token, which has 60
        // seconds to live, was reused.
        assertEquals(List.of("Bearer token-1", "platform-federation-client", "tenant-1", "node-1", "00-trace-01"),
                Stream.of("Authorization", "User-Agent", "X-JFrog-Tenant", "X-JFrog-Node-Id", "traceparent")
                        .map(router.headers::getFirst).toList());
    }

    @Test
    void opensTheBreakerAfterConsecutiveFailures() {
        // With the router closed every send fails to connect, and each failure counts toward the
        // breaker.
        router.close();
        int failures = CircuitBreakerConfig.defaults().getConsecutiveFailures();
        // For a threshold n, calls 0 to n−1 fail with a wrapped connection error, and call n is
        // rejected by the now-open breaker.
        for (int i = 0; i <= failures; i++) {
            assertEquals(i == failures, assertThrows(PlatformFederationClientException.class,
                    () -> client.isTarget("r")).getCause() instanceof CallNotPermittedException);
        }
    }

    @Test
    void asksForANewTokenOnceItExpires() {
        // A zero lifetime makes each token expire as it is created, so each of the two checks asks
        // for a new one.
        tokenLifetimeMs = 0;
        client.isReady();
        client.isReady();
        assertEquals(2, tokens.get());
    }
}
