/*
 * Builds the signup filter map: ids, labels and customer ids are each added under their
 * Signup.Fields key only when Find.isPresent accepts them, and the deleted-state entry is always
 * added.
 */
package io.taltenor.customer.domain.signup;

import com.google.common.collect.Range;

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
 * Query filter for signups. Deleted signups are left out unless deleted or deletedAt asks for them.
 */
@Value
@Builder(builderMethodName = "by", toBuilder = true)
public class FindSignup implements Find<Signup> {

    @Singular
    Set<UUID> ids;
    @Singular
    Set<String> labels;
    @Singular
    Set<UUID> customerIds;
    @Singular
    Set<Range<Instant>> deletedAts;
    @Singular
    Set<Boolean> deleteds;

    @Override
    public Map<Object, Object> asPropertyMap() {
        var map = new LinkedHashMap<Object, Object>();
        if (Find.isPresent(ids)) {
            map.put(Signup.Fields.id, ids);
        }
        if (Find.isPresent(labels)) {
            map.put(Signup.Fields.label, labels);
        }
        if (Find.isPresent(customerIds)) {
            map.put(Signup.Fields.customerId, customerIds);
        }
        // deletedAts and deleteds are merged into one value under the string key "deleted", not a
        // Signup.Fields constant.
        map.put("deleted", Find.mergedDeleteAtEpoch(Signup.Fields.deletedAt, deletedAts, deleteds));
        return map;
    }
}
