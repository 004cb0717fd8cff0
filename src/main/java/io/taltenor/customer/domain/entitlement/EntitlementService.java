/*
 * Reads and writes network-group and network limits held by the resource-limits client.
 * Customer-facing calls take the customer's NetworkGroup assignments from
 * CustomerResourceAssignmentService and change the maximum network count per group. Provisioning
 * and billing calls instead turn a SubscriptionType into a network count and an endpoint count
 * from configured defaults. When a billing contract changes, those limits are written to each
 * network group and each network under the contract's billing account.
 */
package io.taltenor.customer.domain.entitlement;

import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.assignment.FindCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.domain.customer.Customer;
import io.taltenor.customer.domain.customer.SubscriptionType;
import io.taltenor.customer.external.billing.domain.Contract;
import io.taltenor.customer.external.core.NetworkClient;
import io.taltenor.customer.external.core.NetworkGroupClient;
import io.taltenor.customer.external.core.ResourceLimitsClient;
import io.taltenor.customer.external.core.domain.Network;
import io.taltenor.customer.external.core.domain.NetworkGroup;
import io.taltenor.customer.external.core.domain.NetworkGroupLimit;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class EntitlementService {

    /**
     * Marks an unlimited value; it is also the reported count when a group has no limit record.
     */
    private static final int UNLIMITED_LIMIT = -1;

    private final ResourceLimitsClient resourceLimitsClient;
    private final NetworkGroupClient networkGroupClient;
    private final NetworkClient networkClient;
    private final CustomerResourceAssignmentService customerResourceAssignmentService;
    /**
     * The three defaults come from configuration and fall back to 10 Teams endpoints, 25 Growth
     * endpoints and 1 network.
     */
    private final int defaultTeamsEndpointCount;
    private final int defaultGrowthEndpointCount;
    private final int defaultNetworkCount;

    @Autowired
    public EntitlementService(ResourceLimitsClient resourceLimitsClient,
                              NetworkGroupClient networkGroupClient,
                              NetworkClient networkClient,
                              CustomerResourceAssignmentService customerResourceAssignmentService,
                              @Value("${io.taltenor.customer.entitlement.default_teams_endpoint_count:10}") int defaultTeamsEndpointCount,
                              @Value("${io.taltenor.customer.entitlement.default_growth_endpoint_count:25}") int defaultGrowthEndpointCount,
                              @Value("${io.taltenor.customer.entitlement.default_network_count:1}") int defaultNetworkCount) {
        this.resourceLimitsClient = resourceLimitsClient;
        this.networkGroupClient = networkGroupClient;
        this.networkClient = networkClient;
        this.customerResourceAssignmentService = customerResourceAssignmentService;
        this.defaultTeamsEndpointCount = defaultTeamsEndpointCount;
        this.defaultGrowthEndpointCount = defaultGrowthEndpointCount;
        this.defaultNetworkCount = defaultNetworkCount;
    }

    /**
     * A deleted customer, a customer with no network group assignment, and a target group that is
     * not assigned to the customer all raise IllegalArgumentException before any limit is written.
     */
    public Entitlement updateCustomerEntitlement(final Customer customer, final UpdateEntitlement update) {
        UUID customerId = customer.getId();
        if (customer.isDeleted()) {
            throw new IllegalArgumentException("Customer " + customerId + " is deleted");
        }

        // Collecting into a set removes duplicate assignments to the same group.
        Set<UUID> customerGroupIds = customerResourceAssignmentService
                .find(FindCustomerResourceAssignment.by().customerId(customerId).resourceType(ResourceType.NetworkGroup).build())
                .stream()
                .map(CustomerResourceAssignment::getResourceId)
                .collect(Collectors.toSet());

        if (customerGroupIds.isEmpty()) {
            throw new IllegalArgumentException("Customer " + customerId + " does not have a network group assignment");
        }

        Set<UUID> targetGroupIds;
        if (update.getNetworkGroupId() != null) {
            if (!customerGroupIds.contains(update.getNetworkGroupId())) {
                throw new IllegalArgumentException("Network group " + update.getNetworkGroupId() + " is not assigned to customer " + customerId);
            }
            targetGroupIds = Set.of(update.getNetworkGroupId());
        } else {
            // With no group given, every assigned group is updated to the same count.
            targetGroupIds = customerGroupIds;
        }

        // Each group is written separately; an exception stops the loop, and groups already
        // written keep the new value.
        targetGroupIds.forEach(networkGroupId -> updateMaxNetworkCount(networkGroupId, update.getMaxNetworkCount()));

        // The result echoes the requested count and is not read back from the limits client.
        return Entitlement.builder()
                .id(customerId)
                .networkGroupIds(targetGroupIds)
                .maxNetworkCount(update.getMaxNetworkCount())
                .build();
    }

    /**
     * Builds one entitlement per distinct assigned group, with one limit lookup each. For example,
     * group A with a limit of 3 and group B with no limit give {A}:3 and {B}:-1. No assignments
     * give an empty set, and deleted customers are not checked here.
     */
    public Set<Entitlement> getEntitlements(final UUID customerId) {
        return customerResourceAssignmentService
                .find(FindCustomerResourceAssignment.by().customerId(customerId).resourceType(ResourceType.NetworkGroup).build())
                .stream()
                .map(CustomerResourceAssignment::getResourceId)
                .distinct()
                .map(networkGroupId -> Entitlement.builder()
                        .id(customerId)
                        .networkGroupIds(Set.of(networkGroupId))
                        .maxNetworkCount(resourceLimitsClient.findNetworkGroupLimit(networkGroupId).map(NetworkGroupLimit::getNetworkCount).orElse(UNLIMITED_LIMIT))
                        .build())
                .collect(Collectors.toSet());
    }

    /**
     * With the default settings, TEAMS creates a group limit of 1 network and 10 endpoints.
     */
    public void setNetworkGroupLimits(final UUID networkGroupId, final SubscriptionType subscriptionType) {
        log.info("Setting NetworkGroup entitlement limits for networkGroupId={} as type {}", networkGroupId, subscriptionType.name());
        resourceLimitsClient.createNetworkGroupLimit(networkGroupId, getNetworkLimitForSubscription(subscriptionType), getEndpointLimitForSubscription(subscriptionType));
    }

    /**
     * Acts as an upsert. An existing record keeps its endpoint limit and changes only its network
     * count. A new record gets the requested count and an unlimited endpoint limit.
     */
    public void updateMaxNetworkCount(final UUID networkGroupId, final int maxNetworkCount) {
        log.info("Updating max network count for networkGroupId={} to {}", networkGroupId, maxNetworkCount);
        resourceLimitsClient.findNetworkGroupLimit(networkGroupId)
                .ifPresentOrElse(
                        existing -> resourceLimitsClient.updateNetworkGroupLimit(existing.getId(), maxNetworkCount),
                        () -> resourceLimitsClient.createNetworkGroupLimit(networkGroupId, maxNetworkCount, UNLIMITED_LIMIT));
    }

    /**
     * Only the endpoint limit applies to a single network.
     */
    public void setNetworkLimits(final UUID networkId, final SubscriptionType subscriptionType) {
        log.info("Setting Network entitlement limits for networkId={} as type {}", networkId, subscriptionType.name());
        resourceLimitsClient.createNetworkLimit(networkId, getEndpointLimitForSubscription(subscriptionType));
    }

    /**
     * The contract's product name picks the subscription type, and both counts are computed once
     * and shared by every group. Each group gets a group limit, then each of its networks gets an
     * endpoint limit; both are written through create calls, even for groups that already have a
     * limit.
     */
    public void handleBillingContractUpdated(final Contract contract) {
        SubscriptionType subscriptionType = SubscriptionType.findSubscriptionTypeByPlanName(contract.getProductName());
        log.info("Updating billingAccountId={} with resourceLimits for {}", contract.getAccountId(), subscriptionType);
        int networkCount = getNetworkLimitForSubscription(subscriptionType);
        int endpointCount = getEndpointLimitForSubscription(subscriptionType);
        networkGroupClient.findNetworkGroupsByBillingAccountId(contract.getAccountId())
                .stream()
                .map(NetworkGroup::getId)
                .forEach(groupId -> {
                    resourceLimitsClient.createNetworkGroupLimit(groupId, networkCount, endpointCount);
                    networkClient.findNetworksByNetworkGroupId(groupId)
                            .stream()
                            .map(Network::getId)
                            .forEach(networkId -> resourceLimitsClient.createNetworkLimit(networkId, endpointCount));
                });
    }

    /**
     * NONE gives 0, TEAMS and GROWTH use their configured defaults, and every other type, TRIAL
     * included, gives -1 (unlimited).
     */
    private int getEndpointLimitForSubscription(final SubscriptionType subscriptionType) {
        return switch (subscriptionType) {
            case NONE -> 0;
            case TEAMS -> defaultTeamsEndpointCount;
            case GROWTH -> defaultGrowthEndpointCount;
            default -> -1;
        };
    }

    /**
     * NONE gives 0 and TEAMS, GROWTH and TRIAL share the default network count, so TRIAL gets 1
     * network but unlimited endpoints by default; other types are unlimited.
     */
    private int getNetworkLimitForSubscription(final SubscriptionType subscriptionType) {
        return switch (subscriptionType) {
            case NONE -> 0;
            case TEAMS, GROWTH, TRIAL -> defaultNetworkCount;
            default -> -1;
        };
    }
}
