/*
 * Drives the unassigned network-group pool through its scheduled refill and health check, the
 * network-version listener and the purge queue, all against the running service. After each action
 * it checks the pool's rows and the core API under STANDIN_URL. filledPool calls the scheduled
 * refill repeatedly until the pool reaches its configured size. Tests wait with Awaitility
 * wherever the service reacts asynchronously, and they read network state back from core as JSON.
 */
package io.taltenor.customer.domain.unassignednetworkgroup;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.customer.RunningServiceTest;
import io.taltenor.customer.config.SchedulingConfiguration;
import io.taltenor.customer.external.core.NetworkClient;
import io.taltenor.customer.external.core.NetworkGroupClient;
import io.taltenor.customer.external.core.domain.EdgeRouter;
import io.taltenor.customer.external.core.domain.Status;
import io.taltenor.messaging.resource.change.ResourceChangeMessage;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

/** The network-group pool kept by the scheduled refill and health check, the version listener and the purge queue. */
class NetworkPoolTest extends RunningServiceTest {

    @Autowired SchedulingConfiguration scheduling;
    @Autowired UnassignedNetworkGroupPoolWorker worker;
    @Autowired UnassignedNetworkGroupService pool;
    @Autowired UnassignedNetworkGroupRepository rows;
    @Autowired NetworkClient networkClient;
    @Autowired NetworkGroupClient networkGroupClient;
    @Autowired @Qualifier("Platform-Messaging") RabbitTemplate rabbit;
    @Autowired @Qualifier("serviceIdentityIdProvider") Supplier<UUID> serviceId;
    /**
     * The pool size comes from configuration, defaulting to 2; the refill test expects exactly
     * this many groups.
     */
    @Value("${taltenor.network-pool.size:2}") int size;

    @Test
    void scheduledRefillFillsThePoolWithGroupsAndNetworksOnCoreUpToItsSize() {
        // The pool is emptied first so that it starts from zero and the refill produces exactly
        // size groups.
        pool.clearPool();
        List<UnassignedNetworkGroup> groups = filledPool();
        assertThat(groups).hasSize(size);
        groups.forEach(ung -> {
            // On core, each pooled network must belong to the recorded group and be owned by the
            // service's own identity.
            JsonNode network = core("networks/" + ung.getNetworkId());
            assertThat(network.path("networkGroupId").asText()).isEqualTo(ung.getNetworkGroupId().toString());
            assertThat(network.path("ownerIdentityId").asText()).isEqualTo(serviceId.get().toString());
        });
        // A refill when the pool is already full must leave the count at size.
        worker.refill(null);   // a full pool gets no more
        assertThat(pool.getCurrentCount()).isEqualTo(size);
    }

    @Test
    void healthCheckDropsAnUnhealthyGroupWithItsNetworkAndKeepsTheHealthyOne() {
        List<UnassignedNetworkGroup> groups = filledPool();
        // Both networks are awaited to PROVISIONED, so that suspending one is the only reason the
        // health check can fail.
        groups.forEach(ung -> await().atMost(Duration.ofSeconds(20))
                .until(() -> status(ung).equals("PROVISIONED")));
        UnassignedNetworkGroup sick = groups.get(0);
        // Suspending the network on core is what makes this group unhealthy.
        callUrl("PUT", STANDIN_URL + "/core/core/v2/networks/" + sick.getNetworkId() + "/suspend", null, null);

        scheduling.healthCheckNetworkPool();

        // Removal is awaited: the pool row is soft-deleted, the network is DELETED, and the group
        // on core gets a deletedAt value.
        await().atMost(Duration.ofSeconds(20)).until(() -> pool.getUnassignedNetworkGroup(sick.getId()).orElseThrow().isDeleted());
        assertThat(status(sick)).isEqualTo("DELETED");
        assertThat(core("network-groups/" + sick.getNetworkGroupId()).path("deletedAt").isNull()).isFalse();
        // The untouched group still passes the health check.
        assertThat(pool.healthCheckUnassignedNetworkGroup(groups.get(1))).isTrue();
    }

    @Test
    void healthCheckLeavesAGroupWhoseEdgeRouterIsBeingReplacedInThePool() {
        UnassignedNetworkGroup ung = filledPool().get(0);
        await().atMost(Duration.ofSeconds(20)).until(() -> status(ung).equals("PROVISIONED"));
        // The spy keeps the real client, but for this one network the edge-router lookup reports a
        // router in REPLACING.
        NetworkClient replacing = spy(networkClient);
        doReturn(Set.of(new EdgeRouter(UUID.randomUUID(), Status.REPLACING, Map.of()))).when(replacing)
                .getEdgeRoutersByNetworkId(ung.getNetworkId());
        // A separately built service that uses the spying client, so only this instance sees the
        // replacing router.
        var checked = new UnassignedNetworkGroupService(rows, networkGroupClient, replacing, null, null, serviceId,
                "us-east-1", "AWS", "small", 1, "small", true);

        // With a router being replaced the check returns false, yet the group is neither deleted
        // from the pool nor torn down on core.
        assertThat(checked.healthCheckUnassignedNetworkGroup(ung)).isFalse();
        assertThat(deleted(ung)).isFalse();
        assertThat(status(ung)).isEqualTo("PROVISIONED");
    }

    @Test
    void networkVersionChangePurgesOnlyTheGroupsOfAnotherVersion() {
        List<UnassignedNetworkGroup> old = filledPool();
        // Makes 7.4.0 the default network version on core, so the group created next gets that
        // version.
        callUrl("POST", STANDIN_URL + "/core/core/v2/network-versions", null, Map.of("networkVersion", "7.4.0", "default", true));
        UnassignedNetworkGroup current = pool.create();

        // Publishes a network-version CREATED change on Platform-Private; the listener purges the
        // pooled groups that are on another version.
        rabbit.convertAndSend("Platform-Private", "resource.network-version.CREATED",
                new ResourceChangeMessage("network-version", UUID.randomUUID(), ResourceChangeMessage.ChangeType.CREATED));

        await().atMost(Duration.ofSeconds(20)).until(() -> old.stream().allMatch(this::deleted));
        assertThat(old).allMatch(ung -> status(ung).equals("DELETED"));
        // The group created after the version change survives, and its network reports product
        // version 7.4.0.
        assertThat(deleted(current)).isFalse();
        assertThat(core("networks/" + current.getNetworkId()).path("productVersion").asText()).isEqualTo("7.4.0");
    }

    @Test
    void purgeMessageEmptiesThePoolAndDeletesItsNetworksOnCore() {
        List<UnassignedNetworkGroup> groups = filledPool();

        // A message with an empty body on the purge routing key is enough to empty the pool.
        rabbit.convertAndSend("Platform-Private", "CustomerManagement.network.pool.purge", "");

        await().atMost(Duration.ofSeconds(20)).until(() -> groups.stream().allMatch(this::deleted));
        assertThat(groups).allMatch(ung -> status(ung).equals("DELETED"));
    }

    /** The pool after scheduled refills (one group each) have filled it. */
    private List<UnassignedNetworkGroup> filledPool() {
        // Each refill adds one group, so the pool is refilled and polled once a second for up to
        // 60 seconds.
        await().atMost(Duration.ofSeconds(60)).pollInterval(Duration.ofSeconds(1)).until(() -> {
            scheduling.refillNetworkPool();
            return pool.getCurrentCount() >= size;
        });
        // A fixed copy, so later changes to the pool do not alter the list the test checks.
        return List.copyOf(pool.find(FindUnassignedNetworkGroup.by().build()));
    }

    /**
     * The row must still exist after deletion, since deletion only sets the deleted flag.
     */
    private boolean deleted(UnassignedNetworkGroup ung) {
        return pool.getUnassignedNetworkGroup(ung.getId()).orElseThrow().isDeleted();
    }

    private static String status(UnassignedNetworkGroup ung) {
        return core("networks/" + ung.getNetworkId()).path("status").asText();
    }

    private static JsonNode core(String path) {
        return callUrl("GET", STANDIN_URL + "/core/core/v2/" + path, null, null).json();
    }
}
