/*
 * Answers self-service questions about a customer: subscription type, whether the billing account
 * is active, when its trial ends, whether the caller may cancel the subscription, and how many
 * networks are not suspended. It also sets up onboarding roles for a customer profile. The
 * subscription-type, active-status and trial-expiry lookups first call
 * validateAndGetBillingAccountId, which reads the customer's resource assignments and requires
 * exactly one billing account and exactly one network group before the billing service is called.
 * The class holds only injected services and caches nothing between calls. Cancellation checks and
 * profile grants read the caller from AuthorizationContext, so a context must be present when they
 * run.
 */
package io.taltenor.customer.domain.customer;

import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.domainv2.AuthorizationSet;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.customrole.CustomRole;
import io.taltenor.auth.domainv2.standardrole.StandardRole;
import io.taltenor.common.util.rest.errors.PermissionDeniedException;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.assignment.FindCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.domain.customerprofile.CustomerProfile;
import io.taltenor.customer.domain.customerprofileassignment.CustomerProfileAssignmentService;
import io.taltenor.customer.domain.sysnotes.SystemNoteService;
import io.taltenor.customer.external.authorization.AuthorizationClient;
import io.taltenor.customer.external.billing.BillingServiceClient;
import io.taltenor.customer.external.billing.domain.Account;
import io.taltenor.customer.external.billing.domain.BillingMode;
import io.taltenor.customer.external.billing.domain.Contract;
import io.taltenor.customer.external.core.NetworkClient;
import io.taltenor.customer.external.core.domain.Status;
import io.taltenor.customer.external.identity.IdentityClient;
import io.taltenor.customer.external.identity.domain.DefaultRole;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class CustomerUtils {
    /**
     * The domain code is joined with each resource-type name to build the authorization-set keys
     * in validateSelfServiceSubscriptionCancel, and the same pair is passed to isAuthorized.
     */
    private static final String BILLING_DOMAIN_CODE = "io.taltenor.billing";
    private static final String ACCOUNT_RESOURCE_TYPE = "account";
    private static final String SELF_SERVICE_SUBSCRIPTION_RESOURCE_TYPE = "self-service-subscription";

    private final CustomerResourceAssignmentService assignmentService;
    private final CustomerProfileAssignmentService customerProfileAssignmentService;
    private final SystemNoteService systemNoteService;
    private final BillingServiceClient billingServiceClient;
    private final AuthorizationClient authorizationClient;
    private final IdentityClient identityClient;
    private final NetworkClient networkClient;

    @Autowired
    public CustomerUtils(
        final CustomerResourceAssignmentService assignmentService,
        CustomerProfileAssignmentService customerProfileAssignmentService,
        final SystemNoteService systemNoteService,
        final BillingServiceClient billingServiceClient,
        final AuthorizationClient authorizationClient,
        final IdentityClient identityClient,
        final NetworkClient networkClient)
    {
        this.assignmentService = assignmentService;
        this.customerProfileAssignmentService = customerProfileAssignmentService;
        this.systemNoteService = systemNoteService;
        this.billingServiceClient = billingServiceClient;
        this.authorizationClient = authorizationClient;
        this.identityClient = identityClient;
        this.networkClient = networkClient;
    }

    /**
     * Returns null if the assignment check fails, the account is missing or not SelfService, or
     * the account has zero or several contracts. Otherwise it maps the single contract's product
     * name through SubscriptionType, which gives NONE for a blank name and null for an unknown
     * one. For example, one contract whose product name is configured under TEAMS yields TEAMS.
     */
    public SubscriptionType validateSelfServiceCustomerSubscriptionType(final UUID customerId) {
        return validateAndGetBillingAccountId(customerId).map(billingAccountId -> {
            // A missing account becomes a null mode, so it fails the check below and is logged the
            // same way as a non-self-service mode.
            final BillingMode billingMode = billingServiceClient.getAccountById(billingAccountId).map(Account::getBillingMode).orElse(null);
            // Calling equals on the constant keeps a null mode from throwing.
            if (!BillingMode.SelfService.equals(billingMode)) {
                log.warn("The billingAccountId ({}) is not a SelfService account: {}", billingAccountId, billingMode);
                return null;
            }

            final List<Contract> billingContracts = billingServiceClient.findContracts(billingAccountId);
            if (billingContracts == null || billingContracts.isEmpty()) {
                log.warn("Billing contract not found for billing account: {}", billingAccountId);
                return null;
            }
            // Several contracts are rejected outright rather than choosing one, so the result
            // never depends on contract order.
            if (billingContracts.size() > 1) {
                log.warn("Multiple active billing contracts found.  Not a SelfService configuration");
                return null;
            }

            return SubscriptionType.findSubscriptionTypeByPlanName(billingContracts.get(0).getProductName());
        }).orElse(null);
    }

    /**
     * Has three outcomes: true or false from the account, or null when the configuration is
     * invalid or the account is not found. Callers must check for null before unboxing.
     */
    public Boolean validateSelfServiceCustomerBillingAccountActiveStatus(final UUID customerId) {
        return validateAndGetBillingAccountId(customerId)
                .flatMap(billingServiceClient::getAccountById)
                .map(Account::isActive)
                .orElseGet(() -> {
                    // Reached both when the assignment check fails and when the billing service
                    // returns no account for the id.
                    log.warn("No billing account found for customerId: {}", customerId);
                    return null;
                });
    }

    /**
     * Makes a single assignment query and filters the same list twice. For example,
     * [BillingAccount A, NetworkGroup G] gives Optional(A); [BillingAccount A, BillingAccount B,
     * NetworkGroup G] gives empty, and so does [BillingAccount A] alone. The network group id is
     * only checked for presence and is never returned.
     */
    private Optional<UUID> validateAndGetBillingAccountId(final UUID customerId) {
        final List<CustomerResourceAssignment> assignments = assignmentService.find(FindCustomerResourceAssignment.by().customerId(customerId).build());

        final UUID billingAccountId = assignments.stream().filter(r -> r.getResourceType() == ResourceType.BillingAccount)
                .map(CustomerResourceAssignment::getResourceId)
                .collect(Collectors.collectingAndThen(Collectors.toList(), l -> {
                    // Zero and several matches both collapse to null, so the check below treats
                    // them alike. collectingAndThen keeps the list so its size can be logged.
                    if (l.size() != 1) {
                        log.warn("Validation failed, Incorrect number ({}) of billing accounts found for customer: {}", l.size(), customerId);
                        return null;
                    }
                    return l.getFirst();
                }));

        final UUID networkGroupId = assignments.stream().filter(r -> r.getResourceType() == ResourceType.NetworkGroup)
                .map(CustomerResourceAssignment::getResourceId)
                .collect(Collectors.collectingAndThen(Collectors.toList(), l -> {
                    // Uses the same exactly-one rule as the billing account.
                    if (l.size() != 1) {
                        log.warn("Validation failed, Incorrect number ({}) of network groups found for customer: {}", l.size(), customerId);
                        return null;
                    }
                    return l.getFirst();
                }));

        // Both ids must be found before any billing call is made.
        if (billingAccountId == null || networkGroupId == null) {
            log.warn("Unable to locate the billingAccountId or networkGroupId.  Not a valid SelfService configuration");
            return Optional.empty();
        }

        return Optional.of(billingAccountId);
    }

    /**
     * Returns normally only when the caller may update the self-service subscription under the
     * customer's billing account. It throws PermissionDeniedException when either resource type is
     * missing from the caller's authorization set, when the customer has no billing-account
     * assignment, or when isAuthorized refuses. Unlike validateAndGetBillingAccountId, it takes
     * the first billing-account assignment and does not require exactly one, or any network group.
     */
    public void validateSelfServiceSubscriptionCancel(final UUID customerId) {
        final AuthorizationSet authorizationSet = AuthorizationContext.getContext().getAuthorizationSet();

        // Resource types come from the caller's own authorization set, so a user without them is
        // denied instead of getting an error.
        final io.taltenor.auth.domainv2.resourcetype.ResourceType accountResourceType = Optional.ofNullable(authorizationSet.getResourceType(AuthorizationSet.getResourceTypeKey(BILLING_DOMAIN_CODE, ACCOUNT_RESOURCE_TYPE))).orElseThrow(() -> {
            log.warn("Unable to find the Account resource type for the user with id: {}", AuthorizationContext.getContext().getIdentityId());
            return new PermissionDeniedException();
        });
        final io.taltenor.auth.domainv2.resourcetype.ResourceType selfServiceSubscriptionResourceType = Optional.ofNullable(authorizationSet.getResourceType(AuthorizationSet.getResourceTypeKey(BILLING_DOMAIN_CODE, SELF_SERVICE_SUBSCRIPTION_RESOURCE_TYPE))).orElseThrow(() -> {
            log.warn("Unable to find the Subscription resource type for the user with id: {}", AuthorizationContext.getContext().getIdentityId());
            return new PermissionDeniedException();
        });

        // Retrieve the billing account id.
        final UUID billingAccount = assignmentService.find(FindCustomerResourceAssignment.by().customerId(customerId).resourceType(ResourceType.BillingAccount).build())
            .stream()
            .findFirst()
            .map(CustomerResourceAssignment::getResourceId)
            .orElseThrow(() -> {
                // An unknown customer is reported as a permission denial, the same as a refused
                // check.
                log.warn("Unable to find the billingAccountId for the provided customerId: {}", customerId);
                return new PermissionDeniedException();
            });

        // Check if the authorizationContext user has permissions on the retrieved billing account to cancel the subscription.
        if (!AuthorizationContext.getContext().isAuthorized(
                BILLING_DOMAIN_CODE,
                SELF_SERVICE_SUBSCRIPTION_RESOURCE_TYPE,
                "update",
                ResourceIdPath.to(selfServiceSubscriptionResourceType, null).withParent(accountResourceType, billingAccount).build())) {
            // Reached when isAuthorized refuses "update" on a path made of the subscription type
            // with a null id, whose parent is the account type with the billing account found
            // above. The decision therefore rests on that account id.
            log.warn("User does not have permission to cancel this customer's subscription: {}", AuthorizationContext.getContext().getIdentityId());
            throw new PermissionDeniedException();
        }
    }

    /**
     * Calls the network client once for each network-group assignment, counts the networks whose
     * status is not SUSPENDED, and sums the counts. For example, group G1 with three networks, one
     * of them suspended, and group G2 with one active network give 2 + 1 = 3. With no assignments
     * the reduce returns its seed, 0.
     */
    public long countNetworksForCustomer(final UUID customerId) {
        final List<CustomerResourceAssignment> assignments = assignmentService.find(FindCustomerResourceAssignment.by().customerId(customerId).resourceType(ResourceType.NetworkGroup).build());

        return assignments.stream().map(CustomerResourceAssignment::getResourceId).map(r -> networkClient.findNetworksByNetworkGroupId(r).stream().filter(n -> n.getStatus() != Status.SUSPENDED).count()).reduce(0L, Long::sum);
    }

    /**
     * Falls back to Instant.MAX when the configuration is invalid, the account is missing, or its
     * trial expiry is null, because map turns null into empty. A caller comparing this value with
     * the current time sees such a customer as never expiring.
     */
    public Instant getSelfServiceCustomerBillingAccountTrialExpiryDate(final UUID customerId) {
        return validateAndGetBillingAccountId(customerId)
                .flatMap(billingServiceClient::getAccountById)
                .map(Account::getTrialExpiresOn)
                .orElseGet(() -> {
                    log.warn("No billing account or trial expiry time found for customerId: {}", customerId);
                    return Instant.MAX;
                });
    }

    /**
     * Resolves the customer-admin standard role, the auth role over it and the profile's custom
     * role. Then, if asked, it adds default roles on the organization and grants roles to the
     * listed identities, and last records the profile assignment. A null enableDefaultRole counts
     * as false through Boolean.TRUE.equals. Each default role is created only if the organization
     * lacks it, so repeat calls do not duplicate it.
     */
    public void enableAndGrantCustomerProfileOnCustomer(final UUID customerId, CustomerProfile customerProfile, Boolean enableDefaultRole, Set<UUID> grantIdentities) {
        final StandardRole customerAdminStandardRole = authorizationClient.getCustomerAdmin(customerId);
        final StandardRole authAdminStandardRole = authorizationClient.getAuthStandardRoleOverStandardRole(customerAdminStandardRole);
        final CustomRole customRole = authorizationClient.getOrCreateOnboardingCustomRole(customerProfile);
        log.info("Custom role: {} initialized", customRole.getName());
        if (Boolean.TRUE.equals(enableDefaultRole)) {
            // The organization is needed only in this branch. A missing one throws
            // IllegalStateException after the three role lookups have already run, and before any
            // default role or profile assignment is written.
            final UUID orgId = assignmentService.find(FindCustomerResourceAssignment.by().customerId(customerId).resourceType(ResourceType.Organization).build()).stream().findFirst().map(CustomerResourceAssignment::getResourceId).orElseThrow(() -> new IllegalStateException("No organization found for customerId: " + customerId));

            // Ensure the standard role is added as a default role
            if (identityClient.findDefaultRoleByRoleId(orgId, customerAdminStandardRole.getId()).isEmpty()) {
                // If createDefaultRole returns empty, both the grant and the log are skipped.
                identityClient.createDefaultRole(orgId, DefaultRole.RoleType.Standard, customerAdminStandardRole.getId()).ifPresent(defaultRole -> {
                    log.info("Adding standard role {} as a default role for the organization", customerAdminStandardRole);
                    identityClient.grantDefaultRole(defaultRole.getId());
                });
            }

            // Repeats the same create-if-absent step for the auth role that governs the
            // customer-admin role.
            if (identityClient.findDefaultRoleByRoleId(orgId, authAdminStandardRole.getId()).isEmpty()) {
                identityClient.createDefaultRole(orgId, DefaultRole.RoleType.Standard, authAdminStandardRole.getId()).ifPresent(defaultRole -> {
                    log.info("Adding auth over standard role {} as a default role for the organization", authAdminStandardRole);
                    identityClient.grantDefaultRole(defaultRole.getId());
                });
            }

            // Ensure the custom role is added as a default role
            if (identityClient.findDefaultRoleByRoleId(orgId, customRole.getId()).isEmpty()) {
                // The custom role is registered with the Custom type, while the two roles above
                // use Standard.
                identityClient.createDefaultRole(orgId, DefaultRole.RoleType.Custom, customRole.getId()).ifPresent(defaultRole -> {
                    log.info("Adding custom role {} as a default role for the organization", customRole.getName());
                    identityClient.grantDefaultRole(defaultRole.getId());

                    // This note is written only when the custom default role is created in this
                    // call, not when it already existed.
                    systemNoteService.addNote(
                            io.taltenor.customer.domain.sysnotes.ResourceType.Customer,
                            customerId,
                            "Default-role grant enabled for onboarding %s customers".formatted(customerProfile.getName()),
                            AuthorizationContext.getContext().getIdentityId());
                });
            }
        }

        // CollectionUtils.isEmpty treats null as empty, so a null set skips the grants and the
        // note.
        if (!CollectionUtils.isEmpty(grantIdentities)) {
            log.info("Adding standard role '{}' and custom role '{}' to specific identities: {}", customerAdminStandardRole, customRole.getName(), String.join(",", grantIdentities.stream().map(UUID::toString).toList()));
            grantIdentities.forEach(grantId -> {
                // Each identity gets the standard role and the auth role over it, and then the
                // custom role.
                authorizationClient.grantStandardRoleAndAuthStandardRoleOverIt(customerAdminStandardRole, grantId);
                authorizationClient.grantCustomRole(customRole, grantId);
            });

            // One note is written per call, however many identities were granted.
            systemNoteService.addNote(
                    io.taltenor.customer.domain.sysnotes.ResourceType.Customer,
                    customerId,
                    "Individual role grants enabled for onboarding %s customers".formatted(customerProfile.getName()),
                    AuthorizationContext.getContext().getIdentityId());
        }

        // Runs on every path that reaches this point, even when no default roles or grants were
        // requested, with the current identity recorded as the actor.
        customerProfileAssignmentService.getOrCreate(customerId, customerProfile.getId(), AuthorizationContext.getContext().getIdentityId());
    }

}
