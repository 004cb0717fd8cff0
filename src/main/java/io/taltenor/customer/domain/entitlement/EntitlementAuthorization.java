/*
 * Decides whether the caller may change a customer's entitlement by checking one grant over a
 * one-step customer path in the management domain. Child customers are checked against their
 * parent's path, and the same id rule feeds the violation message in EntitlementAuthUpdate.
 */
package io.taltenor.customer.domain.entitlement;

import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.clientv2.ResourceResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.customer.domain.customer.Customer;

import java.util.UUID;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Determines whether the management-plane caller may update a customer's entitlement, based on a
 * grant of the {@link #ACTION} action over the customer's resource path.
 */
@Component
public class EntitlementAuthorization {

    private static final String MANAGEMENT_DOMAIN = "io.taltenor.management";
    private static final String CRA_RESOURCE_TYPE = "customer-resource-assignment";
    /**
     * Package-visible so the validator's message reports the same action that is checked.
     */
    static final String ACTION = "update-entitlement";

    private final ResourceResolver resourceResolver;

    public EntitlementAuthorization(@Lazy ResourceResolver resourceResolver) {
        this.resourceResolver = resourceResolver;
    }

    /**
     * A customer with parent P resolves to P, and a top-level customer resolves to its own id.
     */
    public UUID authorizationPathCustomerId(final Customer customer) {
        return customer.getParentCustomerId() != null ? customer.getParentCustomerId() : customer.getId();
    }

    public boolean isUpdateAuthorized(final Customer customer) {
        // The path has a single element: the resolver's type name for Customer, followed by the id
        // chosen above.
        ResourceIdPath path = ResourceIdPath.to(resourceResolver.getResourceType(Customer.class), authorizationPathCustomerId(customer)).build();
        return AuthorizationContext.getContext()
                .isAuthorized(MANAGEMENT_DOMAIN, CRA_RESOURCE_TYPE, ACTION, path);
    }
}
