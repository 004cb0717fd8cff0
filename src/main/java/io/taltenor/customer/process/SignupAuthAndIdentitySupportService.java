/*
 * Wraps the identity and authorization clients for customer signup and teardown. It creates an
 * organization, its identity providers and its OIDC client mapping, and it creates standard roles
 * and default roles for a customer's resources and removes them again. It also finds the
 * customer's organization and realm through resource assignments, sends admin invitations and
 * deletes the organization. setupDefaultRole is the shared helper: it resolves a standard role for
 * a resource through an accessor the caller supplies, and can register that role, and the role
 * with authority over it, as default roles of the organization. The only state is the billing
 * bypass flag, read once at construction.
 */
package io.taltenor.customer.process;

import io.taltenor.auth.domainv2.standardrole.StandardRole;
import io.taltenor.auth.domainv2.standardroletype.StandardRoleType;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.assignment.FindCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.external.authorization.AuthorizationClient;
import io.taltenor.customer.external.core.domain.NetworkType;
import io.taltenor.customer.external.identity.IdentityClient;
import io.taltenor.customer.external.identity.domain.DefaultRole;
import io.taltenor.customer.external.identity.domain.IdentityProviderType;
import io.taltenor.customer.external.identity.domain.Organization;
import io.taltenor.customer.external.identity.domain.Realm;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Service class that exposes CRUD and other methods for handling interactions between Customer
 * and Authorization and Identity
 */
@Service
@Slf4j
public class SignupAuthAndIdentitySupportService {

    private final CustomerResourceAssignmentService customerResourceAssignmentService;
    private final IdentityClient identityClient;
    private final AuthorizationClient authorizationClient;

    /**
     * Set from a property that defaults to false; when true, initializeDefaultRoles skips the
     * billing account roles.
     */
    private final boolean bypassBilling;

    @Autowired
    public SignupAuthAndIdentitySupportService(
            IdentityClient identityClient,
            CustomerResourceAssignmentService customerResourceAssignmentService,
            AuthorizationClient authorizationClient,
            @Value("${io.taltenor.customer.bypass_billing:false}") Boolean bypassBilling) {
        this.customerResourceAssignmentService = customerResourceAssignmentService;
        this.identityClient = identityClient;
        this.authorizationClient = authorizationClient;
        // Boolean.TRUE.equals turns a null property value into false instead of failing on
        // unboxing.
        this.bypassBilling = Boolean.TRUE.equals(bypassBilling);
    }

    public Organization createOrganization(String organizationName, String organizationLabel, UUID realmId) {
        // An empty result from the identity client surfaces as NoSuchElementException rather than
        // as a null organization.
        return identityClient.createOrganization(organizationName, organizationLabel, realmId).orElseThrow();
    }

    public void createIdentityProviders(UUID organizationId, Set<String> identityProviders) {
        // Supported types are fetched once, and each requested name must equal a type's Auth0
        // connection id. The first name with no match throws NoSuchElementException, and providers
        // already created earlier in the loop are kept.
        Set<IdentityProviderType> supportedTypes = identityClient.findIdentityProviderTypes();
        for (String idp : identityProviders) {
            IdentityProviderType match = supportedTypes.stream()
                    .filter(i -> i.getAuth0ConnectionId().equals(idp))
                    .findFirst()
                    .orElseThrow();
            identityClient.createIdentityProvider(organizationId,
                    match.getAuth0ConnectionId(),
                    match.getIdentityProviderTypeName(),
                    match.getAuth0ConnectionType());
        }
    }

    public void createOidcProvider(UUID organizationId) {
        UUID auth0OidcPublicClientId = UUID.fromString("00000000-0000-0000-0000-000000000000");
        identityClient.createOrganizationOidcPublicClientMapping(organizationId, auth0OidcPublicClientId, "Simple Username/Password");
    }

    /**
     * Each call below is skipped when its resource id is null, so a caller can pass null for
     * resources the customer lacks. The admin roles of the organization, network group, billing
     * account, frontdoor, software access and customer connect also become default roles of the
     * organization. The customer roles and every read-only role get a standard role only.
     */
    public void initializeDefaultRoles(UUID customerId, UUID organizationId, UUID networkGroupId,
                                       UUID billingAccountId, UUID frontdoorId, UUID softwareAccessId,
                                       UUID ccProviderId) {
        setupDefaultRole(customerId, authorizationClient::getCustomerAdmin, null);
        setupDefaultRole(customerId, authorizationClient::getCustomerReadOnly, null);
        setupDefaultRole(organizationId, authorizationClient::getOrganizationAdmin,
                (stdRoleId) -> identityClient.createDefaultRole(organizationId, DefaultRole.RoleType.Standard, stdRoleId));
        setupDefaultRole(organizationId, authorizationClient::getOrganizationReadOnly, null);
        setupDefaultRole(networkGroupId, authorizationClient::getNetworkGroupAdmin,
                (stdRoleId) -> identityClient.createDefaultRole(organizationId, DefaultRole.RoleType.Standard, stdRoleId));
        setupDefaultRole(networkGroupId, authorizationClient::getNetworkGroupReadOnly, null);
        // Billing roles need billing to be enabled and a billing account id to be present;
        // otherwise only a debug line is written.
        if (!Boolean.TRUE.equals(bypassBilling) && billingAccountId != null) {
            setupDefaultRole(billingAccountId, authorizationClient::getBillingAdmin,
                    (stdRoleId) -> identityClient.createDefaultRole(organizationId, DefaultRole.RoleType.Standard, stdRoleId));
            setupDefaultRole(billingAccountId, authorizationClient::getBillingReadOnly, null);
        } else {
            log.debug("Bypassing creating default roles for billing account in org: {}", organizationId);
        }
        setupDefaultRole(frontdoorId, authorizationClient::getFrontdoorAdmin,
                (stdRoleId) -> identityClient.createDefaultRole(organizationId, DefaultRole.RoleType.Standard, stdRoleId));
        setupDefaultRole(frontdoorId, authorizationClient::getFrontdoorReadOnly, null);
        setupDefaultRole(softwareAccessId, authorizationClient::getSoftwareAccessAdmin,
                (stdRoleId) -> identityClient.createDefaultRole(organizationId, DefaultRole.RoleType.Standard, stdRoleId));
        setupDefaultRole(softwareAccessId, authorizationClient::getSoftwareAccessReadOnly, null);
        setupDefaultRole(ccProviderId, authorizationClient::getCustomerConnectAdmin,
                (stdRoleId) -> identityClient.createDefaultRole(organizationId, DefaultRole.RoleType.Standard, stdRoleId));
        setupDefaultRole(ccProviderId, authorizationClient::getCustomerConnectReadOnly, null);
    }

    public void addAdminStdRoleAndGrantDefaultRole(UUID organizationId, UUID resourceId, ResourceType resourceType) {
        // Types other than these four throw IllegalArgumentException before any client call is
        // made.
        Function<UUID, StandardRole> standardRoleAccessor = switch (resourceType) {
            case NetworkGroup -> authorizationClient::getNetworkGroupAdmin;
            case Frontdoor -> authorizationClient::getFrontdoorAdmin;
            case SoftwareAccess -> authorizationClient::getSoftwareAccessAdmin;
            case CustomerConnect -> authorizationClient::getCustomerConnectAdmin;
            default -> throw new IllegalArgumentException("ResourceType %s not supported".formatted(resourceType.name()));
        };
        // The default role is granted only when createDefaultRole returns one; the map on the
        // Optional grants it and passes it on unchanged.
        setupDefaultRole(resourceId, standardRoleAccessor,
                (stdRoleId) -> identityClient.createDefaultRole(organizationId, DefaultRole.RoleType.Standard, stdRoleId)
                        .map(r -> {
                            identityClient.grantDefaultRole(r.getId());
                            return r;
                        }));
        // The read-only standard role is created without a default role, in the same way
        // initializeDefaultRoles treats read-only roles.
        switch (resourceType) {
            case NetworkGroup -> setupDefaultRole(resourceId, authorizationClient::getNetworkGroupReadOnly, null);
            case Frontdoor -> setupDefaultRole(resourceId, authorizationClient::getFrontdoorReadOnly, null);
            case SoftwareAccess -> setupDefaultRole(resourceId, authorizationClient::getSoftwareAccessReadOnly, null);
            case CustomerConnect -> setupDefaultRole(resourceId, authorizationClient::getCustomerConnectReadOnly, null);
            default -> throw new IllegalArgumentException("ResourceType %s not supported".formatted(resourceType.name()));
        }
    }

    public String getOrganizationLabel(UUID organizationId) {
        // An organization id that the identity service does not know raises IllegalStateException
        // rather than returning an empty result.
        return identityClient.getOrganizationById(organizationId).map(Organization::getLabel).orElseThrow(() ->
                new IllegalStateException("Organization not found for id: " + organizationId));
    }

    public UUID getCustomerOrganizationId(UUID customerId) {
        // Only the first Organization assignment is used. A customer without one yields null after
        // a warning, so callers must handle null.
        return customerResourceAssignmentService.find(FindCustomerResourceAssignment.by()
                .customerId(customerId)
                .resourceType(ResourceType.Organization)
                .build()).stream().findFirst().map(CustomerResourceAssignment::getResourceId).orElseGet(() -> {
            log.warn("Customer {} does not have an Organization", customerId);
            return null;
        });
    }

    public UUID getParentRealmId(UUID parentCustomerId) {
        // Each missing piece yields null: no organization assignment, an unknown organization or
        // an organization without a realm id.
        return Optional.ofNullable(getCustomerOrganizationId(parentCustomerId))
                .flatMap(identityClient::getOrganizationById).map(Organization::getRealmId).orElse(null);
    }

    public void setupDefaultRole(UUID resourceId, Function<UUID, StandardRole> standardRole,
                                 Function<UUID, Optional<DefaultRole>> defaultRole) {
        // A null resource id makes the whole call do nothing, which lets initializeDefaultRoles
        // pass optional resources straight in.
        if (resourceId == null) return;
        StandardRole role = standardRole.apply(resourceId);
        if (role != null) {
            // When a factory is given, the default role is created before the role type is
            // checked, so a role of any type gets one.
            if (defaultRole != null) defaultRole.apply(role.getId());
            StandardRoleType standardRoleType = authorizationClient.getStandardRoleType(role.getStandardRoleTypeId());
            // Only roles whose type uses the Admin authorization strategy, compared
            // case-insensitively, have a second role with authority over them. For example, such a
            // network group admin gives two default roles: one for the role itself and one for the
            // role over it. The over-role is looked up even when no default-role factory is given.
            if (standardRoleType != null && "Admin".equalsIgnoreCase(standardRoleType.getAuthorizationStrategyName())) {
                StandardRole authOverRole = authorizationClient.getAuthStandardRoleOverStandardRole(role);
                if (defaultRole != null) defaultRole.apply(authOverRole.getId());
            }
        }
    }

    public void removeStandardAndDefaultRoles(UUID organizationId, String domainCode, String resourceTypeCode, UUID resourceId) {
        // Admin and Read-Only are the strategy names of the two roles created per resource. Each
        // is removed on its own, and a role that is not found is skipped.
        removeStandardAndDefaultRole(organizationId, domainCode, resourceTypeCode, resourceId, "Admin");
        removeStandardAndDefaultRole(organizationId, domainCode, resourceTypeCode, resourceId, "Read-Only");
    }

    private void removeStandardAndDefaultRole(UUID organizationId, String domainCode, String resourceTypeCode,
                                              UUID resourceId, String roleTypeStrategyName)  {
        // deleteStandardRole returns the deleted role, if any. Only then are the organization's
        // default roles that point at it removed, followed by the role that had authority over it
        // and that role's default roles.
        authorizationClient.deleteStandardRole(domainCode, resourceTypeCode, roleTypeStrategyName, resourceId)
                .ifPresent(d -> {
                    identityClient.findDefaultRoleByRoleId(organizationId, d.getId()).stream().map(DefaultRole::getId)
                            .forEach(identityClient::deleteDefaultRole);
                    // Check if there is an authorization over standard role
                    StandardRole authOverRole = authorizationClient.getAuthStandardRoleOverStandardRole(d);
                    if (authOverRole != null) {
                        authorizationClient.deleteStandardRole(authOverRole);
                        identityClient.findDefaultRoleByRoleId(organizationId, authOverRole.getId()).stream()
                                .map(DefaultRole::getId)
                                .forEach(identityClient::deleteDefaultRole);
                    }
                });
    }

    public void inviteAdmins(UUID organizationId, UUID realmId, UUID brandingOrganizationId,
                             NetworkType networkType, String invitationUrl, List<String> adminUsers) {
        // V7 networks use the URL as it is; the realm template applies only to other network
        // types.
        final String invitationUrlWithRealm;
        if (networkType == NetworkType.V7) {
            // realm is not used for v7
            invitationUrlWithRealm = invitationUrl;
        } else {
            // For non-V7 networks, invitationUrl is a format template. It receives the realm label
            // plus "." (label "eu" gives "eu."), or an empty string when the realm id is null, the
            // realm is not found, the label is blank, or the label is "taltenor".
            String realmLabel = Optional.ofNullable(realmId)
                    .flatMap(identityClient::getRealm)
                    .map(Realm::getLabel)
                    .filter(StringUtils::isNotBlank)
                    .filter(label -> !"taltenor".equals(label))
                    .map(label -> label + ".")
                    .orElse("");
            invitationUrlWithRealm = invitationUrl.formatted(realmLabel);
        }
        // Invitations go out one user at a time. The first one the identity client does not return
        // throws RuntimeException, and invitations already sent stay in place. The branding
        // organization is passed only for V7 networks.
        adminUsers.forEach(u -> identityClient.sendInvitation(organizationId, u, invitationUrlWithRealm,
                        networkType == NetworkType.V7 ? brandingOrganizationId : null)
                .orElseThrow(() -> new RuntimeException("Failed to create invitation for user %s".formatted(u))));
    }

    public void delete(UUID organizationId) {
        // Only the identity organization is deleted here; this method removes no standard roles,
        // default roles or assignments.
        identityClient.deleteOrganization(organizationId);
        log.debug("Deleted organization {}", organizationId);
    }


}
