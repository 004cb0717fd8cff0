/*
 * Turns the execution filters, built with by() or copied and changed with toBuilder(), into a map
 * from Execution.Fields constant to the set of wanted values. asPropertyMap passes the six sets to
 * put in a fixed order, and put drops each set that Find.nullIfEmpty reports as empty.
 */
package io.taltenor.customer.domain.execution;

import io.taltenor.customer.domain.util.Find;

import jakarta.validation.constraints.NotNull;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.Builder;
import lombok.Data;
import lombok.Singular;

/**
 * Query filter for executions. Each set becomes an IN condition on its column; empty sets add no
 * condition.
 */
@Data
@Builder(builderMethodName = "by", toBuilder = true)
public final class FindExecution implements Find<Execution> {

    @Singular
    private final Set<@NotNull UUID> ids;
    @Singular
    private final Set<@NotNull UUID> processIds;
    @Singular
    private final Set<@NotNull String> resourceTypes;
    @Singular
    private final Set<@NotNull String> traceIds;
    @Singular
    private final Set<@NotNull UUID> customerIds;
    @Singular("status")
    private final Set<Execution.@NotNull Status> statuses;

    @Override
    public Map<Object, Object> asPropertyMap() {
        // LinkedHashMap keeps the entries in the order of the put calls below, id first and status
        // last.
        Map<Object, Object> properties = new LinkedHashMap<>();
        put(properties, Execution.Fields.id, ids);
        put(properties, Execution.Fields.processId, processIds);
        put(properties, Execution.Fields.resourceType, resourceTypes);
        put(properties, Execution.Fields.traceId, traceIds);
        put(properties, Execution.Fields.customerId, customerIds);
        put(properties, Execution.Fields.status, statuses);
        return properties;
    }

    private static void put(Map<Object, Object> properties, Execution.Fields field, Collection<?> values) {
        // The result of nullIfEmpty is only tested against null; the map receives the original
        // set.
        if (Find.nullIfEmpty(values) != null) {
            properties.put(field, values);
        }
    }
}
