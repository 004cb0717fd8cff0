/*
 * Builds the WhereClause that limits which rows a client may read, from the resource id paths
 * granted to it. The paths are split by length into top-level customer ids and second-level child
 * resource ids. The resource class then picks the shape of the clause. Customer and its child
 * entities also match customers referenced through CustomerResourceAssignment rows of type
 * Customer, via a nested SELECT. An empty path set yields a FALSE clause and an unknown class
 * throws.
 */
package io.taltenor.customer.domain.util;

import io.taltenor.auth.clientv2.WhereClauseHandlerMethodArgumentResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.LogicalWhere;
import io.taltenor.common.util.jdbc.sql.WhereClause;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.FindCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.domain.customer.Customer;
import io.taltenor.customer.domain.customerprofile.CustomerProfile;
import io.taltenor.customer.domain.execution.Execution;
import io.taltenor.customer.domain.signup.Signup;
import io.taltenor.customer.domain.softwareaccess.SoftwareAccess;

import jakarta.validation.constraints.NotNull;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class WhereClauseResolver implements WhereClauseHandlerMethodArgumentResolver.ResourceWhereClauseResolver {

    /**
     * These are column names used as keys in the FlatWhere pairs.
     */
    private static final String CUSTOMER_ID = "customerId";
    private static final String ID = "id";

    @NotNull
    @Override
    public WhereClause getWhereClause(@NotNull Class<?> resourceClass, @NotNull Set<ResourceIdPath> paths, @NotNull UUID ownerIdentityId, @NotNull Set<ResourceIdPath> ownerIdentityDynamicPaths) {
        log.trace("Building a {} where=clause based on paths: {}", resourceClass, paths);

        // Owner-identity paths are never used by this resolver, so a client that has only those
        // paths matches nothing.
        if (paths.isEmpty()) {
            log.warn("The client of this request has the {} ownerIdentityDynamicPaths: {}\n" +
                    "But, this service does not support owner identity authorization.  " +
                    "This looks like a misconfiguration of this clients permissions.  " +
                    "Since the client has no regular path permissions, this requeste will be treated as if they have no permission " +
                    "to read the target resources.  (Likely a 200 empty response to a find request.)", resourceClass, ownerIdentityDynamicPaths);
            return LogicalWhere.FALSE();
        }

        // These are filled in place by sortIds, so they must be mutable.
        final Set<UUID> topLevelIds = new HashSet<>();
        final Set<UUID> secondLevelIds = new HashSet<>();
        sortIds(paths, topLevelIds, secondLevelIds);

        if (resourceClass.equals(Customer.class)) {
            log.trace("Building a Customer WhereClause restricted to ids {}", topLevelIds);
            // A Customer row matches on its id against the granted ids, or against resourceIds
            // selected from assignments of type Customer whose customerId is granted. With no
            // granted ids, both values are null.
            return FlatWhere.any(ID, Find.nullIfEmpty(topLevelIds), ID, topLevelIds.isEmpty() ? null :
                    FindCustomerResourceAssignment
                            .by()
                            .customerIds(topLevelIds)
                            .resourceType(ResourceType.Customer)
                            .build()
                            .toSelect(CustomerResourceAssignment.Fields.resourceId));
        } else if (resourceClass.equals(Signup.class) ||
                resourceClass.equals(CustomerProfile.class) ||
                resourceClass.equals(SoftwareAccess.class)) {
            log.trace("Building a top-level WhereClause restricted to ids {}", topLevelIds);
            // These resources are checked against top-level ids only, so second-level paths grant
            // nothing here.
            return FlatWhere.column(ID, Find.nullIfEmpty(topLevelIds));
        } else if (resourceClass.equals(CustomerResourceAssignment.class) || resourceClass.equals(Execution.class)) {
            log.trace("Building a Customer child entity WhereClause restricted to Customer ids {} and resource ids {}", topLevelIds, secondLevelIds);
            // Child rows are checked by customerId in the same two ways as Customer, plus by their
            // own id against second-level ids.
            return FlatWhere.any(CUSTOMER_ID, Find.nullIfEmpty(topLevelIds), CUSTOMER_ID, topLevelIds.isEmpty() ? null :
                    FindCustomerResourceAssignment
                            .by()
                            .customerIds(topLevelIds)
                            .resourceType(ResourceType.Customer)
                            .build()
                            .toSelect(CustomerResourceAssignment.Fields.resourceId), ID, Find.nullIfEmpty(secondLevelIds));
        } else {
            throw new IllegalStateException("Unsupported resource type: " + resourceClass);
        }
    }

    /**
     * Paths of size 1 contribute their only element's id. Paths of size 2 contribute only the
     * child id at element 1 and drop the parent at element 0. Any other size, including 0, throws
     * and aborts the whole clause.
     */
    private void sortIds(Set<ResourceIdPath> paths, Set<UUID> customerIds, Set<UUID> childResourceIds) {
        for (ResourceIdPath path : paths) {
            switch (path.getSize()) {
                case 1:
                    customerIds.add(path.getPathElement(0).getResourceId());
                    break;
                case 2:
                    childResourceIds.add(path.getPathElement(1).getResourceId());
                    break;
                default:
                    throw new IllegalStateException("Invalid path.  Expected size <= 2.  Path: " + path);
            }
        }
    }
}
