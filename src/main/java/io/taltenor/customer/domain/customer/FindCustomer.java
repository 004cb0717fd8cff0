package io.taltenor.customer.domain.customer;

import com.google.common.collect.Range;

import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.FindCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.domain.util.Find;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

/**
 * Query filter for customers. Names match exactly. A parent id matches the customers currently
 * assigned to it as Customer resources. Deleted customers are left out unless deleted or deletedAt
 * asks for them.
 */
@Value
@Builder(builderMethodName = "by", toBuilder = true)
public class FindCustomer implements Find<Customer> {

    @Singular
    Set<UUID> ids;
    @Singular
    Set<String> names;
    @Singular
    Set<UUID> parentCustomerIds;
    @Singular
    Set<Range<Instant>> deletedAts;
    @Singular
    Set<Boolean> deleteds;

    @Override
    public Map<Object, Object> asPropertyMap() {
        var map = new LinkedHashMap<Object, Object>();
        if (Find.isPresent(ids)) {
            map.put(Customer.Fields.id, ids);
        }
        if (Find.isPresent(names)) {
            map.put(Customer.Fields.name, names);
        }
        if (Find.isPresent(parentCustomerIds)) {
            // id IN (the resourceId of the current Customer-type assignments of these parents)
            map.put("parent customers", FlatWhere.column(Customer.Fields.id,
                    FindCustomerResourceAssignment.by()
                            .customerIds(parentCustomerIds)
                            .resourceType(ResourceType.Customer)
                            .build()
                            .toSelect(CustomerResourceAssignment.Fields.resourceId)));
        }
        map.put("deleted", Find.mergedDeleteAtEpoch(Customer.Fields.deletedAt, deletedAts, deleteds));
        return map;
    }
}
