/*
 * Runs the resume-customer workflow as a chain of steps linked by @Step and @Next. resumeCustomer
 * checks that the customer exists and has an active billing account with an active-subscription
 * contract. resumeNetworkGroup finds the customer's network group and its suspended networks.
 * resumeNetwork resumes one network per id and asks for a delayed retry on failure, and finish
 * logs completion. Every step shares one ResumeContext, which holds the customer id, the network
 * group id found in step 2 and a per-network attempt counter that the retry logic reads.
 */
package io.taltenor.customer.process;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.common.util.rest.errors.PermissionDeniedException;
import io.taltenor.common.util.rest.errors.ResourceNotFoundException;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.assignment.FindCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.domain.customer.Customer;
import io.taltenor.customer.domain.customer.CustomerService;
import io.taltenor.customer.external.billing.BillingServiceClient;
import io.taltenor.customer.external.billing.domain.Account;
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

/**
 * The process to resume a customer.
 *
 * Step: verify the customer has an active billing account and contract, identify the network-group
 * corresponding to the customer, identify the suspended networks in that network-group
 * Parallel steps: loop through networks calling core to resume network(s), retrying if necessary
 * Terminal step: log process completion.
 */
@Slf4j
@io.taltenor.processing.stereotypes.Process("Resume Customer")
public class ResumeCustomerProcess {

    private final CustomerService customerService;
    private final CustomerResourceAssignmentService assignmentService;
    private final BillingServiceClient billingServiceClient;
    private final NetworkClient networkClient;
    /**
     * Upper bound on resume calls per network, and it counts the first call as well as the
     * retries; see checkRetry.
     */
    private final Integer maxRetryAttempts;
    /**
     * Wait passed to ProcessResult.retry before the next attempt on a network whose resume call
     * failed.
     */
    private final Duration retryDelay;

    /**
     * When the properties are not set, maxRetryAttempts is 3 and retryDelay is PT5M, an ISO-8601
     * duration of five minutes that Spring converts to a Duration.
     */
    public ResumeCustomerProcess(final CustomerService customerService,
                                 final CustomerResourceAssignmentService assignmentService,
                                 final BillingServiceClient billingServiceClient,
                                 final NetworkClient networkClient,
                                 @Value("${io.taltenor.customer.resume.max-retry-attempts:3}") final Integer maxRetryAttempts,
                                 @Value("${io.taltenor.customer.resume.retry-delay:PT5M}") Duration retryDelay) {
        this.customerService = customerService;
        this.assignmentService = assignmentService;
        this.billingServiceClient = billingServiceClient;
        this.networkClient = networkClient;
        this.maxRetryAttempts = maxRetryAttempts;
        this.retryDelay = retryDelay;
    }

    /**
     * Step 1: Verify the customer and set the result to be the customer.
     */
    @Step("Verify Customer")
    @Next("resumeNetworkGroup")
    public ProcessResult<Customer> resumeCustomer(final ResumeContext context) {
        // A context built with the no-argument constructor and no setter call has a null
        // customerId, which is rejected here before any lookup is made.
        if(context.getCustomerId() == null) throw new IllegalArgumentException("Missing customerId");
        Customer customer = customerService.get(context.customerId)
                .orElseThrow(() -> new ResourceNotFoundException(context.customerId));

        // A customer with no active billing account, or with no contract that is both active and
        // in status ACTIVE_SUBSCRIPTION, is refused with PermissionDeniedException, and the
        // process stops at this step.
        if (!verifyContractActive(customer.getId())) {
            log.warn("Attempt to resume a customer that does not have an active billing account or contract in good standing. CustomerId={}",
                    customer.getId());
            throw new PermissionDeniedException();
        }

        return ProcessResult.value(customer).success();
    }

    /**
     * Step 2: Retrieve the network group and collect its suspended networks for resuming.
     */
    @Step("Resume Network Group")
    @Next("resumeNetwork")
    private ProcessResult<UUID> resumeNetworkGroup(final ResumeContext context) {
        // get all networks in the NG, resume only networks which are suspended
        List<CustomerResourceAssignment> assignments = assignmentService.find(FindCustomerResourceAssignment.by()
                .customerId(context.customerId)
                .build());
        // The assignment query filters by customer only, so the network group is picked in memory.
        // The first NetworkGroup assignment wins, and finding none is treated as an inconsistent
        // state. The id is stored in the context so that getProcessMetadata can report it
        // afterwards.
        context.networkGroupId = assignments.stream()
                .filter(r -> r.getResourceType() == ResourceType.NetworkGroup)
                .map(CustomerResourceAssignment::getResourceId)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Validation passed but networkGroupId not found"));

        Set<Network> networks = networkClient.findNetworksByNetworkGroupId(context.networkGroupId);
        // Only networks reporting SUSPENDED are collected; networks in any other status are left
        // untouched.
        List<UUID> networkIds = networks.stream()
                .filter(network -> network.getStatus() == Status.SUSPENDED)
                .map(Network::getId)
                .toList();

        // resumeNetwork takes one UUID marked @CollectionArg, so each id in this list becomes the
        // argument of one resumeNetwork run.
        return ProcessResult.parallel(networkIds).build();
    }

    /**
     * Step 3: Resume the network in the parallel set and return the status of the resume request.
     * The network is resumed as a v7 network.
     */
    @Step("Resume Network")
    @Next("finish")
    private ProcessResult<Boolean> resumeNetwork(final ResumeContext context, @CollectionArg UUID networkId) {
        try {
            // The counter is raised before the call, so the first attempt counts as 1. checkRetry
            // compares this count with maxRetryAttempts.
            context.addRetryAttempt(networkId);
            log.debug("Network {} resume attempt {}/{}", networkId, context.getCurrentRetryAttempt(networkId), maxRetryAttempts);
            networkClient.resumeNetwork(networkId, NetworkType.V7);
            return ProcessResult.success();
        } catch (Exception e) {
            log.debug("Network {} - Exception on resume call {}", networkId, e.getMessage());
            return checkRetry(context, networkId);
        }
    }

    /** Step 4: Final step. Log successful completion. */
    @Step("Finish")
    private void finish(final ResumeContext context) {
        log.info("Resume customer {} completed.", context.customerId);
    }

    private ProcessResult<Boolean> checkRetry(ResumeContext context, UUID networkId) {
        // With maxRetryAttempts 3, the first failure leaves the count at 1, and since 1 < 3 the
        // step retries after retryDelay. The second failure leaves it at 2 and retries again. The
        // third leaves it at 3, and since 3 < 3 is false the step fails, so each network gets at
        // most three resume calls.
        if (context.shouldContinue(maxRetryAttempts, networkId)) {
            // Not yet at the max # of attempts
            log.debug("Network {} - attempt {}/{} unsuccessful, retrying", networkId, context.getCurrentRetryAttempt(networkId), maxRetryAttempts);
            return ProcessResult.retry(retryDelay);
        }
        log.warn("Network {} - max retry attempts {} reached. Failing suspend.", networkId, maxRetryAttempts);
        return ProcessResult.fail();
    }

    /**
     * Takes the customer's first BillingAccount assignment, loads that account from the billing
     * service and keeps it only if it is active. A missing assignment, an unknown account or an
     * inactive one all give false. Otherwise the result depends on whether at least one contract
     * is both active and in status ACTIVE_SUBSCRIPTION.
     */
    private boolean verifyContractActive(UUID customerId) {
        var billingAccount = assignmentService.find(FindCustomerResourceAssignment.by()
                        .customerId(customerId)
                        .resourceType(ResourceType.BillingAccount)
                        .build()).stream().findFirst().map(CustomerResourceAssignment::getResourceId)
                .flatMap(billingServiceClient::getAccountById).filter(Account::isActive);
        if (billingAccount.isEmpty()) return false;
        return billingServiceClient.findContracts(billingAccount.get().getId()).stream()
                .anyMatch(c -> c.isActive() && "ACTIVE_SUBSCRIPTION".equals(c.getStatus()));
    }

    @Metadata
    public JsonNode getProcessMetadata(ResumeContext context) {
        // networkGroupId stays null until resumeNetworkGroup has run, so metadata requested during
        // the first step carries no network group id.
        return ProcessUtils.getProcessMetadata(context.getCustomerId(),
                NetworkGroup.class.getName(),
                context.getNetworkGroupId(), null);
    }


    /**
     * The context for this process.
     */
    @NoArgsConstructor
    @Data
    public static class ResumeContext {
        UUID customerId;
        UUID networkGroupId;
        /**
         * Keyed by network id and concurrent because the parallel resumeNetwork runs share this
         * one context; each network keeps its own attempt count.
         */
        final ConcurrentHashMap<UUID, Integer> currentRetryAttempts = new ConcurrentHashMap<>();

        public ResumeContext(UUID customerId) {
            this.customerId = customerId;
        }

        public int getCurrentRetryAttempt(final UUID networkId) {
            // Reading also writes: an unseen network id is stored with 0, so the map gains an
            // entry even on a plain read.
            return currentRetryAttempts.computeIfAbsent(networkId, k -> 0);
        }

        public void addRetryAttempt(final UUID networkId) {
            // compute updates the entry atomically. An absent value becomes 1 and any other value
            // is incremented, so 2 becomes 3.
            currentRetryAttempts.compute(networkId, (key, value) -> Optional.ofNullable(value).map(v -> v + 1).orElse(1));
        }

        public boolean shouldContinue(final int maxAttempts, final UUID networkId) {
            // True while the attempts made so far are below maxAttempts; with a limit of 0 or less
            // it is always false.
            return getCurrentRetryAttempt(networkId) < maxAttempts;
        }
    }
}
