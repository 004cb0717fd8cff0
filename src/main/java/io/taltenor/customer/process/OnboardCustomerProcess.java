/*
 * Onboards a new customer through a chain of process steps linked by @Next annotations, running
 * from onboardCustomer to finish. The chain creates the customer under a parent and an
 * organization with identity providers. Depending on the customer profile type, it then creates a
 * network group, a Customer Connect provider, Frontdoor access or self-hosted access, followed by
 * billing, network-group billing attributes, default roles and admin invitations. Every step reads
 * and writes one mutable OnboardContext: fixed inputs arrive up front and each step stores the IDs
 * it creates for later steps, so the step order matters. If a step throws, the exception handler
 * offboards whatever customer was created and returns a failed result.
 */
package io.taltenor.customer.process;

import static io.taltenor.processing.ProcessResult.fail;
import static io.taltenor.processing.ProcessResult.skipped;
import static io.taltenor.processing.ProcessResult.subprocess;
import static io.taltenor.processing.ProcessResult.success;
import static io.taltenor.processing.ProcessResult.value;
import static java.util.Optional.ofNullable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.customer.domain.assignment.CreateCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.domain.customer.CreateCustomer;
import io.taltenor.customer.domain.customer.Customer;
import io.taltenor.customer.domain.customer.CustomerService;
import io.taltenor.customer.domain.customer.SubscriptionType;
import io.taltenor.customer.domain.customerprofile.CustomerProfileService;
import io.taltenor.customer.domain.entitlement.EntitlementService;
import io.taltenor.customer.external.billing.domain.BillableResourceType;
import io.taltenor.customer.external.core.domain.NetworkGroup;
import io.taltenor.customer.external.core.domain.NetworkType;
import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.stereotypes.ExceptionHandler;
import io.taltenor.processing.stereotypes.Metadata;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Step;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NonNull;
import lombok.extern.jackson.Jacksonized;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;

/**
 * The process description is an expression evaluated against the step's #context argument, so the
 * organization name appears in each run's title.
 */
@Slf4j
@io.taltenor.processing.stereotypes.Process(
        value = "Onboard New Customer",
        description = "{{'Onboard New Customer: ' + #context.getOrganizationName()}}"
)
public class OnboardCustomerProcess {

    /**
     * Attached as the notes to the created customer and to every resource assignment this process
     * creates.
     */
    private static final String NOTES = "Created by onboard customer process";

    private final CustomerService customerService;
    private final SignupAuthAndIdentitySupportService signupAuthAndIdentitySupportService;
    private final SignupBillingSupportService signupBillingSupportService;
    private final SignupNetworkSupportService signupNetworkSupportService;
    private final SignupFrontdoorSupportService signupFrontdoorSupportService;
    private final SignupSoftwareAccessSupportService signupSoftwareAccessSupportService;
    private final SignupCustomerConnectSupportService signupCustomerConnectSupportService;
    private final CustomerResourceAssignmentService customerResourceAssignmentService;
    private final EntitlementService entitlementService;
    private final CreateCustomerNetworkProcess createCustomerNetworkProcess;
    private final OffboardCustomerProcess offboardCustomerProcess;
    /**
     * The two invitation URLs are chosen in sendInvitations by the network type read from the
     * profile data: V7 gets v7InvitationUrl and any other type gets v8InvitationUrl.
     */
    private final String v7InvitationUrl;
    private final String v8InvitationUrl;
    /**
     * Defaults to false when the property is absent; it decides the Frontdoor version only when
     * the profile data carries no integral frontdoorVersion.
     */
    private final boolean frontdoorV2Enabled;

    public OnboardCustomerProcess(CustomerService customerService, SignupAuthAndIdentitySupportService signupAuthAndIdentitySupportService, SignupBillingSupportService signupBillingSupportService, SignupNetworkSupportService signupNetworkSupportService, SignupFrontdoorSupportService signupFrontdoorSupportService, SignupSoftwareAccessSupportService signupSoftwareAccessSupportService, SignupCustomerConnectSupportService signupCustomerConnectSupportService, CustomerResourceAssignmentService customerResourceAssignmentService, EntitlementService entitlementService, CreateCustomerNetworkProcess createCustomerNetworkProcess, OffboardCustomerProcess offboardCustomerProcess,
                                  @Value("${io.taltenor.customer.onboard.v7.invitationUrl}") String v7InvitationUrl,
                                  @Value("${io.taltenor.customer.onboard.v8.invitationUrl}") String v8InvitationUrl,
                                  @Value("${io.taltenor.customer.frontdoor.v2.enabled:false}") boolean frontdoorV2Enabled) {
        this.customerService = customerService;
        this.signupAuthAndIdentitySupportService = signupAuthAndIdentitySupportService;
        this.signupBillingSupportService = signupBillingSupportService;
        this.signupNetworkSupportService = signupNetworkSupportService;
        this.signupFrontdoorSupportService = signupFrontdoorSupportService;
        this.signupSoftwareAccessSupportService = signupSoftwareAccessSupportService;
        this.signupCustomerConnectSupportService = signupCustomerConnectSupportService;
        this.customerResourceAssignmentService = customerResourceAssignmentService;
        this.entitlementService = entitlementService;
        this.createCustomerNetworkProcess = createCustomerNetworkProcess;
        this.offboardCustomerProcess = offboardCustomerProcess;
        this.v7InvitationUrl = v7InvitationUrl;
        this.v8InvitationUrl = v8InvitationUrl;
        this.frontdoorV2Enabled = frontdoorV2Enabled;
    }

    /**
     * Public entry step that creates the customer, links it under the parent customer and seeds
     * customerId and realmId in the context. The customer is re-read before returning, and
     * orElseThrow raises NoSuchElementException if that lookup comes back empty.
     */
    @Step(value = "Create Customer", updatesMetadata = true)
    @Next(value = "createOrganization")
    public ProcessResult<Customer> onboardCustomer(OnboardContext context) {
        log.debug("Starting onboard customer process for: {}", context.getOrganizationName());
        // creating initial customer entity with parent relationship
        final var customer = customerService.create(new CreateCustomer(context.getOrganizationName(), NOTES), context.getOwnerIdentityId());
        log.debug("Assigning new customer as a sub-customer of {}", context.getParentCustomerId());
        // Records the new customer as a Customer resource owned by the parent customer, which
        // makes it a sub-customer.
        customerResourceAssignmentService.create(new CreateCustomerResourceAssignment(context.getParentCustomerId(), ResourceType.Customer, customer.getId(), NOTES, Instant.now(), null, false), context.getOwnerIdentityId());
        // The customer ID must be stored as early as possible because the rollback handler only
        // offboards when customerId is non-null.
        context.setCustomerId(customer.getId());
        // The realm comes from the parent customer, and createOrganization needs it in the next
        // step.
        context.setRealmId(signupAuthAndIdentitySupportService.getParentRealmId(context.getParentCustomerId()));
        return value(customerService.get(context.getCustomerId()).orElseThrow())
                .success();
    }

    @Step(value = "Create Organization", description = "{{'Create Organization - ' + #context.getOrganizationLabel()}}")
    @Next(value = "createIdentityProviders")
    private void createOrganization(OnboardContext context) {
        // Depends on realmId set by onboardCustomer.
        final var organization = signupAuthAndIdentitySupportService.createOrganization(context.getOrganizationName(), context.getOrganizationLabel(), context.getRealmId());
        customerResourceAssignmentService.create(new CreateCustomerResourceAssignment(context.getCustomerId(), ResourceType.Organization, organization.getId(), NOTES, Instant.now(), null, false), context.getOwnerIdentityId());
        // organizationId is read later by the identity-provider, Customer Connect, Frontdoor,
        // billing, role and invitation steps.
        context.setOrganizationId(organization.getId());
        log.info("Organization created: {}", context.getOrganizationLabel());
    }

    @Step("Create Organization OIDC and Identity Providers")
    @Next(value = "createNetworkGroup")
    private void createIdentityProviders(OnboardContext context) {
        // Both calls need the organizationId stored by the previous step.
        signupAuthAndIdentitySupportService.createIdentityProviders(context.getOrganizationId(), context.getIdentityProviders());
        log.info("Organization identity providers added for: {}", context.getOrganizationLabel());
        signupAuthAndIdentitySupportService.createOidcProvider(context.getOrganizationId());
        log.info("Organization Oidc Public Client mappings added for: {}", context.getOrganizationLabel());
    }

    @Step("Create Network Group")
    @Next(value = "createCustomerConnectProvider")
    private ProcessResult<NetworkGroup> createNetworkGroup(OnboardContext context) {
        // Networks are set up for every profile type except FRONTDOOR and ON_PREM, which take the
        // skipped branch below.
        if (CustomerProfileService.CustomerProfileType.FRONTDOOR != context.getCustomerProfileType() &&
                CustomerProfileService.CustomerProfileType.ON_PREM != context.getCustomerProfileType()) {
            // Only ENTERPRISE_PARENT_BILLING maps to an ENTERPRISE subscription; for example,
            // CUSTOMER_CONNECT gets TRIAL.
            SubscriptionType subscriptionType = CustomerProfileService.CustomerProfileType.ENTERPRISE_PARENT_BILLING == context.getCustomerProfileType() ?
                    SubscriptionType.ENTERPRISE :
                    SubscriptionType.TRIAL;
            // getting an existing or a new NG/Network(s) for the customer via a subprocess
            var createNetworkContext = new CreateCustomerNetworkProcess.CreateNetworkContext(context.getCustomerId(), context.getOrganizationName(), context.getOwnerIdentityId());
            // Optional overrides from the profile JSON. A missing key, an object or array node, or
            // a non-text value node leaves the field unset, because textValue returns null for
            // non-text nodes and the Optional becomes empty. For example, "region": 5 is ignored.
            ofNullable(context.getCustomerProfileData())
                    .map(data -> data.get("provider"))
                    .filter(JsonNode::isValueNode)
                    .map(JsonNode::textValue)
                    .ifPresent(createNetworkContext::setProvider);
            ofNullable(context.getCustomerProfileData())
                    .map(data -> data.get("region"))
                    .filter(JsonNode::isValueNode)
                    .map(JsonNode::textValue)
                    .ifPresent(createNetworkContext::setRegion);
            ofNullable(context.getCustomerProfileData())
                    .map(data -> data.get("networkType"))
                    .filter(JsonNode::isValueNode)
                    .map(JsonNode::textValue)
                    .map(NetworkType::fromString)
                    .ifPresent(createNetworkContext::setNetworkType);
            // This overrides any networkType taken from the profile data. An organization named
            // "acme" gets a network named "acme-customer-connect".
            if (context.getCustomerProfileType() == CustomerProfileService.CustomerProfileType.CUSTOMER_CONNECT) {
                // Customer Connect networks are always created as V8
                createNetworkContext.setNetworkType(NetworkType.V8);
                createNetworkContext.setNetworkName("%s-customer-connect".formatted(context.getOrganizationName()));
            }
            // when creating new NG/Network(s) then need to set type of subscription for these NG/Network(s)
            createNetworkContext.setSubscriptionType(subscriptionType);
            // The network group is obtained by a nested process, and the converter below turns its
            // result into this step's result.
            return subprocess(() -> createCustomerNetworkProcess.getOrCreateNetworkGroupAndNetwork(createNetworkContext))
                    .converter(result -> {
                        // A failed subprocess result is escalated as an exception rather than
                        // returned as a failed value.
                        if (!result.isSuccessful()) {
                            throw new IllegalStateException("Unable to create NetworkGroup");
                        }
                        // A null subprocess value still yields success, but networkGroupId stays
                        // null, so updateNetworkGroupAttributes later skips.
                        NetworkGroup networkGroup = ofNullable(result.getValue()).map(NetworkGroup.class::cast).orElse(null);
                        if (networkGroup != null) {
                            context.setNetworkGroupId(networkGroup.getId());
                            customerResourceAssignmentService.create(new CreateCustomerResourceAssignment(context.getCustomerId(), ResourceType.NetworkGroup, context.getNetworkGroupId(), NOTES, Instant.now(), null, false), context.getOwnerIdentityId());
                            log.info("Using Network Group {}", networkGroup);
                            if (CustomerProfileService.CustomerProfileType.ENTERPRISE_PARENT_BILLING == context.getCustomerProfileType()) {
                                // intValue returns 0 for non-numeric value nodes, so a text value
                                // such as "5" ends up as 0 and is not applied.
                                Integer maxNetworkCount = ofNullable(context.getCustomerProfileData())
                                        .map(profile -> profile.get("maxNetworkCount"))
                                        .filter(JsonNode::isValueNode)
                                        .map(JsonNode::intValue)
                                        .orElse(null);
                                // applying the configured max network count to the NG
                                if (null != maxNetworkCount && maxNetworkCount > 0) {
                                    // Only positive counts are applied; for example, 10 sets a
                                    // limit of 10, while 0, a negative number or an absent key
                                    // leaves the entitlement untouched.
                                    log.info("Setting Network Group limit to {} for Customer {}", maxNetworkCount, context.getCustomerId());
                                    entitlementService.updateMaxNetworkCount(networkGroup.getId(), maxNetworkCount);
                                }
                            }
                        }
                        return value(networkGroup).success();
                    })
                    .build();
        } else {
            // Skipped with an informational data item instead of a bare skip, and networkGroupId
            // remains null for the later steps.
            ProcessData data = new ProcessData(new ProcessData.Item("Not configured for Networks", ProcessData.Level.INFO, null));
            return value(null).data(new ObjectMapper().valueToTree(data)).skipped();
        }
    }

    @Step("Enable Customer Connect")
    @Next(value = "createFrontdoor")
    private ProcessResult<Void> createCustomerConnectProvider(OnboardContext context) {
        // Runs only for CUSTOMER_CONNECT, which relies on the network group created in the
        // previous step.
        if (CustomerProfileService.CustomerProfileType.CUSTOMER_CONNECT != context.getCustomerProfileType()) {
            return skipped();
        }
        // Takes whichever network the service lists first for the group. An empty list throws
        // IllegalStateException, which ends in the rollback handler.
        final var networkId = signupNetworkSupportService.findNetworksByNetworkGroupId(context.getNetworkGroupId()).stream()
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No network found for network group " + context.getNetworkGroupId()))
                .getId();
        final var provider = signupCustomerConnectSupportService.createProvider(context.getOrganizationName(), networkId, context.getOrganizationId());
        // Stored for billing, where it is attached as a CUSTOMER_CONNECT billable resource, and
        // for default-role initialization.
        context.setCcProviderId(provider.getId());
        customerResourceAssignmentService.create(new CreateCustomerResourceAssignment(context.getCustomerId(), ResourceType.CustomerConnect, provider.getId(), NOTES,
                Instant.now(), null, false), context.getOwnerIdentityId());
        log.info("Using Customer Connect Provider {}", provider);
        return success();
    }

    @Step("Enable Frontdoor Access")
    @Next(value = "createSoftwareAccess")
    private ProcessResult<Void> createFrontdoor(OnboardContext context) {
        // Only FRONTDOOR profiles get Frontdoor access; every other type skips with an
        // informational item.
        if (CustomerProfileService.CustomerProfileType.FRONTDOOR != context.getCustomerProfileType()) {
            ProcessData data = new ProcessData(new ProcessData.Item("Not configured for Frontdoor", ProcessData.Level.INFO, null));
            return value(null).data(new ObjectMapper().valueToTree(data)).skipped();
        }
        // Only an integral JSON number counts, so the string "2" falls back to the flag: true
        // gives 2 and false gives 1.
        final var frontdoorVersion = ofNullable(context.getCustomerProfileData())
            .map(profile -> profile.get("frontdoorVersion"))
            .filter(JsonNode::isIntegralNumber)
            .map(JsonNode::intValue)
            .orElse(frontdoorV2Enabled ? 2 : 1);
        // Any version other than 2 uses the first-generation call; for example, frontdoorVersion 3
        // creates a version-1 Frontdoor.
        final var frontdoor = frontdoorVersion == 2
            ? signupFrontdoorSupportService.createFrontdoorV2(context.getOrganizationId(), context.getOrganizationLabel())
            : signupFrontdoorSupportService.createFrontdoor(context.getOrganizationId());
        customerResourceAssignmentService.create(new CreateCustomerResourceAssignment(context.getCustomerId(), ResourceType.Frontdoor, frontdoor.getId(), NOTES, Instant.now(), null, false), context.getOwnerIdentityId());
        context.setFrontdoorId(frontdoor.getId());
        return success();
    }

    @Step("Enable Self-Hosted Access")
    @Next(value = "createBillingAccount")
    private ProcessResult<Void> createSoftwareAccess(OnboardContext context) {
        // Only ON_PREM profiles get self-hosted access.
        if (CustomerProfileService.CustomerProfileType.ON_PREM != context.getCustomerProfileType()) {
            ProcessData data = new ProcessData(new ProcessData.Item("Not configured for Self-Hosted", ProcessData.Level.INFO, null));
            return value(null).data(new ObjectMapper().valueToTree(data)).skipped();
        }
        var access = signupSoftwareAccessSupportService.createSoftwareAccess(context.getOrganizationName(), context.getOwnerIdentityId());
        customerResourceAssignmentService.create(new CreateCustomerResourceAssignment(context.getCustomerId(), ResourceType.SoftwareAccess, access.getId(), NOTES, Instant.now(), null, false), context.getOwnerIdentityId());
        context.setSoftwareAccessId(access.getId());
        // Provisioning runs after the access ID has been recorded, so a failure here still leaves
        // an assignment for offboarding to find.
        signupSoftwareAccessSupportService.provisionExternalAccounts(context.getOrganizationLabel(), context.getCustomerProfileType(), access.getId(), context.getOwnerIdentityId());
        return success();
    }

    @Step(value = "Setup Customer Billing", description = "{{'Setup Customer Billing for ' + T(org.apache.commons.text.CaseUtils).toCamelCase(#context.getCustomerProfileType(), true, '_')}}")
    @Next(value = "updateNetworkGroupAttributes")
    private ProcessResult<Void> createBillingAccount(OnboardContext context) {
        // A parent billing account is looked up only for ENTERPRISE_PARENT_BILLING; every other
        // type passes null.
        final var billingParentAdminAccountId = CustomerProfileService.CustomerProfileType.ENTERPRISE_PARENT_BILLING == context.getCustomerProfileType() ?
                signupBillingSupportService.getCustomerBillingAccountId(context.getParentCustomerId()) : null;
        log.debug("Creating NF trial billing subscription for: {}", context.getOrganizationLabel());
        UUID billingAccountId;
        // The billed resource follows the profile type: the Frontdoor ID, the self-hosted access
        // ID or the network group ID. Each of these was stored by an earlier step for that type.
        switch (context.getCustomerProfileType()) {
            case FRONTDOOR -> billingAccountId = signupBillingSupportService.onboardBillingSubscription(context.getOrganizationId(), context.getOrganizationLabel(), billingParentAdminAccountId, context.getFrontdoorId(), BillableResourceType.FRONTDOOR);
            case ON_PREM -> billingAccountId = signupBillingSupportService.onboardBillingSubscription(context.getOrganizationId(), context.getOrganizationLabel(), billingParentAdminAccountId, context.getSoftwareAccessId(), BillableResourceType.ON_PREM);
            case CUSTOMER_CONNECT -> {
                billingAccountId = signupBillingSupportService.onboardBillingSubscription(context.getOrganizationId(), context.getOrganizationLabel(), billingParentAdminAccountId, context.getNetworkGroupId(), BillableResourceType.NETWORK_GROUP);
                // The Customer Connect provider is added to the same billing account opened for
                // the network group.
                signupBillingSupportService.assignBillableResourceUsingBillingAccountId(billingAccountId, context.getCcProviderId(), BillableResourceType.CUSTOMER_CONNECT);
            }
            default -> billingAccountId = signupBillingSupportService.onboardBillingSubscription(context.getOrganizationId(), context.getOrganizationLabel(), billingParentAdminAccountId, context.getNetworkGroupId(), BillableResourceType.NETWORK_GROUP);
        }

        context.setBillingAccountId(billingAccountId);
        // A billing account assignment is recorded only when onboarding returned an account ID;
        // the null ID is still stored in the context and logged.
        if (context.getBillingAccountId() != null) {
            customerResourceAssignmentService.create(new CreateCustomerResourceAssignment(context.getCustomerId(), ResourceType.BillingAccount, context.getBillingAccountId(), NOTES, Instant.now(), null, false), context.getOwnerIdentityId());
        }
        log.info("Billing account {} created for '{}' organization", context.getBillingAccountId(), context.getOrganizationLabel());
        return success();
    }

    @Step(value = "Update Network Group With Billing Account")
    @Next(value = "initializeDefaultRoles")
    private ProcessResult<Void> updateNetworkGroupAttributes(OnboardContext context) {
        // No network group exists for FRONTDOOR or ON_PREM, or when the subprocess returned no
        // group, so there is nothing to update.
        if (context.getNetworkGroupId() == null) {
            ProcessData data = new ProcessData(new ProcessData.Item("NetworkGroup not created", ProcessData.Level.INFO, null));
            return value(null).data(new ObjectMapper().valueToTree(data)).skipped();
        }
        log.debug("Updating network group: {} attributes with billing account id", context.getNetworkGroupId());
        // assigning billing account id to the Network Group
        signupNetworkSupportService.updateNetworkGroupAttributes(
                context.getNetworkGroupId(),
                context.getOrganizationName(),
                context.getOwnerIdentityId(),
                context.getBillingAccountId());
        log.info("Network Group Updated for organization {}", context.getOrganizationLabel());
        return success();
    }

    @Step(value = "Initialize Organization Default Roles")
    @Next(value = "sendInvitations")
    private void initializeDefaultRoles(OnboardContext context) {
        // Receives every resource ID; those not created for this profile type are passed as null.
        signupAuthAndIdentitySupportService.initializeDefaultRoles(context.getCustomerId(), context.getOrganizationId(), context.getNetworkGroupId(),
                context.getBillingAccountId(), context.getFrontdoorId(), context.getSoftwareAccessId(), context.getCcProviderId());
        log.info("DefaultRoles initialized for: {}", context.getOrganizationLabel());
    }

    @Step(value = "Send Invitations")
    @Next(value = "finish")
    private void sendInvitations(OnboardContext context) {
        // Re-reads networkType from the profile data, defaulting to V8 when it is absent, so the
        // V8 setting applied to Customer Connect networks in createNetworkGroup does not affect
        // this choice.
        final var networkType = ofNullable(context.getCustomerProfileData())
                .map(profile -> profile.get("networkType"))
                .filter(JsonNode::isValueNode)
                .map(JsonNode::textValue)
                .map(NetworkType::fromString)
                .orElse(NetworkType.V8);
        String invitationUrl = networkType == NetworkType.V7 ? v7InvitationUrl : v8InvitationUrl;
        // The parent customer's organization ID is looked up and passed only for V7 networks;
        // other types pass null.
        signupAuthAndIdentitySupportService.inviteAdmins(context.getOrganizationId(), context.getRealmId(),
                networkType != NetworkType.V7 ? null : signupAuthAndIdentitySupportService.getCustomerOrganizationId(context.getParentCustomerId()), networkType, invitationUrl, context.getInviteAddresses());
        // Lists every invited address joined with commas.
        log.info("Granted permissions for admin users {}", String.join(", ", context.getInviteAddresses()));
    }

    @Step("Finish")
    private void finish(OnboardContext context) {
        log.debug("Finished onboard process for {}", context.getOrganizationLabel());
    }

    /**
     * If the failure happened before customerId was set, or the customer lookup yields nothing,
     * nothing is offboarded. Either way the process result is fail.
     */
    @ExceptionHandler
    private ProcessResult<Boolean> rollbackOnboardAttempt(Exception e, OnboardContext context) {
        log.error("Onboard failed. Removing created resources", e);
        // rolling back by offboarding the created customer, if any
        Optional.ofNullable(context.getCustomerId())
                .map(customerService::getById)
                .ifPresent(customer ->
                        offboardCustomerProcess.offboardCustomer(OffboardCustomerProcess.OffboardContext.builder()
                                .parentCustomerId(context.getParentCustomerId())
                                .customerId(customer.getId())
                                .customerName(customer.getName())
                                .ownerIdentityId(context.getOwnerIdentityId())
                                .build())
                );
        return fail();
    }

    @Metadata
    public JsonNode getProcessMetadata(OnboardContext context) {
        // Metadata ties the run to the parent customer and to the created Customer, and customerId
        // is null until the first step has run.
        return ProcessUtils.getProcessMetadata(context.getParentCustomerId(), Customer.class.getName(), context.getCustomerId(), context.getOwnerIdentityId());
    }

    @Builder
    @Data
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    @Jacksonized
    public static class OnboardContext implements SignupNetworkSupportService.NetworkContext {
        // fixed input
        @NonNull UUID parentCustomerId;
        @NonNull UUID ownerIdentityId;
        @NonNull String organizationLabel;
        @NonNull String organizationName;
        @NonNull Set<String> identityProviders;
        @NonNull List<String> inviteAddresses;
        @NonNull CustomerProfileService.CustomerProfileType customerProfileType;
        /**
         * Optional free-form JSON read for the keys provider, region, networkType, maxNetworkCount
         * and frontdoorVersion. When it is null, every one of those lookups falls back to its
         * default.
         */
        JsonNode customerProfileData;
        // the rest is discovered along the way
        UUID customerId;
        UUID realmId;
        UUID organizationId;
        UUID billingAccountId;
        /**
         * Remains null unless createNetworkGroup received a network group; later steps branch on
         * that.
         */
        UUID networkGroupId;
        UUID networkId;
        UUID frontdoorId;
        UUID softwareAccessId;
        /**
         * Set only for CUSTOMER_CONNECT profiles by createCustomerConnectProvider.
         */
        UUID ccProviderId;
    }
}
