/*
 * Keeps a pool of ready-made network groups, each holding one V7 network in core, so one can be
 * handed to a user without waiting for provisioning. create builds a group with trial limits and
 * then a network in core, and records both ids as a pool row. getNextAvailable hands a row out and
 * assignNetworkGroup assigns it to a user and drops the row. The health check, version check and
 * clearPool each look up a row's network in core and delete the row, and where needed the remote
 * network and group through deleteResources, when the network is missing, not owned by the
 * service, unhealthy or not on the default version. The serviceId supplier is called fresh at
 * every use and serves as the owner for creation, deletion and the ownership checks.
 */
package io.taltenor.customer.domain.unassignednetworkgroup;

import com.aventrix.jnanoid.jnanoid.NanoIdUtils;

import io.taltenor.customer.domain.customer.SubscriptionType;
import io.taltenor.customer.domain.entitlement.EntitlementService;
import io.taltenor.customer.external.core.NetworkClient;
import io.taltenor.customer.external.core.NetworkGroupClient;
import io.taltenor.customer.external.core.NetworkVersionClient;
import io.taltenor.customer.external.core.domain.EdgeRouter;
import io.taltenor.customer.external.core.domain.Network;
import io.taltenor.customer.external.core.domain.NetworkGroup;
import io.taltenor.customer.external.core.domain.NetworkType;
import io.taltenor.customer.external.core.domain.NetworkVersion;
import io.taltenor.customer.external.core.domain.Status;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class UnassignedNetworkGroupService {

    /**
     * Pool rows are read and written only through this repository, and every delete passes the
     * service identity as the second argument.
     */
    private final UnassignedNetworkGroupRepository unassignedNetworkGroupRepository;
    private final NetworkGroupClient networkGroupClient;
    private final NetworkClient networkClient;
    private final EntitlementService entitlementService;
    private final NetworkVersionClient networkVersionClient;
    /**
     * Controller size, edge router count and size, provider and region are fixed at construction
     * and passed unchanged to every createV7Network call.
     */
    private final String networkControllerSize;
    private final int edgeRouterCount;
    private final String edgeRouterSize;
    /**
     * Gates only getNextAvailable; create, the checks and clearPool run the same whether it is
     * true or false.
     */
    private final boolean poolEnabled;
    private final String provider;
    private final String region;
    /**
     * Read with get() at each use rather than stored once, so a supplier that returns a different
     * id later changes the owner used from then on.
     */
    private final Supplier<UUID> serviceId;

    /**
     * Properties fall back to defaults, so with none set the pool builds networks in us-east-1 on
     * AWS with a small controller and one small edge router, and the pool is enabled.
     */
    @Autowired
    public UnassignedNetworkGroupService(UnassignedNetworkGroupRepository unassignedNetworkGroupRepository,
                                         NetworkGroupClient networkGroupClient,
                                         NetworkClient networkClient,
                                         NetworkVersionClient networkVersionClient,
                                         EntitlementService entitlementService,
                                         @Qualifier("serviceIdentityIdProvider") Supplier<UUID> serviceId,
                                         @Value("${taltenor.network-pool.region:us-east-1}") String region,
                                         @Value("${taltenor.network-pool.provider:AWS}") String provider,
                                         @Value("${taltenor.network-pool.controller-size:small}") String networkControllerSize,
                                         @Value("${taltenor.network-pool.edgerouter-count:1}") int edgeRouterCount,
                                         @Value("${taltenor.network-pool.edgerouter-size:small}")  String edgeRouterSize,
                                         @Value("${taltenor.network-pool.enabled:true}") boolean poolEnabled) {
        this.unassignedNetworkGroupRepository = unassignedNetworkGroupRepository;
        this.networkGroupClient = networkGroupClient;
        this.networkClient = networkClient;
        this.networkVersionClient = networkVersionClient;
        this.entitlementService = entitlementService;
        this.networkControllerSize = networkControllerSize;
        this.edgeRouterCount = edgeRouterCount;
        this.edgeRouterSize = edgeRouterSize;
        this.poolEnabled = poolEnabled;
        this.serviceId = serviceId;
        this.provider = provider;
        this.region = region;
    }

    public Optional<UnassignedNetworkGroup> getUnassignedNetworkGroup(UUID unassignedNetworkGroupId) {
        // Plain lookup by id; it does not consult poolEnabled.
        return unassignedNetworkGroupRepository.getById(unassignedNetworkGroupId);
    }

    @Transactional
    public Optional<UnassignedNetworkGroup> getNextAvailable() {
        try {
            // When the pool is disabled the repository is not queried at all and callers see an
            // empty pool.
            return poolEnabled ? unassignedNetworkGroupRepository.getNextAvailable() : Optional.empty();
        } catch (IllegalStateException e) {
            // An IllegalStateException from the repository is treated as no entry available, so
            // callers get empty rather than an exception.
            log.debug("Failed to create network pool object", e);
            return Optional.empty();
        }
    }

    @Transactional
    public UnassignedNetworkGroup create() {
        // The name is "Pool " plus five random characters from the NanoId default alphabet, giving
        // names like "Pool aB3_x"; it is not checked for uniqueness here.
        String pooledItemName = "Pool " + NanoIdUtils.randomNanoId(NanoIdUtils.DEFAULT_NUMBER_GENERATOR, NanoIdUtils.DEFAULT_ALPHABET, 5);
        // An empty result becomes an IllegalStateException, so nothing below runs without a group.
        NetworkGroup networkGroup = networkGroupClient
                .createNetworkGroup(pooledItemName, serviceId.get(), null )
                .orElseThrow(() -> new IllegalStateException("Unable to create a Network Group"));
        // The group id is needed both for the trial limits and as the parent of the network, so
        // the group must be created first.
        entitlementService.setNetworkGroupLimits(networkGroup.getId(), SubscriptionType.TRIAL);
        Network network = networkClient
                .createV7Network(networkGroup.getName(), networkGroup.getId(), provider, region, networkControllerSize, edgeRouterCount, edgeRouterSize)
                .orElseThrow(() -> new IllegalStateException("Unable to create a Network"));

        // The row stores the ids returned by core, not the generated name.
        return unassignedNetworkGroupRepository.create(network.getId(), networkGroup.getId(), serviceId.get());
    }

    @Transactional
    public void assignNetworkGroup(UnassignedNetworkGroup ung, UUID userIdentityId) {
        // The assignment is recorded before the row is removed, and the remote network and group
        // are left in place, unlike the delete paths elsewhere in this class.
        unassignedNetworkGroupRepository.assignNetworkGroup(ung, userIdentityId);
        unassignedNetworkGroupRepository.delete(ung, serviceId.get());
    }

    public Long getCurrentCount() {
        // Empty criteria count every row, healthy or not, so the result is the whole pool size.
        return unassignedNetworkGroupRepository.getCount(FindUnassignedNetworkGroup.by().build());
    }

    public Set<UnassignedNetworkGroup> find(FindUnassignedNetworkGroup find) {
        return unassignedNetworkGroupRepository.find(find);
    }

    @Transactional
    public boolean healthCheckUnassignedNetworkGroup(UnassignedNetworkGroup ung) {
        // Check the Network resource in core still exists
        Optional<Network> network = networkClient.getNetworkById(ung.getNetworkId(), NetworkType.V7)
                .or(() -> {
                    // This lambda runs only when core returns no network: it drops the row and
                    // yields empty, so the check below returns false.
                    log.debug("Network {} in UnassignedNetworkGroup {} does not exist, deleting UnassignedNetworkGroup", ung.getNetworkId(), ung.getId());
                    unassignedNetworkGroupRepository.delete(ung, serviceId.get());
                    return Optional.empty();
                });
        if (network.isEmpty()) {
            return false;
        }
        // Only the row is dropped on an owner mismatch; deleteResources is not called, so a
        // network owned by another identity is never deleted here.
        if (!network.get().getOwnerIdentityId().equals(serviceId.get())){
            log.debug("Network {} in UnassignedNetworkGroup {} is not owned by this service, deleting UnassignedNetworkGroup", ung.getNetworkId(), ung.getId());
            unassignedNetworkGroupRepository.delete(ung, serviceId.get());
            return false;
        }
        // Finally, check the actual network infrastructure is in PROVISIONED state
        Status status = healthCheckNetwork(network.get());
        // PROVISIONED is the only outcome that reports true. Transitional states keep the entry,
        // DELETED or DELETING drop only the pool row, and any other status also deletes the remote
        // network and group. That includes ERROR and SUSPENDED; an edge router's REPLACING passed
        // up from healthCheckNetwork is transitional.
        switch (status) {
            case PROVISIONED:
                log.debug("Network {} in UnassignedNetworkGroup {} is provisioned and healthy, ready to be assigned", ung.getNetworkId(), ung.getId());
                return true;
            case NEW:
            case PROVISIONING:
            case UPDATING:
            case REPLACING:
                // still being set up, so leave in the pool
                log.debug("Network {} in UnassignedNetworkGroup {} is in status {}, not ready to be assigned currently - leaving in pool", ung.getNetworkId(), ung.getId(), status);
                return false;
            case DELETED:
            case DELETING:
                // The network is already going away, so just remove the UnassignedNetworkGroup
                log.debug("Network {} in UnassignedNetworkGroup {} is already deleted or being deleted, deleting UnassignedNetworkGroup", ung.getNetworkId(), ung.getId());
                unassignedNetworkGroupRepository.delete(ung, serviceId.get());
                return false;
            default:
                // remove this from the pool now
                log.debug("Network {} in UnassignedNetworkGroup {} is in status {}, deleting Network, NetworkGroup and UnassignedNetworkGroup", ung.getNetworkId(), ung.getId(), status);
                // The row is deleted before deleteResources, which looks the network up again and
                // swallows failures from the remote deletes.
                unassignedNetworkGroupRepository.delete(ung, serviceId.get());
                deleteResources(ung);
                return false;
        }
    }

    @Transactional
    public void checkNetworkVersions() {
        // If core gives no default version, this throws before any row is looked at, so no row is
        // changed.
        NetworkVersion defaultVersion = networkVersionClient.getDefaultVersion().orElseThrow(() -> new IllegalStateException("Unable to get versions from Core"));
        // Empty criteria select every row, whatever its health.
        unassignedNetworkGroupRepository.find(FindUnassignedNetworkGroup.by().build())
                .forEach(ung ->
                        networkClient.getNetworkById(ung.getNetworkId(), NetworkType.V7)
                                .ifPresentOrElse(
                                        network -> {
                                            // Check the network is still the default version
                                            if (network.getProductVersion().isEqualTo(defaultVersion.getNetworkVersion())) {
                                                log.debug("Network {} in UnassignedNetworkGroup {} is still the same as the default version, leaving UnassignedNetworkGroup in the pool", ung.getNetworkId(), ung.getId());
                                            } else {
                                                // If not, then remove this from the pool
                                                log.debug("Network {} in UnassignedNetworkGroup {} is not the same version as the default version any longer, deleting Network, NetworkGroup and UnassignedNetworkGroup", ung.getNetworkId(), ung.getId());
                                                // For example, a network on a version other than the
                                                // default is removed from the pool and, if still
                                                // owned by the service, deleted in core with its
                                                // group.
                                                unassignedNetworkGroupRepository.delete(ung, serviceId.get());
                                                deleteResources(ung);
                                            }
                                        },
                                        () -> {
                                            // Remove this from the pool
                                            log.debug("Network {} in UnassignedNetworkGroup {} does not exist, deleting UnassignedNetworkGroup", ung.getNetworkId(), ung.getId());
                                            // A row whose network core no longer knows loses only
                                            // the row; there is nothing remote to delete.
                                            unassignedNetworkGroupRepository.delete(ung, serviceId.get());
                                        }
                                ));
    }

    /**
     * Empties the pool regardless of health, version or poolEnabled; rows whose network still
     * exists also have the network and group deleted through deleteResources.
     */
    @Transactional
    public void clearPool() {
        unassignedNetworkGroupRepository.find(FindUnassignedNetworkGroup.by().build())
                .forEach(ung ->
                        networkClient.getNetworkById(ung.getNetworkId(), NetworkType.V7)
                                .ifPresentOrElse(
                                        network -> {
                                            // Remove this from the pool now
                                            log.debug("Deleting UnassignedNetworkGroup {}, Network {}, and it's NetworkGroup {}", ung.getId(), ung.getNetworkId(), ung.getNetworkGroupId());
                                            unassignedNetworkGroupRepository.delete(ung, serviceId.get());
                                            deleteResources(ung);
                                        },
                                        () -> {
                                            log.debug("Network {} does not exist, deleting UnassignedNetworkGroup {}", ung.getNetworkId(), ung.getId());
                                            unassignedNetworkGroupRepository.delete(ung, serviceId.get());
                                        }
                                ));
    }

    /**
     * Turns a network into the Status the health check switches on; only a PROVISIONED network has
     * its hosts inspected.
     */
    private Status healthCheckNetwork(Network network) {
        switch (network.getStatus()) {
            case PROVISIONED:
                // Any exception from the controller or edge router lookups or from reading host
                // metadata, such as a missing describeCloudHost map, is reported as ERROR, so the
                // caller deletes the entry.
                try {
                    // Ensure at least one network controller host is running
                    boolean healthy = networkClient.getNetworkControllersByNetworkId(network.getId())
                            .stream()
                            .anyMatch(networkController -> isHostRunning(network, networkController.getMeta(), "network controller", networkController.getId()));
                    if (!healthy) {
                        return Status.ERROR;
                    }
                    // Ensure all edgerouters are available
                    return getEdgeRoutersHealth(network);
                } catch (Exception e) {
                    log.error("Failed to check cloud host health for network {}", network.getId());
                    return Status.ERROR;
                }
            case NEW:
            case PROVISIONING:
            case UPDATING:
                log.debug("Found network {} in status {}, not checking host health", network.getId(), network.getStatus());
                return network.getStatus();
            // Returns the network's own status, for example ERROR or SUSPENDED, which the caller
            // handles in its default branch, while DELETED or DELETING drop only the row.
            default:
                log.warn("Network {} is not provisioned or it's in an error state, status is {}", network.getId(), network.getStatus());
                return network.getStatus();
        }
    }

    /**
     * Returns on the first edge router that is not healthy, so with mixed states the result
     * depends on set iteration order: one REPLACING and one ERROR router may report either. With
     * no edge routers the loop is skipped and PROVISIONED is returned.
     */
    private Status getEdgeRoutersHealth(Network network) {
        Set<EdgeRouter> edgeRouters = networkClient.getEdgeRoutersByNetworkId(network.getId());
        log.debug("Found {} edge routers in network {}", edgeRouters.size(), network.getId());
        for (EdgeRouter edgeRouter : edgeRouters) {
            switch (edgeRouter.getStatus()) {
                case PROVISIONED:
                    // A PROVISIONED router passes only if its host is running; otherwise the loop
                    // moves on to the next router.
                    if (!isHostRunning(network, edgeRouter.getMeta(), "edge router", edgeRouter.getId())) {
                        log.debug("Edge Router {} is PROVISIONED but the host is in an unhealthy state", edgeRouter.getId());
                        return Status.ERROR;
                    }
                    break;
                case NEW:
                case PROVISIONING:
                case UPDATING:
                case REPLACING:
                    log.debug("Edge Router {} is being created or updated with status {}, not checking host health", edgeRouter.getId(), edgeRouter.getStatus());
                    // A transitional router status is passed up unchanged, so the caller keeps the
                    // entry rather than deleting it.
                    return edgeRouter.getStatus();
                case DELETED:
                case DELETING:
                case ERROR:
                case SUSPENDED:
                    log.info("Edge Router {} is not provisioned or it's in an error state, status is {}", edgeRouter.getId(), edgeRouter.getStatus());
                    // These statuses become ERROR rather than passing through, so even a DELETED
                    // router leads the caller to delete the network and group.
                    return Status.ERROR;
            }
        }
        return Status.PROVISIONED;
    }

    private static boolean isHostRunning(Network network, Map<String, Object> meta, String resourceType, UUID resourceId) {
        // The metadata must hold a describeCloudHost map; if it is absent the lookups below throw,
        // and the try block in healthCheckNetwork turns that into ERROR.
        Map<String, Object> cloudHost = (Map<String, Object>) meta.get("describeCloudHost");

        log.debug("Found {} {} with cloud host {} {} and it is {}",
                resourceType, resourceId, cloudHost.get("provider"), cloudHost.get("providerInstanceId"), cloudHost.get("state"));

        // The match ignores case, so "running" also passes, and a missing state gives false.
        boolean running = "RUNNING".equalsIgnoreCase((String) cloudHost.get("state"));
        log.debug("Found {} {} is provisioned, health check: {}", resourceType, network.getId(), running ? "successful" : "failed");
        return running;
    }

    /**
     * Deletes the remote network and then its group, but only those owned by the service identity,
     * re-reading each from core first; it never touches the pool row.
     */
    private void deleteResources(UnassignedNetworkGroup ung) {
        networkClient.getNetworkById(ung.getNetworkId(), NetworkType.V7)
                .filter(network -> network.getOwnerIdentityId().equals(serviceId.get()))
                .ifPresentOrElse(
                        network -> {
                            try {
                                // A failed network delete is logged and swallowed, so the group
                                // deletion below is still attempted.
                                networkClient.deleteNetwork(network.getId(), NetworkType.V7);
                            } catch (Exception e) {
                                // continue to delete
                                log.warn("Call to delete Network {} failed for UnassignedNetworkGroup {}, ignoring so UnassignedNetworkGroup is still deleted", ung.getNetworkId(), ung.getId(), e);
                            }
                            // The group is looked up only when the network was found and owned; if
                            // the network is gone, the group is left as it is.
                            networkGroupClient.getNetworkGroupById(ung.getNetworkGroupId())
                                    .filter(networkGroup -> networkGroup.getOwnerIdentityId().equals(serviceId.get()))
                                    .ifPresentOrElse(
                                            networkGroup -> {
                                                try {
                                                    // Failure here is also swallowed, so callers that
                                                    // already deleted the row are not rolled back by a
                                                    // remote error.
                                                    networkGroupClient.deleteNetworkGroup(networkGroup.getId());
                                                } catch (Exception e) {
                                                    log.warn("Call to delete NetworkGroup {} failed for UnassignedNetworkGroup {}, ignoring so UnassignedNetworkGroup is still deleted", ung.getNetworkGroupId(), ung.getId(), e);
                                                }
                                            },
                                            () -> log.debug("NetworkGroup {} in UnassignedNetworkGroup {} does not exist or not owned by this service, deleting UnassignedNetworkGroup", ung.getNetworkGroupId(), ung.getId())
                                    );
                        },
                        () -> log.debug("Network {} in UnassignedNetworkGroup {} does not exist or is not owned by this service, deleting UnassignedNetworkGroup", ung.getNetworkId(), ung.getId())
                );
    }
}
