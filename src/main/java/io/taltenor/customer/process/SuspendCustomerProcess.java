/*
 * Defines the "Suspend Customer" process as a chain of annotated steps that share one
 * SuspendContext: verify the customer exists, find its network group and the networks that are not
 * yet suspended, suspend each such network, then log completion. Each Next annotation names the
 * step that follows. The network group step returns a parallel result over network ids, which feed
 * the per-network suspend step through its CollectionArg parameter. Failed network suspends are
 * retried after a configured delay, up to a configured attempt count tracked per network in the
 * context.
 */
package io.taltenor.customer.process;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.common.util.rest.errors.ResourceNotFoundException;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.assignment.FindCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.domain.customer.Customer;
import io.taltenor.customer.domain.customer.CustomerService;
import io.taltenor.customer.external.core.NetworkClient;
import io.taltenor.customer.external.core.domain.Network;
import io.taltenor.customer.external.core.domain.NetworkGroup;
import io.taltenor.customer.external.core.domain.NetworkType;
import io.taltenor.customer.external.core.domain.Status;
import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.stereotypes.CollectionArg;
import io.taltenor.processing.stereotypes.Metadata;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Step;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;

@io.taltenor.processing.stereotypes.Process("Suspend Customer")
@Slf4j
public class SuspendCustomerProcess {

    private final CustomerService customerService;
    private final CustomerResourceAssignmentService assignmentService;
    private final NetworkClient networkClient;
    /**
     * Defaults to 3 and counts every suspend call for a network, including the first one.
     */
    private final Integer maxRetryAttempts;
    /**
     * Defaults to five minutes (ISO-8601 PT5M) and is the delay handed back with each retry
     * result.
     */
    private final Duration retryDelay;

    public SuspendCustomerProcess(final CustomerService customerService,
                                  final CustomerResourceAssignmentService assignmentService,
                                  final NetworkClient networkClient,
                                  @Value("${io.taltenor.customer.suspend.max-retry-attempts:3}")
                                  final Integer maxRetryAttempts,
                                  @Value("${io.taltenor.customer.suspend.retry-delay:PT5M}")
                                  Duration retryDelay) {
        this.customerService = customerService;
        this.assignmentService = assignmentService;
        this.networkClient = networkClient;
        this.maxRetryAttempts = maxRetryAttempts;
        this.retryDelay = retryDelay;
    }

    @Step("Verify Customer")
    @Next("suspendNetworkGroup")
    public ProcessResult<Customer> suspendCustomer(final SuspendContext context) {
        // A missing id fails fast with IllegalArgumentException; an id with no stored customer
        // fails with ResourceNotFoundException below.
        if (context.getCustomerId() == null) {
            throw new IllegalArgumentException("Missing customerId");
        }

        return customerService.get(context.customerId)
                .map(customer -> ProcessResult.value(customer).success())
                .orElseThrow(() -> new ResourceNotFoundException(context.customerId));
    }

    @Step("Suspend Network Group")
    @Next("suspendNetwork")
    private ProcessResult<UUID> suspendNetworkGroup(final SuspendContext context) {
        // Only the first NetworkGroup assignment is used; if the customer has none this step
        // throws IllegalStateException and no network is touched.
        List<CustomerResourceAssignment> assignments = assignmentService.find(FindCustomerResourceAssignment.by()
                .customerId(context.customerId)
                .build());


        // Stored on the context so later steps and the process metadata can read the group id.
        context.networkGroupId = assignments.stream()
                .filter(r -> r.getResourceType() == ResourceType.NetworkGroup)
                .map(CustomerResourceAssignment::getResourceId)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Validation passed but networkGroupId not found"));
        Set<Network> networks = networkClient.findNetworksByNetworkGroupId(context.networkGroupId);
        List<UUID> networkIds = networks.stream()
                .filter(network -> network.getStatus() != Status.SUSPENDED)  // Filter out already-suspended networks
                .map(Network::getId)
                .toList();

        // Each id in this list becomes one Suspend Network invocation; networks that are already
        // SUSPENDED are left out, so re-running the process skips them.
        return ProcessResult.parallel(networkIds).build();
    }

    @Step("Suspend Network")
    @Next("finish")
    private ProcessResult<Boolean> suspendNetwork(final SuspendContext context, @CollectionArg UUID networkId) {
        try {
            // The counter is bumped before the call, so it equals the number of attempts made so
            // far, including this one.
            context.addRetryAttempt(networkId);
            log.debug("Network {} suspend attempt {}/{}", networkId, context.getCurrentRetryAttempt(networkId), maxRetryAttempts);
            networkClient.suspendNetwork(networkId, NetworkType.V7);
            return ProcessResult.success();
        } catch (Exception e) {
            log.debug("Network {} - Exception on suspend call {}", networkId, e.getMessage());
            // Any exception from the suspend call, not only network errors, is routed into the
            // retry decision instead of escaping the step.
            return checkRetry(context, networkId);
        }
    }

    @Step("Finish")
    private void finish(final SuspendContext context) {
        log.info("Suspend customer {} completed.", context.customerId);
    }

    /**
     * With maxRetryAttempts 3: attempts 1 and 2 fail with counters 1 and 2, both below 3, so each
     * returns retry(retryDelay); attempt 3 fails with counter 3, which is not below 3, so the step
     * fails after three calls in total.
     */
    private ProcessResult<Boolean> checkRetry(SuspendContext context, UUID networkId) {
        if (context.shouldContinue(maxRetryAttempts, networkId)) {
            log.debug("Network {} - attempt {}/{} unsuccessful, retrying", networkId, context.getCurrentRetryAttempt(networkId), maxRetryAttempts);
            return ProcessResult.retry(retryDelay);
        }
        log.warn("Network {} - max retry attempts {} reached. Failing suspend.", networkId, maxRetryAttempts);
        return ProcessResult.fail();
    }

    @Metadata
    public JsonNode getProcessMetadata(SuspendContext context) {
        // The network group id is null if this is read before the Suspend Network Group step has
        // run.
        return ProcessUtils.getProcessMetadata(
                context.getCustomerId(),
                NetworkGroup.class.getName(),
                context.getNetworkGroupId(),
                null
        );
    }


    @Data
    @NoArgsConstructor
    public static class SuspendContext {
        UUID customerId;
        UUID networkGroupId;

        /**
         * Per-network attempt counters live in a concurrent map so that parallel Suspend Network
         * steps for different ids can update it independently.
         */
        final ConcurrentHashMap<UUID, Integer> currentRetryAttempts = new ConcurrentHashMap<>();

        public SuspendContext(UUID customerId) {
            this.customerId = customerId;
        }

        public int getCurrentRetryAttempt(final UUID networkId) {
            // Reading an unseen network inserts 0 as its count, so a read also creates the entry.
            return currentRetryAttempts.computeIfAbsent(networkId, k -> 0);
        }

        public void addRetryAttempt(final UUID networkId) {
            // The first call stores 1, and later calls add 1 to the stored value.
            currentRetryAttempts.compute(networkId, (key, value) -> Optional.ofNullable(value).map(v -> v + 1).orElse(1));
        }

        public boolean shouldContinue(final int maxAttempts, final UUID networkId) {
            return getCurrentRetryAttempt(networkId) < maxAttempts;
        }
    }
}
