/*
 * Offboards a sub-customer by removing each resource assigned to it and then deleting the customer
 * record. The first step loads the customer's resource assignments into a map keyed by resource
 * type on the shared OffboardContext. Each later step reads that map to decide whether to act or
 * report itself skipped. The @Next values chain the steps as start, billing, software access,
 * customer connect, networks, network group, frontdoor, organization, customer, finish, which is
 * not their order in the class. Feature removal and network deletion run as sub-processes. Billing
 * accounts, network groups and organizations are removed through external clients, each followed
 * by removal of roles held under the customer's organization when one is known.
 */
package io.taltenor.customer.process;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.assignment.FindCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.domain.customer.Customer;
import io.taltenor.customer.domain.customer.CustomerService;
import io.taltenor.customer.external.billing.BillingServiceClient;
import io.taltenor.customer.external.billing.domain.Account;
import io.taltenor.customer.external.core.NetworkGroupClient;
import io.taltenor.customer.external.identity.IdentityClient;
import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.stereotypes.ExceptionHandler;
import io.taltenor.processing.stereotypes.Metadata;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Step;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import lombok.extern.jackson.Jacksonized;
import lombok.extern.slf4j.Slf4j;

/**
 * The description expression builds the process label from the customer name held in the context,
 * so callers should set customerName when building the context.
 */
@io.taltenor.processing.stereotypes.Process(value = "Offboard Customer", description = "{{'Offboard Customer: ' + #context.getCustomerName()}}")
@Slf4j
public class OffboardCustomerProcess {
    private final CustomerService customerService;
    private final CustomerResourceAssignmentService assignmentService;
    private final SignupBillingSupportService signupBillingSupportService;
    private final SignupAuthAndIdentitySupportService signupAuthAndIdentitySupportService;
    private final NetworkGroupClient networkGroupClient;
    private final IdentityClient identityClient;
    private final BillingServiceClient billingServiceClient;
    private final DeleteCustomerNetworkProcess deleteCustomerNetworkProcess;
    private final RemoveFeatureProcess removeFeatureProcess;

    public OffboardCustomerProcess(final CustomerService customerService,
                                   final CustomerResourceAssignmentService assignmentService,
                                   final SignupBillingSupportService signupBillingSupportService,
                                   final SignupAuthAndIdentitySupportService signupAuthAndIdentitySupportService,
                                   final DeleteCustomerNetworkProcess deleteCustomerNetworkProcess,
                                   final RemoveFeatureProcess removeFeatureProcess,
                                   final NetworkGroupClient networkGroupClient,
                                   final IdentityClient identityClient,
                                   final BillingServiceClient billingServiceClient) {
        this.customerService = customerService;
        this.assignmentService = assignmentService;
        this.signupBillingSupportService = signupBillingSupportService;
        this.signupAuthAndIdentitySupportService = signupAuthAndIdentitySupportService;
        this.deleteCustomerNetworkProcess = deleteCustomerNetworkProcess;
        this.removeFeatureProcess = removeFeatureProcess;
        this.networkGroupClient = networkGroupClient;
        this.identityClient = identityClient;
        this.billingServiceClient = billingServiceClient;
    }

    @Step("Start Offboard Customer")
    @Next("deactivateBillingAccount")
    public ProcessResult<Customer> offboardCustomer(final OffboardContext context) {
        // Top-level customers are rejected here: only a customer with a parent may be offboarded,
        // and the check runs before anything is read or changed.
        final var customer = customerService.getById(context.getCustomerId());
        if (customer.getParentCustomerId() == null) {
            throw new IllegalArgumentException("Offboard only supported for sub-customers");
        }

        // Collectors.toMap throws IllegalStateException if two assignments share a resource type,
        // so the customer must hold at most one assignment per type. No assignments gives an empty
        // map, and every later resource step is then skipped.
        context.customerResourceMap = assignmentService.find(FindCustomerResourceAssignment.by().customerId(context.customerId).build())
                .stream().collect(Collectors.toMap(CustomerResourceAssignment::getResourceType, Function.identity()));

        // organizationId stays null without an Organization assignment, which makes every later
        // removeStandardAndDefaultRoles call do nothing.
        context.organizationId = Optional.ofNullable(context.customerResourceMap.get(ResourceType.Organization))
                .map(CustomerResourceAssignment::getResourceId)
                .orElse(null);

        return ProcessResult.value(customer).success();
    }

    @Step("Deactivate Billing")
    @Next("deleteSoftwareAccess")
    private ProcessResult<Void> deactivateBillingAccount(final OffboardContext context) {
        // Without its own billing account the customer is handled through its parent's account. If
        // it has a network group, that group is detached from the parent's billing account;
        // otherwise the step is skipped.
        if (!context.getCustomerResourceMap().containsKey(ResourceType.BillingAccount)) {
            final var customer = customerService.getById(context.getCustomerId());

            // For example, a sub-customer with only NetworkGroup and Organization assignments
            // takes this branch and returns success without any role removal, since the early
            // return comes before removeStandardAndDefaultRoles.
            if (customer.getParentCustomerId() != null && context.getCustomerResourceMap().containsKey(ResourceType.NetworkGroup)) {
                signupBillingSupportService.removeNetworkGroupFromParentBillingAccount(customer.getParentCustomerId(),
                        context.customerResourceMap.get(ResourceType.NetworkGroup).getResourceId());

                return ProcessResult.success();
            }
            return ProcessResult.skipped();
        }

        final var billingAccountId = context.customerResourceMap.get(ResourceType.BillingAccount).getResourceId();

        // Only an active account is offboarded. A missing or inactive one is only logged, and the
        // step still removes roles and reports success, so an account already offboarded does not
        // stop the process.
        billingServiceClient.getAccountById(billingAccountId)
                .filter(Account::isActive)
                .ifPresentOrElse(account -> {
                    log.info("Offboarding Billing Account: {}", billingAccountId);
                    billingServiceClient.offboardBillingAccount(billingAccountId);
                    log.info("Billing Account Offboarded: {}", billingAccountId);
                }, () -> {
                    log.warn("Billing Account with id {} not found or inactive", billingAccountId);
                });

        // Billing roles are scoped to the billing domain and "account" resource type, keyed by the
        // billing account id.
        removeStandardAndDefaultRoles(context, "io.taltenor.billing", "account", billingAccountId);

        return ProcessResult.success();
    }

    @Step("Delete Software Access")
    @Next("deleteCustomerConnect")
    private ProcessResult<Customer> deleteSoftwareAccess(final OffboardContext context) {
        if(!context.getCustomerResourceMap().containsKey(ResourceType.SoftwareAccess)) {
            return ProcessResult.skipped();
        }

        // Software access, frontdoor and customer connect all go through this same feature-removal
        // sub-process, differing only in resource type.
        final var removeFeatureContext = RemoveFeatureProcess.RemoveFeatureContext.builder()
                .customerId(context.getCustomerId())
                .customerName(context.getCustomerName())
                .resourceType(ResourceType.SoftwareAccess)
                .ownerIdentityId(context.getOwnerIdentityId())
                .build();

        return ProcessResult.subprocess(() -> removeFeatureProcess.removeFeature(removeFeatureContext)).build();
    }

    @Step("Delete Networks")
    @Next("deleteNetworkGroup")
    private ProcessResult<UUID> deleteNetworks(final OffboardContext context) {
        if (!context.getCustomerResourceMap().containsKey(ResourceType.NetworkGroup)) {
            return ProcessResult.skipped();
        }

        // Stored on the context because deleteNetworkGroup, the next step, reads it. When this
        // step is skipped the field keeps whatever value the context was built with, usually null,
        // which makes deleteNetworkGroup skip too.
        context.networkGroupId = context.customerResourceMap.get(ResourceType.NetworkGroup).getResourceId();

        final var deleteNetworkContext = DeleteCustomerNetworkProcess.DeleteNetworkContext.builder()
                .customerId(context.getCustomerId())
                .identityId(context.getOwnerIdentityId())
                .networkGroupId(context.getNetworkGroupId())
                .build();

        // A failed network-deletion sub-process aborts offboarding with IllegalStateException, so
        // the network group is never deleted while its networks remain. On success the step's
        // value becomes the network group id.
        return ProcessResult.subprocess(() -> deleteCustomerNetworkProcess.deleteCustomerNetworks(deleteNetworkContext))
                .converter(result -> {
                    if (!result.isSuccessful()) {
                        throw new IllegalStateException("Unable to delete customer networks");
                    }
                    return ProcessResult.value(context.networkGroupId).success();
                })
                .build();
    }

    @Step("Delete Network Group")
    @Next("deleteFrontdoor")
    private ProcessResult<Void> deleteNetworkGroup(final OffboardContext context) {
        if(context.getNetworkGroupId() == null) {
            return ProcessResult.skipped();
        }

        // Only a group with no deletedAt timestamp is deleted. A missing or already deleted group
        // is logged, and role removal and success still follow.
        networkGroupClient.getNetworkGroupById(context.getNetworkGroupId())
                .filter(ng -> ng.getDeletedAt() == null)
                .ifPresentOrElse(ng -> {
                    log.info("Deleting network group: {}", context.getNetworkGroupId());
                    networkGroupClient.deleteNetworkGroup(context.getNetworkGroupId());
                    log.info("Network group: {} deleted", context.getNetworkGroupId());
                }, () -> {
                    log.warn("NetworkGroup with id {} not found or already deleted", context.getNetworkGroupId());
                });

        removeStandardAndDefaultRoles(context, "io.taltenor.network", "network-group", context.getNetworkGroupId());

        return ProcessResult.success();
    }

    @Step("Delete Frontdoor")
    @Next("deleteOrganization")
    private ProcessResult<Customer> deleteFrontdoor(final OffboardContext context) {
        if(!context.getCustomerResourceMap().containsKey(ResourceType.Frontdoor)) {
            return ProcessResult.skipped();
        }

        // Same sub-process as software access, with the Frontdoor resource type.
        final var removeFeatureContext = RemoveFeatureProcess.RemoveFeatureContext.builder()
                .customerId(context.getCustomerId())
                .customerName(context.getCustomerName())
                .resourceType(ResourceType.Frontdoor)
                .ownerIdentityId(context.getOwnerIdentityId())
                .build();

        return ProcessResult.subprocess(() -> removeFeatureProcess.removeFeature(removeFeatureContext)).build();
    }

    @Step("Delete Customer Connect")
    @Next("deleteNetworks")
    private ProcessResult<Customer> deleteCustomerConnect(final OffboardContext context) {
        if(!context.getCustomerResourceMap().containsKey(ResourceType.CustomerConnect)) {
            return ProcessResult.skipped();
        }

        // Same sub-process as software access, with the CustomerConnect resource type.
        final var removeFeatureContext = RemoveFeatureProcess.RemoveFeatureContext.builder()
                .customerId(context.getCustomerId())
                .customerName(context.getCustomerName())
                .resourceType(ResourceType.CustomerConnect)
                .ownerIdentityId(context.getOwnerIdentityId())
                .build();

        return ProcessResult.subprocess(() -> removeFeatureProcess.removeFeature(removeFeatureContext)).build();
    }

    @Step("Delete Organization")
    @Next("deleteCustomer")
    private ProcessResult<Void> deleteOrganization(final OffboardContext context) {
        if(!context.getCustomerResourceMap().containsKey(ResourceType.Organization)) {
            return ProcessResult.skipped();
        }

        final var organizationId = context.customerResourceMap.get(ResourceType.Organization).getResourceId();

        // As with network groups, an organization already marked deleted or not found is only
        // logged rather than failing the step.
        identityClient.getOrganizationById(organizationId)
            .filter(o -> o.getDeletedAt() == null)
            .ifPresentOrElse(o -> {
                log.info("Deleting Organization: {}", organizationId);
                identityClient.deleteOrganization(organizationId);
                log.info("Organization deleted: {}", organizationId);
            }, () -> {
                log.warn("Organization with id {} not found or already deleted", organizationId);
            });

        // context.organizationId was filled in the first step from this same Organization
        // assignment, so it equals organizationId here. Roles are removed after the organization
        // itself is deleted.
        removeStandardAndDefaultRoles(context, "io.taltenor.identity", "organization", context.getOrganizationId());

        return ProcessResult.success();
    }

    @Step("Delete Customer")
    @Next("finish")
    private void deleteCustomer(final OffboardContext context) {
        log.info("Deleting Customer: {}", context.customerId);
        // The customer is read again rather than reused from the first step. The owner identity
        // from the context is passed along with the deletion.
        customerService.delete(customerService.getById(context.getCustomerId()), context.getOwnerIdentityId());
        log.info("Customer : {} deleted", context.customerId);
    }

    @Step("Finish")
    private void finish(final OffboardContext context) {
        log.info("Offboard of Customer {} completed.", context.customerId);
    }

    @ExceptionHandler
    private void handleException(Exception exception, OffboardContext context) {
        // SLF4J treats a trailing exception argument as the throwable to print with its stack
        // trace, so the single placeholder takes only the customer id.
        log.error("Exception on offboarding of Customer: {}. Exception details", context.customerId, exception);
    }

    @Metadata
    public JsonNode getProcessMetadata(OffboardContext context) {
        // parentCustomerId comes from the context as supplied by the caller. offboardCustomer
        // never fills it from the loaded customer, so it may be null here even for a valid
        // sub-customer.
        return ProcessUtils.getProcessMetadata(
            context.getParentCustomerId(),
            Customer.class.getName(),
            context.getCustomerId(),
            context.getOwnerIdentityId());
    }

    /**
     * Does nothing when the customer has no Organization assignment, because roles are looked up
     * under the organization. domainCode and resourceTypeCode name the kind of resource whose
     * roles go, for example "io.taltenor.network" with "network-group" together with the group's
     * id.
     */
    private void removeStandardAndDefaultRoles(final OffboardContext context, String domainCode, String resourceTypeCode, UUID resourceId) {
        if (context.getOrganizationId() != null) {
            signupAuthAndIdentitySupportService.removeStandardAndDefaultRoles(context.getOrganizationId(), domainCode, resourceTypeCode, resourceId);
        }
    }

    @Data
    @Builder
    @Jacksonized
    public static class OffboardContext {
        UUID parentCustomerId;
        UUID customerId;
        String customerName;
        UUID ownerIdentityId;
        UUID networkGroupId;
        UUID organizationId;

        /**
         * Filled by offboardCustomer and read by every resource step. It must be set before any of
         * them runs, or their containsKey checks throw NullPointerException.
         */
        Map<ResourceType, CustomerResourceAssignment> customerResourceMap;
    }
}
