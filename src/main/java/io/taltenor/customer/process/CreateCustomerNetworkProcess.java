/*
 * Runs a three-step process that gives a customer a network group and, unless no network is
 * requested, a network, then polls the network's provisioning execution until it succeeds, fails
 * or runs out of attempts. The first step reuses the customer's assigned network group or creates
 * one and applies subscription limits. The second creates the network from context values with
 * configured fallbacks and stores the network id and execution id in the context. The third polls
 * that execution, asking for a delayed retry while its status is not final. All state between
 * steps lives in the shared context, including a per-execution attempt counter.
 */
package io.taltenor.customer.process;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.assignment.FindCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.domain.customer.SubscriptionType;
import io.taltenor.customer.domain.entitlement.EntitlementService;
import io.taltenor.customer.external.core.NetworkClient;
import io.taltenor.customer.external.core.NetworkGroupClient;
import io.taltenor.customer.external.core.domain.Execution;
import io.taltenor.customer.external.core.domain.Network;
import io.taltenor.customer.external.core.domain.NetworkGroup;
import io.taltenor.customer.external.core.domain.NetworkType;
import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.stereotypes.Metadata;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Process;
import io.taltenor.processing.stereotypes.Step;

import java.time.Duration;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;

@Slf4j
@Process(value = "Create Customer Network Group and Network")
public class CreateCustomerNetworkProcess {

    private final CustomerResourceAssignmentService customerResourceAssignmentService;
    private final NetworkGroupClient networkGroupClient;
    private final NetworkClient networkClient;
    private final EntitlementService entitlementService;

    /**
     * Together with retryDelay this bounds polling: with the defaults of 80 attempts and 30
     * seconds, a network may take about 40 minutes to provision before the process fails.
     */
    private final Integer maxRetryAttempts;
    private final Duration retryDelay;

    /**
     * Provider and region are fallbacks used only when the context leaves them null; controller
     * size and edge router count and size come only from configuration.
     */
    private final String provider;
    private final String region;
    private final String networkControllerSize;
    private final int edgeRouterCount;
    private final String edgeRouterSize;

    public CreateCustomerNetworkProcess(
            final CustomerResourceAssignmentService customerResourceAssignmentService,
            final NetworkGroupClient networkGroupClient,
            final NetworkClient networkClient,
            final EntitlementService entitlementService,
            @Value("${io.taltenor.customer.network-wait.max-retry-attempts:80}") final Integer maxRetryAttempts,
            @Value("${io.taltenor.customer.network-wait.retry-delay:PT30S}") Duration retryDelay,
            @Value("${taltenor.network-pool.provider:AWS}") String provider,
            @Value("${taltenor.network-pool.region:us-east-1}") String region,
            @Value("${taltenor.network-pool.controller-size:small}") String networkControllerSize,
            @Value("${taltenor.network-pool.edgerouter-count:1}") int edgeRouterCount,
            @Value("${taltenor.network-pool.edgerouter-size:small}") String edgeRouterSize
    ) {
        this.customerResourceAssignmentService = customerResourceAssignmentService;
        this.networkGroupClient = networkGroupClient;
        this.networkClient = networkClient;
        this.entitlementService = entitlementService;
        this.maxRetryAttempts = maxRetryAttempts;
        this.retryDelay = retryDelay;
        this.provider = provider;
        this.region = region;
        this.networkControllerSize = networkControllerSize;
        this.edgeRouterCount = edgeRouterCount;
        this.edgeRouterSize = edgeRouterSize;
    }

    @Step("Create Network Group")
    @Next(value = "createCustomerNetwork")
    public ProcessResult<NetworkGroup> getOrCreateNetworkGroupAndNetwork(final CreateNetworkContext context) {
        // The name is filled in before the group lookup so it is set even when an existing group
        // is reused, since the next step and its description read it.
        if (StringUtils.isBlank(context.getNetworkName())) {
            context.setNetworkName(getNetworkName(context.getOrganizationName()));
        }
        // Only the first returned network-group assignment is used; the customer id alone selects
        // it.
        UUID existingNetworkGroupId = customerResourceAssignmentService.find(
                FindCustomerResourceAssignment.by()
                        .customerId(context.getCustomerId())
                        .resourceType(ResourceType.NetworkGroup)
                        .build()
        ).stream().map(CustomerResourceAssignment::getResourceId).findFirst().orElse(null);


        // A reused group gets no entitlement limits applied again, and an assignment whose group
        // the client cannot find fails the step.
        if (existingNetworkGroupId != null) {
            log.debug("Customer {} already has network group {}", context.getCustomerId(), existingNetworkGroupId);
            context.setNetworkGroupId(existingNetworkGroupId);
            NetworkGroup existingNetworkGroup = networkGroupClient.getNetworkGroupById(existingNetworkGroupId)
                    .orElseThrow(() -> new IllegalStateException("Network group not found: " + existingNetworkGroupId));
            return ProcessResult.value(existingNetworkGroup).success();
        }
        // A client that returns no group fails the step rather than continuing without a network
        // group id.
        NetworkGroup networkGroup = networkGroupClient.createNetworkGroup(context.getOrganizationName(),
                        context.getIdentityId(),
                        context.getBillingAccountId())
                .orElseThrow(() -> new IllegalStateException("Unable to create network group"));
        context.setNetworkGroupId(networkGroup.getId());

        // Limits are set only for a newly created group, from the subscription type carried in the
        // context.
        entitlementService.setNetworkGroupLimits(networkGroup.getId(), context.getSubscriptionType());

        log.info("Network Group created for '{}', network group {}",
                context.getOrganizationName(),
                networkGroup.getId());
        return ProcessResult.value(networkGroup).success();
    }


    @Step(value = "Create Network",
            description = "{{'Creating Network: ' + #context.getNetworkName()}}")
    @Next(value = "waitForNetwork")
    private ProcessResult<Network> createCustomerNetwork(final CreateNetworkContext context) {
        // Skipping leaves the execution id unset, so the wait step that follows skips as well
        // unless the caller preset one.
        if (NetworkType.NONE == context.getNetworkType()) {
            ProcessData data = new ProcessData(new ProcessData.Item("No network creation requested", ProcessData.Level.INFO, null));
            return ProcessResult.value(null).data(new ObjectMapper().valueToTree(data)).skipped();
        }

        // A null network type defaults to V7; the wait step uses the same default when polling.
        Network result = networkClient.createNetwork(context.getNetworkName(),
                        context.getNetworkGroupId(),
                        Optional.ofNullable(context.getNetworkType()).orElse(NetworkType.V7),
                        Optional.ofNullable(context.getProvider()).orElse(provider),
                        Optional.ofNullable(context.getRegion()).orElse(region),
                        networkControllerSize,
                        edgeRouterCount,
                        edgeRouterSize)
                .map(network -> {
                    // The execution id is taken from the "execution" link; if the link is absent
                    // or its tail is not a UUID, the id stays null and waiting is skipped.
                    context.setExecutionId(network.getLinkHref("execution")
                            .flatMap(this::getExecutionId)
                            .orElse(null));
                    context.setNetworkId(network.getId());
                    return network;
                })
                .orElseThrow(() -> new IllegalStateException("Unable to create a network"));

        // Applies the same fallbacks as the create call, so the message names the provider and
        // region actually used.
        ProcessData data = new ProcessData(
                new ProcessData.Item(
                        "Network created in provider: %s and region: %s".formatted(
                                Optional.ofNullable(context.getProvider()).orElse(provider),
                                Optional.ofNullable(context.getRegion()).orElse(region)
                        ),
                        ProcessData.Level.INFO,
                        null));

        return ProcessResult.value(result).data(new ObjectMapper().valueToTree(data)).success();
    }

    @Step(value = "Wait For Network to Provision")
    @Next(value = "finish")
    private ProcessResult<Void> waitForNetwork(final CreateNetworkContext context) {
        if (context.getExecutionId() == null) {
            return ProcessResult.skipped();
        }

        UUID executionId = context.getExecutionId();
        log.debug("Wait for network executionId is {}", executionId);
        // The counter rises before the status check, so the first poll counts as attempt 1.
        context.addRetryAttempt(executionId);
        log.debug("Wait for Network {} attempt {}/{}",
                executionId,
                context.getCurrentRetryAttempt(executionId),
                maxRetryAttempts);

        // An execution the client cannot return is read as RUNNING, so it is retried rather than
        // failing the process.
        Execution.Status executionStatus = networkClient.getExecutionById(context.getExecutionId(), Optional.ofNullable(context.getNetworkType()).orElse(NetworkType.V7))
                .map(Execution::getStatus)
                .orElse(Execution.Status.RUNNING);

        return switch (executionStatus) {
            case SUCCESS -> ProcessResult.success();
            case FAILED -> throw new IllegalStateException("Network execution for network %s failed with status %s".formatted(context.getNetworkName(), executionStatus));
            // Every status other than SUCCESS and FAILED goes through the retry limit.
            default -> checkRetry(context, executionId);
        };
    }

    @Step(value = "Finish")
    private void finish(final CreateNetworkContext context) {
        log.info("Create customer network for customer {} completed.", context.getCustomerId());
    }

    /**
     * With maxRetryAttempts 80, the 79th poll leaves the count at 79, which is below 80, so a
     * retry is scheduled; the 80th poll makes it 80 and the process fails, so at most 80 polls
     * happen.
     */
    private ProcessResult<Void> checkRetry(CreateNetworkContext context, UUID executionId) {
        if (context.shouldContinue(maxRetryAttempts, executionId)) {
            log.debug("Execution {} - attempt {}/{} unsuccessful, retrying", executionId, context.getCurrentRetryAttempt(executionId), maxRetryAttempts);
            return ProcessResult.retry(retryDelay);
        }

        throw new IllegalStateException("Execution %s - max retry attempts %s reached. Failing create network.".formatted(executionId, maxRetryAttempts));
    }

    /**
     * Names shorter than five characters get a suffix, for example "abcd" becomes "abcd-network"
     * while "abcdef" is kept as is; a null organization name throws from the StringBuilder
     * constructor.
     */
    private String getNetworkName(String organizationName) {
        StringBuilder name = new StringBuilder(organizationName);
        if (name.length() < 5) {
            name.append("-network");
        }
        return name.toString();
    }

    /**
     * Takes the text after the last slash of the href; with no slash, lastIndexOf gives -1 and the
     * whole href is parsed. A tail that is not a UUID throws inside the try and yields empty.
     */
    private Optional<UUID> getExecutionId(String executionHref) {
        try {
            return Optional.ofNullable(executionHref)
                    .map(href -> href.substring(href.lastIndexOf("/") + 1))
                    .map(UUID::fromString);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Before the first step sets it, the network group id passed here is null.
     */
    @Metadata
    public JsonNode getProcessMetadata(CreateNetworkContext context) {
        return ProcessUtils.getProcessMetadata(
                context.getCustomerId(),
                NetworkGroup.class.getName(),
                context.getNetworkGroupId(),
                context.getIdentityId());
    }

    /**
     * Lombok generates the accessors the steps call, including getNetworkName used in the step
     * description expression.
     */
    @Data
    public static class CreateNetworkContext {

        UUID customerId;
        String organizationName;
        UUID identityId;
        String provider;
        String region;
        NetworkType networkType;
        SubscriptionType subscriptionType;
        UUID billingAccountId;
        UUID networkGroupId;
        UUID networkId;
        String networkName;
        UUID executionId;

        /**
         * Counts polls per execution id, so a different execution id starts again from zero.
         */
        ConcurrentHashMap<UUID, Integer> currentRetryAttempts = new ConcurrentHashMap<>();
        public CreateNetworkContext(UUID customerId, String organizationName, UUID identityId) {
            this.customerId = customerId;
            this.organizationName = organizationName;
            this.identityId = identityId;
        }

        public CreateNetworkContext() {
        }

        /**
         * Reading an unseen id stores a 0 entry as a side effect of computeIfAbsent.
         */
        public int getCurrentRetryAttempt(final UUID executionId) {
            return currentRetryAttempts.computeIfAbsent(executionId, k -> 0);
        }

        public void addRetryAttempt(final UUID executionId) {
            // Starts a new id at 1 and otherwise adds one, atomically per key.
            currentRetryAttempts.compute(executionId, (key, value) -> Optional.ofNullable(value).map(v -> v + 1).orElse(1));
        }

        /**
         * True while the recorded attempts for this execution are below maxAttempts.
         */
        public boolean shouldContinue(final int maxAttempts, final UUID executionId) {
            return getCurrentRetryAttempt(executionId) < maxAttempts;
        }
    }
}
