/*
 * Provisions Customer Connect for one customer as a chain of steps that the process framework
 * links through the @Next annotations: createCustomerConnect, getOrCreateNetworkGroupAndNetwork,
 * createProvider, updateBillingWithCustomerConnect, updateDefaultRoles, then finish. The steps
 * share state only through the mutable ProvisionCustomerConnectContext. The first step fills in
 * organizationId and billingAccountId, the second fills in networkGroupId, and createProvider
 * fills in ccProviderId, which the later steps read. Network group and network creation is
 * delegated to CreateCustomerNetworkProcess as a subprocess. getProcessMetadata reports the
 * customer, the provider id and the owner identity.
 */
package io.taltenor.customer.process;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.customer.domain.assignment.CreateCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.assignment.FindCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.domain.customer.Customer;
import io.taltenor.customer.domain.customer.CustomerService;
import io.taltenor.customer.domain.customer.SubscriptionType;
import io.taltenor.customer.domain.sysnotes.SystemNoteService;
import io.taltenor.customer.external.billing.domain.BillableResourceType;
import io.taltenor.customer.external.core.domain.Network;
import io.taltenor.customer.external.core.domain.NetworkGroup;
import io.taltenor.customer.external.core.domain.NetworkType;
import io.taltenor.customer.external.customerconnect.domain.Provider;
import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.stereotypes.Metadata;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Process;
import io.taltenor.processing.stereotypes.ResultArg;
import io.taltenor.processing.stereotypes.Step;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;
import lombok.extern.jackson.Jacksonized;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;

/**
 * Process that performs the provisioning tasks for customer connect for a specific customer
 */
@Process(value = "Provision Customer Connect",
         description = "{{'Provision Customer Connect for: ' + #context.getCustomerName()}}"
)
@Slf4j
@SuppressWarnings("unused")
public class ProvisionCustomerConnectProcess {
    private final SignupAuthAndIdentitySupportService signupAuthAndIdentitySupportService;
    private final SignupCustomerConnectSupportService signupCustomerConnectSupportService;
    private final SignupBillingSupportService signupBillingSupportService;
    private final SignupNetworkSupportService signupNetworkSupportService;
    private final CustomerService customerService;
    private final CustomerResourceAssignmentService customerResourceAssignmentService;
    private final SystemNoteService systemNoteService;
    /**
     * Only used by getOrCreateNetworkGroupAndNetwork, which runs its
     * getOrCreateNetworkGroupAndNetwork method as a subprocess.
     */
    private final CreateCustomerNetworkProcess createCustomerNetworkProcess;

    /**
     * Read from the customer-connect enabled property, which defaults to true when unset; when
     * false, the first step throws before any lookup or change is made.
     */
    private final boolean customerConnectEnabled;

    public ProvisionCustomerConnectProcess(final SignupAuthAndIdentitySupportService signupAuthAndIdentitySupportService,
                                           final SignupCustomerConnectSupportService signupCustomerConnectSupportService,
                                           final SignupBillingSupportService signupBillingSupportService,
                                           final SignupNetworkSupportService signupNetworkSupportService,
                                           final CustomerService customerService,
                                           final CustomerResourceAssignmentService customerResourceAssignmentService,
                                           final SystemNoteService systemNoteService,
                                           final CreateCustomerNetworkProcess createCustomerNetworkProcess,
                                           @Value("${io.taltenor.customer.customer-connect.enabled:true}") final boolean customerConnectEnabled
    ) {
        this.signupAuthAndIdentitySupportService = signupAuthAndIdentitySupportService;
        this.signupCustomerConnectSupportService = signupCustomerConnectSupportService;
        this.signupBillingSupportService = signupBillingSupportService;
        this.signupNetworkSupportService = signupNetworkSupportService;
        this.customerService = customerService;
        this.customerResourceAssignmentService = customerResourceAssignmentService;
        this.systemNoteService = systemNoteService;
        this.createCustomerNetworkProcess = createCustomerNetworkProcess;
        this.customerConnectEnabled = customerConnectEnabled;
    }

    /**
     * Entry step: it checks the feature flag, then resolves the customer's organization and
     * billing account into the context, because every later step needs one or both of them. It
     * throws IllegalArgumentException if either is missing.
     */
    @Step(value = "Enable Customer Connect Access", updatesMetadata = true)
    @Next("getOrCreateNetworkGroupAndNetwork")
    public ProcessResult<Customer> createCustomerConnect(final ProvisionCustomerConnectContext context) {
        if(!customerConnectEnabled) {
            throw new IllegalArgumentException("CustomerConnect not enabled");
        }
        // Takes the first Organization assignment that find returns; if the customer has several,
        // the others are ignored. With none, it logs a warning and fails the step.
        final UUID organizationId = customerResourceAssignmentService.find(FindCustomerResourceAssignment.by()
                .customerId(context.getCustomerId())
                .resourceType(ResourceType.Organization)
                .build()).stream().map(CustomerResourceAssignment::getResourceId)
                .findFirst()
                .orElseThrow(() -> {
                    log.warn("Customer {} does not have an organization and therefore cannot provision Customer Connect.",
                            context.getCustomerId());
                    return new IllegalArgumentException("No organization found for customer %s".formatted(context.getCustomerId()));
                });
        // Later read by createProvider and by both default-role grants.
        context.setOrganizationId(organizationId);

        // Same lookup pattern as above, but for the BillingAccount assignment; used for the
        // subscription type and for both billable-resource registrations.
        final UUID billingAccountId = customerResourceAssignmentService.find(FindCustomerResourceAssignment.by()
                .customerId(context.getCustomerId())
                .resourceType(ResourceType.BillingAccount)
                .build()).stream().map(CustomerResourceAssignment::getResourceId)
                .findFirst()
                .orElseThrow(() -> {
                    log.warn("Customer {} does not have a billing account and therefore cannot provision Customer Connect.",
                            context.getCustomerId());
                    return new IllegalArgumentException("No billing account found for customer %s".formatted(context.getCustomerId()));
                });
        context.setBillingAccountId(billingAccountId);

        // The loaded customer becomes this step's result value, which the next step receives
        // through its @ResultArg parameter.
        return ProcessResult.value(customerService.getById(context.getCustomerId()))
                .success();
    }

    /**
     * Builds a CreateNetworkContext from this process's context and runs the network subprocess.
     * It decides whether the resulting group is new by checking whether a NetworkGroup assignment
     * already existed. Only a new group is assigned, billed and given role grants.
     */
    @Step("Create Network Group and Network")
    @Next("createProvider")
    private ProcessResult<Void> getOrCreateNetworkGroupAndNetwork(final ProvisionCustomerConnectContext context,
                                                                  final @ResultArg Customer customer) {
        // Run the process with the information we have
        final CreateCustomerNetworkProcess.CreateNetworkContext createNetworkContext =
                new CreateCustomerNetworkProcess.CreateNetworkContext(context.getCustomerId(), context.getCustomerName(),
                        context.getOwnerIdentityId());
        // The subprocess receives the same billing account that the first step resolved.
        createNetworkContext.setBillingAccountId(context.getBillingAccountId());

        // A null provider or region in the context falls back to "AWS" and "us-east-1"; the
        // network type is always V8.
        createNetworkContext.setProvider(Optional.ofNullable(context.getProvider()).orElse("AWS"));
        createNetworkContext.setRegion(Optional.ofNullable(context.getRegion()).orElse("us-east-1"));
        createNetworkContext.setNetworkType(NetworkType.V8);
        // Names the network after the customer, for example "acme" gives "acme-customer-connect";
        // createProvider relies on finding it again by this name.
        createNetworkContext.setNetworkName(getNetworkName(context));

        // A billing account with no known subscription type is logged and treated as TRIAL rather
        // than failing the step.
        createNetworkContext.setSubscriptionType(signupBillingSupportService.lookupSubscriptionTypeForBillingAccountId(context.getBillingAccountId())
                .orElseGet(() -> {
                    log.warn("No subscriptionType could be located for Customer {}. Defaulting to TRIAL", context.getCustomerId());
                    return SubscriptionType.TRIAL;
                })
        );
        // Only the first NetworkGroup assignment is considered. Storing null when there is none is
        // what tells the converter below that a returned group is new.
        final Optional<UUID> networkGroupId = customerResourceAssignmentService.find(FindCustomerResourceAssignment.by()
                .customerId(context.getCustomerId())
                .resourceType(ResourceType.NetworkGroup)
                .build()).stream().findFirst().map(CustomerResourceAssignment::getResourceId);
        context.setNetworkGroupId(networkGroupId.orElse(null));

        // The converter runs on the subprocess result: a failed result throws
        // IllegalStateException, and a successful one may register a new group before returning a
        // plain success.
        return ProcessResult.subprocess(() -> createCustomerNetworkProcess.getOrCreateNetworkGroupAndNetwork(createNetworkContext))
                .converter(result -> {
                    // If we can't create a NG or find a pre-existing one, fail the CC process now
                    if (result.isSuccessful()) {
                        // Hang on to this stuff
                        if (context.getNetworkGroupId() == null) {
                            final Object resultValue = result.getValue();
                            // Only a newly created group arrives as a NetworkGroup value.
                            // Assignment, billing and role grants run only when the lookup above found no
                            // existing group, so a pre-assigned group is never registered or
                            // billed twice.
                            if (resultValue instanceof final NetworkGroup networkGroup) {
                                context.setNetworkGroupId(networkGroup.getId());
                                // Records the new group against the customer, with the owner
                                // identity passed as the acting identity.
                                customerResourceAssignmentService.create(new CreateCustomerResourceAssignment(context.getCustomerId(),
                                                ResourceType.NetworkGroup, networkGroup.getId(), "NetworkGroup access added",
                                                Instant.now(), null, false),
                                        context.getOwnerIdentityId());
                                // Registers the new group as a NETWORK_GROUP billable resource on
                                // the customer's billing account.
                                signupBillingSupportService.assignBillableResourceUsingBillingAccountId(context.getBillingAccountId(),
                                        networkGroup.getId(), BillableResourceType.NETWORK_GROUP);
                                // Do this while we're here as it's convenient
                                signupAuthAndIdentitySupportService.addAdminStdRoleAndGrantDefaultRole(context.getOrganizationId(), networkGroup.getId(),
                                        ResourceType.NetworkGroup);
                                // Leaves an audit note on the customer record for the NetworkGroup
                                // role grant.
                                systemNoteService.addNote(io.taltenor.customer.domain.sysnotes.ResourceType.Customer,
                                        context.getCustomerId(), "Default-role grant added for NetworkGroup administration",
                                        context.getOwnerIdentityId());
                            }
                        }
                    } else {
                        throw new IllegalStateException("Unable to create network group for CustomerConnect");
                    }
                    // If a group was already assigned, nothing more happens here; networkGroupId
                    // was set before the subprocess ran.
                    return ProcessResult.success();
                })
                .build();
    }

    @Step(value = "Create Provider", updatesMetadata = true)
    @Next("updateBillingWithCustomerConnect")
    private ProcessResult<Void> createProvider(final ProvisionCustomerConnectContext context) {
        // The network is found again by name, so this must match the name set in the step before. For
        // example, customer "acme" gives "acme-customer-connect". If no network in the group has
        // that name, the step fails.
        final UUID networkId = signupNetworkSupportService.findNetworksByNetworkGroupId(context.getNetworkGroupId())
                .stream()
                .filter(network -> network.getName().equals(getNetworkName(context)))
                .map(Network::getId)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Created Network with name %s not found for group %s".formatted(
                                getNetworkName(context), context.getNetworkGroupId()))
                );
        // The provider is created under the customer's name, tied to the found network and the
        // organization from the first step.
        final Provider provider = signupCustomerConnectSupportService.createProvider(context.getCustomerName(), networkId, context.getOrganizationId());
        // Records the provider as a CustomerConnect resource of the customer, with the owner
        // identity as the acting identity.
        customerResourceAssignmentService.create(new CreateCustomerResourceAssignment(context.getCustomerId(),
                        ResourceType.CustomerConnect, provider.getId(), "Customer Connect access added",
                        Instant.now(), null, false),
                context.getOwnerIdentityId());

        // Read by the billing and role steps and by getProcessMetadata; until this point it is
        // null.
        context.setCcProviderId(provider.getId());
        return ProcessResult.success();
    }

    @Step("Add Customer Connect to Billing")
    @Next("updateDefaultRoles")
    private void updateBillingWithCustomerConnect(final ProvisionCustomerConnectContext context) {
        // Depends on createProvider having set ccProviderId; the provider is billed as
        // CUSTOMER_CONNECT on the same billing account as the network group.
        signupBillingSupportService.assignBillableResourceUsingBillingAccountId(context.getBillingAccountId(),
                context.getCcProviderId(), BillableResourceType.CUSTOMER_CONNECT);
    }

    @Step("Update Default Roles")
    @Next("finish")
    private void updateDefaultRoles(ProvisionCustomerConnectContext context) {
        // Mirrors the NetworkGroup grant in the second step, this time for the provider as a
        // CustomerConnect resource in the customer's organization.
        signupAuthAndIdentitySupportService.addAdminStdRoleAndGrantDefaultRole(context.getOrganizationId(), context.getCcProviderId(),
                ResourceType.CustomerConnect);
        // Audit note on the customer record, in the same form as the one for the network group.
        systemNoteService.addNote(io.taltenor.customer.domain.sysnotes.ResourceType.Customer,
                context.getCustomerId(), "Default-role grant added for CustomerConnect administration",
                context.getOwnerIdentityId());
        log.info("Default Roles updated for: {}", context.getCustomerName());
    }

    @Step("Finish")
    private void finish(final ProvisionCustomerConnectContext context) {
        // Terminal step: it has no @Next and only logs.
        log.debug("Finished Customer Connect provisioning process for {}", context.getCustomerName());
    }

    @Metadata
    public JsonNode getProcessMetadata(final ProvisionCustomerConnectContext context) {
        // Before createProvider has run, the provider id passed here is still null.
        return ProcessUtils.getProcessMetadata(context.getCustomerId(),
                Provider.class.getName(),
                context.getCcProviderId(),
                context.getOwnerIdentityId());
    }

    /**
     * Derived only from the customer name, so the step that sets the name and the step that
     * searches for it always compute the same value.
     */
    private String getNetworkName(final ProvisionCustomerConnectContext context) {
        return "%s-customer-connect".formatted(context.getCustomerName());
    }

    /**
     * Lombok generates getters and setters for the steps to share state, and a builder that
     * Jackson also uses when deserializing. Building without customerId, customerName or
     * ownerIdentityId fails with a NullPointerException.
     */
    @Data
    @Builder
    @Jacksonized
    public static class ProvisionCustomerConnectContext {
        @NonNull
        UUID customerId;
        @NonNull
        String customerName;
        @NonNull
        UUID ownerIdentityId;
        /**
         * provider and region are optional inputs with defaults applied in the second step; the
         * remaining fields start null and are filled in by the steps.
         */
        String provider;
        String region;
        UUID organizationId;
        UUID billingAccountId;
        UUID networkGroupId;
        UUID ccProviderId;
    }

}
