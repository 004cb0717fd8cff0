/*
 * Gives a signing-up organization a network group and network, either by taking a healthy one from
 * the unassigned pool or by creating new ones. A pooled group is renamed, given the new owner and
 * given subscription limits. Otherwise a new group is created with those limits, and a V7 network
 * is requested using the configured provider, region and sizes. The caller's NetworkContext is
 * shared state: this class writes the group and network ids into it as it goes, and
 * deleteNetworkGroupAndNetwork later reads them to clean up.
 */
package io.taltenor.customer.process;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import io.taltenor.customer.domain.customer.SubscriptionType;
import io.taltenor.customer.domain.entitlement.EntitlementService;
import io.taltenor.customer.domain.unassignednetworkgroup.UnassignedNetworkGroupService;
import io.taltenor.customer.external.core.NetworkClient;
import io.taltenor.customer.external.core.NetworkGroupClient;
import io.taltenor.customer.external.core.domain.Network;
import io.taltenor.customer.external.core.domain.NetworkGroup;
import io.taltenor.customer.external.core.domain.NetworkType;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class SignupNetworkSupportService {

  private final UnassignedNetworkGroupService unassignedNetworkGroupService;
  private final NetworkGroupClient networkGroupClient;
  private final NetworkClient networkClient;
  private final EntitlementService entitlementService;
  /**
   * Provider, region, controller size, router count and router size are used only when a new V7
   * network is created, never for pooled networks.
   */
  private final String provider;
  private final String region;
  private final String networkControllerSize;
  private final int edgeRouterCount;
  private final String edgeRouterSize;
  /**
   * Used only by getNextAvailable to take a network from the pool.
   */
  private final RetryTemplate retryTemplate;

  @Autowired
  public SignupNetworkSupportService(UnassignedNetworkGroupService unassignedNetworkGroupService,
                                     NetworkGroupClient networkGroupClient, NetworkClient networkClient,
                                     EntitlementService entitlementService,
                                     @Value("${taltenor.network-pool.assign.retry.max-attempts:3}") int maxAttempts,
                                     @Value("${taltenor.network-pool.assign.retry.backoff-period:PT1S}") Duration retryBackoffPeriod,
                                     @Value("${taltenor.network-pool.provider:AWS}") String provider,
                                     @Value("${taltenor.network-pool.region:us-east-1}") String region,
                                     @Value("${taltenor.network-pool.controller-size:small}") String networkControllerSize,
                                     @Value("${taltenor.network-pool.edgerouter-count:1}") int edgeRouterCount,
                                     @Value("${taltenor.network-pool.edgerouter-size:small}") String edgeRouterSize) {
    this.unassignedNetworkGroupService = unassignedNetworkGroupService;
    this.networkGroupClient = networkGroupClient;
    this.networkClient = networkClient;
    this.entitlementService = entitlementService;

    this.provider = provider;
    this.region = region;
    this.networkControllerSize = networkControllerSize;
    this.edgeRouterCount = edgeRouterCount;
    this.edgeRouterSize = edgeRouterSize;

    // Retry taking a network from the pool with a fixed backoff period between attempts
    retryTemplate = new RetryTemplate();
    var backoffPolicy = new FixedBackOffPolicy();
    // The Duration is converted to milliseconds for the backoff policy, so the default PT1S
    // becomes a 1000 ms wait between attempts.
    backoffPolicy.setBackOffPeriod(retryBackoffPeriod.toMillis());
    retryTemplate.setBackOffPolicy(backoffPolicy);
    // IllegalArgumentException and IllegalStateException are not retried; other exceptions are
    var exceptionMap = Map.<Class<? extends Throwable>, Boolean>of(IllegalArgumentException.class, FALSE,
                                                                   IllegalStateException.class, FALSE);
    // maxAttempts counts all attempts, including the first. The default 3 means up to two retries.
    // The last TRUE makes the exception map also match on causes, so a wrapped
    // IllegalStateException is still not retried. Exceptions not in the map are retried.
    var retryPolicy = new SimpleRetryPolicy(maxAttempts, exceptionMap, TRUE, TRUE);
    retryTemplate.setRetryPolicy(retryPolicy);
  }

  /**
   * The try block throws only unchecked exceptions, so the rethrow at the end keeps them unchecked
   * and Spring rolls back the transaction for them by default.
   */
  @Transactional
  public NetworkGroup getOrCreateNetworkGroup(String organizationName, UUID ownerIdentityId, NetworkContext networkContext, SubscriptionType subscriptionType, boolean bypassPool) {
    try {
      // bypassPool skips the pool entirely. getNextAvailable also returns null for an empty pool
      // or an unusable entry, and every null sends control to the create path below.
      var assignedNetworkGroupId = bypassPool ? null : getNextAvailable(networkContext, ownerIdentityId);
      if (assignedNetworkGroupId != null) {
        log.debug("Unassigned Network {} found and it is healthy, changing it's group and network name to {} and owner to {}",
                  networkContext.getNetworkId(), organizationName, ownerIdentityId);
        // A null billing account id is passed here. The context already holds the pooled group and
        // network ids, because getNextAvailable set them.
        var networkGroup = networkGroupClient.updateNetworkGroupAttributes(assignedNetworkGroupId,
                                                                           organizationName,
                                                                           ownerIdentityId,
                                                                           null)
          .orElseThrow(() -> new IllegalStateException("Unable to rename Network Group " + assignedNetworkGroupId));

        // Limits follow the subscription type and are applied to the group first, then to the
        // network once it has been renamed.
        entitlementService.setNetworkGroupLimits(networkGroup.getId(), subscriptionType);

        // Names shorter than five characters get a suffix. For example, "Acme" (4 characters)
        // becomes "Acme-network", while "Acme1" stays as it is.
        var networkName = getNetworkName(organizationName);
        networkClient.updateNameAndOwnerIdentity(networkContext.getNetworkId(), networkName, ownerIdentityId);
        entitlementService.setNetworkLimits(networkContext.getNetworkId(), subscriptionType);

        log.info("Network Group and Network renamed to '{}', network group {} and network {}", organizationName,
                 networkContext.getNetworkGroupId(), networkContext.getNetworkId());

        return networkGroup;
      }
      log.debug("Unassigned Network NOT found or it is not healthy, creating new");
      var networkGroup = networkGroupClient.createNetworkGroup(organizationName, ownerIdentityId, null)
        .orElseThrow(() -> new IllegalStateException("Unable to create network group"));

      // The new group id goes into the context before the network is requested, so cleanup through
      // deleteNetworkGroupAndNetwork can still find the group if a later step fails.
      networkContext.setNetworkGroupId(networkGroup.getId());

      entitlementService.setNetworkGroupLimits(networkGroup.getId(), subscriptionType);

      networkClient.createV7Network(getNetworkName(organizationName), networkGroup.getId(), provider, region,
                                    networkControllerSize, edgeRouterCount, edgeRouterSize)
        .ifPresent(network -> networkContext.setNetworkId(network.getId()));

      log.info("Network Group created for '{}', network group {} and network {} is being created (async)", organizationName,
               networkGroup.getId(), networkContext.getNetworkId());

      return networkGroup;
    } catch (Exception e) {
      // Failures from both the pool path and the create path are logged here and rethrown
      // unchanged.
      log.error("Error getting a network from the pool", e);
      throw e;
    }
  }

  public void updateNetworkGroupAttributes(UUID networkGroupId,
                                           String networkGroupName,
                                           UUID ownerIdentityId,
                                           UUID billingAccountId) {
    // An empty response from the client becomes an IllegalStateException naming the group.
    networkGroupClient.updateNetworkGroupAttributes(networkGroupId, networkGroupName, ownerIdentityId, billingAccountId)
      .orElseThrow(() -> new IllegalStateException("Unable to update Network Group " + networkGroupId));
  }

  public void deleteNetworkGroupAndNetwork(NetworkContext context) {
    // Each id is used only if it is non-null, so a context that is only partly filled deletes only
    // what it names. The network is deleted first and is always treated as V7, the type this class
    // creates.
    Optional.ofNullable(context.getNetworkId())
        .ifPresent(id -> networkClient.deleteNetwork(id, NetworkType.V7));
    Optional.ofNullable(context.getNetworkGroupId())
      .ifPresent(networkGroupClient::deleteNetworkGroup);
  }

  public Set<Network> findNetworksByNetworkGroupId(UUID networkGroupId) {
    return networkClient.findNetworksByNetworkGroupId(networkGroupId);
  }

  private String getNetworkName(String organizationName) {
    var name = new StringBuilder(organizationName);
    if (name.length() < 5) {
      name.append("-network");
    }

    return name.toString();
  }

  /**
   * The recovery callback returns null once retries are exhausted. Because IllegalStateException
   * is not retried, an unhealthy entry goes straight to recovery, and the caller then creates a
   * new group. Other exceptions are retried up to the configured number of attempts. An empty pool
   * returns null without any retry.
   */
  private UUID getNextAvailable(NetworkContext context, UUID ownerIdentityId) {
    return retryTemplate.execute(c -> unassignedNetworkGroupService.getNextAvailable()
      .map(ung -> {
        if (unassignedNetworkGroupService.healthCheckUnassignedNetworkGroup(ung)) {
          // Both ids are recorded in the context before assignNetworkGroup runs, and only for an
          // entry that passed the health check.
          context.setNetworkGroupId(ung.getNetworkGroupId());
          context.setNetworkId(ung.getNetworkId());
          unassignedNetworkGroupService.assignNetworkGroup(ung, ownerIdentityId);
          return ung.getNetworkGroupId();
        }
        throw new IllegalStateException("Network " + ung.getNetworkId() + " unavailable");
      })
      .orElse(null), c -> null);
  }

  /**
   * Mutable holder supplied by the caller. This class fills in both ids during pool assignment or
   * creation, then reads them when renaming the network, when logging and when deleting.
   */
  public interface NetworkContext {
    UUID getNetworkGroupId();

    void setNetworkGroupId(UUID id);

    UUID getNetworkId();

    void setNetworkId(UUID id);
  }
}
