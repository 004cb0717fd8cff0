package io.taltenor.customer.domain.assignment;

import com.google.common.collect.BoundType;
import com.google.common.collect.Range;

import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;
import io.taltenor.common.util.jdbc.sql.SqlSelectBuilder;
import io.taltenor.common.util.jdbc.sql.WhereClause;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignment.Fields;
import io.taltenor.customer.domain.util.Find;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

/**
 * Query filter for assignment periods. Deleted periods never match. Without assignedAt only the
 * periods active now match (startAt <= now < endAt, or endAt null); with assignedAt, the periods
 * [startAt, endAt) that intersect any of the given ranges (Range.all() gives the whole timeline).
 */
@Value
@Builder(builderMethodName = "by", toBuilder = true)
public class FindCustomerResourceAssignment implements Find<CustomerResourceAssignment> {

    @Singular
    Set<UUID> customerIds;
    @Singular
    Set<ResourceType> resourceTypes;
    @Singular
    Set<UUID> resourceIds;
    @Singular
    Set<Range<Instant>> assignedAts;

    @Override
    public Map<Object, Object> asPropertyMap() {
        var map = new LinkedHashMap<Object, Object>();
        if (Find.isPresent(customerIds)) {
            map.put(Fields.customerId, customerIds);
        }
        if (Find.isPresent(resourceTypes)) {
            map.put(Fields.resourceType, resourceTypes);
        }
        if (Find.isPresent(resourceIds)) {
            map.put(Fields.resourceId, resourceIds);
        }
        map.put("assigned at", assignedAtClause());
        map.put(Fields.deletedAt, 0);
        return map;
    }

    private WhereClause assignedAtClause() {
        if (assignedAts.isEmpty()) {
            return intersecting(Range.singleton(Instant.now()));
        }
        List<Object> pairs = new ArrayList<>();
        for (Range<Instant> range : assignedAts) {
            pairs.add("assigned at " + range);
            pairs.add(intersecting(range));
        }
        if (pairs.size() == 2) {
            return (WhereClause) pairs.get(1);
        }
        return FlatWhere.any(pairs.get(0), pairs.get(1), pairs.subList(2, pairs.size()).toArray());
    }

    /**
     * Periods [startAt, endAt) sharing a point with the range: started before its upper end, and
     * not ended at or before its lower end (a null endAt never ends).
     */
    private static WhereClause intersecting(Range<Instant> range) {
        Object startAt = null;
        if (range.hasUpperBound()) {
            startAt = range.upperBoundType() == BoundType.CLOSED
                    ? Range.atMost(range.upperEndpoint())
                    : Range.lessThan(range.upperEndpoint());
        }
        Object notEnded = null;
        if (range.hasLowerBound()) {
            notEnded = Operators.not(SqlSelectBuilder.select(Fields.id.name())
                    .from(CustomerResourceAssignment.class.getSimpleName())
                    .where(FlatWhere.column(Fields.endAt, Range.atMost(range.lowerEndpoint()))));
        }
        return FlatWhere.all(Fields.startAt, startAt, Fields.id, notEnded);
    }
}
