/*
 * Deletes every live network in a customer's network group as a chain of process steps linked by
 * @Next. The steps run in order: check the customer id, resolve the group and list its networks,
 * delete each network as a parallel element, then log completion. The steps share one
 * DeleteNetworkContext. It carries the ids and a per-network attempt counter. A failed delete is
 * retried after a fixed delay until the counter reaches the configured maximum, and then that
 * element fails.
 */
package io.taltenor.customer.process;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.vdurmont.semver4j.Semver;

import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.assignment.FindCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.external.core.NetworkClient;
import io.taltenor.customer.external.core.domain.Network;
import io.taltenor.customer.external.core.domain.NetworkGroup;
import io.taltenor.customer.external.core.domain.NetworkType;
import io.taltenor.customer.external.core.domain.Status;
import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.stereotypes.CollectionArg;
import io.taltenor.processing.stereotypes.Metadata;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Process;
import io.taltenor.processing.stereotypes.Step;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;

@Slf4j
@Process("Delete Customer Networks")
public class DeleteCustomerNetworkProcess {

    private final CustomerResourceAssignmentService assignmentService;
    private final NetworkClient networkClient;
    /**
     * Defaults to 3 when the property is absent, and counts every delete call, the first one
     * included.
     */
    private final Integer maxRetryAttempts;
    /**
     * Defaults to five minutes (ISO-8601 PT5M) between delete attempts of the same network.
     */
    private final Duration retryDelay;

    public DeleteCustomerNetworkProcess(final CustomerResourceAssignmentService assignmentService,
                                        final NetworkClient networkClient,
                                        @Value("${io.taltenor.customer.delete.max-retry-attempts:3}") final Integer maxRetryAttempts,
                                        @Value("${io.taltenor.customer.delete.retry-delay:PT5M}") Duration retryDelay) {
        this.assignmentService = assignmentService;
        this.networkClient = networkClient;
        this.maxRetryAttempts = maxRetryAttempts;
        this.retryDelay = retryDelay;
    }

    @Step("Start Delete Networks")
    @Next("findNetworks")
    public ProcessResult<UUID> deleteCustomerNetworks(final DeleteNetworkContext context) {
        // A missing customer id throws here instead of returning a failed result, because every
        // later lookup depends on it.
        if (context.getCustomerId() == null) {
            throw new IllegalArgumentException("Missing customerId");
        }
        return ProcessResult.value(context.getCustomerId()).success();
    }

    @Step("Find Network Group")
    @Next("deleteNetwork")
    private ProcessResult<NetworkElement> findNetworks(final DeleteNetworkContext context) {

        // When the caller gives no group id, the first NetworkGroup assignment of the customer is
        // used. Writing it into the context also lets the metadata report it. No such assignment
        // is an error.
        if (context.getNetworkGroupId() == null) {
            List<CustomerResourceAssignment> assignments = this.assignmentService.find(
                    FindCustomerResourceAssignment.by()
                            .customerId(context.getCustomerId())
                            .build());
            context.networkGroupId = assignments.stream()
                    .filter(r -> r.getResourceType() == ResourceType.NetworkGroup)
                    .map(CustomerResourceAssignment::getResourceId)
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("Validation passed but networkGroupId not found"));
        }

        Set<Network> networks = networkClient.findNetworksByNetworkGroupId(context.networkGroupId);

        // Networks already DELETED or DELETING are dropped, so a rerun does not issue a second
        // delete for them.
        List<NetworkElement> networkElements = networks.stream()
                .filter(network -> network.getStatus() != Status.DELETED && network.getStatus() != Status.DELETING)
                .map(network -> new NetworkElement(network.getId(), network.getName(), network.getProductVersion()))
                .toList();

        // Each element of this list is later passed to deleteNetwork through @CollectionArg.
        return ProcessResult.parallel(networkElements)
                .build();
    }

    private record NetworkElement(UUID networkId, String name, Semver productVersion) {}

    @Step(value = "Delete Network", description = "{{'Delete Network: ' + #collectionArg.name()}}")
    @Next("finish")
    private ProcessResult<Void> deleteNetwork(final DeleteNetworkContext context, @CollectionArg NetworkElement networkElement) {

        UUID networkId = networkElement.networkId();
        try {
            // The counter is raised before the call, so the first try counts as 1. With a maximum
            // of 3, failures after tries 1 and 2 schedule a retry, and a failure on try 3 fails
            // the element.
            context.addRetryAttempt(networkId);
            log.debug("Network {} delete attempt {}/{}",
                    networkElement.networkId(), context.getCurrentRetryAttempt(networkId), maxRetryAttempts);
            this.networkClient.deleteNetwork(networkId, getNetworkTypeFromNetwork(networkElement));
            return ProcessResult.success();
        } catch (Exception e) {
            log.debug("Network {} - Exception on delete call {}", networkId, e.getMessage());
            return checkRetry(context, networkId);
        }
    }

    private NetworkType getNetworkTypeFromNetwork(NetworkElement networkElement) {
        // A product version of 8.0.0 or higher selects V8. A null or lower version selects V7. For
        // example, 7.9.2 gives V7 and 8.0.0 gives V8.
        return (networkElement.productVersion() != null && !networkElement.productVersion().isLowerThan("8.0.0"))?
                NetworkType.V8 : NetworkType.V7;
    }

    @Step("Finish")
    private void finish(final DeleteNetworkContext context){
        log.info("Delete customer networks for customer {} completed.", context.getCustomerId());
    }

    private ProcessResult<Void> checkRetry(DeleteNetworkContext context, UUID networkId) {
        if (context.shouldContinue(maxRetryAttempts, networkId)) {
            log.debug("Network {} - attempt {}/{} unsuccessful, retrying",
                    networkId, context.getCurrentRetryAttempt(networkId), maxRetryAttempts);
            return ProcessResult.retry(retryDelay);
        } else {
            log.warn("Network {} - max retry attempts {} reached. Failing delete.", networkId, maxRetryAttempts);
            return ProcessResult.fail();
        }
    }

    @Metadata
    public JsonNode getProcessMetadata(DeleteNetworkContext context) {
        // The group id can still be null here if metadata is read before findNetworks has resolved
        // it.
        return ProcessUtils.getProcessMetadata(context.getCustomerId(), NetworkGroup.class.getName(),
                context.getNetworkGroupId(), context.getIdentityId());
    }

    @Data
    @Builder
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    @JsonDeserialize(builder = DeleteNetworkContext.DeleteNetworkContextBuilder.class)
    public static class DeleteNetworkContext {

        UUID customerId;
        UUID networkGroupId; // optional
        UUID identityId;
        /**
         * A concurrent map, because parallel elements update the shared context at the same time.
         * Counts are keyed per network, so one network's retries never use up another's budget.
         * Being final and initialised, it is left out of the Lombok constructor and builder, so
         * every built context starts with an empty map.
         */
        final ConcurrentHashMap<UUID, Integer> currentRetryAttempts = new ConcurrentHashMap<>();

        public int getCurrentRetryAttempt(final UUID networkId) {
            // A read also stores 0 for an unseen network, and it reports the attempts made so far.
            return this.currentRetryAttempts.computeIfAbsent(networkId, k -> 0);
        }

        public void addRetryAttempt(final UUID networkId) {
            // compute runs atomically for the key, so concurrent increments are not lost. An
            // absent entry becomes 1.
            this.currentRetryAttempts.compute(networkId, (key, value) ->
                    Optional.ofNullable(value)
                            .map(v -> v + 1)
                            .orElse(1)
            );
        }

        public boolean shouldContinue(final int maxAttempts, final UUID networkId) {
            // The comparison is strict. A count equal to maxAttempts stops retrying.
            return this.getCurrentRetryAttempt(networkId) < maxAttempts;
        }

        /**
         * An empty prefix lets JSON property names such as customerId map directly onto the Lombok
         * builder methods during deserialisation.
         */
        @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
        public static class DeleteNetworkContextBuilder {}

    }

}
