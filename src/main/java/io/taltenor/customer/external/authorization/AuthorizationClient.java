/*
 * Creates, looks up, grants and deletes roles in the authorization service through AuthClientV2.
 * Typed helpers map each kind of resource to a domain code, a resource type code and the Admin or
 * Read-Only role type. getStandardRole then resolves the domain, resource type and role type in
 * that order and requests a standard role over the resource. Granting a role also grants an
 * auth-domain Admin role over it, so the grantee can manage that role. Without an AuthClientV2
 * bean the client runs in no-op mode, where lookups return null or empty and grants are skipped.
 */
package io.taltenor.customer.external.authorization;

import io.taltenor.auth.clientv2.AuthClientV2;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.customrole.CustomRole;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.auth.domainv2.standardrole.StandardRole;
import io.taltenor.auth.domainv2.standardroletype.StandardRoleType;
import io.taltenor.customer.domain.customerprofile.CustomerProfile;

import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AuthorizationClient {

    // Standard role type names
    public static final String ADMIN = "Admin";
    /**
     * These names are passed as the role type strategy name in getStandardRoleType lookups. ADMIN
     * is also used for the auth-domain role created over another role.
     */
    public static final String READ_ONLY = "Read-Only";

    // Domains
    public static final String IO_TALTENOR_MANAGEMENT = "io.taltenor.management";
    /**
     * Domain codes passed to getDomain; a code the service does not know makes the caller throw
     * IllegalStateException.
     */
    public static final String IO_TALTENOR_IDENTITY = "io.taltenor.identity";
    public static final String IO_TALTENOR_NETWORK = "io.taltenor.network";
    public static final String IO_TALTENOR_BILLING = "io.taltenor.billing";
    public static final String IO_TALTENOR_APP = "io.taltenor.app";

    /**
     * Null in no-op mode; every method that uses it checks for null first, directly or through the
     * method it calls.
     */
    private final AuthClientV2 authClientV2;

    @Autowired
    public AuthorizationClient(Optional<AuthClientV2> authClientV2) {
        // orElseGet logs the warning once at construction and leaves the field null.
        this.authClientV2 = authClientV2.orElseGet(() -> {
            log.warn("AuthorizationService running in no-op mode!  Requests to grant permissions will be silently dropped. " +
                    "This mode should only be used for unit tests or selective local development testing.");
            return null;
        });
    }

    /**
     * Each helper from here to getSoftwareAccessReadOnly pairs one domain and resource type code
     * with Admin or Read-Only. All of them return null in no-op mode or when given a null id.
     */
    public StandardRole getOrganizationAdmin(UUID organizationId) {
        return getStandardRole(IO_TALTENOR_IDENTITY, "organization", ADMIN, organizationId);
    }

    public StandardRole getOrganizationReadOnly(UUID organizationId) {
        return getStandardRole(IO_TALTENOR_IDENTITY, "organization", READ_ONLY, organizationId);
    }

    public StandardRole getNetworkGroupAdmin(UUID networkGroupId) {
        return getStandardRole(IO_TALTENOR_NETWORK, "network-group", ADMIN, networkGroupId);
    }

    public StandardRole getNetworkGroupReadOnly(UUID networkGroupId) {
        return getStandardRole(IO_TALTENOR_NETWORK, "network-group", READ_ONLY, networkGroupId);
    }

    public StandardRole getBillingAdmin(UUID billingAccountId) {
        return getStandardRole(IO_TALTENOR_BILLING, "account", ADMIN, billingAccountId);
    }

    public StandardRole getBillingReadOnly(UUID billingAccountId) {
        return getStandardRole(IO_TALTENOR_BILLING, "account", READ_ONLY, billingAccountId);
    }

    public StandardRole getFrontdoorAdmin(UUID frontdoorId) {
        return getStandardRole(IO_TALTENOR_APP, "frontdoor", ADMIN, frontdoorId);
    }

    public StandardRole getFrontdoorReadOnly(UUID frontdoorId) {
        return getStandardRole(IO_TALTENOR_APP, "frontdoor", READ_ONLY, frontdoorId);
    }

    public StandardRole getCustomerConnectAdmin(UUID providerId) {
        return getStandardRole(IO_TALTENOR_APP, "connect-provider", ADMIN, providerId);
    }

    public StandardRole getCustomerConnectReadOnly(UUID providerId) {
        return getStandardRole(IO_TALTENOR_APP, "connect-provider", READ_ONLY, providerId);
    }

    public StandardRole getCustomerAdmin(UUID customerId) {
        return getStandardRole(IO_TALTENOR_MANAGEMENT, "customer", ADMIN, customerId);
    }

    public StandardRole getCustomerReadOnly(UUID customerId) {
        return getStandardRole(IO_TALTENOR_MANAGEMENT, "customer", READ_ONLY, customerId);
    }

    public StandardRole getSoftwareAccessAdmin(UUID softwareAccessId) {
        return getStandardRole(IO_TALTENOR_MANAGEMENT, "software-access", ADMIN, softwareAccessId);
    }

    public StandardRole getSoftwareAccessReadOnly(UUID softwareAccessId) {
        return getStandardRole(IO_TALTENOR_MANAGEMENT, "software-access", READ_ONLY, softwareAccessId);
    }

    /**
     * A null role, which the helpers return in no-op mode or for a null id, is ignored, so a
     * helper's result can be passed straight in.
     */
    public void grantStandardRoleAndAuthStandardRoleOverIt(StandardRole standardRole, UUID identityId) {
        if (standardRole == null) {
            return;
        }
        doGrants(standardRole, identityId);
    }

    /**
     * Returns null both in no-op mode and when the service has no role type with this id.
     */
    public StandardRoleType getStandardRoleType(UUID standardRoleTypeId) {
        if (authClientV2 == null) {
            log.debug("(no-op mode) Ignoring request to get {} standard role type", standardRoleTypeId);
            return null;
        }
        return authClientV2.getStandardRoleType(standardRoleTypeId).orElse(null);
    }

    /**
     * Each missing lookup step throws IllegalStateException naming what was missing. Despite the
     * name, the last step calls createStandardRole with a path to the resource. For example,
     * domain io.taltenor.network, type network-group and role type Admin give a role over that
     * network group's id.
     */
    private StandardRole getStandardRole(String domainCode, String resourceTypeCode, String roleTypeStrategyName, UUID toResourceId) {
        if (authClientV2 == null) {
            log.debug("(no-op mode) Ignoring request to get {} admin role for resource {}", resourceTypeCode, toResourceId);
            return null;
        }
        // A null resource id returns null without any remote call.
        if (toResourceId == null) {
            return null;
        }
        Domain domain = authClientV2.getDomain(domainCode)
                .orElseThrow(() -> new IllegalStateException(domainCode + " domain missing"));
        ResourceType resourceType = authClientV2.getResourceType(resourceTypeCode, domain.getId())
                .orElseThrow(() -> new IllegalStateException(resourceTypeCode + " resource type missing"));
        StandardRoleType standardRoleType = authClientV2.getStandardRoleType(roleTypeStrategyName, domain.getCode(), resourceType.getCode())
                .orElseThrow(() -> new IllegalStateException(String.format("%s %s std role type missing", resourceTypeCode, roleTypeStrategyName)));
        return authClientV2.createStandardRole(standardRoleType.getId(),
                ResourceIdPath.to(resourceType, toResourceId).build()
        );
    }

    /**
     * Resolves the role type the same way as getStandardRole, then deletes only the first standard
     * role found for that type and resource and returns it. Returns empty when no such role exists
     * or in no-op mode.
     */
    public Optional<StandardRole> deleteStandardRole(String domainCode,
                                         String resourceTypeCode,
                                         String roleTypeStrategyName,
                                         UUID toResourceId) {
        if (authClientV2 == null) {
            log.debug("(no-op mode) Ignoring request to delete {} {} role for resource {}", resourceTypeCode, roleTypeStrategyName, toResourceId);
            return Optional.empty();
        }
        Domain domain = authClientV2.getDomain(domainCode)
                .orElseThrow(() -> new IllegalStateException(domainCode + " domain missing"));
        ResourceType resourceType = authClientV2.getResourceType(resourceTypeCode, domain.getId())
                .orElseThrow(() -> new IllegalStateException(resourceTypeCode + " resource type missing"));
        StandardRoleType standardRoleType = authClientV2.getStandardRoleType(roleTypeStrategyName,
                        domain.getCode(), resourceType.getCode())
                .orElseThrow(() -> new IllegalStateException(String.format("%s %s std role type missing",
                        resourceTypeCode, roleTypeStrategyName)));
        Optional<StandardRole> standardRoleOpt = authClientV2.findStandardRoles(standardRoleType.getId(), toResourceId)
                .stream()
                .findFirst();
        // The method reference resolves to the single-argument deleteStandardRole overload below.
        standardRoleOpt.ifPresent(this::deleteStandardRole);
        return standardRoleOpt;
    }

    public void deleteStandardRole(StandardRole standardRole) {
        if (authClientV2 == null) {
            log.debug("(no-op mode) Ignoring request to delete standard role {}", standardRole.getId());
            return;
        }
        authClientV2.deleteStandardRole(standardRole.getId());
    }

    /**
     * Creates the Admin role in io.taltenor.auth over the given standard role. Its path is
     * parented by that role's standard role type. Holding it allows granting and revoking the
     * given role.
     */
    public StandardRole getAuthStandardRoleOverStandardRole(StandardRole overStandardRole) {
        if (authClientV2 == null) {
            log.debug("(no-op mode) Ignoring request to get  'Auth Admin' Standard Role over resource {}", overStandardRole);
            return null;
        }
        Domain authDomain = authClientV2.getDomain("io.taltenor.auth")
                .orElseThrow(() -> new IllegalStateException("io.taltenor.auth domain missing"));
        ResourceType standardRoleResourceType = authClientV2.getResourceType("standard-role", authDomain.getId())
                .orElseThrow(() -> new IllegalStateException("standard-role resource type missing"));
        StandardRoleType authAdminStdRoleType = authClientV2.getStandardRoleType(ADMIN,
                        authDomain.getCode(), standardRoleResourceType.getCode())
                .orElseThrow(() -> new IllegalStateException("standard-role admin std role type missing"));
        // The new role targets the given role's id as a standard-role resource. Its parent is the
        // standard-role type's parent, paired with the given role's standard role type id.
        // doGrants grants this role right after the original one.
        return authClientV2.createStandardRole(authAdminStdRoleType.getId(),
                ResourceIdPath.to(standardRoleResourceType, overStandardRole.getId())
                        .withParent(standardRoleResourceType.getParent(), overStandardRole.getStandardRoleTypeId())
                        .build()
        );
    }

    private void doGrants(StandardRole standardRole, UUID identityId) {
        if (authClientV2 == null) {
            log.debug("(no-op mode) Ignoring request to grant identity {} standard role: {}", identityId, standardRole);
            return;
        }
        // The plain grant runs first and any exception from it propagates, so a failed grant stops
        // before the auth admin role is created.
        authClientV2.grantIdentityStandardRole(identityId, standardRole.getId());
        /* Grant the identity the ability to manage access to this resource (grant/revoke)
         */
        try {
            StandardRole authAdminStandardRole = getAuthStandardRoleOverStandardRole(standardRole);
            authClientV2.grantIdentityStandardRole(identityId, authAdminStandardRole.getId());
        } catch (Exception e) {
            log.warn("Failed to grant identity {} permission to manage authorization (grant/revoke) of the standard role: {}. " +
                    "Ignoring exception and allowing request to proceed.", identityId, standardRole, e);
        }
    }

    /**
     * Reuses or creates a custom role named after the profile, so a profile named Retail gives
     * "Onboard Retail Customers". That role grants read on this one customer profile, and the
     * method returns null in no-op mode.
     */
    public CustomRole getOrCreateOnboardingCustomRole(CustomerProfile customerProfile) {
        if (authClientV2 == null) {
            return null;
        }
        String customRoleName = "Onboard %s Customers".formatted(customerProfile.getName());
        Domain domain = authClientV2.getDomain(IO_TALTENOR_MANAGEMENT)
                .orElseThrow(() -> new IllegalStateException(IO_TALTENOR_MANAGEMENT + " domain missing"));
        ResourceType profileResourceType = authClientV2.getResourceType("customer-profile", domain.getId())
                .orElseThrow(() -> new IllegalStateException("customer-profile resource-type missing"));
        ResourceAction readProfileAction = authClientV2.getAction("read", profileResourceType.getId())
                .orElseThrow(() -> new IllegalStateException("read profileResourceType action missing"));
        // Candidates are the custom roles found by the read action id. Names compare ignoring
        // case, so a role that differs only in case is reused rather than duplicated.
        return authClientV2.findCustomRoles(null, readProfileAction.getId(), false).stream()
                .filter(customRole -> customRoleName.equalsIgnoreCase(customRole.getName()))
                .findFirst()
                .orElseGet(() -> {
                    // Two calls are made: the role is created, then the read action scoped to this
                    // profile's path is attached to it.
                    CustomRole customRole = authClientV2.createCustomRole(customRoleName);
                    authClientV2.createCustomRoleAction(customRole.getId(), readProfileAction.getId(),
                            ResourceIdPath.to(profileResourceType, customerProfile.getId()).build());
                    return customRole;
                });
    }

    /**
     * In no-op mode the grant is skipped with no log line.
     */
    public void grantCustomRole(CustomRole customRole, UUID identityId) {
        if (authClientV2 != null) {
            authClientV2.grantIdentityCustomRole(identityId, customRole.getId());
        }
    }
}
